/*
 * Rings the default ringtone, vibrates in vibrate mode, and on versions below API 17 wakes and
 * holds the screen, all through static state. init must run before start or stop because both use
 * the services it caches. start and stop are meant to be paired, and the broadcast callback does
 * nothing.
 */
package kirill.ejemenski;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

public class Ringer extends BroadcastReceiver {

    private static Ringtone ringtone;
    private static Vibrator v;
    private static AudioManager am;
    private static PowerManager pm;
    private static PowerManager.WakeLock wl;

    public static void init(Context context) {
        // The ringtone can be null when no default is available, which is why start and stop check
        // it.
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock exists only below API 17, matching the version checks in start and stop,
        // so wl stays null on newer systems.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, Ringer.class.getName());
    }

    public static void start() {
        try {
            if (ringtone!=null) ringtone.play();
            if (am.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
                // Pattern: 0 ms delay, 200 ms on, 500 ms off; repeat index 0 loops the whole
                // pattern until stop calls cancel.
                long[] p = {0, 200, 500};
                v.vibrate(p, 0);
            }
        }
        catch (IllegalStateException e) {
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) try { wl.acquire(); } catch (Exception e) {}
    }

    public static void stop() {
        try {
            // Stopping only while playing leaves an idle ringtone untouched.
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            v.cancel();
        } catch (IllegalStateException e) {
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) try { wl.release(); } catch (Exception e) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {}
}
