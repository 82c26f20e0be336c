/*
 * Lists stories as rows showing title and author, where all rows share one click listener supplied
 * from outside. The constructor and refreshData keep the given list by reference,
 * onCreateViewHolder inflates story_item rows, and onBindViewHolder fills each recycled row. Each
 * row's tag carries its story id so the shared listener can tell which story was tapped.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.view.ButtonTextView;
import lorsanix.com.readupandroid.ui.view.ProgressImageView;
import lorsanix.com.readupandroid.ui.view.RatioLayout;
import lorsanix.com.readupandroid.util.ViewUtils;

public class UserStoriesAdapter extends RecyclerView.Adapter<UserStoriesAdapter.ViewHolder> {

    /**
     * Starts empty so counting and binding work before data arrives; once a list is given, the
     * adapter holds that list itself, not a copy.
     */
    private List<Story> mStories = new ArrayList<>();

    /**
     * Shared by every row and applied at bind time, so rows already bound keep the old listener
     * until they are rebound.
     */
    private View.OnClickListener mOnStoryClickedListener;

    /**
     * Null keeps the empty starting list; any other list is held by reference, so changes made to
     * it show after a notify.
     */
    public UserStoriesAdapter(List<Story> stories) {
        if (stories != null) {
            mStories = stories;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.story_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Story story = mStories.get(position);

        // Author choice: a non-empty fan fiction author wins, else the author's username, else
        // none. E.g. fan fiction author "" with username "reader1" gives "reader1".
        String author = null;

        //Check if it's fan fiction
        if (story.getFanFictionAuthor() != null && !story.getFanFictionAuthor().isEmpty()) {
            author = story.getFanFictionAuthor();
        } else {
            if (story.getAuthor() != null && story.getAuthor().getUsername() != null) {
                author = story.getAuthor().getUsername();
            }
        }

        if (author != null) {
            // The prefix string is followed by the name in bold; Html.fromHtml turns the tags into
            // styled text.
            String authorHtml = BaseApplication.getAppContext().getString(R.string.story_item_by) + "<b>" + author + "</b>";
            holder.storyAuthor.setTextValue(Html.fromHtml(authorHtml));
        } else {
            // Cleared explicitly so a recycled row doesn't keep the previous story's author.
            holder.storyAuthor.setTextValue("");
        }

        // Hidden on every bind, so no recycled row keeps a progress view visible.
        holder.storyProgress.setVisibility(View.GONE);
        ViewUtils.setTextSafe(holder.storyTitle, story.getTitle());
        holder.storyLayout.setOnClickListener(mOnStoryClickedListener);
        // The story id as tag is how the shared listener knows which story was tapped.
        holder.storyLayout.setTag(story.getId());
    }

    @Override
    public int getItemCount() {
        return mStories != null ? mStories.size() : 0;
    }

    public void refreshData(List<Story> stories) {
        // Clears whichever list is held, including one passed in earlier, unless it is the new
        // list itself, then keeps the new list by reference. Null leaves it empty.
        if (mStories != stories) {
            mStories.clear();
        }
        if (stories != null) {
            mStories = stories;
        }
        notifyDataSetChanged();
    }

    public void setOnStoryClickedListener(View.OnClickListener onStoryClickedListener) {
        mOnStoryClickedListener = onStoryClickedListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RatioLayout storyLayout;
        private TextView storyTitle;
        private ButtonTextView storyAuthor;
        private ProgressImageView storyProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            storyLayout = itemView.findViewById(R.id.story_item_layout);
            storyTitle = itemView.findViewById(R.id.story_item_title);
            storyAuthor = itemView.findViewById(R.id.story_item_author);
            storyProgress = itemView.findViewById(R.id.story_item_progress);
        }
    }
}
