package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.session.MLNSession;
import com.squareup.picasso.Picasso;

/**
 * The app-open ad over the home screen: the ad's image and call to action, which the user can tap
 * or close. Showing it records the ad's impression and the app-open ad screen view.
 */
public class AppOpenAdDialog extends Dialog {

    /**
     * The impression and the screen view are recorded as soon as the dialog is shown, whether or
     * not the image has loaded or the user ever taps.
     */
    public static void show(Activity activity, AdResponse.AppOpen ad) {
        new AppOpenAdDialog(activity, ad).show();
        ad.recordImpression(activity);
        final MLNSession session = MLNSession.getExistingInstance(activity);
        session.recordEvent(session.getEventFactory().createAppOpenAdViewEvent());
    }

    private AppOpenAdDialog(final Activity activity, final AdResponse.AppOpen ad) {
        // The full-screen theme without a title bar makes the ad cover the whole screen.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.app_open_ad);
        final ImageView image = findViewById(R.id.app_open_ad_image);
        // Picasso loads the image asynchronously and shows the placeholder until it arrives.
        Picasso.get().load(ad.getImageUrl()).placeholder(R.drawable.image_placeholder).into(image);
        final TextView callToAction = findViewById(R.id.app_open_ad_call_to_action);
        callToAction.setText(ad.getCallToAction());
        // A tap on the image or the call to action is the ad's click.
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad handles the click before the dialog closes.
                ad.handleClick(activity, null);
                dismiss();
            }
        };
        image.setOnClickListener(click);
        callToAction.setOnClickListener(click);
        // Closing only dismisses the dialog; no click is passed to the ad.
        findViewById(R.id.app_open_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
