/*
 * Fetches the balance in the background. A parsed answer's payload replaces the stored balance.
 * Any failure to post or parse falls back to the stored value, so a network error still gives a
 * result that holds a balance.
 */
package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import ru.e2.db.PrefManager;
import ru.e2.xml.BalanceParser;

/**
 * Asks the balance; when that fails the last known balance is given
 */
public class BalanceTask extends Task {

    private final boolean afterRegistration;

    public BalanceTask(boolean afterRegistration, Context context, OnTaskCompleteListener listener) {
        super("task.balance", context, listener);
        this.afterRegistration = afterRegistration;
    }

    @Override
    protected Bundle run() {
        Bundle b = null;
        try {
            b = new BalanceParser(context).parseXml(post(PrefManager.getAccountUrl()));
        } catch (Exception e) {
            // the stored balance is given
        }
        if (b != null) {
            PrefManager.setBalance(b.getString("b.payload"));
        } else {
            b = new Bundle();
            b.putString("b.payload", PrefManager.getBalance());
        }
        // The flag is set on both paths, so it reaches the listener whether or not the server
        // answered.
        b.putBoolean("b.afterRegister", afterRegistration);
        return b;
    }
}
