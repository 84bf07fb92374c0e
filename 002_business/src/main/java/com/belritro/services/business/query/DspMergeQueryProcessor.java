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
 * Invokes the DSP transaction once with the query arguments and returns its
 * records, flagged as online, followed by the rows of the query result.
 */
public class DspMergeQueryProcessor extends DspListQueryProcessor {
	/**
	 * Runs the transaction once, whatever the number of result rows.
	 */
	public List postProcessResults(
			Map arguments,
			List result, final IQueryService queryService) throws ProviderDrivenService.TransferObjectException {
        DspServiceIntf dsp = getDspService();
        boolean resumeOnError = false;
        String resumeOnErrorValue =  getProperty("RESUME_ON_ERROR");
        if(resumeOnErrorValue != null && !"".equals(resumeOnErrorValue))
            resumeOnError = resumeOnErrorValue.toUpperCase().startsWith("T");
        Map dspArguments = new HashMap((arguments.size() + 1));
        dspArguments.putAll(arguments);
        dspArguments.put("TRANSACTION_CODE", getTransactionCode());
        TransferObject response = dsp.invokeRequest(dspArguments);
        // With resume on, a failed call silently yields just the query rows.
        if(response.isFailed() && resumeOnError)
            return result;
        if(response.isFailed() && !resumeOnError)
            throw new ProviderDrivenService.TransferObjectException(response);
        Map map = (Map) response.getBeanHolder();
        // With resume on, an error reply is not thrown or logged; it only falls through to return
        // the query rows unchanged.
        if(!resumeOnError && !map.get("RESPONSE_RESULT_CODE").equals("AA") && !"MBM2001".equals(map.get("RESPONSE_ERROR_CODE_1")))
        {
        	getLog().error("The following error has occurred when receiving reply from DSP Host for transaction code '" + getTransactionCode() + "': '"+ map.get("RESPONSE_REASON_FOR_CODE_1") +"'");
            throw new ProviderDrivenService.TransferObjectException(new TransferObject(2, "Online host has returned with the following error: " + map.get("RESPONSE_REASON_FOR_CODE_1")));
           
        }
        // on an accepted reply, the online records come first, followed by the query's own rows
		List records = (List) map.get("RECORDS");
		// Accepted means "AA" or error MBM2001; anything else returns only the query rows.
		if (map.get("RESPONSE_RESULT_CODE").equals("AA")
				|| "MBM2001".equals(map.get("RESPONSE_ERROR_CODE_1"))) {
			records = modifyRecords(records);
			Iterator i = result.iterator();
			while (i.hasNext()) {
				// Query rows are appended after the online records, so online data always comes
				// first.
				records.add(i.next());
			}
			return records;
		}		
        return result;
    }

	/**
	 * Builds a new list and drops every record that carries RESPONSE_ERROR_CODE_1; the kept maps
	 * are flagged in place with ONLINE=TRUE. A reply without records gives an empty list.
	 */
	private List modifyRecords(List records) {
		List  list= new ArrayList();
		for(int i=0;records != null && i<records.size();i++){
			Map map = (Map)records.get(i);
			if(map.containsKey("RESPONSE_ERROR_CODE_1"))
				continue;
			else{
				map.put("ONLINE",Boolean.TRUE);
				list.add(map);
			}
			
		}
		return list;
	}

}
