/*
 * Fills a story details screen from a Story supplied by the hosting activity, and keeps it current
 * when the event bus announces a refreshed copy of the same story. The activity must implement
 * StoryProvider: onAttach casts it, and onCreateView inflates the layout and renders the
 * provider's story. onStart and onStop register and unregister with the bus, so refresh events
 * arrive only while the fragment is started. initUI hands the story to one show method per
 * section, and each fills its widgets and shows the section's container, or hides it when the
 * field is empty. Author, category, language and rating buttons relaunch MainActivity with search
 * or category extras, comments open a list dialog, and tag chips can be deleted after
 * confirmation.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.wefika.flowlayout.FlowLayout;

import java.util.Date;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.model.events.StoryRefreshed;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.activity.MainActivity;
import lorsanix.com.readupandroid.ui.activity.interfaces.StoryProvider;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class StoryInfoFragment extends BaseFragment {
    /**
     * Root of the inflated layout, set in onCreateView; every show method looks its widgets up
     * from it, and initUI does nothing while it is still null.
     */
    private View mView;
    /**
     * Hosting activity seen through StoryProvider; it supplies the story on first draw and
     * receives the refreshed story from bus events.
     */
    private StoryProvider mStoryProvider;

    /**
     * Builds the fragment with a single argument, its fragment id, so the host can tell which
     * fragment it is.
     */
    public static BaseFragment newInstance() {
        StoryInfoFragment storyInfoFragment = new StoryInfoFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.STORY_INFO_FRAGMENT);
        storyInfoFragment.setArguments(args);

        return storyInfoFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a StoryProvider makes the cast throw, and that failure is turned into
        // a RuntimeException with a clear message instead of a later null or cast error.
        try {
            mStoryProvider = (StoryProvider)getActivity();
        } catch(Exception e) {
            throw new RuntimeException("The activity using this fragment must implement StoryProvider");
        }

        // Reports attachment to the inherited state callback with this fragment's id; onDetach
        // reports the matching detach.
        mStateCallback.onFragmentAttached(Constants.STORY_INFO_FRAGMENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container and is stored before initUI
        // runs, because initUI skips rendering while mView is null.
        mView = inflater.inflate(R.layout.fragment_story_info, container, false);
        initUI(mStoryProvider.getStory());

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with the unregister in onStop, so the subscriber method below
        // only runs between start and stop. A register failure is logged and the fragment goes on,
        // just without refresh events.
        try{
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here keeps the bus from calling into a stopped fragment; a failure is only
        // logged.
        try{
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mStateCallback.onFragmentDetached(Constants.STORY_INFO_FRAGMENT);
    }

    @Subscribe
    public void onStoryRefreshed(final StoryRefreshed event) {
        if(event != null && event.story != null && !TextUtils.isEmpty(event.story.getId())) {
            Story oldStory = mStoryProvider.getStory();
            if(oldStory != null && !TextUtils.isEmpty(oldStory.getId()) && oldStory.getId().equals(event.story.getId())) {
                Timber.d("Refreshing layout");
                mStoryProvider.updateStory(event.story);

                // Otto calls subscribers on the posting thread, so redrawing is moved onto the UI
                // thread before any view is touched.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUI(event.story);
                    }
                });
            }
        }
    }

    /**
     * Renders every section from one story. Each show method sets the visibility of its own
     * container in both branches, so calling this again on a refresh also hides sections whose
     * data has since gone away.
     */
    private void initUI(final Story story) {
        if(story != null && mView != null) {
            //Title
            showTitle(story);

            //Author
            showAuthor(story);

            //Custom Tags
            showTags(story);

            //Id
            showId(story);

            //State
            showState(story);

            //Times
            showTimes(story);

            //Stats
            showStats(story);

            //Comments
            showComments(story);

            //Category
            showCategory(story);

            //Language
            showLanguage(story);

            //Rating
            showRating(story);

            //Description
            showDescription(story);
        } else {
            // Reached on a null story or before the view exists; nothing is drawn and no section
            // visibility changes.
            Timber.e("Null story, cannot init UI");
        }
    }

    private void showTitle(Story story) {
        // Null and empty titles are treated alike and hide the whole title section.
        if(story.getTitle() != null && !story.getTitle().isEmpty()) {
            TextView title = (TextView)mView.findViewById(R.id.info_story_title);
            title.setText(story.getTitle());
            mView.findViewById(R.id.info_title).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.info_story_title).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.info_title).setVisibility(View.GONE);
        }
    }

    private void showTags(Story story) {
        // A null or empty tag list hides the tag section; otherwise one chip is added per tag in
        // list order.
        if(story.getTags() != null && !story.getTags().isEmpty()) {
            //Init layouts
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The chips shown before are removed, so a refresh shows each tag once.
            FlowLayout flowLayout = (FlowLayout)mView.findViewById(R.id.info_story_tags);
            flowLayout.removeAllViews();
            mView.findViewById(R.id.info_tags).setVisibility(View.VISIBLE);

            //Populate tags
            for(Tag tag : story.getTags()) {
                showTag(flowLayout, inflater, tag, story);
            }
        } else {
            mView.findViewById(R.id.info_tags).setVisibility(View.GONE);
        }
    }

    private void showAuthor(final Story story) {
        // The section is shown when either an author object or a fan fiction author name exists.
        // If the name is empty the author object is non-null here, which is what makes the
        // username lookup below safe.
        if(story.getAuthor() != null || !TextUtils.isEmpty(story.getFanFictionAuthor())) {
            Button author = (Button) mView.findViewById(R.id.info_author_name);
            mView.findViewById(R.id.info_author).setVisibility(View.VISIBLE);

            // The fan fiction author name wins over the author's username. When both are empty the
            // section is hidden again, although the click listener below is still attached.
            if(!TextUtils.isEmpty(story.getFanFictionAuthor())) {
                author.setText(story.getFanFictionAuthor());
            } else if(!TextUtils.isEmpty(story.getAuthor().getUsername())) {
                author.setText(story.getAuthor().getUsername());
            } else {
                mView.findViewById(R.id.info_author).setVisibility(View.GONE);
            }

            author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // The click searches the author field by the name on the button.
                    intent.putExtra("SearchFieldKey", "fanFictionAuthor[]");
                    // The query is read from the button at click time, so it matches whichever
                    // name was last shown.
                    intent.putExtra("SearchQueryKey", ((Button) v).getText().toString());
                    startActivity(intent);
                }
            });
        } else {
            mView.findViewById(R.id.info_author).setVisibility(View.GONE);
        }
    }

    private void showId(Story story) {
        // Only positive ids are shown; zero or negative hides the id section.
        if(story.getFanFictionId() > 0) {
            TextView id = (TextView)mView.findViewById(R.id.info_story_id);
            mView.findViewById(R.id.info_id).setVisibility(View.VISIBLE);
            String fullString = getString(R.string.story_info_fan_fiction_id) + " " + story.getFanFictionId();

            Spannable spannable = new SpannableString(fullString);
            // Colors just the label prefix in the theme accent. For a label of 8 characters and id
            // 42 the text is the label, a space and 42, and the span covers characters 0 to 8,
            // leaving the space and number uncolored.
            spannable.setSpan(
                            new ForegroundColorSpan(
                                    ContextCompat.getColor(getActivity(), R.color.theme_accent)),
                            0,
                            getString(R.string.story_info_fan_fiction_id).length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            id.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            mView.findViewById(R.id.info_id).setVisibility(View.GONE);
        }
    }

    private void showState(Story story) {
        // Null or empty status hides the section; otherwise the label prefix is accent-colored, as
        // in showId.
        if(story.getStatus() != null && !story.getStatus().isEmpty()) {
            TextView state = (TextView)mView.findViewById(R.id.info_story_state);
            mView.findViewById(R.id.info_state).setVisibility(View.VISIBLE);
            String fullString = getString(R.string.story_info_state) + " " + story.getStatus();

            Spannable spannable = new SpannableString(fullString);
            spannable.setSpan(
                    new ForegroundColorSpan(
                            ContextCompat.getColor(getActivity(), R.color.theme_accent)),
                    0,
                    getString(R.string.story_info_state).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            state.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            mView.findViewById(R.id.info_state).setVisibility(View.GONE);
        }
    }

    private void showTimes(Story story) {
        // The section is shown if either timestamp is positive, and each positive one becomes its
        // own line.
        if(story.getCreatedAt() > 0 || story.getUpdatedAt() > 0) {
            Spannable spanUpdate = null;
            Spannable spanCreate = null;

            TextView time = (TextView)mView.findViewById(R.id.info_story_time);
            mView.findViewById(R.id.info_times).setVisibility(View.VISIBLE);

            if(story.getUpdatedAt() > 0) {
                // The timestamp is multiplied by 1000 because Date takes milliseconds, so stored
                // values are in seconds; 1000 seconds becomes 1,000,000 ms.
                Date update = new Date(story.getUpdatedAt() * 1000);
                String fullString = getString(R.string.story_info_last_edit) + " " +
                        android.text.format.DateFormat.format("EEEE MMMM dd, yyyy", update).toString();
                spanUpdate = new SpannableString(fullString);
                spanUpdate.setSpan(
                        new ForegroundColorSpan(
                                ContextCompat.getColor(getActivity(), R.color.theme_accent)),
                        0,
                        getString(R.string.story_info_last_edit).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(story.getCreatedAt() > 0) {
                Date create = new Date(story.getCreatedAt() * 1000);
                // When an update line already exists, the created line is prefixed with a newline
                // so the two appear on separate lines.
                String fullString = ((spanUpdate != null) ? "\n" : "") +
                        getString(R.string.story_info_created) + " " +
                        android.text.format.DateFormat.format("EEEE MMMM dd, yyyy", create).toString();
                spanCreate = new SpannableString(fullString);
                spanCreate.setSpan(
                        new ForegroundColorSpan(
                                ContextCompat.getColor(getActivity(), R.color.theme_accent)),
                        0,
                        getString(R.string.story_info_created).length() + ((spanUpdate != null) ? 1 : 0),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Update line first, created line appended below it; if only one exists it is set
            // alone.
            if(spanUpdate != null) {
                time.setText(spanUpdate, TextView.BufferType.SPANNABLE);

                if(spanCreate != null) {
                    time.append(spanCreate);
                }
            } else if(spanCreate != null) {
                time.setText(spanCreate, TextView.BufferType.SPANNABLE);
            } else {
                // Unreachable in practice, since the outer check guarantees one span was built,
                // but it keeps the section hidden if neither was.
                mView.findViewById(R.id.info_times).setVisibility(View.GONE);
            }
        } else {
            mView.findViewById(R.id.info_times).setVisibility(View.GONE);
        }
    }

    private void showStats(Story story) {
        String stats = "";

        // A non-null chapter list always adds a chapter line, even with zero chapters. The plural
        // resource picks the wording for the count and also formats the count into it.
        if(story.getChapters() != null) {
            int count = story.getChapters().size();
            stats += getResources().getQuantityString(R.plurals.chapters_number, count, count);
        }

        // Views are added only when positive, after a newline if the chapter line exists. For
        // example, 3 chapters and 0 views gives just the chapter line.
        if(story.getViewsCount() > 0) {
            stats += (!stats.isEmpty()) ? "\n" : "";
            int count = story.getViewsCount();
            stats += getResources().getQuantityString(R.plurals.views_number, count, count);
        }

        // The section is hidden only when neither line was added, which happens when the chapter
        // list is null and views are not positive.
        if(!stats.isEmpty()) {
            TextView statsText = (TextView)mView.findViewById(R.id.info_story_stats);
            mView.findViewById(R.id.info_stats).setVisibility(View.VISIBLE);
            statsText.setText(stats);
        } else {
            mView.findViewById(R.id.info_stats).setVisibility(View.GONE);
        }
    }

    private void showComments(final Story story) {
        // A zero or negative comment count hides the section.
        if(story.getCommentCount() > 0) {
            TextView comments = (TextView)mView.findViewById(R.id.info_story_comments);
            // Shown again on a refresh that brings the first comment.
            mView.findViewById(R.id.info_comments).setVisibility(View.VISIBLE);
            int count = story.getCommentCount();
            comments.setText(getResources().getQuantityString(R.plurals.comments_number, count, count));
            // Clicking opens the comment list as a dialog fragment for this story's id. The
            // listener captures the story passed in, so a refresh replaces it when initUI runs
            // again.
            comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsListFragment commentsListFragment = CommentsListFragment.newInstance(story.getId(), null);
                    commentsListFragment.show(getActivity().getSupportFragmentManager(), "TAG22");
                }
            });
        } else {
            mView.findViewById(R.id.info_comments).setVisibility(View.GONE);
        }
    }

    private void showCategory(Story story) {
        // A null or empty category list hides the category section.
        if(story.getCategories() != null && story.getCategories().size() > 0) {
            Button categoryBtn = (Button)mView.findViewById(R.id.info_story_category);
            mView.findViewById(R.id.info_category).setVisibility(View.VISIBLE);
            // Defaults to the first category, then the loop replaces it with the first one that
            // has a parent. For [A without parent, B with parent, C with parent] the button shows
            // B; if none has a parent, it shows A.
            Category storyCategory = story.getCategories().get(0);

            //Prefer the first category that has a parent
            for(Category category : story.getCategories()) {
                if(category.getParentCategory() != null) {
                    storyCategory = category;
                    break;
                }
            }

            categoryBtn.setText(storyCategory.getTitle());

            // The chosen category is serialized once, when the section is drawn, so a click sends
            // that JSON snapshot even if the story object changes later.
            final String serializedCategory = Utils.serializeToJson(storyCategory);
            categoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("IntentExtraCategory", serializedCategory);
                    startActivity(intent);
                }
            });
        } else {
            mView.findViewById(R.id.info_category).setVisibility(View.GONE);
        }
    }

    private void showLanguage(final  Story story) {
        // An empty or null locale hides the language section.
        if(!TextUtils.isEmpty(story.getLocale())) {
            Button languageBtn = (Button)mView.findViewById(R.id.info_story_language);
            mView.findViewById(R.id.info_language).setVisibility(View.VISIBLE);

            // The locale is formatted into the language string resource. The black span starts at
            // zero and ends four characters before the length of the unformatted resource.
            String fullString = getString(R.string.online_search_language, story.getLocale());
            Spannable spannable = new SpannableString(fullString);
            spannable.setSpan(
                    new ForegroundColorSpan(Color.BLACK),
                    0,
                    getString(R.string.online_search_language).length() - 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            languageBtn.setText(spannable, TextView.BufferType.SPANNABLE);
            // Clicking starts a search in MainActivity on the locale field, using this story's
            // locale as the query.
            languageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("SearchFieldKey", "locale[]");
                    intent.putExtra("SearchQueryKey", story.getLocale());
                    startActivity(intent);
                }
            });
        } else {
            mView.findViewById(R.id.info_language).setVisibility(View.GONE);
        }
    }

    private void showRating(final Story story) {
        // Same pattern as showLanguage: an empty rating hides the section, and otherwise the
        // rating is formatted into its string resource with a leading black span.
        if(!TextUtils.isEmpty(story.getRating())) {
            Button ratingBtn = (Button)mView.findViewById(R.id.info_story_rating);
            mView.findViewById(R.id.info_rating).setVisibility(View.VISIBLE);

            String fullString = getString(R.string.online_search_rating, story.getRating());
            Spannable spannable = new SpannableString(fullString);
            spannable.setSpan(
                    new ForegroundColorSpan(Color.BLACK),
                    0,
                    getString(R.string.online_search_rating).length() - 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ratingBtn.setText(spannable, TextView.BufferType.SPANNABLE);
            // Clicking starts a search in MainActivity on the rating field, using this story's
            // rating.
            ratingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("SearchFieldKey", "rating[]");
                    intent.putExtra("SearchQueryKey", story.getRating());
                    startActivity(intent);
                }
            });
        } else {
            mView.findViewById(R.id.info_rating).setVisibility(View.GONE);
        }
    }

    private void showDescription(Story story) {
        // Null and empty descriptions both hide the description section.
        if(story.getDescription() != null && !story.getDescription().isEmpty()) {
            TextView description = (TextView)mView.findViewById(R.id.info_story_description);
            mView.findViewById(R.id.info_description).setVisibility(View.VISIBLE);
            description.setText(story.getDescription());
        } else {
            mView.findViewById(R.id.info_description).setVisibility(View.GONE);
        }
    }

    private void showTag(final FlowLayout flowLayout,
                         LayoutInflater inflater,
                         final Tag tag,
                         final Story story) {
        // The chip is inflated with the flow layout as parent only for layout params and is not
        // attached yet; addView at the end attaches it.
        final LinearLayout tagLayout = (LinearLayout)inflater.inflate(R.layout.button_tag, flowLayout, false);
        TextView tagText = (TextView)tagLayout.findViewById(R.id.tag_text);
        ImageButton tagClear = (ImageButton)tagLayout.findViewById(R.id.tag_clear);

        // Runs when the removal is confirmed. It deletes the tag from the database by id, removes
        // the chip, and removes the tag from the story's own tag list, so a later redraw of that
        // story no longer shows it.
        final View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbUtils.TagsAdapter.delete(tag.getId());
                flowLayout.removeView(tagLayout);
                story.getTags().remove(tag);

                // Removing the last tag hides the whole tag section instead of leaving an empty
                // container.
                if(story.getTags().isEmpty()) {
                    mView.findViewById(R.id.info_tags).setVisibility(View.GONE);
                }

                // The dialog to close is read from the clicked view's tag. If that tag is missing
                // or is not a Dialog, the exception is caught and logged, and the removal above
                // still stands.
                try {
                    Dialog parent = (Dialog)v.getTag();
                    parent.dismiss();
                } catch (Exception e) {
                    Timber.e("Failed to dismiss dialog: " + e.getMessage());
                }
            }
        };

        tagText.setText(tag.getValue());
        // The clear button does not delete anything directly. It opens a confirmation dialog whose
        // confirm action is confirmListener, so the tag goes away only after the user confirms.
        tagClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = DialogFactory.getActionsDialog(
                        getContext(),
                        null,
                        getString(R.string.remove_tag_confirm_message),
                        null,
                        null,
                        confirmListener);

                // Sets this fragment's activity as the dialog's owner before it is shown.
                dialog.setOwnerActivity(getActivity());
                dialog.show();
            }
        });

        flowLayout.addView(tagLayout);
    }
}
