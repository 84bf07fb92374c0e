/*
 * Round-trips a layout through DSPXMLOutputter and SilverLakeDspField. One send row and one
 * repeating receive row are written as XML text, parsed back into a DOM, and each field element is
 * read as a SilverLakeDspField whose name, length, default, handler class and handler properties
 * must match the input. It also checks that an empty receive list is still written ahead of the
 * repeating one, and that the test value and test bytes land under test_value.
 */
package com.belritro.services.business.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belritro.services.business.dsp.impl.SilverLakeDspField;
import com.belritro.services.system.dsp.handler.CharHandler;
import com.belritro.services.system.dsp.handler.PackedDecimalHandler;
import com.belritro.util.xml.DOMDocumentUtil;
import com.belritro.util.xml.DocumentLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The workbench saves its tables through DSPXMLOutputter; the service reads the text back with
 * SilverLakeDspField.
 */
public class DSPXMLOutputterTest {

    /**
     * Builds one table row keyed by the column titles the outputter reads; properties maps a
     * handler class to its list of Name/Value maps, so one map can carry settings for several
     * handler types.
     */
    private static Map<String, Object> row(String name, Class<?> handler, int length, String defaultValue, Map<Class<?>, List<Map<String, String>>> properties) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("Name", name);
        row.put("Type", handler);
        row.put("Length", length);
        row.put("Default Value", defaultValue);
        row.put("Properties", properties);
        return row;
    }

    @Test
    public void savedLayoutReadsBackAsTheSameFields() throws Exception {
        Map<String, String> decimal = new HashMap<String, String>();
        decimal.put("Name", "decimal");
        decimal.put("Value", "2");
        Map<Class<?>, List<Map<String, String>>> properties = new HashMap<Class<?>, List<Map<String, String>>>();
        properties.put(PackedDecimalHandler.class, Arrays.asList(decimal));
        properties.put(CharHandler.class, Arrays.asList(decimal));
        List<Map<String, Object>> send = new ArrayList<Map<String, Object>>();
        send.add(row("AMOUNT", PackedDecimalHandler.class, 6, "12.50", properties));
        send.get(0).put("Test Value", "3.25");
        List<Map<String, Object>> repeating = new ArrayList<Map<String, Object>>();
        repeating.add(row("NAME", CharHandler.class, 20, null, null));

        // The arguments are send rows, an empty receive list, repeating receive rows and the raw
        // test bytes; the -1 checks that a byte with its sign bit set survives the Base64 round
        // trip.
        String xml = new DSPXMLOutputter().getStringOutput(send, new ArrayList<Map<String, Object>>(), repeating, new byte[] { 1, 2, -1 });

        Element root = DocumentLoader.parseDocument(xml).getDocumentElement();
        Element sendList = DOMDocumentUtil.getFirstChildElementWithName("fieldlist", DOMDocumentUtil.getFirstChildElementWithName("send", root));
        SilverLakeDspField amount = new SilverLakeDspField(DOMDocumentUtil.getFirstChildElementWithName("field", sendList));
        assertEquals("AMOUNT", amount.getName());
        assertEquals(6, amount.getByteLength());
        assertEquals("12.50", amount.getDefaultFieldValue());
        assertEquals(PackedDecimalHandler.class.getName(), amount.getHandlerType());
        assertEquals("2", ((Map<?, ?>) amount.getHandlerConfiguration().get("handler_properties")).get("decimal"));

        Element[] receiveLists = DOMDocumentUtil.getChildElementsWithName("fieldlist", DOMDocumentUtil.getFirstChildElementWithName("receive", root));
        // The empty receive list is still written, with repeat false, and comes before the
        // repeating list, which is why indexes 0 and 1 hold.
        assertEquals("false", receiveLists[0].getAttribute("repeat"));
        assertEquals(0, DOMDocumentUtil.getChildElements(receiveLists[0]).length);
        assertEquals("true", receiveLists[1].getAttribute("repeat"));
        SilverLakeDspField name = new SilverLakeDspField(DOMDocumentUtil.getFirstChildElementWithName("field", receiveLists[1]));
        assertEquals("NAME", name.getName());
        // A null default value reads back as the empty string, not null.
        assertEquals("", name.getDefaultFieldValue());
        assertEquals(null, name.getHandlerConfiguration().get("handler_properties"));

        Element testValue = DOMDocumentUtil.getFirstChildElementWithName("test_value", root);
        Element testField = DOMDocumentUtil.getFirstChildElementWithName("field", DOMDocumentUtil.getFirstChildElementWithName("fieldlist", testValue));
        assertEquals("3.25", DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getFirstChildElementWithName("value", testField)));
        assertArrayEquals(new byte[] { 1, 2, -1 }, Base64.decode(DOMDocumentUtil.getNodeChildText(DOMDocumentUtil.getFirstChildElementWithName("bytes", testValue))));
    }
}
