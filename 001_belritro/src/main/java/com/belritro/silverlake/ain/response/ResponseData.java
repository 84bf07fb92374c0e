/*
 * Base class for parsed service responses. A subclass constructor hands the XML string to
 * parseResponse, which builds a DOM, reads STATUS, ERRCODE and ERRMSG from the UCPHDR header and,
 * only when STATUS equals "1", asks the subclass to turn the body into a map. Subclasses share the
 * tag-renaming helper marshallData(Element, Map) and the tag/key pairs declared here. Status
 * fields and data are set during parsing and afterwards only read.
 */
package com.belritro.silverlake.ain.response;

import com.belritro.util.xml.DOMDocumentUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ResponseData {

  public final static String ACCESS_CONTROL_LIST = "ACCESS_CONTROL_LIST"; // from parameter data
  public final static String USER_ID = "USER_ID";
  public final static String DOMAIN_SESSION_ID = "DOMAIN_SESSION_ID"; // from parameter data
  /**
   * Each pair is {response tag, key in the data map}, and subclasses combine these pairs into
   * their own tag tables.
   */
  public final static String[] USER_ID_MAP = new String[] { "UID", USER_ID };
  public final static String[] BRANCH_CODE_MAP = new String[] { "BID", "BRANCH_CODE" };
  public final static String[] DISPLAY_NAME_MAP = new String[] { "UNM", "DISPLAY_NAME" };
  public final static String[] AD_LOGIN_ID_MAP = new String[] { "ALI", "AD_LOGIN_ID" };
  public final static String[] LAST_NAME_MAP = new String[] { "ULN", "LAST_NAME" };
  public final static String[] USER_FIRST_NAME_MAP = new String[] { "UFN", "FIRST_NAME" };
  public final static String[] USER_GROUP_ID_MAP = new String[] { "UGI", "USER_GROUP_ID" };
  public final static String[] EMAIL_MAP = new String[] { "EML", "PRIMARY_EMAIL" };
  public final static String[] HOST_ID_MAP = new String[] { "HID", "HOST_USER_ID" };
  public final static String[] STAFF_ID_MAP = new String[] { "SID", "STAFF_ID" };
  public final static String[] ORGANISATION_ID_MAP = new String[] { "OID", "ORGANISATION_ID" };

  // codes used in the AIN response head / body sections 
  private static String AIN_HEADER = "UCPHDR";
  private static String AIN_BODY = "UCPBD";
  private static String AIN_STATUS = "STATUS";
  private static String AIN_ERROR_CODE = "ERRCODE";
  private static String AIN_ERROR_MESSAGE = "ERRMSG";
  // define any custom return values from AIN interface
  private static String AIN_SUCCESS_CODE = "1";
  
  //codes used in the SilverLake API interface
  private static String KL_STATUS = "STATUS";
  /**
   * Together with KL_STATUS, these are the keys statusData returns, which differ from the
   * response's own ERRCODE and ERRMSG tag names.
   */
  private static String KL_ERROR_CODE = "ERROR_CODE";
  private static String KL_ERROR_MESSAGE  = "ERROR_MESSAGE";
  
  // don't store the document, it is only really needed within the method that it was generated in
  private String statusCode, errorCode, errorMessage;
  private Map<String, Object> data;

  /**
   * Later rows overwrite earlier ones that share a tag, and the returned map rejects modification.
   */
  protected static Map<String, String> buildTagMap(String[][] mapping) {
    Map<String, String> tagMapping = new HashMap<String, String>();
    for(int i=0; i < mapping.length;i++) {
      tagMapping.put(mapping[i][0], mapping[i][1]);
    }
    return Collections.unmodifiableMap(tagMapping);
  } 
  
  /**
   * The header must be parsed first because isSuccessfulRequest reads statusCode. On failure data
   * stays null, so getData and the subclass accessors built on it have nothing to read.
   */
  protected void parseResponse(String xml) throws ParserConfigurationException, SAXException, IOException {
    Document document = buildDocument(xml);
    parseHeader(document);
    if(isSuccessfulRequest()) {
      data = marshallData(document);
    }
  }
  
  /**
   * Throws until parseHeader has set statusCode. The comparison is exact on the stored text, so "
   * 1" with a leading space counts as failure.
   */
  public boolean isSuccessfulRequest() {
    if(statusCode == null) {
      throw new IllegalStateException("Document content not yet parsed, request status is not determined");
    }
    return statusCode.equals(AIN_SUCCESS_CODE);
  }
  
  protected abstract Map<String, Object> marshallData(Document document);
  
  /**
   * Each direct child element becomes one entry keyed by its mapped name, e.g. <UID>x</UID> gives
   * USER_ID=x and an unmapped <XYZ> gives __XYZ. A repeated tag keeps the last value, and a null
   * body gives an empty map.
   */
  protected Map<String, Object> marshallData(Element body, Map<String, String> tagMap) {
    Map<String, Object> data = new HashMap<String, Object>();
    if(body != null) {
      Element[] childElements = DOMDocumentUtil.getChildElements(body);
      for(int i=0; i <childElements.length;i++) {
        Element e = childElements[i];
        String tagName = e.getTagName();
        String mapTo = tagMap.get(tagName);
        String value = DOMDocumentUtil.getNodeChildText(e);
        // unknown tags are kept under a prefixed key
        if(mapTo == null) mapTo = "__" + tagName;
        data.put(mapTo, value);
      }
    }
    return data;
  }
  
  private Document buildDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // responses come from an external service, so no DTDs or external entities
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    // With the feature set above, any response containing a DOCTYPE fails with SAXException. A
    // parser that does not support the feature makes setFeature throw ParserConfigurationException
    // instead.
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Parsing from a StringReader means characters are already decoded, so an encoding named in
    // the XML declaration does not change how they are read.
    return builder.parse(new InputSource(new StringReader(xml)));
  }
  
  /**
   * Returns a new map on each call. After a successful response only STATUS is non-null, because
   * parseHeader returns before reading the error fields.
   */
  public Map<String, String> statusData(){
	Map<String, String> m = new HashMap<String, String>();
	m.put(KL_STATUS, statusCode);
	m.put(KL_ERROR_CODE, errorCode);
	m.put(KL_ERROR_MESSAGE, errorMessage);
	return m;
  }

  protected void parseHeader(Document doc) {
	  Element header = getHeader(doc);
	  Element statusElement = DOMDocumentUtil.getFirstChildElementWithName(AIN_STATUS, header);
	  statusCode = DOMDocumentUtil.getNodeChildText(statusElement);
	  if(isSuccessfulRequest())
		  return;
	  Element code = DOMDocumentUtil.getFirstChildElementWithName(AIN_ERROR_CODE, header);
	  errorCode = DOMDocumentUtil.getNodeChildText(code);
	  Element m = DOMDocumentUtil.getFirstChildElementWithName(AIN_ERROR_MESSAGE, header);
	  errorMessage = DOMDocumentUtil.getNodeChildText(m);
  }
  
  /**
   * Looks only at direct children of the root element, unlike getBody, which searches the whole
   * document.
   */
  private Element getHeader(Document doc) {
	return DOMDocumentUtil.getFirstChildElementWithName(AIN_HEADER, doc.getDocumentElement());
  }
  
  protected Element getBody(Document doc) {
	  // Takes the first UCPBD at any depth; item(0) is null when none exists, which the shared
	  // marshallData treats as an empty body.
	  return (Element) doc.getElementsByTagName(AIN_BODY).item(0);
  }
  
  public Map<String, Object> getData() {
    return data;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
  
  public String getErrorCode() {
    return errorCode;
  }
}
