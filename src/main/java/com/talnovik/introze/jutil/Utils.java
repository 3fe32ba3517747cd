/*
 * Keeps one shared Gson instance, builds a file provider authority from the app's package name,
 * and maps a point total to a star rating.
 */
package com.talnovik.introze.jutil;

import android.content.Context;

import com.google.gson.Gson;
import com.talnovik.introze.IntrozApplication;

public class Utils {
    static Gson gson;

    public static void init(IntrozApplication application) {
        gson = new Gson();
    }

    /**
     * Returns null until init has run.
     */
    public static Gson getGson() {
        return gson;
    }

    public static String getFilesProvider(Context mContext) {
        return mContext.getPackageName() + ".file-provider";
    }

    /**
     * Up to 199 gives 1, 200 to 499 gives 2, 500 to 999 gives 3, 1000 to 1999 keeps the starting
     * 4, and 2000 or more gives 5. Negative totals give 1.
     */
    public static int getStarCount(int myPoints) {
        int starCount = 4;

        if (myPoints > 199) {
            if (myPoints > 499) {
                if (myPoints > 999) {
                    if (myPoints > 1999) {
                        starCount = myPoints > 1999 ? 5 : 0;
                    }
                } else {
                    starCount = 3;
                }
            } else {
                starCount = 2;
            }
        } else {
            starCount = 1;
        }

        return starCount;
    }

}
