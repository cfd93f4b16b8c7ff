/*
 * Keeps a plain-text log file in an app-named folder on external storage, which is created on
 * demand. getStorageDir makes the folder, and getOutputLogFile builds the file path on top of it.
 * addLogLine appends to that file and starts it over once it grows too large. Each step returns
 * null or drops the error instead of throwing.
 */
package ru.e2.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.newnarodtelefon.R;

public class FileUtils {

    public static final String EXTENSION = ".txt";
    /**
     * Resolved once, when the class loads, from the app name resource, so Sipdroid's context must
     * already exist the first time any member here is touched.
     */
    private static final String APP_NAME = Sipdroid.getContext().getResources().getString(R.string.app_name);

    public static File getStorageDir() {
        // Application directory on external storage
        File storageDir = new File(
                Environment.getExternalStorageDirectory(), APP_NAME);

        // An existing folder is reused, and a folder that cannot be created yields null.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            Log.d(FileUtils.class.getSimpleName(), "failed to create directory");
            return null;
        }

        return storageDir;
    }

    public static File getOutputLogFile() {
        File mediaStorageDir = getStorageDir();
        if (mediaStorageDir == null) {
            Log.d(FileUtils.class.getSimpleName(),
                    "failed to create directory");
            return null;
        }

        // Only the path is built; the file itself is created by the first write.
        return new File(mediaStorageDir.getPath() + File.separator + "Log" + FileUtils.EXTENSION);
    }

    public static void addLogLine(String message) {
        File log = FileUtils.getOutputLogFile();
        try {
            // Past roughly one million bytes the whole log is deleted, and writing starts again in
            // a new empty file.
            if (log.length() > 1000000L) {
                log.delete();
                log = FileUtils.getOutputLogFile();
            }

            // Opens in append mode, and each message is followed by a blank line.
            FileWriter out = new FileWriter(log, true);
            try {
                out.write(message + "\n\n");
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }
}
