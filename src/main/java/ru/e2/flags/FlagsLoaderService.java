/*
 * Runs a started (not bound) Android service that downloads cost and flag XML once the network is
 * up, parses both into a shared FlagsContainer and pushes the results to subscribed
 * ResultReceivers. Clients send start intents whose action picks subscribe, remove or flag-image
 * lookup, and each subscriber is kept in a map under its integer id. A connectivity receiver
 * starts the two loaders; each successful load starts a parser task that counts down one shared
 * two-count latch, and the latch callback broadcasts state and data. Image requests run on a small
 * scheduled executor, which also polls an idle timer that stops the service once it has no
 * subscribers.
 */
package ru.e2.flags;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.e2.flags.db.FlagImageKeeper;
import ru.e2.flags.db.FlagsContainer;
import ru.e2.flags.loaders.CostsParserAsyncTask;
import ru.e2.flags.loaders.CostsXmlLoader;
import ru.e2.flags.loaders.FlagImageLoader;
import ru.e2.flags.loaders.FlagImageLoaderCreator;
import ru.e2.flags.loaders.FlagsParserAsyncTask;
import ru.e2.flags.loaders.FlagsXmlLoader;
import ru.e2.flags.model.ParserTaskLatch;
import ru.e2.util.NetworkUtils;

/**
 * FlagsLoaderService, singleton service for loading flags.xml. It's based on {@link FlagsXmlLoader} and
 * {@link CostsXmlLoader} classes
 *
 * <p>
 *     This service receive from it's clients requests to subscribe them for receiving flags data. As soon
 *     load completes and data been updated, service will start to broadcast a {@link ResultReceiver#send(int, Bundle)}
 *     events to them, passing the result data inside the {@link Bundle}.
 *
 * <p>Each client must provide it's {@link ResultReceiver} with it's subscribe message and also
 *     an integer, that will server as it's identifier for server.
 */
