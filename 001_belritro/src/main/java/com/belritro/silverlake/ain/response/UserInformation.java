/*
 * Parses responses that list users. Each UCPUSR element inside UCPBD/UCPUSRS is converted to a map
 * through a user tag table, and the list is stored under the single data key USER_LIST. Both
 * single-user and bulk lookups return this type, and accessors read either the whole list or its
 * first entry.
 */
package com.belritro.silverlake.ain.response;

import com.belritro.util.xml.DOMDocumentUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UserInformation extends ResponseData {
  
  public static final String USER_LIST = "USER_LIST";
  
  /**
   * Declared before TAG_MAP, so the table exists when TAG_MAP's static initializer runs. User tags
   * missing from it end up under keys prefixed with two underscores.
   */
  private static String[][] AIN_CODE = { 
    HOST_ID_MAP,
    USER_ID_MAP,
    AD_LOGIN_ID_MAP, 
    DISPLAY_NAME_MAP,
    USER_FIRST_NAME_MAP,    
    LAST_NAME_MAP, 
    ORGANISATION_ID_MAP,
    BRANCH_CODE_MAP,
    USER_GROUP_ID_MAP, 
    { "IDN"   , "USER_ID_NO" },
    { "GEN"   , "GENDER" },
    { "EDT"   , "USER_EFFECTIVE_DATE" },
    EMAIL_MAP,
    { "STS"   , "USER_STATUS" },
    STAFF_ID_MAP
    };
    // build this only once rather than every time we call
    private static final Map<String, String> TAG_MAP = buildTagMap(AIN_CODE);
    
    public UserInformation(String xml) throws ParserConfigurationException, SAXException, IOException {
      parseResponse(xml);
    }
    
    @Override
    protected Map<String, Object> marshallData(Document document) {
      Element body = getBody(document);
      Element userList = DOMDocumentUtil.getFirstChildElementWithName("UCPUSRS", body);
      Element[] userElements = DOMDocumentUtil.getChildElementsWithName("UCPUSR", userList);
      List<Map<String,Object>> users = new ArrayList<Map<String,Object>>();
      // List order follows the document order of the UCPUSR elements.
      for(int i=0 ; i < userElements.length ; i++) {
        users.add(marshallData(userElements[i], TAG_MAP));
      }
      Map<String, Object> allData = new HashMap<String, Object>();
      allData.put(USER_LIST, users);
      return allData;
    }
    
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getUsers() {
      return (List<Map<String,Object>>)getData().get(USER_LIST);
    }
    
    public Map<String, Object> getFirstUser() {
      List<Map<String,Object>> users = getUsers();
      // Returns null for a missing or empty list, so callers must check the result before reading
      // fields from it.
      if(users == null || users.size() == 0)
        return null;
      return users.get(0);
    }
    
 
}
