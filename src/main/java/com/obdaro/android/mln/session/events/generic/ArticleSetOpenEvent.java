/*
 * Reports that a category and subcategory article set was opened, both as a Google Analytics event
 * under "Content" and as a Quantcast navigation context. Only the names are stored, and nulls are
 * tolerated in the label.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class ArticleSetOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {
	private static final String LABEL_FORMAT = "%s/%s";
	private String categoryName;
	private String subcategoryName;

	public ArticleSetOpenEvent(final long timestamp, final String category, final String subcategory) {
		super(timestamp);
		categoryName = category;
		subcategoryName = subcategory;
	}

	@Override
	public String getEventLabel() {
		// Missing names fall back separately, so a null category with subcategory "Sports" gives
		// "Unknown/Sports".
		return String.format(LABEL_FORMAT,
				MoreObjects.firstNonNull(categoryName, "Unknown"),
				MoreObjects.firstNonNull(subcategoryName, "Unknown"));
	}

	@Override
	public Optional<Long> getEventValue() {
		// No numeric value accompanies this event.
		return Optional.absent();
	}

	@Override
	public String getNavigationContextString() {
		return MLNEventUtils.buildDescription(categoryName, subcategoryName);
	}

	@Override
	public String getEventAction() {
		return "Article Set Open";
	}

	@Override
	public String getEventCategory() {
		return "Content";
	}
}
