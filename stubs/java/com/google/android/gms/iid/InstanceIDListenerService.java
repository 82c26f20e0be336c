/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService of Google Play services, which
 * can't be had. A plain Service: each start (for example with the action
 * "com.google.android.gms.iid.InstanceID") calls onTokenRefresh, then the service stops itself.
 * Nothing refreshes tokens on its own here.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
