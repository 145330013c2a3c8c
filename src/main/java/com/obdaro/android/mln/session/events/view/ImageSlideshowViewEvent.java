/*
 * View event for the image viewer of an article, built from category, subcategory, subcategory
 * type and article title. The outputs differ in detail. The navigation context is only the fixed
 * title, the screen name joins category and subcategory with that title, and the admin name adds
 * the type's displayable name in parentheses.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ImageSlideshowViewEvent extends ViewEvent implements GoogleAnalyticsScreen,
        AdobeState, QuantcastEvent {

    private static final String TITLE = "Image Viewer Screen";
    private static final String PHOTO_FMT = "%s:Photos";
    private String articleTitle;
    private String subcategoryName;
    private String categoryName;
    private SubcategoryType type;

    public ImageSlideshowViewEvent(long timestamp, String categoryName, String subcategoryName,
                                   SubcategoryType type,
                                   String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // Example: title "Storm" gives "Storm:Photos", and a null title gives "null:Photos".
        return String.format(PHOTO_FMT, articleTitle);
    }

    @Override
    public String getScreenName() {
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        // Uses the same section and subsection keys as the article view but tags the content as
        // "Article Gallery". Null names, or a key already in currentContext, make the build throw.
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ssts.Subsection", subcategoryName)
                .put("gnt.ssts.Section", categoryName)
                .put("gnt.ContentType", "Article Gallery")
                .build();
    }

    @Override
    public String getNavigationContextString() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Produces "Image Viewer Screen (X)", where X is whatever
        // SubcategoryType.getDisplayableName returns for type.
        return Optional.of(TITLE + " (" + SubcategoryType.getDisplayableName(this.type) + ")");
    }
}
