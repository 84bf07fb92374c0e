/*
 * Round-trips each DSP field handler through roundTrip: configure it, encode a value at a fixed
 * width in Cp1047, check that the byte count equals the width, then decode those bytes. The
 * expected values show what each handler decodes to: text as String, numeric and zoned integers as
 * Long, zoned and packed values with a "decimal" property as Double, dates as Date, binary as
 * bytes, and filler as null both ways. A second test expects encoding to throw when a zoned number
 * has more digits than its width.
 */
package com.belritro.services.system.dsp.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Each handler encodes a value the way DspMessagingService sends it (configured, then Cp1047 at
 * the field's width) and decodes the bytes back.
 */
public class HandlerRoundTripTest {

    private static final String CP1047 = "Cp1047";

    /**
     * The width is checked before decoding, so a handler that pads or cuts to the wrong length
     * fails on the byte count itself.
     */
    private static Object roundTrip(IDSPHandler handler, Map<String, String> properties, Object value, int width) throws Exception {
        handler.configure(properties);
        byte[] bytes = (byte[]) handler.getValue(value, width, CP1047);
        assertEquals(width, bytes.length);
        return handler.getValue(bytes, CP1047);
    }

    /**
     * Pairs consecutive arguments as key and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> props(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void everyHandlerDecodesWhatItEncodes() throws Exception {
        assertEquals("ABC", roundTrip(new CharHandler(), props(), "ABC", 6));
        assertEquals(42L, roundTrip(new NumericHandler(), props(), "42", 5));
        assertEquals(-12L, roundTrip(new NumericHandler(), props(), "-12", 5));
        // A delta of 0.0 demands exact equality, so -123.45 must come back as the same double from
        // four bytes with decimal set to 2.
        assertEquals(-123.45, (Double) roundTrip(new PackedDecimalHandler(), props("decimal", "2"), "-123.45", 4), 0.0);
        assertEquals(1234L, roundTrip(new ZonedDecimalHandler(), props(), "1234", 6));
        assertEquals(-1.25, (Double) roundTrip(new ZonedDecimalHandler(), props("decimal", "2"), "-1.25", 5), 0.0);
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240315"),
                roundTrip(new DatetimeHandler(), props("datetimeFormat", "yyyyMMdd"), "20240315", 5));
        // The binary value is compared with assertArrayEquals, since arrays have no value
        // equality, against the bytes of the string "300" itself.
        assertArrayEquals("300".getBytes(), (byte[]) roundTrip(new BinaryHandler(), props(), "300", 2));
        // Filler is never configured or round-tripped; both directions are expected to yield null.
        FillerHandler filler = new FillerHandler();
        assertNull(filler.getValue("anything", 3, CP1047));
        assertNull(filler.getValue(new byte[3], CP1047));
    }

    @Test(expected = DSPHandlerException.class)
    public void aNumberWithMoreDigitsThanTheZonedFieldIsRefused() throws Exception {
        // Five digits against a width of 3 must make the encode itself throw DSPHandlerException.
        new ZonedDecimalHandler().getValue("12345", 3, CP1047);
    }
}
