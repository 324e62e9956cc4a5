/*
 * Tells whether the no-ads item has been purchased, and accepts listeners for its purchase state.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    boolean isNoAdsItemPurchased();
}
