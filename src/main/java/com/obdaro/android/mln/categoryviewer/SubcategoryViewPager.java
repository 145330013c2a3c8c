package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaro.mlndata.content.SubcategoryType;

/**
 * This view pager blocks page changes on web view, video, traffic, radar
 * and weather subcategories.
 * All other subcategory content types for this view pager operate as
 * a normal view pager.
 */
public class SubcategoryViewPager extends ViewPager {
    public SubcategoryViewPager(Context context) {
        super(context);
    }

    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overriding this method allows us to filter category changes based on
     * content type of the current subcategory.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PagerAdapter pagerAdapter = getAdapter();
        int position = getCurrentItem();

        if (pagerAdapter instanceof SubcategoryPagerAdapter) {
            SubcategoryPagerAdapter adapter = (SubcategoryPagerAdapter) pagerAdapter;

            // Filter Lateral Pan on certain content types
            SubcategoryType type = adapter.getSubcategoryType(position);
            if (SubcategoryType.WEB_VIEW.equals(type) ) {
                return false;
            } else if (SubcategoryType.VIDEO.equals(type) ) {
                return false;
            } else if (SubcategoryType.TRAFFIC.equals(type) ) {
                return false;
            } else if (SubcategoryType.RADAR.equals(type) ) {
                return false;
            } else if (SubcategoryType.WEATHER.equals(type) ) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Requests a new layout so the pager is re-measured for the new adapter.
        forceLayout();
    }
}
