package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Set;

public interface RemoteConfig {
    interface Listener {
        /**
         * parameters holds the values of the keys this listener asked for.
         */
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    /** The listener hears the values of the given keys once they are fetched. */
    void addListener(Listener listener, Set<String> keys);
}
