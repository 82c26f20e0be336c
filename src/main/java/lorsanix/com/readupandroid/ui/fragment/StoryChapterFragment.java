/*
 * Shows one chapter of a story in a scrolling text view and keeps the reader's place in it. At
 * view creation the fragment gets the story from the hosting StoryProvider and picks the chapter
 * named by the index in its arguments. It also loads the stored ReadPosition, whose word index
 * counts across the whole story, and makes it local to this chapter by subtracting the words of
 * all preceding chapters. While the fragment is visible, scrolling updates that local index, and
 * onPause adds the offset back before handing the position to the provider. Volume keys can page
 * the text, a long press opens comment options, and onResume applies the reader's font, size and
 * color preferences.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Chapter;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.interfaces.StoryProvider;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Implements OnKeyListener so the root view, once it holds focus, receives the volume key events
 * handled in onKey.
 */
public class StoryChapterFragment extends BaseFragment implements View.OnKeyListener {
    private static final String ARG_CHAPTER_INDEX = "ChapterIndex";

    private StoryProvider mStoryProvider;
    private Chapter mChapter;
    private Story mStory;
    private TextView mChapterTextView;
    private NestedScrollView mScrollView;
    /**
     * -1 means no index has been read yet; onCreateView shows a chapter only when the index falls
     * inside the story's chapter list.
     */
    private int mChapterIndex = -1;
    private Dialog mDialog;
    /**
     * Set from setUserVisibleHint, and gates both scroll tracking and saving on pause, so only the
     * chapter the user is looking at writes its position.
     */
    private boolean mIsVisible;
    /**
     * Between onCreateView and onPause the word index here is local to this chapter; it is
     * story-wide only for the moment it is being saved.
     */
    private ReadPosition mPosition;
    /**
     * Words in the chapters before this one, counted with the same \W+ split used by the scroll
     * math; for example, preceding chapters of 1200 and 800 words give 2000.
     */
    private int mWordsOffset = 0;
    /**
     * Last vertical scroll offset in pixels, recorded by the scroll listener.
     */
    private int mScrollY = 0;

    /**
     * The chapter index and the fragment id travel in the arguments bundle, so they are still
     * there when the framework recreates the fragment.
     */
    public static BaseFragment newInstance(int chapterIndex) {

        BaseFragment storyChapterFragment = new StoryChapterFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.FRAGMENT_UID, Constants.STORY_CHAPTER_FRAGMENT);
        args.putInt(ARG_CHAPTER_INDEX, chapterIndex);
        storyChapterFragment.setArguments(args);
        return storyChapterFragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // A host that does not implement StoryProvider makes the cast throw ClassCastException,
        // which is rethrown with a message naming the requirement.
        try {

            mStoryProvider = (StoryProvider) getActivity();
        } catch (Exception e) {

            throw new RuntimeException("The activity using this fragment must implement StoryProvider");
        }

        // Attaching without a chapter index in the arguments is treated as a programming error
        // rather than defaulting to -1.
        if (!getArguments().containsKey(ARG_CHAPTER_INDEX)) {

            throw new RuntimeException("The activity calling this fragment must provide its index");
        }

        mChapterIndex = getArguments().getInt(ARG_CHAPTER_INDEX, -1);

        // Reports the attach to the BaseFragment state callback with this fragment's id; onDetach
        // reports the matching detach.
        mStateCallback.onFragmentAttached(Constants.STORY_CHAPTER_FRAGMENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_story_chapter, container, false);

        mChapterTextView = mainView.findViewById(R.id.chapter_content);

        // Runs right after the text view lookup, because setOnLongPressListener only logs a
        // warning when the view is null.
        setOnLongPressListener();

        if (mStoryProvider != null) {

            mStory = mStoryProvider.getStory();

            //If fragment index is out of bounds - do nothing
            if (mStory != null && mStory.getChapters() != null && mChapterIndex >= 0 &&
                    mChapterIndex < mStory.getChapters().size() &&
                    mStory.getChapters().get(mChapterIndex) != null) {

                //Get number of preceding words for scroll correction, counted afresh for each view
                mWordsOffset = 0;
                // Covers only chapters with a lower index; a null chapter or null text adds
                // nothing to the offset.
                for (int i = 0; i < mChapterIndex; i++) {

                    if (mStory.getChapters().get(i) != null && mStory.getChapters()
                            .get(i).getText() != null) {

                        mWordsOffset += mStory.getChapters().get(i).getText().split("\\W+").length;
                    }
                }

                mChapter = mStory.getChapters().get(mChapterIndex);
                mChapterTextView.setText(mChapter.getText());
                // The stored position is keyed by story id, so one record covers the whole story
                // and names the chapter last read.
                mPosition = DbUtils.ReadPositionAdapter.get(mStory.getId());

                //If no position data in local storage
                if (mPosition == null) {

                    // With no stored record, a new position starts at word 0, stamped with the
                    // current time in seconds.
                    mPosition = new ReadPosition(
                            mStory.getId(), mChapter.getId(), 0,
                            System.currentTimeMillis() / 1000);
                }

                //If position data does not reflect current chapter
                if (mPosition.getChapterId() == null ||
                        !mPosition.getChapterId().equals(mChapter.getId())) {

                    // A saved position from another chapter starts this chapter at the top,
                    // because restoring only happens when the index is above 0. From here on the
                    // position is this chapter's, so it is saved with this chapter's id.
                    mPosition.setChapterId(mChapter.getId());
                    mPosition.setWordIndex(0);
                }

                //Subtract number of preceding words to represent local scroll position
                if (mPosition.getWordIndex() >= mWordsOffset) {

                    mPosition.setWordIndex(mPosition.getWordIndex() - mWordsOffset);
                }
            }
        }

