/*
 * Loads a named JSON configuration from the assets folder ttpConfig. When the file is missing or
 * unreadable it falls back to an empty object, so callers can use opt getters without null checks.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Each plug-in's configuration, read from the asset ttpConfig/NAME.json.
 */
public class TTPConfiguration {
    private static final String TAG = TTPConfiguration.class.getSimpleName();
    private static final String CONFIG_FOLDER = "ttpConfig/";
    private final AssetManager mAssetManager;

    public TTPConfiguration(Context context) {
        mAssetManager = TTPFileUtils.getAssetManager(context);
    }

    /** @return the named configuration, or an empty object when it is missing or unreadable. */
    public JSONObject getConfiguration(String name) {
        // Both the stream and the scanner are closed when the try block ends, whether parsing
        // succeeds or fails.
        try (InputStream in = mAssetManager.open(CONFIG_FOLDER + name + ".json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            Log.d(TAG, "getConfiguration: no configuration " + name + ": " + e.getMessage());
            return new JSONObject();
        }
    }
}
