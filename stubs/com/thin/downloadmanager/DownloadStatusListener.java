/*
 * Replacement for ThinDownloadManager's listener, in the variant with String request ids that
 * this app uses. No registry serves that variant; written from the app's calls.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(String id);

    void onDownloadFailed(String id, int errorCode, String errorMessage);

    void onProgress(String id, long totalBytes, long downloadedBytes, int progress);
}
