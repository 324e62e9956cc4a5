package com.privotec.ttplugins.ttpcore;

import android.os.SystemClock;

/**
 * Sessions of the host app: the first resume starts one, and so does a resume after the app spent
 * longer than SESSION_TIMEOUT_MS in the background.
 */
public class TTPSessionMgr {
    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    public enum SessionState {
        NEW_SESSION, SAME_SESSION
    }

    private boolean mStarted;
    private long mPausedAt;

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION;
    }

    SessionState onResume() {
        // elapsedRealtime keeps counting in deep sleep. A resume 31 minutes after the pause starts
        // a new session; exactly 30 minutes does not.
        boolean newSession = !mStarted || SystemClock.elapsedRealtime() - mPausedAt > SESSION_TIMEOUT_MS;
        mStarted = true;
        return newSession ? SessionState.NEW_SESSION : SessionState.SAME_SESSION;
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }
}
