package com.belritro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utilities {

    /**
     * Loads the named properties resource from the classpath; null when there is none.
     */
    public static Properties load(String resourceName) throws IOException {
        // Resolved by the class loader from the classpath root.
        InputStream in = Utilities.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            return null;
        }
        try {
            Properties properties = new Properties();
            // Properties.load reads the stream as ISO 8859-1. The finally closes the stream even
            // when loading fails.
            properties.load(in);
            return properties;
        } finally {
            in.close();
        }
    }
}
