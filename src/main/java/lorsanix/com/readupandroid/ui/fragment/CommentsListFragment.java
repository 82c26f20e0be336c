/*
 * Shows a dialog listing comments for a story, or for one chapter when a chapter id is given.
 * newInstance stores the ids in the arguments, onAttach copies them into fields, and
 * onCreateDialog builds the RecyclerView with a CommentsAdapter before calling getComments.
 * getComments checks connectivity and the current user, then fetches JSON through TokenHelper and
 * Ion. It either fills the adapter or dismisses with a message when the result is empty or the
 * call fails.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Comment;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.CommentsAdapter;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class CommentsListFragment extends DialogFragment {

    private static final String STORY_ID_KEY = "StoryId";
    private static final String CHAPTER_ID_KEY = "ChapterId";
    private String mStoryId;
    /**
     * Stays null when no chapter id was passed, which selects the story-level list and the story
     * wording for the empty message.
     */
    private String mChapterId;

    private CommentsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mLoadingLayout;

    /**
     * Creates and returns new dialog fragment for comments list
     * with bundle containing passed story id and chapter id
     *
     * @return CommentsListFragment
     */
    public static CommentsListFragment newInstance(String storyId, String chapterId) {
        CommentsListFragment commentsListFragment = new CommentsListFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.COMMENTS_LIST_UID);
        args.putString(STORY_ID_KEY, storyId);
        // The chapter key is written only when non-empty, so its presence in onAttach means a
        // chapter-level list.
        if (!TextUtils.isEmpty(chapterId)) {
            args.putString(CHAPTER_ID_KEY, chapterId);
        }

        commentsListFragment.setArguments(args);
        return commentsListFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null && args.containsKey(STORY_ID_KEY)) {
            String id = args.getString(STORY_ID_KEY, "");
            if (TextUtils.isEmpty(id)) {
                Utils.showToast(context, R.string.comment_error_story_id);
                CommentsListFragment.this.dismiss();
            }
            mStoryId = id;
        }

        // Checked independently of the story key; both ids are passed on to the URL and the
        // adapter.
        if (args != null && args.containsKey(CHAPTER_ID_KEY)) {
            String id = args.getString(CHAPTER_ID_KEY, "");
            if (id == null || id.isEmpty()) {
                Utils.showToast(context, R.string.comment_error_chapter_id);
                CommentsListFragment.this.dismiss();
            }
            mChapterId = id;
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
        dialog.setContentView(R.layout.fragment_comments_list);

        mRecyclerView = (RecyclerView) dialog.findViewById(R.id.comments_recycler);
        mLoadingLayout = dialog.findViewById(R.id.loading_layout);

        // The adapter starts with no items and is filled by getComments once the response is
        // parsed.
        mAdapter = new CommentsAdapter(null, mStoryId, mChapterId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(BaseApplication.getAppContext());

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // Depends on onAttach having set the ids first, which the fragment lifecycle does before
        // onCreateDialog.
        getComments();

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Get comments for current passed chapter id or story id
     */
    private void getComments() {
        // Hidden first so the offline and no-user cases never show the overlay.
        mLoadingLayout.setVisibility(View.GONE);

        // Offline or missing-user cases show a toast but leave the dialog open with an empty list.
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(getContext(), R.string.error_app_offline);
        } else if (TextUtils.isEmpty(AppData.getCurrentId())) {
            Utils.showToast(getContext(), R.string.error_no_user);
        } else {
            mLoadingLayout.setVisibility(View.VISIBLE);

            try {
                // Make call to get all comments for passed story or chapter id
                TokenHelper.doCallAsync(
                        Ion.with(getContext())
                                .load(UrlHelper.getCommentUrl(mStoryId, mChapterId)),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // The callback hides the overlay whatever the outcome.
                                mLoadingLayout.setVisibility(View.GONE);

                                // Parse api response into list of comments and show on screen
                                if (e == null && result != null) {
                                    List<Comment> commentList = ApiParser.parseComments(result);
                                    // An empty parsed result is treated as no comments, not as an
                                    // error.
                                    if (commentList != null && !commentList.isEmpty()) {
                                        mAdapter.setItems(commentList);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                    } else {
                                        // The empty message depends on whether a chapter id is
                                        // set: set gives comment_list_empty_chapter, unset gives
                                        // comment_list_empty_story.
                                        Utils.showToast(getContext(), TextUtils.isEmpty(mChapterId) ?
                                                R.string.comment_list_empty_story : R.string.comment_list_empty_chapter
                                        );
                                        dismiss();
                                    }
                                } else {
                                    Timber.e("Error occurred: " + (e != null ? e.getMessage() : "null response"));
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                    dismiss();
                                }
                            }
                        });
            } catch (Exception e) {
                // Exceptions thrown while building or sending the request are logged and shown as
                // a toast; this branch does not dismiss the dialog.
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }
}
