package ru.e2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.e2.db.PrefManager;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.LogDialog;
import ru.e2.view.activities.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.e2.view.widget.togglebutton.OnSwipeTouchListener.CustomToggleSide.CENTER;
import static ru.e2.view.widget.togglebutton.OnSwipeTouchListener.CustomToggleSide.LEFT;

public class OfflineTest extends AppTestCase {
    private static final String CALLBACK = "79000000000";

    @Test
    public void offlineNumberIsCheckedSavedAndSent() {
        MainScreen main = register();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("89161234567");
        // a tap on the toggle's button, with no drag, leaves it in the centre
        View button = main.getToggleSwitchButton().getDefaultButton();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent tap = MotionEvent.obtain(0, 0, action, at[0] + button.getWidth() / 2f, at[1], 0);
            tap.offsetLocation(-at[0], -at[1]);
            button.dispatchTouchEvent(tap);
        }
        settle();
        assertEquals(CENTER, main.getToggleSwitchButton().getSideEnabled());
        swipeLeft(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.number_edit_text);
        assertEquals("89161234567", number.getText().toString());
        number.setText("8916123");
        dialog.findViewById(R.id.apply_button).performClick();
        assertEquals(app.getString(R.string.phone_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        number.setText("+7 916 123 45 67");
        dialog.findViewById(R.id.apply_button).performClick();
        await(() -> CALLBACK.equals(prefs().getString("b.serverofflinenumber", "")));
        assertEquals("+79161234567", prefs().getString("b.myofflinenumber", ""));
        assertEquals("+79161234567", server.phone(PrefManager.getNumber()));
        assertFalse(dialog.isShowing());
        settle();
        swipeLeft(main);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(LEFT, main.getToggleSwitchButton().getSideEnabled());
        dialog.findViewById(R.id.cancel_button).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(CENTER, main.getToggleSwitchButton().getSideEnabled());
    }

    @Test
    public void offlineModeNeedsBothNumbers() {
        MainScreen main = register();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        prefs().edit().putString("b.myofflinenumber", "89161234567").apply();
        swipeLeft(main);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNull(error.findViewById(R.id.number_edit_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.balance_text).getVisibility());
        error.findViewById(R.id.apply_button).performClick();
        settle();
        assertEquals(CENTER, main.getToggleSwitchButton().getSideEnabled());
        prefs().edit().putString("b.serverofflinenumber", CALLBACK).apply();
        swipeLeft(main);
        assertSame(error, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, main.findViewById(R.id.balance_text).getVisibility());
        assertEquals(app.getColor(R.color.main_phone_field_offline),
                ((ColorDrawable) main.findViewById(R.id.number_field).getBackground()).getColor());
    }

    @Test
    public void offlineCallDialsCallbackNumber() {
        MainScreen main = register();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        prefs().edit().putString("b.myofflinenumber", "89161234567").putString("b.serverofflinenumber", CALLBACK).apply();
        swipeLeft(main);
        main.findViewById(R.id.call).performClick();
        assertEquals(app.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dial(main, "+79161234567");
        main.findViewById(R.id.call).performClick();
        Intent call;
        do {
            call = nextStarted();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel://" + CALLBACK + ",89161234567", call.getDataString());
    }

    @Test
    public void logUploadCarriesServerExchanges() {
        MainScreen main = register();
        await(() -> PrefManager.getAccountUrl() != null);
        dial(main, "*564#");
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(log instanceof LogDialog);
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        Map.Entry<String, byte[]> upload = server.uploads().get(0);
        assertEquals(PrefManager.getNumber(), upload.getKey());
        String text = new String(upload.getValue(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(app.getString(R.string.register_url)) && text.contains(app.getString(R.string.settings_url))
                && !text.contains("PRIVATE KEY"));

        server.stop();
        main.findViewById(R.id.delete).performLongClick();
        dial(main, "*564#");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);
    }

    /** Drags the toggle's button to the left edge and lets go, as the user does. */
    private static void swipeLeft(MainScreen main) {
        View button = main.getToggleSwitchButton().getDefaultButton();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? button.getLeft() : 0, 0, 0));
        }
        settle();
    }

    /** Runs the toggle's animations to their end. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
