/*
 * Adds nothing to ViewPager. It offers only the Context-and-AttributeSet constructor, which is the
 * one layout inflation calls.
 */
package com.norridex.ppm.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the main screen tabs, declared in main_layout.
 */
public class MainViewPager extends ViewPager {

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
