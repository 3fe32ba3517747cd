/*
 * Loads, downsamples and rotates photos from file paths, and builds file locations under external
 * storage for profile images. getImage is the main path: it decodes a file with decodeFile, which
 * sizes the sample through calculateInSampleSize, then reads the EXIF orientation and rotates with
 * rotateOrientation. getBitmap and getProfileImageFromSdCard are separate decode paths with their
 * own scaling rules. All methods are static and keep no state.
 */
package com.talnovik.introze.jutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class ImageUtil {
    /**
     * Handles only URIs whose getPath points to an existing local file; otherwise it returns null.
     * An exception after decoding is swallowed, so the caller may get a decoded but unrotated
     * bitmap rather than null.
     */
    public static Bitmap getImage(Uri uri, Context context) {

        Bitmap photo = null;
        if (uri != null) {
            File imageFile = new File(uri.getPath());
            if (imageFile.exists()) {
                try {
                    photo = decodeFile(imageFile);
                    if (photo != null) {
                        int angle = getCameraPhotoOrientation(context, uri, uri.getPath());
                        if (angle != 0)
                            photo = rotateOrientation(photo, angle);

                    }

                } catch (Exception ignored) {
                }
            }
        }

        return photo;
    }

    /**
     * Maps the three rotation tags to 90, 180 or 270 degrees; any other tag, including mirrored
     * ones, and any read failure give 0, so the image is left unrotated.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Picks the smaller of the two rounded ratios so neither side falls far below the request.
     * Example: 1800 high by 2400 wide with 600 by 600 gives round(3)=3 and round(4)=4, so 3. An
     * image no larger than the request in both sides keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Applies the same ratio rule as calculateInSampleSize, but to an already decoded bitmap's own
     * width and height.
     */
    public static int calculateInSampleSizeForBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes twice: the first pass with inJustDecodeBounds only fills outWidth and outHeight, and
     * the stream is reopened because that pass consumes it. Example: 4000 by 3000 against 600
     * gives ratios 7 and 5, so scale 5, which the decoder rounds down to a power of two, 4,
     * yielding about 1000 by 750. Any failure returns null.
     */
    public static Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            // Find the correct scale value.
            final int REQUIRED_SIZE = 600;

            int scale = calculateInSampleSize(o, REQUIRED_SIZE, REQUIRED_SIZE);

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns a new rotated, filtered bitmap; if creation fails, the input bitmap is returned
     * unchanged.
     */
    public static Bitmap rotateOrientation(Bitmap bitmap, float angle) {

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Uses the same tag-to-degree mapping as getCameraPhotoOrientation, but reads the path
     * directly without a content resolver, and returns 0 for any other tag.
     */
    public static int getOrientation(String imagePath) {
        int orientation = 0;
        ExifInterface exifReader = null;
        try {
            exifReader = new ExifInterface(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int exifOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            orientation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            orientation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            orientation = 270;
        }
        return orientation;
    }

    /**
     * Only builds the location and creates the directory if missing; no file is written. Example:
     * userId 42 gives PinknBlu/Images/profileImage42.jpg under external storage.
     */
    public static Uri getImageUri(int userId) {
        Uri mImageCaptureUri; //uri to store file
        String strMyImagePath = Environment.getExternalStorageDirectory().toString();

        File mythumbsdirectory = new File(strMyImagePath + "/PinknBlu/Images");
        if (!mythumbsdirectory.exists()) {
            mythumbsdirectory.mkdirs();
        }
        String strFname = "profileImage" + userId + ".jpg";
        File f = new File(mythumbsdirectory, strFname);
        mImageCaptureUri = Uri.fromFile(f);
        return mImageCaptureUri;
    }

    /**
     * Ensures the PinknBlu/images/moments directory exists, then returns the user argument exactly
     * as passed.
     */
    public static String getImageUriFromSdCard(String user) {
        Uri mImageCaptureUri;        //uri to store file
        String strMyImagePath = Environment.getExternalStorageDirectory().getPath();

        File mythumbsdirectory = new File(strMyImagePath + "/PinknBlu/images/moments");
        if (!mythumbsdirectory.exists()) {
            mythumbsdirectory.mkdirs();
        }

        String strFname = user;
        File f = new File(mythumbsdirectory, strFname);
        mImageCaptureUri = Uri.fromFile(f);
        return user;
    }

    /**
     * Encodes at JPEG quality 100 and holds the whole encoded image in memory.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The context must be an Activity for the display lookup; any exception, including a failed
     * cast, returns null.
     */
    public static Bitmap getBitmap(Context context, Uri imgUri) {
        try {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgUri.getPath(), bfo);

            int imageW = bfo.outWidth;
            int imageH = bfo.outHeight;
            Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
            int screenW = mDisplay.getWidth();
            int screenH = mDisplay.getHeight();

            // Integer division. Example: a 4000 by 3000 image on a 1080 by 1920 screen gives
            // 4000/1080 = 3, so inSampleSize 6, which the decoder rounds down to 4. An image
            // smaller than the screen gives 0, which the decoder treats as 1.
            int scaleFactor = Math.max(imageW, imageH) / Math.min(screenW, screenH);

            bfo.inJustDecodeBounds = false;
            bfo.inSampleSize = 2 * scaleFactor;
            bfo.inPurgeable = true;

            return BitmapFactory.decodeFile(imgUri.getPath(), bfo);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads profileImage<userId>.jpg straight from PinknBlu, not the Images subfolder that
     * getImageUri uses, and decodes it at full size. If the file is missing, bitmap is null and
     * the getWidth call throws to the caller, since the try has no catch.
     */
    public static Bitmap getProfileImageFromSdCard(int userId) {

        try {
            String strMyImagePath = Environment.getExternalStorageDirectory().toString();

            File mythumbsdirectory = new File(strMyImagePath + "/PinknBlu");
            String strFname = "profileImage" + userId + ".jpg";
            File f = new File(mythumbsdirectory, strFname);

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

            int IMAGE_MAX_SIZE = 90;

            if (bitmap.getWidth() > bitmap.getHeight()) {
                // Scales the shorter side to 90 and keeps the aspect ratio. Example: 1200 by 800
                // gives 1200*90/800 = 135, so the result is 135 by 90. The clamp only caps the
                // long side at its original length.
                int widthToResize = (bitmap.getWidth() * IMAGE_MAX_SIZE) / bitmap.getHeight();
                try {
                    if (widthToResize > bitmap.getWidth()) {
                        widthToResize = bitmap.getWidth();
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, widthToResize, IMAGE_MAX_SIZE, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int heightToResize = (bitmap.getHeight() * IMAGE_MAX_SIZE) / bitmap.getWidth();
                try {
                    if (heightToResize > bitmap.getHeight()) {
                        heightToResize = bitmap.getHeight();
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, IMAGE_MAX_SIZE, heightToResize, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Orientation is read from the original file, so rotation is applied after scaling;
            // getOrientation only returns the four listed angles.
            int orientation = getOrientation(f.getAbsolutePath());

            switch (orientation) {
                case 0:
                    bitmap = ImageUtil.rotateOrientation(bitmap, 0);
                    break;
                case 90:
                    bitmap = ImageUtil.rotateOrientation(bitmap, 90);
                    break;
                case 180:
                    bitmap = ImageUtil.rotateOrientation(bitmap, 180);
                    break;
                case 270:
                    bitmap = ImageUtil.rotateOrientation(bitmap, 270);
                    break;
            }

            return bitmap;
        } finally {

        }


    }
}
