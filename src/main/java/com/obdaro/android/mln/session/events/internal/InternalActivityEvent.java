/*
 * Timestamped event that names an activity class and an action string. Both are public final
 * fields set once in the constructor, and toString prints them together with the timestamp
 * inherited from BaseEvent.
 */
package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.google.common.base.MoreObjects;

public class InternalActivityEvent extends BaseEvent {
    public final String className;
    public final String action;

    public InternalActivityEvent(String className, String action, long ts) {
        super(ts);
        this.className = className;
        this.action = action;
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ActivityName", className)
                .add("Action", action)
                .add("timestamp", mTimestamp)
                .toString();

    }
}
