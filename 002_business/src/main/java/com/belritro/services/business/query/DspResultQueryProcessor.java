/*
 * Enriches query rows in place with data from a DSP transaction: each row, merged over the query
 * arguments together with the transaction code, is sent as a separate request. A host error aborts
 * the whole call with TransferObjectException unless the error code is MBM2001 or the row has
 * RESUME_ON_ERROR, in which case the reply is still read.
 */
package com.belritro.services.business.query;

import com.belritro.deployment.rmi.DspServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.ProviderDrivenService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each row of the result is enriched with the first record returned by the DSP
 * transaction, invoked with the query arguments and that row.
 */
public class DspResultQueryProcessor extends DspListQueryProcessor {
	public List postProcessResults(
			Map arguments,
			List result, final IQueryService queryService) throws ProviderDrivenService.TransferObjectException {
        DspServiceIntf dsp = getDspService();
        // Every row is processed, and the same result list is returned with its maps changed.
        Iterator i = result.iterator();
        while (i.hasNext()) {
            Map row = (Map) i.next();
            // Row values override query arguments with the same key; TRANSACTION_CODE is put last
            // so neither can replace it.
            Map dspArguments = new HashMap((arguments.size() + row.size() + 1));
            dspArguments.putAll(arguments);
            dspArguments.putAll(row);
            dspArguments.put("TRANSACTION_CODE", getTransactionCode());
            TransferObject response = dsp.invokeRequest(dspArguments);
            if (response.isFailed()) {
            	// only the failure message is carried over, not the response itself
                throw new ProviderDrivenService.TransferObjectException(new TransferObject(
                        2,
                        "Online host has returned with the following error: "
                                + response.getMessage()));
            }
            Map map = (Map) response.getBeanHolder();
            // A code other than AA is always logged, even when processing goes on.
            if (!map.get("RESPONSE_RESULT_CODE").equals("AA")) {
        		getLog().error("The following error has occurred when receiving "
						+ "reply from DSP Host for transaction code '"
						+ getTransactionCode() + "': '"
						+ map.get("RESPONSE_REASON_FOR_CODE_1") + "'");
				if (!"MBM2001".equals(map.get("RESPONSE_ERROR_CODE_1"))
						&& row != null && row.get("RESUME_ON_ERROR") == null) {
					throw new ProviderDrivenService.TransferObjectException(new TransferObject(
							2,
							"Online host has returned with the following error: "
									+ map.get("RESPONSE_REASON_FOR_CODE_1")));
				}
            }
            List records = (List) map.get("RECORDS");
            // A row that gets no records keeps its own columns, and the loop goes to the next row.
            if (records == null || records.size() == 0){
            	getLog().warn("No records return from DSP for " + getQueryName() + " " + getTransactionCode() + " " + dspArguments);
                continue;
            }
            // Extra records are only logged; everything past the first is dropped.
            if(records.size() > 1){
            	getLog().warn("1 record expected but multiple records return from DSP for " + getQueryName() + " " + getTransactionCode() + " " + dspArguments);
            }
            Map m = (Map) records.get(0);
            // DSP fields overwrite row columns of the same name.
            row.putAll(m);
        }
        return result;
    }

}
