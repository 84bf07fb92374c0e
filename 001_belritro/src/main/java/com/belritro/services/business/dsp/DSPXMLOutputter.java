/*
 * Builds an XML document that describes one request layout from lists of field maps, and can also
 * render that document as a string. getDocumentOutput creates one MBASE root and adds, in order, a
 * send section, a receive section and a test_value section. Send and receive fields share one
 * builder, so each field carries a name, length, handler and value child. The test_value section
 * pairs each sending field's name with its test value and adds the raw bytes in Base64. All leaf
 * elements go through buildElement, which adds an attribute or text only when it is non-null.
 */
package com.belritro.services.business.dsp;

import com.belritro.util.xml.DocumentLoader;
import com.belritro.util.xml.DocumentRenderer;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DSPXMLOutputter {
    /**
     * These are element names, plus the repeat, type and name attribute names; NAME is used both
     * as a child element and as the property attribute.
     */
    public static final String MBASE = "MBASE";

    public static final String SEND = "send";

    public static final String TEST_VALUE = "test_value";

    public static final String RAW_BYTES = "bytes";

    public static final String RECEIVE = "receive";

    public static final String FIELDLIST = "fieldlist";

    public static final String FIELD = "field";

    public static final String NAME = "name";

    public static final String LENGTH = "length";

    public static final String HANDLER = "handler";

    public static final String VALUE = "value";

    public static final String TYPE = "type";

    public static final String REPEAT = "repeat";

    public static final String PROPERTIES = "properties";

    public static final String PROPERTY = "property";
    
    /**
     * The sending list is read twice: once for the send section and once for test values. Its maps
     * therefore need the test-value column as well as the send columns. A null bytes argument
     * gives an empty bytes element.
     */
    public Document getDocumentOutput(List<Map<String,Object>> sendingList, final List<Map<String,Object>> staticList, final List<Map<String,Object>> repeatingList, byte[] bytes){
    	Document doc = DocumentLoader.getNewDocument();
    	Element mbase = doc.createElement(MBASE);
    	mbase.appendChild(getSendElement(sendingList,doc));
    	final Element receive = doc.createElement(RECEIVE);
    	// Static fields come first with repeat false, then repeating fields with repeat true; both
    	// fieldlists sit side by side under receive.
    	receive.appendChild(getReceivingElement(staticList, "false", doc));
    	receive.appendChild(getReceivingElement(repeatingList, "true", doc));
    	mbase.appendChild(receive);
    	mbase.appendChild(getTestValueElement(sendingList,bytes,doc));
    	doc.appendChild(mbase);
    	return doc;
    }
    
	private Element getTestValueElement(List<Map<String, Object>> list, byte[] bytes, Document doc) {
		Element fieldList = doc.createElement(FIELDLIST);
		for (int i = 0; i < list.size(); i++) {
			Map<String,Object> map = list.get(i);
			Element field = doc.createElement(FIELD);
			field.appendChild(buildElement(NAME, (String)map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.NAME_COLUMN_NO]), doc));
			// A missing test value is written as an empty value element, so every name still has a
			// matching value.
			field.appendChild(buildElement(VALUE, map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.REQUESTING_TEST_VALUE_COLUMN_NO]) == null ? "" : (String)map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.REQUESTING_TEST_VALUE_COLUMN_NO]), doc));
			fieldList.appendChild(field);
		}
		Element tvElement = doc.createElement(TEST_VALUE);
		tvElement.appendChild(fieldList);
		final Element rawBytesElement = doc.createElement(RAW_BYTES);
		// Base64 keeps arbitrary binary intact as XML text.
		rawBytesElement.appendChild(doc.createTextNode(bytes == null ? "" : Base64.encodeBytes(bytes)));
		tvElement.appendChild(rawBytesElement);
		return tvElement;
	}

	public String getStringOutput(List<Map<String,Object>> sendingList, final List<Map<String,Object>> staticList, final List<Map<String,Object>> repeatingList, byte[] bytes){
    	// A new document is built on every call; nothing is cached between calls.
    	Document doc = getDocumentOutput(sendingList, staticList, repeatingList, bytes);
    	return DocumentRenderer.transform(doc,"");
    }
    
    private Element getSendElement(List<Map<String,Object>> sendList,Document doc){
    	Element send =  doc.createElement(SEND);
    	Element fieldlist = doc.createElement(FIELDLIST);
    	fieldlist.setAttribute(REPEAT,"false");
    	send.appendChild(fieldlist);
    	for (int i = 0; i < sendList.size(); i++) {
			Map<String,Object> map = sendList.get(i);
			Element field = buildSendFieldElement(doc, map);
			fieldlist.appendChild(field);
		}
    	return send;
    }

	private Element getReceivingElement(List<Map<String,Object>> list, String repeat, Document doc) {
		Element receive = doc.createElement(FIELDLIST);
    	receive.setAttribute(REPEAT,repeat);
    	for (int i = 0; i < list.size(); i++) {
			Map<String,Object> map = list.get(i);
			Element field = buildReceiveFieldElement(doc, map);
			receive.appendChild(field);
		}
		return receive;
	}

	private Element buildReceiveFieldElement(Document doc, Map<String,Object> map) {
		return buildBaseFieldElement(doc, map);
	}

	private Element buildSendFieldElement(Document doc, Map<String,Object> map) {
		return buildBaseFieldElement(doc, map);
	}
	
	private Element buildBaseFieldElement(Document doc, Map<String,Object> map) {
        Element field = doc.createElement(FIELD);
		// Name and Length are read by literal key, while the other columns go through DSPTool's
		// column-name table. Length must hold an Integer: a Length of 8 is written as the text 8,
		// and a null value fails on toString.
		field.appendChild(buildElement(NAME, (String)map.get("Name"), doc));
		field.appendChild(buildElement(LENGTH, ((Integer)map.get("Length")).toString(), doc));
		Class<?> handler = (Class<?>)map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.HANDLER_TYPE_COLUMN_NO]);
		Map<String, Object> properties = (Map<String, Object>)map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.HANDLER_PROPERTIES_COLUMN_NO]);
		// The handler Class must be present, and its fully qualified name becomes the type
		// attribute. Content is null, so the element has no text, only an optional properties
		// child.
		Element handlerElement = buildElement(HANDLER, null, TYPE, handler.getName(), doc);
		if(properties != null){
			// The properties map is keyed by handler Class, so only the property list for this
			// field's own handler is written.
			List propertiesList = (List)properties.get(handler);
			if(propertiesList != null)
				handlerElement.appendChild(getPropertiesElement(propertiesList, doc));
		}
		field.appendChild(handlerElement);
		String defaultValue = (String)map.get(DSPTool.REQUESTING_TABLE_COLUMN_NAMES[DSPTool.REQUESTING_DEFAULT_VALUE_COLUMN_NO]);
		// A null default still yields an empty value element, which keeps each field's child order
		// fixed as name, length, handler, value.
		if(defaultValue == null)
			field.appendChild(buildElement(VALUE, "", doc));
		else
			field.appendChild(buildElement(VALUE, defaultValue, doc));
		return field;
	}

	private Element getPropertiesElement(List list, Document doc) {
    	Element e = doc.createElement(PROPERTIES);
    	for (int i = 0; i < list.size(); i++) {
			Map map = (Map)list.get(i);
			Element property = doc.createElement(PROPERTY);
			// Each property map supplies a Name attribute and a Value text node.
			property.setAttribute(NAME, (String)map.get("Name"));
			property.appendChild(doc.createTextNode((String)map.get("Value")));
			e.appendChild(property);
		}
		return e;
	}

	private Element buildElement(String name, String content, Document doc) {
    	return buildElement(name, content, null, null, doc);
	}

	private Element buildElement(String name, String content, String attName, String attValue, Document doc) {
		Element e = doc.createElement(name);
		// The three-argument overload passes two nulls here, so plain elements never get an
		// attribute.
		if(attName != null && attValue != null)
			e.setAttribute(attName, attValue);
		if(content != null)
			e.appendChild(doc.createTextNode(content));
		return e;
	}
}
