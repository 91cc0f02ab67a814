/*
 * Parses XML into a DOM with a fresh non-validating builder on each call. On that builder,
 * external DTD loading is switched off and every external entity is answered with empty input.
 */
package ca.weblite.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

    /**
     * Parses an XML document. A DOCTYPE is not fetched: the parser never goes to the network.
     */
    public static Document loadDocument(InputStream is) throws IOException, SAXException {
        return newBuilder().parse(is);
    }

    private static DocumentBuilder newBuilder() throws SAXException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder;
        } catch (ParserConfigurationException ex){
            // A factory that rejects the DTD feature fails here, and the error reaches callers as
            // a SAXException, the type loadDocument already declares.
            throw new SAXException(ex);
        }
    }
}
