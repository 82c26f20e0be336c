/*
 * Sends requests with an Authorization bearer header and renews the user token on a 401 reply.
 * doCall and doCallAsync send a prepared builder with the token from AppData; a 401 reply with a
 * JSON body, while online, makes them trade the stored OAuth id and secret for a new token, save
 * it on the CurrentUser record and in AppData, and resend the same builder once. Login, password
 * reset and registration instead chain Bolts tasks on a visitor token fetched in the background,
 * so each fails if that token cannot be read. Successful login and registration store the User in
 * the database and AppData.
 */
package lorsanix.com.readupandroid.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.enums.AccountType;
import lorsanix.com.readupandroid.preference.FacebookSharedPrefsHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.BitmapUtils;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

/**
 * Performs authenticated network calls, renewing the user token when it has expired
 */
public class TokenHelper {
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String HEADER_OAUTH_KEY = "Authorization";
    private static final String HEADER_OAUTH_VALUE_PREFIX = "Bearer ";
    /**
     * Only this status triggers token renewal; for example a 403 reply is handed back unchanged.
     */
    private static final int HTTP_CODE_EXPIRATION = 401;

    /**
     * Performs a call and returns the response with the new token already negociated
     */
    public static JsonObject doCall(Builders.Any.F initialRequestBuilder) throws ExecutionException, InterruptedException {
        // Blocks the calling thread until the reply and any retry have finished, so it belongs off
        // the UI thread.
        String token = AppData.getUserToken();
        Future<Response<JsonObject>> initialFuture = ((Builders.Any.B) initialRequestBuilder)
                .setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + token)
                .asJsonObject()
                .withResponse();
        Response<JsonObject> response = initialFuture.get();
        int code = response.getHeaders().code();
        JsonObject result = response.getResult();
        // Renewal needs all three conditions: a parsed JSON body, status 401 and a network
        // connection. A 401 without a parsed body comes back as null without renewal, and while
        // offline the 401 body itself is returned.
        if (result != null && code == HTTP_CODE_EXPIRATION && Utils.isNetworkConnection()) {
            result = getNewTokenAndRetry(initialRequestBuilder);
        }
        return result;
    }

    private static JsonObject getNewTokenAndRetry(Builders.Any.F initialRequestBuilder) throws ExecutionException, InterruptedException {
        CurrentUser currentUser = DbUtils.getAppUser();
        // Without a stored user there are no credentials to renew with: the caller gets an
        // IllegalArgumentException, as in the async path.
        if (currentUser == null) {
            throw new ExecutionException(new IllegalArgumentException("No current user"));
        }
        // The stored OAuth id and secret are exchanged at the token URL for a fresh access token,
        // in a blocking call.
        String currentUserOauthID = currentUser.getOauthID();
        String currentUserOauthSecret = currentUser.getOauthSecret();
        String url = UrlHelper.getOauthTokenUrl();
        JsonObject result = Ion.with(BaseApplication.getAppContext()).load(url)
                .setBodyParameters(UrlHelper.getUserTokenParams(currentUserOauthID, currentUserOauthSecret)).asJsonObject().get();
        // Without an access_token member no retry happens, and the caller receives the token
        // endpoint's own reply, or null, instead of the original 401 body.
        if (result != null && result.has(FIELD_ACCESS_TOKEN)) {
            String newToken = result.get(FIELD_ACCESS_TOKEN).getAsString();
            // The new token and the renewal time are saved on the stored user before the token is
            // set in AppData and on the request.
            currentUser.setUserToken(newToken);
            currentUser.setOauthTimestamp(System.currentTimeMillis());
            currentUser.save();
            AppData.setUserToken(newToken);
            ((Builders.Any.B) initialRequestBuilder).setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + newToken);
            // The same builder is sent a second time with the new header; this reply is returned
            // as-is with no further 401 check, so renewal is attempted at most once per call.
            result = initialRequestBuilder.asJsonObject().get();
        }
        return result;
    }


    /**
     * Performs a call and passes the response to the callback, with the new token already negociated
     */
    public static void doCallAsync(final Builders.Any.F initialRequestBuilder, final FutureCallback<JsonObject> initialFutureCallback) throws ExecutionException, InterruptedException {
        // Same flow as doCall but non-blocking: every branch, including failures, ends in one
        // onCompleted call on initialFutureCallback.
        String token = AppData.getUserToken();
        final Future<Response<JsonObject>> initialFuture = ((Builders.Any.B) initialRequestBuilder)
                .setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + token)
                .asJsonObject()
                .withResponse();
        initialFuture.setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> response) {
                // With no response there is no status to check, so only the exception is
                // forwarded.
                if (response == null) {
                    initialFutureCallback.onCompleted(e, null);
                } else {
                    int code = response.getHeaders().code();
                    JsonObject result = response.getResult();
                    // Same renewal rule as doCall; otherwise the original result and exception
                    // reach the caller unchanged.
                    if (result != null && code == HTTP_CODE_EXPIRATION && Utils.isNetworkConnection()) {
                        getNewTokenAndRetryAsync(initialRequestBuilder, initialFutureCallback);
                    } else {
                        initialFutureCallback.onCompleted(e, result);
                    }
                }
            }
        });
    }

    private static void getNewTokenAndRetryAsync(final Builders.Any.F initialRequestBuilder, final FutureCallback<JsonObject> initialFutureCallback) {
        final CurrentUser currentUser = DbUtils.getAppUser();
        // Mirrors the blocking path, but reports the missing user through the callback instead of
        // throwing.
        if (currentUser == null) {
            initialFutureCallback.onCompleted(new IllegalArgumentException("No current user"), null);
            return;
        }
        String currentUserOauthID = currentUser.getOauthID();
        String currentUserOauthSecret = currentUser.getOauthSecret();
        String url = UrlHelper.getOauthTokenUrl();
        Ion.with(BaseApplication.getAppContext()).load(url)
                .setBodyParameters(UrlHelper.getUserTokenParams(currentUserOauthID, currentUserOauthSecret)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The exception is checked here as well, so a failed token request forwards its
                // error together with whatever result came with it.
                if (e == null && result != null && result.has(FIELD_ACCESS_TOKEN)) {
                    String newToken = result.get(FIELD_ACCESS_TOKEN).getAsString();
                    currentUser.setUserToken(newToken);
                    currentUser.setOauthTimestamp(System.currentTimeMillis());
                    currentUser.save();
                    AppData.setUserToken(result.get(FIELD_ACCESS_TOKEN).getAsString());
                    ((Builders.Any.B) initialRequestBuilder).setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + newToken);
                    // The retry reports to the caller's own callback, so its reply goes straight
                    // through without another 401 check and renewal happens at most once.
                    initialRequestBuilder.asJsonObject().setCallback(initialFutureCallback);
                } else {
                    initialFutureCallback.onCompleted(e, result);
                }
            }
        });
    }

    /**
     * Fetches a visitor token in background
     *
     * @return the visitor token
     */
    private static Task<String> doVisitorTokenAsync() {
        // Runs on a Bolts background executor with a blocking Ion get. If the reply has no
        // access_token, Gson's get returns null and getAsString throws, so the task faults and the
        // onSuccessTask steps in the callers below are skipped, passing that error on.
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String url = UrlHelper.getOauthTokenUrl();
                return Ion.with(BaseApplication.getAppContext()).load(url)
                        .setBodyParameters(UrlHelper.getVisitorTokenParams()).asJsonObject().get().get(FIELD_ACCESS_TOKEN).getAsString();
            }
        });
    }

    /**
     * Logs a user via network and return the user a login response
     *
     * @return an {@link User} or an int resource id describing the error
     */
    public static Task<Object> logUserAsync(final String username, final String password) {
        return doVisitorTokenAsync().onSuccessTask(new Continuation<String, Task<Object>>() {
            @Override
            public Task<Object> then(Task<String> task) throws Exception {
                final String visitorToken = task.getResult();
                return Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        String url = UrlHelper.getLoginUrl();
                        JsonObject result = Ion.with(BaseApplication.getAppContext()).load(url).setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + visitorToken)
                                .setBodyParameter("login", username)
                                .setBodyParameter("password", password).asJsonObject().get();
                        Object o;
                        User user = ApiParser.parseUser(result);
                        // Failure is mapped from the reply's code member to a string resource: 401
                        // gives login_error_disabled, 404 login_error_inexistent, anything else
                        // login_error_form. The task's result is therefore either a User or an
                        // Integer, and callers must tell them apart by type.
                        if (user == null) {
                            if (result.get("code").getAsInt() == 401) {
                                o = R.string.login_error_disabled;
                            } else if (result.get("code").getAsInt() == 404) {
                                o = R.string.login_error_inexistent;
                            } else {
                                o = R.string.login_error_form;
                            }
                        } else {
                            o = user;
                            // On success the user is saved in the database and set as the current
                            // user before the task completes.
                            DbUtils.saveAppUser(user);
                            AppData.setCurrentUser(user);
                        }
                        return o;
                    }
                });
            }
        });
    }

    public static Task<Integer> launchForgotPasswordAsync(final String email) {
        return doVisitorTokenAsync().onSuccessTask(new Continuation<String, Task<Integer>>() {
            @Override
            public Task<Integer> then(Task<String> task) throws Exception {
                final String visitorToken = task.getResult();
                return Task.callInBackground(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        String url = UrlHelper.getUserForgotPasswordUrl();
                        JsonObject result = Ion.with(BaseApplication.getAppContext()).load(url).setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + visitorToken)
                                .setBodyParameter("email", email).asJsonObject().get();
                        // The value is read from the JSON body's code member; the HTTP status of
                        // the response is not inspected.
                        return result.get("code").getAsInt();
                    }
                });
            }
        });
    }

    public static Task<Object> registerFacebookUserAsync(Context context, String facebookId, String email, String username, Bitmap userBitmapPicture) {
        Drawable userPicture = null;
        // A null bitmap leaves userPicture null, so getJsonObjectToSendAsync sends no
        // picture_file.
        if (userBitmapPicture != null) {
            userPicture = new BitmapDrawable(context.getResources(), userBitmapPicture);
        }
        // Names are sent empty and the password is a random UUID string; on success registerAsync
        // saves this UUID with the Facebook id through FacebookSharedPrefsHelper.
        return registerAsync(AccountType.FACEBOOK,
                "","", email, UUID.randomUUID().toString(),username, Locale.getDefault().toString(),facebookId,userPicture);
    }

    public static Task<Object> registerReadUpUserAsync(String firstName, String lastName, String email, String password, String username, String locale, Drawable userPicture) {
        // The empty Facebook id is never sent, because getJsonObjectToSendAsync adds facebookUid
        // only for Facebook accounts.
        return registerAsync(AccountType.READ_UP,
                 firstName,  lastName,  email,  password, username,
                 locale,  "", userPicture);
    }

    /**
     * Registers a user with the given account type
     *
     * @return an Object which can be an {@link User} if registration was successful or a description of the error if any
     */
    public static Task<Object> registerAsync(final AccountType accountType, final String firstName, final String lastName, final String email, final String password, final String username, final String locale, final String facebookId, final Drawable userPicture) {
        // Capture carries the visitor token from the first continuation to the request in the
        // second, since the anonymous classes can only reference final variables. Its empty
        // initial value is always replaced before it is read, because the second step runs only
        // after the first has succeeded.
        final Capture<String> visitorToken = new Capture<>("");
        // Three steps run in order: fetch the visitor token, build the JSON body in the
        // background, then post it. A failure in any step faults the returned task and skips the
        // later steps.
        return doVisitorTokenAsync().onSuccessTask(new Continuation<String, Task<JsonObject>>() {
            @Override
            public Task<JsonObject> then(Task<String> visitorTokenString) throws Exception {
                visitorToken.set(visitorTokenString.getResult());
                return getJsonObjectToSendAsync(accountType, firstName, lastName, email, password, username, locale, facebookId, userPicture);
            }
        }).onSuccessTask(new Continuation<JsonObject, Task<Object>>() {
            @Override
            public Task<Object> then(Task<JsonObject> jsonObjectToSend) throws Exception {
                final JsonObject jsonObject = jsonObjectToSend.getResult();
                return Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        String url = UrlHelper.getUserUrl();
                        JsonObject result = Ion
                                .with(BaseApplication.getAppContext())
                                .load(url)
                                .setHeader(HEADER_OAUTH_KEY, HEADER_OAUTH_VALUE_PREFIX + visitorToken.get())
                                .setJsonObjectBody(jsonObject)
                                .asJsonObject()
                                .get();
                        Object o;
                        User user = ApiParser.parseUser(result);
                        // Without a parsed user, Facebook sign-ups report
                        // facebook_no_multi_device_support whatever the reply says, while other
                        // accounts get what parseErrorAfterPostUser extracts from it.
                        if (user == null) {
                            if (accountType == AccountType.FACEBOOK) {
                                o = R.string.facebook_no_multi_device_support;
                            } else {
                                o = ApiParser.parseErrorAfterPostUser(result);
                            }
                        } else {
                            o = user;
                            DbUtils.saveAppUser(user);
                            AppData.setCurrentUser(user);
                            // For Facebook accounts the id and the generated UUID password are
                            // saved only after the server has returned a parsable user.
                            if (accountType == AccountType.FACEBOOK) {
                                FacebookSharedPrefsHelper.saveFacebookData(BaseApplication.getAppContext(), facebookId, password);
                            }

                        }
                        return o;
                    }
                });
            }
        });

    }

    private static Task<JsonObject> getJsonObjectToSendAsync(final AccountType accountType, final String firstName, final String lastName, final String email, final String password, final String username, final String locale, final String facebookUid, final Drawable userPicture) {
        return Task.callInBackground(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                // Built on a background thread, so encoding the picture to Base64 does not run on
                // the caller's thread.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("email", email);
                jsonObject.addProperty("plainPassword", password);
                jsonObject.addProperty("firstname", firstName);
                jsonObject.addProperty("lastname", lastName);
                jsonObject.addProperty("locale", locale);
                // Short standard-time name of the device zone, for example CET for a Central
                // European zone even in summer, since daylight is passed as false.
                jsonObject.addProperty("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                if (accountType == AccountType.FACEBOOK) {
                    jsonObject.addProperty("facebookUid", facebookUid);
                }
                jsonObject.addProperty("account_type", accountType.getValue());
                if (userPicture != null) {
                    jsonObject.addProperty("picture_file", BitmapUtils.drawableToBase64String(userPicture));
                }
                return jsonObject;
            }
        });
    }
}
