/*
 * Checks the rewarded interstitials plug-in against a host whose ad mediation loads only while
 * online and for a non-empty key. That mediation plays a shown ad to its end on the main thread.
 * Tests resume a Host, start the mediation with initialize() and toggle the network. They then
 * read the messages sent to Unity, the analytics events, the popup log and isReady, and count
 * loads by adRequest events. The mediation answers loads, rewards and closes through main-looper
 * posts, so most checks follow host.idle() or a looper advance. The last test swaps Unity for an
 * activity that implements the delegate.
 */
package com.privotec.ttplugins

import android.app.Activity
import android.os.Looper
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialsTest {
    /**
     * Resumed, with the mediation started and online: the first test shows these are the gates a
     * load waits for.
     */
    private fun readyHost() = Host().apply {
        resume()
        mediation.initialize()
        setOnline(true)
    }

    /**
     * Each load attempt logs one adRequest event, so this count is the number of loads asked for.
     */
    private fun Host.adRequests() = events.count { it.first == "adRequest" }

    @Test
    fun `an ad is cached once every gate holds, and losing the network makes it not ready`() {
        val host = Host().apply { resume() }
        host.mediation.initialize()
        host.idle()
        // The mediation is started but the device is offline, so no load is attempted.
        assertEquals(0, host.adRequests())
        // Going online while paused still starts no load; only the resume below lets it through.
        host.controller.pause()
        host.setOnline(true)
        assertEquals(0, host.adRequests())
        host.controller.resume()
        // idle() runs the posted load answer, and only then is Unity told the ad is ready.
        host.idle()
        assertEquals(1, host.adRequests())
        assertEquals("OnRewardedInterstitialsReady" to "", host.unityMessages.last())
        assertEquals(true, host.events.last { it.first == "Rewarded Interstitials Ad Is Ready" }.second!!["Ad Is Ready"])
        assertTrue(host.rewarded.isReady(false))
        // Losing the network marks the cached ad not ready at once. Regaining it reports ready
        // again without a new load, so the count stays 1.
        host.setOnline(false)
        assertEquals("OnRewardedInterstitialsNotReady" to "", host.unityMessages.last())
        assertFalse(host.rewarded.isReady(false))
        host.setOnline(true)
        assertEquals("OnRewardedInterstitialsReady" to "", host.unityMessages.last())
        assertEquals(1, host.adRequests())
    }

    @Test
    fun `remote config holds loading until it answers, and can disable ads`() {
        val host = Host(remoteConfigEnabled = true).apply { resume() }
        host.mediation.initialize()
        host.setOnline(true)
        // With remote config enabled, no load starts until the listener gets an answer; disableAds
        // true keeps the count at zero.
        assertEquals(0, host.adRequests())
        host.remoteConfigListener!!.onRemoteConfigReady(JSONObject("""{"disableAds":true}"""))
        assertEquals(0, host.adRequests())
        val keyed = Host(remoteConfigEnabled = true).apply { resume() }
        keyed.mediation.initialize()
        keyed.setOnline(true)
        // A remote rewardedInterAdMobKey supplies a non-empty key, which the mediation accepts, so
        // the ad loads.
        keyed.remoteConfigListener!!.onRemoteConfigReady(JSONObject("""{"rewardedInterAdMobKey":"remote-key"}"""))
        keyed.idle()
        assertTrue(keyed.rewarded.isReady(false))
    }

    @Test
    fun `a failed load tells Unity and retries after 30 s`() {
        val host = Host().apply { resume() }
        host.setOnline(true)
        // The mediation reads the network state when loadAd is called; it is offline here, so the
        // load started by initialize fails with a network error.
        host.setOnline(false, announce = false)
        host.mediation.initialize()
        host.idle()
        assertEquals("OnRewardedInterstitialsNotReady" to "", host.unityMessages.last())
        assertEquals(false, host.events.last().second!!["Ad Is Ready"])
        host.setOnline(true, announce = false)
        // The retry comes 30 s after the failure; 35,000 ms leaves room for it, and the second
        // attempt finds the network back, giving two adRequests.
        assertNotNull(host.await(35_000) { host.idle(); host.unityMessages.find { it.first == "OnRewardedInterstitialsReady" } })
        assertEquals(2, host.adRequests())
    }

    @Test
    fun `show plays the cached ad, and the close carries the reward and the ILRD`() {
        val host = readyHost()
        // show returns true when the cached ad plays. Shown, impression and ILRD arrive at once;
        // the reward and close arrive only after idle().
        assertTrue(host.rewarded.show("level_end", false))
        assertTrue(host.unityMessages.contains("OnRewardedInterstitialsShown" to ""))
        host.idle()
        val result = JSONObject(host.unityMessages.single { it.first == "OnRewardedInterstitialsClosed" }.second)
        assertEquals(true, result["shouldReward"])
        assertEquals("level_end", result["placement"])
        // 0.01 is the single view's revenue the mediation reports in its ILRD.
        assertEquals(0.01, result["revenue"])
        val adEvents = listOf("Rewarded Interstitials View", "Rewarded Interstitials Reward Achieved", "Rewarded Interstitials Complete View", "adClosed")
        // The filter keeps these four events in logged order, so the list also checks their
        // sequence.
        assertEquals(adEvents, host.events.map { it.first }.filter { it in adEvents })
        assertEquals("level_end", host.events.first { it.first == "Rewarded Interstitials View" }.second!!["location"])
        assertTrue(host.popups.containsAll(listOf("requestShow TTP_REWARDED_INTERSTITIAL", "didShow TTP_REWARDED_INTERSTITIAL",
            "close TTP_REWARDED_INTERSTITIAL", "PAUSE TTPRewardedInterstitialsImpl", "RESUME TTPRewardedInterstitialsImpl")))
        // After the close the ad is spent. Advancing the main looper one second lets the reload
        // finish, giving two requests and ready again.
        assertFalse(host.rewarded.isReady(false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, host.adRequests())
        assertTrue(host.rewarded.isReady(false))
    }

    @Test
    fun `the popup manager may veto, and a bought no-ads item hides the ad unless forced`() {
        val host = readyHost()
        // With popups disallowed, both the ready check and a forced show give false even though an
        // ad is cached.
        host.allowPopups = false
        assertFalse(host.rewarded.isReady(true))
        assertFalse(host.rewarded.show("menu", true))
        host.allowPopups = true
        // After a no-ads purchase, an unforced show is refused while a forced one still plays.
        host.noAdsListener!!.noAdsPurchased(true)
        assertFalse(host.rewarded.show("menu", false))
        assertTrue(host.rewarded.show("menu", true))
    }

    @Test
    fun `the popup reaches the popup manager and notifier and times its event`() {
        val host = readyHost()
        // The popup manager first sees show for the popup type, then PAUSE, and a timed
        // rvInterPopupShown event starts. Cancelling closes and resumes, then ends that event with
        // cancelled=true.
        host.rewarded.popupShown()
        assertEquals(listOf("show TTP_REWARDED_INTERSTITIAL_POPUP null standin-network", "PAUSE TTPRewardedInterstitialsImpl"), host.popups.takeLast(2))
        assertEquals("rvInterPopupShown" to null, host.events.last())
        host.rewarded.popupCancelled()
        assertEquals(listOf("close TTP_REWARDED_INTERSTITIAL_POPUP", "RESUME TTPRewardedInterstitialsImpl"), host.popups.takeLast(2))
        assertEquals("end rvInterPopupShown", host.events.last().first)
        assertEquals(true, host.events.last().second!!["cancelled"])
    }

    /**
     * Records delegate calls in order; the close records shouldReward from its data, so a null
     * result fails the test through !!.
     */
    class NativeActivity : Activity(), TTPRewardedInterstitialsDelegate {
        val heard = mutableListOf<String>()
        override fun adIsReady() { heard += "ready" }
        override fun adIsNotReady() { heard += "notReady" }
        override fun onShown() { heard += "shown" }
        override fun onClosedWithResult(ilrdData: JSONObject?) { heard += "closed ${ilrdData!!["shouldReward"]}" }
        override fun onShowFailed() { heard += "showFailed" }
    }

    @Test
    fun `without Unity the native app's activity hears the events`() {
        // Without Unity, callbacks go to this activity: ready after the load, shown, notReady once
        // the ad is spent, then closed with the reward.
        val host = Host(unity = false, controller = Robolectric.buildActivity(NativeActivity::class.java).create())
        host.resume()
        host.mediation.initialize()
        host.setOnline(true)
        host.rewarded.show("menu", false)
        host.idle()
        assertEquals(listOf("ready", "shown", "notReady", "closed true"), (host.activity as NativeActivity).heard)
    }
}
