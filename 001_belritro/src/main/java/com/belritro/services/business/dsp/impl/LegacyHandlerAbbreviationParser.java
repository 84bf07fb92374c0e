/*
 * Builds a map from abbreviations to handler instances from a configuration document. Under the
 * root's register element, each handler element names a class in its implementation child and a
 * key in its abbreviation child. Each class is loaded and instantiated once through Reflect, so an
 * abbreviation maps to one shared instance. A class that cannot be loaded or built is logged, and
 * the whole parse stops with an exception.
 */
package com.belritro.services.business.dsp.impl;

import com.belritro.log.DefaultLogProvider;
import com.belritro.log.ILogProvider;
import com.belritro.services.business.dsp.DspLogClient;
import com.belritro.services.business.dsp.DspMessagingServiceLog;
import com.belritro.services.system.dsp.handler.IDSPHandler;
import com.belritro.util.reflect.Reflect;
import com.belritro.util.xml.DOMDocumentUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LegacyHandlerAbbreviationParser {

	private final static String ABBREVIATION = "abbreviation";
	private final static String IMPLEMENTATION = "implementation";
	/**
	 * Shared by all instances; its log clients are registered once, when the class loads.
	 */
	private final static ILogProvider LOG = new DefaultLogProvider();
	static{
		LOG.register(new DspLogClient());
		LOG.register(new DspMessagingServiceLog());
	}
	private ILogProvider getLog(){
		return LOG;
	}
	public LegacyHandlerAbbreviationParser() {
	}
	@SuppressWarnings("unchecked")
	public Map<String,IDSPHandler> getHandlers(Document doc){
		Element register = DOMDocumentUtil.getFirstChildElementWithName("register", doc.getDocumentElement());
		Map<String,IDSPHandler> handlerMap;
		// With no register element the result is an empty map rather than null.
		if(register != null){
			Element[] handlerElements = DOMDocumentUtil.getChildElementsWithName("handler", register);
			handlerMap = getHandlers(handlerElements);
		}else handlerMap = new HashMap<String,IDSPHandler>();
		return handlerMap;
	}
	@SuppressWarnings("unchecked")
	private Map<String,IDSPHandler> getHandlers(Element[] handlerImpl){
		IDSPHandler[] handlers = new IDSPHandler[handlerImpl.length];
		Class[] handlerClasses = new Class[handlerImpl.length];
		Map<String,IDSPHandler> handlerMap = new HashMap<String,IDSPHandler>();
		for (int i = 0; i < handlerImpl.length; i++) {
			// Only the first implementation child is read, and its text is trimmed before loading.
			handlerClasses[i] = getHandlerClass(DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getChildElementsWithName(IMPLEMENTATION, handlerImpl[i])[0]).trim());
			try {
				handlers[i] = (IDSPHandler)Reflect.invokeConstructor(handlerClasses[i], null, null);
			} catch (Exception e) {
				getLog().emit("DSP_INSTANTIATE_HANDLER_ERROR", e, new Object[]{handlerClasses[i]});
				throw new RuntimeException("DSP INTERACTOR: Unable to instantiate handler of type " + handlerClasses[i]);
			}
			String abbreviation = DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getFirstChildElementWithName(ABBREVIATION, handlerImpl[i]));
			// Keys are trimmed, and a repeated abbreviation replaces the handler stored before it.
			handlerMap.put(abbreviation.trim(), handlers[i]);
		}
		return handlerMap;
	}

	@SuppressWarnings("unchecked")
	private Class getHandlerClass(String handlerClass) {
		// A null or empty name returns null without loading; a class that cannot be found is
		// logged and rethrown as IllegalArgumentException.
		if(handlerClass != null && !"".equals(handlerClass)){
			try{
				return Class.forName(handlerClass);
			}catch(ClassNotFoundException t){
			    getLog().emit("DSP_UNEXPECTED_EXCEPTION", t, new Object[0]);
				throw new IllegalArgumentException("Configured handler "+handlerClass+" could not be loaded.", t);
			}
		}
		return null;
	}
	

}
