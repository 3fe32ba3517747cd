/*
 * Background WorkManager job that uploads one local file through RxS3Upload. doWork reads the key,
 * path and file type from the input data, starts the upload Single, and blocks on a one-shot latch
 * until the Single reports. A non-empty result string counts as an upload; an empty result or an
 * error leads to a retry. callApi sets uploaded and releases the latch, and doWork reads the flag
 * only after await returns.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnovik.introze.s3Upload.RxS3Upload;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class WorkerS3Upload extends Worker {
    public static final String TAG = "d" + WorkerS3Upload.class.getSimpleName();
    public static final String KEY = "key";
    public static final String PATH = "path";
    public static final String FILETYPE = "file_type";
    File flToUpload;
    /** Counted down when the upload ends; uploaded tells whether it stored the file. */
    private final CountDownLatch done = new CountDownLatch(1);
    private boolean uploaded;

    public WorkerS3Upload(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    @Override
    public Result doWork() {
        // getString gives null for an absent key; null key or path values are passed straight to
        // RxS3Upload.
        String key = getInputData().getString(KEY);
        String path = getInputData().getString(PATH);
        // With no file_type in the input, -1 is passed on.
        int fileType = getInputData().getInt(FILETYPE, -1);
        callApi(key, path, fileType);
        // The upload's end is awaited, so a failed upload is retried by WorkManager.
        try {
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return uploaded ? Result.success() : Result.retry();
    }

    public void callApi(String key, String path, int fileType) {
        // No scheduler is set here, so the thread the callbacks run on depends on RxS3Upload. If
        // it emits before doWork reaches await, the latch is already at zero and await returns at
        // once.
        RxS3Upload.start(getApplicationContext(), key, path, fileType)
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        if (TextUtils.isEmpty(result)) {                                        //empty=failed to upload, otherwise uploaded
                            Log.d(TAG, "Uploading Failed " + result);
                        } else {
                            Log.d(TAG, "Uploading Success " + result);
                            uploaded = true;
                        }
                        // Released in both branches, so await also ends after an empty result.
                        done.countDown();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "ERROR" + "Uploading Failed " + e.getMessage());
                        // An error leaves uploaded false, so doWork returns retry.
                        done.countDown();
                    }
                });
    }
}
