/*
 * Drives each piece in turn against one relay, which is started, probed until it accepts
 * connections, and stopped in finally even if a step throws. Each step builds its component as the
 * host would and prints what came back. The DSP service and query processors talk to the relay.
 * The sign-on steps use the in-memory login data after an event service is registered in
 * LookupManager. The last step shows which names and properties let the adapter factory build an
 * adapter.
 */
package com.belritro.example;

import com.belritro.deployment.rmi.EventServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.ProviderDrivenService;
import com.belritro.services.business.dsp.DspMessagingRelayService;
import com.belritro.services.business.dsp.DspService;
import com.belritro.services.business.login.ISingleSignOnImplementation.ISingleSignOnSession;
import com.belritro.services.business.login.SingleSignOnCommunicationException;
import com.belritro.services.business.query.AbstractListQueryProcessor;
import com.belritro.services.business.query.DspListResultArgumentInjectionProcessor;
import com.belritro.services.business.query.DspListResultQueryProcessor;
import com.belritro.services.business.query.DspMergeQueryProcessor;
import com.belritro.services.business.query.DspResultArgumentInjectionProcessor;
import com.belritro.services.business.query.DspResultQueryProcessor;
import com.belritro.services.business.query.IQueryService;
import com.belritro.services.business.sso.SilverLakeAccessItNowSingleSignOn;
import com.belritro.services.system.lookup.LookupManager;
import com.belritro.silverlake.ain.AccessItNowAdapterFactory;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the business platform's part, and no more: starts the relay standing in for the DSP host,
 * then creates DspService, the DSP query processors and the single sign-on plug-in and calls them
 * as the platform does, printing what each call returned.
 */
public class PlatformExample {

    public static void main(String[] args) throws Exception {
        DspMessagingRelayService relay = new DspMessagingRelayService();
        relay.start();
        try {
            // The DSP steps run only after a connection has succeeded, so they do not race the
            // relay's start.
            waitForRelay();
            dspService();
            queryProcessors();
            singleSignOn();
            adapterFactory();
        } finally {
            relay.stop();
        }
    }

