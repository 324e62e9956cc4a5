/*
 * Keeps the last known connectivity in a volatile flag. The flag is set at construction and
 * refreshed by a broadcast receiver on each connectivity broadcast. Listeners are told only when
 * the value actually flips. As a life-cycle listener, it unregisters that receiver when the host
 * activity is destroyed, which depends on the service manager registering it with
 * TTPAppLifeCycleMgr.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's connectivity and tells the listeners each time it changes.
 */
public class TTPConnectivityManager extends AppLifeCycleOptionalListener {
    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the receiver writes it from the broadcast callback while readers may be on
     * other threads.
     */
    private volatile boolean mConnected;
    private final Context mContext;
    private final BroadcastReceiver mReceiver;

    public TTPConnectivityManager(Context context) {
        mContext = context;
        mConnected = TTPUtils.isNetworkAvailable(context);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                boolean connected = TTPUtils.isNetworkAvailable(context);
                // A broadcast that brings no change, for example connected after connected,
                // notifies nobody.
                if (connected != mConnected) {
                    mConnected = connected;
                    for (Listener listener : mListeners) {
                        listener.onConnectivityChanged(connected);
                    }
                }
            }
        };
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The receiver is bound to the host activity, so it goes when the activity does. */
    @Override
    public void onDestroyed() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet() {
        return mConnected;
    }
}
