package com.privotec.ttplugins.ttpcore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's connectivity and tells the listeners each time it changes.
 */
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;

    public TTPConnectivityManager(Context context) {
        mConnected = TTPUtils.isNetworkAvailable(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                boolean connected = TTPUtils.isNetworkAvailable(context);
                if (connected != mConnected) {
                    mConnected = connected;
                    for (Listener listener : mListeners) {
                        listener.onConnectivityChanged(connected);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet() {
        return mConnected;
    }
}
