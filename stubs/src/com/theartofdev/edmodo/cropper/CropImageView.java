/*
 * Stand-in for CropImageView of the Android image-cropper library (com.theartofdev.edmodo.cropper)
 * for this project, which no registry serves. Written from this app's callers, not from the library's
 * sources. The app uses only the Guidelines enum (CropImageView.Guidelines.ON, given to
 * CropImage.ActivityBuilder.setGuidelines); the stand-in's crop activity shows no crop frame, so the
 * value is carried in the intent but has no visible effect.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Whether crop guidelines are drawn. */
    public enum Guidelines {
        /**
         * The library also has ON_TOUCH.
         */
        OFF,
        ON
    }
}
