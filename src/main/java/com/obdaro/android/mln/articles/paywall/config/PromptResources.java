package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;

/**
 * The texts of the prompt the paywall meter shows once its allowance is used up.
 */
public class PromptResources {

    @Expose
    private String title;
    @Expose
    private String description;
    /**
     * Null when the setting omits it, like the other texts here.
     */
    @Expose
    private String action;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The label of the button that opens the sign-in.
     */
    public String getAction() {
        return action;
    }
}
