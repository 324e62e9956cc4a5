/*
 * Robolectric tests of the Adjust plug-in as Host starts it. Each test builds a host with a
 * privacy audience and, optionally, configuration overrides, and then makes plug-in calls. It then
 * checks what Adjust queued in its package file, what the SDK logged, or what Host recorded from
 * Unity messages, analytics events and user properties. Adjust works on its own threads, so
 * results are polled through Host.await rather than read at once. The event tokens checked come
 * from the configuration the host starts with, unless a test replaces the adjust entry.
 */
package com.privotec.ttplugins

import android.os.Looper
import com.adjust.sdk.ActivityKind
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.privotec.ttplugins.tt_plugins_adjust.TTPAdjustImpl
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdjustTest {
    /**
     * Every host gets a privacySettings entry with the given audience, plus any extra named
     * entries. Each JSON string is parsed into the map that Host's configuration serves. The
     * default adults audience lets Adjust start without an age, unlike the shipped mixed audience
     * that the first test uses.
     */
    private fun host(audience: String = "adults", vararg configs: Pair<String, String>) =
        Host(configs = (configs.toList() + ("privacySettings" to """{"audience":"$audience"}""")).associate { it.first to JSONObject(it.second) })
            .apply { resume() }

    /**
     * Polls the queue until a package with this event token appears, or gives null after Host's
     * default 5 s timeout.
     */
    private fun Host.awaitEvent(token: String) = awaitPackage { it.parameters["event_token"] == token }

    /**
     * Event tokens of the queued packages, in queue order. Packages without a token, such as
     * sessions, are dropped.
     */
    private fun Host.tokensTracked() = adjustPackages().mapNotNull { it.parameters["event_token"] }

    @Test
    fun `Adjust starts from its configuration once a mixed audience's age is set`() {
        // No configs are given, so the shipped configuration applies, where the audience is mixed
        // and Adjust waits for an age.
        val host = Host().apply { resume() }
        // A started SDK logs its sandbox warning at once; earlier tests' SDK threads may still log.
        assertTrue(host.adjustLog().none { "Sandbox mode" in it })
        // An age of 30 is at or above the child limit of 13, so the mode becomes MIXED_ADULTS and
        // Adjust may start.
        host.privacy.setAge(30)
        val session = host.awaitPackage { it.activityKind == ActivityKind.SESSION }!!.parameters
        assertEquals("sandbox", session["environment"])
        assertEquals("ttp2adjust4k", session["app_token"])
        // The external device id is the client id kept in local storage.
        assertEquals(TTPLocalStorage(host.activity).getString("TTClientId"), session["external_device_id"])
        // An adult user gets no COPPA flag on the session.
        assertNull(session["ff_coppa"])
        // The change is announced by broadcast. The SDK logs that it switched to offline mode.
        host.setOnline(false)
        assertNotNull(host.await { host.adjustLog().find { "offline mode" in it } })
    }

    @Test
    fun `children get the kids flags, and no purchase or ad view is tracked for them`() {
        // A children audience is fixed, so no setAge call is needed before Adjust starts.
        val host = host("children")
        host.adjust.reportPurchase("0.99", "EUR")
        host.adjust.reportAdView(TTPMediationType.MAX, "rewarded", "network", TTPILRDData(0.02f, "USD"))
        host.adjust.reportAccumulatedAdRevenue(1f)
        val session = host.awaitPackage { it.activityKind == ActivityKind.SESSION }!!.parameters
        assertEquals("1", session["ff_coppa"])
        assertEquals("1", session["ff_play_store_kids_app"])
        // Waiting for the revenue event first makes sure the queue file is written before the
        // single-token check.
        assertNotNull(host.awaitEvent("adr3vn"))
        // The purchase is not tracked, so the accumulated revenue event is the only token.
        assertEquals(listOf("adr3vn"), host.tokensTracked())
        // The ad view produces no AD_REVENUE package for a child.
        assertTrue(host.adjustPackages().none { it.activityKind == ActivityKind.AD_REVENUE })
    }

    @Test
    fun `the ad id reaches Unity, storage and analytics, and a restart reuses it`() {
        val host = host()
        // A failed session brings no ad id, so Unity is told nothing.
        host.adjust.onFinishedSessionTrackingFailed(AdjustSessionFailure())
        assertTrue(host.unityMessages.isEmpty())
        host.adjust.onFinishedSessionTrackingSucceeded(AdjustSessionSuccess().apply { adid = "adid-1" })
        assertEquals("OnAdjustIdReceived" to "adid-1", host.unityMessages.single())
        assertEquals("adid-1", host.userProperties["adjustId"])
        // A second host in the same test stands for a restart. The id kept from the first host
        // reaches Unity and analytics with no new session callback.
        val restarted = host()
        assertEquals("OnAdjustIdReceived" to "adid-1", restarted.unityMessages.single())
        assertEquals("adid-1", restarted.userProperties["adjustId"])
    }

    @Test
    fun `without an ad id the 5 s poll tells Unity NA and stores nothing`() {
        val host = host()
        // The 7 s timeout leaves room over the 5 s poll. With no ad id, Unity gets NA.
        assertEquals("OnAdjustIdReceived" to "NA", host.await(7000) { host.unityMessages.firstOrNull() })
        assertNull(host.userProperties["adjustId"])
        // NA is not stored, so a later start still looks for a real id.
        assertNull(TTPLocalStorage(host.activity).getString("AdjustAdId"))
    }

    @Test
    fun `attribution goes to analytics as two events and the user properties`() {
        val host = host()
        host.adjust.onAttributionChanged(AdjustAttribution().apply {
            network = "Facebook Installs"; campaign = "spring"; costAmount = 0.5; fbInstallReferrer = "referrer"
        })
        // Two appsFlyerAttribution events are logged and destructured in order. The first (ddna)
        // carries the channel keys, the second (firebase) the campaign keys and mmp.
        val (ddna, firebase) = host.events.filter { it.first == "appsFlyerAttribution" }.map { it.second!! }
        assertEquals("Facebook Installs", ddna["acquisitionChannel"])
        assertEquals(true, ddna["afAttrIsFacebook"])
        // The cost amount goes out as afAttrSub3 in the first event and as afAttrCampaignID in the
        // second.
        assertEquals(0.5, ddna["afAttrSub3"])
        assertEquals("spring", firebase["afAttrCampaign"])
        assertEquals(0.5, firebase["afAttrCampaignID"])
        assertEquals("adjust", firebase["mmp"])
        assertEquals("Facebook Installs", host.userProperties["uaMediaSource"])
        // This attribution has no network and a NaN cost. The media source falls back to ORGANIC,
        // and the cost goes out as an empty string.
        host.adjust.onAttributionChanged(AdjustAttribution().apply { costAmount = Double.NaN })
        assertEquals("ORGANIC", host.userProperties["uaMediaSource"])
        assertEquals("", host.events.last().second!!["afAttrCampaignID"])
    }

    @Test
    fun `a resume after 30 minutes in the background starts a new session`() {
        val host = host()
        // Reads the current session id by forcing a fresh attribution event, since its params
        // carry sessionId.
        fun sessionId(): Any {
            host.adjust.onAttributionChanged(AdjustAttribution().apply { costAmount = Double.NaN })
            return host.events.last().second!!["sessionId"]
        }
        val first = sessionId()
        // A quick pause and resume keeps the same session.
        host.controller.pause().resume()
        assertEquals(first, sessionId())
        host.controller.pause()
        // Moves the main looper's clock 31 minutes while paused, which is past the 30-minute gap
        // in the test's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        host.controller.resume()
        assertNotEquals(first, sessionId())
    }

    @Test
    fun `reportPurchase tracks only a real price with its currency while online`() {
        val host = host()
        with(host.adjust) {
            // A zero, non-numeric or null price is rejected.
            reportPurchase("0", "EUR"); reportPurchase("abc", "EUR"); reportPurchase(null, "EUR")
            // A null or empty currency is rejected.
            reportPurchase("0.99", null); reportPurchase("0.99", "")
        }
        host.setOnline(false)
        // An offline purchase is dropped rather than held for later.
        host.adjust.reportPurchase("1.99", "EUR")
        host.setOnline(true)
        host.adjust.reportPurchase("0.99", "EUR", "coins")
        val purchase = host.awaitEvent("pur4ch")!!.parameters
        // The SDK writes revenue with five decimals: 0.99 becomes 0.99000.
        assertEquals("0.99000", purchase["revenue"])
        assertEquals("EUR", purchase["currency"])
        // A single purchase token shows that none of the six earlier calls tracked anything.
        assertEquals(listOf("pur4ch"), host.tokensTracked())
    }

    @Test
    fun `without event tokens purchases and accumulated revenue track nothing`() {
        // Replacing the adjust entry leaves no purchase or revenue event tokens, so only the
        // explicit logEventUnity token remains.
        val host = host("adults", "adjust" to """{"adjustToken":"ttp2adjust4k","adjustDebug":true}""")
        host.adjust.reportPurchase("0.99", "EUR")
        host.adjust.reportAccumulatedAdRevenue(1f)
        host.adjust.logEventUnity("mark01", "{}", 0f, "USD")
        // Waiting for mark01 makes sure the queue is written before the token list is read.
        assertNotNull(host.awaitEvent("mark01"))
        assertEquals(listOf("mark01"), host.tokensTracked())
    }

    @Test
    fun `logEventUnity tracks the event with its params as callback parameters`() {
        val host = host()
        // Param values go out as strings: the number 3 arrives as "3".
        host.adjust.logEventUnity("tok123", """{"level":3,"mode":"hard"}""", 1.5f, "USD")
        val event = host.awaitEvent("tok123")!!.parameters
        // Both sides are parsed and serialised again, so the comparison is of content rather than
        // of the SDK's raw string.
        assertEquals(JSONObject("""{"level":"3","mode":"hard"}""").toString(), JSONObject(event["callback_params"]!!).toString())
        // A revenue of 1.5 is written with five decimals.
        assertEquals("1.50000", event["revenue"])
    }

    @Test
    fun `ad views track ad revenue with source and partner parameters`() {
        val host = host()
        host.adjust.reportAdView(TTPMediationType.MAX, "rewarded", "unity", TTPILRDData(0.25f, "USD"))
        // reportAdViewUnity is not public, so it is called through reflection. Its eight
        // parameters are a mediation int, revenue, currency and five strings.
        TTPAdjustImpl::class.java.getDeclaredMethod("reportAdViewUnity", Int::class.java, Float::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(host.adjust, 0, 0.05f, "EUR", "banner", "admob-network", "np-1", "menu", "creative-1")
        // MAX ad views carry the source applovin_max_sdk.
        val max = host.awaitPackage { it.parameters["source"] == "applovin_max_sdk" }!!.parameters
        // Revenue comes back as text and is compared as a double with a tolerance.
        assertEquals(0.25, max["revenue"]!!.toDouble(), 1e-9)
        // reportAdView takes no placement, so Placement is NA.
        assertEquals("NA", JSONObject(max["partner_params"]!!)["Placement"])
        // Mediation 0 in the reflected call gives the source admob_sdk.
        val admob = host.awaitPackage { it.parameters["source"] == "admob_sdk" }!!.parameters
        assertEquals("EUR", admob["currency"])
        val partner = JSONObject(admob["partner_params"]!!)
        // The five trailing strings map in order onto these partner keys.
        assertEquals("banner admob-network np-1 menu creative-1",
            listOf("AdFormat", "NetworkName", "NetworkPlacement", "Placement", "CreativeIdentifier").joinToString(" ") { partner.getString(it) })
    }

    @Test
    fun `with sendAfAdView false ad views send nothing`() {
        // sendAfAdView false in additionalConfig turns off ad-view tracking.
        val host = host("adults", "additionalConfig" to """{"sendAfAdView":false}""")
        host.adjust.reportAdView(TTPMediationType.ADMOB, "banner", "network", TTPILRDData(0.02f, "USD"))
        host.adjust.reportAccumulatedAdRevenue(1f)
        // Waiting for the revenue event makes sure the queue is written before checking that no ad
        // revenue was queued.
        assertNotNull(host.awaitEvent("adr3vn"))
        assertTrue(host.adjustPackages().none { it.activityKind == ActivityKind.AD_REVENUE })
    }

    @Test
    fun `accumulated ad revenue is tracked in USD`() {
        val host = host()
        // The call has no currency argument, so 2.5 is queued as 2.50000 in USD.
        host.adjust.reportAccumulatedAdRevenue(2.5f)
        val event = host.awaitEvent("adr3vn")!!.parameters
        assertEquals("2.50000", event["revenue"])
        assertEquals("USD", event["currency"])
    }

    @Test
    fun `forgetUser reaches the SDK`() {
        val host = host()
        host.adjust.forgetUser()
        // forgetUser shows up as a queued GDPR package.
        assertNotNull(host.awaitPackage { it.activityKind == ActivityKind.GDPR })
    }
}
