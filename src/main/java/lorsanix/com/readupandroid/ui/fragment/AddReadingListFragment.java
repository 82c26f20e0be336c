/*
 * Asks for a name and creates a reading list with it. The Add button rejects an empty name and
 * otherwise calls createReadingList. createReadingList shows a loading overlay and starts
 * ReadingListUtils.createReadingList as a Bolts Task. The continuation runs on the UI thread and
 * hides the overlay. On success it saves the list locally and posts a ReadingListCreated event on
 * the bus. It closes the dialog whether or not creation succeeded.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.events.ReadingListCreated;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.ReadingListUtils;
import lorsanix.com.readupandroid.util.Utils;

public class AddReadingListFragment extends DialogFragment {

    private View mLoadingLayout;

    /**
     * Takes no arguments; all input comes from the name field.
     */
    public static AddReadingListFragment newInstance() {
        return new AddReadingListFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_add_reading_list);

        final EditText name = (EditText) dialog.findViewById(R.id.fragment_add_reading_list_edit);
        Button cancelButton = (Button) dialog.findViewById(R.id.fragment_add_reading_list_btn_negative);
        Button addButton = (Button) dialog.findViewById(R.id.fragment_add_reading_list_btn_positive);
        mLoadingLayout = dialog.findViewById(R.id.loading_layout);

        name.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddReadingListFragment.this.dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty name is rejected; whitespace-only names go on to creation.
                if(name.getText() == null || name.getText().length() == 0) {
                    Utils.showToast(getContext(), R.string.add_reading_list_empty);
                } else {
                    createReadingList(name.getText().toString());
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void createReadingList(final String title) {

        // The overlay stays visible until the continuation hides it.
        mLoadingLayout.setVisibility(View.VISIBLE);

        // Task.UI_THREAD_EXECUTOR runs the continuation on the main thread, which the view and
        // toast calls inside it require.
        ReadingListUtils.createReadingList(title).continueWith(new Continuation<ReadingList, Void>() {
            @Override
            public Void then(Task<ReadingList> task) throws Exception {
                mLoadingLayout.setVisibility(View.GONE);
                // A null task, a faulted task or a null result all count as failure, and the title
                // is formatted into the failure message.
                if(task == null || task.isFaulted() || task.getResult() == null) {
                    Utils.showToast(getContext(), getContext().getString(R.string.add_reading_list_fail, title));
                } else {
                    // On success the created list is saved through DbUtils and then announced on
                    // the bus, with the list itself as the event payload.
                    DbUtils.ReadingListsAdapter.save(task.getResult());
                    BusProvider.getBus().post(new ReadingListCreated(task.getResult()));
                    Utils.showToast(getContext(), getContext().getString(R.string.add_reading_list_success, title));
                }

                // Dismissal follows both branches, so a failed creation also closes the dialog and
                // the user must reopen it to retry.
                dismiss();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
