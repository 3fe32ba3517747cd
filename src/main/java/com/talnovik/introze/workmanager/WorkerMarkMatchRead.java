/*
 * Background WorkManager job that tells the server a match has been read. doWork loads the user
 * settings from the "user" preferences, takes real_id from the input data and starts an
 * asynchronous Retrofit call. It then blocks its worker thread on a one-shot latch until the
 * callback reports. The job succeeds only when the reply is JSON whose "result" equals "success";
 * every other outcome asks WorkManager to retry.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkerMarkMatchRead extends Worker {
    public static final String TAG = "d" + WorkerMarkMatchRead.class.getSimpleName();
    private JUser jUser;
    private SharedPreferences spUser;
    public static final String REAL_ID = "real_id";
    /** Counted down when the request ends; marked tells whether the server answered "success". */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the callback thread and read after await; the latch's countDown/await pair makes
     * the write visible to doWork.
     */
    private boolean marked;


    public WorkerMarkMatchRead(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    @Override
    public Result doWork() {
        this.jUser = JUser.getInstance(getApplicationContext());
        // Must be set before callApi, which builds the auth header from spUser.
        spUser = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        // With no real_id in the input, 0 is sent to the server as is.
        int realId = getInputData().getInt(REAL_ID, 0);
        callApi(realId);
        // The reply is awaited, so WorkManager retries when the request fails or the server does
        // not answer "success".
        try {
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return marked ? Result.success() : Result.retry();
    }

    public void callApi(int realId) {
        RFService rfService = RFClient.getClient().create(RFService.class);
        String authHeader = JUtils.getHeader(spUser);
        Call<ResponseBody> call = rfService.matchMarkRead(authHeader, realId);

        // enqueue runs the request on the HTTP client's own thread; doWork() waits for its outcome.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            // string() consumes the body, so it is read only once and kept in
                            // jsonString.
                            String jsonString = response.body().string();
                            Log.d(TAG, " markRead " + jsonString);
                            // Example: {"result":"success"} sets marked. {"result":"fail"} leaves
                            // it false, and a body with no "result" key throws JSONException,
                            // which is caught; both lead to a retry.
                            if (TextUtils.equals("success", new JSONObject(jsonString).getString("result"))) {
                                marked = true;
                            }
                        } catch (IOException | JSONException e) {

                        }
                    }
                }
                // Reached on every response path, including HTTP errors and unparsable bodies, so
                // await always returns once a response arrives.
                done.countDown();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: marked stays false, so doWork returns retry.
                done.countDown();
            }
        });
    }
}
