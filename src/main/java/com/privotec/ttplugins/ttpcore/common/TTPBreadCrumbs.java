package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * The trail of what the plug-ins did, kept in the log for crash reports.
 */
public class TTPBreadCrumbs {
    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();

    public static void writeBreadCrumb(String breadCrumb) {
        // Each crumb is one info line under this class's simple name as tag.
        Log.i(TAG, breadCrumb);
    }
}
