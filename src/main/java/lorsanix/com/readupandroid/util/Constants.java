/*
 * Collects constants shared across the app: fragment ids, fixed positions, time intervals,
 * preference key names, and font names, asset paths and size labels. Static final primitives and
 * strings are compile-time constants, so callers compile the value in rather than reading this
 * class at run time.
 */
package lorsanix.com.readupandroid.util;

public class Constants {

    /**
     * Set to one quarter of STORY_NEW_UPDATE_INTERVAL.
     */
    public static final int STORIES_SYNC_INTERVAL = 21600;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "lorsanix.com";

    public static final String FRAGMENT_UID = "FragmentUID";

    /**
     * Every fragment id in this group and the next is distinct: 1 to 5 and 7 to 24 are taken, so a
     * new id must avoid those values to stay unique.
     */
    public static final int MY_LIBRARY_FRAGMENT_UID = 2;
    public static final int SEARCH_FRAGMENT_UID = 1;
    public static final int INBOX_FRAGMENT_UID = 3;
    public static final int NEWSFEED_FRAGMENT_UID = 4;
    public static final int DISCOVER_FRAGMENT_UID = 5;
    public static final int ONLINE_STORIES_FRAGMENT_UID = 15;
    public static final int NEWSFEED_SEE_MORE_RESULTS_UID = 16;
    public static final int ADD_TAG_UID = 17;
    public static final int LOGIN_FRAGMENT_UID = 18;
    public static final int SEARCH_USER_FRAGMENT_UID = 19;
    public static final int ADD_FILTER_UID = 20;
    public static final int ADD_COMMENT_UID = 21;
    public static final int COMMENTS_LIST_UID = 22;
    public static final int ADD_READING_LIST_UID = 23;

    public static final int ADD_STORY_READING_LIST_UID = 24;


    public static final int BUY_PRO_VERSION_FRAGMENT_UID = 7;
    public static final int SETTINGS_FRAGMENT_UID = 8;
    public static final int STORY_INFO_FRAGMENT = 9;
    public static final int STORY_CHAPTER_FRAGMENT = 10;
    public static final int RESULTS_FRAGMENT_UID = 11;
    public static final int CONVERSATION_FRAGMENT_UID = 12;
    public static final int REGISTRATION_FRAGMENT_UID = 13;
    public static final int SUBCATEGORIES_FRAGMENT_UID = 14;

    /**
     * Positions run from 0 to 7 with no gaps or repeats.
     */
    public static final int SEARCH_POSITION = 0;
    public static final int MY_LIBRARY_POSITION = 1;
    public static final int INBOX_POSITION = 2;
    public static final int NEWSFEED_POSITION = 3;
    public static final int DISCOVER_POSITION = 4;
    public static final int RATE_POSITION = 5;
    public static final int BUY_PRO_VERSION_POSITION = 6;
    public static final int SETTINGS_POSITION = 7;

    // this means if the story is older than 1 day it's not new anymore
    public static final int STORY_NEW_UPDATE_INTERVAL = 86400;
    public final static int USER_PROFILE_IMAGE_SIZE = 200;


    // keys for shared preferences
    public final static String SHARED_PREFS_FONT_TYPE = "ReaderFontType";
    /**
     * Changing the text of any key here leaves values saved under the old text unread.
     */
    public final static String SHARED_PREFS_FONT_SIZE = "ReaderFontSize";

    public final static String SHARED_PREFS_FULLSCREEN_TIMEOUT = "ReaderFullscreenTimerTimeout";
    public final static String SHARED_PREFS =  "ReadUpPreferences";

    public static final String SETTINGS_SCREEN_ON = "SettingsScreenOn";
    public static final String SETTINGS_DARK_MODE = "SettingsDarkMode";
    public static final String SETTINGS_DATE_FORMAT_LONG = "SettingsDateFormatLong";
    public static final String SETTINGS_NOTIFICATIONS = "SettingsNotifications";
    public static final String SETTINGS_VOLUME_SCROLL = "SettingsVolumeScroll";


    /**
     * The three font names line up one-to-one, in the same order, with the three paths below.
     */
    public static final String FONT_ROBOTO = "AppFontRoboto";
    public static final String FONT_TIMES = "AppFontTimes";
    public static final String FONT_COURIER = "AppFontCourier";

    /**
     * These are relative paths with no leading slash, so moving or renaming a font file means
     * changing its path here.
     */
    public static final String ROBOTO_FONT_PATH = "fonts/Roboto/Roboto.ttf";
    public static final String TIMES_FONT_PATH = "fonts/TimesNewRoman/TimesNewRoman.ttf";
    public static final String COURIER_FONT_PATH = "fonts/CourierNew/CourierNew.ttf";

    public static final String DEFAULT_FONT_NAME = "SERIF";

    public static final String FONT_SMALL = "Small";
    public static final String FONT_MEDIUM = "Medium";
    public static final String FONT_LARGE = "Large";

}
