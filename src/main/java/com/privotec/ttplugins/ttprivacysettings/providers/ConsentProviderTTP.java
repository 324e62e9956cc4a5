/*
 * Implements a consent provider that does no remote consent work of its own and relies on the
 * web-form base class for the privacy settings screen. manageConsent only logs.
 * showPrivacySettings opens the inherited web form only while the stored consent type is NPA or
 * PA. showConsentForm either shows the explicit-consent popup form itself or passes the requested
 * form type to the delegate, depending on a flag fixed at construction. Server responses are
 * stored exactly as received.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

public class ConsentProviderTTP extends ConsentProviderTTPWebForm {
    private static final String TAG = ConsentProviderTTP.class.getSimpleName();
    /**
     * Fixed at construction; it decides whether showConsentForm shows the popup form itself (true)
     * or leaves that to the delegate (false).
     */
    private final boolean mUsePSDKGDPRPopups;

    public ConsentProviderTTP(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String store, boolean usePSDKGDPRPopups)
    {
        super(appInfo,consentState,store);
        mUsePSDKGDPRPopups = usePSDKGDPRPopups;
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
    }

    @Override
    public void showPrivacySettings(String url, TTPPrivacySettingsDelegate delegate)
    {
        Log.d(TAG,"showPrivacySettings::");

        // Any other consent type, such as UA or UNKNOWN, blocks the dialog, and the delegate is
        // not called in that case.
        if (mConsentState.getConsentType() != ConsentType.NPA && mConsentState.getConsentType() != ConsentType.PA)
        {
            Log.e(TAG, "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentState.getConsentType().toString());
            return;
        }
        
        super.showPrivacyFormWebView(url,delegate);
    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate delegate,ConsentFormType consentTypePopupManager, TTPGDPRExplicitConsentWebViewForm consentFormPopupManager)
    {
        if (mUsePSDKGDPRPopups)
        {
            // Only a true result from show pauses other popups and reports NONE to the delegate;
            // when show returns false, the delegate hears nothing.
            if (consentFormPopupManager.show(isNetworkAvailable(), mAppInfo.getActivity(), mAnalytics))
            {
                if (mPopupNotifier != null)
                  mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE,this.getClass().getSimpleName());

                if (delegate != null)
                    delegate.onRemoteConsentModeReady(ConsentFormType.NONE);
            }
        }else
        {
            // Passes the caller's form type through unchanged, so the delegate decides what to
            // display.
            if (delegate != null)
                delegate.onRemoteConsentModeReady(consentTypePopupManager);
        }
    }

    @Override
    public void handleServerResponse(TTPConsentState ttpConsentState, ConsentType consentType, JurisdictionType jurisdictionType)
    {
        // Stores the server's consent and jurisdiction as they are, without the UMP status check
        // that ConsentProviderUMP applies.
        ttpConsentState.setConsent(consentType,jurisdictionType);
    }

}
