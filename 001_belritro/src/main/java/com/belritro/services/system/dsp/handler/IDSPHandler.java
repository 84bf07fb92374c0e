package com.belritro.services.system.dsp.handler;

import java.util.Map;

/**
 * Converts one record field between a Java value and its byteWidth-sized encoded bytes. configure
 * is called with the string properties described by getProperties before any conversion.
 */
public interface IDSPHandler {

    public Object getValue(Object text, int byteWidth, String encoding) throws DSPHandlerException;
    
    public Object getValue(byte[] ba, String encoding)  throws DSPHandlerException;
    
    public Class getClassType();
    
    public void configure(Map args);
    /**
     * Map keys will be a string denoting the property name, and the values will be String descriptions of 
     * the properties that can be set. This can be used as an auto-documenting utility. 
     * @return The map containing property documentation.
     */
    public Map getProperties();
    
    public String getDocumentation();
}
