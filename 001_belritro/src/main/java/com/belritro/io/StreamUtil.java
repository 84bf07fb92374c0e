package com.belritro.io;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeFinally(Closeable closeable) {
        // Lets callers close a stream that was never opened without checking first.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more can be done while closing
        }
    }
}
