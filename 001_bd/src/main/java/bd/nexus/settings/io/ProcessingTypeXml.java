/*
 * Converts processing types to and from XML text with the JDK DOM parser and transformer. toXml
 * has the type build its own root element under the caller's tag and serializes it indented;
 * restore parses text to its root element and lets a template fill itself from it. Parse failures
 * become IllegalArgumentException, while parser setup and write failures become
 * IllegalStateException.
 */
package bd.nexus.settings.io;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import legacy.bd.nexcommon.settings.ProcessingType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Processing types as XML text, the form they are stored in (resources and data stores).
 */
public final class ProcessingTypeXml {
    private ProcessingTypeXml() {
    }

    /**
     * Whatever tag the caller passes becomes the root element's name, so one type can be written
     * under different tags.
     */
    public static String toXml(ProcessingType type, String tag) {
        Document doc = newBuilder().newDocument();
        doc.appendChild(type.toElement(doc, tag));
        return write(doc);
    }


    /**
     * Only the document element is returned; malformed text is reported as
     * IllegalArgumentException carrying the parser's message.
     */
    public static Element parse(String xml) {
        try {
            return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (SAXException | java.io.IOException e) {
            throw new IllegalArgumentException("Invalid processing type XML: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the template's id and values from the XML and returns the template.
     */
    public static <T extends ProcessingType> T restore(T template, String xml) {
        // The template is changed in place and the same object returned, not a copy.
        template.restoreFromElement(parse(xml));
        return template;
    }

    /**
     * A new factory and builder are made on every call; none is cached or shared.
     */
    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String write(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Output is indented, so the stored text spans several lines.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
