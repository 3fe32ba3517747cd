// Stand-in for the Android Image Cropper's CropImageActivity.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image, shows the area that will be cropped and, on "Crop", writes that area as a JPEG
 * in the cache directory and returns its file Uri.
 */
public class CropImageActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    private Bitmap source;
    private Rect cropRect;
    private int minWidth;
    private int minHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        if (options == null) {
            options = new Bundle();
        }
        minWidth = options.getInt(CropImage.OPTION_MIN_WIDTH);
        minHeight = options.getInt(CropImage.OPTION_MIN_HEIGHT);
        try {
            source = decode(uri);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (options.getBoolean(CropImage.OPTION_FIX_ASPECT_RATIO)) {
            int side = Math.min(width, height);
            cropRect = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        } else {
            cropRect = new Rect(0, 0, width, height);
        }

        CropImageView imageView = new CropImageView(this);
        imageView.show(source, cropRect,
                CropImageView.CropShape.valueOf(options.getString(CropImage.OPTION_SHAPE, "RECTANGLE")),
                CropImageView.Guidelines.valueOf(options.getString(CropImage.OPTION_GUIDELINES, "OFF")));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        // Unlike the library's activity, the area cannot be moved, resized or rotated, and this
        // button is the only control; the library's menu of crop, rotate and flip actions is
        // absent.
        cropButton.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        return bitmap;
    }

    private void crop() {
        Bitmap cropped = Bitmap.createBitmap(source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        float scale = Math.max((float) minWidth / cropped.getWidth(), (float) minHeight / cropped.getHeight());
        if (scale > 1) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                    Math.round(cropped.getHeight() * scale), true);
        }
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Could not write " + file);
            }
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }
}
