/*
 * Loads a rewarded interstitial by key, shows it at a location, reports to the listener it was
 * given, and builds event parameters.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsProvider {
    void setListener(TTPRewardedInterstitialsListener listener);

    boolean loaded();

    void loadAd(String key);

    void show(String location);

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
