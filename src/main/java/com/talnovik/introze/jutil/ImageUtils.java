package com.talnovik.introze.jutil;

import android.content.Context;

/**
 * Only delegates to Utils, so the authority is defined in one place.
 */
public class ImageUtils {

    /**
     * Authority of the app's FileProvider; it is the one Utils names, so both agree with the
     * provider the manifest declares.
     */
    public static String getFilesProvider(Context context) {
        return Utils.getFilesProvider(context);
    }
}
