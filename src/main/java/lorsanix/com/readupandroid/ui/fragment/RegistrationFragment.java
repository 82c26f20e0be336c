/*
 * Runs the sign-up screen inside LoginActivity. It fills a country spinner with device locales
 * that have a country and whose toString appears in a string-array resource, sorted by display
 * country. A picture button uses the base class's takePicture. On Register, the form is checked
 * (required fields, matching passwords, email format) before doRegistration calls
 * TokenHelper.registerReadUpUserAsync. A User result opens MainActivity and finishes the login
 * activity. An Integer result is shown as a string resource in a dialog.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import bolts.Continuation;
import bolts.Task;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.LoginActivity;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.adapter.CountriesAdapter;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BasePictureFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 *  This class is used to register a new User to the database and use the app right after this step.
 */
public class RegistrationFragment extends BasePictureFragment {

//--------------------------------
// FIELDS
//--------------------------------

    //Layout
    private ImageView mProfilePicture;
    /**
     * Covers the screen while the registration call is running. It is shown in doRegistration and
     * hidden in its continuation.
     */
    private View mLoadingView;
    /**
     * Set in onAttach; the LOGIN button uses it to switch pages.
     */
    private LoginActivity mLoginActivity;
    /**
     * Holds the filtered, sorted locales. Register reads the selected Locale from it by spinner
     * position.
     */
    private CountriesAdapter mCountriesAdapter;


//--------------------------------
// CONSTRUCTOR
//--------------------------------

    public RegistrationFragment(){}


    /**
     * Sets only the fragment UID argument; the screen needs no other input.
     */
    public static RegistrationFragment newInstance() {
        RegistrationFragment fragment = new RegistrationFragment();

        // Put args in the fragment
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.REGISTRATION_FRAGMENT_UID);
        fragment.setArguments(args);

        return fragment;
    }

//--------------------------------
// LIFECYCLE
//--------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Initialize parent activity
        try {
            // Attaching to any activity other than LoginActivity logs an error and throws
            // ClassCastException.
            mLoginActivity = (LoginActivity) context;
        } catch (Exception e) {
            Timber.e("This fragment must be instantiated by the LoginActivity only");
            throw new ClassCastException();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate layout
        View mainView = inflater.inflate(R.layout.fragment_registration, container, false);

        //Init view
        mLoadingView = mainView.findViewById(R.id.loading_layout);

        //Init spinner location - keep only the locales supported by the server
        final Spinner locationSpinner = (Spinner) mainView.findViewById(R.id.registration_location);
        // Entries are compared with Locale.toString, so they must use its language_COUNTRY form,
        // such as en_US.
        List<String> localesSupportedByServer = Arrays.asList(getResources().getStringArray(R.array.locale_array));
        Locale[] locales = Locale.getAvailableLocales();
        List<Locale> localesFiltered = new ArrayList<>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            // Language-only locales such as en have an empty display country and are dropped, as
            // are locales not listed in the resource.
            if (!TextUtils.isEmpty(country) && localesSupportedByServer.contains(locale.toString())) {
                localesFiltered.add(locale);
            }
        }

        // Sort the locales by country name
        Collections.sort(localesFiltered, new Comparator<Locale>() {
            @Override
            public int compare(final Locale lhs, final Locale rhs) {
                // PRIMARY strength ignores case and accent differences, so a name starting with Å
                // sorts among names starting with A. The collator follows the default locale.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(lhs.getDisplayCountry(), rhs.getDisplayCountry());
            }
        });
        mCountriesAdapter = new CountriesAdapter(getContext(), localesFiltered);
        locationSpinner.setAdapter(mCountriesAdapter);
        // Preselects the entry the adapter reports as the default locale.
        locationSpinner.setSelection(mCountriesAdapter.getPositionOfDefaultLocale());

        //Init profile picture
        mProfilePicture = (ImageView) mainView.findViewById(R.id.registration_profile_picture);
        mainView.findViewById(R.id.registration_choose_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // takePicture comes from BasePictureFragment, which receives this screen's
                // ImageView through getProfileImageView.
                takePicture();
            }
        });

        //Init 'LOGIN' button
        mainView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment's UID to the activity, which decides which page to show
                // next.
                mLoginActivity.onChangePage(Constants.REGISTRATION_FRAGMENT_UID);
            }
        });

        //Input View
        final EditText mUserName = (EditText) mainView.findViewById(R.id.registration_username);
        final EditText mUserEmail = (EditText) mainView.findViewById(R.id.registration_email);
        final EditText mFirstName = (EditText) mainView.findViewById(R.id.registration_first_name);
        final EditText mLastName = (EditText) mainView.findViewById(R.id.registration_last_name);
        final EditText mPassword = (EditText) mainView.findViewById(R.id.registration_password);
        final EditText mConfirmPassword = (EditText) mainView.findViewById(R.id.registration_confirm_password);

        //Init 'Register' button
        Button mRegisterBtn = (Button) mainView.findViewById(R.id.registration_button);
        // Checks run in order and stop at the first failure. Email, password, confirmation and
        // username are required, while first and last name may be empty.
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //All required fields must be filled
                if (mUserEmail.getText().toString().length() == 0 || mPassword.getText().toString().length() == 0
                        || mConfirmPassword.getText().toString().length() == 0|| mUserName.getText().toString().length() == 0) {
                    DialogFactory.showSimpleDialog(getContext(), R.string.register_error_fill_form_title, R.string.register_error_fill_form_text);

                    //Password match
                } else if (!mPassword.getText().toString().equals(mConfirmPassword.getText().toString())) {
                    // The password comparison is exact and case-sensitive.
                    DialogFactory.showSimpleDialog(getContext(), R.string.register_error_fill_form_title, R.string.login_error_password_match);

                    //check email format
                } else if (!TextUtils.isEmpty(mUserEmail.toString())
                        && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
                    // The email text must match Android's Patterns.EMAIL_ADDRESS.
                    DialogFactory.showSimpleDialog(getContext(), R.string.register_error_fill_form_title, R.string.register_error_email_bad);

                } else {
                    // The location sent is the selected Locale's toString, in the same
                    // language_COUNTRY form used for filtering.
                    doRegistration(mFirstName.getText().toString(), mLastName.getText().toString(),
                            mUserEmail.getText().toString(), mPassword.getText().toString(), mUserName.getText().toString(),
                            mCountriesAdapter.getItem(locationSpinner.getSelectedItemPosition()).toString());
                }
            }
        });

        return mainView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


