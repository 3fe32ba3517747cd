package com.talnovik.introze.jutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture files: a bitmap written to a file that can be uploaded, and a resource as a Uri that
 * image loaders accept.
 */
public class JFile {

    /**
     * Writes the bitmap as a JPEG into the app's cache folder and returns the file's absolute path.
     * Returns null when there is no bitmap or the file cannot be written.
     */
    public static String getRealPath(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            // createTempFile picks a unique name each call, so files never overwrite one another.
            // They are not deleted here.
            File file = File.createTempFile("picture_", ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Written at JPEG quality 100. A failed compress returns null, and the finally
                // block still closes the stream.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    return null;
                }
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The resource as an android.resource Uri, e.g. android.resource://com.talnovik.introze/drawable/user_dummy_img.
     */
    public static Uri getUriFromResource(Context context, int resId) {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(resId)
                + "/" + res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId));
    }
}
