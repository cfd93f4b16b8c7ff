/*
 * Reads a settings document and writes each value straight to PrefManager as its end tag arrives.
 * The inherited parseXml therefore returns null, and the results live only in preferences. Flags
 * mark whether the parser is inside a history, sip or update section, and they decide where a url
 * end tag goes.
 */
package ru.e2.xml;

import android.content.Context;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.e2.db.PrefManager;

public class SettingsParser extends DefaultParser {

    private final String TAG_UPDATE = "update";
    private final String TAG_VERSION = "version";
    private final String TAG_SIP = "sip";
    private final String TAG_URL = "url";
    private final String TAG_USER = "user";
    private final String TAG_PASSWORD = "password";
    private final String TAG_STUN = "stun";
    private final String TAG_DIRECTION = "direction";
    private final String TAG_HISTORY = "history";

    private boolean sipTag = false;
    private boolean historyTag = false;

    private String currentVal;
    private boolean updateTag = false;

    public SettingsParser(Context context) throws SAXException, ParserConfigurationException {
        super(context);
        reader.setContentHandler(this);
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {

        // Every start tag clears the text buffer, so an end tag stores only the text after the
        // last opened element.
        currentVal = "";

        // update is matched case-insensitively; sip and history must match exactly.
        if (localName.equalsIgnoreCase(TAG_UPDATE)) {
            updateTag = true;
        } else if (localName.equals(TAG_SIP)) {
            sipTag = true;
        } else if (localName.equals(TAG_HISTORY)) {
            historyTag = true;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        currentVal += new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        // history is checked first, so inside it only url and the closing history tag act.
        // direction or account elements there are ignored.
        if (historyTag) {
            if (localName.equals(TAG_URL)) {
                PrefManager.setHistoryUrl(currentVal);
            } else if (localName.equals(TAG_HISTORY)) {
                historyTag = false;
            }
        } else if (localName.equals(TAG_DIRECTION)) {
            PrefManager.setDirectionUrl(currentVal);
        } else if (localName.equals("account")) {
            PrefManager.setAccountUrl(currentVal);
        } else if (sipTag) {
            if (localName.equals(TAG_URL)) {
                PrefManager.setSipServer(currentVal.replace("sip://", "").replace(":5060", ""));
            } else if (localName.equals(TAG_USER)) {
                PrefManager.setSipUser(currentVal);
            } else if (localName.equals(TAG_PASSWORD)) {
                PrefManager.setSipPassword(currentVal);
            } else if (localName.equals(TAG_STUN)) {
                PrefManager.setSipStun(currentVal);
            } else if (localName.equals(TAG_SIP)) {
                sipTag = false;
            }
        } else if (updateTag) {
            // Once an update element has opened, version and url end tags outside history and sip
            // sections are saved as update data, matched case-insensitively. The sip check comes
            // first, so a url inside sip stays a server address.
            if (localName.equalsIgnoreCase(TAG_VERSION)) {
                PrefManager.setNewVersion(currentVal);
            } else if (localName.equalsIgnoreCase(TAG_URL)) {
                PrefManager.setVersionUrl(currentVal);
            }
        }
    }
}
