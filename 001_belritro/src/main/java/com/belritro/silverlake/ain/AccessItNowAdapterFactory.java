/*
 * Chooses an IAccessItNow implementation from a name. It returns either the live service, built
 * from two required server properties under the accessitnow. prefix, or the mock, which needs no
 * properties.
 */
package com.belritro.silverlake.ain;

import java.util.Properties;

public class AccessItNowAdapterFactory {

    private static final String NO_PROP_MESSAGE = "AccessItNow connector requires %s value defined in server properies using property %s";
    public static final String PREFIX = "accessitnow.";
    private static final String TIMEOUT = PREFIX + "timeout";
    private static final String DOMAINID = PREFIX + "domain";

    /**
     * The name comparison is exact and case-sensitive, and a null arg throws NullPointerException.
     * Any other name is rejected with the name itself as the message. The timeout is only checked
     * for presence here, so a non-numeric value fails later, in the AccessItNowService
     * constructor.
     */
    public static IAccessItNow build(String arg, Properties prop){
        if(arg.equals("SilverLake")){
            String timeout = prop.getProperty(TIMEOUT);
            if(timeout == null) throw new IllegalArgumentException(String.format(NO_PROP_MESSAGE, "timeout", TIMEOUT));
            String domain = prop.getProperty(DOMAINID);
            if(domain == null) throw new IllegalArgumentException(String.format(NO_PROP_MESSAGE, "domain ID", DOMAINID));
            return new AccessItNowService(timeout, domain);
        } else if(arg.equals("Mock")){
            return new AccessItNowMockService();
        }
        throw new IllegalArgumentException(arg);
    }
}
