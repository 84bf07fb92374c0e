/*
 * Builds DOM documents that are empty, read from a file or parsed from a string of XML, each
 * through a new DocumentBuilder. Any parse, read or setup failure becomes a RuntimeException,
 * whose message includes the file path where there is one and the cause's message.
 */
package com.belritro.util.xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * New and parsed DOM documents; any failure is a RuntimeException.
 */
public class DocumentLoader {

    public static Document getNewDocument() {
        return getBuilder().newDocument();
    }

    public static Document loadDocument(File file) {
        try {
            return getBuilder().parse(file);
        } catch (Exception e) {
            throw new RuntimeException("Unable to load document " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static Document parseDocument(String xml) {
        try {
            return getBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new RuntimeException("Unable to parse document: " + e.getMessage(), e);
        }
    }

    /**
     * A new factory is made on each call, so builders are never shared between callers. External
     * general and parameter entities are turned off, so parsing does not pull in content
     * referenced from outside the document.
     */
    private static DocumentBuilder getBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
