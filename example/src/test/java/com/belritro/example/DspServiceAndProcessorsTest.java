/*
 * Runs DspService and the five DSP query processors through PlatformExample's configure and run,
 * against one relay started for the class and stopped after it. Transaction 1001 is expected to
 * answer with two records and 4242 to fail with DSP_UNEXPECTED_EXCEPTION. Other tests give the
 * processors canned host replies by overriding getDspService in anonymous subclasses. They check
 * when a host error stops a query with TransferObjectException, and when RESUME_ON_ERROR or the
 * code MBM2001 lets it go on. The last test checks that configure refuses a processor that lacks a
 * required property.
 */
package com.belritro.example;

import static com.belritro.example.PlatformExample.configure;
import static com.belritro.example.PlatformExample.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belritro.deployment.rmi.DspServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.ProviderDrivenService.TransferObjectException;
import com.belritro.services.business.dsp.DspMessagingRelayService;
import com.belritro.services.business.dsp.DspService;
import com.belritro.services.business.query.AbstractListQueryProcessor;
import com.belritro.services.business.query.DspListResultArgumentInjectionProcessor;
import com.belritro.services.business.query.DspListResultQueryProcessor;
import com.belritro.services.business.query.DspMergeQueryProcessor;
import com.belritro.services.business.query.DspResultArgumentInjectionProcessor;
import com.belritro.services.business.query.DspResultQueryProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DspService and the DSP query processors as the platform calls them, against the relay.
 */
public class DspServiceAndProcessorsTest {

    private static final DspMessagingRelayService RELAY = new DspMessagingRelayService();

    @BeforeClass
    public static void startRelay() throws Exception {
        RELAY.start();
        PlatformExample.waitForRelay();
    }

    @AfterClass
    public static void stopRelay() {
        RELAY.stop();
    }

