/*
 * Logs a web page view with the URL as label; a null URL becomes "Unknown".
 */
package com.obdaro.android.mln.session.events.generic;

import com.google.common.base.MoreObjects;

public class WebPageViewedEvent extends GenericRecordableEvent {
	public WebPageViewedEvent(final String pageUrl, final long timestamp) {
		super(timestamp, "Content", "Web Page Viewed", MoreObjects.firstNonNull(pageUrl, "Unknown"));
	}
}
