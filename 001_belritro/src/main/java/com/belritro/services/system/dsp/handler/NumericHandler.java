/*
 * Writes integers as zero-padded decimal digit text in the given charset and reads such text back
 * as a Long. configure can set a decimal count, which putDecimal uses to insert a decimal point
 * into digit text.
 */
package com.belritro.services.system.dsp.handler;

import com.belritro.util.Strings;

import java.util.HashMap;
import java.util.Map;

public class NumericHandler implements IDSPHandler{

    int decimal;
    private Map properties = new HashMap();
    
    /**
     * A minus sign anywhere in the text counts as negative, so "5-" is treated the same as "-5".
     */
    public boolean isNeg(String num) {
        if(num.indexOf("-") >= 0)
            return true;
        return false;
    }
  
    public Object getValue(Object fieldText, int byteWidth, String encoding) throws DSPHandlerException {
        // The value is left-padded with zeros to byteWidth characters, after the minus sign of a
        // negative value. A longer value is not cut, so the output can exceed the field width.
        String text = fieldText.toString().trim();
        // For example, "-42" with width 5 becomes "-0042", and "42" with width 5 becomes "00042".
        String strTmp = isNeg(text) ? "-" + Strings.leftPad(text.replaceAll("\\-", ""), byteWidth - 1, '0') : Strings.leftPad(text, byteWidth, '0');
        try {
            return strTmp.getBytes(encoding);
        } catch (Exception e) {
            throw new DSPHandlerException(e);
        }
    }

    public Class getClassType() {
        return Long.class;
    }

    public Object getValue(byte[] ba, String encoding) throws DSPHandlerException {
        try {
            String text = new String(ba, encoding);
            // The text is not trimmed, so spaces or a decimal point make parsing fail and become a
            // DSPHandlerException; "-0042" parses to -42.
            return Long.valueOf(text);
        } catch (Exception e) {
            throw new DSPHandlerException(e);
        }
    }
   
    /**
     * A missing key leaves decimal unchanged, 0 by default; a value that is not an integer throws
     * a RuntimeException.
     */
    public void configure(Map args) {
        if(args.get("decimal") != null){
            try{
                decimal = Integer.parseInt((String)args.get("decimal"));
            }catch(Exception e){
                throw new RuntimeException(
                                "Invalid decimal value '" +
                                args.get("decimal") +
                                "'. Decimal value must be in numeric datatype.");
            }
        }
    }
    
    /**
     * For example, with decimal 2, "12345" becomes "123.45"; data shorter than decimal throws
     * StringIndexOutOfBoundsException.
     */
    public String putDecimal(String data){

        if (decimal == 0)
            return data;

        String leftPortion = data.substring(0, data.length()-decimal);
        String rightPortion = data.substring(data.length()-decimal,data.length());
        return leftPortion + "." + rightPortion;
    }

	public Map getProperties() {
		return this.properties;
	}

	public String getDocumentation() {
		return "This handler converts byte array into zoned decimal number or vice versa. " +
				"Decimal places can bet set by setting property value of 'decimal'.";
	}

}
