/*
 * Converts between dates and date fields. A Date is formatted with a SimpleDateFormat pattern, and
 * the resulting digit string is passed to an inner zoned, packed or char handler; decoding
 * reverses these steps. configure must run before any conversion, because it sets the pattern, the
 * one-shot getDate mode and the inner handler, which defaults to packed. A new formatter is built
 * for every call, so no formatter state is shared between calls.
 */
package com.belritro.services.system.dsp.handler;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatetimeHandler implements IDSPHandler{

    private static final String FMT = "datetimeFormat";
    private String datetimeFormat;
    private boolean getDate = false;
    private IDSPHandler handler;
    private Map properties = new HashMap();
    
    public DatetimeHandler() {
        this.properties.put(FMT, "Date pattern of the field to be used for translation. Ex: yyyyMMdd");
        String methodDoc = "Possible values are: " +
        		"getDate - getting today date \n";
		methodDoc += "getJulian - parsing date in Julian date format, this method value is not recommended, use yyyyddd as format for 'datetimeFormat' instead.";
        this.properties.put("method", methodDoc);
        this.properties.put("handler", "Handlers to be used for translation. Possible values are: zoned, packed, char");
	}
    
    public void configure(Map args) {
    	// getDate is reset on every configure, but datetimeFormat keeps its earlier value when the
    	// map has no pattern key.
    	this.getDate = false;
    	if (args.get(FMT) != null) {
    		this.datetimeFormat = (String)args.get(FMT);
    		// Building a formatter here makes an invalid pattern throw IllegalArgumentException at
    		// configure time instead of at the first conversion.
    		this.getFormatter();
    	}
    	String method = (String) args.get("method");
    	if (method != null) {
    		if(method.equals("getDate"))
    			this.getDate = true;
    		else if(method.equals("getJulian")) {
    			if (this.datetimeFormat != null) {
    				this.getLog().warn(this.getClass().getName() + " property method='getJulian' overrides date format assigned with 'yyyyDDD'");
    			}
    			// getJulian replaces any configured pattern with a four-digit year followed by the
    			// three-digit day of the year.
    			this.datetimeFormat = "yyyyDDD";
    		} else {
    			throw new IllegalArgumentException("Invalid method properties specified: " + method);
    		}		
    	}
    	String handlerName = (String)args.get("handler");
    	if (handlerName == null) {
    		handlerName = "packed";
    	}
		if (handlerName.equals("zoned")) {
			this.handler = new ZonedDecimalHandler();
		} else if (handlerName.equals("packed")) {
    		this.handler = new PackedDecimalHandler();
    	} else if (handlerName.equals("char")) {
    		this.handler = new CharHandler();
    	} else {
    		throw new IllegalArgumentException("Invalid handler type specified for date processing: '" + handlerName + "'");
    	}
	}
    
    public Object getValue(Object text, int byteWidth, String encoding) throws DSPHandlerException {
    	String strTmp = "";

    	// In getDate mode the input is ignored and the current time, formatted with the pattern,
    	// is written once; the flag is then cleared.
    	if (this.getDate) {
    		strTmp = this.getDate().trim();
    		this.getDate = false;
    		return this.handler.getValue(strTmp, byteWidth, encoding);
    	}

    	// Empty text is passed on unchanged, so the field takes whatever the inner handler writes
    	// for an empty value.
    	if(text instanceof String && text.equals("")) {
    		return this.handler.getValue(strTmp, byteWidth, encoding);
    	}
    	Date date = null;
    	if (text instanceof Date) {
    		date = (Date)text;
    	} else {
			try {
				// Input that is neither a String nor a Date, including null, fails here with a
				// ClassCastException or NullPointerException instead of a ParseException.
				date = this.getFormatter().parse((String)text);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Unable to parse provided date text '" + text + "'");
			}
    	}
    	
    	strTmp = this.getFormatter().format(date);
        return this.handler.getValue(strTmp, byteWidth, encoding);
    }

    
    
    public Object getValue(byte[] ba, String encoding) throws DSPHandlerException {
    	Date convertDate = null;
    	// A numeric inner handler returns a number, so leading zeros of the date digits are lost
    	// and must be restored below.
    	String ret = String.valueOf(this.handler.getValue(ba, encoding));
    	ret = ret.replaceAll("f", "");
    	String t = ret.replaceAll("0", "");
    	// A value made only of zeros, or empty once the 'f' characters are removed, counts as no
    	// date and returns null.
    	if (ret.equals("0") || "".equals(t)) {
    		return convertDate;
    	} 

    	// Restores lost leading zeros, e.g. 1234567 read with an 8-letter pattern becomes
    	// "01234567".
    	while(ret.length() < this.datetimeFormat.length()) {
    		ret = "0" + ret;
    	}
		
		// When the text is longer than the pattern, only its last pattern-length characters are
		// parsed, e.g. 9 characters with an 8-letter pattern drop the first one.
		ret = ret.substring(((ret.length() - this.datetimeFormat.length()) < 0 ? 0 : ret.length() - this.datetimeFormat.length()));
		try {
			convertDate = this.getFormatter().parse(ret);
		} catch (ParseException e) {
			throw new DSPHandlerException(e);
		}

        return convertDate;
    }
    
    private DateFormat getFormatter() {
    	return new SimpleDateFormat(this.datetimeFormat);
    }

    /**
     * The class is chosen from the letters in the pattern: "yyyyMMdd" gives Date, "HHmmss" gives
     * Time, and "yyyyMMddHHmmss" gives Timestamp. With no pattern, or with neither kind of letter,
     * null is returned.
     */
    public Class getClassType() {
        if (this.datetimeFormat == null) {
        	return null;
        }
    	boolean hasTime = false;
    	boolean hasDate = false;
    	if (this.datetimeFormat.indexOf("h") != -1 ||
    		this.datetimeFormat.indexOf("m") != -1 ||
    		this.datetimeFormat.indexOf("s") != -1 ||
    		this.datetimeFormat.indexOf("H") != -1) {
    		hasTime = true;
    	}
    	if (this.datetimeFormat.indexOf("y") != -1 ||
    		this.datetimeFormat.indexOf("M") != -1 ||
    		this.datetimeFormat.indexOf("d") != -1 ||
    		this.datetimeFormat.indexOf("D") != -1) {
    		hasDate = true;
    	}
    	if (hasDate && !hasTime) {
        	return Date.class;
    	}
    	if (!hasDate && hasTime) {
        	return Time.class;
    	}
    	if (hasDate && hasTime) {
        	return Timestamp.class;
    	}
        return null;
    }
    
	/**
	 * The logger is created on first use, which only happens when getJulian overrides a pattern.
	 */
	private Log getLog() {
		if (this.log == null) {
			this.log = LogFactory.getLog(this.getClass());
		}
		return this.log;
	}
	private Log log;
    
    private String getDate(){
        Date todayDate = new Date();
    	return this.getFormatter().format(todayDate);
    }

	public Map getProperties() {
		return this.properties;
	}

	public String getDocumentation() {
		return "This handler converts bytes into date or vice versa using predefined handler. " +
				"Date will be formatted accordingly as specified in property 'datetimeFormat'.";
	}

}
