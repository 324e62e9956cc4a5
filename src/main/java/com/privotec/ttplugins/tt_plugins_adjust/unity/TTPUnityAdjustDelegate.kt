/*
 * Relays an Adjust ID to Unity: each call logs the ID and sends it, possibly null, through the
 * messenger given to the constructor.
 */
package com.privotec.ttplugins.tt_plugins_adjust.unity

import android.util.Log
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

internal class TTPUnityAdjustDelegate(
    unityMessenger: TTPUnityMessenger
) {
    private val mUnityMessenger: TTPUnityMessenger = unityMessenger

    fun onAdjustIdReceived(adjustId : String?) {
        Log.d(TAG,"onAdjustIdReceived: " + adjustId)
        // The Unity side receives this message under the literal name "OnAdjustIdReceived", so
        // renaming the string changes which message Unity gets.
        mUnityMessenger.unitySendMessage("OnAdjustIdReceived", adjustId);
    }

    companion object {
        private const val TAG = "TTPUnityAdjustDelegate"
    }
}
