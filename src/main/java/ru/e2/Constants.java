/*
 * Loads two bold typefaces from the app's assets when the class is first used, so the Application
 * must already have run onCreate.
 */
package ru.e2;

import android.graphics.Typeface;

import org.sipdroid.sipua.ui.Sipdroid;

public class Constants {

    public static final Typeface ARIAL_BOLD = Typeface.createFromAsset(Sipdroid.getContext().getAssets(), "fonts/ArialBold.ttf");
    public static final Typeface ARIAL_ROUNDED_BOLD = Typeface.createFromAsset(Sipdroid.getContext().getAssets(), "fonts/ArialRoundedBold.ttf");
}
