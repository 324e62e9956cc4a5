/*
 * Turns each rewarded interstitial event into a Unity message named after the event and sends it
 * through the messenger handed in. Each send is also logged at debug level. Only the close event
 * carries a payload: the impression-level revenue data as JSON text.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Forwards the rewarded interstitial's events to Unity through the shared messenger.
 */
internal class TTPUnityRewardedInterstitialsDelegate(
    unityMessenger: TTPUnityMessenger
) : TTPRewardedInterstitialsDelegate {
    private val mUnityMessenger: TTPUnityMessenger = unityMessenger

    override fun adIsReady() = send("OnRewardedInterstitialsReady", "")

    override fun adIsNotReady() = send("OnRewardedInterstitialsNotReady", "")

    override fun onShown() = send("OnRewardedInterstitialsShown", "")

    /**
     * A null result is sent as "{}", so the Unity side always gets a JSON object to parse.
     */
    override fun onClosedWithResult(ilrdData: JSONObject?) = send("OnRewardedInterstitialsClosed", (ilrdData ?: JSONObject()).toString())

    override fun onShowFailed() = send("OnRewardedInterstitialsShowFailed", "")

    /**
     * Logs first, then passes the method name and message unchanged to the messenger.
     */
    private fun send(method: String, message: String) {
        Log.d(TAG, "$method: $message")
        mUnityMessenger.unitySendMessage(method, message)
    }

    companion object {
        private const val TAG = "TTPUnityRIDelegate"
    }
}
