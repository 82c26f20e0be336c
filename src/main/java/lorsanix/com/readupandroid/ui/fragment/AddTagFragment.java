/*
 * Shows a dialog that attaches a typed or picked tag value to one or more stories. Story ids
 * arrive through the arguments bundle, either as one id or as numbered keys plus a count, and
 * onAttach collects them into mStoryIds. onCreateDialog loads the stored tag values as
 * autocomplete suggestions. On add, it saves a new Tag for each story that lacks that value, then
 * posts FiltersChangedEvent and dismisses. All of this runs synchronously inside the click
 * handler, against the local database only.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.model.events.FiltersChangedEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class AddTagFragment extends DialogFragment {

    /**
     * This key holds the id when there is only one story. It is also the prefix for the numbered
     * keys, e.g. "StoryId0", "StoryId1".
     */
    private static final String STORY_ID_KEY = "StoryId";
    private static final String STORY_ID_COUNT = "StoryIdCount";
    /**
     * Ids read in onAttach; the add button tags each of them in turn.
     */
    private List<String> mStoryIds = new ArrayList<>();

    /**
     * Creates and returns new dialog fragment for adding story tag
     * with bundle containing passed string id
     *
     * @return AddTagFragment
     */
    public static AddTagFragment newInstance(String storyId) {
        AddTagFragment addTagFragment = new AddTagFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_TAG_UID);
        args.putString(STORY_ID_KEY, storyId);
        addTagFragment.setArguments(args);
        return addTagFragment;
    }

    /**
     * Creates and returns new dialog fragment for adding story tag
     * with bundle containing list of passed string ids
     *
     * @return AddTagFragment
     */
    public static AddTagFragment newInstance(List<Story> stories) {
        AddTagFragment addTagFragment = new AddTagFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_TAG_UID);
        // count advances only for stories whose id is non-null and non-empty, so the numbered keys
        // have no gaps.
        int count = 0;
        for (Story story : stories) {
            if (story != null && story.getId() != null && !story.getId().isEmpty()) {
                args.putString(STORY_ID_KEY + count, story.getId());
                count++;
            }
        }
        args.putInt(STORY_ID_COUNT, count);
        addTagFragment.setArguments(args);
        return addTagFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null && args.containsKey(STORY_ID_KEY)) {
            String id = args.getString(STORY_ID_KEY, "");
            if (id == null || id.isEmpty()) {
                Utils.showToast(context, R.string.add_tag_error_story);
                AddTagFragment.this.dismiss();
                // Returns so an empty id is never added to mStoryIds.
                return;
            }
            mStoryIds.add(id);
        } else if (args != null && args.containsKey(STORY_ID_COUNT)) {
            int count = args.getInt(STORY_ID_COUNT, 0);
            // A missing count reads as 0, and 0 or less ends the dialog.
            if (count <= 0) {
                AddTagFragment.this.dismiss();
            }

            // Missing or empty numbered entries are skipped individually.
            for (int i = 0; i < count; i++) {
                if (args.containsKey(STORY_ID_KEY + i)) {
                    String id = args.getString(STORY_ID_KEY + i, "");
                    if (id != null && !id.isEmpty()) {
                        mStoryIds.add(id);
                    }
                }
            }

            // Shows the same error message as the single-id case when no usable id remains.
            if (mStoryIds.isEmpty()) {
                Utils.showToast(context, R.string.add_tag_error_story);
                Timber.e("No valid story ids received");
                AddTagFragment.this.dismiss();
            }
        } else {
            AddTagFragment.this.dismiss();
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
        dialog.setContentView(R.layout.fragment_add_tag);

        final AutoCompleteTextView tagInput = (AutoCompleteTextView) dialog.findViewById(R.id.fragment_add_tag_input);
        Button cancelButton = (Button) dialog.findViewById(R.id.fragment_add_tag_btn_negative);
        Button addButton = (Button) dialog.findViewById(R.id.fragment_add_tag_btn_positive);

        tagInput.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Only distinct, non-null values become suggestions. With no stored tags the field gets no
        // adapter and accepts free text.
        List<Tag> allTags = DbUtils.TagsAdapter.getAll();
        if (allTags != null && !allTags.isEmpty()) {
            List<String> allTagValues = new ArrayList<>();

            // Allow for both cases of tags on entire dataset having
            // or not having duplicate tags and load autocomplete list
            for (Tag tag : allTags) {
                if (tag.getValue() != null && !allTagValues.contains(tag.getValue())) {
                    allTagValues.add(tag.getValue());
                }
            }
            // Create adapter to allow selection of existing tags
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(),
                    R.layout.list_item_simple,
                    allTagValues.toArray(new String[allTagValues.size()])
            );
            tagInput.setAdapter(adapter);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Handle validation and adding tag
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or zero-length entry is rejected with a toast and the dialog stays open.
                boolean empty = (tagInput.getText() == null || tagInput.getText().length() == 0);
                if (!empty) {
                    String input = tagInput.getText().toString();
                    for (String id : mStoryIds) {
                        // Check if tag value already exists or adding new tag for chapter / story
                        List<Tag> tags = DbUtils.TagsAdapter.getAll(id);
                        // The duplicate check is per story and uses an exact string match. So "x"
                        // can be saved on story A and skipped on story B, which already has it.
                        boolean exists = false;

                        if (tags != null && !tags.isEmpty()) {
                            for (Tag tag : tags) {
                                if (input.equals(tag.getValue())) {
                                    exists = true;
                                }
                            }
                        }

                        if (!exists) {
                            Tag tag = new Tag();
                            tag.setValue(input);
                            DbUtils.TagsAdapter.save(tag, id);
                        } else if (mStoryIds.size() == 1) {
                            Utils.showToast(getContext(), R.string.add_tag_error_exists);
                            return;
                        }
                    }

                    // Update UI with new filter parameters
                    BusProvider.getBus().post(new FiltersChangedEvent());
                    // Reached after every id has been processed.
                    Utils.showToast(getContext(), R.string.add_tag_success);
                    dismiss();

                } else {
                    Utils.showToast(getContext(), R.string.add_tag_error_empty);
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
