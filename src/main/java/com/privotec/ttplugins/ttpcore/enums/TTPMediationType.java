/*
 * Lists the ad mediation types that an ad-view report can name.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPMediationType {
    ADMOB, MAX
}
