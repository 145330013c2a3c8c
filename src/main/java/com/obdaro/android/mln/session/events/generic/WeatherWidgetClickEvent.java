/*
 * Fixed Navigation event for a weather widget click, labelled "User Click".
 */
package com.obdaro.android.mln.session.events.generic;

public class WeatherWidgetClickEvent extends GenericRecordableEvent {
	public WeatherWidgetClickEvent(final long timestamp) {
		super(timestamp, "Navigation", "Weather Widget Clicked", "User Click");
	}
}
