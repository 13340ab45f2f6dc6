/*
 * An Android service that takes each request Intent started by SyncService.perform and runs it on
 * one worker thread, one request at a time in arrival order. It counts requests on the main thread
 * and stops itself once the last one has finished. Destroying it shuts the worker down.
 */
package com.elderen.android.sdk.core.network.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service that runs the sync service's requests one after another on its own thread, and
 * stops when none is left. Stopping it drops the requests not yet run.
 */
public class SyncServiceExecutor extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Changed only on the main thread, in onStartCommand and in the posted decrement, so it needs
     * no lock.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent carries no request, so this start is acknowledged and dropped.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running++;
        executor.execute(() -> {
            SyncService.instance().execute(getApplicationContext(), intent);
            // The decrement is posted back to the main thread. When the count reaches 0 nothing is
            // queued, so the service stops.
            new android.os.Handler(getMainLooper()).post(() -> {
                if (--running == 0)
                    stopSelf();
            });
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running command and discards the queued ones; no result is published for
        // those that never ran.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
