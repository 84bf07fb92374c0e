/*
 * Converts between name/value maps and an XML form in which each entry is a field element, with a
 * name and a value child, under an MBASE root. When writing, a RECORDS entry must hold a list of
 * maps and becomes one field whose value children each nest one record's fields. Reading collects
 * every field element in the document, nested ones included, into a single map. Record fields
 * therefore land at the top level and do not come back as a list.
 */
package com.belritro.services.business.dsp.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageBrokerDataParser {
	
	private final static String FIELD = "field";

	public MessageBrokerDataParser() {
	}
	
	public Map<String,String> extractWebSphereArgumentsFromConfiguration(Document doc){
		 // getElementsByTagName searches the whole document in document order, so a later field
		 // with the same name overwrites an earlier one.
		 NodeList[] fields = getChildNodes(doc.getElementsByTagName(FIELD));
		 Map<String,String> map = new HashMap<String,String>();
		 for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
			NodeList node = fields[fieldIndex];
			// Index 0 holds the name and index 1 the value; whichever child is absent or empty stays
			// null.
			String[] values = new String[2];
			for (int childIndex = 0; childIndex < node.getLength(); childIndex++) {
				Node n = node.item(childIndex);
				// Child names match without regard to case, and other children, such as whitespace
				// text, are ignored.
				if("name".equalsIgnoreCase(n.getNodeName())){
					// Only the first child's node value is taken. That value is null when the
					// first child is an element, as in the RECORDS field, whose value holds nested
					// fields.
					values[0] = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
				}else if("value".equalsIgnoreCase(n.getNodeName())){
					values[1] = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
				}
			}
			// A field with no name child is stored under a null key.
			map.put(values[0], values[1]);
		}
		return map;
	}

	private NodeList[] getChildNodes(NodeList nl) {
		List<NodeList> nls = new ArrayList<NodeList>();
		for (int i = 0; i < nl.getLength(); i++) {
			// Field elements with no children at all are skipped.
			if(nl.item(i).getChildNodes().getLength() > 0) {
				nls.add(nl.item(i).getChildNodes());
			}
		}
		return nls.toArray(new NodeList[]{});
	}
	
    @SuppressWarnings("unchecked")
	public Document translateWebSphereMapToDocument(Map map) throws ParserConfigurationException, FactoryConfigurationError{
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.newDocument();
		Element mbase = doc.createElement("MBASE");
		doc.appendChild(mbase);
        List records = null;
        Element el;
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object fieldName = i.next();
            // The cast requires every key to be a String. A RECORDS key in any case is held back
            // and written after all other fields, always under the upper-case name.
            if("RECORDS".equalsIgnoreCase((String) fieldName)) {
                records = (List)map.get(fieldName);
                continue;
            }
			Element field = doc.createElement(FIELD);
			mbase.appendChild(field);
			el = doc.createElement("name");
			field.appendChild(el);
			el.appendChild(doc.createTextNode((String)fieldName));
			el = doc.createElement("value");
			field.appendChild(el);
			// A null value becomes an empty value element; any other value is written through
			// toString.
			el.appendChild(doc.createTextNode(map.get(fieldName) == null ? "" : map.get(fieldName).toString()));
		}
        if(records != null){
            Element parentField = doc.createElement(FIELD);
            mbase.appendChild(parentField);
            Element e = doc.createElement("name");
            parentField.appendChild(e);
            e.appendChild(doc.createTextNode("RECORDS"));
            // Each record becomes its own value element, so two records with keys A and B give two
            // value elements, each holding an A field and a B field.
            for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
                Map record = (Map) records.get(recordIndex);
                e = doc.createElement("value");
                parentField.appendChild(e);
                i = record.keySet().iterator();
                while (i.hasNext()) {
                    Object fieldName = i.next();
                    Element field = doc.createElement(FIELD);
                    e.appendChild(field);
                    el = doc.createElement("name");
                    field.appendChild(el);
                    el.appendChild(doc.createTextNode((String)fieldName));
                    el = doc.createElement("value");
                    field.appendChild(el);
                    el.appendChild(doc.createTextNode(record.get(fieldName) == null ? "" : record.get(fieldName).toString()));
                }
            }
        }
		return doc;
	}
}
