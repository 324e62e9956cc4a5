package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the plug-ins keep across restarts.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** @return the stored value, or null when none is stored. */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply() writes to disk in the background, but the new value can be read at once.
        mPreferences.edit().putString(key, value).apply();
    }
}
