/*
 * Stand-in for CropImage of the Android image-cropper library (com.theartofdev.edmodo.cropper) for
 * this project, which no registry serves. Written from this app's callers (news/AddNewsFragment,
 * news/EditNewsFragment, articles/AddArticlesFragment, articles/EditArticlesFragment), not from the
 * library's sources.
 *
 * CropImage.activity() gives a builder; start(context, fragment) starts CropImageActivity for result
 * with CROP_IMAGE_ACTIVITY_REQUEST_CODE (203). On RESULT_OK, getActivityResult(data).getUri() is a
 * file:// uri of a JPEG in the app's cache dir, so uri.getPath() is a readable file.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    /** Request code the crop activity is started with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

    private CropImage() {
    }

    /** A builder for starting the crop activity. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result carried by the crop activity's result intent, or null when there is none. */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        return uri == null ? null : new ActivityResult(uri);
    }

    /** Options of one crop: the aspect ratio to crop to, and the guidelines setting. */
    public static final class ActivityBuilder {
        private int aspectRatioX;
        private int aspectRatioY;
        private boolean fixAspectRatio;
        /**
         * Defaults to OFF; the library's default is ON_TOUCH, which this enum lacks.
         */
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;

        ActivityBuilder() {
        }

        /** Crop to x:y (also fixes the ratio; setFixAspectRatio(false) lifts it again). */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("aspect ratio values must be positive");
            }
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** The intent that starts CropImageActivity with these options. */
        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0);
            if (guidelines != null) {
                intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            }
            return intent;
        }

        /**
         * Starts the crop activity for the fragment's result; the fragment's onActivityResult gets
         * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        @SuppressWarnings("deprecation")
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** A successful crop: the uri of the cropped image file. */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** file:// uri of the cropped JPEG in the app's cache dir. */
        public Uri getUri() {
            return uri;
        }
    }
}
