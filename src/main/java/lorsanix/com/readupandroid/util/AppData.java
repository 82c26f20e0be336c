/*
 * Keeps the signed-in session in static fields: the auth token, one User object and two lists of
 * user ids for followers and followed users. The setCurrentUser overloads merge new data into the
 * existing User instead of replacing it, and then send its id, username and email to Crashlytics.
 * clear() resets all of it, and the next setCurrentUser call after that starts a fresh User.
 */
package lorsanix.com.readupandroid.util;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;

import timber.log.Timber;

public class AppData {

    /**
     * Created by the first non-null setCurrentUser call and set back to null only by clear(), so a
     * caller holding the returned object sees later merges.
     */
    private static User mCurrentUser;
    /**
     * Starts as an empty string and clear() resets it to one, so it is null only if setUserToken
     * is passed null.
     */
    private static String mUserToken = "";

    /**
     * Both lists start empty and are never reassigned here, so the getters return these live
     * lists, and changes made through them show up here.
     */
    private static List<String> mFollowers = new ArrayList<>();
    private static List<String> mFollowing = new ArrayList<>();

    public static void clear() {
        mUserToken = "";
        mCurrentUser = null;
        if (mFollowers != null) {
            mFollowers.clear();
        }
        if (mFollowing != null) {
            mFollowing.clear();
        }
    }

    public static String getUserToken() {
        return mUserToken;
    }

    public static void setUserToken(String userToken) {
        AppData.mUserToken = userToken;
    }

    public static String getCurrentId() {
        return mCurrentUser == null ? null : mCurrentUser.getId();
    }

    public static User getCurrentUser() {
        return mCurrentUser;
    }

    public static void setCurrentUser(User currentUser) {
        // A null argument is ignored and leaves the current user as it was.
        if (currentUser != null) {
            if (mCurrentUser == null) {
                mCurrentUser = new User();
            }
            mCurrentUser.update(currentUser);
            setCrashlyticsUserInfo();
        }
    }

    public static void setCurrentUser(CurrentUser currentUser) {
        if (currentUser != null) {
            if (mCurrentUser == null) {
                mCurrentUser = new User();
            }
            mCurrentUser.update(currentUser);
            // Only this overload sets reading lists, and it reads them from DbUtils on every call.
            mCurrentUser.setReadingLists(DbUtils.ReadingListsAdapter.getAll());
            setCrashlyticsUserInfo();
        }
    }

    public static List<String> getFollowers() {
        return mFollowers;
    }

    public static void setFollowersWithUserObject(List<User> followers) {
        // Clearing first means a null list leaves the followers empty, and addFollower skips ids
        // that are null or empty.
        mFollowers.clear();
        if (followers != null) {
            for (User follower : followers) {
                AppData.addFollower(follower.getId());
            }
        }
    }

    public static void addFollower(String follower) {
        // There is no duplicate check: adding the same id twice stores it twice, and
        // deleteFollower then removes only the first copy.
        if (!TextUtils.isEmpty(follower)) {
            mFollowers.add(follower);
        }
    }

    public static void deleteFollower(String follower) {
        if (!TextUtils.isEmpty(follower)) {
            mFollowers.remove(follower);
        }
    }

    public static List<String> getFollowing() {
        return mFollowing;
    }

    public static void setFollowingWithUserObject(List<User> following) {
        mFollowing.clear();
        if (following != null) {
            for (User follow : following) {
                AppData.addFollowing(follow.getId());
            }
        }
    }

    public static void addFollowing(String following) {
        if (!TextUtils.isEmpty(following)) {
            mFollowing.add(following);
        }
    }

    public static void deleteFollowing(String following) {
        if (!TextUtils.isEmpty(following)) {
            mFollowing.remove(following);
        }
    }


    private static void setCrashlyticsUserInfo() {
        if (mCurrentUser != null) {
            try {
                // getInstance is checked both for returning null and for throwing, and in either
                // case no user info is sent.
                if (Crashlytics.getInstance() == null) {
                    return;
                }
            } catch (Exception e) {
                Timber.w("Crashlytics not initialized");
                return;
            }

            // Only non-empty fields are sent.
            if (!TextUtils.isEmpty(mCurrentUser.getId())) {
                Crashlytics.setUserIdentifier(mCurrentUser.getId());
            }
            if (!TextUtils.isEmpty(mCurrentUser.getUsername())) {
                Crashlytics.setUserName(mCurrentUser.getUsername());
            }
            if (!TextUtils.isEmpty(mCurrentUser.getEmail())) {
                Crashlytics.setUserEmail(mCurrentUser.getEmail());
            }
        }
    }
}
