/*
 * Shows a local input error as a short toast: code 1 asks for a name and phone, and any other code
 * gives a generic error.
 */
package ru.e2.db;

import android.content.Context;
import android.widget.Toast;

/**
 * Ошибка ввода на локальных экранах
 */
public class LocalError {

	private final int code;

	public LocalError(int code) {
		this.code = code;
	}

	public void showMessage(Context context) {
		Toast.makeText(context, code == 1 ? "Заполните имя и телефон" : "Ошибка", Toast.LENGTH_SHORT).show();
	}
}
