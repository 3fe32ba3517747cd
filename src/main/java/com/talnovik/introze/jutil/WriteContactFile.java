/*
 * Appends text to a named file at the root of external storage, and reads a file from there back
 * as one string. Both methods store the file they touch in one shared static field, so each call
 * replaces the previous call's target.
 */
package com.talnovik.introze.jutil;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class WriteContactFile {

    private static File myExternalFile;

    /**
     * Appends one newline-terminated line, creating the file if needed. The File is returned even
     * when the write threw.
     */
    public static File writeExternal(String data, String fileName) {
        myExternalFile = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            FileOutputStream fileOutput = new FileOutputStream(myExternalFile, true);
            fileOutput.write((data + "\n").getBytes());
            fileOutput.close();
        } catch (IOException e) {

        }
        return myExternalFile;
    }

    public static String readExternal(String fileName) {
        // Reads the fixed file logxz.txt in the same layout as LogX.readExternal, with a newline
        // before each line. Null means storage is not mounted writable or reading failed.
        myExternalFile = new File(Environment.getExternalStorageDirectory(), "logxz.txt");
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            try {
                FileInputStream fin = new FileInputStream(myExternalFile);
                DataInputStream in = new DataInputStream(fin);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                String fileData = "";
                while ((line = br.readLine()) != null) {
                    fileData += "\n" + line;
                }
                in.close();
                return fileData;
            } catch (IOException e) {}
        }

        return null;
    }

    /**
     * True only for a read-only mount.
     */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the state is fully mounted. Read-only and every other state give false.
     */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        } else {
            return false;
        }
    }

}
