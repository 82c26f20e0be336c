/*
 * Stand-in for com.facebook.GraphRequest of the Facebook Android SDK (Facebook sign-in, not used by
 * this build). Only the "me" request: it answers, on the main looper, with the profile of the local
 * identity (see com.facebook.LocalIdentity) as a JSON object holding the fields that the "fields"
 * parameter asks for among id, name and email (id and name when no fields are given; email only
 * when it is not empty). The app reads no picture from the answer: it builds the picture URL from
 * the id itself. No network is used. With no token, or a token that is no longer the current one
 * (after logOut), the answer is a null object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String FIELDS = "fields";

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        final JSONObject me = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject answerMe() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (mAccessToken == null || current == null || !mAccessToken.getToken().equals(current.getToken())) {
            return null;
        }
        String fields = mParameters.getString(FIELDS);
        if (TextUtils.isEmpty(fields)) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        me.put("id", mAccessToken.getUserId());
                        break;
                    case "name":
                        me.put("name", LocalIdentity.getName());
                        break;
                    case "email":
                        if (!TextUtils.isEmpty(LocalIdentity.getEmail())) {
                            me.put("email", LocalIdentity.getEmail());
                        }
                        break;
                    default:
                        // no other field is known for the local identity
                        break;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
