/*
 * Bundles a follow and an unfollow TextView, a boolean follow flag and a User into final public
 * fields, all fixed at construction and never reassigned.
 */
package lorsanix.com.readupandroid.model.events;

import android.widget.TextView;

import lorsanix.com.readupandroid.model.User;

public class FollowClickEvent {
    public final TextView followButton;
    public final TextView unfollowButton;
    public final boolean follow;
    public final User userStar;

    public FollowClickEvent(TextView followButton, TextView unfollowButton, boolean follow, User userStar) {
        this.followButton = followButton;
        this.unfollowButton = unfollowButton;
        this.follow = follow;
        this.userStar = userStar;
    }
}
