/*
 * Replacement for ThinDownloadManager's request, in the variant with String request ids that
 * this app uses. No registry serves that variant; written from the app's calls.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    final String id;
    Uri destination;
    Priority priority = Priority.NORMAL;
    int retryAttempts;
    long retryWaitMillis;
    DownloadStatusListener listener;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri, String id) {
        this.uri = uri;
        this.id = id;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
        return this;
    }

    public DownloadRequest setRetryWaitInterval(long retryWaitMillis) {
        this.retryWaitMillis = retryWaitMillis;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
