package com.belritro.services.business.login;

import com.belritro.services.system.dataaccess.IReadWriteDataProvider;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Base of single sign-on plug-ins: keeps the server properties and reads local roles and access
 * rights through the platform's data provider.
 */
public abstract class AbstractSingleSignOn implements ISingleSignOnImplementation {

    private Properties properties;
    private IReadWriteDataProvider localData;

    /**
     * The host's call, before any login.
     */
    public void configure(Properties serverProperties, IReadWriteDataProvider localData) {
        this.properties = serverProperties;
        this.localData = localData;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * ROLE_ID of the user's "getUser" row, null when the user is unknown.
     */
    protected Long getLocalRoleForUser(String userName) throws SQLException {
        Map user = (Map) localData.queryObject("getUser", userName);
        if (user == null || user.get("ROLE_ID") == null) {
            return null;
        }
        return ((Number) user.get("ROLE_ID")).longValue();
    }

    /**
     * ID to DESCRIPTION of the role's "getAccessRightsForRole" rows.
     */
    protected Map<Long, String> getLocalAccessRightsForRole(Long roleId) throws SQLException {
        Map<Long, String> rights = new HashMap<Long, String>();
        Iterator rows = localData.query(IReadWriteDataProvider.LIST_RESULTS, "getAccessRightsForRole", roleId);
        while (rows.hasNext()) {
            Map row = (Map) rows.next();
            rights.put(((Number) row.get("ID")).longValue(), (String) row.get("DESCRIPTION"));
        }
        return rights;
    }
}
