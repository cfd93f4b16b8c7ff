package ru.e2.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import ru.e2.flags.loaders.BaseHttpDownloadTask;
import ru.e2.model.Result;
import ru.e2.util.FileUtils;

/**
 * Background job run by {@link AsyncTaskManager}: {@link #run()} gives the payload off the main thread.
 */
public abstract class Task extends AsyncTask<Void, Void, Void> {

    private final String key;
    protected final Context context;
    final OnTaskCompleteListener listener;
    final TaskResult result = new TaskResult();
    AsyncTaskManager manager;
    Exception exception;

    protected Task(String key, Context context, OnTaskCompleteListener listener) {
        this.key = key;
        this.context = context;
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    public TaskResult getResult() {
        return result;
    }

    /**
     * @return payload (null for none); a "b.error" entry makes the result ERROR
     */
    protected abstract Bundle run() throws Exception;

    @Override
    protected void onPreExecute() {
        if (listener instanceof TaskProgressListener) {
            ((TaskProgressListener) listener).onTaskLaunch(this);
        }
    }

    @Override
    protected Void doInBackground(Void... unused) {
        try {
            Bundle payload = run();
            if (payload != null) {
                result.payload = payload;
            }
            result.result = result.payload.containsKey("b.error") ? Result.ERROR : Result.SUCCESS;
        } catch (Exception e) {
            exception = e;
            result.result = Result.EXCEPTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        manager.complete(this);
    }

    /**
     * Posts a form to the server and logs the exchange
     *
     * @param fields name, value, name, value...; a null value is left out
     * @return the answer text
     * @throws IOException also when the server refuses (HTTP 4xx, 5xx)
     */
    protected String post(String url, String... fields) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
            }
        }
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpClient client = BaseHttpDownloadTask.getNewHttpClient();
        String status = null;
        try {
            HttpResponse response = client.execute(request);
            status = response.getStatusLine().toString();
            String text = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new IOException(status);
            }
            return text;
        } finally {
            client.getConnectionManager().shutdown();
            FileUtils.addLogLine(url + " " + params + "\n" + status);
        }
    }

    /**
     * What a finished task gives: SUCCESS, ERROR, EXCEPTION or (not finished, cancelled) ABORT, and a never null payload
     */
    public static class TaskResult {
        private Result result = Result.ABORT;
        private Bundle payload = new Bundle();

        public Result getResult() {
            return result;
        }

        public Bundle getPayload() {
            return payload;
        }
    }
}
