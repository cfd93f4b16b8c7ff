/*
 * Posts the registration form to the register URL and returns what RegisterParser makes of the
 * answer. The form carries the activation code, the device and subscriber ids held by the
 * Application, and the store flag.
 */
package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.newnarodtelefon.R;
import ru.e2.xml.RegisterParser;

/**
 * Registers the subscriber; the answer's certificate, key and number are stored by {@link RegisterParser}
 */
public class RegisterTask extends Task {

    private final String code;
    private final boolean store;

    public RegisterTask(Context context, String code, boolean store, OnTaskCompleteListener listener) {
        super("task.register", context, listener);
        this.code = code;
        this.store = store;
    }

    /**
     * Registration without an activation code (short install)
     */
    public RegisterTask(Context context, boolean store, OnTaskCompleteListener listener) {
        // The code is null here, and post leaves out null values, so the form carries no code
        // field at all.
        this(context, null, store, listener);
    }

    @Override
    protected Bundle run() throws Exception {
        Sipdroid app = Sipdroid.getContext();
        // An id that was never set is null and is dropped from the form the same way.
        return new RegisterParser(context).parseXml(post(context.getString(R.string.register_url), "code", code,
                "device_id", app.getPhoneDeviceId(), "subscriber_id", app.getSubscriberId(), "store", String.valueOf(store)));
    }
}
