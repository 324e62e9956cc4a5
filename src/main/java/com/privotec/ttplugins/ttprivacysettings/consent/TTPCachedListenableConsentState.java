/*
 * Keeps the user's consent type and jurisdiction in memory and copies each change into local
 * storage under two keys, so a new instance built on the same storage starts where the last one
 * stopped. The constructor reads both keys. setConsent writes both. setUserExplicitConsent changes
 * only the consent and keeps the current jurisdiction.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

/**
 * The user's consent and jurisdiction, kept in local storage.
 */
public class TTPCachedListenableConsentState implements TTPConsentState {
    private static final String PERSISTENCY_KEY_CONSENT_TYPE = "TTPConsentType";
    private static final String PERSISTENCY_KEY_JURISDICTION_TYPE = "TTPJurisdictionType";
    private final TTPLocalStorage mLocalStorage;
    private ConsentType mConsentType;
    private JurisdictionType mJurisdictionType;

    /** Starts from the stored values, or UNKNOWN consent and the given jurisdiction. */
    public TTPCachedListenableConsentState(TTPLocalStorage localStorage, JurisdictionType jurisdictionType) {
        mLocalStorage = localStorage;
        String consentType = localStorage.getString(PERSISTENCY_KEY_CONSENT_TYPE);
        String storedJurisdictionType = localStorage.getString(PERSISTENCY_KEY_JURISDICTION_TYPE);
        // Stored values are enum names written by setConsent. valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        mConsentType = consentType == null ? ConsentType.UNKNOWN : ConsentType.valueOf(consentType);
        // A stored jurisdiction wins over the one passed in, so the argument only counts on a
        // first start with empty storage.
        mJurisdictionType = storedJurisdictionType == null ? jurisdictionType : JurisdictionType.valueOf(storedJurisdictionType);
    }

    public ConsentType getConsentType() {
        return mConsentType;
    }

    public JurisdictionType getJurisdictionType() {
        return mJurisdictionType;
    }

    @Override
    public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType) {
        mConsentType = consentType;
        mJurisdictionType = jurisdictionType;
        // Both values are written on every call, so the stored pair always matches the fields.
        mLocalStorage.setString(PERSISTENCY_KEY_CONSENT_TYPE, consentType.name());
        mLocalStorage.setString(PERSISTENCY_KEY_JURISDICTION_TYPE, jurisdictionType.name());
    }

    /** The consent the user chose in a form; the jurisdiction stays. */
    public void setUserExplicitConsent(ConsentType consentType) {
        // Passing the current jurisdiction back in keeps the stored pair together while only the
        // consent changes.
        setConsent(consentType, mJurisdictionType);
    }
}
