/*
 * Generic navigation event for swiping between articles, with the action "Swipe" and a fixed
 * "Article" label.
 */
package com.obdaro.android.mln.session.events.generic;

import com.google.common.base.MoreObjects;

public class ArticleSwipeEvent extends GenericRecordableEvent {
	private static String ARTICLE_LABEL = "Article";

	public ArticleSwipeEvent(final long timestamp) {
		super(timestamp, "Navigation", "Swipe", ARTICLE_LABEL);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("timestamp", mTimestamp)
				.toString();
	}
}
