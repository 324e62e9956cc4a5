/*
 * Implements a consent provider backed by Google's User Messaging Platform. manageConsent requests
 * a consent info update, loads the UMP form if one is available, and marks the provider ready once
 * through the callback, whether these steps succeed or fail. Showing the form pauses other popups.
 * On dismissal, the provider reads the IAB TCF purpose-consent string from the default
 * SharedPreferences and maps it to an accept, partial, decline or unknown state. It then logs an
 * analytics event, stores the explicit consent, and reloads the form. Outside the GDPR
 * jurisdiction, privacy settings use the inherited web form, and server GDPR answers are replaced
 * by the UMP status.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nullable;

public class ConsentProviderUMP extends ConsentProviderTTPWebForm {
    private static final String TAG = ConsentProviderUMP.class.getSimpleName();
    /**
     * Called at most once, the first time manageConsentPostProcess runs.
     */
    private final ConsentProviderCallback mCallback;
    /**
     * Stays null until manageConsent passes its guards; getConsent and handleServerResponse both
     * handle the null case.
     */
    private ConsentInformation mConsentInformation;
    /**
     * Set only after a successful load; while it is null, the UMP form cannot be shown.
     */
    private ConsentForm mConsentForm;
    /**
     * Set once and never cleared in this class, so later manageConsent calls return early.
     */
    private boolean mProviderReady;

    public ConsentProviderUMP(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String store, ConsentProviderCallback callback)
    {
        super(appInfo,consentState, store);
        mCallback = callback;
    }

    private boolean shouldSendConsentRequest()
    {
        // mAudience comes from setAdditionalServices, which must run before manageConsent. Mixed
        // mode with an unknown age defers the request until the age is known.
        if (mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN)
        {
            Log.v(TAG, "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        return true;
    }

    @Override
    public boolean isPrivacyWebViewDisplayed()
    {
        return super.isPrivacyWebViewDisplayed();
    }

    @Override
    public void manageConsent()
    {
        Log.d(TAG,"manageConsent::");
        if (!shouldSendConsentRequest())
        {
            Log.d(TAG,"manageConsent::not shouldSendConsentRequest");
            return;
        }

        if (mProviderReady)
        {
            Log.d(TAG,"manageConsent::consent is ready");
            return;
        }

        // Passes the audience's under-age flag to UMP so that the request is tagged for under-age
        // users.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(mAudience.isUnderAged())
                .build();

        mConsentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());

        mConsentInformation.requestConsentInfoUpdate(
                mAppInfo.getActivity(),
                params,
                () -> {
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsent());
                    // On success, if a form is available it is loaded, and the load ends in
                    // post-processing; otherwise post-processing runs directly. Either way, the
                    // provider becomes ready.
                    if (mConsentInformation.isConsentFormAvailable())
                    {
                        loadConsentForm();
                    }else
                    {
                        manageConsentPostProcess();
                    }
                },
                (FormError formError) ->
                {
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsent());
                    // A failed update still marks the provider ready, so callers waiting on the
                    // callback are not left hanging.
                    manageConsentPostProcess();
                });
    }

    @Override
    public void showPrivacySettings(String url, TTPPrivacySettingsDelegate callback)
    {
        Log.d(TAG,"showPrivacySettings::");
        // In GDPR jurisdiction the UMP form is used; every other jurisdiction falls back to the
        // inherited web form.
        if (isGdprJurisdiction())
        {
            Log.d(TAG,"showPrivacySettings:showConsentForm:");
            if (mConsentForm != null)
            {
                showConsentForm(callback);
            }else
            {
                Log.e(TAG,"showPrivacySettings:showConsentForm:consent form is null");
                // The callback is still told the popup closed, so the caller's flow continues even
                // though nothing was shown.
                if (callback != null)
                    callback.onPrivacySettingsPopUpClosed();
            }
        }else
        {
            super.showPrivacyFormWebView(url,callback);
        }
    }

    /**
     * Converts the UMP status to a name used only in log messages.
     */
    private String getConsent()
    {
        if (mConsentInformation == null)
            return "null";

        switch (mConsentInformation.getConsentStatus())
        {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";

            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";

            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";

            case ConsentInformation.ConsentStatus.UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }


    /**
     * The ordinal is sent in the analytics event (DECLINE 0, ACCEPT 1, PARTIAL 2, UNKNOWN 3), so
     * reordering these constants changes the reported values.
     */
    enum TTPUMPConsentState
    {
        DECLINE,
        ACCEPT,
        PARTIAL,
        UNKNOWN
    }

    private TTPUMPConsentState getConsentState()
    {
        TTPUMPConsentState retState = TTPUMPConsentState.UNKNOWN;

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext());

        // Reads the IAB TCF purpose-consent string, one '0' or '1' per purpose, from the default
        // preferences. A missing key leaves the state UNKNOWN.
        if (preferences.contains("IABTCF_PurposeConsents"))
        {
            // A stored null also leaves the state UNKNOWN.
            String purposeConsents = preferences.getString("IABTCF_PurposeConsents", null);
            if (purposeConsents!= null)
            {
                Log.d(TAG,"readTCFConsentFlag:IABTCF_PurposeConsents=" + purposeConsents +" length = "+ purposeConsents.length());
                
                // For example, "11111111111" (11 ones) gives ACCEPT, "1111111111" (10 chars) gives
                // PARTIAL, "11011111111" gives PARTIAL, and "0000" gives DECLINE.
                if (purposeConsents.contains("1"))
                {
                    // Full consent only when no purpose is denied and at least 11 purposes are present
                    retState = TTPUMPConsentState.PARTIAL;
                    if (!purposeConsents.contains("0") && purposeConsents.length() >= 11)
                        retState = TTPUMPConsentState.ACCEPT;
                }else
                {
                    retState = TTPUMPConsentState.DECLINE;
                }
            }
        }else
        {
            Log.d(TAG,"readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
        }

        return retState;
    }

    private void sendConsentEvent(TTPUMPConsentState consentState)
    {
        // Without analytics, the event is skipped silently.
        if (mAnalytics == null)
            return;

        try
        {
            JSONObject data = new JSONObject();
            data.put("consent", consentState.ordinal());

            mAnalytics.logEvent(4L, "ttpUmpConsentForm", data, false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps ACCEPT to PA, and PARTIAL and DECLINE to NPA. UNKNOWN becomes UA for under-age
     * audiences and stays UNKNOWN otherwise.
     */
    private ConsentType getConsentType(TTPUMPConsentState consentState)
    {
        ConsentType retType;
        if (consentState == TTPUMPConsentState.ACCEPT)
        {
            retType = ConsentType.PA;
        }else if (consentState == TTPUMPConsentState.UNKNOWN)
        {
            retType = ConsentType.UNKNOWN;

            if (mAudience.isUnderAged())
                retType = ConsentType.UA;
        }else
        {
            retType = ConsentType.NPA;
        }

        return retType;
    }

    private void loadConsentForm()
    {
        Log.d(TAG,"loadConsentForm:consent=" + getConsent());
        // UMP loads run on the UI thread. Both outcomes call post-processing, which does nothing
        // once the provider is ready, so reloads after a dismissal only refresh mConsentForm.
        mAppInfo.getActivity().runOnUiThread(() -> UserMessagingPlatform.loadConsentForm(
                mAppInfo.getActivity(),
                (ConsentForm consentForm) -> {
                    Log.d(TAG,"loadConsentForm:onConsentFormLoadSuccess:");
                    // Replaces any previously loaded form.
                    mConsentForm = consentForm;
                    manageConsentPostProcess();
                },
                (FormError formError) -> {
                    Log.d(TAG,"loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                    manageConsentPostProcess();
                }));
    }

    /**
     * Idempotent: only the first call flips readiness and notifies the callback.
     */
    private void manageConsentPostProcess()
    {
        Log.d(TAG,"manageConsentPostProcess:mConsentDone=" + mProviderReady);
        if (mProviderReady)
            return;

        mProviderReady = true;
        mCallback.consentProviderIsReady();
    }

    private void showConsentForm(@Nullable TTPPrivacySettingsDelegate callback)
    {
        Log.d(TAG,"showConsentForm:consentUMP=" + getConsent());
        // The pause here is matched by the RESUME in the dismiss handler below.
        if (mPopupNotifier != null)
        {
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE,this.getClass().getSimpleName());
        }

        mAppInfo.getActivity().runOnUiThread(() -> mConsentForm.show(
                mAppInfo.getActivity(),
                formError -> {
                    Log.d(TAG,"showConsentForm:onConsentFormDismissed=" + getConsent());
                    if (formError != null)
                        Log.d(TAG,"showConsentForm:formError=" + formError.getMessage());

                    if (mPopupNotifier != null)
                    {
                        mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME,this.getClass().getSimpleName());
                    }
                    // The result is read from the TCF preferences rather than from the dismiss
                    // callback, so it reflects whatever the form stored.
                    TTPUMPConsentState consentState = getConsentState();
                    sendConsentEvent(consentState);

                    ConsentType consentType = getConsentType(consentState);

                    // After the form has been shown, an unknown result is recorded as NPA, so a
                    // dismissal always stores a decision; UA is kept as it is.
                    if (consentType == ConsentType.UNKNOWN) {
                        consentType = ConsentType.NPA;
                    }


                    mConsentState.setUserExplicitConsent(consentType);
                    if (callback != null)
                        callback.onPrivacySettingsPopUpClosed();

                    // Loads a new form so that later showPrivacySettings calls have one to show.
                    loadConsentForm();
                }));

    }

    @Override
    public boolean isProviderReady() {
        return mProviderReady;
    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate callback,ConsentFormType consentTypePopupManager, TTPGDPRExplicitConsentWebViewForm consentFormPopupManager)
    {
        Log.d(TAG,"showConsentForm:: ");
        if (mConsentForm != null)
        {
            // The delegate and popup-manager arguments are ignored; passing null means no closing
            // callback is sent.
            showConsentForm(null);
        }else
        {
            Log.e(TAG, "forwardToConsentFormIfNeeded::consent form UMP is null");
        }
    }

    @Override
    public void handleServerResponse(TTPConsentState ttpConsentState, ConsentType consentType, JurisdictionType jurisdictionType)
    {

        // The server's answer is kept for non-GDPR jurisdictions, or when it says NE.
        if (jurisdictionType != JurisdictionType.GDPR || consentType == ConsentType.NE)
        {
            ttpConsentState.setConsent(consentType,jurisdictionType);
        }else if (mConsentInformation != null)
        {
            switch (mConsentInformation.getConsentStatus())
            {
                // Maps UMP statuses: NOT_REQUIRED becomes NE, REQUIRED and UNKNOWN become UNKNOWN,
                // and OBTAINED uses the TCF string.
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    ttpConsentState.setConsent(ConsentType.NE,jurisdictionType);
                    break;
                case ConsentInformation.ConsentStatus.REQUIRED:
                case ConsentInformation.ConsentStatus.UNKNOWN:
                    ttpConsentState.setConsent(ConsentType.UNKNOWN,jurisdictionType);
                    break;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    // For example, 11 or more purposes all set to '1' gives PA; any '0' gives NPA.
                    TTPUMPConsentState consentState = getConsentState();
                    ConsentType ctype = getConsentType(consentState);
                    ttpConsentState.setConsent(ctype,jurisdictionType);
                    break;
            }
        }else
        {
            // Before any UMP request has been made, GDPR consent defaults to NPA.
            ttpConsentState.setConsent(ConsentType.NPA,jurisdictionType);
        }
    }
}
