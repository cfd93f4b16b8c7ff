/*
 * Builds a FlagItem for each state element. The code attribute becomes the flag code, and the
 * texts of the child name and url elements become the caption and the image URL.
 */
package ru.e2.flags.xml;

import java.util.Arrays;
import java.util.List;

import ru.e2.flags.model.FlagItem;

public class FlagItemsHandler extends AbstractHandler<FlagItem> {
    private static final String state = "state";
    private static final List<String> skipItems = Arrays.asList("flags", "version");

    @Override
    protected String getElementName() {
        return state;
    }

    @Override
    protected FlagItem createNewElement() {
        return new FlagItem();
    }

    @Override
    protected boolean handleProperty(String tag, String property, FlagItem element) {
        // The flags and version tags return true so they are not logged as unhandled. Any other
        // unknown tag returns false, and the base handler logs an error.
        if (skipItems.contains(tag))
            return true;
        if (tag.equals("name")) {
            element.setCaption(property);
            return true;
        } else if (tag.equals("url")) {
            element.setImageUrl(property);
            return true;
        } else
            return false;
    }

    protected boolean handleAttribute(String element, String attr, String property, FlagItem item) {
        if (element.equals(state) && attr.equals("code")) {
            item.setFlagCode(property);
            return true;
        } else
            return false;
    }
}
