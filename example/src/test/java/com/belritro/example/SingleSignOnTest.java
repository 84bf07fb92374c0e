/*
 * Tests the AccessItNow single sign-on plug-in against the in-memory login data, one configuration
 * per test: mock mode with local rights, mock mode with the remote ACL, and the real adapter.
 * Sessions come from getAuthenticatedUser with a "user:ticket" string, and the rights map is
 * compared with one built by rights.
 */
package com.belritro.example;

import static com.belritro.example.PlatformExample.signOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belritro.deployment.rmi.EventServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.login.ISingleSignOnImplementation.ISingleSignOnSession;
import com.belritro.services.business.login.SingleSignOnCommunicationException;
import com.belritro.services.business.sso.SilverLakeAccessItNowSingleSignOn;
import com.belritro.services.system.lookup.LookupManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The single sign-on plug-in as the platform's login calls it.
 */
public class SingleSignOnTest {

    /**
     * Builds an id-to-description map from alternating arguments, e.g. rights(10L, "Security
     * Settings") gives {10=Security Settings}; ids must be Long literals because an int would box
     * to Integer and fail the cast, and an odd argument count overruns the array.
     */
    private static Map<Long, String> rights(Object... idDescriptions) {
        Map<Long, String> map = new HashMap<Long, String>();
        for (int i = 0; i < idDescriptions.length; i += 2) {
            map.put((Long) idDescriptions[i], (String) idDescriptions[i + 1]);
        }
        return map;
    }

    @Test
    public void localAccessRightsGoToKnownUsersAndUnknownOnesAreRejected() throws Exception {
        InMemoryDataProvider data = PlatformExample.loginData();
        SilverLakeAccessItNowSingleSignOn sso = signOn(data, "accessitnow.mock", "true");
        ISingleSignOnSession alice = sso.getAuthenticatedUser("alice:ticket", data);
        assertEquals("alice", alice.getUserName());
        assertEquals(1L, alice.getRoleId());
        assertEquals(rights(10L, "Security Settings", 11L, "A"), alice.getAccessRights());
        // A user absent from the login data yields no session (null) rather than an exception.
        assertNull(sso.getAuthenticatedUser("mallory:ticket", data));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void remoteAccessRightsAreFilteredByTheAclAndANewUserIsAddedLocally() throws Exception {
        List<Object[]> events = new ArrayList<Object[]>();
        // Records every event the plug-in raises, as name and payload, so the test can count them,
        // and echoes the payload back wrapped in a TransferObject.
        LookupManager.getInstance().register(LookupManager.BUSINESS, "EventService", (EventServiceIntf) (name, user) -> {
            events.add(new Object[] { name, user });
            return new TransferObject(user);
        });
        InMemoryDataProvider data = PlatformExample.loginData();
        SilverLakeAccessItNowSingleSignOn sso = signOn(data, "accessitnow.mock", "true", "accessitnow.acl", "remote");

        // alice already exists locally, so authenticating her must raise no event.
        sso.getAuthenticatedUser("alice:ticket", data);
        assertEquals(0, events.size());
        // bob is not in the local data: he gets role -1 and the ACL-filtered rights, and one
        // sso.addLocalUser event carries his USER_ID.
        ISingleSignOnSession bob = sso.getAuthenticatedUser("bob:ticket", data);
        assertEquals(-1L, bob.getRoleId());
        assertEquals(rights(10L, "Security Settings", 11L, "A"), bob.getAccessRights());
        assertEquals(1, events.size());
        assertEquals("sso.addLocalUser", events.get(0)[0]);
        assertEquals("bob", ((Map<String, Object>) events.get(0)[1]).get("USER_ID"));

        // The remaining session calls reuse bob's session; the bulk query must return him as its
        // first row.
        sso.acknowledgeLogin(bob);
        List<Map<String, Object>> users = sso.getBulkUserInformation(new Date(), new Date(), "01", "80100", "bob", bob);
        assertEquals("bob", users.get(0).get("USER_ID"));
        sso.logoff("bob", bob);
    }

    @Test
    public void theSilverLakeAdapterFailsTheLoginWithTheServersErrorCodeAndMessage() throws Exception {
        InMemoryDataProvider data = PlatformExample.loginData();
        SilverLakeAccessItNowSingleSignOn sso = signOn(data, "accessitnow.timeout", "5000", "accessitnow.domain", "ICMS");
        // fail() makes the test fail if the login succeeds instead of throwing.
        try {
            sso.getAuthenticatedUser("alice:ticket", data);
            fail();
        } catch (SingleSignOnCommunicationException e) {
            // The expected text is the ERRCODE and ERRMSG of ClientInterface's failed GetParamData
            // response, joined by ": ".
            assertEquals("UCP-STANDIN: GetParamData: no AccessItNow sign-on server is reachable from here", e.getMessage());
        }
    }
}
