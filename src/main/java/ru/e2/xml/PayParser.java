/*
 * Collects the payment fields order, timestamp, amount, terminal, merch_url, sign, language and
 * url from a response. It turns on a flag while the matching element is open and appends character
 * data to that field. parseXml then packs the fields into a Bundle that is never null.
 */
package ru.e2.xml;

import android.content.Context;
import android.os.Bundle;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.e2.exceptions.XmlException;

public class PayParser extends DefaultParser {
    /**
     * Element names are matched case-insensitively. A flag stays true from a start tag to the end
     * tag of the same name.
     */
    private boolean orderTag, timestampTag, amountTag, terminalTag, merchUrlTag, signTag, languageTag, urlTag;
    /**
     * All start empty, so an element that never appears comes out as an empty string rather than
     * null.
     */
    private String order = "", timestamp = "", amount = "", terminal = "", url = "", merchUrl = "", sign = "", language = "";

    public PayParser(Context context) throws SAXException, ParserConfigurationException {
        super(context);
        reader.setContentHandler(this);
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("order")) {
            orderTag = true;
        } else if (localName.equalsIgnoreCase("timestamp")) {
            timestampTag = true;
        } else if (localName.equalsIgnoreCase("amount")) {
            amountTag = true;
        } else if (localName.equalsIgnoreCase("terminal")) {
            terminalTag = true;
        } else if (localName.equalsIgnoreCase("merch_url")) {
            merchUrlTag = true;
        } else if (localName.equalsIgnoreCase("sign")) {
            signTag = true;
        } else if (localName.equalsIgnoreCase("language")) {
            languageTag = true;
        } else if (localName.equalsIgnoreCase("url")) {
            urlTag = true;
        }
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase("order")) {
            orderTag = false;
        } else if (localName.equalsIgnoreCase("timestamp")) {
            timestampTag = false;
        } else if (localName.equalsIgnoreCase("amount")) {
            amountTag = false;
        } else if (localName.equalsIgnoreCase("terminal")) {
            terminalTag = false;
        } else if (localName.equalsIgnoreCase("merch_url")) {
            merchUrlTag = false;
        } else if (localName.equalsIgnoreCase("sign")) {
            signTag = false;
        } else if (localName.equalsIgnoreCase("language")) {
            languageTag = false;
        } else if (localName.equalsIgnoreCase("url")) {
            urlTag = false;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String text = new String(ch, start, length);
        // If several flags are set at once, as with nested tracked elements, text goes to the
        // first one in this order. Text outside tracked elements, such as whitespace between tags,
        // is dropped.
        if (orderTag) {
            order += text;
        } else if (timestampTag) {
            timestamp += text;
        } else if (amountTag) {
            amount += text;
        } else if (terminalTag) {
            terminal += text;
        } else if (merchUrlTag) {
            merchUrl += text;
        } else if (signTag) {
            sign += text;
        } else if (languageTag) {
            language += text;
        } else if (urlTag) {
            url += text;
        }
    }

    public Bundle parseXml(String xml) throws XmlException {
        super.parseXml(xml);

        // The 3 is only a capacity hint; the bundle holds three entries.
        Bundle bundle = new Bundle(3);
        bundle.putString("b.url", url);
        bundle.putString("b.merch_url", merchUrl);
        // Readers of b.payload depend on this index order: order, timestamp, amount, terminal,
        // sign, language. url and merch_url travel under their own keys.
        bundle.putStringArray("b.payload",
                new String[]{order, timestamp, amount, terminal, sign, language});

        return bundle;
    }
}
