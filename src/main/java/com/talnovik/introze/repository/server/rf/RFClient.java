/*
 * getClient builds one Retrofit instance lazily, with Gson conversion and a callback executor that
 * posts to the main looper. It is synchronized so that two first calls cannot build two clients.
 */
package com.talnovik.introze.repository.server.rf;

import android.os.Handler;
import android.os.Looper;

import com.talnovik.introze.AppUrls;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client on AppUrls.MAIN; callbacks are delivered on the main thread.
 */
public class RFClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            // Posting through the main Handler lets enqueue callbacks update views directly.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppUrls.MAIN)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> mainHandler.post(command))
                    .build();
        }
        return retrofit;
    }
}
