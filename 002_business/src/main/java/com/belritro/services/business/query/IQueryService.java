package com.belritro.services.business.query;

import com.belritro.descriptor.business.TransferObject;

import java.util.Map;

/**
 * The host's query service: the bean of the result is the List of row maps.
 */
public interface IQueryService {

    /**
     * query is the query's name, arguments its named parameters.
     */
    TransferObject getQueryList(String query, Map arguments);
}
