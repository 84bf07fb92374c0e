package com.belritro.services.system.dsp.handler;

import com.belritro.util.Strings;

import java.util.Map;

/**
 * Converts a decimal number to raw hex-encoded bytes and raw bytes back to the bytes of a decimal
 * string.
 */
public class BinaryHandler implements IDSPHandler {

    private String hex;    
    
    public Object getValue(Object fieldText, int byteWidth, String encoding) throws DSPHandlerException {
        
        if((fieldText != null) && !(fieldText.equals(""))){
            // The text is parsed as a decimal int, turned into hex digits and left-padded to
            // byteWidth*2 characters, two a byte, e.g. "300" gives "12c" then "0000012c" for width 4.
            hex = Strings.leftPad(Integer.toHexString(Integer.parseInt(fieldText.toString())),byteWidth*2,'0');
        }else
            hex = Strings.leftPad(Integer.toHexString(0),byteWidth*2,'0');
        try {
            return HexEncoderDecoder.toByte(hex);
        } catch (Exception e) {
            throw new DSPHandlerException(e);
        }
       
    }

    public Class getClassType() {
        return this.getClass();
    }

    public Object getValue(byte[] ba, String encoding) {
        StringBuffer ret = new StringBuffer(ba.length);
        for(int i = 0 ; i < ba.length ; i++){
            // Adding 0x100 before converting keeps a leading zero digit, e.g. byte 0x0A gives
            // "10a" and then "0a" after dropping the first character.
            String hex = Integer.toHexString(0x0100 + (ba[i] & 0x00FF)).substring(1);
            ret.append((hex.length() < 2 ? "0" : "") + hex);
        }
        // The hex digits are read back as one unsigned base-16 number of any width and returned as
        // the bytes of its decimal text, e.g. 01 2C gives 300 and then "300".getBytes().
        return new java.math.BigInteger(ret.toString(),16).toString().getBytes();
    }

    public void configure(Map args) {
    }

    public Map getProperties() {
        return null;
    }

	public String getDocumentation() {
		return "This handler will convert object into binary. This is normally used in MBase message header.";
	}

}
