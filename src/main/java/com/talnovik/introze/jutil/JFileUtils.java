package com.talnovik.introze.jutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JFileUtils {

    /**
     * Saves the bitmap as a JPEG in the app's cache folder and returns the file's path, or null
     * when it cannot be written.
     */
    public static String getRealPath(Context context, Bitmap bitmap) {
        // The name comes from the current time in milliseconds, so two calls in the same
        // millisecond write to the same file.
        File file = new File(context.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Written at JPEG quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Content URI of the file through the app's FileProvider, so another app (the camera) can
     * write to it. The file must be under a path listed in res/xml/file_paths.xml.
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority must equal the one declared in the manifest. FileProvider throws
        // IllegalArgumentException for an unknown authority or a path outside file_paths.
        return FileProvider.getUriForFile(context, Utils.getFilesProvider(context), file);
    }
}
