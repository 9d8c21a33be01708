/*
 * Creates directories and copies a stream into a file, logging IO failures to logcat instead of
 * throwing them.
 */
package app.telmevia.zhiyu.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Returns the File even when mkdirs did not create the directory.
     */
    public static File makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Copies the input to its end in 4 KB chunks, replacing any earlier file content; the input
     * stream is left open for the caller to close. After an IOException the file is still
     * returned, possibly partial or empty.
     */
    public static File write2SDFromInput(File file, InputStream input) {
        OutputStream output = null;
        try {
            // The file needs a parent path; its directory is made first so the output stream can
            // open.
            makeDir(file.getParent());
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } catch (IOException e) {
            Log.d("FileUtil", e.toString());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.d("FileUtil", e.toString());
            }
        }
        return file;
    }
}
