/*
 * Handles push registration with Google Cloud Messaging for this device.
 * registerDeviceIfNotRegistered first requires Google Play services, then reads a registration id
 * cached in a private "gcm" preferences file, and starts GcmIntentService when no usable id is
 * found. A cached id stops being usable once the app versionCode differs from the one saved with
 * it. storeRegistrationId takes a new id, derives a device id, and then either POSTs it, PUTs it
 * or sends nothing; only a backend response with code 200 lets saveRegistrationId cache the id
 * together with the current versionCode, which is the pair getRegistrationId checks at the next
 * launch.
 */
package lorsanix.com.readupandroid.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.UUID;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.gcm.GcmIntentService;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.MainActivity;

import timber.log.Timber;

public class GcmUtils {

    /**
     * The request code passed to the Play services error dialog; onActivityResult matches on it,
     * so both must use this same value.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The cached id and the versionCode it was saved under live together in the "gcm" file, and
     * getRegistrationId needs both.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PREFERENCE_GCM = "gcm";

    public static void registerDeviceIfNotRegistered(final MainActivity activity) {
        // Without usable Play services nothing else runs, because checkPlayServices has already
        // shown a dialog or closed the activity.
        if (checkPlayServices(activity)) {
            String regid = getRegistrationId(activity.getApplicationContext());
            // An empty id covers two cases: no cached id at all, or a cached id saved under
            // another app version. Either way, registration runs in the service.
            if (regid.isEmpty()) {
                Intent intent= new Intent(activity, GcmIntentService.class);
                activity.startService(intent);
            } else {
                Timber.i("GCM Token: " + regid);
            }
        } else {
            Timber.i("No valid Google Play Services APK found.");
        }
    }

    private static boolean checkPlayServices(final Activity activity) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        boolean result = true;
        // Any code other than SUCCESS returns false at once, even while the repair dialog is still
        // open.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                final Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                // Cancelling the dialog shows an error and finishes the activity.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Utils.showToast(activity, R.string.error_gps_not_installed);
                        activity.finish();
                    }
                });
                dialog.show();
            } else {
                // An error the user cannot resolve ends the activity straight away.
                Utils.showToast(activity, R.string.error_device_not_supported);
                activity.finish();
            }
            result = false;
        }
        return result;
    }

    public static boolean onActivityResult(int requestCode, int resultCode) {
        // Returns true only when the Play services request comes back cancelled; any other request
        // code or result gives false.
        return requestCode == PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == Activity.RESULT_CANCELED;
    }

    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.i("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.i("App version changed.");
            return "";
        }
        return registrationId;
    }

    public static SharedPreferences getGcmPreferences(final Context context) {
        // MODE_PRIVATE makes the file accessible only to this app.
        return context.getSharedPreferences(PREFERENCE_GCM, Context.MODE_PRIVATE);
    }

    /**
     * Compares the stored id with the new one. If none is stored, the device is POSTed. If it
     * differs, it is PUT. If it is the same, no call is made. Preferences are written once the
     * backend has accepted the request (or at once when no call is needed), so a failed request is
     * tried again at the next launch. If the device id cannot be read, nothing is saved, so the
     * next launch registers again.
     */
    public static void storeRegistrationId(final Context context, final String regId) {
        SharedPreferences prefs = getGcmPreferences(context);
        String deviceId = null;
        try {
            deviceId = getDeviceId(context);
        } catch (Exception e) {
            Timber.e("Failed to get device ID. Do you have permission? " + e.getMessage());
            return;
        }
        if (!prefs.contains(PROPERTY_REG_ID)) {
            saveDeviceId(context, regId, deviceId);
        } else if (prefs.contains(PROPERTY_REG_ID) && !prefs.getString(PROPERTY_REG_ID, "").equals(regId)) {
            updateDeviceId(context, regId, deviceId);
        } else {
            // The stored id equals the new one, so no request is sent; saving again still
            // refreshes the stored versionCode, which lets getRegistrationId accept the id after
            // an upgrade.
            saveRegistrationId(context, regId);
        }
    }

    private static void saveRegistrationId(final Context context, final String regId) {
        // Storing the versionCode next to the id is what lets getRegistrationId reject the id
        // after an upgrade.
        int appVersion = getAppVersion(context);
        final SharedPreferences.Editor editor = getGcmPreferences(context).edit();
        Timber.i("Saving regId on app version " + appVersion);
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A failed lookup is rethrown unchecked, so callers such as getRegistrationId do not
            // catch it.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Declared to throw Exception because reading telephony data can fail, for example without the
     * phone-state permission; storeRegistrationId catches this and saves nothing.
     */
    public static String getDeviceId(final Context context) throws Exception {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefixing "" turns a null value into the text "null", so a device without a SIM still
        // gets an id instead of failing.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The UUID is built only from the hash codes of the three strings, so the same device
        // values always give the same id, and only this UUID leaves the method, not the raw
        // values.
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static void saveDeviceId(final Context context, final String regId, final String deviceId) {
        // When offline, no request is made and nothing is cached, so the id is not recorded as
        // registered.
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make follow request");
            Utils.showToast(context, R.string.error_app_offline);
        } else {
            // The POST URL takes only the user's uid, and the device id goes in the body instead.
            final String url = UrlHelper.getDeviceUrl(DbUtils.getAppUser().getUid());
            try {
                TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext()).load("POST", url)
                        .setBodyParameter("token", String.format("%s", regId))
                        .setBodyParameter("platform", "GCM")
                        .setBodyParameter("device", String.format("%s", deviceId)), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception e, final JsonObject result) {
                        // A transport error shows a failure toast; a body with code 200 caches the
                        // id; any other code shows a failure toast and logs the server message if
                        // there is one. A null result, or one without a code, does nothing, and
                        // the id stays uncached.
                        if(e != null) {
                            Timber.e("Error saving device id request: " + e.getMessage());
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_save_failed));
                        } else if(result != null && result.has("code")) {
                            if (result.get("code").getAsInt() == 200) {
                                Timber.e("Saved device id: " + deviceId);
                                saveRegistrationId(context, regId);
                                Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_save_successfully));
                            } else {
                                Timber.e("Failed to save device id" + (result.has("message") ? ": " + result.get("message") : ""));
                                Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_save_failed));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Catches failures thrown while building or starting the call, before any callback
                // can run.
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    public static void updateDeviceId(final Context context, final String regId, final String deviceId) {
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make follow request");
            Utils.showToast(context, R.string.error_app_offline);
        } else {
            // For a PUT the device id is part of the URL, so it is not sent as a body parameter.
            final String url = UrlHelper.getDeviceUrl(DbUtils.getAppUser().getUid(), deviceId);
            try {
                TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext()).load("PUT", url)
                        .setBodyParameter("token", String.format("%s", regId))
                        .setBodyParameter("platform", "GCM"), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception e, final JsonObject result) {
                        if(e != null) {
                            Timber.e("Error updating device id request: " + e.getMessage());
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_update_failed));
                        } else if(result != null && result.has("code")) {
                            // As in saveDeviceId, only code 200 caches the new id; otherwise the
                            // old id stays stored, and the next storeRegistrationId call with the
                            // new id sends another PUT.
                            if (result.get("code").getAsInt() == 200) {
                                Timber.e("Updated device id: " + deviceId);
                                saveRegistrationId(context, regId);
                                Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_update_successfully));
                            } else {
                                Timber.e("Failed to update device id" + (result.has("message") ? ": " + result.get("message") : ""));
                                Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.device_id_update_failed));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }
}
