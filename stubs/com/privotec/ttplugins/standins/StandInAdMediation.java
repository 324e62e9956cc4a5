/*
 * Stand-in for the ad mediation (an ad service, not rebuilt here), handed in by the host as the
 * core's TTPAdProvider. It loads an ad for a non-empty key while the device is online; a shown ad
 * is watched to its end by the user: shown, impression and revenue data at once, then the reward
 * earned and the close on the main thread. All answers come on the main thread, as an ad SDK's do.
 */
package com.privotec.ttplugins.standins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StandInAdMediation implements TTPAdProvider, TTPRewardedInterstitialsProvider {
    public static final String AD_NETWORK = "standin-network";
    /** What the stand-in's advertiser pays for one view. */
    public static final double REVENUE_PER_VIEW_USD = 0.01;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mInitiatedListeners = new ArrayList<>();
    private boolean mInitiated;
    private TTPRewardedInterstitialsListener mListener;
    private String mLoadedKey;
    private String mShownKey;

    public StandInAdMediation(Context context) {
        mContext = context;
    }

    /** The host starts the mediation; the plug-ins waiting for it hear so. */
    public void initialize() {
        mInitiated = true;
        for (Runnable listener : mInitiatedListeners) {
            listener.run();
        }
        mInitiatedListeners.clear();
    }

    @Override
    public TTPRewardedInterstitialsProvider getRewardedInterstitialsProvider() {
        return this;
    }

    @Override
    public boolean isMediationInitiated() {
        return mInitiated;
    }

    @Override
    public void register(Runnable mediationInitiatedListener) {
        mInitiatedListeners.add(mediationInitiatedListener);
    }

    @Override
    public void setListener(TTPRewardedInterstitialsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean loaded() {
        return mLoadedKey != null;
    }

    @Override
    public void loadAd(String key) {
        boolean online = TTPUtils.isNetworkAvailable(mContext);
        mMainHandler.post(() -> {
            if (!online) {
                mListener.onAdFailedToLoad(AD_NETWORK, "network error");
            } else if (key == null || key.trim().isEmpty()) {
                mListener.onAdFailedToLoad(AD_NETWORK, "invalid ad unit");
            } else {
                mLoadedKey = key;
                mListener.onAdLoaded(AD_NETWORK);
            }
        });
    }

    @Override
    public void show(String location) {
        mShownKey = mLoadedKey;
        mLoadedKey = null;
        mListener.onAdShown(AD_NETWORK);
        mListener.onAdImpression(AD_NETWORK);
        mListener.onILRD(json("revenue", REVENUE_PER_VIEW_USD, "currency", "USD", "network", AD_NETWORK, "placement", location));
        mMainHandler.post(() -> {
            mListener.onUserEarnedReward(1, "reward", AD_NETWORK);
            mListener.onAdClosed(AD_NETWORK);
        });
    }

    @Override
    public JSONObject getAdShowEventParameters() {
        return json("adUnitId", mShownKey, "adNetwork", AD_NETWORK);
    }

    @Override
    public JSONObject createFirebaseAdImpressionEvent() {
        return json("ad_platform", "standin", "ad_source", AD_NETWORK, "ad_format", "rewarded_interstitial",
                "ad_unit_name", mShownKey, "value", REVENUE_PER_VIEW_USD, "currency", "USD");
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
