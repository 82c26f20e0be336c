/*
 * Keeps the local follow table in sync, where each DbSubscriber row pairs a fan id with a star id.
 * It adds or removes single pairs, replaces all rows for a user's followers or followings, and
 * answers whether a given pair exists. SubscriberHelper calls the single-pair methods after a
 * server follow change succeeds.
 */
package lorsanix.com.readupandroid.helper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.DbSubscriber;

public class SubscriberDbHelper {

    private SubscriberDbHelper(){

    }

    public static void deleteFollowing(String userIdFan, User myStar){
        // A null star makes this a no-op.
        if(myStar != null) {
            // Deletes only this fan's row for the star; other fans' rows stay.
            new Delete().from(DbSubscriber.class).where("userIdFan = ? AND userIdStar = ?", userIdFan, myStar.getId()).execute();
        }
    }

    public static void saveNewFollowing(String userIdFan, User myStar) {
        // No check for an existing row is made before the save.
        if (myStar != null) {
            DbSubscriber subscriber = new DbSubscriber(userIdFan, myStar.getId());
            subscriber.save();
        }
    }

    public static void saveMyFollowers(String userId, List<User> myFollowers) {
        // All rows naming this user as star are deleted first; a null list leaves the user with
        // none. This delete runs before and outside the transaction, so if a save throws, the
        // inserts roll back but the old rows stay deleted.
        new Delete().from(DbSubscriber.class).where("userIdStar = ?",userId).execute();
        if (myFollowers != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (User follower : myFollowers) {
                    DbSubscriber subscriber = new DbSubscriber(follower.getId(), userId);
                    subscriber.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public static void saveMyFollowing(String currentUserId, List<User> myFollowing){
        // Same replace pattern as saveMyFollowers, but keyed on the fan side.
        new Delete().from(DbSubscriber.class).where("userIdFan = ?",currentUserId).execute();
        if (myFollowing != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (User star : myFollowing) {
                    DbSubscriber subscriber = new DbSubscriber(currentUserId, star.getId());
                    subscriber.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * True when userIdSearched follows userId; the arguments go into the query reversed relative
     * to isMyStar.
     */
    public static boolean isMyFan(String userId, String userIdSearched){
        return new Select().from(DbSubscriber.class).where("userIdFan = ? AND userIdStar = ?", userIdSearched, userId).exists();
    }

    /**
     * True when userId follows userIdSearched.
     */
    public static boolean isMyStar(String userId, String userIdSearched){
      return new Select().from(DbSubscriber.class).where("userIdFan = ? AND userIdStar = ?", userId, userIdSearched).exists();
    }


}
