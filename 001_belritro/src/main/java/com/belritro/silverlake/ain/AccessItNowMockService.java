/*
 * Stands in for the live service by returning canned XML from AccessItNowMockServiceText. That XML
 * is parsed through the same ParameterData and UserInformation classes, so callers get real parsed
 * objects without any remote call. Sign-in and sign-out do nothing.
 */
package com.belritro.silverlake.ain;

import com.belritro.silverlake.ain.impl.AccessItNowMockServiceText;
import com.belritro.silverlake.ain.response.ParameterData;
import com.belritro.silverlake.ain.response.UserInformation;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AccessItNowMockService implements IAccessItNow {

    public ParameterData getParameterData(String ticket) throws ParserConfigurationException, SAXException,
	IOException {
	// Only the text before the first colon becomes the user ID, e.g. ticket "abc:123" yields UID
	// abc, and a ticket without a colon is used whole.
	return new ParameterData(AccessItNowMockServiceText.getParameterDetailsOk(ticket.split(":")[0]));
    }

    public UserInformation getUserInformation(String askingUser, String userForWhomInfoRequested, String hostSession)
	throws ParserConfigurationException, SAXException, IOException {
	return new UserInformation(AccessItNowMockServiceText.getUserDetailsOk(userForWhomInfoRequested));
    }

    public void signedIn(String userName, String hostDomainSession) {
    }

    public void signedOut(String userName, String hostDomainSession) {
    }

    public UserInformation getBulkUserInformation(Date from, Date to, String organization, String branch,
	String requestingUser, String hostSessionKey) throws ParserConfigurationException, SAXException, IOException {
	// All date, organization and branch filters are ignored; the result is the single canned user,
	// with requestingUser as its user ID.
	return getUserInformation(requestingUser, requestingUser, hostSessionKey);
    }
}
