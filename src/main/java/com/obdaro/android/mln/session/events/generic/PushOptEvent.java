/*
 * Logs a push option change; the label joins both options' text, as in "A > B".
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.push.PushUtils;

public class PushOptEvent extends GenericRecordableEvent {
	public PushOptEvent(final long timestamp, final int oldOption, final int newOption) {
		super(timestamp, "Application", "Push Open",
				PushUtils.getOptionString(oldOption) + " > " + PushUtils.getOptionString(newOption));
	}
}
