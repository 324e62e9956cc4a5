package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Map;

/**
 * The analytics plug-in's service, handed in by the host. The event type says where an event goes;
 * the flags after "timed" belong to the analytics plug-in.
 */
public interface Analytics {
    void setUserProperties(Map<String, String> userProperties);

    /**
     * With timed true, the event stays open until endLogEvent is called with its name.
     */
    void logEvent(long eventType, String eventName, JSONObject params, boolean timed);

    void logEvent(long eventType, String eventName, JSONObject params, boolean timed, boolean flag1);

    void logEvent(long eventType, String eventName, JSONObject params, boolean timed, boolean flag1, boolean flag2);

    /** Ends a timed event opened with timed set to true. */
    void endLogEvent(String eventName, JSONObject params);
}
