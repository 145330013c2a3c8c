/*
 * Base for screen view events. It adds a screen title, set once by the constructor, to the
 * timestamp kept by BaseEvent, and subclasses reuse that title.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.BaseEvent;

public class ViewEvent extends BaseEvent {
    protected String screenTitle;

    public ViewEvent(long timestamp, String screenTitle) {
        super(timestamp);
        this.screenTitle = screenTitle;
    }

    public String getScreenTitle() {
        return screenTitle;
    }
}
