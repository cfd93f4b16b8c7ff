package ru.e2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Pull-down top panel of the main screen
 */
public class Panel2 extends LinearLayout {

	public interface OnLayoutListener {
		void layout();
	}

	private OnLayoutListener onLayoutListener;

	public Panel2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		onLayoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (onLayoutListener != null) {
			onLayoutListener.layout();
		}
	}

	/**
	 * Moves the panel vertically by the given offset
	 */
	public void moveY(float y) {
		setTranslationY(y);
	}
}
