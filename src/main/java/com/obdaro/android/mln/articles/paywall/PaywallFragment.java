/*
 * Shows the metered paywall prompt. Each onResume re-reads the text config and the session's
 * paywall status. The prompt is filled when the paywall is enabled, the user is not authorized,
 * the meter count has reached the limit, and the config is present. Otherwise the hosting activity
 * is told to dismiss the fragment. A login request starts PaywallLoginActivity, and returning from
 * it runs onResume again, which rechecks the status. The assist links launch their intents through
 * sendEmail and callPhoneNumber.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.config.PromptResources;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

import timber.log.Timber;

public class PaywallFragment extends Fragment implements PaywallDialogView.Listener, AssistTextUtil.PaywallAssistListener {
    public static final String TAG = "PaywallFragment";

    private PaywallDialogView mDialogView;

    /**
     * The arguments bundle is empty; the fragment reads its state from the session and settings on
     * resume.
     */
    public static PaywallFragment newInstance() {

        Bundle args = new Bundle();

        PaywallFragment fragment = new PaywallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paywall_meter, container, false);
        mDialogView = (PaywallDialogView) view.findViewById(R.id.paywallDialog);
        // The dialog view reports login taps back to this fragment through onLoginRequested.
        mDialogView.setListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Populate Views on Resume since we might come back from logins
        Optional<PaywallResources> paywallTextConfigResources = MobileLocalNews.getSettingRetriever().getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources.class));


        // Status is read fresh on each resume. For example, count 5 with limit 5 shows the prompt,
        // while count 4 dismisses it. A missing config also dismisses it.
        PaywallStatus status = MLNSession.getExistingInstance(getActivity()).getPaywall().getStatus();
        MeterStatus meterStatus = status.getMeterStatus();
        if (status.isPaywallEnabled() && !status.isUserAuthorized() && meterStatus.getCount() >= meterStatus.getLimit() && paywallTextConfigResources.isPresent()) {
            PromptResources promptResources = paywallTextConfigResources.get().getPromptResources();
            mDialogView.setMeterTitle(promptResources.getTitle());
            mDialogView.setMeterDescription(promptResources.getDescription());
            mDialogView.setActionLabel(promptResources.getAction());
            // The span is absent when the assist mode is 0, and the Optional is passed on
            // unchanged.
            Optional<Spannable> assistTextSpan = AssistTextUtil.getAssistTextSpan(getResources(), paywallTextConfigResources.get(), this);
            mDialogView.setAssistText(assistTextSpan);
        } else {
            //If we don't have the necessary requirements or were not able to find them we fail through and let them read
            PaywallStatusListener listener = getListener();
            // getListener throws if the activity does not implement PaywallStatusListener.
            listener.onPaywallDismissed(this);
        }
    }

    @Override
    public void onLoginRequested(PaywallDialogView view) {
        Context context = getActivity();
        // No result is awaited; onResume decides again whether to keep the prompt.
        context.startActivity(PaywallLoginActivity.newIntent(context));
    }

    private PaywallStatusListener getListener() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof PaywallStatusListener) {
            return (PaywallStatusListener) fragmentActivity;
        }

        throw new RuntimeException(TAG + " Must be contained by an activity that implements " + PaywallStatusListener.class.getCanonicalName());
    }


    @Override
    public void sendEmail(String contactEmail, String subject, Intent emailIntent) {
        // startActivity throws ActivityNotFoundException when no app handles the intent. The
        // exception is caught and logged, so a tap on a link does not crash the app.
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    @Override
    public void callPhoneNumber(String phoneNumber, Intent dialIntent) {
        try {
            startActivity(dialIntent);
        } catch (Exception e) {
            Timber.e("Could not launch dial intent!");
        }

    }

    public interface PaywallStatusListener {
        void onPaywallDismissed(PaywallFragment paywallFragment);
    }
}
