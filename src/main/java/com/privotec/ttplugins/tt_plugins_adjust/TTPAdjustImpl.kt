/*
 * Connects the Adjust attribution SDK to the plugin's service framework. The class takes its
 * dependencies and config from a service map, starts the SDK once a token is present and the
 * audience age is known, and then forwards purchases, ad revenue and custom events to Adjust.
 * Lifecycle callbacks resume and pause the SDK and keep a per-session UUID, and a connectivity
 * listener switches offline mode. After start, one-shot timers poll for the Adjust device id and
 * for attribution. Those polls and Adjust's own callbacks end in setUserProperties and
 * reportAttributionEvent, which store the id and pass it and the attribution data to analytics and
 * the Unity delegate.
 */
package com.privotec.ttplugins.tt_plugins_adjust

import android.text.TextUtils
import android.util.Log

import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import com.privotec.ttplugins.tt_plugins_adjust.unity.TTPUnityAdjustDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.TTPMMPType
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.Adjust
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.TTPIageSetListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the AppsFlyer and Adjust plugin interfaces and registers itself as every Adjust
 * tracking listener, so SDK results come back into this same instance. The constructor does all
 * the wiring and then calls initAdjust, which may defer the actual SDK start.
 */
internal class TTPAdjustImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?): AppLifeCycleOptionalListener(), TTPService, AppsFlyer, Adjust, OnSessionTrackingSucceededListener
, OnSessionTrackingFailedListener, OnAttributionChangedListener, OnEventTrackingSucceededListener, OnEventTrackingFailedListener
{
    // Assigned only in onResume, and it is read when attribution is sent to Firebase, so a resume
    // must happen before that read.
    private lateinit var mSessionId: String
    // App token from the "adjust" config. When it is empty, initAdjust returns before starting the
    // SDK.
    private var mAdjustToken: String
    // Selects the sandbox environment when true and the production environment when false.
    private var mAdjustDebug: Boolean
    // Event token used by reportPurchase. When it is empty, purchases are not reported.
    private var mPurchaseEventToken = ""
    // Event token used by reportAccumulatedAdRevenue. When it is empty, nothing is sent.
    private var mAccumRevEventToken = ""
    // Set only after Adjust.onCreate has run. The lifecycle, report and id methods check it before
    // touching the SDK.
    private var mSdkInitialized = false
    private val mAppInfo : TTPAppInfo
    private val mPrivacySettings: PrivacySettings?
    private val mConnectivityManager: TTPConnectivityManager
    private val mAnalytics: Analytics?
    private val mLocalStorage: TTPLocalStorage
    // Lets a deferred start resume: initAdjust registers it while the age is unknown, and its
    // callback calls initAdjust again.
    private val ttpAgeSetListener: TTPIageSetListener
    // One-shot timer that waits for the Adjust id. It is created only when no id was stored, and
    // setUserProperties cancels it and clears it.
    private var mTimer: Timer? = null
    private var mAdjustDelegate: TTPUnityAdjustDelegate? = null
    // Adjust device id. It is loaded from local storage at construction and later filled from the
    // SDK or from session callbacks.
    private var mAdId: String? = null
    // One-shot timer that polls for attribution in case onAttributionChanged never fires.
    private var mTimerAttribution: Timer? = null
    // Set by reportAttributionEvent so that a pending attribution poll cancels itself instead of
    // reporting again.
    private var mAttributionReported = false
    // Limits the attribution poll to one extra try: an empty first poll reschedules once, and the
    // second poll ends the timer whatever it finds.
    private var mAttributionTimerWasRescheduled = false
    // Read from "additionalConfig" and true by default. When false, reportAdView only logs
    // locally.
    private var mSendAfAdView = false

    companion object {
        private const val TAG = "TTPAdjustImpl"
        /**
         * Delay in seconds before the id poll. It is multiplied by 1000 when scheduled, giving
         * 5000 ms.
         */
        private const val TIMER_INTERVAL: Int = 5
        /**
         * Delay in seconds for each attribution poll, so the two possible tries run about 5 s and
         * 10 s after start.
         */
        private const val TIMER_INTERVAL_ATTRIBUTION: Int = 5
        private const val PERSISTENCY_KEY_ADJUST_AD_ID = "AdjustAdId"
        private const val CONFIG_NAME = "adjust"
        private const val SEND_AF_AD_VIEW = "sendAfAdView"
    }

    // The service lookups run before the config reads because initAdjust, called last, needs
    // storage, privacy settings and app info already set.
    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        // Privacy settings and analytics are cast as nullable. Every use of them is guarded, so
        // the class still works when they are not registered.
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager
        mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java) as TTPLocalStorage
        // A mixed-audience app with an unknown age defers the SDK start. When the age is set, this
        // callback retries initAdjust, which passes the age check only if the mode is no longer
        // MIXED_UNKNOWN.
        ttpAgeSetListener = object : TTPIageSetListener
        {
            override fun ageWasSetInMixedMode() {
                Log.d(TAG, "ageWasSetInMixedMode")
                initAdjust()
            }

        }

        // Reads token, debug flag and both event tokens. Missing keys become an empty string or
        // false through optString and optBoolean.
        val config = serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val adjustConfiguration = config.getConfiguration(CONFIG_NAME)
        val additionalConfig = config.getConfiguration("additionalConfig")
        mAdjustToken = adjustConfiguration.optString("adjustToken")
        mAdjustDebug = adjustConfiguration.optBoolean("adjustDebug", false)
        mPurchaseEventToken = adjustConfiguration.optString("adjustPurchaseEventToken")
        mAccumRevEventToken = adjustConfiguration.optString("adjustUserAdRevenueToken")
        mSendAfAdView = additionalConfig.optBoolean(SEND_AF_AD_VIEW, true)
        Log.d(TAG, "init:token=$mAdjustToken debug=$mAdjustDebug sendAfAdView=$mSendAfAdView")
        // The Unity delegate exists only when a Unity messenger service is present, so the id
        // callbacks to Unity are skipped in other hosts.
        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?
        if (unityMessenger != null) {
            mAdjustDelegate = TTPUnityAdjustDelegate(unityMessenger)
        }
        // A previously stored id lets initAdjust publish user properties right away instead of
        // waiting on the timer.
        mAdId = mLocalStorage.getString(PERSISTENCY_KEY_ADJUST_AD_ID)
        val appLifecycleManager = serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        // Registers before initAdjust so that onResume and onPaused reach this instance from the
        // start. Both ignore the SDK until it is initialized.
        appLifecycleManager.register(this)
        // Switches Adjust offline mode on every connectivity change, whether or not the SDK has
        // been started yet.
        mConnectivityManager.addListener { connected ->
            Log.d(TAG, "onConnectivityChanged:: connected - $connected")
            if (connected) {
                com.adjust.sdk.Adjust.setOfflineMode(false)
            } else {
                com.adjust.sdk.Adjust.setOfflineMode(true)
            }
        }
        // Runs last, after every field it reads has been assigned.
        initAdjust()

    }

    // Guards run in a fixed order: empty token, then unknown mixed-mode age (which registers the
    // retry listener), then an already-started SDK. Only a call that passes all three builds the
    // config, starts Adjust and schedules the polls.
    private fun initAdjust() {
        Log.d(TAG, "initAdjust:mSdkInitialized=$mSdkInitialized")
        if (TextUtils.isEmpty(mAdjustToken)) {
            Log.d(TAG, "initAdjust:token is empty")
            return
        }
        if ((mPrivacySettings != null) && (mPrivacySettings.audienceMode == AudienceMode.MIXED_UNKNOWN)) {
            Log.d(TAG,  "initAdjust:: age is mixed unknown. will not initiate");
            mPrivacySettings.addListener(ttpAgeSetListener);
            return;
        }

        if (mSdkInitialized) {
            return
        }
        val environment: String
        if (mAdjustDebug) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        }

        // The fourth argument is the inverse of the debug flag, so it is true only for production.
        val adjustConfig = AdjustConfig(mAppInfo.activity, mAdjustToken, environment, !mAdjustDebug)
        adjustConfig.setLogLevel(LogLevel.DEBUG)
        adjustConfig.setNeedsCost(true)
        adjustConfig.setSendInBackground(true)
        adjustConfig.setOnSessionTrackingSucceededListener(this)
        adjustConfig.setOnSessionTrackingFailedListener(this)
        adjustConfig.setOnAttributionChangedListener(this)
        adjustConfig.setOnEventTrackingSucceededListener(this)
        adjustConfig.setOnEventTrackingFailedListener(this)
        // Sends the plugin's own client id to Adjust as the external device id.
        adjustConfig.externalDeviceId = TTPUtils.getTTClientId(mLocalStorage)
        // For CHILDREN or MIXED_CHILDREN audiences, the COPPA and Play Store kids flags are set
        // before onCreate, because the config is only read when the SDK starts.
        if (shouldSetPlayStoreKids()) {
            adjustConfig.setCoppaCompliantEnabled(true)
            adjustConfig.setPlayStoreKidsAppEnabled(true)
        }
        com.adjust.sdk.Adjust.onCreate(adjustConfig)
        // Resumes explicitly because the lifecycle onResume may have already fired while
        // mSdkInitialized was false and been ignored. This is the case, for example, when the
        // start was deferred until the age was set.
        com.adjust.sdk.Adjust.onResume()

        // Set before the timers start so that their callbacks and any concurrent report calls see
        // the SDK as ready.
        mSdkInitialized = true

        // With no stored id, the timer asks the SDK after 5 s. With a stored id, the properties go
        // out now.
        if (mAdId.isNullOrEmpty()) {
            mTimer = Timer()
            runTimer()
        } else {
            setUserProperties()
        }
        mTimerAttribution = Timer()
        runTimerAttribution()
    }

    // Runs once: the task fetches the id if it is still missing and then calls setUserProperties,
    // which cancels this timer. If the SDK still has no id, nothing is stored or sent to
    // analytics, and the Unity delegate receives "NA".
    private fun runTimer() {
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (mAdId.isNullOrEmpty()) {
                    mAdId = com.adjust.sdk.Adjust.getAdid();
                }

                setUserProperties();

            }
        }, (TIMER_INTERVAL * 1000).toLong());
    }

    // Each run either stops, reports, or reschedules itself on the same Timer. Scheduling again is
    // valid only because the timer has not been cancelled at that point.
    private fun runTimerAttribution() {
        Log.d(TAG, "runTimerAttribution::")
        mTimerAttribution?.schedule(object : TimerTask() {
            override fun run() {
                Log.d(TAG, "runTimerAttribution::mAttributionReported=$mAttributionReported")
                // onAttributionChanged got there first, so this poll only shuts the timer down.
                if (mAttributionReported) {
                    mTimerAttribution?.cancel()
                    return
                }

                val attributionData = com.adjust.sdk.Adjust.getAttribution()
                if (attributionData != null) {
                    reportAttributionEvent(attributionData)
                } else if (!mAttributionTimerWasRescheduled) {
                    mAttributionTimerWasRescheduled = true;
                    runTimerAttribution();
                    return
                }
                // The poll is over, so the timer and its thread end.
                mTimerAttribution?.cancel()
            }
        }, (TIMER_INTERVAL_ATTRIBUTION * 1000).toLong());
    }

    private fun stopTimer() {
        mTimer?.cancel();
        mTimer = null;
    }

    // Cancels the id timer first, so any path that sets the id also ends the poll. The Unity
    // delegate is told even when the id is empty (it receives getAdjustId, so "NA" for null).
    // Storage and analytics are updated only for a non-empty id.
    private fun setUserProperties() {
        Log.d(TAG, "setUserProperties::$mAdId")
        stopTimer();
        mAdjustDelegate?.onAdjustIdReceived(getAdjustId());
        // Copied to a local so that the emptiness check and the writes use the same value even if
        // a callback changes mAdId at the same time.
        val adId = this.mAdId;
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        mLocalStorage.setString(PERSISTENCY_KEY_ADJUST_AD_ID, adId!!);
        val userProperties : MutableMap<String, String> = HashMap();
        // Published under "adjustId", the same name getNameForFirebaseUserProperty returns.
        userProperties.put("adjustId", adId);
        mAnalytics?.setUserProperties(userProperties);
    }

    // True only for CHILDREN or MIXED_CHILDREN audiences. With no privacy settings service it is
    // false.
    private fun shouldSetPlayStoreKids(): Boolean {
        return (mPrivacySettings != null) && ((mPrivacySettings.audienceMode == AudienceMode.CHILDREN) || (mPrivacySettings.audienceMode == AudienceMode.MIXED_CHILDREN));
    }

    override fun forgetUser() {
        Log.d(TAG, "forgetUser::")
        // Passes the activity to the SDK's forget-me call without checking mSdkInitialized.
        com.adjust.sdk.Adjust.gdprForgetMe(mAppInfo.activity)
    }

    override fun getMmpType(): String {
        // Returns the enum ordinal as a string, not the enum name.
        return TTPMMPType.TTP_MMP_ADJUST.ordinal.toString();
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("4.6.0.1.4");
    }

    override fun getNameForFirebaseUserProperty(): String {
        return "adjustId";
    }


    // A new session always gets a fresh UUID. A continuing session keeps its id and gets one only
    // if the id is still empty. The session id is updated even before the SDK has started.
    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        Log.d(TAG, "onResume")
        if (!TTPSessionMgr.isNewSession(sessionState)) {
            if (mSessionId.isEmpty()) {
                mSessionId = generateSessionId()
            }
        }
        else {
            mSessionId = generateSessionId()
        }
        if (!mSdkInitialized) {
            return
        }
        com.adjust.sdk.Adjust.onResume()
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
        if (!mSdkInitialized) {
            return
        }
        // Pauses only an SDK that has been started, matching the guard in onResume.
        com.adjust.sdk.Adjust.onPause()
    }

    // Adds a children-mode block to the checks in initializedAndConnected, so kids audiences never
    // send purchase revenue.
    private fun shouldReportPurchase(): Boolean {
        if (!mSdkInitialized) {
            Log.d(TAG, "shouldReportPurchase:: can't report purchase since adjust sdk is not initialized")
            return false
        }

        if (!mConnectivityManager.isConnectedToTheInternet) {
            Log.d(TAG, "shouldReportPurchase:: can't log event since there is no the Internet Connection")
            return false
        }
        val shouldSetPlayStoreKids = shouldSetPlayStoreKids()
        val ret = !shouldSetPlayStoreKids

        Log.d(TAG, "shouldReportPurchase: $ret" )
        return ret
    }


    override fun reportPurchase(price: String?, currency: String?) {
        reportPurchase(price, currency, null)
    }

    // Checks run in this order: token, readiness, price, currency. For example, price "4.99" with
    // "EUR" sends 4.99 EUR, while a null price, "abc" or "0" leaves the value at 0.0 and drops the
    // report.
    override fun reportPurchase(price: String?, currency: String?, productId: String?) {
        Log.d(TAG, "reportPurchase: price=$price currency=$currency productId=$productId" )
        if (mPurchaseEventToken.isEmpty()) {
            Log.d(TAG, "reportPurchase: Can't report purchase since purchaseEventToken is empty")
            return;
        }

        val shouldReportPurchase = shouldReportPurchase();
        if (!shouldReportPurchase) {
            return;
        }


        var priceD = 0.0;
        if (price != null) {
            try {
                priceD = price.toDouble();
            }
            catch (e: java.lang.NumberFormatException) {
                Log.d(TAG, "reportPurchase: Exception: " + e.localizedMessage);
            }
        }
        // A failed parse also leaves the value at 0.0, so it ends here too. Only an exact zero is
        // rejected.
        if (priceD == 0.0) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since price is zero");
            return;
        }

        if (currency == null || currency.isEmpty()) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since currency is missing");
            return;
        }

        val event = AdjustEvent(mPurchaseEventToken)
        event.setRevenue(priceD, currency)
        com.adjust.sdk.Adjust.trackEvent(event)

    }


    // The JSON parse error is caught inside the method, so the declared exception is not raised by
    // that parse.
    @Throws(JSONException::class)
    fun logEventUnity(eventToken: String, params: String, revenue: Float, currency: String) {
        Log.d(TAG, "logEvent::$eventToken params=$params revenue=$revenue currency=$currency")
        if (!initializedAndConnected()) {
            return;
        }

        // Bad params JSON only prints a stack trace. The event is still sent with its revenue and
        // no callback parameters.
        var obj: JSONObject? = null
        try {
            obj = JSONObject(params)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val event = AdjustEvent(eventToken)
        event.setRevenue(revenue.toDouble(), currency)
        if (obj != null) {
            val iter = obj.keys()
            if (iter != null) {
                // Each key becomes a callback parameter with its value as a string. For example,
                // {"level":3} adds "level" = "3".
                while (iter.hasNext()) {
                    val key = iter.next()
                    event.addCallbackParameter(key, obj[key].toString())
                }
            }
        }
        com.adjust.sdk.Adjust.trackEvent(event)

    }

    // Logs the call and checks readiness, and returns false on both paths.
    override fun logEvent(log: String, params: JSONObject?): Boolean
    {
        Log.d(TAG, "logEvent::$log params=$params");
        if (!initializedAndConnected()) {
            return false;
        }
        return false;
    }

    // The local log line is written before any filter, so skipped ad views still appear in the
    // log. After that come the sendAfAdView flag, the children-mode block and the readiness check.
    override fun reportAdView(mediation: TTPMediationType, type: String?, network: String?, ilrdData: TTPILRDData?) {
        localLogReportAdView(mediation, type, network, ilrdData);
        if (!mSendAfAdView) {
            Log.d(TAG, "reportAdView called for $type but configured to not send - ignoring");
            return;
        }
        if (shouldSetPlayStoreKids()) {
            Log.d(TAG, "Cant report ad view since we are in children mode");
            return;
        }

        if (!initializedAndConnected()) {
            return;
        }


        // ADMOB maps to "admob_sdk", and every other mediation type maps to "applovin_max_sdk".
        val source = if (mediation == TTPMediationType.ADMOB) "admob_sdk" else "applovin_max_sdk"
        val adRevenue = AdjustAdRevenue(source);
        adRevenue.setRevenue(ilrdData?.revenue?.toDouble(), ilrdData?.currency);
        adRevenue.setAdRevenueUnit(type);
        // A missing network becomes "NA" in both the revenue network and the NetworkName partner
        // parameter.
        adRevenue.setAdRevenueNetwork(network?:"NA");
        adRevenue.addPartnerParameter("AdFormat", type);
        adRevenue.addPartnerParameter("NetworkName", network?:"NA");
        adRevenue.addPartnerParameter("NetworkPlacement", ilrdData?.networkPlacement?:"NA");
        adRevenue.addPartnerParameter("Placement", ilrdData?.placement?:"NA");
        adRevenue.addPartnerParameter("CreativeIdentifier", ilrdData?.creativeIdentifier?:"NA");
        com.adjust.sdk.Adjust.trackAdRevenue(adRevenue);
    }

    // Builds one debug line from all the ad view fields, putting "NA" or 0.0 in place of nulls so
    // the line always has the same shape.
    private fun localLogReportAdView(mediation: TTPMediationType?, type: String?, network: String?, ilrdData: TTPILRDData?) {
        val sb = StringBuilder();
        sb.append("reportAdView::");
        sb.append(type?:"");
        sb.append(", mediationType="); sb.append(mediation?:"NA");
        sb.append(", revenue="); sb.append(ilrdData?.revenue?:0.0);
        sb.append(", currency="); sb.append(ilrdData?.currency?:"NA");
        sb.append(", network="); sb.append(network?:"NA");
        sb.append(", networkPlacement="); sb.append(ilrdData?.networkPlacement?:"NA");
        sb.append(", placement="); sb.append(ilrdData?.placement?:"NA");
        sb.append(", creativeIdentifier="); sb.append(ilrdData?.creativeIdentifier?:"NA");
        Log.d(TAG, sb.toString());
    }

    // Converts the flat Unity arguments into TTPILRDData. A mediation value of 0 means ADMOB, and
    // any other value means MAX.
    private fun reportAdViewUnity(mediation: Int, revenue: Float, currency: String?, type: String?, network: String?, networkPlacement: String?, placement: String?, creativeIdentifier: String?) {
        val ilrdData = TTPILRDData(revenue, currency);
        ilrdData.setAdditionalILRDData(networkPlacement, placement, creativeIdentifier);
        reportAdView(if (mediation == 0) TTPMediationType.ADMOB else TTPMediationType.MAX, type, network, ilrdData);
    }

    // Sends the accumulated value as an Adjust event, always in USD. For example, 0.37 becomes
    // revenue 0.37 USD on the configured token.
    override fun reportAccumulatedAdRevenue(revenue: Float) {
        Log.d(TAG, "reportAccumulatedAdRevenue revenue $revenue");
        if (!initializedAndConnected()) {
            Log.w(TAG, "reportAccumulatedAdRevenue:: not initialised. will not send.");
            return;
        }
        if (TextUtils.isEmpty(mAccumRevEventToken)) {
            Log.w(TAG, "reportAccumulatedAdRevenue:: token is empty. will not send.");
            return;
        }

        val adRevenueUserEvent = AdjustEvent(mAccumRevEventToken);
        adRevenueUserEvent.setRevenue(revenue.toDouble(), "USD");
        com.adjust.sdk.Adjust.trackEvent(adRevenueUserEvent);
    }


    // A random UUID, so each new session id is unrelated to the one before it.
    private fun generateSessionId(): String {
        val uuid = UUID.randomUUID()
        return uuid.toString()
    }

    // The shared readiness gate for logEventUnity, logEvent, reportAdView and
    // reportAccumulatedAdRevenue: the SDK must be started and the device online.
    private fun initializedAndConnected(): Boolean {
        if (!mSdkInitialized) {
            Log.d(TAG, "initializedAndConnected::sdk is not initialized")
            return false
        }
        if (!mConnectivityManager.isConnectedToTheInternet) {
            Log.d(TAG, "initializedAndConnected::there is no the Internet Connection")
            return false
        }

        return true
    }


    override fun onFinishedSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess) {
        Log.d(TAG, "onFinishedSessionTrackingSucceeded::$sessionSuccessResponseData");

        // Takes the session's adid as it is, even when it is null. setUserProperties then skips
        // storage and analytics but still notifies Unity.
        mAdId = sessionSuccessResponseData.adid;
        setUserProperties();
    }

    override fun onFinishedSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure) {
        Log.d(TAG, "onFinishedSessionTrackingFailed::$sessionFailureResponseData");
        // A failed session can still carry an adid. Only a non-empty one replaces mAdId, so a
        // stored id is not wiped.
        val adid = sessionFailureResponseData.adid
        if (!adid.isNullOrEmpty()) {
            mAdId = adid;
            setUserProperties();
        }
    }

    // The SDK pushes attribution here. Calling reportAttributionEvent also sets the flag that
    // stops the polling timer.
    override fun onAttributionChanged(attributionData: AdjustAttribution) {
        Log.d(TAG, "onAttributionChanged:$attributionData");

        reportAttributionEvent(attributionData)
    }


    // The flag is set before sending, so a poll that runs during or after this call cancels
    // itself. A later callback is not blocked and reports again.
    private fun reportAttributionEvent(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEvent::$attributionData");
        mAttributionReported = true;
        reportAttributionEventToDDNA(attributionData)
        reportAttributionEventToFirebase(attributionData);
    }

    // Fills the full attribution field set from Adjust values: an empty network becomes "ORGANIC",
    // other empty strings become "", and a NaN cost amount becomes "". Any exception is logged and
    // swallowed, so Firebase reporting still runs afterwards.
    private fun reportAttributionEventToDDNA(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToDDNA")
        if (mAnalytics == null) {
            return;
        }
        try {
            // Facebook attribution is inferred only from a non-empty fbInstallReferrer.
            val isFacebookAttribution = !attributionData.fbInstallReferrer.isNullOrEmpty();
            val attributionDataJson = JSONObject();
            val network = if (TextUtils.isEmpty(attributionData.network)) "ORGANIC" else attributionData.network;
            attributionDataJson.put("acquisitionChannel", network);
            attributionDataJson.put("afKeywords", "")
            attributionDataJson.put("afAttrStatus", "")
            attributionDataJson.put("afAttrMessage", "")
            attributionDataJson.put("afAttrMediaSource", network);
            attributionDataJson.put("afAttrCampaign", if (TextUtils.isEmpty(attributionData.campaign)) "" else attributionData.campaign);
            attributionDataJson.put("afAttrSiteID", "")
            attributionDataJson.put("afAttrSub1", if (TextUtils.isEmpty(attributionData.creative)) "" else attributionData.creative.toString());
            attributionDataJson.put("afAttrSub2", if (TextUtils.isEmpty(attributionData.clickLabel)) "" else attributionData.clickLabel.toString());
            attributionDataJson.put("afAttrSub3", if (!attributionData.costAmount.isNaN()) attributionData.costAmount else "");
            attributionDataJson.put("afAttrSub4", if (TextUtils.isEmpty(attributionData.costCurrency)) "" else attributionData.costCurrency);
            attributionDataJson.put("afAttrSub5", "")
            attributionDataJson.put("afAttrClickTime", "")
            attributionDataJson.put("afAttrInstallTime", "")
            attributionDataJson.put("afAttrAgency", "")
            attributionDataJson.put("afAttrCostModel", if (TextUtils.isEmpty(attributionData.costType)) "" else attributionData.costType)
            attributionDataJson.put("afAttrIsFacebook", isFacebookAttribution);
            attributionDataJson.put("adName", "")
            attributionDataJson.put("afAttrAdgroupName", if (TextUtils.isEmpty(attributionData.adgroup)) "" else attributionData.adgroup)
            attributionDataJson.put("afAttrAdgroupID", "")
            attributionDataJson.put("afAttrCampaignID", "")
            attributionDataJson.put("afAttrAdsetName", if (TextUtils.isEmpty(attributionData.trackerName)) "" else attributionData.trackerName);
            attributionDataJson.put("afAttrAdsetID", if (TextUtils.isEmpty(attributionData.trackerToken)) "" else attributionData.trackerToken);
            attributionDataJson.put("afAttrAdID", if (TextUtils.isEmpty(attributionData.adid)) "" else attributionData.adid);

            // Sends with numeric code 3 and the boolean flags as given. The Firebase path uses the
            // same event name with code 4.
            mAnalytics.logEvent(3L, "appsFlyerAttribution", attributionDataJson, false, true, true);

        }
        catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.message);
        }
    }

    // Builds a different mapping from reportAttributionEventToDDNA: cost type, click label, cost
    // currency and cost amount go to adName, afAttrSub5, afAttrAgency and afAttrCampaignID. It
    // also adds the session id and an "mmp" tag.
    private fun reportAttributionEventToFirebase(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToFirebase")
        if (mAnalytics == null) {
            return;
        }

        try {

            val attributionDataJson = JSONObject();
            val userPropsJson = JSONObject();

            val userProperties : MutableMap<String, String> = HashMap();
            // Uses the same "ORGANIC" fallback for the network, which also feeds the uaMediaSource
            // user property.
            val network = if (TextUtils.isEmpty(attributionData.network)) "ORGANIC" else attributionData.network.toString();
            attributionDataJson.put("afAttrMediaSource", network);
            attributionDataJson.put("afAttrCampaign", if (TextUtils.isEmpty(attributionData.campaign)) "" else attributionData.campaign);
            attributionDataJson.put("afAttrAdsetName", if (TextUtils.isEmpty(attributionData.trackerName)) "" else attributionData.trackerName);
            attributionDataJson.put("adName", if (TextUtils.isEmpty(attributionData.costType)) "" else attributionData.costType);
            attributionDataJson.put("afAttrSiteID", "")
            attributionDataJson.put("acquisitionChannel","")
            attributionDataJson.put("afKeywords","")
            attributionDataJson.put("afAttrSub1", if (TextUtils.isEmpty(attributionData.creative)) "" else attributionData.creative.toString());
            attributionDataJson.put("afAttrSub5", if (TextUtils.isEmpty(attributionData.clickLabel)) "" else attributionData.clickLabel.toString());
            attributionDataJson.put("afAttrAgency", if (TextUtils.isEmpty(attributionData.costCurrency)) "" else attributionData.costCurrency);
            attributionDataJson.put("afAttrCampaignID", if (!attributionData.costAmount.isNaN()) attributionData.costAmount else "" );
            attributionDataJson.put("afAttrAdsetID", if (TextUtils.isEmpty(attributionData.trackerToken)) "" else attributionData.trackerToken);
            attributionDataJson.put("afAttrAdID", if (TextUtils.isEmpty(attributionData.adid)) "" else attributionData.adid);
            attributionDataJson.put("afAttrAdgroupName", if (TextUtils.isEmpty(attributionData.adgroup)) "" else attributionData.adgroup)
            attributionDataJson.put("afAttrAdgroupID", "")

            // Reads mSessionId, which is set only in onResume.
            attributionDataJson.put("sessionId", mSessionId);
            attributionDataJson.put("mmp", "adjust");
            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=$attributionDataJson")

            // This object is filled and logged, but only attributionDataJson and userProperties
            // are passed to analytics below.
            userPropsJson.put("cost_cents_USD", "");
            userPropsJson.put("af_cpi", "");
            userPropsJson.put("is_first_launch", "");
            userPropsJson.put("af_ad_type", "");
            userPropsJson.put("af_status", "");
            userPropsJson.put("af_message", "");
            userPropsJson.put("af_sub2", "");
            userPropsJson.put("af_sub3", "");
            userPropsJson.put("af_sub4", "");
            userPropsJson.put("af_video_total_length", "");
            userPropsJson.put("af_video_played_length", "");
            userPropsJson.put("af_playable_played_length", "");
            userPropsJson.put("af_ad_time_viewed", "");
            userPropsJson.put("sessionId", mSessionId)
            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=$userPropsJson")

            userProperties["uaPromotingApp"] = "";
            userProperties["uaChannel"] = "";
            userProperties["uaMediaSource"] = network;
            Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties $userProperties")


            // The event is sent before the user properties. An exception from either one is caught
            // below and only logged.
            mAnalytics.logEvent(4L, "appsFlyerAttribution", attributionDataJson, false, true, true);
            mAnalytics.setUserProperties(userProperties);
        }
        catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to firebase. Exception - " + e.message);
        }
    }

    override fun onFinishedEventTrackingSucceeded(eventSuccessResponseData: AdjustEventSuccess) {
        Log.d(TAG, "onFinishedEventTrackingSucceeded::$eventSuccessResponseData")
    }

    override fun onFinishedEventTrackingFailed(eventFailureResponseData: AdjustEventFailure) {
        Log.d(TAG, "onFinishedEventTrackingFailed::$eventFailureResponseData")
    }



    // Returns the live SDK adid, not mAdId. It returns "NA" before start or when the SDK has no id
    // yet.
    override fun getAppsflyerId(): String? {
        return if (mSdkInitialized) com.adjust.sdk.Adjust.getAdid() ?: "NA" else "NA"
    }

    // Returns "NA" only when the id is null. An empty stored string is returned as it is.
    override fun getAdjustId(): String? {
        return if (mAdId != null) mAdId else "NA"
    }

    // Always true, because this class is the Adjust implementation itself.
    override fun isAdjustIncluded(): Boolean {
        return true
    }

}
