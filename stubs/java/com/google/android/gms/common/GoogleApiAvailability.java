/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services, which
 * can't be had. The Play services stand-ins (InstanceID, GcmListenerService) are always there, so
 * it always answers ConnectionResult.SUCCESS; no error is user-resolvable.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog naming the error; never needed, as no error is user-resolvable.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
