package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.ttplugins.tt_plugins_adjust.TTPAdjustImpl;
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Adjust;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials;
import com.privotec.ttplugins.ttprivacysettings.TTPPrivacySettingsImpl;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the plug-ins. The host app creates it with its activity and the services it hands
 * in (the Unity messenger, analytics, the ad mediation and other plug-ins' services, each under its
 * interface); core services the host does not hand in are created here. Then each plug-in service
 * is created in the order that their look-ups need.
 */
public class TTPServiceManager {
    private static final String TTP_VERSION = "4.6.0";
    private static final String GLOBAL_CONFIG_NAME = "global";

    public static class ServiceMap {
        /**
         * Keyed by the type a service is looked up under, not by its runtime class.
         */
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        /** @return the service registered under the type, or null when there is none. */
        public Object getService(Class<?> type) {
            return mServices.get(type);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();

    public TTPServiceManager(Activity activity, Map<Class<?>, Object> hostServices) {
        Map<Class<?>, Object> services = mServiceMap.mServices;
        // Host services go in first, so computeIfAbsent below keeps any core service the host
        // hands in.
        services.putAll(hostServices);
        services.computeIfAbsent(TTPAppInfo.class, type -> new TTPAppInfo(activity));
        services.computeIfAbsent(TTPConfiguration.class, type -> new TTPConfiguration(activity));
        services.computeIfAbsent(TTPLocalStorage.class, type -> new TTPLocalStorage(activity));
        services.computeIfAbsent(TTPConnectivityManager.class, type -> new TTPConnectivityManager(activity));
        services.computeIfAbsent(TTPSessionMgr.class, type -> new TTPSessionMgr());
        // Needs the session manager, so it comes after it. The connectivity manager is then
        // registered with it, so its receiver goes when the host is destroyed.
        services.computeIfAbsent(TTPAppLifeCycleMgr.class,
                type -> new TTPAppLifeCycleMgr(activity, (TTPSessionMgr) services.get(TTPSessionMgr.class)));
        ((TTPAppLifeCycleMgr) services.get(TTPAppLifeCycleMgr.class)).register((TTPConnectivityManager) services.get(TTPConnectivityManager.class));

        // Read once and shared by every plug-in; a missing file gives an empty object.
        JSONObject globalConfig = ((TTPConfiguration) services.get(TTPConfiguration.class)).getConfiguration(GLOBAL_CONFIG_NAME);
        // Plug-ins come after the core services because their constructors look those up in this
        // map.
        services.put(PrivacySettings.class, new TTPPrivacySettingsImpl(mServiceMap, globalConfig));
        TTPAdjustImpl adjust = new TTPAdjustImpl(mServiceMap, globalConfig);
        // One object serves both interfaces, so both look-ups return the same instance.
        services.put(AppsFlyer.class, adjust);
        services.put(Adjust.class, adjust);
        services.put(RewardedInterstitials.class, new TTPRewardedInterstitialsImpl(mServiceMap, globalConfig));
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public static String getTTPVersion() {
        return TTP_VERSION;
    }
}
