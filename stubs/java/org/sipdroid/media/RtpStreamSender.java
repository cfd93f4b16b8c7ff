// Stand-in for Sipdroid's RtpStreamSender (no RTP): whether the microphone is muted.
package org.sipdroid.media;

public class RtpStreamSender {
	public static boolean muted;
}
