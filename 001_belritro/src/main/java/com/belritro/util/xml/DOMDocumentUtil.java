/*
 * Reads only the direct children of a DOM node. getChildElements keeps the element nodes in
 * document order, getChildElementsWithName and getFirstChildElementWithName filter those by node
 * name, and getNodeChildText joins the text and CDATA children. Nested elements are never
 * searched.
 */
package com.belritro.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads direct children of DOM elements; a null parent has no children.
 */
public class DOMDocumentUtil {

    public static Element getFirstChildElementWithName(String name, Element parent) {
        Element[] children = getChildElementsWithName(name, parent);
        return children.length == 0 ? null : children[0];
    }

    public static Element[] getChildElementsWithName(String name, Element parent) {
        List<Element> matches = new ArrayList<Element>();
        for (Element child : getChildElements(parent)) {
            // Matches the whole node name, including any prefix; a null name throws
            // NullPointerException as soon as there is at least one child element.
            if (name.equals(child.getNodeName())) {
                matches.add(child);
            }
        }
        return matches.toArray(new Element[0]);
    }

    public static Element[] getChildElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        if (parent != null) {
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                // Text, comment and other non-element children are skipped, so indentation white
                // space never appears among the elements.
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    elements.add((Element) children.item(i));
                }
            }
        }
        return elements.toArray(new Element[0]);
    }

    /**
     * The node's text children joined, "" when it has none, null for a null node.
     */
    public static String getNodeChildText(Node node) {
        if (node == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            short type = children.item(i).getNodeType();
            // Text inside child elements is left out; for <a>x<b>y</b>z</a> the result is "xz".
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                sb.append(children.item(i).getNodeValue());
            }
        }
        return sb.toString();
    }
}
