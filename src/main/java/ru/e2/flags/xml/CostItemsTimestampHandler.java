/*
 * Reads the expire-time value inside the costs element into a CostsTimestamp and stops parsing
 * after the first property it sees.
 */
package ru.e2.flags.xml;

import android.util.Log;

import ru.e2.flags.model.CostsTimestamp;

public class CostItemsTimestampHandler extends AbstractHandler<CostsTimestamp> {
	public static final String TAG = CostItemsTimestampHandler.class.getSimpleName();
	private static final String costs = "costs";

	@Override
	protected String getElementName() {
		return costs;
	}

    @Override
    protected CostsTimestamp createNewElement() {
        return new CostsTimestamp();
    }

	@Override
	protected boolean handleProperty(String tag, String property, CostsTimestamp element) {			
			if(tag.equals("expire-time")){
				try { element.setTimestamp(Long.valueOf(property)); setCancelled(true); return true;}
				catch (NumberFormatException e) {Log.e(TAG, String.format("Costs timestamp value is wrong! PropertyName: %s / PropertyValue: %s", tag, property));}
			}		
			// Any property sets cancelled, whether or not it parsed. The next SAX callback then
			// stores the current element and aborts the parse with SaxBreakOutException.
			setCancelled(true);
			return false;		
	}
}
