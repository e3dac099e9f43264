/*
 * Shows one inflated tab per Tabs value, in Tabs.values() order, inside a single LinearLayout that
 * replaces any inflated children. Clicking a tab makes it the only selected one, reports its index
 * to the listener when the selection changes, and scrolls the tab fully into view. onMeasure sizes
 * the row so that icon_per_screen tabs span the visible width.
 */
package com.norridex.ppm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norridex.model.Tabs;
import com.norridex.ppm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrollable row of tabs, one for each {@link Tabs} value.
 */
public class TabsScrollView extends HorizontalScrollView {
    private OnTabSelectedListener listener;
    /**
     * Kept in the order of the row's children, so a position here is also a Tabs.values() index.
     */
    private List<View> tabsView = new ArrayList<>();
    public TabsScrollView(Context context) {
        super(context);
    }

    public TabsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // HorizontalScrollView takes one direct child and onMeasure reads child 0 as the tab row,
        // so children from XML are removed first.
        removeAllViews();

        final LinearLayout tabsLayout = new LinearLayout(getContext());
        tabsLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(tabsLayout);

        Tabs[] tabs = Tabs.values();
        for(int index = 0; index < tabs.length; index++) {

            final View tabView = getTabView(tabs[index]);
            if(index == 0) tabView.setSelected(true);

            tabsView.add(tabView);
            tabsLayout.addView(tabView);

            final int finalIndex = index;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Clicking the already selected tab changes nothing and notifies no one, but
                    // the scroll below still runs.
                    if(!clickedView.isSelected()) {
                        for(int index = 0; index < tabsLayout.getChildCount(); index++) {
                            tabsLayout.getChildAt(index).setSelected(false);
                        }
                        clickedView.setSelected(true);

                        if(listener != null) {
                            listener.onSelected(finalIndex);
                        }
                    }

                    // The tab's left edge is right minus width. E.g. with scrollX 100 and a 300 px
                    // viewport, a tab at 50..150 gives distance 50 and scrolls back 50 to show it
                    // at the left edge; a tab at 350..450 gives distance -50 and scrolls forward
                    // 50 so it ends at the right edge.
                    int distance = 0;
                    if(clickedView.getRight() - clickedView.getWidth() < getScrollX()) {
                        distance = getScrollX() - clickedView.getRight() + clickedView.getWidth();
                    } else if(clickedView.getLeft() + clickedView.getWidth() > getScrollX() + getWidth()) {
                        distance = (getScrollX() + getWidth()) - clickedView.getRight();
                    }

                    if(distance != 0) {
                        smoothScrollBy(-distance, 0);
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup contentLayout = (ViewGroup)getChildAt(0);
        if(contentLayout != null) {
            // Read as a float so the division below is fractional. E.g. width 480, 6 tabs and a
            // value of 4 give a 720 px row, and with equal weights each tab is 120 px, a quarter
            // of the view.
            float iconsPerScreen = getResources().getInteger(R.integer.icon_per_screen);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int)(getMeasuredWidth() * contentLayout.getChildCount() / iconsPerScreen), MeasureSpec.EXACTLY);
            contentLayout.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private View getTabView(Tabs tab) {
        ViewGroup tabView = (ViewGroup)View.inflate(getContext(), R.layout.tab_layout, null);
        // Zero width with weight 1 makes the tabs share the row width equally.
        tabView.setLayoutParams(
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView label = (TextView)tabView.findViewById(R.id.tab_label);
        label.setText(tab.getTitleResID());

        ImageView imageTab = (ImageView)tabView.findViewById(R.id.tab_icon);
        imageTab.setImageResource(tab.getIconResID());

        return tabView;
    }

    /**
     * Clicks the tab so selection, listener and scrolling act as on a tap; a position outside 0 to
     * tab count minus 1 is ignored.
     */
    public void setSelected(int position) {
        if(position >= 0 && position < tabsView.size()) {
            tabsView.get(position).performClick();
        }
    }

    public interface OnTabSelectedListener {
        public void onSelected(int position);
    }
}
