/*
 * Manages one rewarded interstitial ad: it loads an ad through the provider taken from the ad
 * provider service, tracks it in a CachingAdStatus state, shows it on request, and reports
 * readiness, show, close and reward outcomes to delegates and analytics. Loading is gated in
 * handleCaching by foreground state, connectivity, remote-config arrival, the enabled flag and
 * mediation initialization, and each of those events calls handleCaching again. Provider callbacks
 * move status from Caching to Cached or back to NotCached. show moves it to Showing, and dismissal
 * moves it back to NotCached and schedules a reload. A failed load retries after 30 seconds while
 * the app is in the foreground, and a reward is only passed out when the ad closes.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android.TTPNativeRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val LOG_TAG = "TTPRewardedInterImpl"

/**
 * Serves as the public service, as the provider's listener (it passes itself to setListener), and
 * as one of its own delegates. Because of that last role, popup-manager bookkeeping in onShown,
 * onClosedWithResult and onShowFailed runs next to the external delegate.
 */
class TTPRewardedInterstitialsImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : TTPService, RewardedInterstitials, RemoteConfig.Listener,
    TTPNoAdsItemPurchased, TTPRewardedInterstitialsDelegate, TTPRewardedInterstitialsListener {

    /**
     * Filled from the global configuration's testDevices array, skipping null entries.
     */
    private val testDevices: MutableList<String> = mutableListOf()
    /**
     * Ad unit key passed to loadAd. It starts from the local service configuration and can be
     * replaced by remote config. When it is null or empty, cacheAd returns before touching status.
     */
    private var key: String? = null
    private var adNetwork: String? = null
    private var applicationInBG: Boolean = false
    /**
     * Starts false and is set only by the connectivity receiver. handleCaching and isReady both
     * require it to be true.
     */
    private var connected: Boolean = false
    private var enabled: Boolean = true
    private var noAdsPurchased: Boolean = false
    /**
     * Set by onUserEarnedReward and cleared when an ad is shown and after dismissal. It decides
     * shouldReward in the close result.
     */
    private var rewarded = false
    /**
     * True while remote config is enabled but has not yet delivered. It blocks handleCaching until
     * onRemoteConfigReady clears it.
     */
    private var waitForRemote = false
    /**
     * Per-instance counters that feed the capped "Times Per Session" value in
     * logAnalyticsForProvider.
     */
    private var rewardCounter = 0
    private var viewCounter = 0
    /**
     * NotCached, Caching, Cached or Showing. It is written under the object lock so the gate in
     * handleCaching sees a consistent value across the timer, main and UI threads.
     */
    private var status: CachingAdStatus
    private val appInfo: TTPAppInfo
    private val popupMgr: PopupMgr?
    private val popupNotifier: PopupNotifier?
    private val ecpm: ECPMService?
    private val analytics: Analytics?
    private val appsFlyer: AppsFlyer?
    private val sessionMgr: TTPSessionMgr?
    private val adProvider: TTPAdProvider
    private val rewardedInterstitialsProvider: TTPRewardedInterstitialsProvider
    private var location: String? = null
    private var adId: String? = null
    private var timer: Timer? = null
    /**
     * Holds externalListener first and this object second. Every readiness and close notification
     * walks the list in that order.
     */
    private val listeners: MutableList<TTPRewardedInterstitialsDelegate> = mutableListOf()
    /**
     * Latest impression-level data from onILRD. dismissAds merges it into the close result and
     * then resets it.
     */
    private var ilrdData: JSONObject = JSONObject()
    private val externalListener: TTPRewardedInterstitialsDelegate

    init {
        Log.d(LOG_TAG, "RewardedInterstitials starts.")
        appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        popupMgr = serviceMap.getService(PopupMgr::class.java) as PopupMgr?
        popupNotifier = serviceMap.getService(PopupNotifier::class.java) as PopupNotifier?
        ecpm = serviceMap.getService(ECPMService::class.java) as ECPMService?
        analytics = serviceMap.getService(Analytics::class.java) as Analytics?
        appsFlyer = serviceMap.getService(AppsFlyer::class.java) as AppsFlyer?
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java) as TTPSessionMgr?
        adProvider = serviceMap.getService(TTPAdProvider::class.java) as TTPAdProvider
        // The provider is fetched once. All loads, shows and loaded() checks go through this
        // instance.
        rewardedInterstitialsProvider = adProvider.getRewardedInterstitialsProvider()

        // Registered before any load can start, so results of every later loadAd come back to this
        // object.
        rewardedInterstitialsProvider.setListener(this)

        var appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        // Resume clears the background flag and retries caching. Pause cancels a pending retry
        // timer so that no load is attempted while in the background.
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                applicationInBG = false
                Log.d(LOG_TAG, "onResume")
                handleCaching()
            }

            override fun onPaused() {
                applicationInBG = true
                timer?.also {
                    it.cancel()
                }
                timer = null
            }
        })


        // Only when remote config exists and is enabled does caching wait for it. Only the key and
        // disableAds parameters are requested.
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java) as RemoteConfig?
        if ((remoteConfig != null) && remoteConfig.isEnabled) {
            waitForRemote = true
            remoteConfig.addListener(
                this,
                setOf("rewardedInterAdMobKey", "disableAds")
            )
        }

        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?

        externalListener = if (unityMessenger != null)
            TTPUnityRewardedInterstitialsDelegate(unityMessenger)
        else
            TTPNativeRewardedInterstitialsDelegate(appInfo.getActivity())



        listeners.add(externalListener)
        listeners.add(this)

        // get notified when the no-ads item is purchased
        val billing = serviceMap.getService(Billing::class.java) as Billing?
        if (billing != null) {
            // Registers for later changes and also reads the current state, so a purchase made
            // before this service started is honoured.
            billing.registerNoAdsItemPurchasedListener(this)
            noAdsPurchased = billing.isNoAdsItemPurchased
        }
        val config =
            serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val serviceConfig = config.getConfiguration("rewardedInterstitials")
        // optString yields an empty string when the entry is missing, so cacheAd will refuse to
        // load unless remote config later supplies a key.
        key = serviceConfig.optString("rewardedInterAdMobKey")
        Log.v(LOG_TAG, "initRewardedInterstitialsService:key=$key")

        globalConfig?.also {
            var devices: JSONArray? = it.optJSONArray("testDevices")
            if (devices != null) {
                for (i in 0 until devices.length()) {
                    val device = devices.optString(i, null)
                    if (device != null) {
                        testDevices.add(device)
                    }
                }
            }
        }
        status = CachingAdStatus.NotCached
        applicationInBG = false

        // On connection, an ad that the provider reports loaded while status is not NotCached is
        // re-announced as ready; otherwise caching is attempted. On loss, every listener is told
        // the ad is not ready.
        val connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                connected = TTPUtils.isNetworkAvailable(appInfo.getActivity())
                Log.d(LOG_TAG, "reachabilityChangedRV")
                if (connected) {
                    if (rewardedInterstitialsProvider.loaded() && status != CachingAdStatus.NotCached) {
                        for (l in listeners) {
                            l.adIsReady()
                        }
                    } else {
                        handleCaching()
                    }
                } else {
                    for (l in listeners) {
                        l.adIsNotReady()
                    }
                }
            }
        }
        // Registered against the activity, which is why the matching unregister is tied to its
        // onDestroyed.
        appInfo.getActivity().registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // The receiver is bound to the activity, so it goes when the activity does.
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener() {
            override fun onDestroyed() {
                appInfo.getActivity().unregisterReceiver(connectivityReceiver)
            }
        })

        initAdmob()

    }


    /**
     * Attempts caching immediately if mediation is already initialized; otherwise it defers the
     * attempt to a callback registered with the ad provider.
     */
    private fun initAdmob() {
        Log.d(LOG_TAG, "initAdmob")
        if (adProvider.isMediationInitiated()) {
            Log.d(LOG_TAG, "initAdmob::admobInitialized")
            handleCaching()
        } else {
            adProvider.register {
                Log.d(LOG_TAG, "initAdmob::admobInitialized")
                handleCaching()
            }
        }
    }

    /**
     * Starts a load only from NotCached, so repeated triggers from resume, connectivity, remote
     * config, the retry timer and dismissal never start parallel loads. Example: after a failed
     * load with the app in front, connected, remote config done and ads enabled, cacheAd runs. If
     * status is Caching, Cached or Showing, nothing happens.
     */
    @Synchronized
    private fun handleCaching() {
        Log.d(LOG_TAG, "handleCaching")
        // The check and cacheAd's status write run under the object lock, so callers on other
        // threads (the retry timer, the main thread) cannot both pass the gate.

        if (applicationInBG == false
            && connected
            && ((!rewardedInterstitialsProvider.loaded()) || (status != CachingAdStatus.Cached))
            && status == CachingAdStatus.NotCached
            && !waitForRemote
            && (enabled == true)
            && adProvider.isMediationInitiated()
        ) {
            cacheAd()
        }
    }

    /**
     * Runs only from handleCaching, under its lock. Status is set to Caching before loadAd so that
     * later handleCaching calls are gated out until a load callback resets it. With no key, status
     * stays NotCached, so each later trigger checks again.
     */
    private fun cacheAd() {
        Log.d(LOG_TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl::cacheAd")

        if (key.isNullOrEmpty()) {
            Log.d(LOG_TAG, "Missing rewardedInterstitials key - ad will not load")
            return
        }
        status = CachingAdStatus.Caching
        sendAdRequestEvent()

        rewardedInterstitialsProvider.loadAd(key)
    }

    /**
     * A blank key value keeps the current key. optBoolean defaults to !enabled, so a missing
     * disableAds leaves enabled unchanged: with enabled true, it returns false and enabled stays
     * true. An empty key or the literal "disable" forces ads off. waitForRemote is cleared even
     * when parameters is null.
     */
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(LOG_TAG, "onRemoteConfigReady:parameters=$parameters")
        parameters?.also {
            val value = it.optString("rewardedInterAdMobKey")
            if (!value.isNullOrBlank()) {
                key = value
            }
            enabled = !it.optBoolean("disableAds", !enabled)
            if (key?.isEmpty() == true || key == "disable") {
                enabled = false
            }
            if (enabled == false) {
                Log.v(LOG_TAG, "disabling due to remote configuration")
            }
        }
        Log.v(LOG_TAG, "onRemoteConfigUpdate: key = $key")
        waitForRemote = false
        handleCaching()
    }

    override fun getServiceVersion(): String = TTPUtils.parseServiceVersion("4.6.0.98.2")

    /**
     * Needs a cached ad and a connection. A missing popup manager counts as permission to show.
     * force bypasses only the no-ads purchase, never the popup manager: with noAdsPurchased true
     * and force false, the result is false.
     */
    override fun isReady(force: Boolean): Boolean {

        var ready = false
        if ((status == CachingAdStatus.Cached) && connected == true) {
            val shouldShow = popupMgr?.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL) ?: true
            if ((shouldShow) && (force || !noAdsPurchased)) {
                ready = true
            }
        }
        return ready
    }

    /**
     * Returns false only when isReady fails. Once past that check it returns true even if it then
     * reports onShowFailed. Any open popup event is ended as not cancelled before the attempt.
     */
    override fun show(location: String?, force: Boolean): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:show:adNetwork=$adNetwork location=$location")
        Log.d(LOG_TAG, "show: $location")
        this.location = location

        // end any pending popup events
        endPopupEvent(false)

        val ready = isReady(force)
        if (!ready) {
            return false
        }
        popupMgr?.onRequestShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        if (status != CachingAdStatus.Cached) {
            Log.e(LOG_TAG, "show:: isLoaded returned false")

            for (l in listeners) {
                l.onShowFailed()
            }

            for (l in listeners) {
                l.adIsNotReady()
            }
            return true
        }

        // The provider show is posted to the UI thread, followed by this object's onShown. The
        // external delegate's onShown comes later, from the provider's onAdShown.
        appInfo.getActivity().runOnUiThread {
            rewardedInterstitialsProvider.show(location)
            onShown()
        }

        // Status becomes Showing on the calling thread, possibly before the UI-thread show runs,
        // so handleCaching cannot start a new load in between.
        synchronized(this@TTPRewardedInterstitialsImpl) {
            status = CachingAdStatus.Showing
        }


        for (l in listeners) {
            l.adIsNotReady()
        }
        return true
    }

    override fun noAdsPurchased(value: Boolean) {
        Log.d(LOG_TAG, "noAdsPurchased:value=$value")
        this.noAdsPurchased = value
    }

    /**
     * Records the popup with the popup manager, pauses other popups, and opens the timed
     * rvInterPopupShown event that endPopupEvent closes.
     */
    override fun popupShown() {
        Log.d(LOG_TAG, "popupShown: ")
        popupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP, location, adNetwork ?: "admob-unknown")
        popupNotifier?.requestPopupAction(
            PopupNotifier.Action.PAUSE,
            TTPRewardedInterstitialsImpl::class.simpleName
        )
        startPopupEvent()
    }

    /**
     * Closes the timed popup event with cancelled set to true and resumes paused popups.
     */
    override fun popupCancelled() {
        Log.d(LOG_TAG, "popupCancelled: ")
        popupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        popupNotifier?.requestPopupAction(
            PopupNotifier.Action.RESUME,
            TTPRewardedInterstitialsImpl::class.simpleName
        )
        endPopupEvent(true)
    }

    /**
     * Reached only through show's UI-thread block. It marks the ad as showing and pauses other
     * popups.
     */
    override fun onShown() {
        popupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL, location, adNetwork ?: "admob-unknown")
        popupNotifier?.requestPopupAction(
            PopupNotifier.Action.PAUSE,
            TTPRewardedInterstitialsImpl::class.simpleName
        )
    }


    /**
     * Reached through dismissAds as a listener. The result data is not used here; it only closes
     * the popup-manager entry and resumes popups.
     */
    override fun onClosedWithResult(ilrdData: JSONObject?) {
        popupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        popupNotifier?.requestPopupAction(
            PopupNotifier.Action.RESUME,
            TTPRewardedInterstitialsImpl::class.simpleName
        )
    }

    override fun onShowFailed() {
        popupMgr?.onShowFailed(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    /**
     * The network name is kept for later analytics and breadcrumbs, with "admob-unknown"
     * substituted while it is null.
     */
    override fun onAdLoaded(adNetwork: String?) {
        this.adNetwork = adNetwork
        Log.d(LOG_TAG, ": onRewardedInterstitialAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onRewardedInterstitialAdLoaded:adNetwork=$adNetwork")

        synchronized(this@TTPRewardedInterstitialsImpl) {
            status = CachingAdStatus.Cached
        }
        logAdIsReady(true)
        for (l in listeners) {
            l.adIsReady()
        }

    }

    /**
     * Resets to NotCached so the gate reopens, and tells listeners the ad is not ready. In the
     * foreground, any earlier timer is cancelled so only one retry is pending. The retry runs on
     * the Timer's own thread, which is why handleCaching is synchronized. In the background no
     * timer is set, and onResume retries instead.
     */
    override fun onAdFailedToLoad(adNetwork: String?, loadAdError: String?) {
        Log.d(LOG_TAG, "onAdFailedToLoad: $loadAdError")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onAdFailedToLoad:adNetwork=$adNetwork error=$loadAdError")

        synchronized(this@TTPRewardedInterstitialsImpl) {
            status = CachingAdStatus.NotCached
        }
        logAdIsReady(false)
        for (l in listeners) {
            l.adIsNotReady()
        }
        if (!applicationInBG) {
            // try again in 30 seconds - application is still alive
            timer?.also {
                it.cancel()
            }
            timer = null
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        handleCaching()
                    }
                }, 30000)
            }
        }
    }

    /**
     * Clears rewarded so that a reward from a previous view cannot carry over. It then logs a
     * view, which increments viewCounter, and notifies only externalListener, because this
     * object's onShown already ran from show.
     */
    override fun onAdShown(adNetwork: String?) {
        rewarded = false

        Log.d(LOG_TAG, "onAdShowedFullScreenContent")
        Log.v(LOG_TAG,
            "local log - adShow , params - ${rewardedInterstitialsProvider.getAdShowEventParameters()}")
        Log.v(LOG_TAG,
            "local log - custom_ad_impression params - ${rewardedInterstitialsProvider.createFirebaseAdImpressionEvent()}")

        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdShowedFullScreenContent:adNetwork=${adNetwork}")

        synchronized(this@TTPRewardedInterstitialsImpl) {
            status = CachingAdStatus.Showing
        }
        logAnalyticsForProvider(false)

        externalListener.onShown()

        popupMgr?.onDidShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    /**
     * Uses the same dismissal path as a close, so listeners still get onClosedWithResult, with
     * shouldReward false unless a reward arrived.
     */
    override fun onAdFailedToShow(adError: String?) {
        Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent:adNetwork=$adNetwork  code=$adError")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdFailedToShowFullScreenContent:adNetwork=${adNetwork} error=${adError}")

        dismissAds()
    }

    override fun onAdClosed(adNetwork: String?) {
        Log.d(LOG_TAG, "onAdDismissedFullScreenContent: adNetwork=$adNetwork mRewarded=$rewarded")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onAdDismissedFullScreenContent:adNetwork=${adNetwork} mRewarded=${rewarded}")

        dismissAds()
    }

    override fun onAdImpression(adNetwork: String?) {
        Log.d(LOG_TAG, "onAdImpression: adNetwork=$adNetwork")
    }

    override fun onAdClicked(adNetwork: String?) {
        Log.d(LOG_TAG, "onAdClicked: adNetwork=$adNetwork")

    }

    /**
     * Resets status first so the delayed handleCaching can pass the gate. The result holds
     * shouldReward plus every ILRD key, so an ILRD entry named shouldReward would replace it. The
     * reload is posted to the main looper with a 1000 ms delay.
     */
    private fun dismissAds() {

        synchronized(this@TTPRewardedInterstitialsImpl) {
            status = CachingAdStatus.NotCached
        }
        if (rewarded) {
            logAnalyticsForProvider(true)
        }
        val data = JSONObject()
        try {
            data.put("shouldReward", rewarded)
            val it = ilrdData.keys()
            while (it.hasNext()) {
                val key = it.next()
                data.put(key, ilrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        for (l in listeners) {
            l.onClosedWithResult(data)
        }
        ilrdData = JSONObject()
        logAdEvent("Rewarded Interstitials Complete View")
        rewarded = false
        Handler(Looper.getMainLooper()).postDelayed({ handleCaching() }, 1000)
    }

    /**
     * Logged just before each loadAd, tagged with the ad type only.
     */
    private fun sendAdRequestEvent() {
        try {
            val item = JSONObject().apply {
                put("adType", "REWARDED_INTERSTITIAL")
            }

            analytics?.logEvent(
                4L, "adRequest", item,
                false,
                true
            )
        } catch (exception: JSONException) {
            Log.e(
                LOG_TAG, "failed to sendAdRequestEvent to log rewarded interstitial. exception -$exception"
            )
            exception.printStackTrace()
        }
    }

    /**
     * Only sets the flag. The amount and type are logged, not forwarded; the reward reaches
     * listeners as shouldReward when the ad closes.
     */
    override fun onUserEarnedReward(rewardAmount: Int, rewardType: String?, adNetwork: String?) {
        Log.d(LOG_TAG, "onRewarded: rewardItem=${rewardType} amount=$rewardAmount")

        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterImpl:onRewarded:adNetwork=${this@TTPRewardedInterstitialsImpl.adNetwork} rewardItem=${rewardType} amount=${rewardAmount}")

        rewarded = true
    }

    /**
     * A null payload becomes an empty object, so dismissAds can always iterate its keys.
     */
    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(LOG_TAG, "onPaidEvent: ")
        ilrdData = ilrdParams ?: JSONObject()
    }

    /**
     * Counters are pre-incremented and the label is capped: the 3rd view logs "3", and the 12th
     * logs "10+". Null adNetwork, adId and location become placeholder strings.
     */
    private fun logAnalyticsForProvider(isReward: Boolean) {
        val logEventName = if (isReward) "Rewarded Interstitials Reward Achieved" else "Rewarded Interstitials View"
        val times = if (isReward) {
            ++rewardCounter
        } else {
            ++viewCounter
        }
        val timesStr = if (times >= 10) "10+" else times.toString()
        try {
            val item = JSONObject().apply {
                put("adProvider", adNetwork ?: "admob-unknown")
                put("Times Per Session", timesStr)
                put("Unique Ad ID", adId ?: "NA")
                put("location", location ?: "NA")
            }
            analytics?.logEvent(
                1L,
                logEventName,
                item,
                false,
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(LOG_TAG, "Log Analytics Event :: $logEventName adProvider=$adNetwork Times Per Session=$timesStr")
    }

    /**
     * Sends two events: the named completion event and an adClosed event whose fields, apart from
     * adProvider, are fixed placeholders.
     */
    private fun logAdEvent(eventName: String) {

        try {
            val item = JSONObject().apply {
                put("adProvider", adNetwork ?: "admob-unknown")
                put("Unique Ad ID", adId ?: "NA")
                put("location", location ?: "NA")
            }

            analytics?.logEvent(
                1L, eventName, item,
                false, true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            val item = JSONObject().apply {
                put("adClicked", false)
                put("adEcpm", 0)
                put("adLeftApplication", false)
                put("adProvider", adNetwork ?: "admob-unknown")
                put("adProviderVersion", "NA")
                put("adSdkVersion", "NA")
                put("adType", "REWARDED_INTERSTITIAL")
                put("adStatus", "NA")
                put("platform", "ANDROID")
            }

            analytics?.logEvent(
                2L, "adClosed", item,
                false, true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Logged on every load outcome, true from onAdLoaded and false from onAdFailedToLoad.
     */
    private fun logAdIsReady(isAdReady: Boolean) {

        try {
            val item = JSONObject().apply {
                put("adProvider", adNetwork ?: "admob-unknown")
                put("Ad Is Ready", isAdReady)
            }

            analytics?.logEvent(
                1L, "Rewarded Interstitials Ad Is Ready", item,
                false, true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Starts a timed event under the same name that endPopupEvent later closes.
     */
    private fun startPopupEvent() {
        analytics?.logEvent(
            4L, "rvInterPopupShown", null,
            true, true
        )
    }

    /**
     * Called with false from show and with true from popupCancelled. The cancelled flag is
     * attached when the timed event ends.
     */
    private fun endPopupEvent(cancelled: Boolean) {
        try {
            val item = JSONObject().apply {
                put("cancelled", cancelled)

            }

            analytics?.endLogEvent("rvInterPopupShown", item)
        } catch (exception: JSONException) {
            Log.e(
                LOG_TAG, "failed to endPopupEvent. exception -$exception"
            )
            exception.printStackTrace()
        }
    }

    /**
     * Left empty because this object sits in listeners only for popup bookkeeping. Its own
     * readiness is tracked through status.
     */
    override fun adIsNotReady() {}

    override fun adIsReady() {}

}
