package lorsanix.com.readupandroid.ui.menu;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.events.RemoveStoryFromReadingList;
import lorsanix.com.readupandroid.model.events.StoryRemoved;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.service.StoriesSyncService;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.fragment.AddCommentFragment;
import lorsanix.com.readupandroid.ui.fragment.AddStoryReadingListFragment;
import lorsanix.com.readupandroid.ui.fragment.AddTagFragment;
import lorsanix.com.readupandroid.ui.fragment.CommentsListFragment;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * A simple popup menu class
 */
public class StoryPopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * The story that the menu is for
     */
    private Story mStory;

    /**
     * The reading list that the story belongs to, if any
     */
    private ReadingList mReadingList;

    /**
     * The activity that shows the menu
     */
    private FragmentActivity mActivity;

    /**
     * Creates the popup menu
     */
    public StoryPopupMenu(FragmentActivity activity, View view, Story story) {
        super(activity, view);
        // With a null story, no menu is inflated and no listener is set, so mActivity and mStory
        // stay null.
        if (story != null) {
            mActivity = activity;
            mStory = story;

            // Check to see if the story is locally available
            boolean isAvailable = DbUtils.StoriesAdapter.get(story.getId()) != null;

            // A story found in the local store gets the offline menu; otherwise it gets the online
            // one.
            getMenuInflater().inflate((isAvailable ? R.menu.story_context_offline : R.menu.story_context_online), getMenu());
            setOnMenuItemClickListener(this);
        }
    }

    /**
     * This popup menu is devoted to be in the reading list view only
     * @param activity The activity context object
     * @param view The view for the popup menu
     * @param story The story
     * @param readingListId This is the reading list id that is associated with the story
     */
    public StoryPopupMenu(FragmentActivity activity, View view, Story story, String readingListId) {
        super(activity, view);
        if (story != null) {
            mActivity = activity;
            mStory = story;

            // Check to see if the story is locally available
            boolean isAvailable = DbUtils.StoriesAdapter.get(story.getId()) != null;

            // We get the reading list
            if (!TextUtils.isEmpty(readingListId)) {
                // The reading list is looked up only in the local store. If the id is empty,
                // mReadingList stays null.
                mReadingList = DbUtils.ReadingListsAdapter.get(readingListId);

                // The reading-list menu is used only when the list is found and the story is
                // stored locally. If either is missing, the online menu is used, even for a local
                // story.
                getMenuInflater().inflate(mReadingList != null && isAvailable ? R.menu.story_reading_list_owned : R.menu.story_context_online, getMenu());
            } else {
                getMenuInflater().inflate((isAvailable ? R.menu.story_context_offline : R.menu.story_context_online), getMenu());
            }
            setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_share:
                Utils.shareData(mActivity, mStory);
                break;
            case R.id.action_remove:
                // We check for network before giving a request
                if (Utils.isNetworkConnection()) {
                    // When offline, removing only logs an error and shows no toast, unlike saving.
                    removeStory();
                } else Timber.e("Could not make remove story request");
                break;
            case R.id.action_tag:
                final AddTagFragment addTagFragment = AddTagFragment.newInstance(mStory.getId());
                // The cast fails with a ClassCastException if the activity is a FragmentActivity
                // but not an AppCompatActivity.
                addTagFragment.show(((AppCompatActivity) mActivity).getSupportFragmentManager(), "TAG17");
                break;
            case R.id.action_add_reading_list:
                final AddStoryReadingListFragment addStory = AddStoryReadingListFragment.newInstance(mStory.getId());
                addStory.show(((AppCompatActivity) mActivity).getSupportFragmentManager(), "TAG24");
                break;
            case R.id.action_save:
                // We check for network before giving a request
                if (Utils.isNetworkConnection()) {
                    addStory();
                } else {
                    Timber.e("Could not make save story request");
                    Utils.showToast(mActivity, R.string.error_app_offline);
                }
                break;
            case R.id.action_comment:
                // Add comment dialog
                AddCommentFragment addCommentFragment = AddCommentFragment.newInstance(mStory.getId(), null);
                // This uses the FragmentActivity's own fragment manager, so no cast is needed
                // here.
                addCommentFragment.show(mActivity.getSupportFragmentManager(), "TAG21");
                break;
            case R.id.action_see_comments:
                // Comment list dialog
                CommentsListFragment commentsListFragment = CommentsListFragment.newInstance(mStory.getId(), null);
                commentsListFragment.show(mActivity.getSupportFragmentManager(), "TAG22");
                break;
            case R.id.action_delete_reading_list:
                // For this we post the remove story from reading list event so that subscribers can handle it
                BusProvider.getBus().post(new RemoveStoryFromReadingList(mStory, mReadingList));
                break;
        }

        return true;
    }

    /**
     * Adds the story to the personal library
     */
    private void addStory() {
        try {
            // Only a "code" of 200 in the response body counts as success. A null result, or one
            // without "code", shows nothing to the user.
            TokenHelper.doCallAsync(Ion.with(mActivity).load("POST", UrlHelper.getLibraryUrl(mStory.getId())), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        Timber.e("Error adding story: " + e.getMessage());
                        // Request errors show the toast through the application context. The other
                        // outcomes use mActivity.
                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                    } else if (result != null && result.has("code")) {
                        if (result.get("code").getAsInt() == 200) {
                            Utils.showToast(mActivity, R.string.my_library_added);

                            // call the sync service
                            mActivity.startService(new Intent(mActivity, StoriesSyncService.class));
                        } else {
                            // A "message" field, if the response has one, is added to the log
                            // line.
                            Timber.e("Failed to add story" + (result.has("message") ? ": " + result.get("message") : ""));
                            Utils.showToast(mActivity, R.string.error_api_call);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // This catches only exceptions thrown while building or sending the request. Failures
            // that arrive in onCompleted are handled above.
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }

    /**
     * Remove a story from the personal library
     */
    private void removeStory() {
        try {
            TokenHelper.doCallAsync(Ion.with(mActivity).load("DELETE", UrlHelper.getLibraryUrl(mStory.getId())), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        // Request errors while removing are logged only. The user gets no toast,
                        // unlike in addStory.
                        Timber.e("Error removing story: " + e.getMessage());
                    } else if (result != null && result.has("code")) {
                        // StoryRemoved is posted only after a 200, so subscribers drop the story
                        // only once the server has confirmed the removal.
                        if (result.get("code").getAsInt() == 200) {
                            Utils.showToast(mActivity, R.string.my_library_removed);
                            DbUtils.StoriesAdapter.delete(mStory.getId());

                            // call the sync service
                            mActivity.startService(new Intent(mActivity, StoriesSyncService.class));

                            // We post this event so that subscribers can drop this story
                            BusProvider.getBus().post(new StoryRemoved(mStory));
                        } else {
                            Timber.e("Failed to remove story" + (result.has("message") ? ": " + result.get("message") : ""));
                            Utils.showToast(mActivity, R.string.error_api_call);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Timber.e("Failed to make api call: " + e.getMessage());
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
    }
}
