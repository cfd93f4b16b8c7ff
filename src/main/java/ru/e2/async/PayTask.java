package ru.e2.async;

import android.content.Context;
import android.os.Bundle;

import ru.e2.newnarodtelefon.R;
import ru.e2.xml.PayParser;

/**
 * Orders a payment; the payload is the payment form that {@link PayParser} reads
 */
public class PayTask extends Task {

    private final int amount;

    public PayTask(Context context, OnTaskCompleteListener listener, int amount) {
        super("task.pay", context, listener);
        this.amount = amount;
    }

    @Override
    protected Bundle run() throws Exception {
        return new PayParser(context).parseXml(post(context.getString(R.string.pay_url), "amount", String.valueOf(amount)));
    }
}
