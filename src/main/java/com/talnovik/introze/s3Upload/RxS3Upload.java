/*
 * Uploads one local file with a blocking HTTP PUT wrapped in an RxJava Single. The work runs on
 * the io scheduler and the result is emitted on the Android main thread. upload needs
 * S3Utils.ready to supply a token and bucket, reads the whole file into memory, and sends it with
 * the token header and a guessed content type. It emits the key for a 2xx reply and "" otherwise;
 * exceptions caught inside upload also give "" rather than an error.
 */
package com.talnovik.introze.s3Upload;

import android.content.Context;

import com.talnovik.introze.AppUrls;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Uploads a file to the storage bucket under a key (HTTP PUT with the session token) and emits
 * the key on success or "" on failure, on the main thread.
 */
public class RxS3Upload {

    public static Single<String> start(Context context, final String key, final String filePath, int fileType) {
        // Only the application context is captured by the callable, so the background upload holds
        // no Activity.
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> upload(appContext, key, filePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static String upload(Context context, String key, String filePath) {
        try {
            if (!S3Utils.ready(context)) {
                return "";
            }
            byte[] bytes = Files.readAllBytes(new File(filePath).toPath());
            String type = URLConnection.guessContentTypeFromName(filePath);
            StringBuilder path = new StringBuilder(AppUrls.MAIN + "s3/" + S3Utils.bucket);
            for (String part : key.split("/")) {
                // Segments are encoded one at a time so the slashes between them stay. URLEncoder
                // writes a space as "+", which is turned into "%20" for a path, e.g. "a b/c.jpg"
                // becomes "/a%20b/c.jpg".
                path.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(path.toString()).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("x-amz-security-token", S3Utils.token);
            connection.setRequestProperty("Content-Type", type == null ? "application/octet-stream" : type);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps the hundreds digit: 204 gives 2 and returns the key, while
            // 403 gives 4 and returns "".
            return code / 100 == 2 ? key : "";
        } catch (Exception e) {
            return "";
        }
    }
}
