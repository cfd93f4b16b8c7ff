/*
 * Base of the app tests: before each test it starts ProvisioningServer with CODE, grants the
 * permissions, sends every AsyncTask to a real thread pool while counting the runs in tasks, and
 * resets the static Receiver state; after each test it waits for that count to reach zero before
 * stopping the server. await is how the tests sync with background work, polling a condition while
 * running the main looper, and the other helpers build on it to follow the app from screen to
 * screen.
 */
package ru.e2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.sipdroid.sipua.ui.Receiver;

import provisioning.ProvisioningServer;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.MainScreen;
import ru.e2.view.activities.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the provisioning stand-in, with the permissions the user grants at the prompt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    /**
     * The server is started with the same code that register types in, so the registration
     * succeeds.
     */
    protected static final String CODE = "4711";

    protected ProvisioningServer server;
    protected Application app;
    /** tasks of the app still running */
    protected final AtomicInteger tasks = new AtomicInteger();

    @Before
    public void startApp() {
        server = ProvisioningServer.start(CODE);
        app = RuntimeEnvironment.getApplication();
        // Gives every data source media info with a 100 ms duration and no preparation delay, so
        // sounds the app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // The count goes up before the job is queued and down in finally, so tasks never reads
        // zero while a job is pending, even when one throws; onPostExecute still waits for the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        // Receiver keeps static fields across the tests of one JVM; clearing them starts each test
        // without an engine.
        Receiver.mSipdroidEngine = null;
        Receiver.onState(0, null);
    }

    @After
    public void stopServer() {
        await(() -> tasks.get() == 0);
        server.stop();
    }

    /** Idles the main looper until the condition holds: the tasks run on real background threads. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Runs posted main-thread work such as task completions; the sleep leaves the
            // background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Drains work posted after the condition turned true, so await(() -> true) simply runs the
        // main looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the intent names, as Android does. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity that the app starts. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call yields the next one;
        // the array lets the lambda store it.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Registers with the activation code from the registration screen and returns the main screen that follows. */
    protected MainScreen register() {
        start(MainScreen.class, new Intent(app, MainScreen.class));
        Intent intent = nextStarted();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // the screen that hands on to the registration listens to no network change
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        RegisterActivity registration = start(RegisterActivity.class, intent);
        ((EditText) registration.findViewById(R.id.reg_activation_code)).setText(CODE);
        registration.findViewById(R.id.reg_btn_enter).performClick();
        intent = nextStarted();
        assertTrue(registration.isFinishing());
        assertEquals(MainScreen.class.getName(), intent.getComponent().getClassName());
        return start(MainScreen.class, intent);
    }

    /** Presses the keys of a dial pad; + is a long press on 0. */
    protected static void dial(Activity screen, String keys) {
        String order = "0123456789*#";
        int[] ids = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6,
                R.id.number7, R.id.number8, R.id.number9, R.id.star, R.id.sharp};
        for (char k : keys.toCharArray()) {
            // '+' maps to the 0 key, e.g. "+79" long-presses number0, then clicks number7 and
            // number9; a key missing from order gives index -1 and throws.
            View key = screen.findViewById(ids[order.indexOf(k == '+' ? '0' : k)]);
            if (k == '+') {
                key.performLongClick();
            } else {
                key.performClick();
            }
        }
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
