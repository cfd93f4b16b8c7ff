package ru.e2;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.media.RtpStreamSender;
import org.sipdroid.sipua.ui.Receiver;

import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.CallActivity;
import ru.e2.view.activities.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends AppTestCase {
    private MainScreen main;

    @Before
    public void registered() {
        // Contact lookups go to DialingTest.Contacts, which supplies the names ANNA and BORIS and
        // keeps the cursors it hands out in CURSORS.
        Robolectric.setupContentProvider(DialingTest.Contacts.class, ContactsContract.AUTHORITY);
        // The speaker mode starts at 2, so the test can see it toggle from 2 to 0 and back.
        RtpStreamReceiver.speakermode = 2;
        main = register();
    }

    private CallActivity callScreen() {
        return callScreenController().get();
    }

    private ActivityController<CallActivity> callScreenController() {
        // This consumes the next started intent, which must target the call screen.
        Intent intent = nextStarted();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    private static void assertShown(CallActivity call, int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, call.findViewById(id).getVisibility());
    }

    private void callAndHangUp(String keys, String called) {
        // A long press on delete clears the number field, because one test dials twice.
        main.findViewById(R.id.delete).performLongClick();
        dial(main, keys);
        main.findViewById(R.id.call).performClick();
        // The engine gets the normalised number, not the keys as dialled.
        assertEquals(called, Receiver.ccConn.getAddress());
        CallActivity call = callScreen();
        call.findViewById(R.id.btn_end_call).performClick();
        // The screen finishes after the hang-up is handled, so it is awaited instead of checked at
        // once.
        await(call::isFinishing);
        assertNull(Receiver.ccCall);
    }

    @Test
    public void callNormalisesNumberAndEndClosesCallScreen() {
        // "+7" becomes "8"; any other "+" prefix becomes "810". For example "+4420" becomes
        // "8104420".
        callAndHangUp("+79001110001", "89001110001");
        callAndHangUp("+4420", "8104420");
    }

    @Test
    public void emptyNumberAndUnregisteredEngineShowMessages() {
        // Calling with an empty number field shows the R.string.empty message and starts no call.
        main.findViewById(R.id.call).performClick();
        assertEquals(app.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With the engine halted, a valid number gives the notfast message instead of a call.
        Receiver.engine(app).halt();
        dial(main, "89001110001");
        main.findViewById(R.id.call).performClick();
        assertEquals(app.getString(R.string.notfast), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(Receiver.ccCall);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // MainScreen keeps it in a static field
    }

    @Test
    public void outgoingCallScreenShowsCallerMutesSpeaksAndSendsDtmfOnlyInCall() {
        dial(main, "89001110001");
        main.findViewById(R.id.call).performClick();
        // Cursors from earlier lookups are dropped, so only those opened for the call screen are
        // checked.
        DialingTest.Contacts.CURSORS.clear();
        ActivityController<CallActivity> screen = callScreenController();
        CallActivity call = screen.get();
        assertEquals("89001110001", text(call, R.id.contact_number));
        assertEquals("ANNA", text(call, R.id.contact_name));
        // The call screen makes at least three contact queries and closes every cursor.
        assertTrue(DialingTest.Contacts.CURSORS.size() >= 3 && DialingTest.Contacts.CURSORS.stream().allMatch(Cursor::isClosed));
        assertShown(call, R.id.btn_accept_call, false);
        assertShown(call, R.id.btn_mic, true);
        View keyboard = call.findViewById(R.id.dtmf_keyboard);
        // Before the call is answered, the DTMF switch leaves the keypad hidden and key presses
        // send nothing.
        call.findViewById(R.id.dtmf_switch).performClick();
        keyboard.findViewById(R.id.number5).performClick();
        assertShown(call, R.id.dtmf_keyboard, false);
        assertEquals("", Receiver.ccConn.dtmf);

        Receiver.onState(3, null); // the other side answers
        call.findViewById(R.id.dtmf_switch).performClick();
        assertShown(call, R.id.dtmf_keyboard, true);
        keyboard.findViewById(R.id.number5).performClick();
        keyboard.findViewById(R.id.sharp).performClick();
        // Tones build up in the order the keys are pressed.
        assertEquals("5#", Receiver.ccConn.dtmf);
        call.findViewById(R.id.btn_mic).performClick();
        assertTrue(RtpStreamSender.muted);
        call.findViewById(R.id.btn_speaker).performClick();
        // The speaker button toggles the mode between 2 and 0.
        assertEquals(0, RtpStreamReceiver.speakermode);
        call.findViewById(R.id.btn_speaker).performClick();
        assertEquals(2, RtpStreamReceiver.speakermode);

        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The screen listens to a sensor while it lives and stops listening once it is destroyed.
        assertTrue(shadowOf(sensors).hasListener(call));
        screen.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(call));
    }

    @Test
    public void incomingCallRingsAndAcceptAnswers() {
        // In vibrate mode an incoming call vibrates instead of ringing.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // State 1 with a caller number opens the call screen, and the name comes from the contacts
        // lookup.
        Receiver.onState(1, "89001110002");
        CallActivity call = callScreen();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("BORIS", text(call, R.id.contact_name));
        assertShown(call, R.id.btn_accept_call, true);
        assertShown(call, R.id.btn_mic, false);
        assertShown(call, R.id.dtmf_switch, false);
        call.findViewById(R.id.btn_accept_call).performClick();
        // Accepting reaches state 3 asynchronously, so the test waits for it.
        await(() -> Receiver.call_state == 3);
        // Answering stops the vibration.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertShown(call, R.id.btn_accept_call, false);
        assertShown(call, R.id.btn_mic, true);
        call.findViewById(R.id.btn_end_call).performClick();
        await(call::isFinishing);
    }
}
