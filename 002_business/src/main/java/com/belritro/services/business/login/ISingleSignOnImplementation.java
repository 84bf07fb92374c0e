/*
 * Defines a sign-on plug-in and its session view. getAuthenticatedUser turns a ticket into a
 * session, using the given login data provider. acknowledgeLogin takes that session, and logoff
 * and getBulkUserInformation take it back as a plain Object. Bulk lookup can also fail on XML
 * parser setup, parsing or I/O.
 */
package com.belritro.services.business.login;

import com.belritro.services.system.dataaccess.IReadWriteDataProvider;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A single sign-on plug-in, loaded and called by the platform's login.
 */
public interface ISingleSignOnImplementation {

    interface ISingleSignOnSession {
        String getUserName();

        long getRoleId();

        Map<Long, String> getAccessRights();
    }

    ISingleSignOnSession getAuthenticatedUser(String ticket, IReadWriteDataProvider loginDataProvider) throws SingleSignOnCommunicationException;

    void acknowledgeLogin(ISingleSignOnSession session);

    void logoff(String userName, Object session) throws SingleSignOnCommunicationException;

    List<Map<String, Object>> getBulkUserInformation(Date from, Date to, String organization, String branch, String user, Object session)
            throws SingleSignOnCommunicationException, ParserConfigurationException, SAXException, IOException;
}
