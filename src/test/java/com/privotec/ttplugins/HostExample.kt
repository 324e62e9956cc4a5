package com.privotec.ttplugins

import com.adjust.sdk.ActivityPackage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, run with `mvn -B test -Dtest=HostExample`: a host app starts the plug-ins
 * with the shipped configuration (Host does the host's part) and makes the calls a Unity game
 * makes. What Unity, analytics and the popup manager are told is printed, then what Adjust tracked.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host(print = true)
        println("-- the game starts; the audience is mixed, so Adjust waits for the player's age")
        host.resume()
        // Adjust starts only after this age is set, since the audience is mixed.
        host.privacy.setAge(30)
        host.setOnline(true)
        host.mediation.initialize()
        host.idle()
        println("-- a purchase, a game event and an ad view")
        host.adjust.reportPurchase("0.99", "EUR")
        host.adjust.logEventUnity("lvl001", """{"level":"1"}""", 0f, "USD")
        host.adjust.reportAdView(TTPMediationType.MAX, "interstitial", "standin-network", TTPILRDData(0.25f, "USD"))
        println("-- the rewarded interstitial is ready: ${host.rewarded.isReady(false)}; the game shows it")
        host.rewarded.show("level_end", false)
        host.idle()
        println("-- the player opens the privacy settings (GDPR: the consent form)")
        host.privacy.showPrivacySettings(null, null)
        host.idle()
        // Waits for both /event packages, from the purchase and lvl001; on timeout tracked is null
        // and nothing is listed.
        val tracked = host.await { host.adjustPackages().takeIf { packages -> packages.count { it.path == "/event" } == 2 } }
        println("-- Adjust tracked, and holds to send (its server is not here):")
        tracked.orEmpty().forEach { println("Adjust: ${it.path} ${describe(it)}") }
    }

    /**
     * Only these keys are printed; absent ones are left out.
     */
    private fun describe(activityPackage: ActivityPackage) = listOf("event_token", "revenue", "currency", "source", "callback_params")
        .mapNotNull { key -> activityPackage.parameters[key]?.let { "$key=$it" } }.joinToString(" ")
}
