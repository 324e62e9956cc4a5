package com.privotec.ttplugins

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustTestOptions
import com.privotec.ttplugins.standins.StandInAdMediation
import com.privotec.ttplugins.tt_plugins_adjust.TTPAdjustImpl
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import com.privotec.ttplugins.ttprivacysettings.TTPPrivacySettingsImpl
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.ObjectInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host app's part, as a Unity game does it: its activity, the services it hands in (Unity
 * messenger, analytics, popup manager and notifier, billing, remote config, the ad mediation
 * stand-in) and the start. What the plug-ins tell it is recorded and, with print, printed.
 */
internal class Host(
    configs: Map<String, JSONObject> = emptyMap(),
    unity: Boolean = true,
    private val print: Boolean = false,
    val remoteConfigEnabled: Boolean = false,
    val controller: ActivityController<out Activity> = Robolectric.buildActivity(Activity::class.java).create(),
) : TTPUnityMessenger, Analytics, PopupMgr, PopupNotifier, Billing, RemoteConfig {
    val activity: Activity = controller.get()
    val mediation = StandInAdMediation(activity)
    /**
     * These are concurrent collections because Adjust callbacks and timers write from their own
     * threads while tests read.
     */
    val unityMessages = CopyOnWriteArrayList<Pair<String, String>>()
    val events = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
    val userProperties = ConcurrentHashMap<String, String>()
    val popups = CopyOnWriteArrayList<String>()
    /**
     * The answer shouldShow gives. Tests can set it to false to deny popups.
     */
    var allowPopups = true
    /**
     * The last listener registered through Billing. A test can call it to act out a no-ads
     * purchase.
     */
    var noAdsListener: TTPNoAdsItemPurchased? = null
    var remoteConfigListener: RemoteConfig.Listener? = null
    /**
     * Built in init after the services map, so the plug-ins find Host's services from the start.
     */
    val manager: TTPServiceManager

    init {
        // Granted before the manager is built, so plug-ins that check them at start find them.
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Adjust's server is not here: its requests go to this machine and are queued.
        Adjust.setTestOptions(AdjustTestOptions().apply {
            // Every Adjust server URL goes to LOCAL, so requests fail and packages stay queued in
            // the file.
            context = activity; teardown = true; baseUrl = LOCAL; gdprUrl = LOCAL; subscriptionUrl = LOCAL
        })
        val services = mutableMapOf<Class<*>, Any>(
            Analytics::class.java to this, PopupMgr::class.java to this, PopupNotifier::class.java to this,
            Billing::class.java to this, RemoteConfig::class.java to this, TTPAdProvider::class.java to mediation,
        )
        // With unity false no messenger is registered.
        if (unity) services[TTPUnityMessenger::class.java] = this
        // Only named entries are replaced, and any other name falls back to the real
        // configuration. For example, host("adults") swaps privacySettings but keeps the shipped
        // adjust entry.
        if (configs.isNotEmpty()) services[TTPConfiguration::class.java] = object : TTPConfiguration(activity) {
            override fun getConfiguration(name: String) = configs[name] ?: super.getConfiguration(name)
        }
        manager = TTPServiceManager(activity, services)
    }

    /**
     * Looked up in the service map on each access. The Adjust plug-in is registered under the
     * AppsFlyer interface.
     */
    val adjust get() = manager.serviceMap.getService(AppsFlyer::class.java) as TTPAdjustImpl
    val rewarded get() = manager.serviceMap.getService(RewardedInterstitials::class.java) as TTPRewardedInterstitialsImpl
    val privacy get() = manager.serviceMap.getService(PrivacySettings::class.java) as TTPPrivacySettingsImpl
    val lifeCycle get() = manager.serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr

    /**
     * Runs the main looper's queued tasks, so posted callbacks and broadcasts are handled before
     * the next check.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Captured once at construction, so setOnline(true) can restore the original network after it
     * was cleared.
     */
    private val onlineInfo = connectivity.activeNetworkInfo

    /** The device's network comes or goes, and Android says so. */
    fun setOnline(online: Boolean, announce: Boolean = true) {
        shadowOf(connectivity).setActiveNetworkInfo(if (online) onlineInfo else null)
        // With announce false the network changes silently, without a connectivity broadcast.
        if (announce) activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    fun resume() {
        // The activity moves through start and then resume. idle then lets posted resume work run.
        controller.start().resume()
        idle()
    }

    /** Waits for the probe to find something: Adjust and its timers work on their own threads. */
    fun <T> await(timeoutMs: Long = 5000, probe: () -> T?): T? {
        // Uses wall-clock time rather than Robolectric's clock because the work runs on real
        // threads. It polls every 50 ms and returns the first non-null probe result, or null on
        // timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** What Adjust tracked and holds to send: its package queue file. */
    @Suppress("UNCHECKED_CAST")
    fun adjustPackages(): List<ActivityPackage> = try {
        // The SDK keeps its queue as a serialised list of ActivityPackage in this file, so reading
        // it shows what would be sent.
        ObjectInputStream(File(activity.filesDir, "AdjustIoPackageQueue").inputStream()).use { it.readObject() as List<ActivityPackage> }
    } catch (e: Exception) {
        // A missing or half-written file reads as empty, so await simply polls again.
        emptyList()
    }

    fun awaitPackage(match: (ActivityPackage) -> Boolean) = await { adjustPackages().find(match) }

    /**
     * Robolectric's ShadowLog holds the Log calls made under the Adjust tag.
     */
    fun adjustLog(): List<String> = ShadowLog.getLogsForTag("Adjust").map { it.msg }

    /**
     * Reads the key TTPCachedListenableConsentState writes the consent under.
     */
    fun storedConsent(): String? = TTPLocalStorage(activity).getString("TTPConsentType")

    /**
     * WebViews that are direct children of the content view, such as a form the plug-ins added.
     */
    fun webViews(): List<WebView> = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>()
    }

    /**
     * The entry is always added, and it is printed only when print is set.
     */
    private fun <T> record(list: MutableList<T>, entry: T, text: String) {
        list.add(entry)
        if (print) println(text)
    }

    override fun unitySendMessage(method: String, message: String) = record(unityMessages, method to message, "Unity <- $method($message)")
    /**
     * Merges rather than replaces, so a later call updates only its own keys.
     */
    override fun setUserProperties(userProperties: Map<String, String>) {
        this.userProperties.putAll(userProperties)
        if (print) println("Analytics <- user properties $userProperties")
    }
    /**
     * Each logEvent overload records only the name and params. eventType and the flags are
     * dropped.
     */
    override fun logEvent(eventType: Long, eventName: String, params: JSONObject?, timed: Boolean) = event(eventName, params)
    override fun logEvent(eventType: Long, eventName: String, params: JSONObject?, timed: Boolean, flag1: Boolean) = event(eventName, params)
    override fun logEvent(eventType: Long, eventName: String, params: JSONObject?, timed: Boolean, flag1: Boolean, flag2: Boolean) = event(eventName, params)
    /**
     * End events are recorded under the name prefixed with "end".
     */
    override fun endLogEvent(eventName: String, params: JSONObject?) = event("end $eventName", params)
    private fun event(name: String, params: JSONObject?) = record(events, name to params, "Analytics <- $name $params")
    override fun shouldShow(type: TTPsourceType) = allowPopups
    override fun onRequestShow(type: TTPsourceType) = popup("requestShow $type")
    override fun onShow(type: TTPsourceType, location: String?, network: String?) = popup("show $type $location $network")
    override fun onClose(type: TTPsourceType) = popup("close $type")
    override fun onShowFailed(type: TTPsourceType) = popup("showFailed $type")
    override fun onDidShow(type: TTPsourceType) = popup("didShow $type")
    /**
     * Popup actions such as RESUME are recorded with the name of their source.
     */
    override fun requestPopupAction(action: PopupNotifier.Action, source: String?) = popup("$action $source")
    private fun popup(text: String) = record(popups, text, "Popups <- $text")
    override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) { noAdsListener = listener }
    // Billing stand-in: unpaid unless a test says the no-ads item was bought.
    override fun isNoAdsItemPurchased() = false
    /**
     * Remote config reports enabled only when the constructor said so.
     */
    override fun isEnabled() = remoteConfigEnabled
    /**
     * Keeps only the last listener and ignores the keys.
     */
    override fun addListener(listener: RemoteConfig.Listener, keys: Set<String>) { remoteConfigListener = listener }

    companion object {
        /**
         * Loopback port 9, the discard port. Nothing answers there, so Adjust keeps its packages
         * queued.
         */
        const val LOCAL = "https://127.0.0.1:9"
    }
}
