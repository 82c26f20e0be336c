/*
 * Lets the user type a comment on a story, optionally tied to a chapter, and posts it to the
 * comment endpoint. newInstance packs the ids into the arguments, and onAttach reads them back
 * into fields before onCreateDialog builds the input UI. The Add button checks the text and calls
 * publishComment. publishComment verifies network and user, shows a loading overlay and sends a
 * POST through TokenHelper. A reply with code 200 refreshes the story and closes the dialog; any
 * other outcome shows an error toast and leaves the dialog open.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.StoryUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class AddCommentFragment extends DialogFragment {

    private static final String STORY_ID_KEY = "StoryId";
    private static final String CHAPTER_ID_KEY = "ChapterId";

    private String mStoryId, mChapterId;
    private View mLoadingLayout;

    /**
     * The chapter id is stored only when non-empty, so a story-level comment leaves CHAPTER_ID_KEY
     * absent and onAttach skips the chapter check.
     */
    public static AddCommentFragment newInstance(String storyId, String chapterId) {
        AddCommentFragment addCommentFragment =  new AddCommentFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.ADD_COMMENT_UID);
        args.putString(STORY_ID_KEY, storyId);

        if(!TextUtils.isEmpty(chapterId)) {
            args.putString(CHAPTER_ID_KEY, chapterId);
        }

        addCommentFragment.setArguments(args);

        return addCommentFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();

        // An empty story id shows an error toast and dismisses the fragment.
        if(args != null && args.containsKey(STORY_ID_KEY)) {

            String id = args.getString(STORY_ID_KEY, "");

            if(TextUtils.isEmpty(id)) {
                Utils.showToast(activity, R.string.comment_error_story_id);
                this.dismiss();
            }

            this.mStoryId = id;
        }

        // This runs only when newInstance stored a chapter id; an empty one shows a chapter error
        // and dismisses.
        if(args != null && args.containsKey(CHAPTER_ID_KEY)) {

            String id = args.getString(CHAPTER_ID_KEY, "");

            if(id == null || id.isEmpty()) {
                Utils.showToast(activity, R.string.comment_error_chapter_id);
                this.dismiss();
            }

            this.mChapterId = id;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getContext(), R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_add_comment);

        final EditText commentInput = (EditText) dialog.findViewById(R.id.fragment_comment_input);
        Button cancelButton = (Button) dialog.findViewById(R.id.fragment_comment_btn_negative);
        Button addButton = (Button) dialog.findViewById(R.id.fragment_comment_btn_positive);
        mLoadingLayout = dialog.findViewById(R.id.loading_layout);

        // Focusing the input and requesting SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as
        // the dialog appears.
        commentInput.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCommentFragment.this.dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty rejects null and zero-length text, but text made only of
                // spaces passes and is posted.
                if(!TextUtils.isEmpty(commentInput.getText())) {
                    publishComment(commentInput.getText().toString());
                } else {
                    Utils.showToast(getContext(), R.string.comment_error_empty);
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void publishComment(String comment) {

        // The overlay is hidden first, so the early returns for offline or no user leave no
        // spinner showing.
        mLoadingLayout.setVisibility(View.GONE);

        if(!Utils.isNetworkConnection()) {
            Utils.showToast(getContext(), R.string.error_app_offline);
            return;
        }

        // A missing current user id stops the request before the overlay is shown.
        String userId = AppData.getCurrentId();

        if(TextUtils.isEmpty(userId)) {
            Utils.showToast(getContext(), R.string.error_no_user);
            return;
        }

        // The overlay stays visible until onCompleted runs, or until the request fails to start.
        mLoadingLayout.setVisibility(View.VISIBLE);

        try {
            // The story id goes into the URL with a null second argument. The body sends
            // chapter_id as an empty string when there is no chapter, author as the current user
            // id, and text as typed.
            TokenHelper.doCallAsync(Ion.with(this.getContext())
                            .load("POST", UrlHelper.getCommentUrl(mStoryId, null))
                            .setBodyParameter("chapter_id", TextUtils.isEmpty(mChapterId) ? "" : mChapterId)
                            .setBodyParameter("author", AppData.getCurrentId())
                            .setBodyParameter("text", comment)
                    , new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Success requires a non-null JSON result whose code field is 200. A
                            // failed request arrives with a null result and takes the error
                            // branch, which logs the exception message if there is one.
                            if(result != null && result.has("code") && result.get("code").getAsInt() == 200) {
                                Utils.showToast(getContext(), R.string.comment_success);
                                StoryUtils.refreshStory(mStoryId);
                                dismiss();
                            } else {
                                Timber.e("Error posting comment: " +
                                        (e != null ? e.getMessage() : "")+ " Result: " +
                                        (result != null ? result.toString() : ""));
                                Utils.showToast(getContext(), R.string.error_api_call);
                            }

                            // The overlay is hidden after either branch, so a failed post leaves
                            // the dialog usable for another try.
                            mLoadingLayout.setVisibility(View.GONE);
                        }
                    }
            );
        } catch (Exception e) {
            // Exceptions thrown while building or starting the request end up here. The toast uses
            // the application context, and the overlay is cleared.
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            mLoadingLayout.setVisibility(View.GONE);
        }
    }
}