    /**
     * Casts each even argument to String, so a non-String key throws ClassCastException, and an
     * odd count throws on the missing value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dspServiceAnswersWithTheReplyOrAFailedTransferObject() {
        DspService service = new DspService();
        // 1001 with CUSTOMER_NUMBER 1234 should return RESPONSE_RESULT_CODE AA with two RECORDS,
        // and its field list should hold two entries.
        TransferObject reply = service.invokeRequest(map("TRANSACTION_CODE", "1001", "CUSTOMER_NUMBER", "1234"));
        assertFalse(reply.isFailed());
        Map<String, Object> result = (Map<String, Object>) reply.getBeanHolder();
        assertEquals("AA", result.get("RESPONSE_RESULT_CODE"));
        assertEquals(2, ((List<?>) result.get("RECORDS")).size());
        assertEquals(2, ((List<?>) service.getFieldList("1001").getBeanHolder()).size());

        // invokeRequest and getFieldList for 4242 must both fail with the same message.
        for (TransferObject failed : new TransferObject[] { service.invokeRequest(map("TRANSACTION_CODE", "4242")), service.getFieldList("4242") }) {
            assertTrue(failed.isFailed());
            assertEquals("DSP_UNEXPECTED_EXCEPTION", failed.getMessage());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultProcessorEnrichesEachRowWithTheFirstRecord() throws Exception {
        // run feeds the one customers row (CUSTOMER_NUMBER 1234, SEGMENT RETAIL), which keeps its
        // SEGMENT and gains ACCOUNT_NUMBER 1234567890 from the first record.
        List<Map<String, Object>> rows = run(configure(new DspResultQueryProcessor(), "TRANSACTION_CODE", "1001"), map());
        assertEquals(1, rows.size());
        assertEquals("RETAIL", rows.get(0).get("SEGMENT"));
        assertEquals(1234567890L, rows.get(0).get("ACCOUNT_NUMBER"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listResultProcessorGivesTheRecordsWithTheFirstRowMergedIn() throws Exception {
        // The result is the two records, not the one row: the second keeps its own ACCOUNT_NUMBER
        // 2345678901 and gains the row's SEGMENT RETAIL.
        List<Map<String, Object>> records = run(configure(new DspListResultQueryProcessor(), "TRANSACTION_CODE", "1001"), map());
        assertEquals(2, records.size());
        assertEquals(2345678901L, records.get(1).get("ACCOUNT_NUMBER"));
        assertEquals("RETAIL", records.get(1).get("SEGMENT"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mergeProcessorGivesTheOnlineRecordsFlaggedThenTheRows() throws Exception {
        // Three entries: the two records, each flagged ONLINE true, then the customers row
        // unchanged and with no ONLINE key.
        List<Map<String, Object>> merged = run(configure(new DspMergeQueryProcessor(), "TRANSACTION_CODE", "1001"), map());
        assertEquals(3, merged.size());
        assertEquals(Boolean.TRUE, merged.get(0).get("ONLINE"));
        assertEquals(Boolean.TRUE, merged.get(1).get("ONLINE"));
        assertEquals(map("CUSTOMER_NUMBER", "1234", "SEGMENT", "RETAIL"), merged.get(2));
    }

    @Test
    public void argumentInjectionPutsTheArgumentQuerysFirstRowUnderTheIncomingArguments() throws Exception {
        // Collects, in call order, the arguments each processor passes to the query service.
        List<Map<?, ?>> asked = new ArrayList<Map<?, ?>>();
        Map<String, Object> incoming = map("CUSTOMER_NUMBER", "1234");
        for (AbstractListQueryProcessor processor : new AbstractListQueryProcessor[] { new DspResultArgumentInjectionProcessor(), new DspListResultArgumentInjectionProcessor() }) {
            configure(processor, "TRANSACTION_CODE", "1001", "ARGUMENT_QUERY", "branchDefaults");
            // The wrapper forwards to the example query service, so branchDefaults returns BRANCH
            // 80100 and CUSTOMER_NUMBER 1.
            Map<?, ?> args = processor.preprocessArguments(incoming, (query, arguments) -> {
                asked.add(arguments);
                return PlatformExample.queries().getQueryList(query, arguments);
            });
            assertEquals(map("CUSTOMER_NUMBER", "1234", "BRANCH", "80100"), args);
        }
        // the single-row variant asks with the incoming arguments, the list variant with none
        assertEquals(incoming, asked.get(0));
        // Taking the last entry, not index 1, keeps this check on the list variant's call even if
        // the single-row variant queries more than once.
        assertEquals(map(), asked.get(asked.size() - 1));
    }

    /** A DSP service whose host answers with an error reply. */
    private static DspServiceIntf hostError(String errorCode) {
        // Each call builds a reply whose top level copies the error record and adds
        // RESPONSE_RESULT_CODE ER, with RECORDS holding that one record.
        return new DspServiceIntf() {
            public TransferObject invokeRequest(Map transactionArgs) {
                Map<String, Object> record = map("RESPONSE_ERROR_CODE_1", errorCode, "RESPONSE_REASON_FOR_CODE_1", "Customer not found");
                // The copy is made before the result code is put, so the record inside RECORDS
                // holds only the error code and reason.
                Map<String, Object> reply = new HashMap<String, Object>(record);
                reply.put("RESPONSE_RESULT_CODE", "ER");
                reply.put("RECORDS", new ArrayList<Object>(Arrays.asList(record)));
                return new TransferObject(reply);
            }

            public TransferObject getFieldList(String fileName) {
                return null;
            }
        };
    }

    private static List<Map<String, Object>> rows(Object... keyValues) {
        // Copied into an ArrayList so the list can grow, which the fixed-size Arrays.asList view
        // cannot.
        return new ArrayList<Map<String, Object>>(Arrays.asList(map(keyValues)));
    }

