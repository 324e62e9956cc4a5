/*
 * Holds one ad view's revenue and currency, fixed at construction, plus optional placement and
 * creative details set afterwards. Those details stay null until setAdditionalILRDData runs.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Impression-level revenue data of one ad view.
 */
public class TTPILRDData {
    private final float mRevenue;
    private final String mCurrency;
    private String mNetworkPlacement;
    private String mPlacement;
    private String mCreativeIdentifier;

    public TTPILRDData(float revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    /**
     * Sets all three details together; a later call overwrites every one of them, even with nulls.
     */
    public void setAdditionalILRDData(String networkPlacement, String placement, String creativeIdentifier) {
        mNetworkPlacement = networkPlacement;
        mPlacement = placement;
        mCreativeIdentifier = creativeIdentifier;
    }

    public float getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getNetworkPlacement() {
        return mNetworkPlacement;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public String getCreativeIdentifier() {
        return mCreativeIdentifier;
    }
}
