package lorsanix.com.readupandroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lorsanix.com.readupandroid.R;

/**
 * Second step of WriteStoryActivity: the story's resume (summary). Input stays in the screen's fields; nothing is sent or saved.
 */
public class WriteStoryResumeFragment extends Fragment {

    public static WriteStoryResumeFragment getInstance() {
        return new WriteStoryResumeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_story_resume, container, false);
    }
}
