/*
 * Pulls the text of a number element out of a response. It returns that text under the key number,
 * or null when no number element was seen.
 */
package ru.e2.xml;

import android.content.Context;
import android.os.Bundle;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.e2.exceptions.XmlException;

public class OfflineNumberParser extends DefaultParser {

    private String currentVal;
    private String mOfflineCallNumber;

    public OfflineNumberParser(Context context) throws SAXException, ParserConfigurationException {
        super(context);
        reader.setContentHandler(this);
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        // Restarts the buffer at every start tag, so only text after the last opened element is
        // kept.
        currentVal = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appends because SAX can deliver one text node in several chunks.
        currentVal += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // The last number element to end wins if the response has more than one.
        if (localName.equals("number")) {
            mOfflineCallNumber = currentVal;
        }
    }

    public Bundle parseXml(String xml) throws XmlException {
        super.parseXml(xml);

        Bundle bundle = null;
        // Null when no number element ended during any parse on this instance; the caller then
        // gets null.
        if (mOfflineCallNumber != null) {
            bundle = new Bundle();
            bundle.putString("number", mOfflineCallNumber);
        }

        return bundle;
    }
}
