/*
 * Shows one story's comments in a RecyclerView and lets the signed-in user edit or delete the
 * comments they wrote. The date format and the current user ID are read once, in the constructor.
 * Each bound row sets its click handlers, which call updateComment or deleteComment. Those methods
 * send PUT or DELETE requests through TokenHelper to a URL built from the story ID and the comment
 * ID. A comment counts as changed only when the JSON reply has code 200. After a delete the
 * comment is removed from the same list object the caller passed in, the story is refreshed and
 * the whole list is redrawn.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Comment;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.UserActivity;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.StoryUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so a successful delete also removes the comment
     * from the caller's list.
     */
    private List<Comment> commentList;

    private final String storyId;

    private final String chapterId;

    private final String dateFormat;

    public CommentsAdapter(List<Comment> list, String sId, String chId) {
        commentList = list;
        storyId = sId;
        chapterId = chId;

        // Date format
        final boolean longDate = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE)
                .getBoolean("SettingsDateFormatLong", true);
        // The long setting, which is the default, gives a 24-hour clock such as "14:05"; otherwise
        // it is 12-hour with a marker, such as "02:05 PM".
        dateFormat = longDate ? "HH:mm - MM/dd" : "hh:mm a - MM/dd";

        // If no user is signed in when the adapter is built, currentUserId stays null: no row
        // shows edit or delete, and both calls stop with the no-user toast.
        if (!TextUtils.isEmpty(AppData.getCurrentId())) {
            currentUserId = AppData.getCurrentId();
        }
    }

    private String currentUserId;

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // If the comment at a position is null, the row keeps whatever a previous binding put
        // there.
        if (position < getItemCount()) {

            final Comment comment = commentList.get(position);
            if (comment != null) {
                // Both views of the switcher get the text, so entering edit mode starts from the
                // current comment text.
                holder.commentEdit.setText(comment.getText()); // Set text in edit text first, we will switch on click if needed
                holder.commentText.setText(comment.getText());

                // A comment is the user's own only when author, author ID and current ID are all
                // present and the IDs match ignoring case.
                boolean own = comment.getAuthor() != null && !TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(comment.getAuthor().getId())
                        && comment.getAuthor().getId().equalsIgnoreCase(currentUserId);
                holder.editButton.setVisibility(own ? View.VISIBLE : View.GONE);
                holder.deleteButton.setVisibility(own ? View.VISIBLE : View.GONE);

                // Hide updated at if no update time passed
                if (comment.getUpdatedAt() > 0) {
                    holder.updatedAt.setVisibility(View.VISIBLE);
                    // The update time is in seconds, so it is multiplied by 1000 for the
                    // millisecond value the formatter takes.
                    holder.updatedAt.setText(Utils.getDate(comment.getUpdatedAt() * 1000, dateFormat));
                } else {
                    holder.updatedAt.setVisibility(View.GONE);
                }

                // Load author name
                if (comment.getAuthor() != null && !TextUtils.isEmpty(comment.getAuthor().getUsername())) {
                    holder.authorName.setText(comment.getAuthor().getUsername());
                } else {
                    holder.authorName.setText("");
                }

                // Download author profile image. The tag names the comment the row shows, so the
                // late answer for an earlier comment of a recycled row is dropped.
                holder.authorImage.setTag(comment);
                if (comment.getAuthor() != null && comment.getAuthor().getProfileImageUrl() != null) {
                    // The bitmap loads asynchronously and is set on this holder when the callback
                    // runs, if the holder still shows this comment.
                    Ion.with(BaseApplication.getAppContext())
                            .load(comment.getAuthor().getProfileImageUrl())
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // Success and failure are told apart by the exception being
                                    // null and the bitmap being present, not by the exception
                                    // alone.
                                    if (e == null && result != null) {
                                        if (holder.authorImage.getTag() == comment) {
                                            Timber.i("Setting author profile image");
                                            holder.authorImage.setImageBitmap(result);
                                        }
                                    } else {
                                        Timber.e("Failed to get author profile bitmap: " + (e != null ? e.getMessage() : ""));
                                    }
                                }
                            });
                } else {
                    // Without a URL the placeholder is set right away, which also clears an avatar
                    // left over from a recycled row.
                    Timber.e("Could not download author image: null");
                    holder.authorImage.setImageResource(R.drawable.user_placeholder);
                }

                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Child 1 of the switcher is the editor. Pressing once enters edit mode
                        // and shows the upload icon. Pressing again returns to child 0 and saves.
                        holder.editSwitcher.showNext();
                        if (holder.editSwitcher.getDisplayedChild() == 1) {
                            holder.editButton.setImageResource(R.drawable.ic_file_upload_black_vector);
                        } else {
                            holder.editButton.setImageResource(R.drawable.ic_edit_black_24dp);
                            // The edited text goes into the comment object before the request is
                            // sent, so it stays changed locally whatever the server answers.
                            comment.setText(holder.commentEdit.getText().toString());

                            // Update comment
                            updateComment(comment);
                        }
                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteComment(comment);
                    }
                });

                holder.authorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The author image and the author name both open the author's profile, and
                        // only when the author ID is non-empty.
                        if (comment.getAuthor() != null && !TextUtils.isEmpty(comment.getAuthor().getId())) {
                            Intent intent = new Intent(v.getContext(), UserActivity.class);
                            intent.putExtra("USER_ID_KEY", comment.getAuthor().getId());
                            v.getContext().startActivity(intent);
                        }
                    }
                });

                holder.authorName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (comment.getAuthor() != null && !TextUtils.isEmpty(comment.getAuthor().getId())) {
                            Intent intent = new Intent(v.getContext(), UserActivity.class);
                            intent.putExtra("USER_ID_KEY", comment.getAuthor().getId());
                            v.getContext().startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return commentList != null ? commentList.size() : 0;
    }

    public void setItems(final List<Comment> items) {
        commentList = items;
        // Only a full refresh is sent, so any item-level animations are lost.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);

        // Return view holder
        return new ViewHolder(v);
    }

    /**
     * Looks up every child view once per inflated row, so binding never searches the view tree.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewSwitcher editSwitcher;

        public TextView commentText;

        public EditText commentEdit;

        public TextView authorName;

        public ImageView authorImage;

        public TextView updatedAt;

        public ImageButton editButton;

        public ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);

            editSwitcher = itemView.findViewById(R.id.comment_edit_switcher);
            commentText = itemView.findViewById(R.id.comment_content);
            commentEdit = itemView.findViewById(R.id.comment_edit);
            authorName = itemView.findViewById(R.id.comment_author_name);
            authorImage = itemView.findViewById(R.id.comment_author_image);
            updatedAt = itemView.findViewById(R.id.comment_author_updated_at);
            editButton = itemView.findViewById(R.id.comment_edit_btn);
            deleteButton = itemView.findViewById(R.id.comment_delete_btn);
        }
    }

    private void updateComment(final Comment comment) {
        // Checks run in order: the network first, then the user. Only the first failing check
        // shows its toast.
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        } else if (TextUtils.isEmpty(currentUserId)) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
        } else {
            // Make call
            try {
                // Passing null to getCommentUrl and appending the comment ID gives the
                // single-comment endpoint for this story.
                final String commentUrl = UrlHelper.getCommentUrl(storyId, null) + "/" + comment.getId();

                TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext())
                        .load("PUT", commentUrl)
                        .setBodyParameter("chapter_id", TextUtils.isEmpty(chapterId) ? "" : chapterId)
                        .setBodyParameter("author", comment.getAuthor().getId())
                        .setBodyParameter("text", comment.getText()), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Only the code field in the JSON body decides success, so a reply without
                        // it, or with any other code, counts as a failure.
                        if (result != null && result.has("code") && result.get("code").getAsInt() == 200) {
                            Utils.showToast(BaseApplication.getAppContext(), R.string.comment_update_success);
                            // Redraws every row so the edited text appears in the read-only view.
                            notifyDataSetChanged();
                        } else {
                            Timber.e("Error updating comment: " + (e != null ? e.getMessage() : "") + " Result: " + (result != null ? result.toString() : ""));
                            Utils.showToast(BaseApplication.getAppContext(), R.string.comment_update_failed);
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }

    private void deleteComment(final Comment comment) {
        if (!Utils.isNetworkConnection()) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        } else if (TextUtils.isEmpty(currentUserId)) {
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_no_user);
        } else {
            // Make call
            try {
                final String commentUrl = UrlHelper.getCommentUrl(storyId, null) + "/" + comment.getId();
                // DELETE carries no body; only the URL names the comment.
                Builders.Any.F req = Ion.with(BaseApplication.getAppContext())
                        .load("DELETE", commentUrl);

                TokenHelper.doCallAsync(req, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.has("code") && result.get("code").getAsInt() == 200) {
                            // List.remove(Object) matches with equals, so the first equal comment
                            // is removed. The caller's list must allow removal.
                            commentList.remove(comment);
                            Utils.showToast(BaseApplication.getAppContext(), R.string.comment_delete_success);
                            // The story is refreshed because deleting a comment changes story data
                            // held elsewhere.
                            StoryUtils.refreshStory(storyId);
                            notifyDataSetChanged();
                        } else {
                            Timber.e("Error deleting comment: " + (e != null ? e.getMessage() : "") + " Result: " + (result != null ? result.toString() : ""));
                            Utils.showToast(BaseApplication.getAppContext(), R.string.comment_delete_failed);
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }
}
