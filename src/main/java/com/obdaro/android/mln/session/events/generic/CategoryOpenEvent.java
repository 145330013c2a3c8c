/*
 * Reports a category selection as a Navigation event and as a Quantcast context built from the
 * category name alone.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

public class CategoryOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {
	private String categoryName;

	public CategoryOpenEvent(final long timestamp, final String category) {
		super(timestamp);
		categoryName = category;
	}

	@Override
	public String getEventLabel() {
		// Returns the raw name with no fallback, so the label can be null when the name is null.
		return categoryName;
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String getNavigationContextString() {
		return MLNEventUtils.buildDescription(categoryName);
	}

	@Override
	public String getEventAction() {
		return "Category Selected";
	}

	@Override
	public String getEventCategory() {
		return "Navigation";
	}
}
