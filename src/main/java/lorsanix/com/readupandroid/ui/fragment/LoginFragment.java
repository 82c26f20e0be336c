/*
 * Drives the login screen: username and password login, Facebook sign-in, a forgot-password
 * dialog, and a button that asks the host activity to change page. The host must implement
 * PageChanger, which onAttach checks. Both network actions show mLoadingView, run a TokenHelper
 * task and handle its result in a continuation on the UI thread. A successful login starts
 * MainActivity and finishes the current activity. Facebook results arrive through onActivityResult
 * and are forwarded to the FacebookLogin created when its button was tapped.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.provider.auth.facebook.FacebookLogin;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.interfaces.PageChanger;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private View mLoadingView;
    private EditText mLoginUsername;
    private EditText mLoginPassword;
    private FacebookLogin mFacebookLogin;
    /**
     * The host activity, cast in onAttach and used to switch pages.
     */
    private PageChanger mCallback;
    /**
     * Forgot-password dialog, kept so that an open one is dismissed before a new one is built.
     */
    private Dialog mDialog;

    public static LoginFragment newInstance() {
        LoginFragment loginFragment = new LoginFragment();

        Bundle bundle = new Bundle();
        // The uid travels in the arguments bundle under Constants.FRAGMENT_UID.
        bundle.putInt(Constants.FRAGMENT_UID, Constants.LOGIN_FRAGMENT_UID);
        loginFragment.setArguments(bundle);

        return loginFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement PageChanger, attach fails with a ClassCastException
            // after the activity's class name is logged.
            mCallback = (PageChanger) context;
        } catch (Exception e) {
            Timber.e(getActivity().getClass().getSimpleName() + " must implement " + PageChanger.class.getSimpleName());
            throw new ClassCastException();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mFacebookLogin stays null until the Facebook button is tapped, so any result arriving
        // before then is dropped.
        if (mFacebookLogin != null) {
            mFacebookLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are bound here, after inflation. doLogin and doForgotPassword show
        // mLoadingView, so they depend on this having run.
        mLoadingView = view.findViewById(R.id.loading_layout);
        mLoginUsername = (EditText) view.findViewById(R.id.login_username);
        mLoginPassword = (EditText) view.findViewById(R.id.login_password);

        View loginGoogle = view.findViewById(R.id.login_google_btn);
        loginGoogle.setOnClickListener(this);

        View loginFacebook = view.findViewById(R.id.login_facebook_button);
        loginFacebook.setOnClickListener(this);

        View loginForgotten = view.findViewById(R.id.login_forgotten_button);
        loginForgotten.setOnClickListener(this);

        View registrationButton = view.findViewById(R.id.login_registration_btn);
        registrationButton.setOnClickListener(this);

        View loginUsernameButton = view.findViewById(R.id.login_button);
        loginUsernameButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_registration_btn:
                // Asks the host to change page, passing this fragment's own uid.
                mCallback.onChangePage(Constants.LOGIN_FRAGMENT_UID);
                break;
            case R.id.login_button:
                doLogin(mLoginUsername.getText().toString(), mLoginPassword.getText().toString());
                break;
            case R.id.login_facebook_button:
                // Each tap creates a new FacebookLogin, which replaces the one onActivityResult
                // forwards results to.
                mFacebookLogin = new FacebookLogin(getContext());
                mFacebookLogin.authenticate(getContext());
                break;
            case R.id.login_forgotten_button:
                showForgotPassword();
                break;
            default:
                break;
        }
    }

    private void showForgotPassword() {
        // Closes any earlier dialog before mDialog is replaced.
        Utils.dismissDialog(mDialog);

        mDialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_edit);

        final EditText email = (EditText) mDialog.findViewById(R.id.dialog_edit_input);
        final Button positive = (Button) mDialog.findViewById(R.id.dialog_edit_btn_positive);
        Button negative = (Button) mDialog.findViewById(R.id.dialog_edit_btn_negative);

        View title = mDialog.findViewById(R.id.dialog_edit_title);
        title.setVisibility(View.GONE);

        email.setHint(R.string.register_email);
        // Asks for an email keyboard layout in the single input field.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.dismissDialog(mDialog);
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty email keeps the dialog open and shows a toast naming the field.
                // Otherwise the request starts and the dialog closes.
                if (TextUtils.isEmpty(email.getText())) {
                    Utils.showToast(getContext(),
                            getString(R.string.field_empty, getString(R.string.register_email)));
                } else {
                    Utils.hideSoftKeyboard(getContext(), email);

                    doForgotPassword(email.getText().toString());
                    Utils.dismissDialog(mDialog);
                }
            }
        });

        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    public void doLogin(String username, String password) {
        // Empty fields or no network stop the login before any request is made or any loading view
        // is shown.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            DialogFactory.showSimpleDialog(
                    getContext(), R.string.login_error_title, R.string.login_error_fill);

        } else if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);

        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            Utils.hideSoftKeyboard(getContext(), mLoginPassword);

            // The task result is either a User on success or an Integer string resource naming the
            // error. Task.UI_THREAD_EXECUTOR runs this continuation on the UI thread, so views can
            // be touched.
            TokenHelper.logUserAsync(username, password).continueWith(new Continuation<Object, Void>() {
                @Override
                public Void then(Task<Object> task) throws Exception {
                    // The user may have left the screen before the login answered.
                    if (!isAdded()) {
                        return null;
                    }
                    User user = (task.getResult() instanceof User) ? (User) task.getResult() : null;
                    Integer errorResId =
                            (task.getResult() instanceof Integer) ? (Integer) task.getResult() : 0;

                    mLoadingView.setVisibility(View.GONE);

                    // A faulted task takes precedence over any result. A User opens MainActivity
                    // and finishes this activity. Anything else shows errorResId in a dialog.
                    if (task.isFaulted()) {
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);

                    } else if (user != null) {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();

                    } else {
                        DialogFactory.showSimpleDialog(
                                getContext(), R.string.login_error_title, errorResId);
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public void doForgotPassword(String email) {
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);

        } else {
            mLoadingView.setVisibility(View.VISIBLE);

            // The task yields the server's status code, handled on the UI thread like the login
            // result.
            TokenHelper.launchForgotPasswordAsync(email).continueWith(new Continuation<Integer, Void>() {
                @Override
                public Void then(Task<Integer> task) throws Exception {
                    Integer serverErrorCode = task.getResult();
                    mLoadingView.setVisibility(View.GONE);

                    // Only a task that finished normally with code 200 counts as success.
                    if (task.isFaulted() || serverErrorCode != 200) {
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else {
                        Utils.showToast(BaseApplication.getAppContext(), R.string.login_forgotten_success);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public View getLoadingView() {
        return mLoadingView;
    }
}
