package lorsanix.com.readupandroid.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

/**
 * Opens the store page of an app and the mail app.
 */
public class PackageUtils {

    private static final String MARKET_DETAILS_URI = "market://details?id=";

    private PackageUtils() {}

    /**
     * Opens the store page of this app. newTask adds FLAG_ACTIVITY_NEW_TASK, which a context that
     * is not an activity (e.g. the application context) needs; an activity passes false.
     */
    public static void openMarket(Context context, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_URI + context.getPackageName()));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivitySafe(context, intent);
    }

    /**
     * Opens the store page of the given package, e.g. "com.example.app".
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_URI + packageName));
        startActivitySafe(context, intent);
    }

    /**
     * Opens a new mail to the given address, with the subject and body filled in.
     */
    public static void openMail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivitySafe(context, intent);
    }

    /**
     * A device without a store or mail app has no activity for the intent; that is logged
     * rather than crashing.
     */
    private static void startActivitySafe(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e("No activity for " + intent.getData() + ": " + e.getMessage());
        }
    }
}
