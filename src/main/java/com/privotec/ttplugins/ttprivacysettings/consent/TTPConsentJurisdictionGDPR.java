/*
 * Registers the GDPR form's consent action, which stores the user's answer as explicit consent on
 * the shared cached state.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public class TTPConsentJurisdictionGDPR {
    private final TTPCachedListenableConsentState mConsentState;

    public TTPConsentJurisdictionGDPR(TTPCachedListenableConsentState consentState) {
        mConsentState = consentState;
    }

    /** The form's "gdprConsent" action: {"consent": true} allows personalised ads, false does not. */
    public void webFormAddActions(TTPFormWebView formWebView) {
        // optBoolean defaults to false, so null params or a missing consent key give NPA. Only
        // true gives PA.
        formWebView.addAction("gdprConsent", params -> mConsentState.setUserExplicitConsent(
                params != null && params.optBoolean("consent") ? ConsentType.PA : ConsentType.NPA));
    }
}
