/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which can't
 * be had. Only the SUCCESS code, which the stand-in GoogleApiAvailability always answers.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
