/*
 * Keeps app settings in one private SharedPreferences file named "Yoface", with static helpers to
 * save and read strings and ints and to wipe the whole file. It also holds mutable static globals
 * (a thread id, set and count, a notification id, a shared InboxStyle) that any caller can read or
 * change. The String fields such as userId or emailId hold key names to pass as sKey. Reads never
 * throw to the caller: a missing key, or a lookup that fails, gives "" or 0.
 */
package com.quickblox.sample;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class StaticSharedpreference {

    public static String thread_id = "";
    /**
     * One set shared by every caller in the process, created when the class loads.
     */
    public static HashSet<String> thread_set = new HashSet<>();
    public static int thread_count = 0;
    public static String userId = "userId";
    public static String profilePic = "profilePic";
    public static String emailId = "emailId";
    public static String name = "name";
    public static String quickBlocId = "quickBlocId";
    public static String gender = "gender";
    public static String dob = "dob";
    public static String Base64IMAGE = "";
    public static int value = 0;
    public static String Is_NOTIFICATION = "Is_NOTIFICATION";
    public static String Is_FACEBOOK = "Is_FACEBOOK";
    public static String sexualOrientation = "1";
    public static int NOTIFICATION_ID = 237;

    /**
     * One InboxStyle instance, built when the class loads and shared by every user of this field.
     */
    public static Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

    // SaveInfo ...............................................................................
    public static String saveInfo(String sKey, String sVal, Context sContext) {
        SharedPreferences settings = sContext.getSharedPreferences("Yoface", sContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(sKey, sVal);
        // commit writes to storage before it returns, on the calling thread.
        editor.commit();
        // Returns the key it was given, not the stored value.
        return sKey;
    }
    // Get Info ...............................................................................
    public static String getInfo(String sKey, Context sContext) {
        String sVal = "";
        try {
            SharedPreferences settings = sContext.getSharedPreferences("Yoface", sContext.MODE_PRIVATE);
            // A key that was never saved gives "". A key saved with saveInt makes getString throw
            // ClassCastException, which the catch turns into "".
            sVal = settings.getString(sKey, "");
        } catch (Exception e) {
            sVal = "";
            e.printStackTrace();
        }
        return sVal;
    }

    //Delete SharedPreference.........................................
    public static void deleteSharedPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Yoface", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in "Yoface", both strings and ints.
        editor.clear();
        editor.commit();
    }
    //Integer preferences
    public static String saveInt(String sKey, int sInteger, Context sContext) {
        SharedPreferences settings = sContext.getSharedPreferences("Yoface", sContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(sKey, sInteger);
        editor.commit();
        return sKey;
    }
    public static int getInt(String sKey, Context sContext) {
        int sVal = 0;
        try {
            SharedPreferences settings = sContext.getSharedPreferences("Yoface", sContext.MODE_PRIVATE);
            // Same rule as getInfo: a key saved as a string throws on getInt and is caught, so the
            // result is 0.
            sVal = settings.getInt(sKey, 0);
        } catch (Exception e) {
            sVal = 0;
            e.printStackTrace();
        }
        return sVal;
    }
}
