/*
 * Reports that a media item was opened under the Content category. The stored media type picks the
 * action text, and the media name serves as the label. Category, subcategory and media name also
 * form the Quantcast navigation context.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;

public class MediaOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {
	private String categoryName;
	private String subcategoryName;
	private String mediaName;
	private MediaItem.MediaType type;

	public MediaOpenEvent(final long timestamp, final String category,
	                      final String subcategory, final String media,
	                      final MediaItem.MediaType mediaType) {
		super(timestamp);
		categoryName = category;
		subcategoryName = subcategory;
		mediaName = media;
		type = mediaType;
	}

	@Override
	public String getEventAction() {
		// Constants without a case keep "Unknown"; for example VIDEO gives "Video Played". A null
		// type makes the switch throw NullPointerException.
		String str = "Unknown";
		switch (type) {
			case IMAGE:
				str = "Image Viewed";
				break;
			case VIDEO:
				str = "Video Played";
				break;
			case AUDIO:
				str = "Audio Played";
				break;
		}
		return str;
	}

	@Override
	public String getEventLabel() {
		return mediaName;
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String getNavigationContextString() {
		// Includes the media name in addition to the two category levels, unlike the article set
		// event.
		return MLNEventUtils.buildDescription(categoryName, subcategoryName, mediaName);
	}

	@Override
	public String getEventCategory() {
		return "Content";
	}
}
