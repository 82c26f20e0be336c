/*
 * Stand-in for com.google.android.gms.iid.InstanceID of Google Play services, which can't be had.
 * getToken makes a token on the device (a random UUID) the first time it is asked for a given
 * authorized entity and scope, keeps it in the private SharedPreferences file "InstanceIDStub", and
 * answers the same token afterwards. No network is used.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "InstanceIDStub";
    private static final String KEY_TOKEN = "token|";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = KEY_TOKEN + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("Could not keep the token");
                }
            }
            return token;
        }
    }
}
