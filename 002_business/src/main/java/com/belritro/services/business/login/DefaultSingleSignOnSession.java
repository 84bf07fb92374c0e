/*
 * Keeps a signed-on user's name, role id and access rights (id to description) exactly as given to
 * the constructor; the map is held by reference, so later changes to it show through the getter.
 */
package com.belritro.services.business.login;

import java.util.Map;

public class DefaultSingleSignOnSession implements ISingleSignOnImplementation.ISingleSignOnSession {

    private final String userName;
    private final long roleId;
    private final Map<Long, String> accessRights;

    public DefaultSingleSignOnSession(String userName, long roleId, Map<Long, String> accessRights) {
        this.userName = userName;
        this.roleId = roleId;
        this.accessRights = accessRights;
    }

    public String getUserName() {
        return userName;
    }

    public long getRoleId() {
        return roleId;
    }

    public Map<Long, String> getAccessRights() {
        return accessRights;
    }
}
