package ru.e2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import provisioning.ProvisioningServer;
import ru.e2.db.PrefManager;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.MainScreen;
import ru.e2.view.activities.PayConfirmationActivity;
import ru.e2.view.activities.RegisterActivity;
import ru.e2.view.activities.RegisterPayActivity;
import ru.e2.xml.SettingsParser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = RegistrationTest.PostingWebView.class)
public class RegistrationTest extends AppTestCase {
    @Test
    public void codeRegistersAndMainScreenShowsNumberBalanceAndStoredSettings() throws Exception {
        MainScreen main = register();
        String number = PrefManager.getNumber();
        assertTrue(number, number.matches("7\\d{10}"));
        assertTrue(PrefManager.getSSLCertificate().startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(PrefManager.getSSLPrivateKey().startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals(number.replaceAll("(\\d)(?=\\d)", "$1 "), text(main, R.id.main_self_phone_number));
        await(() -> main.getString(R.string.main_balance, "0").equals(text(main, R.id.balance_text)));
        assertEquals("provisioning.example", PrefManager.getSipServer());
        assertEquals(number, PrefManager.getSipUser());
        assertFalse(PrefManager.getSipPassword().isEmpty());
        assertEquals("provisioning.example:3478", PrefManager.getSipStun());
        String host = "https://provisioning.example/";
        assertEquals(host + "account", PrefManager.getAccountUrl());
        assertEquals(host + "direction", PrefManager.getDirectionUrl());
        assertEquals(host + "history", PrefManager.getHistoryUrl());
        assertEquals("1.0", PrefManager.getNewVersion());
        assertEquals(host + "update/app.apk", PrefManager.getVersionUrl());
        // text that the parser hands on in pieces, around an entity
        new SettingsParser(app).parseXml("<settings><sip><password>a&amp;b</password></sip></settings>");
        assertEquals("a&b", PrefManager.getSipPassword());
    }

    @Test
    public void backLeavesTheStartScreenWhosePermissionsWereDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainScreen main = start(MainScreen.class, new Intent(app, MainScreen.class));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void registrationScreenEditsTheCodeAndRefusesAnEmptyOrWrongOne() {
        start(MainScreen.class, new Intent(app, MainScreen.class));
        RegisterActivity registration = start(RegisterActivity.class, nextStarted());
        EditText code = registration.findViewById(R.id.reg_activation_code);
        View enter = registration.findViewById(R.id.reg_btn_enter), delete = registration.findViewById(R.id.reg_btn_delete);
        assertFalse(enter.isEnabled());
        enter.performClick();
        await(() -> registration.getString(R.string.reg_err_wrong_pin).equals(error(registration)));
        code.setText("123");
        assertTrue(enter.isEnabled());
        delete.performClick();
        assertEquals("12", code.getText().toString());
        delete.performLongClick();
        assertEquals("", code.getText().toString());
        code.setText("0000");
        enter.performClick();
        await(() -> "Неверный код активации".equals(error(registration)));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(PrefManager.getNumber());
    }

    @Test
    public void failedRequestsShowTheErrorKeepTheLastBalanceAndSettingsAreRetried() {
        register();
        server.setBalance(PrefManager.getNumber(), "12.50");
        MainScreen main = start(MainScreen.class, new Intent(app, MainScreen.class));
        String balance = main.getString(R.string.main_balance, "12.50");
        await(() -> balance.equals(text(main, R.id.balance_text)));
        settle();
        String password = PrefManager.getSipPassword();
        server.stop();
        MainScreen offline = start(MainScreen.class, new Intent(app, MainScreen.class));
        await(() -> error(offline) != null && balance.equals(text(offline, R.id.balance_text)));
        assertEquals("Connection refused", error(offline));
        server = ProvisioningServer.start(CODE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> !password.equals(PrefManager.getSipPassword()));
    }

    @Test
    public void pullDownPanelRefillsThroughThePaymentPage() {
        MainScreen main = register();
        View content = main.findViewById(android.R.id.content);
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
        assertTrue(main.findViewById(R.id.refill_50).isShown());
        int[] buttons = {R.id.refill_50, R.id.refill_100, R.id.refill_200, R.id.refill_500};
        Intent pay = null;
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            pay = nextStarted();
            assertEquals(PayConfirmationActivity.class.getName(), pay.getComponent().getClassName());
            assertEquals(new String[]{"50", "100", "200", "500"}[i], pay.getStringArrayExtra("b.payload")[2]);
        }
        PostingWebView web = Shadow.extract(start(PayConfirmationActivity.class, pay).findViewById(R.id.apc_web_view));
        assertEquals("https://provisioning.example/pay/page", web.url);
        assertTrue(web.data, web.data.matches("ORDER=4&TIMESTAMP=\\d{14}&AMOUNT=500&TERMINAL=E2000001"
                + "&MERCH_URL=https://provisioning.example/pay/return&SIGN=\\p{XDigit}{64}&LANGUAGE=ru"));
    }

    @Test
    public void zeroBalanceOfAnUnregisteredInstallOpensThePayScreen() {
        register();
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class, new Intent(app, MainScreen.class)).setup();
        settle();
        // not yet registered: this build registers by code, so only the stored flag can say so
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("server_registration", false).commit();
        main.pause().resume();
        Intent intent = nextStarted();
        assertEquals(RegisterPayActivity.class.getName(), intent.getComponent().getClassName());
        RegisterPayActivity registerPay = start(RegisterPayActivity.class, intent);
        registerPay.findViewById(R.id.refill_200).performClick();
        intent = nextStarted();
        assertEquals(PayConfirmationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("200", intent.getStringArrayExtra("b.payload")[2]);
        assertTrue(registerPay.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToThePackageInstaller() throws Exception {
        server.setAppVersion("2.0");
        MainScreen main = register();
        await(() -> dialog(main, 3) != null);
        dialog(main, 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (ZipFile apk = new ZipFile(install.getData().getPath())) {
            assertEquals("versionName=2.0", new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(), UTF_8));
        }
    }

    /** Idles until no task runs and the main looper has nothing left to do. */
    private void settle() {
        await(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static AlertDialog dialog(Activity activity, int id) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(String.valueOf(id));
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String error(Activity activity) {
        AlertDialog dialog = dialog(activity, 2);
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Records what the WebView posts, which Robolectric's ShadowWebView does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url, data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            this.url = url;
            this.data = new String(data, UTF_8);
        }
    }
}
