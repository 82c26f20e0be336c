/*
 * Wraps the user-related server calls: the blocked-user list, block and unblock requests,
 * downloading a single user with a local cache, and refreshing who the current user follows. Each
 * request goes through TokenHelper with an Ion builder, and replies are parsed by ApiParser.
 * Results are then copied into the local database through DbUtils, or onto the in-memory current
 * user from AppData. The Task-returning methods report failure through a faulted task. The void
 * methods report through toasts and, on success only, an optional ApiCallback.
 */
package lorsanix.com.readupandroid.util;

import android.content.Context;
import android.text.TextUtils;

import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.interfaces.ApiCallback;

import timber.log.Timber;

/**
 * <p>
 * Helper class that fetches different user subcomponents like blocked and followed users
 * </p>
 */
public class UserUtils {

    /**
     * Async task used to fetch a list of blocked users
     *
     * @param id <code>String</code> id of user whose blocked list we are requesting
     * @return <code>Task<Void></code> task void
     */
    public static Task<Void> fetchBlockedUsers(final String id) {
        // Task.call runs the callable right away on the calling thread, unlike the
        // callInBackground used below, so the blocking doCall happens on whatever thread calls
        // this. Any exception thrown inside ends up as a faulted task.
        return Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final String url = UrlHelper.getBanUsersUrl(id);

                final JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(url));

