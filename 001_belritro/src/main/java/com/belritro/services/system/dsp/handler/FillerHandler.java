/*
 * Placeholder handler for gap fields: both conversions return null, it reports no class type and
 * no properties, and configure ignores its arguments, so every caller receives null from it.
 */
package com.belritro.services.system.dsp.handler;

import java.util.Map;

public class FillerHandler implements IDSPHandler{

    public Object getValue(Object fieldText, int byteWidth, String encoding) throws DSPHandlerException {
        return null;
    }

    public Object getValue(byte[] ba, String encoding) throws DSPHandlerException {
        return null;
    }

    public Class getClassType() {
        return null;
    }

    public void configure(Map args) {
    }

    public Map getProperties() {
        return null;
    }

	public String getDocumentation() {
		return "Thie handler returns null value. It is designed to fill gaps within fields.";
	}

}
