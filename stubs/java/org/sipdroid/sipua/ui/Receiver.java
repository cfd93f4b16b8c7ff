// Stand-in for Sipdroid's Receiver: keeps the SIP stand-in's engine and call, rings and shows the call screen.
// A call's state changes (an incoming call too) enter through onState.
package org.sipdroid.sipua.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import kirill.ejemenski.Ringer;

import org.sipdroid.media.RtpStreamSender;
import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.UserAgent;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.phone.Connection;

import ru.e2.view.activities.CallActivity;

public class Receiver extends BroadcastReceiver {

	public static SipdroidEngine mSipdroidEngine;
	public static Context context;
	public static int call_state = UserAgent.UA_STATE_IDLE;
	public static int displayedState = UserAgent.UA_STATE_IDLE;
	public static Call ccCall;
	public static Connection ccConn;

	public static SipdroidEngine engine(Context c) {
		context = c.getApplicationContext();
		if (mSipdroidEngine == null) {
			Ringer.init(context);
			mSipdroidEngine = new SipdroidEngine();
			mSipdroidEngine.StartEngine();
		}
		return mSipdroidEngine;
	}

	/** A change of the call's state, with the other party's number for a new call. */
	public static void onState(int state, String caller) {
		if (state == call_state)
			return;
		call_state = displayedState = state;
		switch (state) {
		case UserAgent.UA_STATE_INCOMING_CALL:
		case UserAgent.UA_STATE_OUTGOING_CALL:
			ccConn = new Connection(caller);
			ccCall = new Call(ccConn, state == UserAgent.UA_STATE_INCOMING_CALL ? Call.State.INCOMING : Call.State.DIALING);
			if (state == UserAgent.UA_STATE_INCOMING_CALL)
				Ringer.start();
			moveTop();
			break;
		case UserAgent.UA_STATE_INCALL:
			stopRingtone();
			ccCall.setState(Call.State.ACTIVE);
			ccCall.base = SystemClock.elapsedRealtime();
			break;
		default:
			stopRingtone();
			ccCall = null;
			ccConn = null;
			RtpStreamSender.muted = false;
			if (mSipdroidEngine != null)
				mSipdroidEngine.ua.statusChanged(0);
		}
		CallActivity.updateState();
	}

	public static void moveTop() {
		context.startActivity(new Intent(context, CallActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public static void stopRingtone() {
		Ringer.stop();
	}

	/** Shows a notification text of the given type; the stand-in posts none, so null text only clears it. */
	public static void onText(int type, String text, int mInCallResId, long base) {
		if (text == null && context != null)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(type);
	}

	/** Location updates: the stand-in has none. */
	public static void pos(boolean enable) {
	}

	/** Schedules the next registration; the stand-in registers on demand, so nothing to schedule. */
	public static void reRegister(int renewTime) {
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		engine(c).registerMore();
	}
}
