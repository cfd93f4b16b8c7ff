// Stand-in for Sipdroid's SIP user agent: only its call states and status listener (no SIP).
package org.sipdroid.sipua;

public class UserAgent {
	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_INCOMING_CALL = 1;
	public static final int UA_STATE_OUTGOING_CALL = 2;
	public static final int UA_STATE_INCALL = 3;

	public interface StatusListener {
		void onStatusChanged(int percent);
	}

	private StatusListener listener;

	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	/** Tells the listener; 0 when the call has ended. */
	public void statusChanged(int percent) {
		if (listener != null)
			listener.onStatusChanged(percent);
	}
}
