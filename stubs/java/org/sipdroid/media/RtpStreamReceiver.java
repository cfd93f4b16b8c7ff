// Stand-in for Sipdroid's RtpStreamReceiver (no RTP): the audio mode, 0 speaker, 2 earpiece.
package org.sipdroid.media;

public class RtpStreamReceiver {
	public static int speakermode = 2;
}
