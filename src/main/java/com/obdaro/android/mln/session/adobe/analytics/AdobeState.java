package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

/**
 * A screen that Adobe Analytics tracks as a state, with context data added to the given base.
 */
public interface AdobeState {

    String getStateName();

    /**
     * baseContext holds the shared data; the result adds this state's own.
     */
    Map<String, Object> getContextData(Map<String, Object> baseContext);
}
