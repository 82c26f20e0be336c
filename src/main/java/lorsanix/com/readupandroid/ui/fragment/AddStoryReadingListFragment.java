/*
 * Shows a dialog where the user types or picks a reading-list title, then adds one or more stories
 * to that list. Each factory method packs story ids into the arguments bundle, either under one
 * key or as numbered keys with a count, and onAttach unpacks them into mStoryIds. The add button
 * in onCreateDialog passes the typed title to addStories, which takes one of two paths. It either
 * creates the list first and then adds the stories by chaining Bolts tasks, or it looks up an
 * existing list by title. Both paths start the sync service and dismiss the dialog on success.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.events.ReadingListCreated;
import lorsanix.com.readupandroid.model.events.UpdateUserInfoEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.ReadingListUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class AddStoryReadingListFragment extends DialogFragment {

    /**
     * This key holds the id when there is only one story. It is also the prefix of the numbered
     * keys in the multi-story form, e.g. "StoryId0", "StoryId1".
     */
    private static final String STORY_ID_KEY = "StoryId";
    /**
     * Key for how many numbered story-id entries the bundle carries.
     */
    private static final String STORY_ID_COUNT = "StoryIdCount";
    /**
     * Filled in onAttach. Both add flows send the whole list, and its size picks the singular or
     * plural success message.
     */
    private List<String> mStoryIds = new ArrayList<>();
    /**
     * Overlay shown while addStories runs. It is assigned in onCreateDialog, so addStories depends
     * on the dialog already being built.
     */
    private View mLoadingLayout;

    /**
     * Creates and returns new dialog fragment for adding story to reading list
     * with bundle containing passed string id
     *
     * @return AddStoryReadingListFragment
     */
    public static AddStoryReadingListFragment newInstance(String storyId) {
        AddStoryReadingListFragment addStoryReadingListFragment = new AddStoryReadingListFragment();

        Bundle args = new Bundle();
        // Tags the bundle with this dialog's identifier constant, alongside the story data.
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_STORY_READING_LIST_UID);
        args.putString(STORY_ID_KEY, storyId);
        addStoryReadingListFragment.setArguments(args);
        return addStoryReadingListFragment;
    }

    /**
     * Creates and returns new dialog fragment for adding stories to reading list
     * with bundle containing list of passed string ids
     *
     * @return AddStoryReadingListFragment
     */
    public static AddStoryReadingListFragment newInstance(List<Story> stories) {
        AddStoryReadingListFragment addStoryReadingListFragment = new AddStoryReadingListFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_STORY_READING_LIST_UID);
        // count only advances for stories with a non-empty id, so the keys stay contiguous. For
        // example, stories [a, null, c] give StoryId0=a, StoryId1=c and StoryIdCount=2.
        int count = 0;
        for (Story story : stories) {
            if (story != null && !TextUtils.isEmpty(story.getId())) {
                args.putString(STORY_ID_KEY + count, story.getId());
                count++;
            }
        }
        args.putInt(STORY_ID_COUNT, count);
        addStoryReadingListFragment.setArguments(args);
        return addStoryReadingListFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Bundle args = getArguments();
        // The bare single-id key is checked first. The list factory never writes that bare key, so
        // the two argument forms do not overlap.
        if (args != null && args.containsKey(STORY_ID_KEY)) {
            String id = args.getString(STORY_ID_KEY, "");
            if (id == null || id.isEmpty()) {
                Utils.showToast(context, R.string.reading_lists_error_story);
                AddStoryReadingListFragment.this.dismiss();
            }
            mStoryIds.add(id);
        } else if (args != null && args.containsKey(STORY_ID_COUNT)) {
            // A missing count reads as 0, which is treated the same as an explicit empty list.
            int count = args.getInt(STORY_ID_COUNT, 0);
            if (count <= 0) {
                AddStoryReadingListFragment.this.dismiss();
            }

            // Reads numbered keys only up to count. Missing or empty entries are skipped rather
            // than failing the whole dialog.
            for (int i = 0; i < count; i++) {
                if (args.containsKey(STORY_ID_KEY + i)) {
                    String id = args.getString(STORY_ID_KEY + i, "");
                    if (!TextUtils.isEmpty(id)) {
                        mStoryIds.add(id);
                    }
                }
            }

            // The failure decision is based on the ids actually collected, not on the stored
            // count.
            if (mStoryIds.isEmpty()) {
                Utils.showToast(context, R.string.reading_lists_error_stories);
                Timber.e("No valid story ids received");
                AddStoryReadingListFragment.this.dismiss();
            }
        } else {
            // No recognised argument form was found, so there is nothing to add.
            AddStoryReadingListFragment.this.dismiss();
        }
    }

    /**
     * Setup and return dialog
     *
     * @param savedInstanceState
     * @return Dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_add_story_reading_list);

        final AutoCompleteTextView readingListInput = (AutoCompleteTextView) dialog.findViewById(R.id.fragment_add_story_input);
        Button cancelButton = (Button) dialog.findViewById(R.id.fragment_add_story_btn_negative);
        Button addButton = (Button) dialog.findViewById(R.id.fragment_add_story_btn_positive);
        mLoadingLayout = dialog.findViewById(R.id.loading_layout);

        readingListInput.requestFocus();
        // Keeps the soft keyboard shown so the title can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Titles of all stored reading lists feed the autocomplete, with null and duplicate titles
        // dropped. The same list later decides whether the typed title names an existing list.
        List<ReadingList> readingLists = DbUtils.ReadingListsAdapter.getAll();
        final List<String> readingListValues = new ArrayList<>();
        if (readingLists != null && !readingLists.isEmpty()) {
            for (ReadingList readingList : readingLists) {
                if (readingList.getTitle() != null && !readingListValues.contains(readingList.getTitle())) {
                    readingListValues.add(readingList.getTitle());
                }
            }

            // Create adapter to allow selection of existing reading list
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(),
                    R.layout.list_item_simple,
                    readingListValues.toArray(new String[readingListValues.size()])
            );
            // When no lists are stored, no adapter is set and the field is plain free text.
            readingListInput.setAdapter(adapter);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Handle validation and adding story to reading list
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!TextUtils.isEmpty(readingListInput.getText())) {
                    String input = readingListInput.getText().toString();
                    // The match is exact and case-sensitive. Typing "Later" when only "later" is
                    // stored takes the create-new path.
                    boolean exists = readingListValues.contains(input);
                    addStories(input, exists);
                } else {
                    Utils.showToast(getContext(), R.string.add_reading_list_empty);
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Adds stories to existing reading list or creates new reading list and adds stories
     * corresponding to passed title
     *
     * @param title    String
     * @param existing boolean
     */
    private void addStories(final String title, boolean existing) {

        // The overlay stays visible until the dialog is dismissed; no branch hides it again.
        mLoadingLayout.setVisibility(View.VISIBLE);

        // For a new title the list is created first. continueWithTask makes the add call wait
        // until the created list and its id exist. The final continueWith runs on the UI thread so
        // it can show toasts and dismiss.
        if (!existing) {
            // Create reading list with story and add result to db / general storage
            ReadingListUtils.createReadingList(title).continueWithTask(new Continuation<ReadingList, Task<Void>>() {
                @Override
                public Task<Void> then(Task<ReadingList> task) throws Exception {
                    // If failed to create reading list throw error
                    if (task == null || task.isFaulted() || task.getResult() == null) {
                        // A faulted or empty creation result stops here. This continuation has no
                        // explicit executor, so the toast is posted to the UI thread. Throwing
                        // faults the chained task, which sends the last step into its failure
                        // branch.
                        Timber.w("Failed to create reading list");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.showToast(getContext(), getContext().getString(R.string.add_reading_list_fail, title));
                            }
                        });
                        throw new RuntimeException();
                    }

                    ReadingList readingList = task.getResult();
                    // Saves the new list locally and appends it to the current user's reading
                    // lists, so both the stored data and the user object include it.
                    DbUtils.ReadingListsAdapter.save(readingList);

                    List<ReadingList> userReadingLists = AppData.getCurrentUser().getReadingLists();
                    // A user with no lists yet starts from an empty list, so the new one becomes
                    // the first entry.
                    if (userReadingLists == null) {
                        userReadingLists = new ArrayList<>();
                    }
                    userReadingLists.add(readingList);
                    AppData.getCurrentUser().setReadingLists(userReadingLists);

                    // Update UI and view data
                    BusProvider.getBus().post(new ReadingListCreated(readingList));
                    // ReadingListCreated carries the new list, and both events go out on the
                    // shared bus to its subscribers.
                    BusProvider.getBus().post(new UpdateUserInfoEvent());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(getContext(), getContext().getString(R.string.add_reading_list_success, title));
                        }
                    });

                    // Make call to add stories to reading list with newly created id
                    return ReadingListUtils.addStoriesToReadingList(readingList.getId(), mStoryIds);
                }
            }).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // A fault can arrive either from the exception thrown above or from a failed
                    // add call. A creation failure therefore shows both the creation toast and
                    // this API error toast.
                    if (task.isFaulted()) {
                        Timber.w("Failed to add stories to reading list");
                        Utils.showToast(getContext(), R.string.error_api_call);
                        dismiss();
                    } else {
                        // On success the sync service starts and the message is chosen by id
                        // count. For example, two ids give reading_list_stories_added and one id
                        // gives reading_list_story_added.
                        getActivity().startService(new Intent(getContext(), StoriesSyncService.class));
                        Utils.showToast(getContext(), mStoryIds.size() > 1 ?
                                R.string.reading_list_stories_added : R.string.reading_list_story_added
                        );
                        dismiss();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        } else {
            // Get reading list from title and call to add story provided appropriate validation passes
            ReadingList readingList = DbUtils.ReadingListsAdapter.getByTitle(title);

            // The existing-title path reads the list by title from the database. A missing list or
            // an empty id is reported as an API error before any add call is made.
            if (readingList == null || TextUtils.isEmpty(readingList.getId())) {
                Utils.showToast(getContext(), R.string.error_api_call);
                dismiss();
            } else {
                ReadingListUtils.addStoriesToReadingList(readingList.getId(), mStoryIds)
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                // On failure this path dismisses without showing a toast, unlike
                                // the create path.
                                if (task.isFaulted()) {
                                    dismiss();
                                } else {
                                    getActivity().startService(new Intent(getContext(), StoriesSyncService.class));
                                    Utils.showToast(getContext(), mStoryIds.size() > 1 ?
                                            R.string.reading_list_stories_added : R.string.reading_list_story_added
                                    );
                                    dismiss();
                                }
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            }
        }
    }
}
