/*
 * Base activity that supplies a shared options menu with Exit and Settings, and shows error,
 * progress or update dialogs through MyDialogFragment. onCreate takes the application object, the
 * default preferences and the application's task manager, so subclasses can use them after calling
 * super.onCreate. Exceptions passed to handle become dialog id 2, with the message under
 * "b.error", the key MyDialogFragment reads for that id. Each dialog is tagged with its id as a
 * string, and removeDialogFragment uses that tag to find it again.
 */
package ru.e2.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import kirill.ejemenski.SoundPlayer;
import kirill.ejemenski.StayAliveService;

import org.sipdroid.sipua.ui.Receiver;
import org.sipdroid.sipua.ui.RegisterService;
import org.sipdroid.sipua.ui.Settings;
import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.async.AsyncTaskManager;
import ru.e2.control.IExceptionHandler;
import ru.e2.newnarodtelefon.R;

public class CoreActivity extends FragmentActivity implements IExceptionHandler {
	private static final int FIRST_MENU_ID = Menu.FIRST;
	private static final int CONFIGURE_MENU_ITEM = FIRST_MENU_ID + 1;
	/**
	 * Both ids are offsets from Menu.FIRST and must stay distinct for the switch in
	 * onOptionsItemSelected.
	 */
	private static final int EXIT_MENU_ITEM = FIRST_MENU_ID + 3;

	protected SharedPreferences prefs;
	protected Sipdroid app;
	protected AsyncTaskManager taskManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = Sipdroid.getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		taskManager = app.getTaskManager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, EXIT_MENU_ITEM, 0, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, CONFIGURE_MENU_ITEM, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CONFIGURE_MENU_ITEM:
			try {
				startActivity(new Intent(this, Settings.class));
			} catch (ActivityNotFoundException ex) {
			}
			break;
		case EXIT_MENU_ITEM: {
			// Exit stops sound, stores "on" as false, halts and drops the SIP engine, calls
			// reRegister with 0, then stops both background services before closing this activity.
			SoundPlayer.getInstance(this).playStop();
			Sipdroid.getContext().start = true;
			setServiceOn(this, false);
			Receiver.engine(this).halt();
			Receiver.pos(false);
			Receiver.mSipdroidEngine = null;
			Receiver.reRegister(0);
			stopService(new Intent(this, RegisterService.class));
			StayAliveService.stop(this);
			finish();
		}
			break;
		default:
			// handle all other items
		}

		return result;
	}

	private static void setServiceOn(Context context, boolean on) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("on", on);
		// commit writes synchronously, so the flag is stored before the engine and services are
		// shut down.
		edit.commit();
	}

	@Override
	public void handle(Exception e) {
		Bundle bundle = new Bundle(1);
		bundle.putString("b.error", e.getLocalizedMessage());
		showDialogFragment(2, bundle);
	}

	/**
	 * Показывает диалог с заданным id через DialogFragment
	 */
	public void showDialogFragment(int id, Bundle bundle) {
		try {
			MyDialogFragment dialog = MyDialogFragment.newInstance(id, bundle);
			// The tag String.valueOf(id) is the key removeDialogFragment looks up; for example,
			// the error dialog from handle is tagged "2".
			dialog.show(getSupportFragmentManager(), String.valueOf(id));
		} catch (IllegalStateException e) {
			// fragment manager is used on an activity in a non-resumed state
		}
	}

	public void removeDialogFragment(int id) {
		try {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
			if (dialog != null)
				dialog.dismiss();
		} catch(IllegalStateException e) {
			// fragment manager is used on an activity in a non-resumed state
		}
	}

}
