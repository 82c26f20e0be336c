package lorsanix.com.readupandroid.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen size and orientation checks.
 */
public class DeviceUtils {

    /**
     * Devices whose smallest width is at least this many dp count as tablets (7 inch and up).
     */
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private DeviceUtils() {}

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP;
    }

    public static boolean isLandscape(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
