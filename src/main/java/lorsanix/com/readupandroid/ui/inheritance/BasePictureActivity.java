/*
 * Base activity for choosing a profile picture from the gallery and applying it. takePicture opens
 * the picker. onActivityResult decodes the chosen image in the background, then on the UI thread
 * shows it at once; when updateUserWithNewPicture is true it also sends the image to the server
 * through uploadPictureAsync. A successful upload stores the returned user locally and refreshes
 * the views again. Every failure shows the same error dialog, and subclasses supply the views to
 * update, any of which may be null.
 */
package lorsanix.com.readupandroid.ui.inheritance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import lorsanix.com.readupandroid.ui.adapter.DrawerAdapter;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.ui.view.BlurredImageView;
import lorsanix.com.readupandroid.util.AppData;
import lorsanix.com.readupandroid.util.BitmapUtils;
import lorsanix.com.readupandroid.util.DbUtils;

public abstract class BasePictureActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to tell the picker's result apart from other
     * results.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    public void takePicture() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes pass through untouched after the super call.
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                BitmapUtils.getPictureFromIntentAsync(this, data).continueWith(new Continuation<Bitmap, Void>() {
                    @Override
                    public Void then(Task<Bitmap> task) throws Exception {
                        Bitmap userPicture = task.getResult();
                        if (!task.isFaulted() && userPicture != null) {
                            // The picture is shown before any upload, so it stays visible even if
                            // the upload later fails.
                            updateUi(userPicture);
                            if (updateUserWithNewPicture()) {
                                uploadPictureAsync(userPicture);
                            }
                        } else {
                            DialogFactory.showSimpleDialog(BasePictureActivity.this, R.string.register_error_upload_title, R.string.register_error_upload_text);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // Any non-OK result, including backing out of the picker, or missing data, shows
                // the upload error dialog.
                DialogFactory.showSimpleDialog(this, R.string.register_error_upload_title, R.string.register_error_upload_text);
            }

        }
    }

    private void uploadPictureAsync(final Bitmap userPicture) {
        Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // Runs on a background thread; the bitmap is wrapped as a drawable and encoded
                // through BitmapUtils.drawableToBase64String into the picture_file field.
                JsonObject jsonBody = getJsonObjectWithPictureField(new BitmapDrawable(getResources(), userPicture));
                // An empty body returns null, which the continuation below treats as a failure.
                if (jsonBody.equals(new JsonObject())) {
                    return null;
                }
                String userId = AppData.getCurrentId();
                String url = UrlHelper.getUserUrl(userId);
                // Sends a PUT with the JSON body to the current user's URL through
                // TokenHelper.doCall.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("PUT", url)
                        .setJsonObjectBody(jsonBody));
                String errorMsg = ApiParser.parseErrorAfterPutUser(result);
                // A non-empty parsed error message means the update was rejected, and returning
                // null leads to the error dialog.
                if (!TextUtils.isEmpty(errorMsg)) {
                    return null;
                } else {
                    // On success, the user parsed from the response replaces the locally saved app
                    // user before the bitmap is passed on.
                    DbUtils.saveAppUser(
                            ApiParser.parseUser(result)
                    );
                    return userPicture;
                }
            }
        }).continueWith(new Continuation<Bitmap, Void>() {
            @Override
            public Void then(Task<Bitmap> task) throws Exception {
                Bitmap userPicture = task.getResult();
                // The else branch is also reached when call throws, because the task is then
                // faulted; the dialog shows on the UI thread.
                if (!task.isFaulted() && userPicture != null) {
                    updateUi(userPicture);
                } else {
                    DialogFactory.showSimpleDialog(BasePictureActivity.this, R.string.register_error_upload_title, R.string.register_error_upload_text);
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
    /**
     * Each of the three hooks may return null, and that part is then skipped; the drawer adapter
     * is notified so it redraws its rows.
     */
    private void updateUi(Bitmap userPicture) {
        if (getProfileBlurredView() != null) {
            getProfileBlurredView().setImageBitmap(userPicture);
            getProfileBlurredView().setVisibility(View.VISIBLE);
        }
        if (getProfileImageView() != null) {
            getProfileImageView().setImageBitmap(userPicture);
            getProfileImageView().setVisibility(View.VISIBLE);
        }
        if (getDrawerToRefresh() != null) {
            getDrawerToRefresh().notifyDataSetChanged();
        }
    }

    /**
     * True when the new picture should be uploaded to the server, false to only show it.
     */
    public abstract boolean updateUserWithNewPicture();

    public abstract BlurredImageView getProfileBlurredView();

    public abstract ImageView getProfileImageView();

    public abstract DrawerAdapter getDrawerToRefresh();
}
