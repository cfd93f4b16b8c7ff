/*
 * Keeps the process alive as a foreground service with a notification and gives other code a
 * Handler on a max-priority background thread. Callers use the static start and stop, which track
 * a running flag. onCreate moves the service to the foreground, starts the thread and then
 * notifies the listener, so getHandler returns null before that and again after onDestroy. notify
 * posts only while the service can show its notification, and otherwise saves it for the next
 * foreground start.
 */
package kirill.ejemenski;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class StayAliveService extends Service {

    static private String name = StayAliveService.class.getName();
    static private Handler handler = null;
    /**
     * Holds its initial value until start supplies an id; notify and onDestroy use whichever id
     * was set last.
     */
    static private int notifId = 1;
    static private Notification notif = null;
    static private boolean service = false;

    /**
     * True only from an onCreate that had a notification until onDestroy.
     */
    static private boolean canNotify = false;

    static private NotificationManager nm = null;

    static private HandlerThread ht = null;

    static private OnStartListener l = null;

    static private Notification savedNotification = null;

    static public interface OnStartListener {
        public void onStartService ();
    }

    public static Handler getHandler () {
        return handler;
    }

    public static void start (Context c, Notification notif, int notifId) {
        // The flag blocks repeated start intents; onCreate also sets it when the system recreates
        // the service.
        if (service) return;
        StayAliveService.notif = notif;
        StayAliveService.notifId = notifId;
        Intent in = new Intent(c, StayAliveService.class);
        c.startService(in);
        service = true;
        nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void stop (Context c) {
        if (!service) return;
        Intent in = new Intent(c, StayAliveService.class);
        c.stopService(in);
        service = false;
        nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void notify (Notification notif) {
        // nm is assigned only in start or stop, so notify does nothing before either has run.
        if (nm==null) return;
        if (canNotify) nm.notify(notifId, notif);
        else {
            // Saved so the next onCreate or onStartCommand shows this notification instead of the
            // one passed to start.
            savedNotification = notif;
            nm.cancel(notifId);
        }
    }

    public static void setOnStartListener (OnStartListener l) {
        StayAliveService.l = l;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (savedNotification!=null) {
            startForeground(notifId, savedNotification);
            savedNotification = null;
        } else if (notif!=null) startForeground(notifId, notif);
        // START_STICKY asks the system to recreate the service after it is killed, and
        // startForeground is then repeated here.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = true;
        // Without a notification the service stays in the background and creates no handler thread
        // or listener callback.
        if (notif==null) return;
        if (savedNotification!=null) {
            startForeground(notifId, savedNotification);
            savedNotification = null;
        } else startForeground(notifId, notif);
        canNotify = true;
        ht = new HandlerThread(name);
        ht.setPriority(Thread.MAX_PRIORITY);
        ht.start();
        handler = new Handler(ht.getLooper());
        if (l!=null) l.onStartService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        service = false;
        stopForeground(true);
        if (nm!=null) nm.cancel(notifId);
        canNotify = false;
        // Pending work is dropped before the looper quits.
        if (handler!=null) handler.removeCallbacksAndMessages(null);
        handler = null;
        if (ht!=null) ht.quit();
    }
}
