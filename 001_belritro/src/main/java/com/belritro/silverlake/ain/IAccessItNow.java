/*
 * Defines the contract that both the live and mock services implement. Lookups return parsed
 * response objects and may throw XML parse or I/O errors, while sign-in and sign-out notifications
 * declare no checked exceptions. AccessItNowAdapterFactory decides which implementation callers
 * receive.
 */
package com.belritro.silverlake.ain;

import com.belritro.silverlake.ain.response.ParameterData;
import com.belritro.silverlake.ain.response.UserInformation;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface IAccessItNow {

  ParameterData getParameterData(String ticket) throws ParserConfigurationException, SAXException, IOException;

  UserInformation getUserInformation(String askingUser, String userForWhomInfoRequested, String hostSession) throws ParserConfigurationException, SAXException, IOException;

  void signedIn(String userName, String hostDomainSession);

  void signedOut(String userName, String hostDomainSession);

  UserInformation getBulkUserInformation(Date from, Date to, String organization, String branch, String requestingUser, String hostSessionKey)
      throws ParserConfigurationException, SAXException, IOException;

}
