/*
 * Fetches a push registration token on a worker thread and hands it to GcmUtils for storage.
 * GcmInstanceIDListenerService starts it whenever the token is refreshed.
 */
package lorsanix.com.readupandroid.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import lorsanix.com.readupandroid.util.GcmUtils;

import timber.log.Timber;

public class GcmIntentService extends IntentService {

    private static final String TAG = "RegIntentService";


    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.e("HANDLE INTENT");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID","GCM");

            Timber.e("GCM Registration Token received");

            GcmUtils.storeRegistrationId(this, token);

        } catch (Exception e) {
           Timber.e("Failed to complete token refresh " + e.getMessage());
        }
    }

}
