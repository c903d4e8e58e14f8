/*
 * Extends the library's tab strip so that the tab for the pager's current page is drawn in
 * mSelectedTextColor and every other tab in the normal text colour. The colours are applied again
 * when the page changes, when the tabs are rebuilt, or when the selected colour is set. Before
 * setViewPager is called, recolouring does nothing.
 */
package com.evsara.education.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The astuetz tab strip, with the selected tab's title drawn in its own colour.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    private ViewPager mPager;
    private int mSelectedTextColor;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts as the normal text colour, so the selected tab looks like the others until a
        // colour is set.
        mSelectedTextColor = getTextColor();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateSelectedTab();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        super.setViewPager(pager);
        // Adds a listener without replacing any page listener the library uses, so the recolouring
        // runs alongside the strip's own handling.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelectedTab();
            }
        });
    }

    // the library reads it only when it makes the tabs, which callers do first
    @Override
    public void setShouldExpand(boolean shouldExpand) {
        super.setShouldExpand(shouldExpand);
        if (mPager != null) notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateSelectedTab();
    }

    private void updateSelectedTab() {
        if (mPager == null) return;
        // Takes the first child as the container of tab views, with child i standing for page i.
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tabs that are not TextViews keep their own colours.
            if (tabs.getChildAt(i) instanceof TextView)
                ((TextView) tabs.getChildAt(i)).setTextColor(i == mPager.getCurrentItem() ? mSelectedTextColor : getTextColor());
        }
    }
}
