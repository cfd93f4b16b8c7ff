/*
 * Runs a namespace-aware SAX parse of a stream, feeds every event to the given AbstractHandler,
 * and returns that same handler so callers can read its collected items. When a handler asks to
 * stop early, the request arrives as SaxBreakOutException and counts as success. Configuration,
 * parse and I/O failures are rethrown as ParseException.
 */
package ru.e2.flags.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlDataParser {
    private static final String TAG = XmlDataParser.class.getSimpleName();

    /**
     * центральный метод парсинга XML,
     *
     * @param inputStream поток с данными для парсинга
     * @param handler обработчик элементов XML
     * @param <T> тип обработчика
     *
     * @return handler
     *
     * @throws XmlDataParser.ParseException
     */
    public static <T extends AbstractHandler<?>> T parseXml(InputStream inputStream, T handler)
            throws ParseException {
        if (inputStream == null) {
            Log.w(TAG, "null input stream was given");
            // A null stream is not an error: the handler comes back with whatever items it already
            // holds.
            return handler;
        }
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader supply localName, which the handlers compare
            // against tag names.
            spf.setNamespaceAware(true);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            try {
                // Turns off fetching of external general and parameter entities. A reader that
                // does not recognize these features throws, which is ignored, and parsing
                // continues with its defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // парсер может не поддерживать эти настройки
            }
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(inputStream));
        } catch (SaxBreakOutException xbe) {
            Log.i(TAG, "SaxBreakOutException caught, parsing aborted");
        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "sax config error", pce);
            throw new ParseException("ParserConfiguration error");
        } catch (SAXException se) {
            Log.w(TAG, "sax parse error", se);
            throw new ParseException("SAXException error: " + se.getMessage());
        } catch (IOException ie) {
            Log.w(TAG, "sax parse io error", ie);
            throw new ParseException("SAXException error: " + ie.getMessage());
        }
        return handler;
    }

    /**
     * исключение для досрочного прерывания разбора
     */
    public static class SaxBreakOutException extends SAXException {
        private static final long serialVersionUID = 153176615702385633L;
    }

    public static class ParseException extends Exception {
        private static final long serialVersionUID = 6282998346296521194L;
        public ParseException(String comment) {
            super(comment);
        }
    }
}
