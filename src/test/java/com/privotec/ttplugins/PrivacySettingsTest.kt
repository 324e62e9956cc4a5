/*
 * Drives the privacy settings plug-in through a Robolectric host and checks what the user sees and
 * which consent ends up stored. Each test builds a Host, sometimes with a privacySettings JSON
 * config, and calls showPrivacySettings, showConsentForm or setAge. It then inspects the loaded
 * WebViews, the stored consent string, the popup log and the callbacks a recording delegate heard.
 * Form answers are played through the JavaScript bridge the form WebView registers. The UMP
 * consent status is steered by writing TCF purpose consents to the default shared preferences.
 * Steps whose answers are posted to the main looper are followed by host.idle().
 */
package com.privotec.ttplugins

import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.adjust.sdk.ActivityKind
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsTest {
    /**
     * Wraps the config under the privacySettings key and resumes the host at once, so every test
     * using this helper starts resumed.
     */
    private fun host(config: String) = Host(configs = mapOf("privacySettings" to JSONObject(config))).apply { resume() }

    /**
     * Reads back the object registered on the WebView under the plug-in's interface name; tests
     * call postMessage on it to act as the user. The cast fails if anything else is registered
     * there.
     */
    private fun WebView.bridge() = shadowOf(this).getJavascriptInterface(TTPFormWebView.JAVASCRIPT_INTERFACE_NAME) as TTPFormWebView.Bridge

    private fun WebView.url() = shadowOf(this).lastLoadedUrl

    /**
     * commit() writes synchronously, so the value is already present when the next UMP status
     * check reads the preferences; after an update, any stored value makes that status OBTAINED.
     */
    private fun setTcfPurposes(purposes: String) = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("IABTCF_PurposeConsents", purposes).commit()

    /**
     * Records callbacks in order: the form type's name for a remote consent-mode answer, and
     * "closed" when the popup closes.
     */
    private class Delegate : TTPPrivacySettingsDelegate {
        val heard = mutableListOf<String>()
        override fun onRemoteConsentModeReady(consentFormType: ConsentFormType) { heard += consentFormType.name }
        override fun onPrivacySettingsPopUpClosed() { heard += "closed" }
    }

    @Test
    fun `the privacy settings form shows one at a time, sets the consent and closes on the back key`() {
        val host = host("""{"audience":"adults","consentProvider":"UMP","jurisdiction":"CCPA"}""")
        val delegate = Delegate()
        // Called twice on purpose: the single() below fails unless the second call opens nothing
        // while the first form is up.
        host.privacy.showPrivacySettings(null, delegate)
        host.privacy.showPrivacySettings(null, delegate)
        val form = host.webViews().single()
        // Nothing is stored yet, so the query carries consentType=UNKNOWN; after NPA is stored,
        // the remote URL below carries NPA.
        assertEquals("file:///android_asset/privacyForm/index.html?consentType=UNKNOWN&store=google&ttPluginsVersion=4.6.0", form.url())
        form.bridge().postMessage("ccpaDoNotSell", """{"doNotSell":true}""")
        // A CCPA do-not-sell answer of true stores NPA; the later false answer stores PA.
        assertEquals("NPA", host.storedConsent())
        // Back closes the open form and reports it handled; with no form left, the next back press
        // returns false.
        assertTrue(host.lifeCycle.onBackPressed())
        assertTrue(host.webViews().isEmpty())
        assertEquals(listOf("closed"), delegate.heard)
        assertFalse(host.lifeCycle.onBackPressed())
        host.privacy.showPrivacySettings("https://privacy.example/form", delegate)
        val remote = host.webViews().single()
        assertEquals("https://privacy.example/form?consentType=NPA&store=google&ttPluginsVersion=4.6.0", remote.url())
        remote.bridge().postMessage("ccpaDoNotSell", """{"doNotSell":false}""")
        remote.bridge().postMessage("close", "{}")
        assertEquals("PA", host.storedConsent())
        // Offline, the same remote request falls back to the bundled asset form, still carrying
        // the stored PA.
        host.setOnline(false)
        host.privacy.showPrivacySettings("https://privacy.example/form", delegate)
        assertTrue(host.webViews().single().url().startsWith("file:///android_asset/privacyForm/index.html?consentType=PA"))
    }

    @Test
    fun `UMP asks once the age is set, its form's result is stored and logged, and the delegate hears it close`() {
        // No config: before an age is set the call only reports closed, and NPA is stored.
        val host = Host().apply { resume() }
        val delegate = Delegate()
        host.privacy.showPrivacySettings(null, delegate)
        assertEquals(listOf("closed"), delegate.heard)
        assertEquals("NPA", host.storedConsent())
        host.privacy.setAge(30)
        // The consent info update answers through a main-thread post, so the looper must run
        // before the stored consent changes.
        host.idle()
        assertEquals("UNKNOWN", host.storedConsent())
        setTcfPurposes("11111111111")
        host.privacy.showPrivacySettings(null, delegate)
        // Both the form load and its dismissal are posted to the main looper; after idle() the
        // eleven stored 1s count as full consent, PA.
        host.idle()
        assertTrue(host.webViews().isEmpty())
        // The UMP form leaves no WebView but brackets itself with PAUSE and RESUME in the popup
        // log.
        assertEquals(listOf("PAUSE ConsentProviderUMP", "RESUME ConsentProviderUMP"), host.popups)
        assertEquals(listOf("closed", "closed"), delegate.heard)
        assertEquals(1, host.events.single { it.first == "ttpUmpConsentForm" }.second!!["consent"])
        assertEquals("PA", host.storedConsent())
    }

    @Test
    fun `with usePSDKGDPRPopups the TTP provider shows the explicit GDPR popup and tells the delegate NONE`() {
        val host = host("""{"audience":"adults","consentProvider":"TTP","usePSDKGDPRPopups":true,"jurisdiction":"GDPR"}""")
        val delegate = Delegate()
        host.privacy.showPrivacySettings(null, delegate)
        assertTrue(host.webViews().isEmpty())
        host.privacy.showConsentForm(delegate)
        assertEquals(listOf("NONE"), delegate.heard)
        assertEquals(listOf("PAUSE ConsentProviderTTP"), host.popups)
        val popup = host.webViews().single()
        popup.bridge().postMessage("gdprConsent", """{"consent":true}""")
        popup.bridge().postMessage("close", null)
        assertEquals(listOf("PAUSE ConsentProviderTTP", "RESUME ConsentProviderTTP"), host.popups)
        assertEquals("PA", host.storedConsent())
        // With PA stored, a second showConsentForm neither opens a popup nor calls the delegate,
        // so heard still holds one NONE.
        host.privacy.showConsentForm(delegate)
        assertEquals(listOf("NONE"), delegate.heard)
        host.privacy.showPrivacySettings(null, delegate)
        assertTrue(host.webViews().single().url().contains("consentType=PA"))
    }

    @Test
    fun `without usePSDKGDPRPopups the TTP provider passes the form type on`() {
        val host = host("""{"audience":"adults","consentProvider":"TTP","jurisdiction":"GDPR"}""")
        val delegate = Delegate()
        host.privacy.showConsentForm(delegate)
        assertEquals(listOf("GDPR_EXPLICIT_CONSENT"), delegate.heard)
        assertTrue(host.webViews().isEmpty())
    }

    @Test
    fun `for GDPR UMP takes the consent from the stored TCF purposes`() {
        // Eleven 1s give PA; a shorter string of 1s or all 0s gives NPA. A fresh host is built for
        // each case after the purposes are written, and the purposes string serves as the failure
        // message.
        for ((purposes, consent) in listOf("11111111111" to "PA", "1111" to "NPA", "0000" to "NPA")) {
            setTcfPurposes(purposes)
            assertEquals(purposes, consent, host("""{"audience":"adults","consentProvider":"UMP","jurisdiction":"GDPR"}""").storedConsent())
        }
    }

    @Test
    fun `the age of a mixed audience can make a child, who gets Adjust's kids flags`() {
        val host = Host().apply { resume() }
        assertEquals(AudienceMode.MIXED_UNKNOWN, host.privacy.audienceMode)
        host.privacy.setAge(8)
        assertEquals(AudienceMode.MIXED_CHILDREN, host.privacy.audienceMode)
        // Age 8 in a mixed audience makes the Adjust session carry ff_coppa=1; the !! fails the
        // test if no session package comes back.
        val session = host.awaitPackage { it.activityKind == ActivityKind.SESSION }!!
        assertEquals("1", session.parameters["ff_coppa"])
        // An adults audience is fixed: setting age 8 leaves it ADULTS.
        val adults = host("""{"audience":"adults"}""")
        adults.privacy.setAge(8)
        assertEquals(AudienceMode.ADULTS, adults.privacy.audienceMode)
    }
}
