package ru.e2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the main screen (balance and own number)
 */
public class MagicTextView extends TextView {

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
