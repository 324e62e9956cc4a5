/*
 * Declares what a consent provider offers. It can run the consent flow, show the privacy settings
 * page and consent forms to a delegate, and apply the server's consent and jurisdiction to a given
 * consent state. It takes in analytics, the audience, a popup notifier and the GDPR and CCPA form
 * handlers. It also reports whether its privacy web view is on screen and whether it is ready.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

/**
 * A consent provider: it gets the user's consent and shows the privacy forms.
 */
public interface ITTPConsentProvider {
    boolean isPrivacyWebViewDisplayed();

    void manageConsent();

    void showPrivacySettings(String url, TTPPrivacySettingsDelegate delegate);

    void showConsentForm(TTPPrivacySettingsDelegate delegate, ConsentFormType consentTypePopupManager, TTPGDPRExplicitConsentWebViewForm consentFormPopupManager);

    /**
     * The state to write into is passed per call, together with the server's consent and
     * jurisdiction.
     */
    void handleServerResponse(TTPConsentState consentState, ConsentType consentType, JurisdictionType jurisdictionType);

    void setAdditionalServices(Analytics analytics, TTPAudience audience);

    void setPopupNotifier(PopupNotifier popupNotifier);

    /**
     * The two handlers whose form actions write the user's explicit consent into the cached state.
     */
    void setJurisdictionProviders(TTPConsentJurisdictionGDPR gdpr, TTPConsentJurisdictionCCPA ccpa);

    boolean isProviderReady();
}
