package com.talnovik.introze.jutil;

import android.content.Context;

import com.google.gson.Gson;
import com.talnovik.introze.IntrozApplication;

public class Utils {
    static Gson gson;

    /**
     * Must run before getGson(), which otherwise returns null.
     */
    public static void init(IntrozApplication application) {
        gson = new Gson();
    }

    public static Gson getGson() {
        return gson;
    }

    public static String getFilesProvider(Context mContext) {
        // The authority is the package name plus ".file-provider" and has to match the provider
        // declared for the app.
        return mContext.getPackageName() + ".file-provider";
    }

    public static int showStartUsingPoints(int myPoints) {
        int points = 4;

        if (myPoints > 199) {
            if (myPoints > 499) {
                if (myPoints > 999) {
                    if (myPoints > 1999) {
                        points = myPoints > 1999 ? 5 : 0;
                    }
                } else {
                    points = 3;
                }
            } else {
                points = 2;
            }
        } else {
            points = 1;
        }

        return points;
    }

}
