/*
 * Wraps AssetBundleManager. migrateBundles resets the keys and clears the migrate flag only when
 * moveTmpBundles succeeds, so a failed move stays pending.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;

/**
 * Moves downloaded bundles from files/tmp/ into files/AssetBundles/, or drops them.
 */
public class AssetBundleMigrator {

    public static void migrateBundles(Context context) {
        if (!AssetBundleManager.moveTmpBundles()) return;
        AssetBundleManager.resetKeysAfterMigration(context);
        AssetBundleManager.setNeedToMigrate(false, context);
    }

    public static void clearTempBundles(Context context) {
        AssetBundleManager.clearTempBundles();
    }
}
