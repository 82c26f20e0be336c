/*
 * Lets the user pick a cover: the choose button starts the system picker for any image type, and
 * onActivityResult passes the result to BitmapUtils.getPictureFromIntentAsync, then shows the
 * bitmap in the preview in a continuation run on the UI thread. The picked picture lives only in
 * the ImageView.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.util.BitmapUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Third step of WriteStoryActivity: the story's cover, picked from the gallery and shown as a
 * preview. Nothing is sent or saved.
 */
public class WriteStoryCoverFragment extends Fragment {

    /**
     * Request code that ties the picker result to this fragment; results with any other code are
     * ignored.
     */
    private static final int RESULT_LOAD_COVER = 1;

    private ImageView mCoverImage;

    public static WriteStoryCoverFragment getInstance() {
        return new WriteStoryCoverFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_write_story_cover, container, false);
        mCoverImage = (ImageView) mainView.findViewById(R.id.write_story_cover_image);
        mainView.findViewById(R.id.write_story_cover_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // Calling the fragment's startActivityForResult, not the activity's, is what
                // routes the result to this fragment's onActivityResult.
                startActivityForResult(photoPickerIntent, RESULT_LOAD_COVER);
            }
        });
        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result stops here without any message.
        if (requestCode != RESULT_LOAD_COVER || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        BitmapUtils.getPictureFromIntentAsync(getActivity(), data).continueWith(new Continuation<Bitmap, Void>() {
            @Override
            public Void then(Task<Bitmap> task) throws Exception {
                // The fragment may have been detached while the picture loaded; getContext would
                // then return null, so nothing is shown.
                if (!isAdded()) {
                    return null;
                }
                Bitmap cover = task.getResult();
                if (!task.isFaulted() && cover != null) {
                    if (mCoverImage != null) {
                        mCoverImage.setImageBitmap(cover);
                    }
                } else {
                    // A faulted task or a null bitmap logs the task's error and shows a toast with
                    // the register upload error text.
                    Timber.e("Cover not loaded: " + task.getError());
                    Utils.showToast(getContext(), R.string.register_error_upload_text);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
