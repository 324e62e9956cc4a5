package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/**
 * The host activity's life cycle, as TTPAppLifeCycleMgr passes it on; every method is optional.
 */
public abstract class AppLifeCycleOptionalListener {
    /**
     * sessionState is computed before any listener hears the resume.
     */
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }

    public void onDestroyed() {
    }

    /** @return true when the listener handled the back key. */
    public boolean onBackPressed() {
        // Returning false lets the key go on to the next listener.
        return false;
    }
}
