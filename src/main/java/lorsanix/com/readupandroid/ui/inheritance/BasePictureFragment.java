/*
 * Fragment version of the gallery profile-picture flow. takePicture opens the picker, and
 * onActivityResult decodes the result off the UI thread. The picture is then either shown right
 * away or, when updateUserWithNewPicture is true, shown only after uploadPictureAsync has saved it
 * on the server and stored the returned user locally. Every failed step shows one error dialog,
 * and only getProfileImageView is updated.
 */
package lorsanix.com.readupandroid.ui.inheritance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.BitmapUtils;
import lorsanix.com.readupandroid.util.DbUtils;

public abstract class BasePictureFragment extends Fragment {
    private static final int RESULT_LOAD_IMAGE = 1;

    public void takePicture() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picker is started from the fragment, so its result comes back to this fragment's
        // onActivityResult as long as the host activity passes results on through
        // super.onActivityResult.
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Decoding uses the host activity as context, and the continuation runs on the UI
                // thread.
                BitmapUtils.getPictureFromIntentAsync(getActivity(), data).continueWith(new Continuation<Bitmap, Void>() {
                    @Override
                    public Void then(Task<Bitmap> task) throws Exception {
                        Bitmap userPicture = task.getResult();
                        if (!task.isFaulted() && userPicture != null) {
                            // Unlike the activity version, an uploaded picture is not shown until
                            // the server accepts it.
                            if (updateUserWithNewPicture()) {
                                uploadPictureAsync(userPicture);
                            } else {
                                updateUi(userPicture);
                            }
                        } else {
                            DialogFactory.showSimpleDialog(getContext(), R.string.register_error_upload_title, R.string.register_error_upload_text);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // A cancelled pick or missing data shows the same error dialog as a failed decode.
                DialogFactory.showSimpleDialog(getContext(), R.string.register_error_upload_title, R.string.register_error_upload_text);
            }

        }
    }

    private void uploadPictureAsync(final Bitmap userPicture) {
        Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // getResources needs the fragment to still be attached; if it throws here, the
                // task faults and the error path runs.
                JsonObject jsonBody = getJsonObjectWithPictureField(new BitmapDrawable(getResources(), userPicture));
                if (jsonBody.equals(new JsonObject())) {
                    return null;
                }
                String userId = AppData.getCurrentId();
                String url = UrlHelper.getUserUrl(userId);
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("PUT", url)
                        .setJsonObjectBody(jsonBody));
                String errorMsg = ApiParser.parseErrorAfterPutUser(result);
                // An empty error message counts as success: the parsed user is saved and the
                // bitmap returned. Otherwise null signals failure.
                if (TextUtils.isEmpty(errorMsg)) {
                    DbUtils.saveAppUser(
                            ApiParser.parseUser(result)
                    );
                    return userPicture;
                }
                return null;
            }
        }).continueWith(new Continuation<Bitmap, Void>() {
            @Override
            public Void then(Task<Bitmap> task) throws Exception {
                Bitmap userPicture = task.getResult();
                // A faulted task or a null bitmap ends in the dialog, whether it came from an
                // exception, an empty body or a server error.
                if (!task.isFaulted() && userPicture != null) {
                    updateUi(userPicture);
                } else {
                    DialogFactory.showSimpleDialog(getContext(), R.string.register_error_upload_title, R.string.register_error_upload_text);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private JsonObject getJsonObjectWithPictureField(Drawable userPicture) {
        JsonObject jsonObject = new JsonObject();
        if (userPicture != null) {
            jsonObject.addProperty("picture_file", BitmapUtils.drawableToBase64String(userPicture));
        }
        return jsonObject;
    }

    private void updateUi(Bitmap userPicture) {
        // There is no null check here, so getProfileImageView must return a view whenever a
        // picture can arrive.
        getProfileImageView().setImageBitmap(userPicture);
        getProfileImageView().setVisibility(View.VISIBLE);
    }

    /**
     * True to upload the chosen picture before showing it, false to show it locally only.
     */
    public abstract boolean updateUserWithNewPicture();

    public abstract ImageView getProfileImageView();
}