//--------------------------------
// FUNCTIONS
//--------------------------------


    /**
     * Launch the registration process.
     */
    public void doRegistration(String firstName, String lastName, String email, String password, String username, String location) {


        //Test if internet
        boolean networkAvailable = Utils.isNetworkConnection();
        // When offline, a toast is shown and the loading view is never displayed.
        if(!networkAvailable){
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
            return;
        }

        //Show loading
        mLoadingView.setVisibility(View.VISIBLE);

        //Call to api to register the user
        TokenHelper.registerReadUpUserAsync(firstName, lastName,
                email, password, username, location, mProfilePicture.getDrawable()).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {

                // The task result is either a User on success or an Integer string resource id
                // describing an API error. Any other result leaves mUser null and errorResId 0.
                User mUser = task.getResult() instanceof User ? (User) task.getResult() : null;
                Integer errorResId = task.getResult() instanceof Integer ? (Integer) task.getResult() : 0;

                // The loading view is hidden before branching, so it is cleared for every outcome.
                mLoadingView.setVisibility(View.GONE);

                //Something went wrong
                if (task.isFaulted()) {
                    // A fault shows a generic toast and keeps the user on the form.
                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);

                    //Good everything went fine
                } else if(mUser != null) {

                    //Launch main activity
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    // Finishing the login activity removes it from the back stack, so Back from
                    // MainActivity does not return here.
                    getActivity().finish();

                    //Show the error message returned by the API
                }else {
                    // Reached when the result is not a User; the dialog text is the resource id
                    // returned by the API call.
                    DialogFactory.showSimpleDialog(getContext(), R.string.register_error_fill_form_title, errorResId);
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

//--------------------------------
// GETTERS & SETTERS
//--------------------------------

    @Override
    public ImageView getProfileImageView() {
        // Exposes the picture view to the base class. doRegistration passes its current drawable
        // as the profile picture.
        return mProfilePicture;
    }

    @Override
    public boolean updateUserWithNewPicture() {
        // Returns false, telling the base class not to update a user with the new picture from
        // this screen.
        return false;
    }
}
