// Stand-in for the Android Image Cropper's CropImage.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Starts CropImageActivity on an image and reads its result: RESULT_OK with the cropped file's
 * Uri, or {@link #CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} with the error.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_OPTIONS = "crop_options";
    static final String EXTRA_RESULT = "crop_result";
    static final String EXTRA_ERROR = "crop_error";
    static final String OPTION_MIN_WIDTH = "min_width";
    static final String OPTION_MIN_HEIGHT = "min_height";
    static final String OPTION_GUIDELINES = "guidelines";
    static final String OPTION_SHAPE = "shape";
    static final String OPTION_FIX_ASPECT_RATIO = "fix_aspect_ratio";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** The cropped image is scaled up to at least this size. */
        public ActivityBuilder setMinCropResultSize(int width, int height) {
            // The library uses this size to keep the user from making the crop window smaller;
            // here no window can be changed, and the size is applied only by scaling after the
            // crop.
            options.putInt(OPTION_MIN_WIDTH, width);
            options.putInt(OPTION_MIN_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString(OPTION_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            options.putString(OPTION_SHAPE, shape.name());
            return this;
        }

        /** With a fixed (1:1) aspect ratio the largest centred square is cropped, else the whole image. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            // In the library the user can still move and resize the fixed-ratio window; here the
            // area is set once and cannot be changed.
            options.putBoolean(OPTION_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_OPTIONS, options);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
