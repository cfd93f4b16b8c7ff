/*
 * A keypad key with a large and a small text line, configured from XML attributes. The attribute
 * constructor applies the background, optional small-text size, top padding and asset font. It
 * then stores the large and small strings and calls setLargeText before setSmallText. Each setter
 * decides visibility and gravity from the stored strings as well as its argument.
 */
package ru.e2.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kirill.ejemenski.WindowTools;

import ru.e2.newnarodtelefon.R;
import ru.e2.util.StringUtils;

public class NumPadButton extends LinearLayout {

	/**
	 * largeText and smallText keep the XML values; the setters test these fields, not their
	 * arguments, when deciding which line to hide.
	 */
	TextView largeTextView;
	TextView smallTextView;
	/**
	 * Defaults to true when the attribute is absent, letting a lone large text hide the empty
	 * small line.
	 */
	boolean largeCentered;
	String largeText, smallText;

	public NumPadButton(Context context) {
		super(context);
	}

	public NumPadButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowTools.setBackground(this, getResources().getDrawable(R.drawable.btn_digit));

		LinearLayout view = (LinearLayout) inflate(context, R.layout.widget_numpad_button, this);

		largeTextView = (TextView) view.findViewById(R.id.large_text);
		smallTextView = (TextView) view.findViewById(R.id.small_text);

		String fontName;
		int pixelSize;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumPadButton, 0, 0);

		// small text size
		pixelSize = (int)a.getDimension(R.styleable.NumPadButton_smallTextSize, -1);
		// The -1 default marks an absent attribute; only positive sizes are applied, so zero is
		// ignored too.
		if (pixelSize > 0) {
			smallTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
		}

		// small text top padding
		pixelSize = (int)a.getDimension(R.styleable.NumPadButton_smallPadding, -1);
		// Only the top padding is replaced; the layout's left, right and bottom padding are kept.
		if (pixelSize > 0) {
			smallTextView.setPadding(
					smallTextView.getPaddingLeft(),
					pixelSize,
					smallTextView.getPaddingRight(),
					smallTextView.getPaddingBottom());
		}

		// font asset name
		fontName = a.getString(R.styleable.NumPadButton_textFont);
		// Loaded from assets/fonts/<name> and set on both lines; a missing or empty name keeps the
		// layout's typeface.
		if (!StringUtils.isEmpty(fontName)) {
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);

			largeTextView.setTypeface(font);
			smallTextView.setTypeface(font);
		}

		largeCentered = a.getBoolean(R.styleable.NumPadButton_largeCentered, true);

		largeText = a.getString(R.styleable.NumPadButton_largeText);
		smallText = a.getString(R.styleable.NumPadButton_smallText);
		// All attribute reads happen before this, since the array must not be touched after
		// recycling.
		a.recycle();

		setLargeText(largeText);
		setSmallText(smallText);
	}

	public void setLargeText(String text) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int wPixels = dm.widthPixels;

		// Size is 13% of screen width, e.g. 1080 px wide gives 140.4 px.
		largeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wPixels * 0.13f);

		// Empty text leaves the previous text and visibility in place.
		if (!StringUtils.isEmpty(text)) {
			largeTextView.setText(text);
			largeTextView.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(smallText) && largeCentered) {
			smallTextView.setVisibility(View.GONE);
		}
	}

	public void setSmallText(String text) {
		if (!StringUtils.isEmpty(text)) {
			smallTextView.setText(text);
			smallTextView.setVisibility(View.VISIBLE);
			smallTextView.setGravity(Gravity.LEFT);
		}

		// With no large text the small line takes its place: centered and sized like the large
		// line.
		if (StringUtils.isEmpty(largeText)) {
			largeTextView.setVisibility(View.GONE);
			smallTextView.setGravity(Gravity.CENTER);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int wPixels = dm.widthPixels;

			smallTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wPixels * 0.13f);
		}
	}
}
