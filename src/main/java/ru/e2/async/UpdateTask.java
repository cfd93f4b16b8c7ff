/*
 * Downloads the file at the stored version address with a GET into update.apk in a cache directory
 * and returns that file's path as "b.payload". Any status but 200 and any I/O failure throw, which
 * Task records as EXCEPTION and the manager hands to the context if it handles exceptions.
 */
package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.e2.db.PrefManager;
import ru.e2.flags.loaders.BaseHttpDownloadTask;
import ru.e2.util.FileUtils;

/**
 * Downloads the new version of the application; "b.payload" is the file's path
 */
public class UpdateTask extends Task {

    public UpdateTask(Context context, OnTaskCompleteListener listener) {
        super("task.update", context, listener);
    }

    @Override
    protected Bundle run() throws Exception {
        String url = PrefManager.getVersionUrl();
        File dir = context.getExternalCacheDir();
        // External cache first, the internal one when getExternalCacheDir gives null; the fixed
        // name makes each download overwrite the last.
        File file = new File(dir != null ? dir : context.getCacheDir(), "update.apk");
        HttpClient client = BaseHttpDownloadTask.getNewHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            FileUtils.addLogLine(url + "\n" + response.getStatusLine());
            // Only 200 passes, so a 206 or 304 throws too.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException(response.getStatusLine().toString());
            }
            OutputStream out = new FileOutputStream(file);
            try {
                response.getEntity().writeTo(out);
            } finally {
                out.close();
            }
        } finally {
            // Runs once the body is written or a step has failed.
            client.getConnectionManager().shutdown();
        }
        Bundle b = new Bundle();
        b.putString("b.payload", file.getPath());
        return b;
    }
}
