/*
 * Asks whether a rewarded interstitial is ready and shows it at a named location.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface RewardedInterstitials {
    boolean isReady(boolean force);

    boolean show(String location, boolean force);
}
