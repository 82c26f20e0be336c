/*
 * Static helpers shared across the app, covering several separate areas: one reused toast, reading
 * resource-id arrays, showing and hiding the soft keyboard, closing dialogs, a connectivity check,
 * Gson conversion of a Category to and from JSON, date formatting, share-chooser intents, and
 * scheduling the recurring stories sync alarm. The only state is the static toast, which all three
 * showToast overloads share. Several methods take no Context and read
 * BaseApplication.getAppContext() instead, so they work only once that context is available.
 */
package lorsanix.com.readupandroid.util;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.BaseApplication;

import timber.log.Timber;

public class Utils {

    /**
     * The one toast all showToast overloads reuse, so a new message replaces the text of the
     * current toast instead of queueing another.
     */
    private static Toast mToast;

    public static void showToast(Context context, int content) {
        // Created only once, with the application context of the first caller, so it holds no
        // activity; later calls only change the text and duration of that same instance.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        }

        mToast.setText(content);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void showToast(Context context, String content) {
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        }

        mToast.setText(content);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * The length is applied on every call, so a reused toast shows for the length of the latest
     * call; the other two overloads reset it to short.
     */
    public static void showToast(Context context, String content, int length) {
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), content, length);
        }

        mToast.setText(content);
        mToast.setDuration(length);
        mToast.show();
    }

    /**
     * Each array entry is read as a resource id, and entries that are not resource references give
     * 0. The TypedArray is recycled before returning, so it must not be read after that point; for
     * example, an array of three drawables yields an int[3] of their ids.
     */
    public static int[] getResourceIdsFromArray(int arrayResourceId) {
        TypedArray ar = BaseApplication.getAppContext().getResources().obtainTypedArray(arrayResourceId);
        int[] resIds = new int[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            resIds[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
        return resIds;
    }

    /**
     * A null context does nothing, but focusedView is passed on unchecked; flag 0 requests the
     * keyboard without extra options.
     */
    public static void showSoftKeyboard(Context context, View focusedView) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusedView, 0);
        }
    }

    /**
     * The keyboard is hidden through the window token of focusedView, so that view must be
     * non-null even though only the context is checked.
     */
    public static void hideSoftKeyboard(Context context, View focusedView) {
        if (context != null) {
            InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Accepts null and dismisses only a dialog that is currently showing.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only the Wi-Fi and mobile network types are queried, and true means either one is in the
     * CONNECTED state. Connections of any other type are not examined, so they give false.
     */
    public static boolean isNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) BaseApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        }

        return false;
    }

    /**
     * A new Gson instance is built on each call; the result is the default Gson field mapping that
     * deserializeFromJson reads back.
     */
    public static String serializeToJson(Category category) {
        Gson gson = new Gson();
        return gson.toJson(category);
    }

    public static Category deserializeFromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, Category.class);
    }

    /**
     * The pattern uses the US locale, so month and day names come out in English whatever the
     * device language. The time zone is the default one from Calendar; for example, "dd/MM/yyyy"
     * with 0 ms in a UTC zone gives "01/01/1970".
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * The date part follows the device's date-format setting from the app context, and the time
     * part uses the SHORT style of the default locale. The two are joined by one space.
     */
    public static String getLongDate(long milliseconds) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(BaseApplication.getAppContext());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return dateFormat.format(milliseconds) + " " + timeFormat.format(milliseconds);
    }

    public static void shareData(Context context, Story story) {
        // A missing story or an empty id logs an error and returns without starting any activity.
        if (story == null || story.getId() == null || story.getId().isEmpty()) {
            Timber.e("Cannot start share intent: null story");
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSubject = context.getResources().getString(R.string.share_subject);
        String shareDialogTitle = context.getResources().getString(R.string.share_dialog_title);
        // The story id is formatted into the share_content string, so that string resource needs a
        // matching format argument.
        String shareContent = context.getResources().getString(R.string.share_content, story.getId());

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        context.startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
    }

    /**
     * The text starts with share_content_multi and gains one line per story with a non-empty id,
     * built by UrlHelper. Stories without ids are skipped, so if no story has one, only the header
     * text is shared.
     */
    public static void shareData(Context context, List<Story> stories) {
        if (stories == null || stories.isEmpty()) {
            Timber.e("Cannot start share intent: null stories");
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSubject = context.getResources().getString(R.string.share_subject);
        String shareDialogTitle = context.getResources().getString(R.string.share_dialog_title);
        String shareContent = context.getResources().getString(R.string.share_content_multi);

        for (Story story: stories) {
            if (story.getId() != null && !story.getId().isEmpty()) {
                shareContent = shareContent + "\n" + UrlHelper.getStoryDeepLinkingUrl(story.getId());
            }
        }

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        context.startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
    }

    /**
     * Same flow as the story overload, but it uses the user subject and content strings with the
     * user id as the format argument.
     */
    public static void shareData(Context context, User user) {
        if (user == null || TextUtils.isEmpty(user.getId())) {
            Timber.e("Cannot start share intent: null user");
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareDialogTitle = context.getResources().getString(R.string.share_dialog_title);
        String shareSubject = context.getResources().getString(R.string.share_user_subject);
        String shareContent = context.getResources().getString(R.string.share_user_content, user.getId());

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        context.startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
    }

    /**
     * The reading list is identified only by its id string; a null or empty id logs and returns.
     */
    public static void shareData(Context context, String readingListId) {
        if (TextUtils.isEmpty(readingListId)) {
            Timber.e("Cannot start share intent: null reading list");
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSubject = context.getResources().getString(R.string.share_subject_reading_list);
        String shareDialogTitle = context.getResources().getString(R.string.share_dialog_title);
        String shareContent = context.getResources().getString(R.string.share_content_reading_list, readingListId);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        context.startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
    }

    /**
     * The PendingIntent is built from the same request code and service intent each time, so the
     * cancel call removes any alarm set earlier with a matching intent before the new one is
     * scheduled.
     */
    public static void startRecurringSyncService(Context context) {
        Timber.i("Scheduling recurring sync task");
        PendingIntent pendingIntent = PendingIntent.getService(context,
                StoriesSyncService.REQUEST_UID, new Intent(context, StoriesSyncService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // The first run is set to 60 minutes after the current wall-clock time; RTC_WAKEUP wakes
        // the device for it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 60);

        // repeats every six hours
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                21600000L, pendingIntent);
    }

}
