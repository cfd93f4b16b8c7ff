package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import ru.e2.newnarodtelefon.R;
import ru.e2.xml.OfflineNumberParser;

/**
 * Sends the subscriber's mobile number; the payload's "number" is the server's number for offline calls
 */
public class OfflineNumberTask extends Task {

    private final String phone;

    public OfflineNumberTask(Context context, OnTaskCompleteListener listener, String phone) {
        super("task.offlinenumber", context, listener);
        this.phone = phone;
    }

    @Override
    protected Bundle run() throws Exception {
        return new OfflineNumberParser(context).parseXml(post(context.getString(R.string.offline_number_url), "phone", phone));
    }
}
