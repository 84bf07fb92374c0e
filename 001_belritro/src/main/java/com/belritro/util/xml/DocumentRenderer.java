/*
 * Serialises a DOM document to an indented XML string, first passing it through an XSL stylesheet
 * when one is named.
 */
package com.belritro.util.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class DocumentRenderer {

    /**
     * The document as XML text, transformed by the XSL stylesheet named by xsl, or as it is when
     * xsl is empty.
     */
    public static String transform(Document doc, String xsl) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // A null or empty xsl gives the identity transformer, which copies the document
            // unchanged; otherwise xsl is read as the stylesheet's system id, a URI or a path.
            Transformer transformer = xsl == null || xsl.isEmpty() ? factory.newTransformer() : factory.newTransformer(new StreamSource(xsl));
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Errors from loading the stylesheet and from the transformation both come out as this
            // RuntimeException.
            throw new RuntimeException("Unable to render document: " + e.getMessage(), e);
        }
    }
}
