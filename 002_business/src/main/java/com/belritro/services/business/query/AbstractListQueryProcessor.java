package com.belritro.services.business.query;

import com.belritro.services.business.ProviderDrivenService;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the processors the host runs around a query: configured once with the query's name and
 * properties, then asked to prepare the arguments and to process the result rows.
 */
public abstract class AbstractListQueryProcessor {

    private String queryName;
    private Map properties;

    /**
     * The host's call: keeps the name and properties, then lets the processor configure itself.
     */
    public void configure(String queryName, Map properties) {
        // Name and properties are stored before configureProcessor. That lets subclasses call
        // getRequiredProperty from it, so a missing property is refused at configure time.
        this.queryName = queryName;
        this.properties = properties;
        configureProcessor();
    }

    /**
     * Does nothing by default. Override it to read properties once, not per query.
     */
    protected void configureProcessor() {
    }

    public String getProperty(String name) {
        // Values of any type come back as strings. Having no properties map gives null, just like
        // a missing key.
        Object value = properties == null ? null : properties.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Throws IllegalArgumentException naming the query and the property when it is absent.
     */
    public String getRequiredProperty(String name) {
        String value = getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("Query " + queryName + " requires the property " + name);
        }
        return value;
    }

    public String getQueryName() {
        return queryName;
    }

    protected Log getLog() {
        // Logs under the concrete subclass, not this base class.
        return LogFactory.getLog(getClass());
    }

    public abstract Map preprocessArguments(Map arguments, IQueryService queryService) throws ProviderDrivenService.TransferObjectException;

    public abstract List postProcessResults(Map arguments, List result, IQueryService queryService) throws ProviderDrivenService.TransferObjectException;
}
