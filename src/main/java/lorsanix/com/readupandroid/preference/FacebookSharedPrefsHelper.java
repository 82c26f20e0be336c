/*
 * Stores Facebook-related strings as key-value pairs in one private SharedPreferences file named
 * after this class, which the save and read methods share.
 */
package lorsanix.com.readupandroid.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookSharedPrefsHelper {

    private static final String FILE_NAME = FacebookSharedPrefsHelper.class.getSimpleName();

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveFacebookData(Context context, String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after the call sees the new value.
        editor.apply();
    }

    public static String getFacebookData(Context context, String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Returns null when the key was never saved.
        return sharedPreferences.getString(key, null);
    }
}
