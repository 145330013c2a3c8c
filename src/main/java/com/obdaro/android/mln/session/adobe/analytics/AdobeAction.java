package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

/**
 * An event that Adobe Analytics tracks as an action, with context data added to the given base.
 */
public interface AdobeAction {

    String getActionName();

    /**
     * baseContext holds the shared data; the result adds this action's own.
     */
    Map<String, Object> getContextData(Map<String, Object> baseContext);
}
