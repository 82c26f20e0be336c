/*
 * Refreshes the logged-in user's data from the server in the background when the device is online.
 * launch starts the IntentService, and onHandleIntent checks connectivity and the in-memory
 * current user. apiCallToDownloadUserInformation then runs fetchUser and, only if it succeeds, the
 * following, followers, reading-list and blocked-user downloads together. Each fetch method wraps
 * one API call in a Bolts task that loads a URL through TokenHelper, parses the JSON with
 * ApiParser and writes the result to the local database and AppData. A failure anywhere ends in
 * one log line, and nothing is reported back to the caller.
 */
package lorsanix.com.readupandroid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.UserUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class CurrentUserRefreshIntentService extends IntentService {

    /**
     * Wrapper method to launch the user profile download via an Intent Service.
     */
    public static void launch(Context context) {
        // Each call queues one more intent, and IntentService handles queued intents one after
        // another on its worker thread, so repeated launches run repeated refreshes rather than
        // overlapping ones.
        Intent msgIntent = new Intent(context, CurrentUserRefreshIntentService.class);
        context.startService(msgIntent);
    }

    public CurrentUserRefreshIntentService(){
        // The name is given to the IntentService worker thread.
        super(CurrentUserRefreshIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When offline, or when AppData holds no current user, the intent is dropped without any
        // network call.
        boolean network = Utils.isNetworkConnection();
        User currentUser = AppData.getCurrentUser();

        if (network && currentUser != null) apiCallToDownloadUserInformation(currentUser.getId());
    }

    /**
     * Asynchronously download all user information of interest, including followers, following, etc.
     * @param userId The user id used in the API calls
     */
    private void apiCallToDownloadUserInformation(final String userId) {
        // onSuccessTask runs the continuation only when fetchUser succeeded; if it faulted, the
        // four follow-up fetches are skipped and the fault goes straight to continueWith below.
        fetchUser(userId).onSuccessTask(new Continuation<Void, Task<Void>>() {

            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                List<Task<Void>> tasks = new ArrayList<>();
                tasks.add(fetchFollowing(userId));
                tasks.add(fetchFollowers(userId));
                tasks.add(fetchReadingLists(userId));
                tasks.add(UserUtils.fetchBlockedUsers(userId));

                // Wait for all the API calls to complete
                return Task.whenAll(tasks);
            }
        }).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) throws Exception {
                // continueWith runs on success and failure alike; Task.whenAll faults if any of
                // the four tasks failed, and that error, or the one from fetchUser, is only logged
                // here.
                if (task.isFaulted()) {
                    Timber.e("Failed to refresh the current user: " + task.getError());
                }

                return null;
            }
        });
    }

    /**
     * Fetch the logged-in user object from the server.
     */
    public Task<Void> fetchUser(final String userId) {

        // Any exception thrown in the callable, whether from the network call, parsing or saving,
        // is caught by Bolts and faults the returned task instead of reaching the caller.
        return Task.call(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                /* API Call */
                String url = UrlHelper.getUserUrl(userId);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));

                User currentUser = ApiParser.parseUser(result);
                // Replaces the locally stored app user with the copy just parsed from the server.
                DbUtils.saveAppUser(currentUser);

                return null;
            }
        });
    }

    public Task<Void> fetchFollowing(final String userId){

        return Task.call(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                /* API Call */
                String url = UrlHelper.getFollowUrl(userId);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));

                List<User> following = ApiParser.parseListOfUsers(result);
                // The list is kept both in memory in AppData and, under the user id, in the local
                // database.
                AppData.setFollowingWithUserObject(following);
                SubscriberDbHelper.saveMyFollowing(userId, following); // Save following users to local DB

                return null;
            }
        });
    }

    public Task<Void> fetchFollowers(final String userId){

        return Task.call(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                /* API Call */
                String url = UrlHelper.getFollowersUrl(userId);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));

                List<User> followers = ApiParser.parseListOfUsers(result);
                AppData.setFollowersWithUserObject(followers);
                SubscriberDbHelper.saveMyFollowers(userId, followers); // Save followers to local DB

                return null;
            }
        });
    }

    public Task<Void> fetchReadingLists(final String userId){

        return Task.call(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                /* API Call */
                String url = UrlHelper.getUserReadingListsUrl(userId);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));

                List<ReadingList> readingLists = ApiParser.parseReadingLists(result);
                DbUtils.ReadingListsAdapter.saveAll(readingLists);
                // Reading lists are saved to the database first and then attached to the in-memory
                // current user, which onHandleIntent found non-null before the refresh began.
                AppData.getCurrentUser().setReadingLists(readingLists);

                return null;
            }
        });
    }

}
