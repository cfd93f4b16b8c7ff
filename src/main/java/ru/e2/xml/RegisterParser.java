/*
 * Reads a registration response, gathering certificate, private key and error message text by
 * case-sensitive element name. On success parseXml saves the certificate and key through
 * PrefManager and derives a number from the certificate subject. Otherwise it returns the error
 * text.
 */
package ru.e2.xml;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.e2.db.PrefManager;
import ru.e2.exceptions.XmlException;

public class RegisterParser extends DefaultParser {
    private String certificate = "", privateKey = "", error = "";
    private boolean certTag, keyTag, errorTag;

    public RegisterParser(Context context) throws SAXException, ParserConfigurationException {
        super(context);
        reader.setContentHandler(this);
    }

    /**
     * Returns the collected message text, which is empty if no message element was present.
     */
    public String getError() {
        return error;
    }

    public void startElement(String uri, String localName, String name, Attributes atts)
            throws SAXException {
        if (localName.equals("ssl_certificate")) {
            certTag = true;
        } else if (localName.equals("ssl_private_key")) {
            keyTag = true;
        } else if (localName.equals("message")) {
            errorTag = true;
        }
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equals("ssl_certificate")) {
            certTag = false;
        } else if (localName.equals("ssl_private_key")) {
            keyTag = false;
        } else if (localName.equals("message")) {
            errorTag = false;
        }
    }

    public void characters(char[] ch, int start, int length) {
        String text = new String(ch, start, length);
        if (certTag) {
            certificate += text;
        } else if (keyTag) {
            privateKey += text;
        } else if (errorTag) {
            error += text;
        }
    }

    public Bundle parseXml(String xml) throws XmlException {
        super.parseXml(xml);

        // Any message text, even whitespace alone, counts as an error, and then nothing is stored.
        if (TextUtils.isEmpty(error)) {
            // Certificate and key are saved before the certificate is decoded, so they stay stored
            // even if decoding fails.
            PrefManager.setSSLCertificate(certificate);
            PrefManager.setSSLPrivateKey(privateKey);
            try {
                // Decodes the certificate from its text using the platform's default charset.
                X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
                // Keeps only the digits of the subject name; for example, CN=abc 12, OU=3 becomes
                // 123.
                PrefManager.setNumber(x509Certificate.getSubjectDN().getName().replaceAll("[^\\d]", ""));
            } catch (CertificateException e) {
                // A certificate that cannot be decoded is only logged, and parseXml still returns
                // null as on success.
                e.printStackTrace();
            }
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("b.error", error);
        return bundle;
    }
}
