/*
 * Shows a market review dialog at most once, on a launch where the stored open count is at least
 * 10 and no earlier request has been recorded.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;

import com.obdaro.android.mln.frontpage.MarketReviewFragment;

public class UserPopups {

    public static void launchUserPopups(Activity activity) {

        SharedPreferences sp = MobileLocalNews.getSharedPreferences(activity);
        int appOpenCount = Persistence.getAppOpenCount(sp);
        boolean alreadyRequestedReview = Persistence.wasReviewRequested(sp);
        boolean showReviewRequest = appOpenCount >= 10 && !alreadyRequestedReview;

        if (showReviewRequest) {
            // The flag is saved before the dialog is shown, so later launches skip it however this
            // dialog ends.
            Persistence.setReviewRequested(sp, true);
            FragmentManager fragmentManager = activity.getFragmentManager();
            MarketReviewFragment dialog = new MarketReviewFragment();
            dialog.show(fragmentManager, "dialog");
        }
    }
}
