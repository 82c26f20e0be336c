package lorsanix.com.readupandroid.properties;

import android.content.Context;

import java.util.Properties;

import lorsanix.com.readupandroid.util.PropertiesLoaderUtils;

public class PlatformConfig {

    private static final String FILENAME_IN_ASSETS = "platform.properties";

    private static PlatformConfig sInstance = null;

    /**
     * Current platform
     */
    private Platform mCurrentPlatform = Platform.RECETTE;
    /**
     * Kind of platform
     */
    public static enum Platform {
        /** Mocked platform */
        MOCK,
        /** Genymotion platform */
        GENYMOTION,
        /** Recette platform */
        RECETTE,
        /** Production platform */
        PROD
    };

    /** Url for datetime decoder */
    private String mUrlDatetime;
    /** Base url of the backend */
    private String mBaseUrl;
    /** Base url of the pictures */
    private String mPictureBaseUrl;
    /** Base url of the Facebook Graph API (profile pictures) */
    private String mFacebookGraphUrl;

    /**
     * Constructor
     */
    private PlatformConfig() {
        // Nothing to construct
    }

    /**
     * Returns the global instance of PlatformConfig
     * @param context               Application Context
     * @return the global instance of PlatformConfig
     */
    public synchronized static PlatformConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlatformConfig();
            sInstance.load(context, sInstance.mCurrentPlatform);
        }

        return sInstance;
    }

    /**
     * Returns the global instance of PlatformConfig for specific platform
     * @param context           Application Context
     * @param platform          Platform onto which properties are loaded
     * @return the global instance of PlatformConfig
     */
    public synchronized static PlatformConfig getInstance(Context context, Platform platform) {
        if (sInstance == null) {
            sInstance = new PlatformConfig();
            sInstance.load(context, platform);
        }

        // Si la platform n'est pas celle demandée, on la charge
        if (sInstance.mCurrentPlatform == null || (! platform.equals(sInstance.mCurrentPlatform))){
            sInstance.load(context, platform);
        }

        return sInstance;
    }

    /**
     * Load properties from assets
     * @param context                   Application context
     * @param platform                  Application platform
     */
    private void load(Context context, final Platform platform) {
        String platformPrefix = platform.toString().toLowerCase() + ".";
        final Properties properties = PropertiesLoaderUtils.getProperties(context, FILENAME_IN_ASSETS, platformPrefix);
        mCurrentPlatform = platform;
        mUrlDatetime = properties.getProperty("url_datetime");
        mBaseUrl = properties.getProperty("url_base");
        mPictureBaseUrl = properties.getProperty("url_picture_base");
        mFacebookGraphUrl = properties.getProperty("url_facebook_graph");
    }

    /**
     * @return url for datetime decoder service
     */
    public String getUrlDatetime() {
        return mUrlDatetime;
    }

    /**
     * @return base url of the backend
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * @return base url of the pictures
     */
    public String getPictureBaseUrl() {
        return mPictureBaseUrl;
    }

    /**
     * @return base url of the Facebook Graph API
     */
    public String getFacebookGraphUrl() {
        return mFacebookGraphUrl;
    }

}
