/*
 * Runs one bundle download on an AsyncTask background thread. The response body is wrapped in
 * ProgressResponseBody, whose listener stores the bytes read for that bundle, and is streamed to
 * files/tmp/<name>. Only after the file is written does the task record the URL as downloaded,
 * drop it from the queue and increment the shared progress counter. When the counter reaches the
 * bundle total, it sets the need-to-migrate flag, which AssetBundleMigrator later clears.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads one asset bundle into files/tmp/<bundle name>. Run as execute(url, bundleName). The
 * bytes read so far are kept under coma_load_op "bytes_downloaded|<bundle name>". A failed
 * download leaves the bundle in the to-be-downloaded map.
 */
public class BundleDownloadTask extends AsyncTask<String, Void, Void> {
    private final Context context;

    public BundleDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        final String url = params[0];
        final String bundleName = params[1];
        // One store for the whole download: progress is written on every read of the body.
        final PersistentDB store = new PersistentDB(context);
        final ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long totalBytes, boolean isDone, String jobTag) {
                store.setLong("bytes_downloaded|" + jobTag, bytesRead, "coma_load_op", false);
            }
        };
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        File tmpDir = new File(context.getFilesDir(), "tmp");
        // The mkdirs result is ignored. If the folder still cannot be made, opening the sink
        // throws IOException, which is logged below.
        tmpDir.mkdirs();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status returns before any bookkeeping, so the bundle stays in the
            // to-be-downloaded map and progress is not counted.
            if (!response.isSuccessful()) {
                Log.e("download", "download of " + bundleName + " failed with status " + response.code());
                return null;
            }
            ProgressResponseBody body = new ProgressResponseBody(response.body(), listener, bundleName);
            try (BufferedSink out = Okio.buffer(Okio.sink(new File(tmpDir, bundleName)))) {
                out.writeAll(body.source());
            }
        } catch (IOException e) {
            Log.e("download", "download of " + bundleName + " failed " + e);
            return null;
        } finally {
            // The store is closed on every path, including the early returns, and only after the
            // last progress write.
            store.close();
        }
        AssetBundleManager.saveDownloadedUrl(bundleName, url, context);
        AssetBundleManager.removeUrlToBeDownloaded(bundleName, context);
        Long progress = AssetBundleManager.incrementDownloadProgress(context);
        Log.d("download", "downloaded " + bundleName + ", progress " + progress);
        // With a total of 2, the first finished download gives progress 1 and changes nothing. The
        // second gives 2, and 2 >= 2 sets need_to_migrate.
        if (progress >= AssetBundleManager.getTotalAssetBundles(context)) {
            AssetBundleManager.setNeedToMigrate(true, context);
        }
        return null;
    }
}
