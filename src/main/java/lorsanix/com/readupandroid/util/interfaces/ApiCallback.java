/*
 * Callback receiving an API request's result or failure, keyed by an integer service code.
 */
package lorsanix.com.readupandroid.util.interfaces;

import com.google.gson.JsonElement;

public interface ApiCallback {

    public void onSuccess(int serviceCode, JsonElement jsonElement);

    public void onError(int serviceCode, Exception exception);
}
