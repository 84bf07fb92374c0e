/*
 * Answers named statements from in-memory data. queryObject serves only "getUser", building a
 * fresh row of USER_NAME and ROLE_ID. query serves "getAccessRightsForRole", filtered by role, and
 * "getAllAccessRights", unfiltered. Any other name throws SQLException. The rows query returns are
 * the stored maps themselves, so a caller that changes them changes the data.
 */
package com.belritro.example;

import com.belritro.services.system.dataaccess.IReadWriteDataProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The platform's login data, kept in memory: users with their role, and access rights of roles,
 * answering the statements the sign-on plug-in runs.
 */
public class InMemoryDataProvider implements IReadWriteDataProvider {

    private final Map<String, Long> userRoles = new HashMap<String, Long>();
    private final List<Map<String, Object>> accessRights = new ArrayList<Map<String, Object>>();

    public void addUser(String userName, long roleId) {
        userRoles.put(userName, roleId);
    }

    /**
     * The id and role are stored as boxed Long, which query relies on when it compares ROLE_ID
     * with the parameter through equals.
     */
    public void addAccessRight(long id, String description, long roleId) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("ID", id);
        row.put("DESCRIPTION", description);
        row.put("ROLE_ID", roleId);
        accessRights.add(row);
    }

    public Object queryObject(String statement, Object parameter) throws SQLException {
        if (!"getUser".equals(statement)) {
            throw new SQLException("Unknown statement " + statement);
        }
        // An unknown user gives null rather than an exception; AbstractSingleSignOn turns that
        // into a null role.
        if (!userRoles.containsKey(parameter)) {
            return null;
        }
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("USER_NAME", parameter);
        user.put("ROLE_ID", userRoles.get(parameter));
        return user;
    }

    /**
     * resultType is not consulted; each call returns an iterator over a new list.
     */
    public Iterator query(int resultType, String statement, Object parameter) throws SQLException {
        boolean all = "getAllAccessRights".equals(statement);
        if (!all && !"getAccessRightsForRole".equals(statement)) {
            throw new SQLException("Unknown statement " + statement);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> right : accessRights) {
            // Long.equals is false for any non-Long, so an Integer 1 matches nothing and a null
            // parameter matches nothing without throwing; for getAllAccessRights the parameter is
            // ignored.
            if (all || right.get("ROLE_ID").equals(parameter)) {
                rows.add(right);
            }
        }
        return rows.iterator();
    }
}
