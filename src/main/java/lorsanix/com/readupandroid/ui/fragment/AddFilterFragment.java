/*
 * Saves a given Filter under a name the user chooses. newInstance serialises the filter to JSON in
 * the arguments, and onAttach parses it back into mFilter. onAttach dismisses with an error toast
 * when the JSON is empty or malformed, and dismisses without a toast when the key is absent. The
 * Add button rejects an empty name or one already found by DbUtils.FiltersAdapter.get. Otherwise
 * it sets the name on mFilter, saves it and closes.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class AddFilterFragment extends DialogFragment {

    private static final String FILTER_KEY = "FilterKey";

    private Filter mFilter;

    /**
     * The filter travels as a Gson JSON string, so the Bundle needs no Parcelable. mFilter is a
     * new object parsed from that string, not the caller's instance.
     */
    public static AddFilterFragment newInstance(@NonNull Filter filter) {
        AddFilterFragment addFilterFragment =  new AddFilterFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_FILTER_UID);
        args.putString(FILTER_KEY, new Gson().toJson(filter));

        addFilterFragment.setArguments(args);

        return addFilterFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();

        // Without the filter key the fragment dismisses immediately, with no toast.
        if(args != null && args.containsKey(FILTER_KEY)) {

            String filter = args.getString(FILTER_KEY, "");

            if(filter == null || filter.isEmpty()) {
                Utils.showToast(activity, R.string.library_filter_save_error);
                this.dismiss();
            }

            // Malformed JSON throws JsonSyntaxException, which is logged and closes the dialog
            // with the save-error toast.
            try {
                this.mFilter = new Gson().fromJson(filter, Filter.class);
            } catch (JsonSyntaxException e) {
                Timber.e("Error parsing filter gson: " + e.getMessage());
                Utils.showToast(activity, R.string.library_filter_save_error);
                this.dismiss();
            }

        } else {
            this.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_add_filter);

        final EditText name = (EditText) dialog.findViewById(R.id.fragment_add_filter_input);
        Button cancelButton = (Button) dialog.findViewById(R.id.fragment_add_filter_btn_negative);
        Button addButton = (Button) dialog.findViewById(R.id.fragment_add_filter_btn_positive);

        // Focusing the name field and requesting a visible soft input opens the keyboard with the
        // dialog.
        name.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFilterFragment.this.dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a null or zero-length name is rejected; a name of spaces passes.
                if(name.getText() == null || name.getText().length() == 0) {
                    Utils.showToast(getContext(), R.string.library_filter_save_name_empty);
                } else {

                    String input = name.getText().toString();

                    // Names work as unique keys. If a stored filter already has this name, the
                    // save is refused and the dialog stays open so the user can choose another
                    // name.
                    Filter filter = DbUtils.FiltersAdapter.get(input);

                    if(filter != null) {
                        Utils.showToast(getContext(), R.string.library_filter_save_name_unique);
                    } else {
                        // The typed name is set on the deserialised filter before saving, so the
                        // stored filter carries it.
                        mFilter.setName(input);
                        DbUtils.FiltersAdapter.save(mFilter);

                        Utils.showToast(getContext(), R.string.library_filter_save_success);
                        AddFilterFragment.this.dismiss();
                    }
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
