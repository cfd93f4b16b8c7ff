package ru.e2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kirill.ejemenski.StayAliveService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.ui.Receiver;
import org.sipdroid.sipua.ui.RegisterService;
import org.sipdroid.sipua.ui.Settings;

import ru.e2.db.PrefManager;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.MainScreen;
import ru.e2.view.widget.NumPadButton;
import ru.e2.view.widget.togglebutton.CustomToggleButton;
import ru.e2.view.widget.togglebutton.OnSwipeTouchListener.CustomToggleSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialingTest extends AppTestCase {

    /** The phone's contacts as the contacts provider answers them: id, name, number, ordered by name. */
    public static class Contacts extends ContentProvider {
        static final List<String> COLUMNS = Arrays.asList(Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER);
        static final String[][] ROWS = {{"1", "Anna", "89001110001"}, {"2", "Boris", "89001110002"},
                {"3", "Gleb", "89001110003"}, {"4", "Vera", "89001110004"}, {"5", "Zoya", "+7 (495) 000-00-05"}};
        /** the cursors it has answered */
        static final List<Cursor> CURSORS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS.toArray(new String[0]) : projection);
            CURSORS.add(c);
            String key = uri.getLastPathSegment();
            for (String[] row : ROWS) {
                if (key.equals(row[0]) || key.equals(row[2]) || uri.equals(Phone.CONTENT_URI)
                        && (args == null || row[2].contains(args[0].replace("%", "")))) {
                    Object[] values = new Object[c.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        int k = COLUMNS.indexOf(c.getColumnName(i));
                        values[i] = k < 0 ? null : row[k];
                    }
                    c.addRow(values);
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialPadTypesDeletesAndShrinksLongNumber() {
        MainScreen main = register();
        TextView number = main.findViewById(R.id.number);
        float size = number.getTextSize();
        dial(main, "+79*#");
        assertEquals("+79*#", text(main, R.id.number));
        assertEquals("*", ((TextView) main.findViewById(R.id.star).findViewById(R.id.large_text)).getText().toString());
        main.findViewById(R.id.delete).performClick();
        assertEquals("+79*", text(main, R.id.number));
        main.findViewById(R.id.delete).performLongClick();
        assertEquals("", text(main, R.id.number));
        dial(main, "1234567890123456789012345");
        assertEquals("12345678901234567890", text(main, R.id.number));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(number.getTextSize() < size);

        RuntimeEnvironment.setQualifiers("xhdpi");
        NumPadButton key = new NumPadButton(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.largeText, "1").addAttribute(R.attr.smallTextSize, "30px").build());
        assertEquals(30f, ((TextView) key.findViewById(R.id.small_text)).getTextSize(), 0.01f);
    }

    @Test
    public void telLinkFillsDecodedNumber() {
        register();
        MainScreen main = start(MainScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+7%20900%20111-00-01")));
        assertEquals("+7 900 111-00-01", text(main, R.id.number));
        main = start(MainScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")));
        assertEquals("", text(main, R.id.number));
    }

    @Test
    public void typedDigitsSuggestThreeContactsAndTapFillsNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainScreen main = register();
        ViewGroup suggestions = main.findViewById(R.id.suggestions);
        dial(main, "111");
        await(() -> suggestions.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(Contacts.ROWS[i][1], ((TextView) suggestions.getChildAt(i).findViewById(R.id.name)).getText());
            assertEquals(Contacts.ROWS[i][2], ((TextView) suggestions.getChildAt(i).findViewById(R.id.phone)).getText());
        }
        suggestions.getChildAt(1).performClick();
        assertEquals("89001110002", text(main, R.id.number));
        assertEquals(0, suggestions.getChildCount());
        // digits typed across the brackets and dashes of a stored number
        main.findViewById(R.id.delete).performLongClick();
        dial(main, "4950000");
        await(() -> tasks.get() == 0);
        assertEquals(1, suggestions.getChildCount());
        assertEquals("Zoya", ((TextView) suggestions.getChildAt(0).findViewById(R.id.name)).getText());
    }

    @Test
    public void pickedPhoneContactFillsNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainScreen main = register();
        main.findViewById(R.id.contacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 5)));
        assertEquals("+7 (495) 000-00-05", text(main, R.id.number));
    }

    @Test
    public void stayAliveServiceKeepsEngineRegistered() {
        StayAliveService.stop(app); // no service runs in a fresh process
        register();
        Intent intent = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(StayAliveService.class.getName())).findFirst().get();
        ServiceController<StayAliveService> service = Robolectric.buildService(StayAliveService.class, intent).create().startCommand(0, 1);
        assertEquals(177, shadowOf(service.get()).getLastForegroundNotificationId());
        SipdroidEngine engine = Receiver.engine(app);
        engine.halt();
        shadowOf(StayAliveService.getHandler().getLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(engine.isRegistered());
        service.destroy();
    }

    @Test
    public void menuOpensSipSettingsAndExitStopsEverything() {
        MainScreen main = register();
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        Settings settings = Robolectric.buildActivity(Settings.class, nextStarted()).setup().recreate().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        List<String> shown = new ArrayList<>();
        for (String key : new String[]{"server", "username", "password"}) {
            shown.add(((EditTextPreference) screen.findPreference(key)).getText());
        }
        assertEquals(Arrays.asList(PrefManager.getSipServer(), PrefManager.getSipUser(), PrefManager.getSipPassword()), shown);
        ((EditTextPreference) screen.findPreference("server")).setText("sip.other");
        assertEquals("sip.other", PrefManager.getSipServer());

        SipdroidEngine engine = Receiver.engine(app);
        shadowOf(main).clickMenuItem(Menu.FIRST + 3);
        assertFalse(engine.isRegistered());
        assertNull(Receiver.mSipdroidEngine);
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.containsAll(Arrays.asList(RegisterService.class.getName(), StayAliveService.class.getName())));
        assertTrue(main.isFinishing());
    }

    @Test
    public void networkChangeCentresToggleAndOldAppIsOfferedForRemoval() {
        MainScreen main = register();
        CustomToggleButton toggle = main.getToggleSwitchButton();
        toggle.setSideEnabled(CustomToggleSide.LEFT);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CustomToggleSide.CENTER, toggle.getSideEnabled());

        PackageInfo old = new PackageInfo();
        old.packageName = "ru.e2.narodtelefon";
        shadowOf(app.getPackageManager()).installPackage(old);
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        int receivers = shadowOf(app).getReceiversForIntent(network).size();
        ActivityController<MainScreen> screen = Robolectric.buildActivity(MainScreen.class, new Intent(app, MainScreen.class)).setup();
        assertEquals(receivers + 1, shadowOf(app).getReceiversForIntent(network).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.remove_old), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent delete = nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:ru.e2.narodtelefon", delete.getDataString());
        screen.pause().stop().destroy();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(network).size());
    }
}
