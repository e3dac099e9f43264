/*
 * Bound service that runs PDF downloads on up to MAX_THREADS_NUMBER background threads and queues
 * the rest. Callers bind through LocalBinder and call requestDownload. Each request either starts
 * a DownloadRunnable thread at once or waits in a shared priority queue. When a runnable ends, by
 * success or network failure, onDownloadComplete removes it and starts the next queued request, or
 * releases the partial wake lock when nothing is waiting. Each runnable sends a DownloadPdfRequest
 * and mirrors its progress into notifications.
 */
package com.util.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.norridex.ppm.AppConstants;
import com.norridex.ppm.store.DownloadDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.PriorityQueue;

public class DownloadService extends Service {
    /**
     * This caps the number of concurrent download threads. A request that arrives with this many
     * running waits in the queue.
     */
    private static final int MAX_THREADS_NUMBER = 3;
    private static final String WAKE_LOCK = "com.util.download.DOWNLOAD_SERVICE";
    private final static String TAG = DownloadService.class.getName();

    /**
     * The wake lock is per instance, while the queue and runnables are static and shared.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Static, so every instance of the service shares these. The PriorityQueue orders Request by
     * its natural ordering. Both are used only while holding the lock of runnables, as the main
     * thread and the download threads change them.
     */
    private static PriorityQueue<Request> queue = new PriorityQueue<Request>();
    private static Collection<DownloadRunnable> runnables = new ArrayList<DownloadRunnable>(MAX_THREADS_NUMBER);

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // A new binder is returned on each bind, and its getService gives back this service
        // instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public void requestDownload(Request request) {
        addDownload(request);
    }

    /**
     * Only running downloads are checked, so a request still waiting in the queue yields false.
     */
    public boolean isDownloading(int uid) {
        synchronized (runnables) {
            for (DownloadRunnable runnable : runnables) {
                if (runnable.isDownloading(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addDownload(Request request) {

        Log.d(TAG, "Adding download for " + request.getUrl() + "; service hash is " + hashCode());
        request.setShowRunningNotification(true);

        synchronized (runnables) {
            // Keeps the device awake while downloads run or wait. One lock is held until the queue
            // drains, whatever the number of requests.
            if (wakeLock == null || !wakeLock.isHeld()) {
                // If acquiring fails this stays null, so the next added download tries again.
                wakeLock = tryToAcquireWakeLock(WAKE_LOCK);
            }
            if (runnables.size() >= MAX_THREADS_NUMBER) {
                queue.offer(request);
            } else {
                startDownload(request);
            }
        }
    }

    /**
     * Callers must hold the runnables lock. Because of that, a thread that finishes at once blocks
     * in onDownloadComplete until the add below has run, so it is never removed before it is
     * added.
     */
    private void startDownload(Request request) {
        final DownloadRunnable currentRunnable = new DownloadRunnable(request);
        Thread thread = new Thread(currentRunnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        runnables.add(currentRunnable);
    }

    /**
     * Runs on download threads. Freeing the slot and polling the queue happen under one lock, so a
     * queued request can't be started twice or skipped.
     */
    private void onDownloadComplete(DownloadRunnable runnable) {
        synchronized (runnables) {
            runnables.remove(runnable);
            if (queue.size() > 0) {
                startDownload(queue.poll());
            } else {
                tryToReleaseWakeLock(wakeLock);
            }
        }
    }

    /**
     * Returns null when acquire throws, and the exception is only printed.
     */
    public PowerManager.WakeLock tryToAcquireWakeLock(String wakeLogTag) {
        PowerManager.WakeLock wakeLock = null;
        PowerManager powerManager =
                (PowerManager) getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
        wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLogTag);

        try {
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            wakeLock = null;
        }
        return wakeLock;
    }

    /**
     * Returns false only when release throws. A null lock or one no longer held counts as success.
     */
    public static boolean tryToReleaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (null != wakeLock) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;

    }

    private class DownloadRunnable implements Runnable {
        private Request request;

        public DownloadRunnable(Request request) {
            this.request = request;
        }

        /**
         * The unique id doubles as the book id and the notification id, so a uid matches all
         * three.
         */
        public boolean isDownloading(int uid) {
            return request.getUniqueId() == uid;
        }

        @Override
        public void run() {
            final String url = request.getUrl();
            Log.d(TAG, "Path for downloading is " + url);
            final NotificationTools notificationTools = new NotificationTools(getApplicationContext());

            try {
                // The first notification shows MIN_PROGRESS before any network traffic.
                notificationTools.addNotification(request.getTitle(), request.getUniqueId(), DownloadPdfRequest.DownloadCallback.MIN_PROGRESS);
                DownloadPdfRequest httpRequest = new DownloadPdfRequest(getApplicationContext(), url)
                        .setBookId(request.getUniqueId())
                        .setPayKey(request.getPayKey())
                        .setClientId(AppConstants.getClientID(getApplicationContext()))
                        .setBytes(request.getBeginBytes())
                        .setDownloadCallback(new DownloadPdfRequest.DownloadCallback() {
                    @Override
                    public String getFileName() {
                        // The target name is read from the datasource each time it is asked for,
                        // keyed by the request's unique id.
                        return new DownloadDatasource(getApplicationContext()).getTargetFileName(request.getUniqueId());
                    }

                    @Override
                    public void onProgress(int percent) {
                        Log.d(TAG, "Progress = " + percent);
                        request.setProgress(percent);
                        notificationTools.addNotification(request.getTitle(), request.getUniqueId(), percent);
                    }

                    @Override
                    public void onFinished() {
                        // The slot is freed before the final notification, so the next queued
                        // download can start right away.
                        onDownloadComplete(DownloadRunnable.this);
                        notificationTools.addNotification(request.getTitle(), request.getUniqueId(), AppConstants.HUNDRED_PERCENT);
                    }
                });
                HTTPRequestSender.sendRequest(httpRequest);
            } catch (RangeNotSupportedException e) {
                Log.d(TAG, "Failed to download the file because of wrog range", e);
                onDownloadComplete(DownloadRunnable.this);
                request.setBeginBytes(0L);
                addDownload(request);
            } catch (NetworkException e) {
                Log.d(TAG, "Failed to download the file", e);
                onDownloadComplete(this);
                notificationTools.addErrorNotification(request.getTitle(), request.getUniqueId());
            }
        }

        public Request getRequest() {
            return request;
        }

    }
}
