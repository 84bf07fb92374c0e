package com.belritro.services.business.dsp;

/**
 * Base64 text of raw bytes, handed on to java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Line breaks and other white space in the text are passed over.
     */
    public static byte[] decode(String text) {
        // The basic decoder rejects white space, so it is stripped first; any other bad character
        // throws IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    /**
     * The decoded bytes, or null when the bytes are not Base64.
     */
    public static byte[] decode(byte[] source, int offset, int length) {
        try {
            // Any failure, including an offset or length outside source, becomes null; non-ASCII
            // bytes fail this way too.
            return decode(new String(source, offset, length, "US-ASCII"));
        } catch (Exception e) {
            return null;
        }
    }
}