    /** Waits until the relay listens; the probe is too short to carry a code, so it is answered at once. */
    public static void waitForRelay() throws Exception {
        // Retries on ConnectException every 100 ms: attempts run with tries 0 to 100, that is 101
        // attempts and 100 sleeps, so about ten seconds pass before the last exception is
        // rethrown.
        for (int tries = 0;; tries++) {
            try (Socket probe = new Socket("localhost", 6004)) {
                // One byte is written and the reply read to end of stream, so the probe returns
                // only after the relay has answered and closed the connection.
                probe.getOutputStream().write(0);
                probe.getInputStream().readAllBytes();
                return;
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static void dspService() {
        DspService service = new DspService();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("TRANSACTION_CODE", "1001");
        args.put("CUSTOMER_NUMBER", "1234");
        print("DspService.invokeRequest(1001)", service.invokeRequest(args));
        print("DspService.getFieldList(1001)", service.getFieldList("1001"));
        // The test expects 4242 to fail with DSP_UNEXPECTED_EXCEPTION, so this prints "failed,"
        // and that message.
        print("DspService.getFieldList(4242), no layout", service.getFieldList("4242"));
    }

    /** The host's query service: a customers query and a branch defaults query. */
    public static IQueryService queries() {
        // Ignores the arguments and returns a new one-row list on each call: "customers" gives
        // CUSTOMER_NUMBER 1234 and SEGMENT RETAIL, and any other query name gives BRANCH 80100 and
        // CUSTOMER_NUMBER 1.
        return (query, arguments) -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            Map<String, Object> row = new HashMap<String, Object>();
            if ("customers".equals(query)) {
                row.put("CUSTOMER_NUMBER", "1234");
                row.put("SEGMENT", "RETAIL");
            } else {
                row.put("BRANCH", "80100");
                row.put("CUSTOMER_NUMBER", "1");
            }
            rows.add(row);
            return new TransferObject(rows);
        };
    }

    /** Configures a processor as the host does, from the query's name and properties. */
    public static <T extends AbstractListQueryProcessor> T configure(T processor, String... properties) {
        // Pairs consecutive strings as name and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        // The query name is always "customers", which is the name a missing-property refusal
        // carries.
        processor.configure("customers", map);
        return processor;
    }

    /** Runs a processor around the customers query, as the host does. */
    public static List run(AbstractListQueryProcessor processor, Map<String, Object> arguments) throws ProviderDrivenService.TransferObjectException {
        IQueryService queries = queries();
        // The prepared map, not the incoming one, goes both to the customers query and to
        // postProcessResults.
        Map prepared = processor.preprocessArguments(arguments, queries);
        // The cast holds because the query service puts the row list in the bean.
        return processor.postProcessResults(prepared, (List) queries.getQueryList("customers", prepared).getBeanHolder(), queries);
    }

    static void queryProcessors() throws Exception {
        Map<String, Object> args = new HashMap<String, Object>();
        // All three result processors share args, which is still empty here.
        System.out.println("DspResultQueryProcessor: " + run(configure(new DspResultQueryProcessor(), "TRANSACTION_CODE", "1001"), args));
        System.out.println("DspListResultQueryProcessor: " + run(configure(new DspListResultQueryProcessor(), "TRANSACTION_CODE", "1001"), args));
        System.out.println("DspMergeQueryProcessor: " + run(configure(new DspMergeQueryProcessor(), "TRANSACTION_CODE", "1001", "RESUME_ON_ERROR", "false"), args));
        // CUSTOMER_NUMBER is added only for the argument-injection calls below.
        args.put("CUSTOMER_NUMBER", "1234");
        // Only preprocessArguments is called. The branchDefaults row's CUSTOMER_NUMBER 1 is
        // overridden by the incoming 1234, so the test expects {CUSTOMER_NUMBER=1234,
        // BRANCH=80100}.
        System.out.println("DspResultArgumentInjectionProcessor arguments: "
                + configure(new DspResultArgumentInjectionProcessor(), "TRANSACTION_CODE", "1001", "ARGUMENT_QUERY", "branchDefaults").preprocessArguments(args, queries()));
        System.out.println("DspListResultArgumentInjectionProcessor arguments: "
                + configure(new DspListResultArgumentInjectionProcessor(), "TRANSACTION_CODE", "1001", "ARGUMENT_QUERY", "branchDefaults").preprocessArguments(args, queries()));
    }

    /** The platform's login data: alice, with role 1 and two of the three access rights. */
    public static InMemoryDataProvider loginData() {
        // alice has role 1, which holds rights 10 and 11; right 12 belongs to role 2, which no
        // user has, so only getAllAccessRights returns it.
        InMemoryDataProvider data = new InMemoryDataProvider();
        data.addUser("alice", 1L);
        data.addAccessRight(10L, "Security Settings", 1L);
        data.addAccessRight(11L, "A", 1L);
        data.addAccessRight(12L, "Reports", 2L);
        return data;
    }

    /** The server properties the platform hands the plug-in, each pair a name and a value. */
    public static SilverLakeAccessItNowSingleSignOn signOn(InMemoryDataProvider data, String... properties) {
        // Odd counts throw ArrayIndexOutOfBoundsException on the last name.
        Properties p = new Properties();
        for (int i = 0; i < properties.length; i += 2) {
            p.setProperty(properties[i], properties[i + 1]);
        }
        SilverLakeAccessItNowSingleSignOn sso = new SilverLakeAccessItNowSingleSignOn();
        // The same data provider given here is passed again to getAuthenticatedUser below.
        sso.configure(p, data);
        return sso;
    }

    static void singleSignOn() throws Exception {
        // Registered under BUSINESS/EventService before any sign-on call; the cast gives the
        // lambda its target type, and the service prints the event and returns the data in a
        // successful TransferObject.
        LookupManager.getInstance().register(LookupManager.BUSINESS, "EventService", (EventServiceIntf) (name, data) -> {
            System.out.println("EventService " + name + ": " + data);
            return new TransferObject(data);
        });
        InMemoryDataProvider data = loginData();
        // With accessitnow.mock true and no accessitnow.acl, alice has a local role, while mallory
        // has no row, so the local role lookup gives null for him.
        SilverLakeAccessItNowSingleSignOn local = signOn(data, "accessitnow.mock", "true");
        print("local rights, alice", local.getAuthenticatedUser("alice:ticket", data));
        print("local rights, mallory", local.getAuthenticatedUser("mallory:ticket", data));

        // Differs from the plug-in above only by accessitnow.acl set to remote; bob has no local
        // row.
        SilverLakeAccessItNowSingleSignOn remote = signOn(data, "accessitnow.mock", "true", "accessitnow.acl", "remote");
        ISingleSignOnSession bob = remote.getAuthenticatedUser("bob:ticket", data);
        print("remote rights, bob", bob);
        // The session from the login is the one handed on to acknowledgeLogin,
        // getBulkUserInformation and logoff, in that order.
        remote.acknowledgeLogin(bob);
        System.out.println("getBulkUserInformation: " + remote.getBulkUserInformation(new Date(), new Date(), "01", "80100", "bob", bob));
        remote.logoff("bob", bob);
        System.out.println("logoff bob: done");

        // No accessitnow.mock here, but both properties the factory requires for SilverLake.
        SilverLakeAccessItNowSingleSignOn silverLake = signOn(data, "accessitnow.timeout", "5000", "accessitnow.domain", "ICMS");
        try {
            silverLake.getAuthenticatedUser("alice:ticket", data);
        } catch (SingleSignOnCommunicationException e) {
            System.out.println("SilverLake adapter login failed: " + e.getMessage());
        }
    }

    static void adapterFactory() {
        Properties p = new Properties();
        System.out.println("AccessItNowAdapterFactory.build(Mock): " + AccessItNowAdapterFactory.build("Mock", p).getClass().getSimpleName());
        // With the properties still empty, SilverLake is refused for lacking accessitnow.timeout,
        // and Other is refused as an unknown name.
        for (String name : new String[] { "SilverLake", "Other" }) {
            try {
                AccessItNowAdapterFactory.build(name, p);
            } catch (IllegalArgumentException e) {
                System.out.println("AccessItNowAdapterFactory.build(" + name + ") refused: " + e.getMessage());
            }
        }
        // Only once both are set does SilverLake build.
        p.setProperty("accessitnow.timeout", "5000");
        p.setProperty("accessitnow.domain", "ICMS");
        System.out.println("AccessItNowAdapterFactory.build(SilverLake): " + AccessItNowAdapterFactory.build("SilverLake", p).getClass().getSimpleName());
    }

    private static void print(String call, TransferObject result) {
        // A failed result prints its message; a successful one prints the bean through toString.
        System.out.println(call + ": " + (result.isFailed() ? "failed, " + result.getMessage() : result.getBeanHolder()));
    }

    private static void print(String call, ISingleSignOnSession session) {
        // A null session prints as "rejected".
        System.out.println(call + ": " + (session == null ? "rejected" : session.getUserName() + " role " + session.getRoleId() + " rights " + session.getAccessRights()));
    }
}
