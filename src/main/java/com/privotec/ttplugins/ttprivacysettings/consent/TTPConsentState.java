/*
 * Sets consent and jurisdiction together. The cached consent state implements it and stores both.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

public interface TTPConsentState {
    void setConsent(ConsentType consentType, JurisdictionType jurisdictionType);
}
