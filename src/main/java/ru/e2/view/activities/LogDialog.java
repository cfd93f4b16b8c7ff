/*
 * A confirmation dialog that, once accepted, sends the app log to support under the stored SIP
 * login.
 */
package ru.e2.view.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.e2.db.PrefManager;
import ru.e2.util.NetworkUtils;

/**
 * Offers to send the application's log to the operator
 */
public class LogDialog extends AlertDialog {

    public LogDialog(Context context) {
        super(context);
        setTitle("Журнал");
        setMessage("Отправить журнал работы приложения в службу поддержки?");
        setButton(BUTTON_POSITIVE, "Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String user = PrefManager.getSipUser();
                // When no SIP user is stored yet, the stored phone number identifies the log
                // instead.
                NetworkUtils.sendFile(user != null ? user : PrefManager.getNumber());
            }
        });
        // A null listener means the button only closes the dialog.
        setButton(BUTTON_NEGATIVE, "Отмена", (DialogInterface.OnClickListener) null);
    }
}
