/*
 * Reports what kind of network the device has, and uploads the log file to a fixed provisioning
 * address. getConnectivityStatus and isOnline both read the active network from
 * ConnectivityManager. sendFile sends a multipart POST on an AsyncTask worker thread: a "user"
 * form field plus the log file from FileUtils. It then shows a success or error toast on the UI
 * thread, depending on whether the server sent back any lines.
 */
package ru.e2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.newnarodtelefon.R;

public class NetworkUtils {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Maps the active network to one of the three codes above. Wi-Fi gives 1 and mobile gives 2;
     * no active network, or any other network type, gives 0.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }


    /**
     * True only when an active network exists and it reports itself connected.
     */
    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns at once; the upload and the toast happen later, off this call.
     */
    public static void sendFile(final String user) {

        AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... unused) {

                File f = FileUtils.getOutputLogFile();

                // Stays null when the request throws an IOException, and onPostExecute treats that
                // as a failure.
                List<String> response = null;
                try {
                    MultipartUtility multipart = new MultipartUtility(
                            "https://provisioning.example/send_log/send_log.pl", "UTF-8");

                    multipart.addFormField("user", user);

                    multipart.addFilePart("file", f);

                    response = multipart.finish();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                Context context = Sipdroid.getContext();
                // An empty response is reported as an error, the same way a failed request is.
                if (result != null && result.size() > 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
                }
            }

        };

        task.execute();
    }
}
