/*
 * Stand-in for CropImageActivity of the Android image-cropper library (com.theartofdev.edmodo.cropper)
 * for this project, which no registry serves. Written from this app's callers, not from the library's
 * sources. Register it in the app manifest:
 *   <activity android:name="com.theartofdev.edmodo.cropper.CropImageActivity" />
 *
 * It shows no crop frame: it asks the system for an image (ACTION_GET_CONTENT, image/*), decodes the
 * picked image (scaled down to at most MAX_SIDE px a side, turned upright by its EXIF orientation),
 * cuts the centred largest area of the aspect ratio asked for (whole image when no ratio is fixed),
 * writes it as a JPEG into the cache dir and finishes with RESULT_OK and the file:// uri of that JPEG
 * (read back by CropImage.getActivityResult). A cancelled pick, an unreadable image or a missing
 * picker finishes with RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final String TAG = "CropImageActivity";
    /** Request code of the image pick this activity starts. */
    static final int PICK_IMAGE_REQUEST_CODE = 200;
    /** Longest side of the decoded image; larger images are subsampled. */
    static final int MAX_SIDE = 2048;
    static final int JPEG_QUALITY = 90;
    private static final String STATE_PICKING = "picking";

    private boolean picking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            picking = savedInstanceState.getBoolean(STATE_PICKING, false);
        }
        if (!picking) {
            pickImage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKING, picking);
    }

    private void pickImage() {
        // Gallery only; the library's picker chooser also offers the camera.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
            picking = true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no image picker", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        picking = false;
        Uri picked = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File cropped = crop(picked);
            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(cropped));
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "could not crop " + picked, e);
            // A failure ends as RESULT_CANCELED here; the library returns its error result code
            // 204 carrying the exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes the image at the uri, crops it as asked and writes it to a new JPEG in the cache dir. */
    private File crop(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        while (longest / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = open(source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("not a decodable image: " + source);
        }

        Bitmap upright = rotate(decoded, exifDegrees(source));
        Bitmap cropped = centreCrop(upright);

        File dir = new File(getCacheDir(), "cropped");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File out = File.createTempFile("cropped_", ".jpg", dir);
        try (OutputStream os = new FileOutputStream(out)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
                throw new IOException("JPEG encoding failed");
            }
        }
        if (cropped != upright) {
            cropped.recycle();
        }
        if (upright != decoded) {
            upright.recycle();
        }
        decoded.recycle();
        return out;
    }

    private InputStream open(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        return in;
    }

    /** Clockwise rotation that makes the image upright, from its EXIF orientation (0 if none). */
    private int exifDegrees(Uri source) {
        try (InputStream in = open(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The centred largest part of the bitmap with the asked aspect ratio (the bitmap if none). */
    private Bitmap centreCrop(Bitmap bitmap) {
        Intent intent = getIntent();
        int ratioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
        int ratioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
        boolean fix = intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (!fix || ratioX <= 0 || ratioY <= 0) {
            return bitmap;
        }
        int cropWidth;
        int cropHeight;
        if ((long) width * ratioY > (long) height * ratioX) {
            // Wider than asked: keep the full height.
            cropHeight = height;
            cropWidth = (int) Math.max(1, Math.round((double) height * ratioX / ratioY));
        } else {
            // Taller than (or just as) asked: keep the full width.
            cropWidth = width;
            cropHeight = (int) Math.max(1, Math.round((double) width * ratioY / ratioX));
        }
        cropWidth = Math.min(cropWidth, width);
        cropHeight = Math.min(cropHeight, height);
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }
}
