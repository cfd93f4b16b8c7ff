/*
 * A dial-pad layout that inflates its key grid, tags each key with the character it enters and
 * routes every key click to one listener set from outside. Zero also carries '+' as an alternate
 * tag and is the only key that reports long presses. The contacts and country buttons use the same
 * click path but carry no character tags. A listener reads the clicked view's tags to learn which
 * character to enter.
 */
package ru.e2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.e2.newnarodtelefon.R;

public class NumPad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private OnClickListener clickListener;
	private OnLongClickListener longClickListener;

	public NumPad(Context context) {
		super(context);
		init(context);
	}

	public NumPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors call this; inflating into this must come first, since the lookups below
	 * only find the keys once the layout is attached.
	 */
	private void init(Context context) {
		inflate(context, R.layout.widget_numpad, this);

		// Zero is the only key given a long-click listener, so a long press can only ever yield
		// its '+' alternate tag.
		NumPadButton numpadButton = (NumPadButton) findViewById(R.id.number0);
		numpadButton.setTag(R.id.tag_def, '0');
		numpadButton.setTag(R.id.tag_alt, '+');
		numpadButton.setOnClickListener(this);
		numpadButton.setOnLongClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number1);
		numpadButton.setTag(R.id.tag_def, '1');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number2);
		numpadButton.setTag(R.id.tag_def, '2');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number3);
		numpadButton.setTag(R.id.tag_def, '3');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number4);
		numpadButton.setTag(R.id.tag_def, '4');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number5);
		numpadButton.setTag(R.id.tag_def, '5');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number6);
		numpadButton.setTag(R.id.tag_def, '6');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number7);
		numpadButton.setTag(R.id.tag_def, '7');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number8);
		numpadButton.setTag(R.id.tag_def, '8');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.number9);
		numpadButton.setTag(R.id.tag_def, '9');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.star);
		numpadButton.setTag(R.id.tag_def, '*');
		numpadButton.setOnClickListener(this);

		numpadButton = (NumPadButton) findViewById(R.id.sharp);
		numpadButton.setTag(R.id.tag_def, '#');
		numpadButton.setOnClickListener(this);

		// No tag is set on these two, so getTag(R.id.tag_def) returns null for them.
		Button button = (Button) findViewById(R.id.contacts);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.country);
		button.setOnClickListener(this);
	}

	/**
	 * Passes the pressed key view itself on, so the listener can read its tags; clicks are dropped
	 * while no listener is set.
	 */
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	/**
	 * Returns true even with no listener, so the long press is always consumed and no ordinary
	 * click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (longClickListener != null) {
			longClickListener.onLongClick(v);
		}

		return true;
	}

	/**
	 * Overridden to store the listener instead of making the pad itself clickable; it only
	 * receives key clicks forwarded by onClick.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		longClickListener = l;
	}
}
