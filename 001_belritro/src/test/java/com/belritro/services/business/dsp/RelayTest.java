/*
 * Checks DspMessagingRelayService on replies of the test's own. Each test writes three reply files
 * to a temporary directory, points dsp.relaypath there through a fresh class loader, and starts
 * that relay copy on the port RelayTestSupport probes. Requests are sent as raw bytes and the
 * answer read whole, up to the relay closing the connection.
 */
package com.belritro.services.business.dsp;

import static org.junit.Assert.assertArrayEquals;

import com.belritro.services.system.dsp.handler.HexEncoderDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The relay's own rules: it reads the packed transaction code after the length prefix and answers
 * with the reply file named after it, decoded from hex, else Base64, else sent raw.
 */
public class RelayTest {

    /**
     * Held as Object because the relay class comes from another class loader; start and stop are
     * called by reflection.
     */
    private Object relay;
    private File replies;

    @Before
    public void startRelayOnOwnReplies() throws Exception {
        replies = Files.createTempDirectory("relay").toFile();
        // The three extensions select hex, Base64 and raw reading, each yielding a different byte
        // sequence to tell them apart.
        write("1001.hex", "00ff10".getBytes("US-ASCII"));
        write("1002.b64", "AAEC/w==".getBytes("US-ASCII"));
        write("1003.bin", new byte[] { 0, (byte) 0xfe, '!' });
        Properties properties = RelayTestSupport.shippedProperties();
        properties.setProperty("dsp.relaypath", replies.getPath());
        relay = RelayTestSupport.withProperties(properties).loadClass(DspMessagingRelayService.class.getName()).getConstructor().newInstance();
        relay.getClass().getMethod("start").invoke(relay);
        RelayTestSupport.waitForRelay();
    }

    @After
    public void stopRelay() throws Exception {
        relay.getClass().getMethod("stop").invoke(relay);
        RelayTestSupport.waitForRelayStopped();
    }

    private void write(String name, byte[] content) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(replies, name))) {
            out.write(content);
        }
    }

    private static byte[] send(byte[] request) throws Exception {
        try (Socket socket = new Socket("localhost", 6004)) {
            socket.getOutputStream().write(request);
            return socket.getInputStream().readAllBytes();
        }
    }

    /** A length prefix, then the code packed in three bytes as the shipped header sends it. */
    private static byte[] request(String code) {
        // For "1001" the hex is 00000003 01 00 1f: a prefix of 3, then three bytes.
        return HexEncoderDecoder.toByte("00000003" + "0" + code + "f");
    }

    @Test
    public void answersEachCodeWithItsReplyFileDecoded() throws Exception {
        assertArrayEquals(new byte[] { 0, (byte) 0xff, 0x10 }, send(request("1001")));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, send(request("1002")));
        assertArrayEquals(new byte[] { 0, (byte) 0xfe, '!' }, send(request("1003")));
    }

    @Test
    public void echoesAnEmptyCodeToARequestTooShortToCarryOne() throws Exception {
        // The request's prefix is 2, followed by two bytes, shorter than a three-byte code, so the
        // answer is three zero bytes.
        assertArrayEquals(new byte[3], send(new byte[] { 0, 0, 0, 2, 1, 2 }));
    }
}
