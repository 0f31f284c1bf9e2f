/*
 * Starts the download of every queued asset bundle through AssetBundleManager.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;

public class AssetBundleDownloader {

    public static void startDownload(Context context) {
        AssetBundleManager.startDownloadAll(context);
    }
}
