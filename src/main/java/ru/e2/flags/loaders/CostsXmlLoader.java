package ru.e2.flags.loaders;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.e2.newnarodtelefon.R;

/**
 * Provides http client to request xml of costs to remote host
 */
public class CostsXmlLoader extends BaseHttpDownloadTask {
    private OnLoadCompleteListener mOnLoadCompleteListener;

    public CostsXmlLoader(Context context, OnLoadCompleteListener listener) {
        // Posts an empty form. The list is a mutable ArrayList so that setParams() can clear and
        // refill it.
        super(context.getString(R.string.costs_xml_url), new ArrayList<NameValuePair>(0));
        mOnLoadCompleteListener = listener;
    }

    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);

        // Called on every completion, failed or not, so the listener must check isOk(). The
        // listener must not be null.
        mOnLoadCompleteListener.onLoadCompleted(this);
    }


    /**
     * object of this interface will be notified about state of request processing
     */
    public interface OnLoadCompleteListener {
        /**
         * callback method
         *
         * @param object loader's instance
         */
        public void onLoadCompleted(CostsXmlLoader object);
    }
}
