/*
 * Passes a context, a list whose element type is bounded to BookData, and an optional item layout
 * to AbstractDataAdapter without changes.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;

import com.norridex.model.BookData;
import com.norridex.ppm.AbstractDataAdapter;

import java.util.List;

/**
 * {@link AbstractDataAdapter} for book data of this module.
 * 
 */
public class BookDataAdapter<T extends BookData> extends AbstractDataAdapter<T> {

    public BookDataAdapter(final Context context, final List<T> bookDatas) {
        super(context, bookDatas);
    }

    /**
     * Lets subclasses choose their own item layout; public callers get the superclass's layout.
     */
    protected BookDataAdapter(final Context context, final List<T> bookDatas, final int layoutResource) {
        super(context, bookDatas, layoutResource);
    }

}
