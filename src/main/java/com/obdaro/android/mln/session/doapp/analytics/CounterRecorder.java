/*
 * Event recorder that keeps per-instance tallies of article views, category opens, subcategory
 * views and banner rotations, and exposes them through the two counter interfaces. Every other
 * recorder callback is inherited as a no-op from BaseEventRecorder. Updates and reads share the
 * object's monitor, so a count read on one thread reflects increments made on another.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;

/**
 * Counts the articles, categories and subcategories a session opens, and its banner rotations.
 */
public class CounterRecorder extends BaseEventRecorder implements MLNMetricCounter, AdMetricCounter {
    /**
     * Counts start at zero and only grow; nothing here resets them.
     */
    private int articlesViewed;
    private int categoriesVisited;
    private int subcategoriesVisited;
    private int bannerAdRotations;

    @Override
    public synchronized void onEvent(Event event) {
        // The checks are exclusive: an event matching several types counts only under the first,
        // and events of other types are ignored.
        if (event instanceof ArticleViewEvent) {
            articlesViewed++;
        } else if (event instanceof CategoryOpenEvent) {
            categoriesVisited++;
        } else if (event instanceof SubcategoryViewEvent) {
            subcategoriesVisited++;
        } else if (event instanceof BannerAdRotationEvent) {
            bannerAdRotations++;
        }
    }

    @Override
    public synchronized int getArticlesViewed() {
        return articlesViewed;
    }

    @Override
    public synchronized int getCategoriesVisited() {
        return categoriesVisited;
    }

    @Override
    public synchronized int getSubcategoriesVisited() {
        return subcategoriesVisited;
    }

    @Override
    public synchronized int getBannerAdRotations() {
        return bannerAdRotations;
    }
}
