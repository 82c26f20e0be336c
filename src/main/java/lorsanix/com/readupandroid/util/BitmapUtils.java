package lorsanix.com.readupandroid.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import bolts.Task;

import timber.log.Timber;

/**
 * Reads a picked picture and encodes pictures for upload (the api's "picture_file" field).
 */
public class BitmapUtils {

    /**
     * A picked picture is decoded at a power-of-two reduction so that its longer side is at most
     * this many pixels, e.g. a 4000x3000 photo is decoded at 1000x750.
     */
    private static final int MAX_PICTURE_SIZE = 1024;

    /**
     * JPEG quality of uploaded pictures.
     */
    private static final int UPLOAD_JPEG_QUALITY = 90;

    private BitmapUtils() {}

    /**
     * Decodes the image whose Uri is the intent's data (the result of an ACTION_PICK), on a
     * background thread, through the ContentResolver. The task's result is null when the intent
     * has no Uri or the image cannot be decoded; it faults when the Uri cannot be opened.
     */
    public static Task<Bitmap> getPictureFromIntentAsync(Context context, final Intent data) {
        final ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Uri pictureUri = data != null ? data.getData() : null;
                if (pictureUri == null) {
                    Timber.e("No picture uri in the result intent");
                    return null;
                }

                // First pass reads only the size, to pick the sample size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decode(contentResolver, pictureUri, options);

                int sampleSize = 1;
                int longerSide = Math.max(options.outWidth, options.outHeight);
                while (longerSide / sampleSize > MAX_PICTURE_SIZE) {
                    sampleSize *= 2;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap picture = decode(contentResolver, pictureUri, options);
                if (picture == null) {
                    Timber.e("Could not decode picture: " + pictureUri);
                }
                return picture;
            }
        });
    }

    private static Bitmap decode(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options)
            throws FileNotFoundException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException("No stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Timber.e("Error closing picture stream: " + e.getMessage());
            }
        }
    }

    /**
     * The drawable as JPEG bytes in Base64, on one line (no line breaks), as the api takes in
     * "picture_file". Null gives null.
     */
    public static String drawableToBase64String(Drawable drawable) {
        Bitmap bitmap = ImageBuilder.drawableToBitmap(drawable);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
