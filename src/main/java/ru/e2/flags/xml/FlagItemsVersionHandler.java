/*
 * Extracts the version number inside the flags element into a FlagsVersion and ends parsing right
 * after the first property.
 */
package ru.e2.flags.xml;

import android.util.Log;

import ru.e2.flags.model.FlagsVersion;

public class FlagItemsVersionHandler extends AbstractHandler<FlagsVersion> {
	public static final String TAG = FlagItemsVersionHandler.class.getSimpleName();
	private static final String flags = "flags";

	@Override
	protected String getElementName() {
		return flags;
	}

    @Override
    protected FlagsVersion createNewElement() {
        return new FlagsVersion();
    }

    @Override
    protected boolean handleProperty(String tag, String property, FlagsVersion element) {
        if (tag.equals("version")) {
            // Text 2.1 gives version 2.1f. Cancelling makes the next SAX callback add the element
            // to the items and throw SaxBreakOutException.
            try { element.setVersion(Float.valueOf(property)); setCancelled(true); return true; }
            catch (NumberFormatException e) { Log.e(TAG, String.format("Version value is wrong! PropertyName: %s / PropertyValue: %s", tag, property)); }
        }
        setCancelled(true);
        return false;
    }
}
