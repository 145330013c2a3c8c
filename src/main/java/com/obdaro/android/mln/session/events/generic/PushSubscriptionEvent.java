package com.obdaro.android.mln.session.events.generic;

/**
 * Records the push token being subscribed or unsubscribed.
 */
public class PushSubscriptionEvent extends GenericRecordableEvent {

    /**
     * A null subscribed counts as unsubscribed, the same as false.
     */
    public PushSubscriptionEvent(final long timestamp, final String token, final Boolean subscribed) {
        // The token is the event's label; only the action says whether it was subscribed or
        // unsubscribed.
        super(timestamp, "Push", Boolean.TRUE.equals(subscribed) ? "Subscribed" : "Unsubscribed", token);
    }
}
