package ru.e2.flags.loaders;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.e2.newnarodtelefon.R;

/**
 * Class to establish http request to the web server in order to fetch actual list of countries
 */
public class FlagsXmlLoader extends BaseHttpDownloadTask {
    private OnLoadCompleteListener mOnLoadCompleteListener;

    public FlagsXmlLoader(Context context, OnLoadCompleteListener onLoadCompleteListener) {
        // Posts an empty form. The list is a mutable ArrayList so that setParams() can clear and
        // refill it.
        super(context.getString(R.string.flags_xml_url), new ArrayList<NameValuePair>(0));
        mOnLoadCompleteListener = onLoadCompleteListener;
    }


    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);
        // Fired on every completion, success or failure, so the listener must check isOk() before
        // using the data.
        mOnLoadCompleteListener.onLoadCompleted(this);
    }


    /**
     * Listener inteface to handle loading process events from the parent context
     */
    public interface OnLoadCompleteListener {
        public void onLoadCompleted(FlagsXmlLoader task);
    }

}
