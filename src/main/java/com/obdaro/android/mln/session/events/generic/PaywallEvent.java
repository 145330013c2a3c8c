/*
 * Records paywall login outcomes as an Application/Paywall event whose label comes from a Status
 * value. The public label constants let other code compare against the same strings.
 */
package com.obdaro.android.mln.session.events.generic;

public class PaywallEvent extends GenericRecordableEvent {
	public enum Status {
		LIMIT,
		PROMPTED,
		SUCCESS,
		FAILURE
	}

	public static final String EVENT_LABEL_LOGIN_PROMPTED = "Login Prompted";
	public static final String EVENT_LABEL_LOGIN_SUCCESSFUL = "Login Successful";
	public static final String EVENT_LABEL_LOGIN_FAILURE = "Login Failure";
	public static final String EVENT_LABEL_LOGIN_LIMIT_REACHED = "Limit Reached";

	public PaywallEvent(final long timestamp, final Status status) {
		// The label is computed by a static helper because the instance is not usable before super
		// returns.
		super(timestamp, "Application", "Paywall", convertStatusToLabel(status));
	}

	private static String convertStatusToLabel(final Status status) {
		String statusString = "Unknown";
		// Each status maps to its own label, so FAILURE gives "Login Failure"; a null status
		// throws NullPointerException.
		switch (status) {
			case PROMPTED:
				statusString = EVENT_LABEL_LOGIN_PROMPTED;
				break;
			case SUCCESS:
				statusString = EVENT_LABEL_LOGIN_SUCCESSFUL;
				break;
			case FAILURE:
				statusString = EVENT_LABEL_LOGIN_FAILURE;
				break;
			case LIMIT:
				statusString = EVENT_LABEL_LOGIN_LIMIT_REACHED;
				break;
		}
		return statusString;
	}

}
