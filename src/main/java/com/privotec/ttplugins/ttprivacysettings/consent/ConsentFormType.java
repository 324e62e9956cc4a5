/*
 * Two kinds of consent form: none, or explicit GDPR consent.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

public enum ConsentFormType {
    NONE, GDPR_EXPLICIT_CONSENT
}
