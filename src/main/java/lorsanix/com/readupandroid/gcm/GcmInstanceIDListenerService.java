/*
 * Reacts to a push registration token refresh by starting GcmIntentService, which fetches a new
 * token and stores it.
 */
package lorsanix.com.readupandroid.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import timber.log.Timber;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Timber.d("[GCM] OnTokenRefresh");
        Intent intent = new Intent(this, GcmIntentService.class);
        startService(intent);
    }
}
