package com.belritro.swing;

import java.net.URL;

import javax.swing.ImageIcon;

public class Images {

    /**
     * The icon at the classpath resource path, null when there is none.
     */
    public static ImageIcon loadClasspathIcon(String path) {
        // A class loader path, counted from the classpath root and written without a leading
        // slash.
        URL url = Images.class.getClassLoader().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
