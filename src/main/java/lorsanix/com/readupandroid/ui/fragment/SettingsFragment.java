/*
 * Settings screen that reads and writes reader and app options in the "ReadUpPreferences" shared
 * preferences. When its view is created, it writes a default for each missing key and shows the
 * stored values on the check boxes, the timeout spinner and the two font labels. It then wires
 * listeners that save each change at once through one shared editor. The font size and font type
 * pickers and the terms-of-use dialog share mDialog, so opening one dismisses the previous one and
 * onDetach dismisses whatever is left. Attach and detach are reported to the inherited
 * mStateCallback with the settings fragment id.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class SettingsFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * The one dialog currently owned by this screen; each show method dismisses it before
     * replacing it.
     */
    private Dialog mDialog;
    private SharedPreferences mPrefs;
    /**
     * Created once in onCreateView; every write here goes through it and is followed by apply.
     */
    private SharedPreferences.Editor mPrefsEditor;
    /**
     * Label showing the chosen font size; set from preferences at start and updated by the size
     * dialog.
     */
    private TextView mFontSizeTV;
    /**
     * Label showing the chosen font type; set from preferences at start and updated by the type
     * dialog.
     */
    private TextView mFontTypeTV;

    public static SettingsFragment newInstance()
    {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();

        args.putInt(Constants.FRAGMENT_UID, Constants.SETTINGS_FRAGMENT_UID);
        settingsFragment.setArguments(args);

        return settingsFragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Reports the attach to mStateCallback with the settings id; onDetach reports the matching
        // detach.
        mStateCallback.onFragmentAttached(Constants.SETTINGS_FRAGMENT_UID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters below: the two labels and the preferences must exist before the init
        // methods run, because initDefaultFontSettings writes to the labels and all three init
        // methods use mPrefs and mPrefsEditor.
        View mainView = inflater.inflate(R.layout.fragment_settings, container, false);

        mFontTypeTV = (TextView) mainView.findViewById(R.id.font_type_selected);
        mFontSizeTV = (TextView) mainView.findViewById(R.id.font_size_selected);

        // The single editor is reused for every write in this fragment.
        mPrefs = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();

        initDefaultFontSettings();
        initCheckableSettings(mainView);
        initFullscreenTimerSettings(mainView);

        mainView.findViewById(R.id.font_size_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFontSizeDialog();
            }
        });

        mainView.findViewById(R.id.font_style_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFontTypeDialog();
            }
        });

        mainView.findViewById(R.id.settings_terms_of_use).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showTermsOfUseDialog();
            }
        });

        // Feedback
        mainView.findViewById(R.id.settings_feedback).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openFeedBackPage();
            }
        });

        return mainView;
    }

    @Override
    public void onDetach()
    {
        // A font or terms dialog still showing goes with the screen.
        Utils.dismissDialog(mDialog);
        super.onDetach();
        // The detach is reported after the dialog is dismissed and after the superclass call.
        mStateCallback.onFragmentDetached(Constants.SETTINGS_FRAGMENT_UID);
    }

    @Override
    public void onClick(View v)
    {
        // Each check box stores its state under its own key. The click arrives after the box has
        // toggled, so isChecked is the new value: checking screen-on stores true under
        // "SettingsScreenOn".
        switch (v.getId())
        {
            case R.id.settings_screen_on:
                CheckBox c = (CheckBox) v;
                mPrefsEditor.putBoolean("SettingsScreenOn", c.isChecked());
                mPrefsEditor.apply();
                break;

            case R.id.settings_notifications:
                c = (CheckBox) v;
                mPrefsEditor.putBoolean("SettingsNotifications", c.isChecked());
                mPrefsEditor.apply();
                break;

            case R.id.settings_scroll_volume:
                c = (CheckBox) v;
                mPrefsEditor.putBoolean("SettingsVolumeScroll", c.isChecked());
                mPrefsEditor.apply();
                break;

            case R.id.settings_dark_mode:
                c = (CheckBox) v;
                mPrefsEditor.putBoolean("SettingsDarkMode", c.isChecked());
                mPrefsEditor.apply();
                break;

            case R.id.settings_chat_date_format:
                c = (CheckBox) v;
                mPrefsEditor.putBoolean("SettingsDateFormatLong", c.isChecked());
                mPrefsEditor.apply();
                break;

            default:
                // Only the five check boxes are registered with this listener; any other view only
                // logs a warning.
                Timber.w("Unrecognized clicked view");
        }
    }

    /**
     * Writes a default for every missing key so that other readers of these preferences find a
     * stored value. All defaults are true except dark mode, which is false. It then shows the
     * stored states and registers this fragment as the click listener.
     */
    private void initCheckableSettings(View mainView)
    {
        CheckBox screenOn = (CheckBox) mainView.findViewById(R.id.settings_screen_on);
        CheckBox notifications = (CheckBox) mainView.findViewById(R.id.settings_notifications);
        CheckBox volumeScroll = (CheckBox) mainView.findViewById(R.id.settings_scroll_volume);
        CheckBox darkMode = (CheckBox) mainView.findViewById(R.id.settings_dark_mode);
        CheckBox longDate = (CheckBox) mainView.findViewById(R.id.settings_chat_date_format);

        if(!mPrefs.contains("SettingsScreenOn"))
        {
            mPrefsEditor.putBoolean("SettingsScreenOn", true);
            mPrefsEditor.apply();
        }

        if(!mPrefs.contains("SettingsNotifications"))
        {
            mPrefsEditor.putBoolean("SettingsNotifications", true);
            mPrefsEditor.apply();
        }

        if(!mPrefs.contains("SettingsVolumeScroll"))
        {
            mPrefsEditor.putBoolean("SettingsVolumeScroll", true);
            mPrefsEditor.apply();
        }

        if(!mPrefs.contains("SettingsDarkMode"))
        {
            mPrefsEditor.putBoolean("SettingsDarkMode", false);
            mPrefsEditor.apply();
        }

        if(!mPrefs.contains("SettingsDateFormatLong"))
        {
            mPrefsEditor.putBoolean("SettingsDateFormatLong", true);
            mPrefsEditor.apply();
        }

        // The fallback values here match the defaults written above, so a box shows the same state
        // whether or not the key existed.
        screenOn.setChecked(mPrefs.getBoolean("SettingsScreenOn", true));
        notifications.setChecked(mPrefs.getBoolean("SettingsNotifications", true));
        volumeScroll.setChecked(mPrefs.getBoolean("SettingsVolumeScroll", true));
        darkMode.setChecked(mPrefs.getBoolean("SettingsDarkMode", false));
        longDate.setChecked(mPrefs.getBoolean("SettingsDateFormatLong", true));

        screenOn.setOnClickListener(this);
        notifications.setOnClickListener(this);
        volumeScroll.setOnClickListener(this);
        darkMode.setOnClickListener(this);
        longDate.setOnClickListener(this);
    }

    /**
     * Saves the spinner's selected index as the timeout preference and restores it. When nothing
     * is stored, index 2 is selected.
     */
    private void initFullscreenTimerSettings(View mainView)
    {
        final Spinner spinner = (Spinner) mainView.findViewById(R.id.settings_fullscreen_timer_values);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Restyles the view for the selected item. If the first child is missing or not a
                // TextView, the exception is logged and the preference is still saved.
                try
                {
                    final TextView selectedItem = (TextView) parent.getChildAt(0);
                    selectedItem.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary));
                    selectedItem.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                catch (Exception e)
                {
                    Timber.w("Could not set spinner item color");
                }

                // The stored value is the list index, not a duration, so reordering the spinner
                // entries changes what saved values mean.
                mPrefsEditor.putInt("ReaderFullscreenTimerTimeout", position);
                mPrefsEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        final int timeoutPosition = mPrefs.getInt("ReaderFullscreenTimerTimeout", 2);
        // The selection is posted so it is applied after the current layout pass. Applying it
        // fires onItemSelected, which saves the same index again and styles the item.
        spinner.post(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.setSelection(timeoutPosition, true);
            }
        });
    }

    /**
     * Writes "AppFontRoboto" and "Medium" when the stored strings are null or empty, then shows
     * the matching labels. An unrecognised stored value, for example a size of "Huge", shows the
     * default label but stays stored unchanged.
     */
    private void initDefaultFontSettings()
    {
        String fontType = mPrefs.getString("ReaderFontType", null);
        String fontSize = mPrefs.getString("ReaderFontSize", null);

        if (TextUtils.isEmpty(fontType))
        {
            mPrefsEditor.putString("ReaderFontType", "AppFontRoboto");
            mPrefsEditor.apply();
            fontType = "AppFontRoboto";
        }

        if (TextUtils.isEmpty(fontSize))
        {
            mPrefsEditor.putString("ReaderFontSize", "Medium");
            mPrefsEditor.apply();
            fontSize = "Medium";
        }

        switch (fontType)
        {
            case "AppFontCourier":
                mFontTypeTV.setText(R.string.settings_font_type_courier);
                break;

            case "AppFontTimes":
                mFontTypeTV.setText(R.string.settings_font_type_times);
                break;

            case "AppFontRoboto":
            default:
                mFontTypeTV.setText(R.string.settings_font_type_roboto);
        }

        switch (fontSize)
        {
            case "Small":
                mFontSizeTV.setText(getResources().getText(R.string.settings_font_size_small));
                break;

            case "Large":
                mFontSizeTV.setText(getResources().getText(R.string.settings_font_size_large));
                break;

            case "Medium":
            default:
                mFontSizeTV.setText(getResources().getText(R.string.settings_font_size_medium));
                break;
        }
    }

    /**
     * Each of the three options stores its size string, updates the label and closes the dialog;
     * cancelling leaves the preference as it was.
     */
    private void showFontSizeDialog()
    {
        Utils.dismissDialog(mDialog);
        mDialog = new Dialog(getContext(), R.style.MaterialDialogStyle);

        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(R.layout.dialog_font_size);

        final TextView smallFontSizeTextView = (TextView) mDialog.findViewById(R.id.small_font_size);
        final TextView mediumFontSizeTextView = (TextView) mDialog.findViewById(R.id.medium_font_size);
        final TextView largeFontSizeTextView = (TextView) mDialog.findViewById(R.id.large_font_size);

        smallFontSizeTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontSize", "Small");
                mPrefsEditor.apply();
                mFontSizeTV.setText(R.string.settings_font_size_small);
                Utils.dismissDialog(mDialog);
            }
        });

        mediumFontSizeTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontSize", "Medium");
                mPrefsEditor.apply();
                mFontSizeTV.setText(R.string.settings_font_size_medium);
                Utils.dismissDialog(mDialog);
            }
        });

        largeFontSizeTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontSize", "Large");
                mPrefsEditor.apply();
                mFontSizeTV.setText(R.string.settings_font_size_large);
                Utils.dismissDialog(mDialog);
            }
        });

        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();

    }

    /**
     * Each option is previewed in its own typeface, loaded from the app assets every time the
     * dialog opens. Picking an option stores its font key, updates the label and closes the
     * dialog.
     */
    private void showFontTypeDialog()
    {
        Utils.dismissDialog(mDialog);
        mDialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog.setContentView(R.layout.dialog_font_style);

        // Custom views and functionality
        final TextView courierFontStyleTextView = (TextView) mDialog.findViewById(R.id.courier_font_style);
        final TextView robotoFontStyleTextView = (TextView) mDialog.findViewById(R.id.roboto_font_style);
        final TextView timesNRFontStyleTextView = (TextView) mDialog.findViewById(R.id.times_font_style);

        Typeface typeCourier = Typeface.createFromAsset(getContext().getAssets(), "fonts/CourierNew/CourierNew.ttf");
        courierFontStyleTextView.setTypeface(typeCourier);
        Typeface typeRoboto = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto/Roboto.ttf");
        robotoFontStyleTextView.setTypeface(typeRoboto);
        Typeface typeTimes = Typeface.createFromAsset(getContext().getAssets(), "fonts/TimesNewRoman/TimesNewRoman.ttf");
        timesNRFontStyleTextView.setTypeface(typeTimes);


        courierFontStyleTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontType", "AppFontCourier");
                mPrefsEditor.apply();
                mFontTypeTV.setText(R.string.settings_font_type_courier);
                Utils.dismissDialog(mDialog);
            }
        });

        robotoFontStyleTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontType", "AppFontRoboto");
                mPrefsEditor.apply();
                mFontTypeTV.setText(R.string.settings_font_type_roboto);
                Utils.dismissDialog(mDialog);
            }
        });

        timesNRFontStyleTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPrefsEditor.putString("ReaderFontType", "AppFontTimes");
                mPrefsEditor.apply();
                mFontTypeTV.setText(R.string.settings_font_type_times);
                Utils.dismissDialog(mDialog);
            }
        });


        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Shows the bundled terms-of-use page in a web view dialog built by DialogFactory, held in
     * mDialog like the font dialogs.
     */
    private void showTermsOfUseDialog()
    {
        Utils.dismissDialog(mDialog);
        mDialog = DialogFactory.getWebViewDialog(getContext(), "file:///android_asset/html/TermsOfUse_20160209.html");

        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * Hands the feedback page address to the system as a view intent, so whichever app handles web
     * links opens it.
     */
    private void openFeedBackPage()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://feedback.example/"));
        startActivity(i);
    }

}
