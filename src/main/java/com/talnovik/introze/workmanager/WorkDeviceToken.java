/*
 * Registers this device with the backend and returns only after the server replies, so WorkManager
 * can retry a failed registration. It builds a stable ID from the Android ID and, when
 * READ_PHONE_STATE is granted, the telephony device ID and SIM serial. It posts that ID with the
 * model, the os.version property and the Firebase token, using Basic auth built from the stored
 * user id and token. A "success" result sets the device-registered flag on the shared JUser and
 * saves it. Any other outcome ends the work with retry.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talnovik.introze.jutil.JUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkDeviceToken extends Worker {
    private String TAG = "dWorkDeviceToken";
    private SharedPreferences spUser;
    public WorkDeviceToken(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final JUser jUser = JUser.getInstance(getApplicationContext());
        spUser = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        // This reads the os.version system property, not a Build.VERSION field.
        String androidVersion = System.getProperty("os.version");

        // Concatenating with "" turns an absent value into the text "null" instead of a null
        // reference, so later string work cannot hit a null.
        String deviceModel = "" + Build.MODEL;

        // Both values stay empty when the permission is missing, and they still go into the ID
        // below.
        String deviceImei = "";
        String deviceSN = "";

        //getting the TelephonyManager object
        TelephonyManager tm = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        //checking if READ_PHONE_STATE permission is granted
            boolean check = this.getApplicationContext().getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE,
                    this.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (check) {
                // The "" prefix makes a null device ID or SIM serial hash as the text "null".
                deviceImei = "" + tm.getDeviceId();
                deviceSN = "" + tm.getSimSerialNumber();
            }

        String androidId = "" + Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The high 64 bits are the Android ID hash widened to long. The low bits are the device ID
        // hash shifted into the upper 32 bits and ORed with the SIM serial hash widened to long.
        // String.hashCode is fixed by the language, so the same inputs give the same ID on every
        // run.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)deviceImei.hashCode() << 32) | deviceSN.hashCode());
        String uniqueId = deviceUuid.toString();


        String userId = spUser.getString("user_id", "");
        String userToken = spUser.getString("user_token", "");
        String credentials = userId + ":" + userToken;
        // NO_WRAP keeps the Base64 text free of line breaks, which a header value needs. For
        // example, user id "7" and token "abc" are encoded from "7:abc".
        final String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        // The reply is awaited, so a failed registration is retried by WorkManager.
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback set the outcome that doWork reads after
        // the latch opens.
        final boolean[] registered = {false};
        Ion.with(getApplicationContext())
                .load("POST", "https://api.app-backend.example/device")
                .setHeader("Authorization", basicAuth)
                .setBodyParameter("device_unique_id", uniqueId)
                .setBodyParameter("device_type", "Android")
                .setBodyParameter("device_model", deviceModel)
                .setBodyParameter("device_os", androidVersion)
                .setBodyParameter("device_token", FirebaseInstanceId.getInstance().getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        Log.d(TAG," DeviceRegister "+response);
                        // A failed request reaches here with a null response, and nothing is
                        // marked registered.
                        if(response!=null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws when "result" is absent, so such a reply is
                                // caught below and counts as a failure.
                                String result = jsonObject.getString("result");
                                if(TextUtils.equals("success", result)) {
                                    jUser.setDeviceRegister(true);
                                    jUser.save(getApplicationContext());
                                    registered[0] = true;
                                }
                            } catch (JSONException f) {
                                f.printStackTrace();
                            }
                        }
                        // The latch is counted down on every path, including parse failures, so
                        // the wait below ends once the callback runs.
                        done.countDown();
                    }
                });
        try {
            // This blocks the worker thread until the callback fires. An interrupt ends the work
            // with retry.
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return registered[0] ? Result.success() : Result.retry();
    }
}
