package lorsanix.com.readupandroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lorsanix.com.readupandroid.R;

/**
 * Last step of WriteStoryActivity: the first chapter, its title and its text. Input stays in the screen's fields; nothing is sent or saved.
 */
public class WriteStoryChaptersFragment extends Fragment {

    public static WriteStoryChaptersFragment getInstance() {
        return new WriteStoryChaptersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_story_chapters, container, false);
    }
}
