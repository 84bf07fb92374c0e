/*
 * Calls the remote service through UCPAdapter.ClientInterface and wraps each returned XML string
 * in ParameterData or UserInformation, which parse it in their constructors. Every call creates a
 * new ClientInterface and passes the timeout fixed at construction. The domain ID is sent only
 * with parameter-data lookups. Sign-in and sign-out swallow their exceptions, while lookups
 * propagate parse and I/O failures to the caller.
 */
package com.belritro.silverlake.ain;

import UCPAdapter.ClientInterface;

import com.belritro.silverlake.ain.response.ParameterData;
import com.belritro.silverlake.ain.response.UserInformation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AccessItNowService implements IAccessItNow {

  private int timeout;
  private String domainId;
  
  /**
   * Integer.parseInt throws NumberFormatException for a non-numeric timeout such as "30s", so a
   * bad property fails when the service is built rather than on first use.
   */
  public AccessItNowService(String timeout, String domainId ) {
    this.domainId = domainId;
    this.timeout = Integer.parseInt(timeout);
  } 
  
  @Override
  public ParameterData getParameterData(String ticket) throws ParserConfigurationException, SAXException, IOException {
    ClientInterface adapter = new ClientInterface();
    return new ParameterData(adapter.GetParamData(timeout, domainId, ticket));
  }
  
  @Override
  public UserInformation getUserInformation(String askingUser,String userForWhomInfoRequested, String hostSession) throws ParserConfigurationException, SAXException, IOException {
    ClientInterface adapter = new ClientInterface();
    return new UserInformation(adapter.RetrieveUserInfo(timeout, askingUser, userForWhomInfoRequested, hostSession));
  }

  @Override
  public void signedIn(String userName, String hostDomainSession) {
    try {
      ClientInterface adapter = new ClientInterface();
      // The session argument is passed before the user name here, the reverse of this method's own
      // parameter order; SignOut below uses the same order.
      adapter.SignIn(timeout, hostDomainSession, userName);
    } catch(Exception e) {
      // failures are only logged
      e.printStackTrace();
    }
  }

  @Override
  public void signedOut(String userName, String hostDomainSession) {
    try {
      ClientInterface adapter = new ClientInterface();
      adapter.SignOut(timeout, hostDomainSession, userName);
    } catch(Exception e) {
      // failures are only logged
      e.printStackTrace();
    }
  }
  @Override
  public UserInformation getBulkUserInformation(Date from, Date to, String organization, String branch,
      String requestingUser, String hostSessionKey) throws ParserConfigurationException, SAXException, IOException {
    ClientInterface adapter = new ClientInterface();
    // The formatter is local to the call, so it is never shared between threads, which matters
    // because SimpleDateFormat is not thread-safe. Dates go out as a four-digit year and two-digit
    // month and day with no separators.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    return new UserInformation(adapter.RetrieveBulkUserInfo(timeout, requestingUser, dateFormat.format(from), dateFormat.format(to), organization, branch, hostSessionKey));
  }
}
