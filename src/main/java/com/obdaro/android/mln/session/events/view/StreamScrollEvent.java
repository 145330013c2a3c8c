/*
 * Immutable event holding a subcategory's type, its name and the scroll position reached. Google
 * Analytics receives it with category "Stream" and action "Scrolled". The label joins the type's
 * display name and the subcategory name, and the position becomes the event value.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;

/**
 * Records how far a stream was scrolled: the position reached in a subcategory's stream.
 */
public class StreamScrollEvent extends BaseEvent implements GoogleAnalyticsEvent {
    private final SubcategoryType type;
    private final String subcategoryName;
    private final int position;

    public StreamScrollEvent(long timestamp, SubcategoryType type, String subcategoryName, int position) {
        super(timestamp);
        this.type = type;
        this.subcategoryName = subcategoryName;
        this.position = position;
    }

    @Override
    public String getEventCategory() {
        return "Stream";
    }

    @Override
    public String getEventAction() {
        return "Scrolled";
    }

    @Override
    public String getEventLabel() {
        // Null parts are skipped, so a null subcategoryName leaves just the type's display name.
        return MLNEventUtils.buildDescription(SubcategoryType.getDisplayableName(type), subcategoryName);
    }

    @Override
    public Optional<Long> getEventValue() {
        // Always present, widened from int; position 42 is sent as 42L.
        return Optional.of((long) position);
    }
}
