/*
 * Receives cumulative download progress, a done flag and the caller's job label.
 */
package com.jalnerex.androidcoresdk;

interface ProgressListener {
    void onProgress(long bytesRead, long totalBytes, final boolean isDone, String jobTag);
}
