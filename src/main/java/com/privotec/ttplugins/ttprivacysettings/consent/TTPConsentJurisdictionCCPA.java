/*
 * Registers the CCPA form's do-not-sell action. The form's answer becomes an explicit consent on
 * the shared cached state, and the jurisdiction stays as it is.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public class TTPConsentJurisdictionCCPA {
    private final TTPCachedListenableConsentState mConsentState;

    public TTPConsentJurisdictionCCPA(TTPCachedListenableConsentState consentState) {
        mConsentState = consentState;
    }

    /** The form's "ccpaDoNotSell" action: {"doNotSell": true} opts out of personalised ads. */
    public void webFormAddActions(TTPFormWebView formWebView) {
        // Null params or a missing doNotSell key give NPA, because optBoolean defaults to true
        // here. Only an explicit false gives PA.
        formWebView.addAction("ccpaDoNotSell", params -> mConsentState.setUserExplicitConsent(
                params != null && !params.optBoolean("doNotSell", true) ? ConsentType.PA : ConsentType.NPA));
    }
}
