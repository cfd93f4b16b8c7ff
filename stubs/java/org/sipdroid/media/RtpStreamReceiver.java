// Stand-in for Sipdroid's RtpStreamReceiver (no RTP): the audio mode, AudioManager.MODE_NORMAL for the speaker, MODE_IN_CALL for the earpiece.
package org.sipdroid.media;

import android.media.AudioManager;

public class RtpStreamReceiver {
	public static int speakermode = AudioManager.MODE_IN_CALL;
}
