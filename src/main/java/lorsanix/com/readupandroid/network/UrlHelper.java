/*
 * Builds the string URLs the app's network layer calls: user, story, library, reading-list, genre,
 * follow, message, category, device, ban, search and comment endpoints, plus the OAuth token URL
 * and the form parameters for its client-credentials grant. Most endpoints hang off BASE_API_URL,
 * which is derived once at class load from the backend base URL in PlatformConfig, so that
 * configuration and the application context must be ready before this class is first touched.
 * Paged and filtered variants extend a base path with a query string, and overloads often chain
 * onto each other.
 */
package lorsanix.com.readupandroid.network;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorsanix.com.readupandroid.properties.PlatformConfig;
import lorsanix.com.readupandroid.ui.BaseApplication;
import timber.log.Timber;

public class UrlHelper {

    // TODO Create a platform properties to get these urls
    private static final String BASE_URL_PROD = "http://api.storyhub.example/";
    private static final String BASE_URL_DEBUG = "http://draft.api.storyhub.example/";

    private static final String PICTURE_URL_PROD = "https://s3-eu-west-1.amazonaws.com/storyhub-prod/";
    private static final String PICTURE_URL_DEBUG = "https://s3-eu-west-1.amazonaws.com/storyhub-draft/";

    public static final String PROFILE_PICTURE_BASE_URL = PICTURE_URL_PROD + "user_profile_images/";

    public static final String CATEGORY_PICTURE_BASE_URL = PICTURE_URL_PROD + "category_images/";

    public static final String FEEDBACK_URL = "http://feedback.storyhub.example/";

    // Base URL is currently used for non API URL
    // Base API URL should be used for all others
    private static final String BASE_URL = PlatformConfig.getInstance(BaseApplication.getAppContext()).getBaseUrl();

    private static final String BASE_API_URL = BASE_URL + "api/v1/";

    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    private static final String OAUTH_BASE_URL = BASE_URL + "oauth/v2/token";

    public static String getOauthTokenUrl() {
        return OAUTH_BASE_URL;
    }

    /**
     * The client credentials are sent as the POST body of the token request, never in its URL.
     */
    private static Map<String, List<String>> getOauthTokenParams(String oauthId, String oauthSecret) {
        // Each parameter maps to a one-element list, and singletonList makes those lists
        // immutable, so a caller must copy a list before adding values to it.
        Map<String, List<String>> params = new HashMap<>();
        params.put("client_id", Collections.singletonList(oauthId));
        params.put("client_secret", Collections.singletonList(oauthSecret));
        params.put("grant_type", Collections.singletonList("client_credentials"));
        return params;
    }

    /**
     * Visitor tokens use a fixed client pair, while user tokens take the pair from the caller.
     * Both go through the same client_credentials grant.
     */
    public static Map<String, List<String>> getVisitorTokenParams() {
        String oauthId = "VISITOR_OAUTH_CLIENT_ID";
        String oauthSecret = "VISITOR_OAUTH_CLIENT_SECRET";
        return getOauthTokenParams(oauthId, oauthSecret);
    }

    public static Map<String, List<String>> getUserTokenParams(String userOauthId, String userOauthSecret) {
        return getOauthTokenParams(userOauthId, userOauthSecret);
    }

    public static String getUserForgotPasswordUrl() {
        return getUserUrl() + "/request_password";
    }

    public static String getLoginUrl() {
        return getUserUrl() + "/login";
    }

    public static String getUserUrl() {
        return BASE_API_URL + "users";
    }

    /**
     * Lists users newest first. For example, offset 20 and limit 10 give
     * "users?offset=20&limit=10&sort_field=created_at&sort_order=desc".
     */
    public static String getUserUrl(int offset, int limit) {
        return getUserUrl() +
                "?offset=" + offset +
                "&limit=" + limit +
                "&sort_field=created_at&sort_order=desc";
    }

    public static String getUserUrl(String userId) {
        return getUserUrl() + "/" + userId;
    }

    public static String getLibraryUrl() {
        return BASE_API_URL + "library";
    }

    public static String getLibraryUrl(String storyId) {
        return getLibraryUrl() + "/" + storyId;
    }

    public static String getStoryUrl(String storyId) {
        return getStoryUrl() + "/" + storyId;
    }

    public static String getStoryUrl() {
        return BASE_API_URL + "stories";
    }

    /**
     * Unlike the user listing, this orders stories by their last update, most recent first.
     */
    public static String getStoryUrl(int offset, int limit) {
        return getStoryUrl() +
                "?offset=" + offset +
                "&limit=" + limit +
                "&sort_field=updated_at&sort_order=desc";
    }

    public static String getStoryUrl(JsonObject params) {
        // Starting with "_format=json" lets every filter be appended with a leading "&".
        String output = getStoryUrl() + "?_format=json";

        if(params != null && params.entrySet() != null && !params.entrySet().isEmpty()) {
            // An array value repeats its key once per element, so {"genre":["a","b"],"q":"x y"}
            // yields "&genre=a&genre=b&q=x%20y". Only values are encoded; keys are added as given.
            for (Map.Entry<String, JsonElement> param : params.entrySet()) {
                try {
                    if (param.getValue().isJsonArray() && param.getValue().getAsJsonArray().size() > 0) {
                        for (JsonElement element : param.getValue().getAsJsonArray()) {
                            output += "&"
                                    + param.getKey()
                                    + "="
                                    + Uri.encode(element.getAsString());
                        }
                    } else {
                        output += "&"
                                + param.getKey()
                                + "="
                                + Uri.encode(param.getValue().getAsString());
                    }
                } catch (Exception exception) {
                    Timber.e("Failed to add url param: " + exception.getMessage());
                }
            }
            Timber.i("Filter URL: " + output);
        }

        return output;
    }

