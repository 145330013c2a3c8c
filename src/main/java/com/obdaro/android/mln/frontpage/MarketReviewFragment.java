/*
 * Shows an alert with a rate button and a later button. Rate opens the store page for this app's
 * package, and later has no listener, so it only closes the dialog.
 */
package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdaro.android.mln.R;

/**
 * Asks the user to review the app in the app store.
 */
public class MarketReviewFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_title)
                .setMessage(R.string.review_message)
                .setPositiveButton(R.string.review_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(R.string.review_later, null)
                .create();
    }

    private void openStorePage() {
        final String packageName = getActivity().getPackageName();
        // The market: scheme is opened by a store app; when no activity handles it, startActivity
        // throws ActivityNotFoundException and the same page is opened as a web URL instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
