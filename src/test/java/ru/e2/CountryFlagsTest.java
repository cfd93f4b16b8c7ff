package ru.e2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.e2.flags.CountryFlagsActivity;
import ru.e2.flags.FlagsLoaderService;
import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.loaders.FlagsParserAsyncTask;
import ru.e2.flags.model.FlagItem;
import ru.e2.flags.xml.FlagItemsHandler;
import ru.e2.flags.xml.XmlDataParser;
import ru.e2.newnarodtelefon.R;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CountryFlagsTest extends AppTestCase {
    /**
     * Each row is a caption, the landline rate and the mobile rate, followed by '|'; rows are
     * sorted by caption.
     */
    private static final String RATES = "БЕЛАРУСЬ 5,20 6,80|ГЕРМАНИЯ 1,90 9,50|КАЗАХСТАН 3,60 4,40|РОССИЯ 1,50 2,70|США 1,20 1,20|УКРАИНА 4,90 6,30|";
    private final Intent online = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    private ServiceController<FlagsLoaderService> service;
    /**
     * Each start command gets a higher id, as Android hands them out.
     */
    private int startId;

    @Test
    public void countryButtonShowsSortedRatesWithFlagsInEitherCurrency() {
        View country = register().findViewById(R.id.country);
        country.performClick();
        ActivityController<CountryFlagsActivity> screen = Robolectric.buildActivity(CountryFlagsActivity.class, nextStarted()).setup();
        ListView list = load(screen);
        assertEquals(RATES, rows(list));
        // Flags come in through the service, so each round runs its queued intents and lays out
        // the rows again until all six rows show a flag.
        await(() -> { runService(); rows(list); return IntStream.range(0, 6).allMatch(i -> flag(list, i) != null); });
        // Every flag is 16 pixels wide.
        for (int i = 0; i < 6; i++) assertEquals(16, flag(list, i).getWidth());
        View currency = screen.get().findViewById(R.id.currency_toggle_button);
        tap(currency);
        await(() -> rows(list).equals("БЕЛАРУСЬ 0,06 0,07|ГЕРМАНИЯ 0,02 0,10|КАЗАХСТАН 0,04 0,05|РОССИЯ 0,02 0,03|США 0,01 0,01|УКРАИНА 0,05 0,07|"));
        // A second tap brings back the original figures.
        tap(currency);
        await(() -> rows(list).equals(RATES));

        screen.pause().stop().destroy();
        // With no network, a costs_timestamp (in seconds) set one second before now makes the
        // screen report the rates as expired.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.getSharedPreferences("flags_preferences", 0).edit().putLong("costs_timestamp", System.currentTimeMillis() / 1000 - 1).commit();
        start(CountryFlagsActivity.class, new Intent(app, CountryFlagsActivity.class));
        await(() -> { runService(); return app.getString(R.string.flag_values_expired).equals(ShadowToast.getTextOfLatestToast()); });
    }

    @Test
    public void withoutDataScreenAsksForNetworkThenReportsFailedDownload() {
        // With no network and no stored data, the screen asks for a connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CountryFlagsActivity screen = start(CountryFlagsActivity.class, new Intent(app, CountryFlagsActivity.class));
        await(() -> { runService(); return app.getString(R.string.need_network_connection).equals(ShadowToast.getTextOfLatestToast()); });
        // The server stops before the network returns, so the download that follows fails.
        server.stop();
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the app try the download again.
        app.sendBroadcast(online);
        await(() -> { runService(); return app.getString(R.string.flags_loading_error).equals(ShadowToast.getTextOfLatestToast()); });
        // A failed download leaves the list empty.
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void secondLoadOfSameVersionKeepsStoredFlags() throws Exception {
        ActivityController<CountryFlagsActivity> screen = Robolectric.buildActivity(CountryFlagsActivity.class).setup();
        assertEquals(RATES, rows(load(screen)));
        screen.pause().stop().destroy();
        // Queued intents run before the service is destroyed; the next runService then creates a
        // new instance.
        runService();
        service.destroy();
        service = null;
        File flags = new File(app.getFilesDir(), "flags.dat");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(flags))) {
            // The stored file holds the list of six flags.
            assertEquals(6, ((List<?>) in.readObject()).size());
        }
        FlagItem stored = new FlagItem();
        stored.setFlagCode("ru");
        stored.setCaption("Тест");
        // The stored list is replaced by one item with code "ru" and caption "Тест".
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(flags))) {
            out.writeObject(new ArrayList<>(List.of(stored)));
        }
        int[] state = {0};
        app.startService(new Intent(app, FlagsLoaderService.class).setAction("subscribe_receiver").putExtra("receiver_id", 1)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        // Code 11 carries the processing state; the test waits for it to reach 5.
                        if (code == 11) state[0] = data.getInt("data_processing_state");
                    }
                }));
        ListView list = load(Robolectric.buildActivity(CountryFlagsActivity.class).setup());
        await(() -> state[0] == 5);
        // The stored item is kept rather than reloaded: one row, the caption upper-cased, and the
        // РОССИЯ rates matched by code "ru".
        assertEquals("ТЕСТ 1,50 2,70|", rows(list));
    }

    @Test
    public void compactFlagsAreReadAndATruncatedListIsNotStored() throws Exception {
        String compact = "<flags><version>2.0</version><state code=\"ru\"><name>Россия</name><url>u</url></state></flags>";
        // The compact single-line form still yields one item.
        assertEquals(1, XmlDataParser.parseXml(new ByteArrayInputStream(compact.getBytes(UTF_8)), new FlagItemsHandler()).getItems().size());

        FlagsContainer container = new FlagsContainer(app);
        // The container's own first load must end before the parser task runs.
        await(() -> !container.isLoading());
        // The text breaks off inside the second state element.
        String truncated = "<flags>\n<version>2.0</version>\n<state code=\"ru\">\n<name>Россия</name>\n<url>u</url>\n</state>\n<state code=\"by\">\n<na";
        new FlagsParserAsyncTask(truncated.getBytes(UTF_8), container).execute();
        // The parser task runs through the overridden executor, so the task counter covers it.
        await(() -> tasks.get() == 0);
        assertEquals(0, container.getFlagItemsReference().size());
        // After a failed parse nothing is stored, and the version stays FLAGS_ILLEGAL_VERSION.
        assertEquals(FlagsContainer.FLAGS_ILLEGAL_VERSION, container.getFlagsVersion(), 0);
    }

    /** Opens the flags list once the system reports connectivity, and waits for the rates. */
    private ListView load(ActivityController<CountryFlagsActivity> screen) {
        // Service starts that are already queued run before the connectivity broadcast is sent.
        runService();
        app.sendBroadcast(online);
        ListView list = screen.get().findViewById(android.R.id.list);
        await(() -> { runService(); return !rows(list).isEmpty(); });
        return list;
    }

    /** Runs the intents that the app sent to FlagsLoaderService in one service instance, as Android does. */
    private void runService() {
        // getNextStartedService consumes each intent; intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(FlagsLoaderService.class.getName())) continue;
            // One instance is created on the first intent and reused until the test destroys it.
            if (service == null) service = Robolectric.buildService(FlagsLoaderService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    private static void tap(View view) {
        // Down and up are sent at (0, 0) with zero times, as a touch on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Bitmap flag(ListView list, int row) {
        Drawable image = ((ImageView) list.getChildAt(row).findViewById(android.R.id.icon)).getDrawable();
        // Returns null while the row has no flag yet.
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    private static String rows(ListView list) {
        // lays the list out again: Robolectric leaves the window hidden (ViewRootImpl.mAppVisible false), so no layout pass follows a change
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{android.R.id.title, R.id.landing_cell_caption, R.id.mobile_cell_caption}) {
                // Caption, landline and mobile are joined by spaces, and each row ends with '|'.
                s.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == R.id.mobile_cell_caption ? '|' : ' ');
            }
        }
        return s.toString();
    }
}
