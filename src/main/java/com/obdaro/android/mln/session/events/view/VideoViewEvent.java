/*
 * View event for the media screen of an article, built from category, subcategory, subcategory
 * type and article title. The title appears in the state name and as a video name in the context
 * data. The navigation context is only the fixed title "Media Screen".
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class VideoViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private static final String TITLE = "Media Screen";

    private String articleTitle;
    private String subcategoryName;
    private String categoryName;
    private SubcategoryType type;

    public VideoViewEvent(long timestamp, String categoryName, String subcategoryName,
                          SubcategoryType type, String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // Example: title "Match highlights" gives "Match highlights:Videos".
        return String.format("%s:Videos", articleTitle);
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(TITLE + " (" + SubcategoryType.getDisplayableName(this.type) + ")");
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        // Adds the article title under gnt.VideoName alongside the section keys. A null title, a
        // null name, or a key already in currentContext makes the build throw.
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ssts.Subsection", subcategoryName)
                .put("gnt.ssts.Section", categoryName)
                .put("gnt.ContentType", "Article Video")
                .put("gnt.VideoName", articleTitle)
                .build();
    }

    @Override
    public String getScreenName() {
        // Joins the names with " - " without null fallbacks, for example "Sports - Golf - Media
        // Screen".
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public String getNavigationContextString() {
        return getScreenTitle();
    }
}
