package ru.e2.flags.loaders;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads image of the flag from web and store in local file
 */
public class FlagImageLoader implements Runnable {
    public static final String TAG = FlagImageLoader.class.getSimpleName();


    public static final int BUFFER_SIZE = 8192;

    private String url;
    private String fileOut;
    private String id;
    private OnLoadCompletedListener mOnLoadCompletedListener;
    private int receiverId;
    /**
     * Defaults to false, so the image is downloaded unless the hint is set.
     */
    private boolean hasImage;


    /**
     * @param id         some kind of image identifier
     * @param url        full url where image may be fetched
     * @param fileOut    out full path to the image at the local file system
     * @param receiverId notifies client about loader instance to make image processing at the UI thread
     */
    public FlagImageLoader(String id, String url, String fileOut, int receiverId,
                           OnLoadCompletedListener onLoadCompletedListener) {
        this.url = url;
        this.fileOut = fileOut;
        this.id = id;
        this.receiverId = receiverId;
        this.mOnLoadCompletedListener = onLoadCompletedListener;
    }

    /**
     * get id of the associated image
     *
     * @return unique user-defined identifier
     */
    public String getId() {
        return id;
    }

    public String getFilePath() {
        return fileOut;
    }

    /**
     * get receiver id for result of loading
     *
     * @return receiver id defined in the constructor
     */
    public int getReceiverId() {
        return receiverId;
    }


    /**
     * hints for the loader
     *
     * @param hasImage if true no need to download image
     */
    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    /**
     * check either image already exists and no need to redownload it
     */
    public boolean hasImage() {
        return hasImage;
    }

    @Override
    public void run() {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean result = false;
        // With the hint set, the listener gets success without any network or file access.
        if (hasImage()) {
            mOnLoadCompletedListener.onLoadCompleted(this, true);
        } else {
            try {
                java.net.URL url = new java.net.URL(this.url);
                // encode url to download data correctly
                try {
                    // The multi-argument URI constructor quotes illegal characters such as spaces
                    // in the path or query. If it fails, the unencoded url is used.
                    java.net.URI uri = new java.net.URI(url.getProtocol(),
                            url.getUserInfo(),
                            url.getHost(),
                            url.getPort(),
                            url.getPath(),
                            url.getQuery(),
                            url.getRef());
                    url = uri.toURL();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // The url must be https, because the connection is cast to HttpsURLConnection.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE);
                // The file is opened only after the server supplies a stream, so an unreachable
                // host does not create or truncate it.
                out = new BufferedOutputStream(new FileOutputStream(this.fileOut));

                transfer(in, out);

                // Set only after a complete copy. After a failed copy a partial file may remain at
                // fileOut.
                result = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.w(TAG, String.format("I/O exception while tried to download flag image from %s; message: %s", this.url, e.getMessage()));
            } finally {

                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (null != out) {
                        // Flush is wrapped so that close() still runs if flush throws.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached exactly once on the download path, with false on failure. It runs on
            // whatever thread executes this Runnable.
            mOnLoadCompletedListener.onLoadCompleted(this, result);
        }


    }

    /**
     * copy stream
     */
    private void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        int read = -1;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Object of this interface will be notified about completion of image loading
     */
    public interface OnLoadCompletedListener {

        /**
         * Trigger when downloading process completed
         *
         * @param loader producer
         * @param result true-ok, false - error occurred
         */
        public void onLoadCompleted(FlagImageLoader loader, boolean result);
    }
}
