/*
 * Receives the provider's callbacks for one rewarded interstitial, from loading through showing,
 * reward and closing. Most callbacks carry the ad network's name, and failures carry the error as
 * text.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String loadAdError);

    void onAdShown(String adNetwork);

    void onAdFailedToShow(String adError);

    void onAdClosed(String adNetwork);

    void onAdImpression(String adNetwork);

    void onAdClicked(String adNetwork);

    void onUserEarnedReward(int rewardAmount, String rewardType, String adNetwork);

    /** Impression-level revenue data of the ad shown. */
    void onILRD(JSONObject ilrdParams);
}
