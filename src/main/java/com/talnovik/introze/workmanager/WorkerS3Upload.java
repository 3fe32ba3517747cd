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

public class WorkerS3Upload extends Worker {
    public static final String TAG = "d" + WorkerS3Upload.class.getSimpleName();
    public static final String KEY = "key";
    public static final String PATH = "path";
    public static final String FILETYPE = "file_type";
    File flToUpload;

    public WorkerS3Upload(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    @Override
    public Result doWork() {
        String key = getInputData().getString(KEY);
        String path = getInputData().getString(PATH);
        // A missing file type reaches RxS3Upload as -1.
        int fileType = getInputData().getInt(FILETYPE, -1);
        callApi(key, path, fileType);
        // Success is reported before the upload ends, because the Single is subscribed without
        // blocking; an upload error never makes WorkManager retry.
        return Result.success();
    }

    public void callApi(String key, String path, int fileType) {
        RxS3Upload.start(getApplicationContext(), key, path, fileType)
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        // The upload signals failure by emitting an empty or null string, not by
                        // an error; onError covers thrown failures.
                        if (TextUtils.isEmpty(result)) {                                        //empty=failed to upload, otherwise uploaded
                            Log.d(TAG, "Uploading Failed " + result);
                        } else {
                            Log.d(TAG, "Uploading Success " + result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "ERROR" + "Uploading Failed " + e.getMessage());
                    }
                });
    }
}
