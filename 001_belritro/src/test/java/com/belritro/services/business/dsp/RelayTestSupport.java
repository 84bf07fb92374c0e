package com.belritro.services.business.dsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * Test helpers: waiting for the relay to listen, and loading the DSP classes with a dsp.properties
 * of the test's own.
 */
public class RelayTestSupport {

    /**
     * Relative to the working directory the tests run in.
     */
    public static final File LAYOUTS = new File("layouts");

    /**
     * Waits until the relay accepts a connection; the probe sends one byte, too short to carry a
     * code, so the relay answers it at once.
     */
    public static void waitForRelay() throws Exception {
        // Refused connections are retried every 100 ms for up to 10 s. Any other IO error ends the
        // wait at once.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket("localhost", 6004)) {
                probe.getOutputStream().write(0);
                // Reads until the relay closes, so the relay has finished with the probe before
                // this returns.
                probe.getInputStream().readAllBytes();
                return;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits until the port refuses connections after stop(): the listening socket is released only
     * once the relay's blocked accept has returned, and the next relay must be able to listen.
     */
    public static void waitForRelayStopped() throws Exception {
        long until = System.currentTimeMillis() + 10000;
        // A probe that still connects is held 50 ms, closed and retried. Only a refused connection
        // ends the wait.
        while (System.currentTimeMillis() < until) {
            try (Socket probe = new Socket("localhost", 6004)) {
                Thread.sleep(50);
            } catch (java.net.ConnectException e) {
                return;
            }
        }
        throw new IllegalStateException("The relay still listens on port 6004");
    }

    /**
     * A class loader that finds the given properties as dsp.properties before the shipped one and
     * loads the project's classes anew, so their static and cached state is its own.
     */
    public static ClassLoader withProperties(Properties properties) throws Exception {
        File dir = Files.createTempDirectory("dsp-config").toFile();
        try (OutputStream out = new FileOutputStream(new File(dir, "dsp.properties"))) {
            properties.store(out, null);
        }
        URL classes = DspMessagingService.class.getProtectionDomain().getCodeSource().getLocation();
        URL logging = LogFactory.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, so the project's classes and commons-logging are
        // loaded again from these URLs rather than delegated. The temp directory comes first, so
        // its dsp.properties wins.
        return new URLClassLoader(new URL[] { dir.toURI().toURL(), classes, logging }, ClassLoader.getPlatformClassLoader());
    }

    public static Properties shippedProperties() throws Exception {
        Properties properties = new Properties();
        // Read from the test class path into a new object the caller may change.
        properties.load(RelayTestSupport.class.getClassLoader().getResourceAsStream("dsp.properties"));
        return properties;
    }
}
