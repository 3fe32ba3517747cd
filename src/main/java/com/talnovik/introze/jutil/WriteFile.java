package com.talnovik.introze.jutil;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WriteFile {

    /**
     * Writes data to contact_sync/fileName on external storage, replacing what the file held, and
     * returns the file to upload.
     */
    public static File writeFileIntoStorage(String data, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "contact_sync");
        // The result of mkdirs is not checked. It returns false when the directory already exists,
        // which is fine here.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            // FileOutputStream truncates an existing file, so the new data replaces the old
            // content.
            FileOutputStream fileOutput = new FileOutputStream(file);
            fileOutput.write(data.getBytes(StandardCharsets.UTF_8));
            fileOutput.close();
        } catch (IOException e) {
            // On failure the error is only logged and the File is still returned.
            Log.d("WriteFile", " writeFileIntoStorage " + e);
        }
        return file;
    }
}
