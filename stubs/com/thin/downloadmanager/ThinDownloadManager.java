/*
 * Small working replacement for ThinDownloadManager, in the variant with String request ids that
 * this app uses. No registry serves that variant; written from the app's calls. It downloads over
 * HTTP on a fixed number of threads, higher priorities first, and reports progress, completion and
 * failure on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ThinDownloadManager {
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private final ThreadPoolExecutor executor;
    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong sequence = new AtomicLong();

    public ThinDownloadManager(int threadPoolSize) {
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    public void add(DownloadRequest request) {
        Task task = new Task(request, sequence.incrementAndGet());
        tasks.put(request.id, task);
        executor.execute(task);
    }

    /**
     * Stops the download with this id and deletes its file; the listener hears failure 1008.
     */
    public void cancel(String id) {
        Task task = tasks.get(id);
        if (task == null) {
            return;
        }
        task.request.cancelled = true;
        // A request still waiting for a thread is taken out of the queue and answered at once.
        if (executor.getQueue().remove(task)) {
            task.fail(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
        }
    }

    private class Task implements Runnable, Comparable<Task> {
        final DownloadRequest request;
        final long order;
        final File file;

        Task(DownloadRequest request, long order) {
            this.request = request;
            this.order = order;
            this.file = new File(request.destination.getPath());
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }

        @Override
        public void run() {
            for (int attempt = 0; ; attempt++) {
                try {
                    download();
                    return;
                } catch (IOException e) {
                    // Every IOException is retried here, whereas the library retries only on
                    // socket timeouts.
                    if (request.cancelled || attempt >= request.retryAttempts) {
                        fail(request.cancelled ? ERROR_DOWNLOAD_CANCELLED : ERROR_HTTP_DATA_ERROR, e.toString());
                        return;
                    }
                    try {
                        Thread.sleep(request.retryWaitMillis);
                    } catch (InterruptedException interrupted) {
                        fail(ERROR_HTTP_DATA_ERROR, interrupted.toString());
                        return;
                    }
                }
            }
        }

        private void download() throws IOException {
            // Redirects are left to HttpURLConnection, which won't follow one to another protocol,
            // whereas the library handles redirect codes itself.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    fail(ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response: " + code);
                    return;
                }
                final long total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (request.cancelled) {
                            fail(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                            return;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            final long downloaded = done;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.listener.onProgress(request.id, total, downloaded, percent);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancel that comes before the completion is reported still wins.
                    if (request.cancelled) {
                        failNow(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    } else {
                        tasks.remove(request.id, Task.this);
                        request.listener.onDownloadComplete(request.id);
                    }
                }
            });
        }

        void fail(final int code, final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    failNow(code, message);
                }
            });
        }

        private void failNow(int code, String message) {
            tasks.remove(request.id, this);
            file.delete();
            request.listener.onDownloadFailed(request.id, code, message);
        }
    }
}
