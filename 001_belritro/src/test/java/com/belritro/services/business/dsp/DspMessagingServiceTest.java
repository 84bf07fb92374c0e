/*
 * Exercises DspMessagingService against a DspMessagingRelayService started once for the whole
 * class, and against small socket hosts of the test's own. Most tests compare the decoded reply
 * with assertSampleReply, which holds the expected values of the saved reply 1001.hex under
 * layouts, so a change to that file or to MB1001.xml shows up across the class. Tests that need
 * other settings load the service through RelayTestSupport.withProperties, which gives that copy
 * its own dsp.properties and static state, and call it by reflection, so failures arrive wrapped
 * in InvocationTargetException.
 */
package com.belritro.services.business.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belritro.services.system.dsp.handler.BinaryHandler;
import com.belritro.services.system.dsp.handler.HexEncoderDecoder;
import com.belritro.services.system.dsp.handler.NumericHandler;
import com.belritro.util.io.FileUtil;
import com.belritro.util.xml.DOMDocumentUtil;
import com.belritro.util.xml.DocumentLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DspMessagingService's jobs against the relay on this machine, with the shipped dsp.properties
 * and layouts.
 */
public class DspMessagingServiceTest {

    /**
     * One relay serves every test; startRelay waits until it accepts connections and stopRelay
     * waits until its port is free, so a relay started by another test class can listen.
     */
    private static final DspMessagingRelayService RELAY = new DspMessagingRelayService();

    @BeforeClass
    public static void startRelay() throws Exception {
        RELAY.start();
        RelayTestSupport.waitForRelay();
    }

    @AfterClass
    public static void stopRelay() throws Exception {
        RELAY.stop();
        RelayTestSupport.waitForRelayStopped();
    }

