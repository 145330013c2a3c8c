/*
 * Inflates the prompt's layout into itself as a vertical LinearLayout and keeps the four views it
 * fills. Callers set the texts and the listener, and a tap on the action button goes to whichever
 * listener is set at the time of the tap.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.google.common.base.Optional;

/**
 * The paywall prompt: the meter's title and description, the sign-in button and an optional support
 * hint whose links can be tapped.
 */
public class PaywallDialogView extends LinearLayout {

    /**
     * Called on each tap of the action button, with this view.
     */
    public interface Listener {
        void onLoginRequested(PaywallDialogView view);
    }

    private final TextView meterTitle;
    private final TextView meterDescription;
    private final Button action;
    private final TextView assistText;
    @Nullable
    private Listener listener;

    public PaywallDialogView(Context context) {
        this(context, null);
    }

    public PaywallDialogView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true, the inflated layout is added under this view, so the lookups
        // below find their views in it.
        LayoutInflater.from(context).inflate(R.layout.view_paywall_dialog, this, true);
        meterTitle = (TextView) findViewById(R.id.paywall_meter_title);
        meterDescription = (TextView) findViewById(R.id.paywall_meter_description);
        action = (Button) findViewById(R.id.paywall_action);
        assistText = (TextView) findViewById(R.id.paywall_assist);
        // The support links are ClickableSpans, which need a movement method to receive taps.
        assistText.setMovementMethod(LinkMovementMethod.getInstance());
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no listener set does nothing. The field is read at tap time, so
                // setListener may come after construction.
                if (listener != null) {
                    listener.onLoginRequested(PaywallDialogView.this);
                }
            }
        });
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setMeterTitle(String title) {
        meterTitle.setText(title);
    }

    public void setMeterDescription(String description) {
        meterDescription.setText(description);
    }

    public void setActionLabel(String label) {
        action.setText(label);
    }

    /**
     * An absent text hides the support hint.
     */
    public void setAssistText(Optional<Spannable> text) {
        // An absent text clears the old hint rather than leaving it in place.
        assistText.setText(text.orNull());
        // GONE also frees the hint's space in the layout, unlike INVISIBLE.
        assistText.setVisibility(text.isPresent() ? VISIBLE : GONE);
    }
}
