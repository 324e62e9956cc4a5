/*
 * Lists the privacy jurisdictions a privacy configuration can name: GDPR, CCPA or none.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum JurisdictionType {
    GDPR, CCPA, NONE
}
