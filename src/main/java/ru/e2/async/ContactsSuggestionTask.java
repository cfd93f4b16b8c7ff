package ru.e2.async;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.LinkedHashMap;

/**
 * Finds the contacts whose phone, separators left out, holds the typed digits; "b.payload" maps phone to name, ordered by name
 */
public class ContactsSuggestionTask extends Task {

    private final String digits;

    public ContactsSuggestionTask(Context context, TaskProgressListener listener, String digits) {
        super("task.suggestions", context, listener);
        this.digits = digits;
    }

    @Override
    protected Bundle run() {
        LinkedHashMap<String, String> phones = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME},
                null, null, Phone.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                // the contact book keeps spaces, brackets and dashes in the number
                String number = c.getString(0);
                if (number != null && number.replaceAll("[\\s()-]", "").contains(digits)) {
                    phones.put(number, c.getString(1));
                }
            }
            c.close();
        }
        Bundle b = new Bundle();
        b.putSerializable("b.payload", phones);
        return b;
    }
}
