// Stand-in for the QuickBlox SDK class Utils (com.quickblox.core.helper).
package com.quickblox.core.helper;

import android.content.Context;
import android.provider.Settings;

public class Utils {
    /** The device's ANDROID_ID, or null when the device has none. */
    public static String generateDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