    /**
     * Calls only postProcessResults, with empty arguments, and expects a TransferObjectException
     * with exactly this message.
     */
    private static void assertRefused(AbstractListQueryProcessor processor, List<Map<String, Object>> rows, String message) {
        try {
            processor.postProcessResults(map(), rows, PlatformExample.queries());
            fail();
        } catch (TransferObjectException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aHostErrorReplyIsRefusedUnlessResumedOrMBM2001() throws Exception {
        // The expected message is a fixed prefix followed by the reply's
        // RESPONSE_REASON_FOR_CODE_1.
        String refused = "Online host has returned with the following error: Customer not found";
        // Both codes go through the same resume checks; only MBM0001 is also expected to be
        // refused without resume.
        for (String code : new String[] { "MBM0001", "MBM2001" }) {
            DspServiceIntf dsp = hostError(code);
            // Overriding getDspService gives the processor the canned error reply.
            AbstractListQueryProcessor result = configure(new DspResultQueryProcessor() {
                protected DspServiceIntf getDspService() {
                    return dsp;
                }
            }, "TRANSACTION_CODE", "1001");
            AbstractListQueryProcessor list = configure(new DspListResultQueryProcessor() {
                protected DspServiceIntf getDspService() {
                    return dsp;
                }
            }, "TRANSACTION_CODE", "1001");
            // The result and list processors resume through RESUME_ON_ERROR Y in the row, the
            // merge through its RESUME_ON_ERROR property, so the merge is configured again at each
            // use.
            DspMergeQueryProcessor merge = new DspMergeQueryProcessor() {
                protected DspServiceIntf getDspService() {
                    return dsp;
                }
            };
            if (code.equals("MBM0001")) {
                assertRefused(result, rows("ID", 1), refused);
                assertRefused(list, rows("ID", 1), refused);
                assertRefused(configure(merge, "TRANSACTION_CODE", "1001"), rows("ID", 1), refused);
            }
            // Resumed, the row gains the host's RESPONSE_ERROR_CODE_1 instead of failing; a null
            // query service shows this path does not call it.
            List<Map<String, Object>> enriched = result.postProcessResults(map(), rows("ID", 1, "RESUME_ON_ERROR", "Y"), null);
            assertEquals(code, enriched.get(0).get("RESPONSE_ERROR_CODE_1"));
            // The list processor returns the one error record with the row's ID 1 merged into it.
            List<Map<String, Object>> records = list.postProcessResults(map(), rows("ID", 1, "RESUME_ON_ERROR", "Y"), null);
            assertEquals(1, records.get(0).get("ID"));
            // A resumed merge drops the error record and returns just the rows.
            assertEquals(rows("ID", 1), configure(merge, "TRANSACTION_CODE", "1001", "RESUME_ON_ERROR", "true").postProcessResults(map(), rows("ID", 1), null));
        }
        // MBM2001 is accepted: its error record is dropped and the rows follow
        DspMergeQueryProcessor merge = new DspMergeQueryProcessor() {
            protected DspServiceIntf getDspService() {
                return hostError("MBM2001");
            }
        };
        assertEquals(rows("ID", 1), configure(merge, "TRANSACTION_CODE", "1001").postProcessResults(map(), rows("ID", 1), null));
    }

    @Test
    public void anAcceptedReplyWithoutRecordsGivesTheMergeJustTheRows() throws Exception {
        DspMergeQueryProcessor merge = new DspMergeQueryProcessor() {
            protected DspServiceIntf getDspService() {
                return new DspServiceIntf() {
                    public TransferObject invokeRequest(Map transactionArgs) {
                        // An AA reply with no RECORDS key and an empty RESPONSE_ERROR_CODE_1; the
                        // merge is expected to treat the missing list as no records.
                        return new TransferObject(map("RESPONSE_RESULT_CODE", "AA", "RESPONSE_ERROR_CODE_1", ""));
                    }

                    public TransferObject getFieldList(String fileName) {
                        return null;
                    }
                };
            }
        };
        assertEquals(rows("ID", 1), configure(merge, "TRANSACTION_CODE", "1001").postProcessResults(map(), rows("ID", 1), null));
    }

    @Test
    public void aFailedDspCallStopsTheQueryUnlessTheMergeResumes() throws Exception {
        // For 4242 the result processor puts the failure message after the host-error prefix,
        // while the list and merge processors report it bare.
        assertRefused(configure(new DspResultQueryProcessor(), "TRANSACTION_CODE", "4242"), rows("ID", 1),
                "Online host has returned with the following error: DSP_UNEXPECTED_EXCEPTION");
        assertRefused(configure(new DspListResultQueryProcessor(), "TRANSACTION_CODE", "4242"), rows("ID", 1), "DSP_UNEXPECTED_EXCEPTION");
        assertRefused(configure(new DspMergeQueryProcessor(), "TRANSACTION_CODE", "4242"), rows("ID", 1), "DSP_UNEXPECTED_EXCEPTION");
        // RESUME_ON_ERROR given in upper case as TRUE is accepted, and the failed call leaves just
        // the rows.
        assertEquals(rows("ID", 1), configure(new DspMergeQueryProcessor(), "TRANSACTION_CODE", "4242", "RESUME_ON_ERROR", "TRUE")
                .postProcessResults(map(), rows("ID", 1), null));
    }

    @Test
    public void aMissingRequiredPropertyIsRefusedWhenConfigured() {
        try {
            // configure runs configureProcessor, so a missing TRANSACTION_CODE is refused at
            // configuration, before any query runs.
            configure(new DspMergeQueryProcessor());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Query customers requires the property TRANSACTION_CODE", e.getMessage());
        }
        try {
            // The injection processor also requires ARGUMENT_QUERY, checked after TRANSACTION_CODE
            // is found.
            configure(new DspResultArgumentInjectionProcessor(), "TRANSACTION_CODE", "1001");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Query customers requires the property ARGUMENT_QUERY", e.getMessage());
        }
    }
}
