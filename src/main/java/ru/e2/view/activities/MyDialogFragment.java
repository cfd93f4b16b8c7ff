/*
 * Builds one of three dialogs chosen by an int id: 1 is a progress dialog, 2 an error alert and 3
 * an update prompt. newInstance stores the id in the fragment arguments and keeps the caller's
 * extra bundle in a field. That bundle supplies "b.message" for id 1 and "b.error" for id 2. The
 * host must be a CoreActivity, and for id 3 also an OnTaskCompleteListener, because onCreateDialog
 * casts getActivity to both.
 */
package ru.e2.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.async.AsyncTaskManager;
import ru.e2.async.OnTaskCompleteListener;
import ru.e2.async.UpdateTask;

public class MyDialogFragment extends DialogFragment {

	/**
	 * Extra data from the caller, which may be null; ids 1 and 2 then fall back to their built-in
	 * default texts.
	 */
	private Bundle bundle = null;

	public static MyDialogFragment newInstance(int num, Bundle bundle) {
		MyDialogFragment f = new MyDialogFragment();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("id", num);
		f.setArguments(args);
		f.bundle = bundle;
		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		int id = getArguments().getInt("id");
		final CoreActivity context = (CoreActivity) getActivity();
		Dialog dialog = null;
		switch (id) {
		case 1: {
			ProgressDialog dlg = new ProgressDialog(context);
			dlg.setTitle("Загрузка");
			dlg.setMessage(bundle != null ? bundle.getString("b.message")
					: "Пожалуйста, подождите...");
			dialog = dlg;
		}
			break;
		case 3: {
			final AsyncTaskManager taskManager = Sipdroid.getContext()
					.getTaskManager();
			final OnTaskCompleteListener listener = (OnTaskCompleteListener) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Обновление");
			builder.setMessage("Вышла новая версия приложения. Обновление будет загружено и установлено автоматически");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepting hands an UpdateTask, built with this activity and listener, to the
					// application's shared task manager.
					taskManager.launchTask(new UpdateTask(context, listener));
				}
			});
			builder.setNegativeButton("Отложить", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		}
			break;
		case 2: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "Попробуйте повторить действие через несколько минут";
			// The default text is replaced only when the bundle exists and holds the "b.error"
			// key.
			if (bundle != null && bundle.containsKey("b.error")) {
				message = bundle.getString("b.error");
			}
			builder.setTitle("Ошибка");
			builder.setMessage(message);
			dialog = builder.create();
		}
			break;
		default:
			// Any other id gets DialogFragment's default dialog.
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}
}
