/*
 * Lazily builds one shared pair of players for the rising and descending cue sounds and plays them
 * on request. The call-specific methods do nothing.
 */
package kirill.ejemenski;

import android.content.Context;
import android.media.MediaPlayer;

import ru.e2.newnarodtelefon.R;

public class SoundPlayer {

    Context context;

    MediaPlayer mpStart;
    MediaPlayer mpStop;

    private static SoundPlayer instance;

    private SoundPlayer(Context context) {
        this.context = context;
        mpStart = MediaPlayer.create(context, R.raw.rising);
        mpStop = MediaPlayer.create(context, R.raw.descending);
    }

    public static SoundPlayer getInstance(Context context) {
        // The first caller's Context is kept for the process lifetime, and later Context arguments
        // are ignored.
        if (instance == null) instance = new SoundPlayer(context);
        return instance;
    }

    public void playStart() {
        mpStart.start(); }

    public void playStartCall() { }

    public void playStop() {
        mpStop.start(); }

    public void playEndCall() { }
}
