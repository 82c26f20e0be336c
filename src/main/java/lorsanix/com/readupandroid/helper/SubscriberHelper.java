/*
 * Follows or unfollows a user on the server. On success it mirrors the change in the in-memory
 * current user and the local follow table.
 */
package lorsanix.com.readupandroid.helper;

import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.AppData;

public class SubscriberHelper {

    private SubscriberHelper(){

    }

    public static Task<Void> followOrUnfollowAsync(final boolean follow, final User userStar){
        // The work runs on a background thread. The returned Task completes with null on success
        // and faults on any thrown exception.
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The same URL is used for both actions; POST follows and DELETE unfollows.
                String method = follow ? "POST" : "DELETE";
                String url = UrlHelper.getFollowUnfollowStarUrl(AppData.getCurrentUser().getId(), userStar.getId());
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(method, url));
                // Success requires a "code" of 200 in the response JSON. Any other response faults
                // the task and leaves the local state unchanged.
                if(result.has("code") && result.get("code").getAsInt() == 200) {
                  if(follow) {
                      // The in-memory user is updated before the database row.
                      AppData.getCurrentUser().followMyStar(userStar);
                      SubscriberDbHelper.saveNewFollowing(AppData.getCurrentUser().getId(), userStar);
                  }else{
                      AppData.getCurrentUser().unfollowMyStar(userStar);
                      SubscriberDbHelper.deleteFollowing(AppData.getCurrentUser().getId(), userStar);
                  }
                }else{
                    throw new RuntimeException();
                }
                return null;
            }
        });
    }


}
