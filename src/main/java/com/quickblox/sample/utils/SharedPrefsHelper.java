package com.quickblox.sample.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quickblox.sample.App;
import com.quickblox.users.model.QBUser;

/**
 * Keeps the chat user (with its password) in the app's preferences, so chat can be logged in
 * again later.
 */
public class SharedPrefsHelper {
    private static final String PREFS_NAME = "qb_prefs";
    private static final String QB_USER = "qb_user";
    private static SharedPrefsHelper instance;

    public static synchronized SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Reached through App.getInstance, so this works only after App.onCreate.
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveQbUser(QBUser qbUser) {
        // apply writes to disk in the background; later reads in this process see the value at
        // once.
        prefs().edit().putString(QB_USER, new Gson().toJson(qbUser)).apply();
    }

    public boolean hasQbUser() {
        // True after any save, even one of null, which Gson stores as the text "null".
        return prefs().contains(QB_USER);
    }

    /** The saved user, or null when none was saved. */
    public QBUser getQbUser() {
        String json = prefs().getString(QB_USER, null);
        // Saved "null" text comes back as null as well.
        return json == null ? null : new Gson().fromJson(json, QBUser.class);
    }
}
