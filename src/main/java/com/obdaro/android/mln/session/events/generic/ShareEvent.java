/*
 * Records an Android share of the given content as an Application event.
 */
package com.obdaro.android.mln.session.events.generic;

public class ShareEvent extends GenericRecordableEvent {
	public ShareEvent(final String content, final long timestamp) {
		super(timestamp, "Application", "Share via Android", content);
	}
}