    public static String getReadingListUrl() {
        return BASE_API_URL + "reading-lists";
    }

    /**
     * Sort field and order are inserted without encoding, so they must already be URL-safe.
     */
    public static String getReadingListsUrl(int offset, int limit, String sortField, String sortOrder) {
        return getReadingListUrl() + "?_format=json"+
                "&offset=" + offset +
                "&limit=" + limit +
                "&sort_field=" + sortField +
                "&sort_order=" + sortOrder;
    }

    public static String getReadingListUrl(String readingListId) {
        return getReadingListUrl() + "/" + readingListId;
    }

    public static String getReadingListStoryUrl(String readingListId, String storyId) {
        return getReadingListUrl() + "/" + readingListId + "/" + storyId;
    }

    public static String getUserReadingListsUrl(String userId) {
        return getUserUrl(userId) + "/reading-lists";
    }

    public static String getAllGenresUrl() {
        // The limit of 999 fetches the genre list in one request instead of paging.
        return BASE_API_URL + "genres" + "?_format=json" + "&limit=999";
    }

    public static String getFollowersUrl(String userId) {
        return getUserUrl() + "/" + userId + "/followers";
    }

    public static String getFollowUrl(String userId) {
        return getUserUrl() + "/" + userId + "/follow";
    }

    public static String getFollowUnfollowStarUrl(String userId, String starId) {
        return getUserUrl() + "/" + userId + "/follow/" + starId;
    }

    public static String getMessageUrl(String userId) {
        return getUserUrl() + "/" + userId + "/messages";
    }

    public static String getMessageUrl(String userId, String messageId) {
        return getMessageUrl(userId) + "/" + messageId;
    }

    /**
     * The returned URL already carries a query string, which lets the overload below append its
     * filter with "&".
     */
    public static String getLastMessageUrl(String userId) {
        return getMessageUrl(userId) +
                "?limit=0&offset=0&sort_field=created_at&sort_order=asc";
    }

    /**
     * lastUpdateDate is appended unencoded, so characters such as spaces or "+" in it are not
     * escaped.
     */
    public static String getLastMessageUrl(String userId, String lastUpdateDate) {
        return getLastMessageUrl(userId) +
                "&created_start=" + lastUpdateDate;
    }

    public static String getCategoriesUrl() {
        return BASE_API_URL + "categories";
    }

    public static String getSubCategoriesUrl(String categoryId, int offset, int limit) {
        return getCategoriesUrl() + "/" + categoryId + "/subcategories" +
                "?offset=" + offset +
                "&limit=" + limit;
    }

    /**
     * Builds on the paged overload, so the sort parameters follow offset and limit.
     */
    public static String getSubCategoriesUrl(String categoryId, String sortField, String sortOrder, int offset, int limit) {
        return getSubCategoriesUrl(categoryId, offset, limit) +
                "&sort_field=" + sortField +
                "&sort_order=" + sortOrder;
    }

    public static String getDeviceUrl(String userId) {
        return getUserUrl(userId) + "/devices";
    }

    public static String getDeviceUrl(String userId, String deviceId) {
        return getDeviceUrl(userId) + "/" + deviceId;
    }

    public static String getBanUsersUrl(String userId) {
        return getUserUrl(userId) + "/ban-users";
    }

    public static String getBanUserUrl(String currentUserId, String userIdToBan) {
        return getBanUsersUrl(currentUserId) + "/" + userIdToBan;
    }

    public static String getStoryDeepLinkingUrl(String storyId) {
        // Deep links sit outside the API prefix: storyId "abc" gives BASE_URL + "s/abc".
        return BASE_URL + "s/" + storyId;
    }

    /**
     *
     * @return A new url with a picture size of 200x200
     */
    public static String getFacebookPictureUrl(String facebookId) {
        // The Graph base URL is read from PlatformConfig on each call rather than cached. It must
        // end with "/" because the id is appended directly.
        return PlatformConfig.getInstance(BaseApplication.getAppContext()).getFacebookGraphUrl()
                + facebookId + "/picture?width=200&height=200";
    }

    public static String getSearchUrl(String query, String sortField, String sortOrder, int limit, int offset,
                                      String[] types) {
        // Only the query is encoded. Limit and offset are always sent, while sorting is added only
        // when both field and order are non-empty.
        String url = BASE_API_URL + "search" + "?_format=json" + "&name=" + Uri.encode(query) +
                "&limit=" + limit +
                "&offset=" + offset;
        if (!TextUtils.isEmpty(sortField) && !TextUtils.isEmpty((sortOrder))) {
            url += "&sort_field=" + sortField +
                    "&sort_order=" + sortOrder;
        }

        // Each type becomes a repeated "types[]" key, so {"user","story"} adds
        // "&types[]=user&types[]=story". A null array adds nothing.
        if (types != null) {
            for (String type : types) {
                url += "&types[]=" + type;
            }
        }

        Timber.d("Search URL: " + url);
        return url;
    }

    public static String getCommentUrl(String storyId, String chapterId) {
        String url = getStoryUrl(storyId);
        // A non-empty chapter id targets stories/{storyId}/chapters/{chapterId}. A null or empty
        // one targets stories/{storyId}/comments.
        if (! TextUtils.isEmpty(chapterId)) {
            url += "/chapters/" + chapterId;
        } else {
            url += "/comments";
        }
        return url;
    }
}
