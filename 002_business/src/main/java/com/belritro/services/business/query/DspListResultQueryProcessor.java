/*
 * Sends the query's result row to the DSP transaction named by the processor's transaction code
 * and returns the DSP records instead of the query rows. A host error throws
 * TransferObjectException unless the error code is MBM2001 or the row has RESUME_ON_ERROR; a reply
 * without records yields an empty list.
 */
package com.belritro.services.business.query;

import com.belritro.deployment.rmi.DspServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.ProviderDrivenService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Invokes the DSP transaction with the arguments and the first row of the
 * result, and returns the DSP records with that row merged into each of them.
 */
public class DspListResultQueryProcessor extends DspListQueryProcessor {
    /**
     * Every path in the loop body returns, so only the first row is sent; an empty result comes
     * back as it was.
     */
    public List postProcessResults(final Map arguments, final List result, final IQueryService queryService) throws ProviderDrivenService.TransferObjectException {
        DspServiceIntf dsp = getDspService();
        Iterator i = result.iterator();
        while (i.hasNext()) {
            Map row = (Map) i.next();
            // Row values override query arguments with the same key, and TRANSACTION_CODE is put
            // last so neither can replace it.
            Map dspArguments = new HashMap(arguments.size() + row.size() + 1);
            dspArguments.putAll(arguments);
            dspArguments.putAll(row);
            dspArguments.put("TRANSACTION_CODE", getTransactionCode());
            TransferObject response = dsp.invokeRequest(dspArguments);
            if (response.isFailed()) {
                throw new ProviderDrivenService.TransferObjectException(response);
            }
            Map map = (Map) response.getBeanHolder();
            // A code other than AA is logged; with MBM2001 or any RESUME_ON_ERROR value in the
            // row, the records are still read.
            if (!map.get("RESPONSE_RESULT_CODE").equals("AA")) {
                this.getLog().error("The following error has occurred when receiving reply from DSP Host for transaction code '" + this.getTransactionCode() + "': '" + map.get("RESPONSE_REASON_FOR_CODE_1") + "'");
                if (!"MBM2001".equals(map.get("RESPONSE_ERROR_CODE_1")) && row != null && row.get("RESUME_ON_ERROR") == null) {
                    throw new ProviderDrivenService.TransferObjectException(new TransferObject(
                                 2,
                                 "Online host has returned with the following error: " + map.get("RESPONSE_REASON_FOR_CODE_1")));
                }
            }
            List records = (List) map.get("RECORDS");
            if (records == null || records.size() == 0) {
                this.getLog().warn("No records return from DSP for " + getQueryName() + " " + getTransactionCode() + " " + dspArguments);
                if (records == null) {
                    return new ArrayList();
                }
                records.clear();
                return records;
            }
            // Row columns are copied into each record, overwriting fields of the same name, and
            // the response's own list is returned.
            Iterator recordIterator = records.iterator();
            while (recordIterator.hasNext()) {
                Map rec = (Map)recordIterator.next();
                rec.putAll(row);
            }
            return records;
        }
        return result;
    }
}
