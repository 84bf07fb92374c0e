/*
 * Encodes text into fixed-width byte fields in a given charset and decodes such fields back into
 * trimmed strings. configure can set a one-shot flag: the next encode then ignores its input and
 * writes the local host address, padded to the field width, and clears the flag so later encodes
 * use their input again. The properties map only documents the "method" key.
 */
package com.belritro.services.system.dsp.handler;

import com.belritro.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/*
 * Converts bytes to a string and a string to bytes using the given charset.
 * 
 * The getIP method returns the local IP address as a byte array.
 *  
 */
public class CharHandler implements IDSPHandler{

    private Object bytes;
    private boolean getIP = false;
    private Map properties = new HashMap();
    
    public CharHandler() {
    	this.properties.put("method", "getIP - getting IP address of the client PC");
	}
    
    public Object getValue(Object fieldText, int byteWidth, String encoding) {
        try{
            if(getIP){
                bytes = getIP(byteWidth, encoding);
                // Clearing the flag here limits the address to the first encode after configure;
                // another configure with method "getIP" is needed to write it again.
                getIP = false;
                return bytes;
            }
            // A null fieldText throws NullPointerException here, which neither catch block
            // handles.
            bytes = Strings.pad(fieldText.toString(),byteWidth).getBytes(encoding);
        }catch(NumberFormatException e){
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
		}

        return bytes;
    }
    
    
    public Object getValue(byte[] ba, String encoding) {
    	String ret;
		try {
			ret = new String(ba, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
        // trim drops the padding spaces added on encode, along with any leading blanks or control
        // characters.
        return ret == null ? ret : ret.trim();
    }

    public Class getClassType() {
        return String.class;
    }

    /**
     * Only sets the flag and never clears it, so a later configure without "getIP" leaves a
     * pending flag in place.
     */
    public void configure(Map args) {
        if ((args.get("method") != null) && (args.get("method").toString().equals("getIP")))
            getIP = true;
    }
    
    public Map getProperties() {
    	return this.properties;
    }
    
    private byte[] getIP(int fieldSize, String encoding){
        try {
            InetAddress localaddr  = InetAddress.getLocalHost();
            String ip = Strings.pad(localaddr.getHostAddress(),fieldSize);
            return ip.getBytes(encoding);
        } catch (Exception e) {
            // Any failure, such as an unresolved local host or an unknown charset, becomes this
            // RuntimeException with a fixed message.
            throw new RuntimeException("Unable to retrieve IP address.");
        }
    }

	public String getDocumentation() {
		return "This handler will convert bytes into characters or vice versa. getIP method can be used to convert local IP address into bytes.";
	}

}
