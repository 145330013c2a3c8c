/*
 * Builds the optional support text under the paywall login, with tappable email and phone links
 * picked by the configured assist mode. Each link is a span whose tap builds an email or dial
 * intent and hands it to a PaywallAssistListener, which launches it. The support address or number
 * is required only when its link is tapped, not when the text is built.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {
    /**
     * The host gets both the raw value and a ready intent, so it decides how to launch the intent
     * and how to handle failure.
     */
    public interface PaywallAssistListener {
        void sendEmail(String contactEmail, String subject, Intent emailIntent);

        void callPhoneNumber(String phoneNumber, Intent dialIntent);

    }

    public static Optional<Spannable> getAssistTextSpan(Resources resources, PaywallResources paywallResources, PaywallAssistListener paywallRequestEmailFragmentHost) {
        LoginResources loginResources = paywallResources.getLoginResources();
        String assistText = loginResources.getAssist();
        int assistMode = loginResources.getAssistMode();

        // assist modes: 0 none, 1 email, 2 phone, 3 both
        if (assistMode == 0) {
            // Absent tells the caller to show no assist text. A mode outside 0 to 3, such as 4,
            // matches no branch below and returns the text and the tap prompt with no link.
            return Optional.absent();
        }

        SpannableStringBuilder assistTextBuilder = new SpannableStringBuilder();
        // The result reads "<assist>\n<tap to> " followed by the links. For mode 3 that is
        // "<assist>\n<tap to> <email link> or <call link>".
        assistTextBuilder.append(assistText).append('\n').append(resources.getString(R.string.paywall_support_tap_to))
                .append(' ');

        String emailActionText = resources.getString(R.string.paywall_support_email_link);
        // Both actions are built whatever the mode; they only capture references, and nothing is
        // looked up until a tap.
        Action0 emailAction = getSendSupportEmailAction(resources, paywallResources, paywallRequestEmailFragmentHost);
        String dialText = resources.getString(R.string.paywall_support_call_link);
        Action0 dialAction = getDialSupportAction(paywallResources, paywallRequestEmailFragmentHost);

        if (assistMode == 3) {
            assistTextBuilder.append(buildHighlightActionSpan(emailActionText, resources, emailAction))
                    .append(" or ")
                    .append(buildHighlightActionSpan(dialText, resources, dialAction));
        } else if (assistMode == 2) {
            assistTextBuilder.append(buildHighlightActionSpan(dialText, resources, dialAction));
        } else if (assistMode == 1) {
            assistTextBuilder.append(buildHighlightActionSpan(emailActionText, resources, emailAction));
        }

        return Optional.of((Spannable) assistTextBuilder);
    }

    private static SpannableString buildHighlightActionSpan(String actionText,
                                                            Resources resources,
                                                            final Action0 onClick) {
        // Each span covers the whole string, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text appended next to it in the builder, such as " or ", from inheriting the link
        // styling.
        SpannableString spannableString = new SpannableString(actionText);
        int start = 0;
        int end = spannableString.length();
        int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        // A ClickableSpan gets taps only when its TextView has a movement method such as
        // LinkMovementMethod.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.call();
            }
        };
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), flags);
        spannableString.setSpan(new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()), start, end, flags);
        spannableString.setSpan(clickableSpan, start, end, flags);
        return spannableString;
    }

    private static Action0 getSendSupportEmailAction(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener paywallRequestEmailFragmentHost) {
        return new Action0() {
            @Override
            public void call() {
                sendSupportEmail(resources, paywallResources, paywallRequestEmailFragmentHost);
            }
        };
    }

    private static void sendSupportEmail(Resources resources,
                                         PaywallResources paywallResources,
                                         PaywallAssistListener paywallRequestEmailFragmentHost) {
        // Throws NullPointerException with this message at tap time if no support email is
        // configured.
        String supportEmail = Preconditions.checkNotNull(paywallResources.getSupportEmail(),
                "Unable to send support email without a specific address");

        // The configured subject wins; otherwise the string resource is formatted with "CNR".
        String subject = MoreObjects.firstNonNull(paywallResources.getEmailSubject(),
                resources.getString(R.string.paywall_support_subject, "CNR"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice to email apps. EXTRA_EMAIL expects an array of
        // recipients.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        paywallRequestEmailFragmentHost.sendEmail(supportEmail, subject, emailIntent);
    }


    private static Action0 getDialSupportAction(final PaywallResources paywallResources,
                                                final PaywallAssistListener paywallRequestEmailFragmentHost) {
        return new Action0() {
            @Override
            public void call() {
                callSupport(paywallResources, paywallRequestEmailFragmentHost);
            }
        };
    }

    private static void callSupport(PaywallResources paywallResources,
                                    PaywallAssistListener paywallRequestEmailFragmentHost) {
        String supportPhone = Preconditions.checkNotNull(paywallResources.getSupportPhone(),
                "Unable to call support without a specific phone number");
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without placing
        // the call.
        String uri = "tel:" + supportPhone;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        paywallRequestEmailFragmentHost.callPhoneNumber(supportPhone, intent);
    }
}
