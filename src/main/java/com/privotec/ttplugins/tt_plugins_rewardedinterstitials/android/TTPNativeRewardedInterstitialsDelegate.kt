package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android

import android.app.Activity
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import org.json.JSONObject

/**
 * Tells a native app the rewarded interstitial's events: its activity hears them when it
 * implements TTPRewardedInterstitialsDelegate itself.
 */
internal class TTPNativeRewardedInterstitialsDelegate(activity: Activity) : TTPRewardedInterstitialsDelegate {
    /**
     * Null when the activity does not implement the delegate, and then every event is dropped.
     * Otherwise this holds the activity for as long as the delegate lives.
     */
    private val mApp = activity as? TTPRewardedInterstitialsDelegate

    override fun adIsReady() {
        mApp?.adIsReady()
    }

    override fun adIsNotReady() {
        mApp?.adIsNotReady()
    }

    override fun onShown() {
        mApp?.onShown()
    }

    override fun onClosedWithResult(ilrdData: JSONObject?) {
        mApp?.onClosedWithResult(ilrdData)
    }

    override fun onShowFailed() {
        mApp?.onShowFailed()
    }
}
