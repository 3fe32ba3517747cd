/*
 * Shows short toasts from text or a string resource using the application context, so callers need
 * no Activity.
 */
package com.quickblox.sample.utils;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.quickblox.sample.App;

public class ToastUtils {
    public static void shortToast(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(@StringRes int text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
