/*
 * Holds a fixed category, action and label triple supplied at construction and returns it
 * unchanged through the Google Analytics getters. Subclasses here pass constant strings to super,
 * so each subclass mostly chooses the triple. No event value is ever reported.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

/**
 * A GoogleAnalyticsEvent so that we can simply track an event with arbitrary parameters
 */
public class GenericRecordableEvent extends BaseEvent implements GoogleAnalyticsEvent {
	private final String category;
	private final String action;
	private final String label;

	/**
	 * Equivalent to the constructor; it is offered for callers that prefer a factory call.
	 */
	public static GenericRecordableEvent create(final long timestamp, final String category,
	                                            final String action, final String label) {
		return new GenericRecordableEvent(timestamp, category, action, label);
	}

	public GenericRecordableEvent(final long timestamp, final String category, final String action,
								  final String label) {
		super(timestamp);
		this.category = category;
		this.action = action;
		this.label = label;
	}

	@Override
	public String getEventAction() {
		return action;
	}

	@Override
	public String getEventCategory() {
		return category;
	}

	@Override
	public String getEventLabel() {
		return label;
	}

	@Override
	public Optional<Long> getEventValue() {
		// Always absent; subclasses inherit this unless they override it.
		return Optional.absent();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("timestamp", mTimestamp)
				.toString();
	}
}
