// Stand-in for Siren's Siren (update prompts).
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the version file at the given URL on a background thread and, on the main thread, asks
 * the user to update when the store version in it is newer than the installed one. The file is
 * JSON keyed by application id:
 * <pre>{"com.example.app": {"minVersionName": "2.1.0", "minVersionCode": 21}}</pre>
 * Either field may be left out. A newer minVersionName is a major, minor, patch or revision update
 * by the first of its dotted numbers that is higher than the installed versionName's; a higher
 * minVersionCode alone is a version-code update. Each kind shows the alert type set for it.
 */
public class Siren {

    private static final String TAG = "Siren";
    private static final String PREFS = "siren";
    private static final String KEY_SKIPPED = "skipped_version";

    private static Siren instance;

    private final Context context;
    private SirenAlertType majorType = SirenAlertType.OPTION;
    private SirenAlertType minorType = SirenAlertType.OPTION;
    private SirenAlertType patchType = SirenAlertType.OPTION;
    private SirenAlertType revisionType = SirenAlertType.OPTION;
    private SirenAlertType versionCodeType = SirenAlertType.OPTION;

    private Siren(Context context) {
        this.context = context;
    }

    public static synchronized Siren getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new Siren(app);
        }
        return instance;
    }

    public void setMajorUpdateAlertType(SirenAlertType type) {
        majorType = type;
    }

    public void setMinorUpdateAlertType(SirenAlertType type) {
        minorType = type;
    }

    public void setPatchUpdateAlertType(SirenAlertType type) {
        patchType = type;
    }

    public void setRevisionUpdateAlertType(SirenAlertType type) {
        revisionType = type;
    }

    public void setVersionCodeUpdateAlertType(SirenAlertType type) {
        versionCodeType = type;
    }

    /**
     * The check type is ignored in this stub, so each call fetches the file, unlike the real
     * Siren, which uses it to skip checks made sooner than a day or a week after the last one.
     */
    public void checkVersion(final Activity activity, SirenVersionCheckType checkType, final String versionUrl) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject versions = new JSONObject(fetch(versionUrl));
                final JSONObject entry = versions.optJSONObject(context.getPackageName());
                if (entry != null) {
                    main.post(() -> onVersionEntry(activity, entry));
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Version check failed: " + e);
            }
        }, "siren-version-check").start();
    }

    private static String fetch(String versionUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(versionUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + versionUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void onVersionEntry(Activity activity, JSONObject entry) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PackageInfo installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String storeName = entry.optString("minVersionName", null);
        int level = storeName != null && installed.versionName != null
                ? newerLevel(installed.versionName, storeName) : -1;
        if (level >= 0) {
            SirenAlertType[] byLevel = {majorType, minorType, patchType, revisionType};
            show(activity, byLevel[Math.min(level, 3)], storeName);
        } else if (entry.optLong("minVersionCode", 0) > installed.versionCode) {
            show(activity, versionCodeType, String.valueOf(entry.optLong("minVersionCode")));
        }
    }

    /** The index of the first dotted number where the store version is higher, or -1 if it is not newer. */
    private static int newerLevel(String installed, String store) {
        String[] have = installed.split("\\.");
        String[] want = store.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            long a = number(have, i);
            long b = number(want, i);
            if (a != b) {
                return b > a ? i : -1;
            }
        }
        return -1;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private void show(final Activity activity, SirenAlertType type, final String version) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (type == SirenAlertType.NONE
                || (type == SirenAlertType.SKIP && version.equals(prefs.getString(KEY_SKIPPED, null)))) {
            return;
        }
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The title, message and button labels are fixed English here, unlike the real Siren,
        // which takes them from its localized string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("A new version of " + appName + " (" + version + ") is available. Please update.")
                .setPositiveButton("Update", (dialog, which) -> openStore(activity));
        if (type == SirenAlertType.FORCE) {
            builder.setCancelable(false);
        } else if (type == SirenAlertType.OPTION) {
            builder.setNegativeButton("Next time", null);
        } else {
            builder.setNegativeButton("Skip this version",
                    (dialog, which) -> prefs.edit().putString(KEY_SKIPPED, version).apply());
        }
        builder.show();
    }

    private void openStore(Activity activity) {
        String id = context.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
