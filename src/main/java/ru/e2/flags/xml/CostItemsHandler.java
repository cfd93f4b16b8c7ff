/*
 * Parses zone elements into CostItem objects. The code attribute of each zone becomes its code,
 * and the texts of the child mobile and fixed elements become float costs.
 */
package ru.e2.flags.xml;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import ru.e2.flags.model.CostItem;

public class CostItemsHandler extends AbstractHandler<CostItem> {
    private static final String zone = "zone";
    private static final List<String> skipItems = Arrays.asList("costs", "expire-time");

    @Override
    protected String getElementName() {
        return zone;
    }

    @Override
    protected CostItem createNewElement() {
        return new CostItem();
    }

    @Override
    protected boolean handleProperty(String tag, String property, CostItem element) {
        // The costs and expire-time tags return true so the base handler does not log them as
        // failures.
        if (skipItems.contains(tag))
            return true;
        if (tag.equals("mobile")) {
            // For example, text 12.5 sets a mobile cost of 12.5f. Unparseable text logs a warning
            // and falls through to false, so the base handler also logs an error.
            try { element.setMobileCost(Float.valueOf(property)); return true; }
            catch (NumberFormatException e) { Log.w(TAG, String.format("can't set cost value (%s) to the %s", property, element.getClass().getSimpleName())); }
        } else if (tag.equals("fixed")) {
            try { element.setFixedCost(Float.valueOf(property)); return true; }
            catch (NumberFormatException e) { Log.w(TAG, String.format("can't set cost value (%s) to the %s", property, element.getClass().getSimpleName())); }
        }
        // Any other tag name is reported as unhandled.
        return false;
    }

    protected boolean handleAttribute(String element, String attr, String property, CostItem item) {
        if (element.equals(zone) && attr.equals("code")) {
            item.setCode(property);
            return true;
        } else
            return false;
    }
}
