/*
 * Lists the sources a popup manager hears about: the rewarded interstitial and its popup.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPsourceType {
    TTP_REWARDED_INTERSTITIAL, TTP_REWARDED_INTERSTITIAL_POPUP
}
