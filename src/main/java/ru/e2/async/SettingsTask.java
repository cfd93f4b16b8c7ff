/*
 * Posts the device and subscriber ids to the settings URL and lets SettingsParser handle the
 * answer. The parser's bundle is discarded, so the payload holds only the b.afterRegister flag.
 */
package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.newnarodtelefon.R;
import ru.e2.xml.SettingsParser;

/**
 * Loads the subscriber's settings; {@link SettingsParser} stores them
 */
public class SettingsTask extends Task {

    private final boolean afterRegister;

    public SettingsTask(Context context, OnTaskCompleteListener listener, boolean afterRegister) {
        super("task.settings", context, listener);
        this.afterRegister = afterRegister;
    }

    @Override
    protected Bundle run() throws Exception {
        Sipdroid app = Sipdroid.getContext();
        // A failed post or parse throws out of run, and Task records that as an EXCEPTION result.
        new SettingsParser(context).parseXml(post(context.getString(R.string.settings_url),
                "device_id", app.getPhoneDeviceId(), "subscriber_id", app.getSubscriberId()));
        Bundle b = new Bundle();
        b.putBoolean("b.afterRegister", afterRegister);
        return b;
    }
}