                // Blocked users are only added here; nothing is removed, so local entries missing
                // from this reply stay until unblockUser removes them. A null parse result adds
                // nothing and still completes normally.
                final List<User> list = ApiParser.parseListOfUsers(result);
                if(list != null) {
                    for(User user : list) {
                        DbUtils.addBlocked(user);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Makes a request for blocking a user
     *
     * @param context   <code>Context</code>
     * @param user      <code>User</code> user being blocked
     */
    public static void blockUser(final Context context, final User user, final ApiCallback callback) {
        // When offline the method shows a toast and returns before any request, and the callback
        // is never invoked.
        if(!Utils.isNetworkConnection()) {
            Timber.e("Could not make follow request");
            Utils.showToast(context, R.string.error_app_offline);
            return;
        }

        // The same URL, built from the app user's uid and the target user's id, is sent as POST
        // here to block and as DELETE in unblockUser to unblock.
        final String url = UrlHelper.getBanUserUrl(DbUtils.getAppUser().getUid(), user.getId());
        try {
            // doCallAsync returns at once and the FutureCallback runs later. This catch only
            // covers exceptions thrown while starting the request, not failures reported to
            // onCompleted.
            TokenHelper.doCallAsync(Ion.with(context).load("POST", url), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // There are three outcomes: a transport error, a body whose "code" is 200, or
                    // any other code. A null result or a body without "code" matches none of them,
                    // so it produces no toast, no database change and no callback.
                    if (e != null) {
                        Timber.e("Error making block request: " + e.getMessage());
                        Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_block_failed, user.getUsername()));
                    } else if (result != null && result.has("code")) {
                        // Success is judged by the "code" field inside the JSON body, not by the
                        // HTTP status of the response.
                        final int value = result.get("code").getAsInt();
                        if (value == 200) {
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_block_success, user.getUsername()));

                            // add user to local database
                            DbUtils.addBlocked(user);

                            // The callback is optional and hears only about success; failures
                            // reach the user only as toasts.
                            if (callback != null) {
                                callback.onSuccess(value, result);
                            }
                        } else {
                            Timber.e("Failed to block user" + (result.has("message") ? ": " + result.get("message") : ""));
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_block_failed, user.getUsername()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    /**
     * Makes a request for unblocking a user
     *
     * @param context   <code>Context</code>
     * @param user      <code>User</code> user being unblocked
     */
    public static void unblockUser(final Context context, final User user, final ApiCallback callback) {
        if(!Utils.isNetworkConnection()) {
            Timber.e("Could not make follow request");
            Utils.showToast(context, R.string.error_app_offline);
            return;
        }

        final String url = UrlHelper.getBanUserUrl(DbUtils.getAppUser().getUid(), user.getId());
        try {
            // The DELETE counterpart of blockUser's POST on the same URL, with the same handling
            // of the "code" field.
            TokenHelper.doCallAsync(Ion.with(context).load("DELETE", url), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        Timber.e("Error making unblock request: " + e.getMessage());
                        Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_unblock_failed, user.getUsername()));
                    } else if (result != null && result.has("code")) {
                        final int value = result.get("code").getAsInt();
                        if (value == 200) {
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_unblock_success, user.getUsername()));

                            // remove user from local database
                            DbUtils.removeBlocked(user);

                            if (callback != null) {
                                callback.onSuccess(value, result);
                            }
                        } else {
                            Timber.e("Failed to block user" + (result.has("message") ? ": " + result.get("message") : ""));
                            Utils.showToast(BaseApplication.getAppContext(), context.getString(R.string.inbox_unblock_failed, user.getUsername()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }


    /**
     * Downloads a user
     *
     * @param userId    <code>String</code> id of user to download
     * @return          <code>Task<User></code> async task casting a <code>User</code>
     */
    public static Task<User> downloadUser(final String userId) {
        // Runs on a Bolts background thread. The RuntimeExceptions below turn into a faulted task,
        // while a failed parse gives a task whose result is null.
        return Task.callInBackground(new Callable<User>() {
            @Override
            public User call() throws Exception {
                if (TextUtils.isEmpty(userId)) {
                    Timber.e("Failed to download user: null id");
                    throw new RuntimeException();
                }

                // The network check comes before the cache lookup, so when offline the task faults
                // even if the user is already stored locally.
                if(!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download user: offline");
                    throw new RuntimeException();
                }

                User user = DbUtils.UsersAdapter.get(userId);
                // A stored user counts as cached only if it has a username. For example, a record
                // saved with just an id and an empty username falls through to a fresh download.
                if(user != null && !TextUtils.isEmpty(user.getUsername())) {
                    Timber.d("Retrieving user from database");
                    return user;
                }

                Timber.d("Downloading user");
                final JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getUserUrl(userId)));
                // A null reply returns null rather than faulting. A parsed user is saved before it
                // is returned, so the next call for the same id is served from the database.
                if(result != null) {
                    user = ApiParser.parseUser(result);

                    if(user != null) {
                        DbUtils.UsersAdapter.save(user);
                    }

                    return user;
                }

                return null;
            }
        });
    }

    /**
     * Method that retrieves a list of user IDs and refreshes the current
     * user following list
     */
    public static void refreshFollowingUsers() {
        // Fire-and-forget: nothing is returned, and every outcome is only logged or shown as a
        // toast.
        if(!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            return;
        }

        // A current user id is needed both to build the URL and to have a user object to update.
        if(TextUtils.isEmpty(AppData.getCurrentId())) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
            return;
        }

        final String url = UrlHelper.getFollowUrl(AppData.getCurrentId());
        try {
            Timber.d("Refreshing following list");

            TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext()).load(url), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if(e != null) {
                        Timber.e("Error loading users: " + e.getMessage());
                    } else {
                        // The reply replaces the current user's following list in memory only;
                        // nothing is written to the database here.
                        final List<User> users = ApiParser.parseListOfUsers(result);

                        AppData.getCurrentUser().setFollowingUsers(users);
                        // The count is derived from the parsed list, for example 3 parsed users
                        // set following to 3, and a null parse result sets it to 0.
                        AppData.getCurrentUser().setFollowing(users != null ? users.size() : 0);

                        Timber.d("Following list refreshed");
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    /**
     * Helper method that checks if a <code>ReadingList</code> belongs to this user
     * @param list  <code>ReadingList</code> list to check for
     * @return <code>true</code> if the reading list belongs to the current user, else <code>false</code>
     */
    public static boolean isOwnReadingList(final ReadingList list) {
        // Both owner id and current id must be non-empty, and they are compared ignoring case, so
        // an owner "AbC" matches current id "abc".
        return (list != null && list.getOwner() != null
                && !TextUtils.isEmpty(list.getOwner().getId())
                && !TextUtils.isEmpty(AppData.getCurrentId())
                && list.getOwner().getId().equalsIgnoreCase(AppData.getCurrentId()));
    }

    /**
     * Helper method that checks if a <code>ReadingList</code> belongs to this user
     * @param rlistId  <code>String</code> list id to check for
     * @return <code>true</code> if the reading list belongs to the current user, else <code>false</code>
     */
    public static boolean isOwnReadingList(final String rlistId) {
        // This overload only checks whether the id exists in the local reading lists table; any
        // list stored there is reported as the user's own, and the owner is never compared.
        return DbUtils.ReadingListsAdapter.get(rlistId) != null;
    }
}
