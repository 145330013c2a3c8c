package com.obdaro.android.mln.articles.paywall.config;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;

/**
 * The paywall's texts, read from the app setting {@code PAYWALL_TEXT_CONFIG_OBJECT}:
 * <pre>
 * {
 *   "prompt": {"title": "...", "description": "...", "action": "Sign in"},
 *   "login": {"assist": "...", "assistMode": 3, "errorTitle": "...", "errorDescription": "..."},
 *   "supportEmail": "...", "emailSubject": "...", "supportPhone": "..."
 * }
 * </pre>
 * The support fields may be left out.
 */
public class PaywallResources {

    @Expose
    private PromptResources prompt;
    @Expose
    private LoginResources login;
    /**
     * Null when the setting omits it. Callers must check before building a link from it.
     */
    @Expose
    @Nullable
    private String supportEmail;
    @Expose
    @Nullable
    private String emailSubject;
    @Expose
    @Nullable
    private String supportPhone;

    /**
     * Null when the JSON has no prompt object.
     */
    public PromptResources getPromptResources() {
        return prompt;
    }

    public LoginResources getLoginResources() {
        return login;
    }

    @Nullable
    public String getSupportEmail() {
        return supportEmail;
    }

    @Nullable
    public String getEmailSubject() {
        return emailSubject;
    }

    @Nullable
    public String getSupportPhone() {
        return supportPhone;
    }
}
