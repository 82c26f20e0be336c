/*
 * Shows and edits the username, first name, last name and email of a profile user supplied by the
 * host activity through UserDataListener. First name, last name and email are locked when the
 * profile does not belong to the current user. save sends the field values as a PUT from a
 * background task, stores the returned user in the database on success, and reports the outcome on
 * the UI thread with a toast and, on success, onUserUpdated. The host activity must implement
 * UserDataListener, which onAttach enforces.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.fragment.interfaces.UserDataListener;
import lorsanix.com.readupandroid.ui.view.EditTextView;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;
import lorsanix.com.readupandroid.util.ViewUtils;

public class UserAboutFragment extends Fragment {

    // Views
    private EditTextView mUsername, mFirstName, mLastName, mEmail;

    /**
     * Host activity; supplies the profile user and whether it is the current user, and receives
     * onUserUpdated.
     */
    private UserDataListener mUserDataListener;

    public static UserAboutFragment newInstance() {
        return new UserAboutFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mUserDataListener = (UserDataListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host class and the interface it lacks.
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + UserDataListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViews(view);
        // getViews must run first, since setRights and refreshViews both use the view fields it
        // fills.
        setRights();
        // Refresh views
        refreshViews();
    }

    private void getViews(View view) {
        mUsername = (EditTextView) view.findViewById(R.id.about_username);
        mFirstName = (EditTextView) view.findViewById(R.id.about_firstname);
        mLastName = (EditTextView) view.findViewById(R.id.about_lastname);
        mEmail = (EditTextView) view.findViewById(R.id.about_email);
    }

    private void setRights() {
        // The username field is not touched here; only the other three are locked and have their
        // icons hidden.
        boolean locked = !mUserDataListener.isCurrentUser();
        mFirstName.setLocked(locked);
        mLastName.setLocked(locked);
        mEmail.setLocked(locked);
        if (locked) {
            mFirstName.clearAndHideIcons();
            mLastName.clearAndHideIcons();
            mEmail.clearAndHideIcons();
        }
    }

    private void refreshViews() {
        // Each field reads the profile user again from the listener, so the host's latest user is
        // shown.
        ViewUtils.setTextSafe(mUsername, mUserDataListener.getProfileUser().getUsername());
        ViewUtils.setTextSafe(mFirstName, mUserDataListener.getProfileUser().getFirstName());
        ViewUtils.setTextSafe(mLastName, mUserDataListener.getProfileUser().getLastName());
        ViewUtils.setTextSafe(mEmail, mUserDataListener.getProfileUser().getEmail());
    }

    public void save() {
        apiCallToUpdateUser();
    }

    /**
     * Begin call to update user in api
     */
    private void apiCallToUpdateUser() {
        boolean hasNetwork = Utils.isNetworkConnection();
        if (!hasNetwork) {
            Toast.makeText(getContext(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
        } else {
            // The continuation runs on the UI thread because it shows toasts and calls the
            // listener.
            updateUserAsync().continueWith(new Continuation<String, Void>() {
                @Override
                public Void then(Task<String> task) throws Exception {
                    // The task yields null or an empty string on success and an error message
                    // otherwise; a fault is checked before the message.
                    String errorMsg = task.getResult();
                    if (task.isFaulted()) {
                        Toast.makeText(getContext(), R.string.error_api_call, Toast.LENGTH_SHORT).show();
                    } else if (!TextUtils.isEmpty(errorMsg)) {
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        mUserDataListener.onUserUpdated();
                        Toast.makeText(getContext(), R.string.profile_updated_success, Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Update user in api and database
     */
    public Task<String> updateUserAsync() {
        // Runs on a background thread, so the blocking doCall below does not stall the UI; returns
        // null on success or an error text.
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JsonObject jsonBody = getJsonObjectWithFields();
                if (jsonBody == null) {
                    // An empty username sends no request and returns a "field empty" message built
                    // with the username label.
                    return getString(R.string.field_empty, getString(R.string.about_username));
                }
                // Make api call
                String url = UrlHelper.getUserUrl(mUserDataListener.getProfileUser().getId());
                // Blocking call; the result is the server's JSON response to the PUT.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("PUT", url)
                        .setJsonObjectBody(jsonBody));
                // An empty error means success, and only then is the response parsed as a user and
                // saved locally.
                String errorMsg = ApiParser.parseErrorAfterPutUser(result);
                if (TextUtils.isEmpty(errorMsg)) {
                    // Else parse and save user
                    User user = ApiParser.parseUser(result);
                    DbUtils.saveAppUser(user);
                    return null;
                } else {
                    return errorMsg;
                }
            }
        });
    }

    /**
     * Get json object containing user info for update
     * @return {@link JsonObject} if all values are valid or null if username not filled in
     */
    private JsonObject getJsonObjectWithFields() {
        JsonObject json = new JsonObject();
        String userNameValue = mUsername.getText();
        if (TextUtils.isEmpty(userNameValue)) {
            json = null;
        } else {
            // Keys are "username", "firstname", "lastname" and "email"; the last three are sent
            // even when empty.
            json.addProperty("username", userNameValue);
            json.addProperty("firstname", mFirstName.getText());
            json.addProperty("lastname", mLastName.getText());
            json.addProperty("email", mEmail.getText());
        }
        return json;
    }

    public static String getTitleForTab(Context context) {
        return context.getString(R.string.user_tab_about);
    }
}
