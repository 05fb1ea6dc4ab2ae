/*
 * Static helpers that copy, move and delete files given as path strings. copyFile streams bytes
 * from one path to another. moveFile copies, then deletes the source only if the copy succeeded.
 * The four-argument overloads create the destination directory and join directory and name by
 * plain concatenation. copyFileWorker runs a copy on an AsyncTask thread once its source exists.
 */
package com.quameno.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManipulator {

    public static boolean moveFile(String sourcePath, String destPath){
        boolean ret = false;
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()){
            ret = copyFile(sourcePath, destPath);
            if (ret){
                new File(sourcePath).delete();
            }
        }
        return ret;
    }

    /**
     * Paths are joined as dir+name, so directories need a trailing separator, e.g. "/a/" +
     * "b.png".
     */
    public static boolean moveFile(String sDirPath, String sName, String dDirPath, String dName){

        File sourceFile = new File(sDirPath+sName);
        if (sourceFile.exists()){
            File dDir = new File(dDirPath);
            if (dDir.exists() == false){
                dDir.mkdirs();
            }
            return moveFile(sDirPath+sName, dDirPath+dName);
        }
        return false;
    }

    public static boolean copyFile(String sourcePath, String destPath) {
        try {
            File sourceFile = new File(sourcePath);
            if (sourceFile.exists()){
                // The destination is created or truncated. An exception during the copy returns
                // false and may leave a partial file. Each read moves at most 1024 bytes, so a
                // 2500-byte file takes reads of 1024, 1024 and 452.
                try (InputStream in = new FileInputStream(sourcePath);
                     OutputStream out = new FileOutputStream(destPath)) {

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    public static boolean copyFile(String sDirPath, String sName, String dDirPath, String dName){

        File sourceFile = new File(sDirPath+sName);
        if (sourceFile.exists()){
            File dDir = new File(dDirPath);
            if (dDir.exists() == false){
                dDir.mkdirs();
            }
            return copyFile(sDirPath+sName, dDirPath+dName);
        }
        return false;
    }

    /**
     * Returns true whenever no exception is thrown; the boolean from File.delete is not checked.
     */
    public static boolean deleteFile(String sDirPath){

        try {
            File sourceFile = new File(sDirPath);
            sourceFile.delete();
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    public static class copyFileWorker extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            File file = new File(params[0]);
            // Checks for the source up to 10000 times with no pause, copies on the first hit, and
            // returns false if it never appears.
            for (int i = 0; i < 10000; i++) {
                if (file.exists()) {
                    return FileManipulator.copyFile(params[0], params[1]);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }
}
