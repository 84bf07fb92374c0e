package com.belritro.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The whole file as bytes, read bufferSize bytes at a time; FileNotFoundException when absent.
     */
    public static byte[] readEntireFile(File file, int bufferSize) throws IOException {
        // try-with-resources closes the file on every path, including a failed read.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // bufferSize only sets how much is read per call, and it must be above zero.
            byte[] buffer = new byte[bufferSize];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * The canonical path, or the absolute one when it can't be worked out.
     */
    public static String tryCanonical(File file) {
        try {
            // Resolves "." and ".." and, where the file system has them, symbolic links.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
