package com.belritro.services.system.dsp.handler;

/**
 * Lower-case hex text, two digits a byte, and back.
 */
public class HexEncoderDecoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> carries in from a negative byte. Example:
            // {0x0A, (byte) 0xAB} becomes "0aab".
            text[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            text[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * Throws IllegalArgumentException on an odd length or a character that is not a hex digit.
     */
    public static byte[] toByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text has an odd length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two digits make one byte, high digit first: "0aab" gives {0x0A, (byte) 0xAB}.
            // Upper-case digits are read too.
            bytes[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
        }
        return bytes;
    }

    private static int digit(char c) {
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Not a hex digit: '" + c + "'");
        }
        return value;
    }
}
