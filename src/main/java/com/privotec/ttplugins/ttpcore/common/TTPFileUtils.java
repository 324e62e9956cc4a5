/*
 * Gives the asset manager of a context, which TTPConfiguration uses to read its files.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.res.AssetManager;

public class TTPFileUtils {
    public static AssetManager getAssetManager(Context context) {
        return context.getAssets();
    }
}
