package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * The ad mediation, handed in by the host.
 */
public interface TTPAdProvider {
    TTPRewardedInterstitialsProvider getRewardedInterstitialsProvider();

    /**
     * Registered listeners run once initiation completes; this tells whether it already has.
     */
    boolean isMediationInitiated();

    /** The listener runs once the mediation is initiated. */
    void register(Runnable mediationInitiatedListener);
}