public class FlagsLoaderService extends Service implements FlagsXmlLoader.OnLoadCompleteListener,
        CostsXmlLoader.OnLoadCompleteListener,
        FlagsContainer.OnDataLoadedListener,
        FlagImageLoader.OnLoadCompletedListener {

    public static final String TAG = FlagsLoaderService.class.getSimpleName();

    /**
     * Action string for starting the service; the subscribe, remove and retrieve actions below are
     * the ones that onStartCommand actually branches on.
     */
    public static final String INTENT_ACTION_START_SERVICE = "ru.e2.newnarodtelefon.intent.action.START_FLAGS_LOADER_SERVICE";

    public static final String INTENT_ACTION_SUBSCRIBE_RECEIVER = "subscribe_receiver";
    public static final String INTENT_ACTION_REMOVE_RECEIVER = "remove_receiver";
    public static final String INTENT_ACTION_RETRIEVE_FLAG_PATH = "retrieve_flag_path";

    public static final String EXTRA_RESULT_RECEIVER = "receiver";
    public static final String EXTRA_RESULT_RECEIVER_ID = "receiver_id";
    public static final String EXTRA_FLAG_CODE = "flag_code";
    public static final String EXTRA_FLAG_IMAGE_PATH = "flag_image_path";

    public static final String EXTRA_FLAGS_DATA = "flags_data";
    public static final String EXTRA_DATA_PROCESSING_STATE_KEY = "data_processing_state";
    public static final String EXTRA_HAS_DATA_KEY = "has_data";
    public static final String EXTRA_USD_RATIO = "usd_ratio";

    /**
     * Processing states sent to clients under EXTRA_DATA_PROCESSING_STATE_KEY; the value 2 is
     * never assigned here.
     */
    public static final int DATA_PROCESSING_STATE_IDLE = 1;
    public static final int DATA_PROCESSING_STATE_NO_CONNECTION = 3;
    public static final int DATA_PROCESSING_STATE_IN_PROGRESS = 4;
    public static final int DATA_PROCESSING_STATE_COMPLETED = 5;
    public static final int DATA_PROCESSING_STATE_ERROR = 6;

    /**
     * Result codes passed as the first argument of ResultReceiver.send, so clients switch on these
     * to know which extras the Bundle holds (some codes, like 10 and 14, come with a null Bundle).
     */
    public static final int RESULT_CODE_LOADER_STATUS = 11;
    public static final int RESULT_CODE_DATA_REFRESHED = 10;
    public static final int RESULT_CODE_DATA_READY = 12;
    public static final int RESULT_CODE_DATA_ARRAY = 13;
    public static final int RESULT_CODE_COST_EXPIRED = 14;
    public static final int RESULT_CODE_FLAG_IMAGE_PATH = 15;
    public static final int RESULT_CODE_USD_RATIO = 16;

    /**
     * Milliseconds. The idle check runs every STOP_CHECKING_RATE, so with 60 s retention and 10 s
     * polling an unused service stops between 60 and 70 s after the last updateTime.
     */
    public static final int SERVICE_RETENTION_TIME = 60 * 1000;
    public static final int THREAD_RETENTION_TIME = 5 * 1000;
    public static final int STOP_CHECKING_RATE = 10 * 1000;

    public static final int THREAD_POOL_SIZE = 3;

    /**
     * Key under which this service subscribes to the container, so onDataLoaded can unsubscribe
     * exactly this listener.
     */
    private static final String mFlagsContainerListenerTag = TAG + "_flags_container_listener";

    private CostsXmlLoader costsXmlLoader;
    private FlagsXmlLoader flagsXmlLoader;
    private FlagsContainer flagsContainer;
    private ParserTaskLatch parserTaskLatch;
    private FlagImageKeeper flagImageKeeper;
    private FlagImageLoaderCreator flagImageLoaderCreator;

    /**
     * Last state broadcast by notifyWithServiceStatus; it starts IDLE and is replaced by
     * NO_CONNECTION, IN_PROGRESS, ERROR or COMPLETED as loading advances.
     */
    private int dataProcessingState = DATA_PROCESSING_STATE_IDLE;
    /**
     * Tracks the single broadcast registration so that unregistering twice (once in onReceive,
     * again in onDestroy) does nothing the second time.
     */
    private boolean receiverRegistered;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Subscribers by client-chosen id; every broadcast helper loops over these values, and image
     * results are routed by looking up the requesting id here.
     */
    private Map<Integer, ResultReceiver> mListeners;
    /**
     * Wall-clock millis of the last activity; stopIfElapsed measures idle time from it.
     */
    private long timeMarker;

    @Override
    public void onCreate() {
        super.onCreate();

        this.mListeners = new HashMap<Integer, ResultReceiver>();
        this.mExecutor = new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE);

        // Idle pool threads may be reclaimed after 5 s, while the fixed-rate stop timer below
        // first fires 10 s after creation and then every 10 s.
        this.mExecutor.setKeepAliveTime(THREAD_RETENTION_TIME, TimeUnit.MILLISECONDS);
        this.mExecutor.scheduleAtFixedRate(this.scheduledStopTimer, STOP_CHECKING_RATE, STOP_CHECKING_RATE, TimeUnit.MILLISECONDS);

        costsXmlLoader = new CostsXmlLoader(this, this);
        flagsXmlLoader = new FlagsXmlLoader(this, this);

        flagsContainer = new FlagsContainer(this);
        flagImageKeeper = new FlagImageKeeper(this, flagsContainer);
        flagImageLoaderCreator = new FlagImageLoaderCreator(this, flagsContainer, flagImageKeeper);

        flagsContainer.subscribeListener(mFlagsContainerListenerTag, this);

        // Starts the idle clock at creation so a service that never gets a subscriber still stops
        // after the retention time.
        updateTime();

        // Only sets the state; no load starts here, loading begins from the connectivity receiver
        // once it sees a connected network.
        if (!isNetworkConnected()) {
            Log.i(TAG, "network connection is not available now, scheduling xml data load...");
            this.setDataProcessingState(DATA_PROCESSING_STATE_NO_CONNECTION);
        }

        // Goes through this class's registerReceiver override, which sets receiverRegistered and
        // throws if a registration is already active.
        this.registerReceiver(
                this.connectionIntentReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
        // Count of 2 matches the two parser tasks (costs and flags), each of which calls countDown
        // once in its onPostExecute.
        this.parserTaskLatch = new ParserTaskLatch(2) {
            @Override
            public void onLatchBroken() {

                // COMPLETED or ERROR is decided only by whether the container ended up with data,
                // regardless of which parse produced it.
                final boolean hasData = flagsContainer.hasData();

                setDataProcessingState(
                        hasData
                                ? DATA_PROCESSING_STATE_COMPLETED
                                : DATA_PROCESSING_STATE_ERROR
                );

                notifyWithData(null);

                // Image refresh and the cost, USD and refresh notices go out only when data exists
                // and the container reports a changed flags version; otherwise subscribers get
                // just the data array and status.
                if (hasData && flagsContainer.isFlagsVersionChanged()) {
                    flagImageKeeper.onDataLoaded(flagsContainer);
                    notifyWithCostExpire(null);
                    notifyWithUSDRatio(null);
                    // just send empty message to notify the flags data have changed
                    notifyWithCode(RESULT_CODE_DATA_REFRESHED);
                }

                // Status is sent last, after any data and refresh messages.
                notifyWithServiceStatus(null);
            }
        };

        // run as a foreground service with an empty notification on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel before posting a notification, and
            // startForeground needs a notification even with empty title and text.
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intent can be null on a sticky restart and getAction can return null; both end up in the
        // isEmpty check and are ignored.
        String action = (intent == null) ? "" : intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return Service.START_STICKY;
        }

        if (action.equals(INTENT_ACTION_SUBSCRIBE_RECEIVER)) {

            // Both extras must be present; the id check below also rejects an explicit -1 because
            // -1 is the missing-value default.
            if (!intent.hasExtra(EXTRA_RESULT_RECEIVER) || !intent.hasExtra(EXTRA_RESULT_RECEIVER_ID)) {
                Log.e(TAG, "given intent doesn't specify parcelable receiver and it's id");
                return Service.START_STICKY;
            }

            // Any subscribe attempt that gets past the extras check counts as activity and pushes
            // back the idle stop.
            updateTime();

            int receiverId = intent.getIntExtra(EXTRA_RESULT_RECEIVER_ID, -1);

            if (receiverId == -1) {
                Log.e(TAG, "wrong receiver id has been given");
                return Service.START_STICKY;
            }

            // Duplicate ids are refused rather than replacing the earlier receiver, so a client
            // must remove its id before subscribing again.
            if (this.mListeners.containsKey(receiverId)) {
                Log.e(TAG, String.format("receiver with id %d is already registered", receiverId));
                return Service.START_STICKY;
            }

            ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

            this.mListeners.put(receiverId, resultReceiver);

            Log.i(TAG, String.format("receiver with id %d has been registered", receiverId));

            // A new subscriber gets a snapshot right away: has-data flag, current status, the flag
            // list only if data exists, then cost expiry and USD rate (both of those helpers have
            // their own checks).
            this.notifyWithHasData(resultReceiver);
            this.notifyWithServiceStatus(resultReceiver);

            if (flagsContainer.hasData()) {
                this.notifyWithData(resultReceiver);
            }
            this.notifyWithCostExpire(resultReceiver);
            this.notifyWithUSDRatio(resultReceiver);
        } else if (action.equals(INTENT_ACTION_REMOVE_RECEIVER)) {

            // A missing id defaults to -1, which never matches a stored key since subscribe
            // rejects -1, so the error branch is logged.
            int receiverId = intent.getIntExtra(EXTRA_RESULT_RECEIVER_ID, -1);

            if (this.mListeners.remove(receiverId) != null) {
                Log.i(TAG, String.format("receiver with id %d has been removed", receiverId));
            } else {
                Log.e(TAG, String.format("can't remove receiver: there is no receiver with id %d registered", receiverId));
            }

        } else if (action.equals(INTENT_ACTION_RETRIEVE_FLAG_PATH)) {

            if (!intent.hasExtra(EXTRA_RESULT_RECEIVER_ID) || !intent.hasExtra(EXTRA_FLAG_CODE)) {
                Log.e(TAG, "given intent doesn't specify receiver id and the flag code");
                return Service.START_STICKY;
            }

            String code = intent.getStringExtra(EXTRA_FLAG_CODE);
            int receiverId = intent.getIntExtra(EXTRA_RESULT_RECEIVER_ID, -1);

            // The loader carries the receiver id; its result comes back through
            // onLoadCompleted(FlagImageLoader, boolean), which looks the id up in mListeners. A
            // null loader means no request is made.
            FlagImageLoader fil = flagImageLoaderCreator.createLoader(code, receiverId);

            if (fil != null) {
                this.mExecutor.execute(fil);
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (this.isReceiverRegistered()) {
            throw new IllegalStateException("has an already registerted recevier");
        }

        this.setReceiverRegistered(true);

        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (this.isReceiverRegistered()) {
            super.unregisterReceiver(receiver);
            this.setReceiverRegistered(false);
        }
    }

    private boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    private void setReceiverRegistered(boolean receiverRegistered) {
        this.receiverRegistered = receiverRegistered;
    }

    /**
     * Sends a bare code with a null Bundle to every subscriber.
     */
    private void notifyWithCode(int code) {
        for (ResultReceiver rr : this.mListeners.values()) {
            rr.send(code, null);
        }
    }

    /**
     * Like the other notify helpers: a non-null receiver gets the message alone, null means
     * broadcast to every subscriber with the same Bundle.
     */
    private void notifyWithHasData(ResultReceiver concreteReceiver) {

        Bundle data = new Bundle();

        data.putBoolean(EXTRA_HAS_DATA_KEY, this.flagsContainer.hasData());

        if (concreteReceiver != null) {
            concreteReceiver.send(RESULT_CODE_DATA_READY, data);
            return;
        }

        for (ResultReceiver rr : this.mListeners.values()) {
            rr.send(RESULT_CODE_DATA_READY, data);
        }
    }

    private void notifyWithServiceStatus(ResultReceiver concreteReceiver) {

        Bundle statusBundle = new Bundle();
        statusBundle.putInt(EXTRA_DATA_PROCESSING_STATE_KEY, this.dataProcessingState);

        if (concreteReceiver != null) {
            concreteReceiver.send(RESULT_CODE_LOADER_STATUS, statusBundle);
            return;
        }

        for (ResultReceiver rr : this.mListeners.values()) {
            rr.send(RESULT_CODE_LOADER_STATUS, statusBundle);
        }
    }

    /**
     * Builds the flag list from the container on each call; IllegalStateException from a send is
     * caught and printed, so a failing send in the loop stops the remaining sends in this call.
     */
    private void notifyWithData(ResultReceiver concreteReceiver) {

        Bundle result = new Bundle();

        result.putParcelableArrayList(
                EXTRA_FLAGS_DATA,
                this.flagsContainer.selectFlags()
        );

        try {
            if (concreteReceiver != null) {
                concreteReceiver.send(RESULT_CODE_DATA_ARRAY, result);
                return;
            }

            for (ResultReceiver rr : this.mListeners.values()) {
                rr.send(RESULT_CODE_DATA_ARRAY, result);
            }

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    private void notifyWithCostExpire(ResultReceiver concreteReceiver) {

        if (!this.flagsContainer.hasData()) {
            return;
        }

        // Costs timestamp is compared in seconds: at 1,700,000,000,500 ms the current value is
        // 1,700,000,000, so a stored timestamp of 1,699,999,999 counts as expired while
        // 1,700,000,000 does not.
        final boolean costExpired = ((System.currentTimeMillis() / 1000)
                > this.flagsContainer.getCostsTimestamp());

        if (costExpired) {

            if (concreteReceiver != null) {
                concreteReceiver.send(RESULT_CODE_COST_EXPIRED, null);
                return;
            }

            for (ResultReceiver rr : this.mListeners.values()) {
                rr.send(RESULT_CODE_COST_EXPIRED, null);
            }
        }
    }

    private void notifyWithUSDRatio(ResultReceiver concreteReceiver) {

        Bundle rateBundle = new Bundle();
        // Sent whether or not data exists, so before loading clients receive whatever rate the
        // container holds by default.
        rateBundle.putFloat(EXTRA_USD_RATIO, this.flagsContainer.getUSDRate());

        if (concreteReceiver != null) {
            concreteReceiver.send(RESULT_CODE_USD_RATIO, rateBundle);
            return;
        }

        for (ResultReceiver rr : this.mListeners.values()) {
            rr.send(RESULT_CODE_USD_RATIO, rateBundle);
        }
    }

    @Override
    public void onDestroy() {
        // Safe to call after onReceive already unregistered, because the override checks the flag
        // first.
        this.unregisterReceiver(this.connectionIntentReceiver);
        this.mExecutor.shutdownNow();

        super.onDestroy();
    }

    // ============================================== Internal Stuff

    private BroadcastReceiver connectionIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Other connectivity changes are ignored until a connected network is seen.
            if (isNetworkConnected()) {
                Log.i(TAG, "onReceive(): Network connection established!");

                // Unregistering first means the loaders run at most once per service lifetime,
                // even if more connectivity broadcasts arrive.
                unregisterReceiver(this);

                costsXmlLoader.execute();
                flagsXmlLoader.execute();

                setDataProcessingState(DATA_PROCESSING_STATE_IN_PROGRESS);
                notifyWithServiceStatus(null);
            }

        }
    };

    private boolean isNetworkConnected() {
        return NetworkUtils.isOnline(this);
    }

    private void updateTime() {
        this.timeMarker = System.currentTimeMillis();
    }

    /**
     * Called by scheduledStopTimer on an executor thread. With subscribers present the timer is
     * reset instead, so the service stops only after a full retention period with the map empty.
     */
    private void stopIfElapsed() {
        if ((System.currentTimeMillis() - this.timeMarker) > SERVICE_RETENTION_TIME) {
            if (this.mListeners.isEmpty()) {
                Log.i(TAG, "Service retention time has been elapsed, it's stopping now...");
                // Stops the executor (and so this timer) before stopSelf, and onDestroy calls
                // shutdownNow again.
                this.mExecutor.shutdownNow();
                this.stopSelf();
            } else {
                this.updateTime();
            }
        }
    }

    private Runnable scheduledStopTimer = new Runnable() {
        @Override
        public void run() {
            stopIfElapsed();
        }
    };

    /**
     * Only stores the value; callers must call notifyWithServiceStatus to tell subscribers.
     */
    public void setDataProcessingState(int dataProcessingState) {
        this.dataProcessingState = dataProcessingState;
    }

    // ================================================================= Loading callbacks

    @Override
    public void onLoadCompleted(FlagImageLoader who, boolean ok) {
        // Failures are only logged; the requesting client gets no reply.
        if (!ok) {
            Log.w(TAG, String.format("Image loading for flag with code %s has been failed", who.getId()));
            return;
        }

        // The requester may have unsubscribed since asking; in that case the image path is
        // dropped.
        ResultReceiver receiver = this.mListeners.get(who.getReceiverId());

        if (receiver != null) {
            Bundle args = new Bundle();
            args.putString(EXTRA_FLAG_IMAGE_PATH, who.getFilePath());
            args.putString(EXTRA_FLAG_CODE, who.getId());

            receiver.send(RESULT_CODE_FLAG_IMAGE_PATH, args);
        }
    }

    @Override
    public void onDataLoaded(FlagsContainer container) {
        Log.i(TAG, String.format("%s has completed it's loading", container.getClass().getSimpleName()));

        container.removeListener(mFlagsContainerListenerTag);
        if (container.hasData()) {
            notifyWithData(null);
        }
    }

    @Override
    public void onLoadCompleted(CostsXmlLoader who) {
        // A failed download sets ERROR and returns without counting down the latch, so
        // onLatchBroken's completion handling is not reached through this path.
        if (!who.isOk()) {
            Log.w(TAG, "costs.xml load completed with error");

            this.setDataProcessingState(DATA_PROCESSING_STATE_ERROR);
            this.notifyWithServiceStatus(null);

            return;
        }

        Log.i(TAG, "costs.xml load completed successfully");

        // Parsing runs in an AsyncTask; onPostExecute runs on the main thread and counts down the
        // shared latch after the base implementation.
        new CostsParserAsyncTask(who.getLoadedData(), this.flagsContainer) {
            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);
                parserTaskLatch.countDown();
            }
        }.execute();
    }

    @Override
    public void onLoadCompleted(FlagsXmlLoader who) {
        // Same as the costs path: errors report ERROR and skip the parse and the latch.
        if (!who.isOk()) {
            Log.w(TAG, "flags.xml load completed with error");

            this.setDataProcessingState(DATA_PROCESSING_STATE_ERROR);
            this.notifyWithServiceStatus(null);

            return;
        }

        Log.i(TAG, "flags.xml load completed successfully");

        // Second of the two latch counts; together with the costs parser it drives onLatchBroken.
        new FlagsParserAsyncTask(who.getLoadedData(), this.flagsContainer) {
            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);
                parserTaskLatch.countDown();
            }
        }.execute();
    }
}
