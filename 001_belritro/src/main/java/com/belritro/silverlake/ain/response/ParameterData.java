/*
 * Parses the parameter-data response returned for a ticket. The body's tags are renamed to
 * readable keys through a fixed tag table, and accessors then read the user ID, access control
 * list and domain session ID from the result. Parsing happens in the constructor via the inherited
 * parseResponse.
 */
package com.belritro.silverlake.ain.response;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ParameterData extends ResponseData {
  
  /**
   * Declared before TAG_MAP, so it is already set when TAG_MAP's static initializer runs. Rows
   * shared with UserInformation come from ResponseData constants.
   */
  private static String[][] AIN_CODE = { 
    { "SRC"   , "AIN_IDENTIFIER" },
    USER_ID_MAP,
    { "WID"   , "CLIENT_COMPUTER_NAME" },
    BRANCH_CODE_MAP,
    { "DID"   , "DOMAIN_ID" },
    { "CIP"   , "CLIENT_IP_ADDRESS" },
    { "LAN"   , "LANGUAGE" },
    { "THM"   , "THEME" },
    { "ACL"   , ACCESS_CONTROL_LIST },
    { "DSI"   , DOMAIN_SESSION_ID }, 
    AD_LOGIN_ID_MAP, 
    DISPLAY_NAME_MAP,
    USER_FIRST_NAME_MAP,
    LAST_NAME_MAP, 
    USER_GROUP_ID_MAP, 
    EMAIL_MAP,
    ORGANISATION_ID_MAP, 
    { "VSO"   , "VISITOR_SIGN_ON" },
    { "SOO"   , "SIGN_ON_BANK_CODE" },
    { "SOB"   , "SIGN_ON_BRANCH_CODE" },
    HOST_ID_MAP,    
    STAFF_ID_MAP, 
    };
    // build this only once rather than every time we call
    private static final Map<String, String> TAG_MAP = buildTagMap(AIN_CODE);
    
    public ParameterData(String xml) throws ParserConfigurationException, SAXException, IOException {
      parseResponse(xml);
    }
    
    @Override
    protected Map<String, Object> marshallData(Document document) {
      return marshallData(getBody(document), TAG_MAP);
    }

    public String getUserName() {
      return (String)getData().get(ResponseData.USER_ID);
    }
    
    /**
     * This is valid only after a successful response, since data is filled only then. For example,
     * "Security Settings;A;B;C" yields four entries.
     */
    public String[] getAccessControlList() {
      // split on semicolon
      return ((String)getData().get(ResponseData.ACCESS_CONTROL_LIST)).split(";");
    }
    
    public String getDomainSessionId() {
      return (String) getData().get(ResponseData.DOMAIN_SESSION_ID);
    }
}
