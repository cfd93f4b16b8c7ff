/*
 * Base for the app's SAX parsers: it builds one namespace-aware XMLReader per instance, and
 * parseXml feeds it a string and wraps any failure in XmlException. Subclasses register themselves
 * as content handler in their constructors and gather values in the SAX callbacks. They override
 * parseXml to call this one first and then build their result from the gathered fields.
 */
package ru.e2.xml;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.e2.exceptions.XmlException;

public abstract class DefaultParser extends DefaultHandler {

    protected XMLReader reader = null;
    protected Context context;

    protected DefaultParser(Context context) throws SAXException, ParserConfigurationException {
        this.context = context;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the reader fill localName, which the subclasses match on.
        factory.setNamespaceAware(true);
        reader = factory.newSAXParser().getXMLReader();
        // External entities are never loaded
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // Any external DTD or entity reads as empty text, so parsing goes on without it.
                return new InputSource(new StringReader(""));
            }
        });
    }

    public Bundle parseXml(String xml) throws XmlException {

        try {
            InputSource is = new InputSource(new StringReader(xml));
            // Callbacks run synchronously inside parse, so subclass fields are filled when it
            // returns.
            reader.parse(is);
        } catch (Exception e) {
            throw new XmlException(e);
        }

        // Always null here; subclasses build the Bundle.
        return null;
    }
}
