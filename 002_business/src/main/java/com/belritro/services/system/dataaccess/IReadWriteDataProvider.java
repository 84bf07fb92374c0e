package com.belritro.services.system.dataaccess;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * The platform's data access, handed in by the host: named statements with one parameter.
 */
public interface IReadWriteDataProvider {

    /**
     * Result type passed to query to get an iterator of row maps.
     */
    int LIST_RESULTS = 1;

    Object queryObject(String statement, Object parameter) throws SQLException;

    Iterator query(int resultType, String statement, Object parameter) throws SQLException;
}
