package lorsanix.com.readupandroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lorsanix.com.readupandroid.R;

/**
 * First step of WriteStoryActivity: the story's title. Input stays in the screen's fields; nothing is sent or saved.
 */
public class WriteStoryTitleFragment extends Fragment {

    public static WriteStoryTitleFragment getInstance() {
        return new WriteStoryTitleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_story_title, container, false);
    }
}
