/*
 * Fetches temporary S3 credentials from the backend, without an auth header, and waits for the
 * reply so WorkManager can retry a failure. On a reply with success true, it stores the token,
 * identity ids, bucket, CloudFront URL and bucket region in the shared JUser. It then saves JUser
 * and starts S3Utils with the same values. Only that path makes the work succeed.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.s3Upload.S3Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerGetS3Credential extends Worker {
    private String TAG = "dWorkerGetS3Credential";
    private JUser jUser;

    public WorkerGetS3Credential(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, " insideS3");
        jUser = JUser.getInstance(getApplicationContext());
        // The reply is awaited, so a failed fetch is retried by WorkManager.
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback pass the outcome back to doWork after the latch
        // opens.
        final boolean[] saved = {false};
        Ion.with(getApplicationContext())
                .load("GET", "https://api.app-backend.example/s3/token")
                .asString()
                .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String s3Credential) {
                // The log shows only whether a reply arrived, not the credentials.
                Log.d(TAG, " s3Credential "+(s3Credential!=null ? "received" : "null"));
                if(s3Credential!=null){
                    try {
                        JSONObject jsonObject = new JSONObject(s3Credential);
                        // A missing "success" throws and is caught, so the reply counts as a
                        // failure.
                        boolean success = jsonObject.getBoolean("success");
                        if(success){
                            // All six fields are required. A missing one throws before anything is
                            // stored, so no partial set is saved.
                            String token = jsonObject.getString("token");
                            String identityId = jsonObject.getString("identity_id");
                            String identityPoolId = jsonObject.getString("identity_pool_id");
                            String s3Bucket = jsonObject.getString("bucket");
                            String cloudfrontPath = jsonObject.getString("cloudfront_url");
                            String s3BucketRegion = jsonObject.getString("s3_bucket_region");

                            /**
                             * setting and saving token,
                             */
                            jUser.setSaveS3Credential(identityId, token, identityPoolId, s3Bucket, cloudfrontPath, s3BucketRegion);
                            jUser.save(getApplicationContext());

                            // S3Utils is started only after the credentials are saved, using the
                            // same values.
                            S3Utils.init(getApplicationContext(), token, identityId, identityPoolId, s3Bucket, s3BucketRegion);
                            saved[0] = true;
                        }
                    } catch (JSONException f) {

                    }
                }
                // The latch opens on every path, including a null reply or bad JSON.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return saved[0] ? Result.success() : Result.retry();
    }
}
