/*
 * Records an app open as a generic event with category "App Open", the origin as action and the
 * destination as label. It also serves as an Adobe action whose context data repeats origin and
 * destination. Instances come only from the three static factories, which fix the origin to push
 * or launcher.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.adobe.analytics.AdobeAction;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AppOpenEvent extends GenericRecordableEvent implements AdobeAction {
	private String destination;
	private String originAction;

	private AppOpenEvent(final long timestamp, final String originAction, final String destination) {
		super(timestamp, "App Open", originAction, destination);
		this.destination = destination;
		this.originAction = originAction;
	}

	public static AppOpenEvent fromPush(final long timestamp, final String destination) {
		return new AppOpenEvent(timestamp, "Push", destination);
	}

	public static AppOpenEvent fromLauncherToCategory(final long timestamp, final String category) {
		// The destination label gets a prefix, so category "News" becomes "Root Category: News".
		return new AppOpenEvent(timestamp, "Launcher", "Root Category: " + category);
	}
	public static AppOpenEvent fromLauncherToFrontPage(final long timestamp) {
		return new AppOpenEvent(timestamp, "Launcher", "Front Page");
	}

	@Override
	public Map<String, Object> getContextData(final Map<String, Object> additionalContext) {
		return new ImmutableMap.Builder<String, Object>()
				.putAll(additionalContext)
				.put("gnt.Origin", originAction)
				.put("gnt.Destination", destination)
				.build();
	}

	@Override
	public String getActionName() {
		return "app open";
	}
}
