/*
 * Describes one article screen view for several analytics outputs at once. The same category,
 * subcategory and article title feed the screen name, event label, state name, context data and
 * navigation description. Null handling differs by output: the label and the navigation context
 * replace a null part with "Unknown", while the screen name joins the parts as they are and the
 * state name may itself be null.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ArticleViewEvent extends ViewEvent implements GoogleAnalyticsScreen, GoogleAnalyticsEvent, AdobeState, QuantcastEvent {

    private static final String TITLE = "Article Screen";

    private String articleTitle;
    private String subcategoryName;
    private String categoryName;


    public ArticleViewEvent(long timestamp, String categoryName, String subcategoryName, String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
    }

    @Override
    public String getStateName() {
        return articleTitle;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        // Copies the caller's context first, then adds section, subsection and content type.
        // ImmutableMap.Builder rejects null values, so a null category or subcategory fails here.
        // The build also throws if currentContext already holds one of these keys.
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ssts.Subsection", subcategoryName)
                .put("gnt.ssts.Section", categoryName)
                .put("gnt.ContentType", "Article")
                .build();
    }

    @Override
    public String getScreenName() {
        // Example: category "News" and subcategory "Local" give "News - Local - Article Screen",
        // and a null part prints as "null".
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public String getEventLabel() {
        return MoreObjects.firstNonNull(articleTitle, "Unknown");
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String getNavigationContextString() {
        return MLNEventUtils.buildDescription(
                MoreObjects.firstNonNull(categoryName, "Unknown"),
                MoreObjects.firstNonNull(subcategoryName, "Unknown"),
                MoreObjects.firstNonNull(articleTitle, "Unknown"));
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(TITLE);
    }

    @Override
    public String getEventAction() {
        return "Article Viewed";
    }

    @Override
    public String getEventCategory() {
        return "Content";
    }
}
