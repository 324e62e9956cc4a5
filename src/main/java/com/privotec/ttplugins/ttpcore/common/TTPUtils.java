package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class TTPUtils {
    private static final String PERSISTENCY_KEY_TT_CLIENT_ID = "TTClientId";
    private static final int SDK_VERSION_PARTS = 3;

    /** @return this install's id, made on first use and kept in local storage. */
    public static String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage.getString(PERSISTENCY_KEY_TT_CLIENT_ID);
        // Only the first call writes; later calls return the stored id, so it outlives restarts.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            localStorage.setString(PERSISTENCY_KEY_TT_CLIENT_ID, clientId);
        }
        return clientId;
    }

    /**
     * A service's full version is the SDK's three-part version followed by the service's own,
     * e.g. "4.6.0.1.4" is version 1.4 of a service built for SDK 4.6.0.
     * @return the service's own version.
     */
    public static String parseServiceVersion(String fullVersion) {
        // The limit of 4 keeps the rest whole: "4.6.0.1.4" splits into 4, 6, 0 and "1.4". Three
        // parts or fewer return the whole string.
        String[] parts = fullVersion.split("\\.", SDK_VERSION_PARTS + 1);
        return parts.length > SDK_VERSION_PARTS ? parts[SDK_VERSION_PARTS] : fullVersion;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        try (InputStream ignored = assetManager.open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
