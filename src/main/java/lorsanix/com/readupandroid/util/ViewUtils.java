/*
 * Null-tolerant helpers that put text into views, tint drawables and switch follow and unfollow
 * button visibility. The private constructor keeps the class from being instantiated, so it is
 * used only through its static methods.
 */
package lorsanix.com.readupandroid.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.TextView;

import lorsanix.com.readupandroid.helper.SubscriberDbHelper;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.ui.view.EditTextView;

public class ViewUtils {

    private ViewUtils() {}

    /**
     * A null view is ignored and null text is shown as an empty string; EditTextView has its own
     * overload next to the TextView one.
     */
    public static void setTextSafe(EditTextView editTextView, String text) {
        if (editTextView != null) {
            if (text == null) {
                editTextView.setText("");
            } else {
                editTextView.setText(text);
            }
        }
    }

    public static void setTextSafe(TextView textView, String text) {
        if (textView != null) {
            if (text == null) {
                textView.setText("");
            } else {
                textView.setText(text);
            }
        }
    }

    /**
     * Only the first character is upper-cased in the default locale and the rest is kept as it is:
     * "hello" gives "Hello", "a" gives "A", and null or "" clears the view.
     */
    public static void setTextSafeWithFirstLetterUppercase(TextView textView, String text) {
        if (textView != null) {
            if (text == null || text.isEmpty()) {
                textView.setText("");
            } else {
                String upperString = text.substring(0, 1).toUpperCase();
                if (text.length() > 1) {
                    upperString += text.substring(1);
                }
                textView.setText(upperString);
            }
        }
    }

    public static Drawable getDrawableWithTint(Context context, int resDrawable, int resColor) {
        Drawable drawable = ContextCompat.getDrawable(context, resDrawable);
        int color = ContextCompat.getColor(context, resColor);
        // The drawable is wrapped so the tint works through the compat API, and the wrapped
        // drawable is returned, not the one that was loaded.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);

        return wrappedDrawable;
    }

    /**
     * If both users are equal, both buttons are hidden. Otherwise the unfollow button shows when
     * SubscriberDbHelper reports that currentUser follows user, and the follow button shows when
     * it does not. user must be non-null, and currentUser must be non-null once the two users
     * differ.
     */
    public static void updateFollowBtnWithState(TextView followButton,
                                                 TextView unfollowButton,
                                                 User currentUser,
                                                 User user) {
        if (user.equals(currentUser)) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);
        } else if (SubscriberDbHelper.isMyStar(currentUser.getId(), user.getId())) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
        }
    }
}
