// Stand-in for Sipdroid's SIP engine: a state machine without SIP or RTP. It counts as registered when
// the SIP server, user and password are set; call changes go through Receiver.onState on the main thread.
package org.sipdroid.sipua;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import kirill.ejemenski.SoundPlayer;

import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.media.RtpStreamSender;
import org.sipdroid.sipua.ui.Receiver;

import ru.e2.db.PrefManager;

public class SipdroidEngine {

	public UserAgent ua = new UserAgent();

	private boolean registered;

	public boolean StartEngine() {
		boolean was = registered;
		registered = !TextUtils.isEmpty(PrefManager.getSipServer()) && !TextUtils.isEmpty(PrefManager.getSipUser())
				&& !TextUtils.isEmpty(PrefManager.getSipPassword());
		if (registered && !was)
			SoundPlayer.getInstance(Receiver.context).playStart();
		return registered;
	}

	public void registerMore() {
		StartEngine();
	}

	public boolean isRegistered() {
		return registered;
	}

	public void halt() {
		registered = false;
	}

	public boolean call(String target, boolean force) {
		if (!registered || Receiver.call_state != UserAgent.UA_STATE_IDLE)
			return false;
		state(UserAgent.UA_STATE_OUTGOING_CALL, target);
		return true;
	}

	public void answercall() {
		if (Receiver.call_state == UserAgent.UA_STATE_INCOMING_CALL)
			state(UserAgent.UA_STATE_INCALL, null);
	}

	public void rejectcall() {
		state(UserAgent.UA_STATE_IDLE, null);
	}

	public void togglemute() {
		RtpStreamSender.muted = !RtpStreamSender.muted;
	}

	public void speaker(int mode) {
		RtpStreamReceiver.speakermode = mode;
	}

	/** Sends a DTMF digit: the stand-in keeps it on the current connection. */
	public void info(char c, int duration) {
		if (Receiver.ccConn != null)
			Receiver.ccConn.dtmf += c;
	}

	private void state(final int state, final String caller) {
		if (Looper.myLooper() == Looper.getMainLooper())
			Receiver.onState(state, caller);
		else
			new Handler(Looper.getMainLooper()).post(() -> Receiver.onState(state, caller));
	}
}
