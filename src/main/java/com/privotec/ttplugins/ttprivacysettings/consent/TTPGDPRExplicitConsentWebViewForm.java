package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.Activity;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTP;

import javax.annotation.Nullable;

/**
 * The explicit GDPR consent popup: the bundled privacy form, for a GDPR user who has not chosen yet.
 */
public class TTPGDPRExplicitConsentWebViewForm {
    private static final String FORM_URL = "file:///android_asset/privacyForm/index.html";
    private final TTPCachedListenableConsentState mConsentState;
    private final TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;
    private final String mStore;
    @Nullable
    private final PopupNotifier mPopupNotifier;
    private boolean mDisplayed;

    public TTPGDPRExplicitConsentWebViewForm(TTPCachedListenableConsentState consentState, TTPConsentJurisdictionGDPR consentJurisdictionGDPR, String store, @Nullable PopupNotifier popupNotifier) {
        mConsentState = consentState;
        mConsentJurisdictionGDPR = consentJurisdictionGDPR;
        mStore = store;
        mPopupNotifier = popupNotifier;
    }

    /** @return true for a GDPR user who has not chosen yet. */
    public boolean isNeeded() {
        // Once any consent is stored this is false for good, so the popup is not offered again.
        return mConsentState.getJurisdictionType() == JurisdictionType.GDPR && mConsentState.getConsentType() == ConsentType.UNKNOWN;
    }

    /**
     * The bundled form needs no network, and the form's answer is stored as the user's consent.
     * @return true when the popup was shown.
     */
    public boolean show(boolean networkAvailable, Activity activity, @Nullable Analytics analytics) {
        // mDisplayed blocks a second popup while one is open; the delegate clears it.
        if (mDisplayed || !isNeeded()) {
            return false;
        }
        mDisplayed = true;
        TTPFormWebView formWebView = new TTPFormWebView(mStore);
        // ConsentProviderTTP pauses the game once this popup shows; it resumes when the popup closes.
        formWebView.setDelegate(webView -> {
            // Cleared before the resume request, so a new show() is allowed from here on.
            mDisplayed = false;
            if (mPopupNotifier != null)
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, ConsentProviderTTP.class.getSimpleName());
        });
        // The gdprConsent action is registered before the form starts loading.
        mConsentJurisdictionGDPR.webFormAddActions(formWebView);
        // consentType is always UNKNOWN here, since show() only gets this far when no choice is
        // stored.
        formWebView.start(FORM_URL + "?consentType=" + ConsentType.UNKNOWN + "&store=" + mStore
                + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion(), activity);
        return true;
    }
}
