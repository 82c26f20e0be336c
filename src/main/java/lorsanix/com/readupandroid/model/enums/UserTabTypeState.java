package lorsanix.com.readupandroid.model.enums;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * valid state type constraint
 */
@IntDef({UserTabType.STATE_ABOUT, UserTabType.STATE_READING_LIST,
        UserTabType.STATE_FOLLOWING, UserTabType.STATE_FOLLOWERS})
@Retention(RetentionPolicy.SOURCE)
public @interface UserTabTypeState {
}
