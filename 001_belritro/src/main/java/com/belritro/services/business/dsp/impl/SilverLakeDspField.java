/*
 * Describes one field of a record layout, read from an XML field element. It holds the name,
 * default value, byte length text, an optional start attribute and an optional handler child with
 * a type attribute and properties. Handler properties are kept twice: as a name-to-value map
 * inside the handler configuration, and as a list of Name/Value maps for the workbench.
 * getHandlerInstance turns the handler type into a handler, preferring a legacy lookup map over
 * building a new instance by reflection.
 */
package com.belritro.services.business.dsp.impl;

import com.belritro.log.DefaultLogProvider;
import com.belritro.log.ILogProvider;
import com.belritro.services.business.dsp.DspLogClient;
import com.belritro.services.business.dsp.DspMessagingServiceLog;
import com.belritro.services.system.dsp.handler.BinaryHandler;
import com.belritro.services.system.dsp.handler.IDSPHandler;
import com.belritro.util.Strings;
import com.belritro.util.reflect.Reflect;
import com.belritro.util.xml.DOMDocumentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SilverLakeDspField {
	
	public String getHandlerType(){
		// With no handler element the configuration map is empty, so the type falls back to the
		// BinaryHandler class name.
		Object handlerType = handlerConfiguration.get("handler_type");
		if (handlerType != null){
			return (String)handlerType;
		}else{
			return BinaryHandler.class.getName();
		}
	}
	public IDSPHandler getHandlerInstance(Map<String,IDSPHandler> legacyLookups){
		// The type string is first tried as a key of the legacy map, such as one built from
		// abbreviations, and a hit returns that shared instance. Otherwise each call builds a new
		// instance, using the type as a class name. Any failure is logged and rethrown as
		// IllegalArgumentException.
		IDSPHandler textHandler = legacyLookups.get(getHandlerType());
		if (textHandler != null) return textHandler;
		try {
			return (IDSPHandler)Reflect.invokeConstructor(getHandlerType(), null, null);
		} catch (Exception e) {
			getLog().emit("DSP_INSTANTIATE_HANDLER_ERROR", e, new Object[]{getHandlerType()});
			throw new IllegalArgumentException("DSP INTERACTOR: Unable to instantiate handler of type " + getHandlerType());
		}
	}
	private final String name;
	private final String defaultFieldValue;
	private final String byteLength;
	private final Map<String,Object> handlerConfiguration;
	private final List handlerProps;
	
    private String startLocation;
	private final static ILogProvider LOG = new DefaultLogProvider();
	static{
		LOG.register(new DspLogClient());
		LOG.register(new DspMessagingServiceLog());
	}
	private ILogProvider getLog(){
		return LOG;
	}
	public SilverLakeDspField(Element e){
		// The name child must carry text, since its null default is trimmed. A missing value
		// becomes an empty string, while the length stays untrimmed and may be null.
		this.name = getNodeValue("name", e, null).trim();
		this.defaultFieldValue = getNodeValue("value", e, "").trim();
		this.byteLength = getNodeValue("length", e, null);
		this.handlerConfiguration = getHandler(e);
		this.startLocation = parseLocation(e);
		Element handlerParent = DOMDocumentUtil.getFirstChildElementWithName("handler", e);
		handlerProps = buildHandlerPropertiesList(handlerParent);
	}
	public String getName() {
		return name;
	}

	public String getDefaultFieldValue() {
		return defaultFieldValue;
	}

	public String getByteLengthText() {
		return byteLength;
	}
	public int getByteLength(){
		// Throws NumberFormatException when the length is missing or not a number.
		return Integer.parseInt(getByteLengthText());
	}
	public Map<String,Object> getHandlerConfiguration() {
		return handlerConfiguration;
	}

	private Map<String,Object> getHandler(Element node) {
		Map<String,Object> map = new HashMap<String, Object>();
		Element handlerElement = DOMDocumentUtil.getFirstChildElementWithName("handler", node);
		if(handlerElement != null){
			// The handler element must carry a type attribute.
			map.put("handler_type", handlerElement.getAttributes().getNamedItem("type").getNodeValue());
			Element[] props = DOMDocumentUtil.getChildElementsWithName("properties", handlerElement);
			// Only the first properties element is read, and its map is stored only when that
			// element has child nodes.
			if(props.length > 0){
				NodeList childNodes = props[0].getChildNodes();
				if (childNodes.getLength() > 0) {
					map.put("handler_properties", getHandlerAttr(childNodes));
				}
			}
		}
		return map;
	}

	/**
	 * Searches direct children only: <name>ABC</name> returns ABC, and an empty element falls
	 * through to the default.
	 */
	static String getNodeValue(String nodeName, Node node, String defaultValue){
		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++)
			//only take a matching node that has a child
			if(childs.item(i).getNodeName().equals(nodeName) && childs.item(i).getChildNodes().getLength() != 0) {
				return childs.item(i).getFirstChild().getNodeValue();
            }
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	Map<String,Object> getHandlerAttr(NodeList nodeList) {
		Map<String,Object> map = new HashMap<String,Object>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Only elements with an attribute, the property's name, count; no text means no value.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.hasAttributes()) {
				// Each property is keyed by its first attribute value and valued by its first
				// child's node value, so <property name="x">5</property> maps x to 5.
				map.put(getAttr(node)[0], node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue());
			}
		}
		return map;
	}

	private String[] getAttr(Node node) {
		String[] attrs = null;
		if(node.hasAttributes()){
			attrs = new String[node.getAttributes().getLength()];
			// Values follow the DOM attribute map's order, which need not match the order written
			// in the XML.
			for (int i = 0; i < node.getAttributes().getLength(); i++)
				attrs[i] = node.getAttributes().item(i).getNodeValue();
		}
		return attrs;
	}
	public Integer getStartLocation(){
        // Null when the start attribute is blank or absent; a non-numeric start also gives null
        // instead of an error.
        if(startLocation == null)return null;
		try{
		    return Integer.valueOf(startLocation);
	    }catch(NumberFormatException t){
            return null;
        }
	}

	private String parseLocation(Element node) {
		return Strings.nullifyIfBlank(node.getAttribute("start"));
	}

	public List getHandlerPropertiesListForWorkbench() {
	    return this.handlerProps;
	}
	private List buildHandlerPropertiesList(Element element) {
	    Element propertiesElement = DOMDocumentUtil.getFirstChildElementWithName("properties", element);
		List list = null;
	    // Without a properties element the list is null rather than empty; a property with no name
	    // attribute gets an empty Name, as getAttribute returns an empty string.
	    if(propertiesElement!=null){
	        Element[] properties = DOMDocumentUtil.getChildElementsWithName("property", propertiesElement);
			list = new ArrayList(properties.length);
	        for (int i = 0; i < properties.length; i++) {
	            Element propertyElement = properties[i];
	            Map propertyMap = new HashMap(2);
	            propertyMap.put("Name", propertyElement.getAttribute("name"));
	            propertyMap.put("Value", DOMDocumentUtil.getNodeChildText(propertyElement).trim());
				list.add(propertyMap);
	        }
	    }
		return list;
    }

}
