/*
 * Listens to the application's activity callbacks but reacts only to the host activity. On resume
 * it asks the session manager whether a new session began and passes that state to every
 * registered listener. On pause it records the pause in the session manager before telling the
 * listeners. On destroy it tells the listeners and then unregisters itself. Listeners are walked
 * in registration order, which also decides which one gets first claim on the back key.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the host activity's resume and pause, with the session state, its destruction, and the
 * back key that the host passes on, to the registered listeners.
 */
public class TTPAppLifeCycleMgr {
    /**
     * A copy-on-write list lets a listener register while a callback loop is running without
     * breaking that loop's iteration.
     */
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(Activity hostActivity, TTPSessionMgr sessionMgr) {
        hostActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == hostActivity) {
                    // The session manager must see the resume before any listener does, because
                    // the state the listeners receive is the value its onResume returns.
                    TTPSessionMgr.SessionState sessionState = sessionMgr.onResume();
                    for (AppLifeCycleOptionalListener listener : mListeners) {
                        listener.onResume(sessionState);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == hostActivity) {
                    sessionMgr.onPause();
                    for (AppLifeCycleOptionalListener listener : mListeners) {
                        listener.onPaused();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == hostActivity) {
                    for (AppLifeCycleOptionalListener listener : mListeners) {
                        listener.onDestroyed();
                    }
                    // The anonymous callbacks hold the host activity, so unregistering here
                    // ensures no callback fires once the host is gone.
                    hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    /** The host passes its back key on here. @return true when a listener handled it. */
    public boolean onBackPressed() {
        // The walk stops at the first listener that returns true, so later listeners never see
        // that key press.
        for (AppLifeCycleOptionalListener listener : mListeners) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
