/*
 * Extracts the rate value under costs into a USDRate and halts the parse once a rate has been
 * parsed.
 */
package ru.e2.flags.xml;

import android.util.Log;

import ru.e2.flags.model.USDRate;

public class USDRateHandler extends AbstractHandler<USDRate> {
	public static final String TAG = USDRateHandler.class.getSimpleName();
	private static final String costs = "costs";

	@Override
	protected String getElementName() {
		return costs;
	}

    @Override
    protected USDRate createNewElement() {
        return new USDRate();
    }

    @Override
    protected boolean handleProperty(String tag, String property, USDRate element) {
            if (tag.equals("rate")) {
                // A comma decimal separator is accepted, so text 63,25 becomes 63.25f. A parse
                // failure is logged but does not cancel, and every tag returns true.
                try { element.setRate(Float.valueOf(property.replace(',', '.'))); setCancelled(true); }
                catch (NumberFormatException e) { Log.e(TAG, String.format("USD rate value is wrong! PropertyName: %s / PropertyValue: %s", tag, property)); }
            }
            return true;
    }
}
