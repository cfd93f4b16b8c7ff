package org.sipdroid.sipua.ui;

import android.app.Application;

import ru.e2.async.AsyncTaskManager;
import ru.e2.newnarodtelefon.R;

/**
 * Application of the softphone: keeps the task manager and the ids read from the phone.
 */
public class Sipdroid extends Application {

	private static Sipdroid instance;

	public boolean start;

	private AsyncTaskManager taskManager;
	private String deviceId;
	private String subscriberId;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		taskManager = new AsyncTaskManager();
	}

	public static Sipdroid getContext() {
		return instance;
	}

	public AsyncTaskManager getTaskManager() {
		return taskManager;
	}

	public String getPhoneDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	/**
	 * @return true when this build registers without an activation code
	 */
	public boolean isShortInstall() {
		return getResources().getBoolean(R.bool.short_install);
	}
}
