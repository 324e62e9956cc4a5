/*
 * Hears the no-ads item's purchase state from the billing service.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean value);
}
