/*
 * Describes a view of one subcategory list, which is also reported as a Navigation event. Its
 * title is derived from the subcategory type rather than fixed. The title is computed in the
 * constructor before any field is set, so it goes through a static helper, and it is recomputed
 * for the content type and the admin name. The screen name and event label share one format and
 * fall back to "Unknown" for null names.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SubcategoryViewEvent extends ViewEvent implements GoogleAnalyticsScreen,
        GoogleAnalyticsEvent, AdobeState, QuantcastEvent {
    private static final String LABEL_FORMAT = "%s - %s";
    /**
     * Appended after the type's displayable name, which is why it starts with a space.
     */
    private static String TITLE_SUFFIX = " Subcategory Screen";
    private final String categoryName;
    private final String subcategoryName;
    private final SubcategoryType type;

    public SubcategoryViewEvent(long timestamp, SubcategoryType type, String categoryName,
                                String subcategoryName) {
        // Calls the static helper because instance fields cannot be used before super returns.
        super(timestamp, subcategoryTypeToTitle(type));
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        return subcategoryName;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ssts.Subsection", subcategoryName)
                .put("gnt.ssts.Section", categoryName)
                .put("gnt.ContentType", subcategoryTypeToTitle(type))
                .build();
    }

    @Override
    public String getScreenName() {
        return String.format(LABEL_FORMAT,
                MoreObjects.firstNonNull(categoryName, "Unknown"),
                MoreObjects.firstNonNull(subcategoryName, "Unknown"));
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(subcategoryTypeToTitle(type));
    }

    /**
     * Example: if getDisplayableName returns "Video" for type, the title is "Video Subcategory
     * Screen".
     */
    private static String subcategoryTypeToTitle(SubcategoryType type) {
        return SubcategoryType.getDisplayableName(type) + TITLE_SUFFIX;
    }

    @Override
    public String getEventLabel() {
        // Gives the same text as getScreenName. Category "Sports" and subcategory "Golf" give
        // "Sports - Golf", and a null part becomes "Unknown".
        return String.format(LABEL_FORMAT,
                MoreObjects.firstNonNull(categoryName, "Unknown"),
                MoreObjects.firstNonNull(subcategoryName, "Unknown"));
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String getNavigationContextString() {
        // Unlike the label, this passes the names without a fallback, so null handling is left to
        // buildDescription.
        return MLNEventUtils.buildDescription(categoryName, subcategoryName);
    }

    @Override
    public String getEventAction() {
        return "Subcategory Selected";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }
}
