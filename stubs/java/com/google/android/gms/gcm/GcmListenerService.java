/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Play services (GCM push),
 * which can't be had. A plain Service: a push message is delivered by starting the subclass with
 * startService. The start intent carries the message as extras: "from" (the sender) and the
 * message's data keys (for this app, "default" holding the JSON payload). Each message is passed to
 * onMessageReceived(from, data), data being the extras without "from", on a worker thread of the
 * service (one message at a time, in order); then the service stops itself once the last message
 * started is done.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";
    private static final String EXTRA_FROM = "from";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, TAG);
        }
    });

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
