/*
 * Holds an event's creation timestamp, which is fixed at construction and returned unchanged by
 * getTimestamp.
 */
package com.obdaro.android.mln.session.events;

public class BaseEvent implements Event{
	protected final long mTimestamp;

	public BaseEvent(long timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public long getTimestamp() {
		return mTimestamp;
	}
}
