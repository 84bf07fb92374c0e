/*
 * Authenticates single sign-on tickets against an AccessItNow service and builds sessions that
 * carry the remote host domain session id. getAuthenticatedUser validates the ticket, then takes
 * access rights either from local role tables or from the remote access control list matched
 * against local rows, and in the remote case may add a missing local user by sending an event.
 * acknowledgeLogin, logoff and getBulkUserInformation expect a session produced by
 * getAuthenticatedUser, because they cast to it and reuse its host domain session id. Each call
 * builds a fresh adapter from the current properties.
 */
package com.belritro.services.business.sso;

import com.belritro.deployment.rmi.EventServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.services.business.login.AbstractSingleSignOn;
import com.belritro.services.business.login.DefaultSingleSignOnSession;
import com.belritro.services.business.login.ISingleSignOnImplementation;
import com.belritro.services.business.login.SingleSignOnCommunicationException;
import com.belritro.services.system.dataaccess.IReadWriteDataProvider;
import com.belritro.services.system.lookup.LookupManager;
import com.belritro.silverlake.ain.AccessItNowAdapterFactory;
import com.belritro.silverlake.ain.IAccessItNow;
import com.belritro.silverlake.ain.response.ParameterData;
import com.belritro.silverlake.ain.response.UserInformation;
import com.belritro.util.ArrayUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SilverLakeAccessItNowSingleSignOn extends AbstractSingleSignOn {

    /**
     * Adds the host domain session id from the ticket's parameter data, which later remote calls
     * (sign-in, sign-out, user and bulk lookups) must pass back.
     */
    class SilverLakeAccessItNowSingleSignOnSession extends DefaultSingleSignOnSession {

        private final String hostDomainSession;

        public SilverLakeAccessItNowSingleSignOnSession(String userName, long roleId, Map<Long, String> accessRights, String hostDomainSession) {
            super(userName, roleId, accessRights);
            this.hostDomainSession = hostDomainSession;
        }

        public String getHostDomainSession() {
            return hostDomainSession;
        }
    }

    /**
     * Only the exact value "true" for "accessitnow.mock" selects the mock adapter; a missing
     * property or any other value, such as "TRUE", selects the SilverLake adapter.
     */
    private IAccessItNow getImplementationDelegate() {
        Properties properties = getProperties();
        if (properties.getProperty("accessitnow.mock", "false").equals("true")) {
            return 
                AccessItNowAdapterFactory.build("Mock",
				        properties);            
        } 
        return 
            AccessItNowAdapterFactory.build("SilverLake",
                                            properties);
    }

    // Access rights come from the local database unless "accessitnow.acl" is set to "remote"
    private boolean isLocalAccessRightsOnly() {
        String value = getProperties().getProperty("accessitnow.acl", "local");
        // The match is exact and case sensitive, so "Remote" or any other value keeps the local
        // mode.
        if (value.equals("remote")) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the ticket's parameter data, then follows one of two paths chosen by the
     * "accessitnow.acl" property. The local path needs a known local role, and the remote path
     * builds rights from the remote list and may create the local user. XML, IO and SQL failures
     * are rethrown as SingleSignOnCommunicationException.
     */
    public ISingleSignOnImplementation.ISingleSignOnSession getAuthenticatedUser(String ticket, IReadWriteDataProvider loginDataProvider) throws SingleSignOnCommunicationException {
        IAccessItNow accessItNow = getImplementationDelegate();
        try {
            ParameterData parameterData = accessItNow.getParameterData(ticket);
            if (!parameterData.isSuccessfulRequest()) {
                // The message joins the remote error code and message, for example "42: expired".
                throw new SingleSignOnCommunicationException(parameterData.getErrorCode() + ": "
                        + parameterData.getErrorMessage());
            }
            if (isLocalAccessRightsOnly()) {
                String name = parameterData.getUserName();
                Long roleId = getLocalRoleForUser(name);
                if (roleId != null) {
                    String dsi = parameterData.getDomainSessionId();
                    Map<Long, String> acl = getLocalAccessRightsForRole(roleId);
                    return new SilverLakeAccessItNowSingleSignOnSession(parameterData.getUserName(), roleId, acl, dsi);
                } else {
                    // A user with no local role gets null rather than an exception, so the caller
                    // must treat null as a refused login.
                    return null;
                }
            } else {
                // Keeps only local access rights whose DESCRIPTION appears in the remote list.
                // With a remote list {"A","B"} and local rows (1,"A") and (2,"C"), the map becomes
                // {1="A"}.
                String[] acl = parameterData.getAccessControlList();
                Iterator<Map<String, Object>> query = getAccessRightsFromLocalDatabase(loginDataProvider);
                Map<Long, String> accessRights = new HashMap<Long, String>();
                while (query.hasNext()) {
                    Map<String, Object> m = query.next();
                    String code = (String) m.get("DESCRIPTION");
                    if (ArrayUtil.indexOf(code, acl) > -1) {
                        accessRights.put((Long) m.get("ID"), code);
                    }
                }
                // The remote path has no local role, so the session carries role id -1.
                SilverLakeAccessItNowSingleSignOnSession session = new SilverLakeAccessItNowSingleSignOnSession(parameterData.getUserName(), -1, accessRights,
                                parameterData.getDomainSessionId());
                // The local user lookup uses only the user name, and a missing user is created
                // before the session is returned.
                Map<String, Object> userDatabaseData = getUserFromLocalDatabase(loginDataProvider, parameterData);
                if (userDatabaseData == null) {
                    tryToCreateUser(session, accessItNow);
                }
                return session;
            }
        } catch (ParserConfigurationException e) {
            throw new SingleSignOnCommunicationException(e);
        } catch (SAXException e) {
            throw new SingleSignOnCommunicationException(e);
        } catch (IOException e) {
            throw new SingleSignOnCommunicationException(e);
        } catch (SQLException e) {
            throw new SingleSignOnCommunicationException(e);
        }
    }

    /**
     * Fetches the user's details with the name as both user arguments, then asks the business
     * EventService to add the first returned user locally. A failed lookup or a failed event
     * throws, which aborts the login in getAuthenticatedUser.
     */
    private void tryToCreateUser(SilverLakeAccessItNowSingleSignOnSession session, IAccessItNow accessItNow) throws ParserConfigurationException,
            SAXException,
            IOException,
            SingleSignOnCommunicationException {
        String userName = session.getUserName();
        UserInformation userInformation = accessItNow.getUserInformation(userName, userName, session.getHostDomainSession());
        // A failed user lookup stops the login with the remote error code and message.
        if (!userInformation.isSuccessfulRequest()) {
            throw new SingleSignOnCommunicationException(userInformation.getErrorCode() + ": " + userInformation.getErrorMessage());
        }
        LookupManager instance = LookupManager.getInstance();
        Object service = instance.getLookupItem(LookupManager.BUSINESS, "EventService");
        TransferObject eventResult = ((EventServiceIntf) service).sendEvent("sso.addLocalUser", userInformation.getFirstUser());
        if (eventResult.isFailed()) {
            throw new SingleSignOnCommunicationException(eventResult.getMessage());
        }
    }

    private Map<String, Object> getUserFromLocalDatabase(IReadWriteDataProvider loginDataProvider, ParameterData parameterData) throws SQLException {
        // The unchecked cast assumes the "getUser" query returns a map of columns, or null when no
        // row matches.
        return (Map<String, Object>) loginDataProvider.queryObject("getUser", parameterData.getUserName());
    }

    private Iterator<Map<String, Object>> getAccessRightsFromLocalDatabase(IReadWriteDataProvider loginDataProvider) throws SQLException {
        // Lists every access right row with no filter; callers read the "ID" and "DESCRIPTION"
        // columns.
        return loginDataProvider.query(IReadWriteDataProvider.LIST_RESULTS, "getAllAccessRights", null);
    }

    public void acknowledgeLogin(ISingleSignOnImplementation.ISingleSignOnSession s) {
        // Throws ClassCastException unless the session came from getAuthenticatedUser.
        SilverLakeAccessItNowSingleSignOnSession ssoSession = (SilverLakeAccessItNowSingleSignOnSession) s;
        getImplementationDelegate().signedIn(ssoSession.getUserName(), ssoSession.getHostDomainSession());
    }

    public void logoff(String userName, Object s) throws SingleSignOnCommunicationException {
        SilverLakeAccessItNowSingleSignOnSession ssoSession = (SilverLakeAccessItNowSingleSignOnSession) s;
        // Signs out the user name stored in the session together with its host domain session id.
        getImplementationDelegate().signedOut(ssoSession.getUserName(), ssoSession.getHostDomainSession());
    }

    /**
     * Passes the filters and the session's host domain session id to the remote bulk lookup. It
     * returns the remote user list on success and otherwise throws with the error code and
     * message.
     */
    public List<Map<String, Object>> getBulkUserInformation(Date from, Date to, String organization, String branch, String user, Object s)
            throws SingleSignOnCommunicationException,
            ParserConfigurationException,
            SAXException,
            IOException {
        SilverLakeAccessItNowSingleSignOnSession ssoSession = (SilverLakeAccessItNowSingleSignOnSession) s;
        UserInformation userInformation = getImplementationDelegate().getBulkUserInformation(from, to, organization, branch, user,
                ssoSession.getHostDomainSession());
        if (userInformation.isSuccessfulRequest()) {
            return userInformation.getUsers();
        } else {
            throw new SingleSignOnCommunicationException(userInformation.getErrorCode() + ": " + userInformation.getErrorMessage());
        }
    }
}
