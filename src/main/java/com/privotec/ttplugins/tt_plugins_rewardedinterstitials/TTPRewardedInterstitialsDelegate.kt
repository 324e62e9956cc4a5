package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import org.json.JSONObject

/**
 * The events of the rewarded interstitial. popupShown and popupCancelled are the host's calls into
 * the service, so the external delegates need not handle them.
 */
interface TTPRewardedInterstitialsDelegate {
    fun adIsReady()

    fun adIsNotReady()

    fun onShown()

    /**
     * ilrdData may be null; the Unity delegate then sends an empty JSON object.
     */
    fun onClosedWithResult(ilrdData: JSONObject?)

    fun onShowFailed()

    fun popupShown() {}

    fun popupCancelled() {}
}
