/*
 * Appends text lines to one fixed log file at the root of external storage, reads the whole file
 * back as a single string, and deletes that file. The write and read methods first check the
 * storage state through the two state helpers. Any IOException is caught and dropped, so the
 * caller only sees a failed read, as null.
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

public class LogX {

    /**
     * Resolved once when the class loads, so every method here works on this same file.
     */
    private static File myExternalFile = new File(Environment.getExternalStorageDirectory(), "introze_log_new.txt");

    public static void writeExternal(String data) {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            try {
                // Append mode adds one newline-terminated line after the existing content, and
                // creates the file if it is missing.
                FileOutputStream fileOutput = new FileOutputStream(myExternalFile, true);
                fileOutput.write((data + "\n").getBytes());
                fileOutput.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Does nothing when the log file does not exist.
     */
    public static void deleteFolder() {
        if(myExternalFile.exists()){
            deleteRecursive(myExternalFile);
        }
    }

    /**
     * Children are deleted first because File.delete only removes empty directories. A plain file
     * skips the loop and is deleted directly.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null && fileOrDirectory.listFiles().length > 0) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        if (fileOrDirectory != null) {
            fileOrDirectory.delete();
        }
    }

    public static String readExternal() {

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            try {
                FileInputStream fin = new FileInputStream(myExternalFile);
                DataInputStream in = new DataInputStream(fin);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                String fileData = "";
                // Each line gets a newline in front of it, so lines a and b come back as newline,
                // a, newline, b. An empty file gives an empty string, not null.
                while ((line = br.readLine()) != null) {
                    fileData += "\n" + line;
                }
                in.close();
                return fileData;
            } catch (IOException e) { }
        }

        // Reached when storage is not mounted writable, or when reading throws, for example
        // because the file does not exist yet.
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
     * True only when the state is fully mounted. Any other state, including read-only, gives
     * false.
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
