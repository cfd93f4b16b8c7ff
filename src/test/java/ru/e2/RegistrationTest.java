package ru.e2;

import android.widget.TextView;

import org.junit.Test;

import ru.e2.db.PrefManager;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegistrationTest extends AppTestCase {

    @Test
    public void codeRegistersAndMainScreenShowsNumberAndBalance() {
        MainScreen main = register();
        String number = PrefManager.getNumber();
        assertTrue(number, number.matches("7\\d{10}"));
        assertEquals(number.replaceAll("(\\d)(?=\\d)", "$1 "),
                ((TextView) main.findViewById(R.id.main_self_phone_number)).getText().toString());
        TextView balance = main.findViewById(R.id.balance_text);
        await(() -> balance.getText().toString().contains("0"));
    }
}
