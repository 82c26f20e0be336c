/*
 * Drives a Facebook login and turns its outcome into FacebookSuccess or FacebookFailure events
 * posted to the app's bus. The constructor initializes the SDK and registers a callback with the
 * shared LoginManager, and authenticate() then starts the login from an Activity. The hosting
 * Activity must forward its onActivityResult to this object for that callback to fire. On success,
 * or on a cancel while a token is already current, updateProfile asynchronously requests id, name
 * and email from the Graph API. It then posts a FacebookSuccess carrying a FacebookData, and each
 * other handled outcome posts a FacebookFailure with a string resource.
 */
package lorsanix.com.readupandroid.provider.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.FacebookData;
import lorsanix.com.readupandroid.model.events.FacebookFailure;
import lorsanix.com.readupandroid.model.events.FacebookSuccess;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;

import timber.log.Timber;

public class FacebookLogin {

    private CallbackManager callbackManager;
    /**
     * Read permissions requested at login. Email is needed because updateProfile turns a profile
     * without one into a failure.
     */
    private final String[] permissions = {"email", "public_profile"};

    public FacebookLogin(Context context) {
        // The SDK is initialized with the application context rather than the component that was
        // passed in.
        FacebookSdk.sdkInitialize(context.getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Timber.tag("lorsanix.com").i("User successfully logged in: " + loginResult.toString());
                        updateProfile(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Timber.tag("lorsanix.com").w("Authentication canceled");
                        // A cancel is still treated as a login when a token from an earlier login
                        // is current, so the profile is fetched with that token instead of
                        // reporting a failure.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            updateProfile(AccessToken.getCurrentAccessToken());
                        } else {
                            BusProvider.getBus().post(new FacebookFailure(R.string.login_error_task_canceled));
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Timber.tag("lorsanix.com").w("Authentication error: " + error.getMessage());
                        BusProvider.getBus().post(new FacebookFailure(R.string.register_error_fill_form_title));
                    }
                }
        );
    }

    /**
     * Must be called from the hosting Activity's onActivityResult, otherwise the callback
     * registered in the constructor never receives the login result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void authenticate(Context context) {
        Timber.tag("lorsanix.com").i("Starting Facebook Authentication");
        // The context is cast to Activity, so passing an application or service context throws
        // ClassCastException.
        LoginManager.getInstance().logInWithReadPermissions(((Activity) context),
                new HashSet<>(Arrays.asList(permissions)));
    }

    private void updateProfile(final AccessToken accessToken) {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // the Graph API passes no profile when the request failed
                if (object == null) {
                    BusProvider.getBus().post(new FacebookFailure(R.string.login_error_profile_invalid));
                    return;
                }

                FacebookData facebookData = new FacebookData();

                try {
                    // A missing or empty email is routed through IllegalAccessException to the
                    // dedicated no-email failure rather than the generic profile-invalid failure.
                    if (!object.has("email") || TextUtils.isEmpty(object.getString("email"))) {
                        throw new IllegalAccessException("Need a facebook email");
                    }


                    // Spaces are stripped to form the username, so "A B C" becomes "ABC". A
                    // missing name or id key throws JSONException, which yields the
                    // profile-invalid failure.
                    String facebookName = object.getString("name").replaceAll(" ", "");
                    String facebookEmail = object.getString("email");
                    String pictureUrl = UrlHelper.getFacebookPictureUrl(object.getString("id"));


                    // The Facebook id stored here comes from the token, while the picture URL is
                    // built from the id field of the Graph response.
                    facebookData.setFacebookId(accessToken.getUserId());
                    facebookData.setFacebookToken(accessToken.getToken());
                    facebookData.setUsername(facebookName);
                    facebookData.setEmail(facebookEmail);
                    facebookData.setPictureUrl(pictureUrl);

                    BusProvider.getBus().post(new FacebookSuccess(facebookData));
                } catch (IllegalAccessException e) {
                    BusProvider.getBus().post(new FacebookFailure(R.string.login_error_no_facebook_email));
                } catch (JSONException e) {
                    Log.w("lorsanix.com", "Facebook profile parse error: " + e.getMessage());
                    BusProvider.getBus().post(new FacebookFailure(R.string.login_error_profile_invalid));
                }
            }
        });

        graphRequest.setParameters(parameters);
        // Runs asynchronously, and the result reaches callers only through the bus posts in
        // onCompleted.
        graphRequest.executeAsync();
    }

    /**
     * Static because it only clears the shared LoginManager session and touches no instance state.
     */
    public static void logout() {
        LoginManager.getInstance().logOut();
    }
}
