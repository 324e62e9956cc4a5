package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The host app as the plug-ins see it.
 */
public class TTPAppInfo {
    /**
     * Holds the host activity itself, not its application context.
     */
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
