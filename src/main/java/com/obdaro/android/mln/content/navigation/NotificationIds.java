package com.obdaro.android.mln.content.navigation;

/**
 * Ranges of ids for the app's notifications and pending intents, so that ids of different uses
 * never collide.
 */
public enum NotificationIds {
    MLN_PUSH_NOTIFICATION(1000),
    MLN_URI_INTENTS_TASK_STACK(2000);

    private final int base;

    NotificationIds(int base) {
        this.base = base;
    }

    /**
     * The id at the offset within this range; offsets run from 0 to 999.
     */
    public int getId(int offset) {
        // Offsets of 1000 or more would reach the next range: push offset 5 is 1005, task-stack
        // offset 5 is 2005.
        if (offset < 0 || offset >= 1000) {
            throw new IllegalArgumentException("Offset out of range: " + offset);
        }
        return base + offset;
    }
}
