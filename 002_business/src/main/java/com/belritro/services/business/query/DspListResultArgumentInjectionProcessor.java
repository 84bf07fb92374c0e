package com.belritro.services.business.query;

import com.belritro.services.business.ProviderDrivenService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This processor takes one argument, ARGUMENT_QUERY, as the name of the query
 * to execute to retrieve arguments for injection. The first row of its result,
 * a map, is merged into the arguments passed to the DSP transaction, with the
 * incoming arguments taking precedence.
 */
public class DspListResultArgumentInjectionProcessor extends
        DspListResultQueryProcessor {
    private static final String ARGUMENT_QUERY = "ARGUMENT_QUERY";
    private String argumentQuery;
    private Object resultValue;

    @Override
    protected void configureDspProcessor() {
        // Required, so configuration fails when ARGUMENT_QUERY is absent.
        this.argumentQuery = getRequiredProperty(ARGUMENT_QUERY);
    }

    private Object getValue(IQueryService queryService) {
        if (queryService == null) {
            throw new RuntimeException(
                    "Unable to load query service to refresh cache for "
                            + getQueryName());
        }
        // The argument query always runs with empty arguments, so its first row cannot depend on
        // the request.
        List result = (List) queryService.getQueryList(argumentQuery,
                new HashMap()).getBeanHolder();
        if (result.size() == 0) {
            resultValue = null;
        } else {
            resultValue = result.get(0);
        }
        return resultValue;
    }

    @Override
    public Map preprocessArguments(Map arguments, IQueryService queryService)
            throws ProviderDrivenService.TransferObjectException {
        Map args = new HashMap();
        // The query runs twice here, once for the check and once for the merge, and the second
        // result is the one merged.
        if (getValue(queryService) != null) {
            args.putAll((Map) getValue(queryService));
        }
        // Added last, so an incoming argument overrides an injected one with the same key.
        args.putAll(arguments);
        return args;
    }
}
