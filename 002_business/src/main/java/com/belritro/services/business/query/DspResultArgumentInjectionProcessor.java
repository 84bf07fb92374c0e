package com.belritro.services.business.query;

import com.belritro.services.business.ProviderDrivenService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This processor takes one argument, ARGUMENT_QUERY, as the name of the query
 * to execute, with the incoming arguments, to retrieve arguments for
 * injection. The first row of its result, a map, is merged into the arguments
 * passed to the DSP transaction, with the incoming arguments taking precedence.
 */
public class DspResultArgumentInjectionProcessor extends
        DspResultQueryProcessor {
    private static final String ARGUMENT_QUERY = "ARGUMENT_QUERY";
    private String argumentQuery;
    private Object resultValue;

    @Override
    protected void configureDspProcessor() {
        this.argumentQuery = getRequiredProperty(ARGUMENT_QUERY);
    }

    /**
     * Unlike the list variant, the argument query gets the incoming arguments, so it can depend on
     * the request.
     */
    private Object getValue(Map arguments,IQueryService queryService) {
        if (queryService == null) {
            throw new RuntimeException(
                    "Unable to load query service to refresh cache for "
                            + getQueryName());
        }
        List result = (List) queryService.getQueryList(argumentQuery,
                arguments).getBeanHolder();
        // A null or empty result means nothing is injected, not an error.
        if (result == null || result.size() == 0) {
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
        // The query runs once and its first row is reused for the merge.
        Object values = getValue(arguments, queryService);
        if (values != null) {
            args.putAll((Map) values);
        }
        // Added last, so an incoming argument overrides an injected one with the same key.
        args.putAll(arguments);
        return args;
    }
}
