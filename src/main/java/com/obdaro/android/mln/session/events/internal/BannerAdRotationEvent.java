/*
 * Records one banner ad rotation as a timestamped event that carries a network name and a success
 * flag. Only the name has a getter, so the flag is visible only through toString, which prints it
 * with the timestamp.
 */
package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.google.common.base.MoreObjects;

public class BannerAdRotationEvent extends BaseEvent {
    private boolean mSuccess;
    private String mName;

    public BannerAdRotationEvent(long timeStamp, String name, boolean success) {
        super(timeStamp);
        mSuccess = success;
        mName = name;
    }

    public String getBannerNetworkName() {
        return mName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("network", mName)
                .add("success", mSuccess)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