    /**
     * keyValues alternates key and value: args("A", 1) gives {A=1}, and args() gives an empty map.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Document layout(String name) {
        return DocumentLoader.loadDocument(new File(RelayTestSupport.LAYOUTS, name));
    }

    private static byte[] savedReply() throws IOException {
        // The saved reply is kept as hex text; toByte turns it into the raw bytes the relay sends,
        // so it can be compared with BYTES or passed to parse.
        return HexEncoderDecoder.toByte(new String(FileUtil.readEntireFile(new File(RelayTestSupport.LAYOUTS, "1001.hex"), 1024)));
    }

    @SuppressWarnings("unchecked")
    private static void assertSampleReply(Map<String, Object> result) throws Exception {
        assertEquals("AA", result.get("RESPONSE_RESULT_CODE"));
        assertEquals("N", result.get("MORE_RECORDS_INDICATOR"));
        assertEquals("JANE DOE", result.get("CUSTOMER_NAME"));
        // Numeric fields decode to Long and amounts to Double, so the expected values must match
        // in type too: an int 2 here would not equal the Long.
        assertEquals(2L, result.get("ACCOUNT_COUNT"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) result.get("RECORDS");
        assertEquals(2, records.size());
        assertEquals(1234567890L, records.get(0).get("ACCOUNT_NUMBER"));
        assertEquals("CHK", records.get(0).get("ACCOUNT_TYPE"));
        assertEquals(1500.25, records.get(0).get("BALANCE"));
        // The date is parsed with the same pattern and the default time zone, so both sides are
        // the same Date at midnight of that day.
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20200115"), records.get(0).get("OPEN_DATE"));
        assertEquals("SAV", records.get(1).get("ACCOUNT_TYPE"));
        assertEquals(-20.5, records.get(1).get("BALANCE"));
    }

    @Test
    public void invokeRequestFramesTheRequestAndDecodesTheReply() throws Exception {
        // The result map holds the decoded reply fields together with the raw request under
        // REQUEST_BYTES and the raw reply under BYTES.
        Map<String, Object> result = new DspMessagingService().invokeRequest("1001", args("CUSTOMER_NUMBER", "1234"));
        // length 16, packed code 1001, zoned customer number, numeric default of RECORDS_TO_RETRIEVE
        assertEquals("00000010" + "01001f" + "f0f0f0f0f0f0f1f2f3f4" + "f0f0f2", HexEncoderDecoder.toHex((byte[]) result.get("REQUEST_BYTES")));
        assertSampleReply(result);
        assertArrayEquals(savedReply(), (byte[]) result.get("BYTES"));
    }

    @Test
    public void invokeRequestUsesTheDocumentsRegisteredForTheRequestor() throws Exception {
        // Layouts registered as REQUESTOR_UID plus "_Header" and "_Transaction" are picked when
        // the call passes that REQUESTOR_UID, here "desk7".
        DspMessagingService service = new DspMessagingService();
        service.registerFile("desk7_Header", layout("Header.xml"));
        service.registerFile("desk7_Transaction", layout("MB1001.xml"));
        // 9999 has no layout file; the relay is sent 1001 through the TRANSACTION_CODE argument.
        assertSampleReply(service.invokeRequest("9999", args("REQUESTOR_UID", "desk7", "TRANSACTION_CODE", "1001")));
    }

    /**
     * A host of the test's own on a free port: it answers each request of one connection with the
     * next reply, holding the reply's last byte back for pause ms when pause is not 0.
     */
    private static ServerSocket host(long pause, byte[]... replies) throws Exception {
        // Port 0 lets the system pick a free port, which invokeAt reads back through getLocalPort.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                for (byte[] reply : replies) {
                    // The host does not parse the framing: it polls until bytes are available and
                    // takes whatever has arrived as one request.
                    while (s.getInputStream().available() == 0) {
                        Thread.sleep(20);
                    }
                    s.getInputStream().read(new byte[s.getInputStream().available()]);
                    // With a pause, the first write stops one byte short, so the service sees an
                    // incomplete reply and must keep reading until the last byte arrives after the
                    // pause.
                    int held = pause == 0 ? 0 : 1;
                    s.getOutputStream().write(reply, 0, reply.length - held);
                    Thread.sleep(pause);
                    s.getOutputStream().write(reply, reply.length - held, held);
                }
                // After the last reply this read blocks, keeping the socket open until the service
                // closes its end.
                s.getInputStream().read();
            } catch (Exception e) {
                // the test sees what the service made of it
            }
        }).start();
        return server;
    }

    /** invokeRequest("1001") of a service whose dsp.properties points at the port. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> invokeAt(int port, Map<String, Object> arguments) throws Exception {
        Properties properties = RelayTestSupport.shippedProperties();
        // Only the port and timeout differ from the shipped settings, so host, layouts and mapping
        // file stay as shipped.
        properties.setProperty("dsp.port", String.valueOf(port));
        properties.setProperty("dsp.timeout", "3000");
        // Each call builds a new class loader, so this service copy reads these properties rather
        // than any cached configuration.
        Class<?> service = RelayTestSupport.withProperties(properties).loadClass(DspMessagingService.class.getName());
        try {
            return (Map<String, Object>) service.getMethod("invokeRequest", String.class, Map.class).invoke(service.getConstructor().newInstance(), "1001", arguments);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflective wrapper lets callers catch the service's own exception
            // types.
            throw (Exception) e.getCause();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReplyArrivingInPartsAndTheMoreRecordsRoundsAreReadWhole() throws Exception {
        // The single reply arrives with its last byte 1000 ms late; the decoded result must still
        // be the complete sample.
        try (ServerSocket server = host(1000, savedReply())) {
            assertSampleReply(invokeAt(server.getLocalPort(), args("CUSTOMER_NUMBER", "1234")));
        }
        byte[] firstPage = savedReply();
        // Setting the indicator makes the service send a second request; the host answers it with
        // the unaltered reply, whose indicator is N, so both rounds' records join: 2 + 2 = 4,
        // index 2 is the first record of the second round, and the top-level indicator is the last
        // round's N.
        firstPage[33] = (byte) 0xe8; // MORE_RECORDS_INDICATOR "Y"
        try (ServerSocket server = host(0, firstPage, savedReply())) {
            Map<String, Object> result = invokeAt(server.getLocalPort(), args("CUSTOMER_NUMBER", "1234"));
            List<Map<String, Object>> records = (List<Map<String, Object>>) result.get("RECORDS");
            assertEquals(4, records.size());
            assertEquals(1234567890L, records.get(2).get("ACCOUNT_NUMBER"));
            assertEquals("N", result.get("MORE_RECORDS_INDICATOR"));
        }
    }

    @Test
    public void aFailedRequestClosesItsConnection() throws Exception {
        // The server does not accept before the call, so the service's connection waits in the
        // backlog while "x" makes the request fail.
        try (ServerSocket server = new ServerSocket(0)) {
            try {
                invokeAt(server.getLocalPort(), args("CUSTOMER_NUMBER", "x"));
                fail();
            } catch (Exception e) {
                // The exception class comes from the test's own class loader, so it is matched by
                // simple name instead of by catching the type.
                assertEquals("DSPHandlerException", e.getClass().getSimpleName());
            }
            // Accepting afterwards shows the connection the service had opened; reading -1 proves
            // it was closed rather than left open.
            try (Socket connection = server.accept()) {
                // Without the timeout, a connection left open would block this read for good;
                // after 5000 ms it throws SocketTimeoutException instead.
                connection.setSoTimeout(5000);
                assertEquals(-1, connection.getInputStream().read());
            }
        }
    }

    @Test
    public void parseDecodesASavedReplyLikeALiveOne() throws Exception {
        // parse takes the reply bytes with the header and body layouts directly, with no
        // connection to the relay.
        assertSampleReply(new DspMessagingService().parse(savedReply(), layout("Header.xml"), layout("MB1001.xml"), -1, null));
        // a comment among the handler properties is not a property
        Document body = layout("MB1001.xml");
        Node properties = body.getElementsByTagName("properties").item(0);
        // The same sample values must come out with the comment node placed first among the
        // properties element's children.
        properties.insertBefore(body.createComment(" two places "), properties.getFirstChild());
        assertSampleReply(new DspMessagingService().parse(savedReply(), layout("Header.xml"), body, -1, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aHostErrorReplyGivesTheErrorCodesAsTheOnlyRecord() throws Exception {
        byte[] reply = savedReply();
        // Cp1047 is an EBCDIC code page; the nine encoded bytes overwrite the reply from index 4,
        // which the assertions read back as result code "ER" and error code "MBM0001".
        System.arraycopy("ERMBM0001".getBytes("Cp1047"), 0, reply, 4, 9);
        Map<String, Object> result = new DspMessagingService().parse(reply, layout("Header.xml"), layout("MB1001.xml"), -1, null);
        assertEquals("ER", result.get("RESPONSE_RESULT_CODE"));
        // With an error result the body fields are not decoded, so CUSTOMER_NAME is absent and
        // RECORDS holds the one map of error codes.
        assertNull(result.get("CUSTOMER_NAME"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) result.get("RECORDS");
        assertEquals(1, records.size());
        assertEquals("MBM0001", records.get(0).get("RESPONSE_ERROR_CODE_1"));
    }

    @Test
    public void fieldListAndAvailableTransactionsComeFromTheShippedLayouts() throws Exception {
        DspMessagingService service = new DspMessagingService();
        // getFieldList lists the request fields of the shipped MB1001.xml layout in order:
        // CUSTOMER_NUMBER typed Integer, then a field typed Long.
        List<Map<String, Object>> fields = service.getFieldList("1001");
        assertEquals(2, fields.size());
        assertEquals("CUSTOMER_NUMBER", fields.get(0).get("NAME"));
        assertEquals(Integer.class, fields.get(0).get("TYPE"));
        assertEquals(Long.class, fields.get(1).get("TYPE"));
        // With a null requestor, 1001 is the only transaction available from the shipped layouts.
        assertArrayEquals(new String[] { "1001" }, service.getAvailableTransactions(null));
    }

    @Test
    public void fullRequestContentPrefixesTheLengthInTheChosenHandler() throws Exception {
        DspMessagingService service = new DspMessagingService();
        byte[] header = { 1, 2 };
        byte[] body = { 3, 4, 5 };
        // The first argument is the prefix width; the length is 2 + 3 = 5 bytes, written by
        // BinaryHandler as four binary bytes 00000005 and by NumericHandler as four EBCDIC digits
        // f0f0f0f5.
        assertEquals("0000000501020304" + "05", HexEncoderDecoder.toHex(service.getFullRequestContent(4, BinaryHandler.class, header, body)));
        assertEquals("f0f0f0f5" + "0102030405", HexEncoderDecoder.toHex(service.getFullRequestContent(4, NumericHandler.class, header, body)));
    }

    @Test
    public void messageBrokerDocumentRequestAnswersWithADocument() throws Exception {
        // Each request field is a name and value pair; the empty ACCOUNT_TYPE value checks that an
        // empty field does not stop the request.
        Document request = DocumentLoader.parseDocument("<MBASE><field><name>TRANSACTION_CODE</name><value>1001</value></field>"
                + "<field><name>CUSTOMER_NUMBER</name><value>1234</value></field><field><name>ACCOUNT_TYPE</name><value/></field></MBASE>");
        Document reply = new DspMessagingService().invokeMessageBrokerDocumentRequest(request);
        Map<String, String> fields = new HashMap<String, String>();
        Element records = null;
        // The reply is a list of field elements; RECORDS holds one value element per record, so
        // the sample gives 2.
        for (Element field : DOMDocumentUtil.getChildElementsWithName("field", reply.getDocumentElement())) {
            String name = DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getFirstChildElementWithName("name", field));
            if ("RECORDS".equals(name)) {
                records = field;
            } else {
                fields.put(name, DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getFirstChildElementWithName("value", field)));
            }
        }
        assertEquals("JANE DOE", fields.get("CUSTOMER_NAME"));
        assertEquals(2, DOMDocumentUtil.getChildElementsWithName("value", records).length);
    }

    @Test
    public void aMissingTransactionLayoutIsReportedBeforeAnythingIsSent() throws Exception {
        DspMessagingService service = new DspMessagingService();
        try {
            // Both calls must fail naming the layout file MB4242.xml, invokeRequest with
            // IllegalArgumentException and getFieldList with IOException.
            service.invokeRequest("4242", args());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MB4242.xml"));
        }
        try {
            service.getFieldList("4242");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MB4242.xml"));
        }
    }

    @Test
    public void aLayoutNamingAnUnknownHandlerFailsWithItsOwnError() throws Exception {
        DspMessagingService service = new DspMessagingService();
        Document body = layout("MB1001.xml");
        ((Element) body.getElementsByTagName("handler").item(0)).setAttribute("type", "no.such.Handler");
        service.registerFile("desk8_Header", layout("Header.xml"));
        service.registerFile("desk8_Transaction", body);
        try {
            service.invokeRequest("1001", args("REQUESTOR_UID", "desk8"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("DSP INTERACTOR: Unable to instantiate handler of type no.such.Handler", e.getMessage());
        }
        body = layout("MB1001.xml");
        // A register element mapping abbreviation X to an unknown implementation fails with a
        // different message, checked below.
        body.getDocumentElement().appendChild(body.importNode(DocumentLoader.parseDocument("<register><handler><abbreviation>X</abbreviation>"
                + "<implementation>no.such.Handler</implementation></handler></register>").getDocumentElement(), true));
        service.registerFile("desk8_Transaction", body);
        try {
            service.invokeRequest("1001", args());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Configured handler no.such.Handler could not be loaded.", e.getMessage());
        }
    }

    @Test
    public void eachRequiredPropertyIsCheckedWhenTheConfigurationLoads() throws Exception {
        // Each required key is removed in turn from a fresh copy of the shipped settings, loaded
        // through its own class loader so the configuration is read anew; the cause must be
        // IllegalArgumentException naming the key in single quotes.
        for (String key : new String[] { "dsp.mappingfile", "dsp.host", "dsp.port" }) {
            Properties properties = RelayTestSupport.shippedProperties();
            properties.remove(key);
            Class<?> service = RelayTestSupport.withProperties(properties).loadClass(DspMessagingService.class.getName());
            try {
                // The cast to Object passes null as the one argument instead of as the whole
                // argument array.
                service.getMethod("getAvailableTransactions", String.class).invoke(service.getConstructor().newInstance(), (Object) null);
                fail(key);
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause().getMessage(), e.getCause() instanceof IllegalArgumentException);
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("'" + key + "'"));
            }
        }
    }
}
