package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;

/**
 * The texts around the paywall sign-in: the support hint and the message of a refused sign-in.
 */
public class LoginResources {

    @Expose
    private String assist;
    /**
     * Stays 0, meaning no support links, when the JSON leaves it out, because missing fields keep
     * their defaults.
     */
    @Expose
    private int assistMode;
    @Expose
    private String errorTitle;
    @Expose
    private String errorDescription;

    public String getAssist() {
        return assist;
    }

    /**
     * Which support links follow the hint: 0 none, 1 e-mail, 2 phone, 3 both.
     */
    public int getAssistMode() {
        return assistMode;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
