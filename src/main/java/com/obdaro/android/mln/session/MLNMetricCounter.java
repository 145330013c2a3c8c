package com.obdaro.android.mln.session;

/**
 * How much content a session has opened.
 */
public interface MLNMetricCounter {

    /**
     * Running totals for the session so far.
     */
    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
