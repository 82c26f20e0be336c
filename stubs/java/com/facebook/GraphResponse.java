/*
 * Stand-in for com.facebook.GraphResponse of the Facebook Android SDK (Facebook sign-in, not used by
 * this build). The app reads nothing from it; com.facebook.GraphRequest passes one with each answer.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject mJsonObject;

    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse graphObject:" + mJsonObject + "}";
    }
}
