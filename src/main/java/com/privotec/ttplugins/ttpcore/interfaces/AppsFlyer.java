/*
 * Reports purchases, events, ad views and ad revenue to the measurement partner, and exposes the
 * partner's ids. The service manager registers the same TTPAdjustImpl under this interface and
 * under Adjust.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPMediationType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

import org.json.JSONObject;

/**
 * The mobile measurement partner (MMP) service.
 */
public interface AppsFlyer {
    void forgetUser();

    String getMmpType();

    String getNameForFirebaseUserProperty();

    void reportPurchase(String price, String currency);

    void reportPurchase(String price, String currency, String productId);

    boolean logEvent(String log, JSONObject params);

    void reportAdView(TTPMediationType mediation, String type, String network, TTPILRDData ilrdData);

    void reportAccumulatedAdRevenue(float revenue);

    String getAppsflyerId();
}
