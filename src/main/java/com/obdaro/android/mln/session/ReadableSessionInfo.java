/*
 * Read-only view of a session given to event recorders when it starts or ends: its timing,
 * location, id and the earlier session.
 */
package com.obdaro.android.mln.session;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * What recorders may read of a session.
 */
public interface ReadableSessionInfo {

    Duration getDuration();

    DateTime getStartDate();

    DateTime getEndDate();

    SessionInfo getLastSession();

    double getLatitude();

    double getLongitude();

    String getSessionId();

    boolean isClosed();
}
