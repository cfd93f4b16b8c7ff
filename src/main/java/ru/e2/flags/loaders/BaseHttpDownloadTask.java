/*
 * Runs a form-encoded POST request on an AsyncTask background thread and buffers the whole
 * response body in memory. doInBackground builds a fresh HTTP client and records the entity's
 * declared length in streamLength. Only for a 200 status does it hand the stream to loadData,
 * which sizes its buffer from that length and stores the bytes. Subclasses read the result after
 * completion through getLoadedData or isOk. The returned Long is the number of bytes read, or
 * stays -1 when an exception occurs before reading or the status is not 200.
 */
package ru.e2.flags.loaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.e2.SecureSocketFactory;

/**
 * Base class which contains general functionality for loading data from web
 */
public abstract class BaseHttpDownloadTask extends AsyncTask<Void, Integer, Long> {
    public static final String TAG = BaseHttpDownloadTask.class.getSimpleName();

    private String url;
    private List<NameValuePair> params;
    /**
     * -1 means unknown; HttpEntity.getContentLength also reports -1 when the server sends no
     * length, as with chunked responses.
     */
    private long streamLength = -1;
    /**
     * Starts as an empty array rather than null, so isOk and getLoadedData can be called before or
     * without a successful load.
     */
    private byte[] loadedData = {};


    /**
     * @param url endpoint for data requesting
     * @param params request parameters
     */
    public BaseHttpDownloadTask(String url, List<NameValuePair> params) {
        this.url = url;
        this.params = params;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setParams(List<NameValuePair> params) {
        // Copies into the existing list instead of replacing the reference, so the list given to
        // the constructor must be mutable; the ArrayList the subclasses pass qualifies.
        this.params.clear();
        this.params.addAll(params);
    }

    public long getStreamLength() {
        return streamLength;
    }

    protected void setStreamLength(long streamLength) {
        this.streamLength = streamLength;
    }


    /**
     * @return SSL ready https client
     */
    public static HttpClient getNewHttpClient() {
        try {
            // Any exception while building this TLS-capable client falls through to the plain
            // DefaultHttpClient below, so callers always receive a client.
            SSLSocketFactory sf = new SecureSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            // Port 80 serves plain http and port 443 serves https through the custom factory; the
            // thread-safe connection manager is built on this registry.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            Log.e(TAG, "Could not create ssl http client");
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }


    @Override
    protected Long doInBackground(Void... unused) {
        long total = -1;

        // A missing URL fails the task with an exception instead of returning -1.
        if (null == url) {
            throw new RuntimeException("URL address wasn't set to the BaseHttpDownloadTask");
        }

        Log.i(TAG, String.format("request url \"%s\" with params \"%s\"", url, params));

        HttpPost httpPostRequest = new HttpPost(url);
        HttpClient client = getNewHttpClient();
        InputStream inputStream = null;

        try {
            // With an empty parameter list, as the subclasses pass, the POST body is empty.
            httpPostRequest.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(httpPostRequest);
            // Recorded before reading so loadData can size its buffer; it is set for every status,
            // including errors.
            streamLength = response.getEntity().getContentLength();

            inputStream = new BufferedInputStream(response.getEntity().getContent());

            // Non-200 responses are never read, so total stays -1 and loadedData keeps its
            // previous value.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                total = this.loadData(inputStream);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Each call creates its own client, so its connection manager is shut down here after
            // every request, whether it succeeded or failed.
            client.getConnectionManager().shutdown();
        }

        return total;
    }

    public long loadData(InputStream is) {
        byte[] data;
        int loadedCount = -1;
        long total = 0;

        int bufferCellCapacity = 8192;
        // Initial capacity is the declared length capped at 1 MiB (1 << 20 = 1048576); for
        // example, 5000 gives 5000 and 3000000 gives 1048576. The stream still grows past the cap
        // if more bytes arrive.
        int outStreamCapacity = (int) (streamLength > 1 << 20 ? 1 << 20 : streamLength);
        // An unknown length of -1 falls back to the 8192-byte read size.
        if (outStreamCapacity < 0) {
            outStreamCapacity = bufferCellCapacity;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(outStreamCapacity);
        data = new byte[bufferCellCapacity];
        try {
            while ((loadedCount = is.read(data)) > 0) {
                baos.write(data, 0, loadedCount);
                total += loadedCount;
            }
            // Stored only after the whole stream is read; an IOException midway keeps the previous
            // data, while the returned total still counts the bytes read so far.
            this.setLoadedData(baos.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }


        return total;
    }

    public boolean isOk() {
        // Success is judged by a non-empty body, not by the status code, so an empty 200 response
        // reports false.
        return getLoadedData().length > 0;
    }

    protected void setLoadedData(byte[] loadedData) {
        this.loadedData = loadedData;
    }

    public byte[] getLoadedData() {
        return loadedData;
    }

}