        mScrollView = mainView.findViewById(R.id.chapter_scroll);

        // Fires on every scroll change of the view, including the programmatic scrollTo calls made
        // by the restore task and the volume keys.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {

                mScrollY = mScrollView.getScrollY();

                //Only update position data when fragment visible
                if (mIsVisible) {

                    //Calculate on which line the scrollview is positioned
                    String text = mChapterTextView.getText().toString();
                    int charsPerLine = text.length()/mChapterTextView.getLineCount();
                    int scrollIndex = (mScrollY / mChapterTextView.getLineHeight()) * charsPerLine;
                    // Counts the words above that point and stores two fewer; with 180 words
                    // above, the index becomes 178. Three or fewer words leave the position
                    // unchanged.
                    String[] words = text.substring(0, scrollIndex).split("\\W+");

                    if (words.length > 2) {

                        int position = words.length - 2;

                        if (mPosition == null) {

                            mPosition = new ReadPosition(
                                    mStory.getId(), mChapter.getId(), 0,
                                    System.currentTimeMillis() / 1000);
                        }

                        // The tracked index stays local to this chapter; onPause converts it to a
                        // story-wide value when saving.
                        mPosition.setChapterId(mChapter.getId());
                        mPosition.setWordIndex(position);
                    }
                }
            }
        });

        //Restore scroll position
        if (mPosition != null && mPosition.getWordIndex() > 0) {

            //Post the task so that we can ensure the
            // scroll view has been rendered and has dimensions
            mScrollView.post(new Runnable() {

                @Override
                public void run() {

                    //Calculate on which line to place the scroll view
                    String text = mChapterTextView.getText().toString();
                    int charsPerLine = text.length()/mChapterTextView.getLineCount();
                    int scrollIndex = 0;
                    String[] words = text.split("\\W+");

                    // If the stored index is not below this chapter's word count, scrollIndex
                    // stays 0 and the view scrolls to the top.
                    if (words.length > mPosition.getWordIndex()) {

                        Timber.e("Restoring reading position: " + mPosition.getStoryId() + " " + mPosition.getChapterId() + " " + mPosition.getWordIndex());
                        for (int i = 0; i < mPosition.getWordIndex(); i++) {

                            scrollIndex += words[i].length() + 1;
                        }
                    }

                    // Integer division rounds down to a whole line before converting to pixels.
                    int position = (scrollIndex/charsPerLine) * mChapterTextView.getLineHeight();
                    mScrollView.scrollTo(0, position);
                }
            });
        }
        // The root view must be focusable and focused to receive key events; without this, onKey
        // would not be called.
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(this);

        return mainView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so preference changes made elsewhere take effect when the user
        // returns to the reader.
        setUpFontStyle();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
    }

    @Override
    public void onPause() {

        // Nothing is saved while the fragment is off screen or when no position was set up during
        // view creation.
        if (mIsVisible && mStory != null && mPosition != null) {

            Timber.d("Saving reading position: " + mPosition.getChapterId() + " " + mPosition.getWordIndex());
            // Adds back the preceding chapters' words so the saved index counts across the whole
            // story again, and takes them off after saving, so the index stays local to this
            // chapter for the next pause.
            mPosition.setWordIndex(mWordsOffset + mPosition.getWordIndex());
            // The read time is stored in seconds since the epoch, matching how new positions are
            // stamped.
            mPosition.setReadAt(System.currentTimeMillis() / 1000);
            mStoryProvider.saveReadingPosition(mPosition);
            mPosition.setWordIndex(mPosition.getWordIndex() - mWordsOffset);
        }

        super.onPause();
    }

    @Override
    public void onDetach() {

        mStateCallback.onFragmentDetached(Constants.STORY_CHAPTER_FRAGMENT);
        super.onDetach();
    }

    //Handle user interaction for page scroll when volume button pressed
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Returning true consumes the event, so while volume scrolling is on, the volume keys do
        // not also change the volume.
        boolean result = true;

        //Get app preferences
        SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(
                "ReadUpPreferences", Context.MODE_PRIVATE);
        // The preference is read on every key event and defaults to enabled, so a change applies
        // to the next key press.
        boolean volumeScroll = prefs.getBoolean("SettingsVolumeScroll", true);

        if (volumeScroll) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Scrolls only on the press action; the key release still lands in this case
                    // and is consumed without scrolling again.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        // Moves 50 pixels per press; the scroll listener then updates the tracked
                        // word index.
                        mScrollView.scrollTo(0,mScrollView.getScrollY() + 50);
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        mScrollView.scrollTo(0, mScrollView.getScrollY() - 50);
                    }
                    break;

                // Other keys are left for normal handling.
                default:
                    result = false;
                    break;
            }
        } else {

            result = false;
        }

        return result;
    }

    private void setOnLongPressListener() {

        if (mChapterTextView != null) {

            mChapterTextView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Option order matters: index 0 opens the comment list and index 1 opens the
                    // add-comment form, as matched in onItemClick.
                    String[] options = {getString(R.string.comment_see), getString(R.string.comment_title)};

                    AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            if (position == 0) {

                                CommentsListFragment commentsListFragment = CommentsListFragment.newInstance(
                                        mStory.getId(), mChapter.getId());
                                commentsListFragment.show(getActivity().getSupportFragmentManager(), "TAG22");

                            } else {

                                AddCommentFragment addCommentFragment = AddCommentFragment.newInstance(
                                        mStory.getId(), mChapter.getId());
                                addCommentFragment.show(getActivity().getSupportFragmentManager(), "TAG21");
                            }
                            // The choice dialog closes once either comment fragment has been
                            // shown.
                            Utils.dismissDialog(mDialog);
                        }
                    };

                    // A dialog left over from an earlier long press is dismissed before mDialog is
                    // replaced, so the field refers only to the dialog showing.
                    Utils.dismissDialog(mDialog);
                    mDialog = DialogFactory.getSimpleListDialog(getActivity(), null, options, itemClickedListener);
                    mDialog.setOwnerActivity(getActivity());
                    mDialog.show();

                    // Returning true consumes the long click.
                    return true;
                }
            });

        } else {

            Timber.w("Could not set up long press listener");
        }
    }

    private void setUpFontStyle() {

        Typeface type = null;
        int fontSize = -1;

        //Get app preferences
        SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(
                "ReadUpPreferences", Context.MODE_PRIVATE);
        // An unrecognised font name falls through to Roboto by way of the default case.
        String fontString = prefs.getString("ReaderFontType", "AppFontRoboto");
        String size = prefs.getString("ReaderFontSize", "Medium");
        boolean darkMode = prefs.getBoolean("SettingsDarkMode", false);

        //Get font type
        switch (fontString) {

            case "AppFontTimes":
                type = Typeface.createFromAsset(
                        BaseApplication.getAppContext().getAssets(), "fonts/TimesNewRoman/TimesNewRoman.ttf");
                break;

            case "AppFontCourier":
                type = Typeface.createFromAsset(
                        BaseApplication.getAppContext().getAssets(), "fonts/CourierNew/CourierNew.ttf");
                break;

            case "AppFontRoboto":
            default:
                type = Typeface.createFromAsset(
                        BaseApplication.getAppContext().getAssets(), "fonts/Roboto/Roboto.ttf");
                break;
        }

        if (type != null) {

            mChapterTextView.setTypeface(type);
        }

        //Get font size
        switch (size) {

            case "Small":
                // Size codes are 0 for small, 1 for large and -1 for medium; any unrecognised size
                // also maps to medium.
                fontSize = 0;
                break;

            case "Large":
                fontSize = 1;
                break;

            case "Medium":
            default:
                fontSize = -1;
                break;
        }

        // getDimension already returns pixels for the current density, so the size is set in
        // COMPLEX_UNIT_PX to avoid scaling it again.
        mChapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(
                        fontSize == 0 ?
                                R.dimen.text_small : (fontSize == 1 ?
                                R.dimen.text_large : R.dimen.text_medium)));

        //Get app color theme
        mChapterTextView.setTextColor(ContextCompat.getColor(
                BaseApplication.getAppContext(), darkMode ? R.color.white : R.color.black));
        // Dark mode swaps the colors to white text on black; otherwise the text is black on white.
        mChapterTextView.setBackgroundColor(ContextCompat.getColor(
                BaseApplication.getAppContext(), darkMode ? R.color.black : R.color.white));
    }
}
