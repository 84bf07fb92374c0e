package com.belritro.util;

/**
 * Text helpers for fixed-width fields and configuration values.
 */
public class Strings {

    /**
     * Fills str on the left with chr up to length characters; a longer text is left whole.
     */
    public static String leftPad(String str, int length, char chr) {
        // leftPad("7", 3, '0') gives "007"; leftPad("1234", 3, '0') gives "1234".
        StringBuilder sb = new StringBuilder(Math.max(length, str.length()));
        for (int i = str.length(); i < length; i++) {
            sb.append(chr);
        }
        return sb.append(str).toString();
    }

    public static String pad(String str, int length) {
        return pad(str, length, ' ');
    }

    /**
     * Fills str on the right with chr up to length characters; a longer text is left whole.
     */
    public static String pad(String str, int length, char chr) {
        // pad("ab", 4) gives "ab" followed by two spaces.
        StringBuilder sb = new StringBuilder(Math.max(length, str.length())).append(str);
        while (sb.length() < length) {
            sb.append(chr);
        }
        return sb.toString();
    }

    /**
     * Null for null or blank text, else the text itself.
     */
    public static String nullifyIfBlank(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // Blank means only characters that trim removes; text that is not blank comes back
        // untrimmed.
        return text.trim().isEmpty() ? null : text;
    }

    public static String ensureEndsWith(String str, String suffix) {
        // ensureEndsWith("dir", "/") gives "dir/". An empty suffix always leaves str as it is.
        return str.endsWith(suffix) ? str : str + suffix;
    }
}
