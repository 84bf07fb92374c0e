/*
 * Checks that AccessItNowAdapterFactory.build chooses by exact name. "Mock" builds the mock
 * service even with no properties, "mock" is refused with the name as its message, and
 * "SilverLake" is refused while accessitnow.timeout is missing, then while accessitnow.domain is
 * missing, and built once both are set.
 */
package com.belritro.silverlake.ain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class AccessItNowAdapterFactoryTest {

    /**
     * Returns the refusal message; fail throws an AssertionError, which this catch does not take,
     * so a build that succeeds fails the test.
     */
    private static String refusal(String name, Properties properties) {
        try {
            AccessItNowAdapterFactory.build(name, properties);
            fail(name);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void buildsTheAdapterNamedAndRefusesAnyOtherOrOneLackingItsProperties() {
        Properties properties = new Properties();
        assertTrue(AccessItNowAdapterFactory.build("Mock", properties) instanceof AccessItNowMockService);
        assertEquals("mock", refusal("mock", properties));
        assertTrue(refusal("SilverLake", properties).contains("accessitnow.timeout"));
        properties.setProperty("accessitnow.timeout", "5000");
        assertTrue(refusal("SilverLake", properties).contains("accessitnow.domain"));
        properties.setProperty("accessitnow.domain", "ICMS");
        assertTrue(AccessItNowAdapterFactory.build("SilverLake", properties) instanceof AccessItNowService);
    }
}
