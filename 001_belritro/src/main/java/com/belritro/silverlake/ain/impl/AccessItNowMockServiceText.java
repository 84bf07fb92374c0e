/*
 * Holds canned response XML for the mock service, each template with one %s slot for the user ID
 * that String.format fills in. The login template feeds ParameterData, and the user-details
 * template, with one UCPUSR element inside UCPUSRS, feeds UserInformation.
 */
package com.belritro.silverlake.ain.impl;

public class AccessItNowMockServiceText {

  private final static String MOCK_ACL = "Security Settings;A;B;C";
  /**
   * STATUS 1 marks success, so ResponseData goes on to parse the body. The ACL value splits into
   * four entries: "Security Settings", "A", "B" and "C". Unlike the other templates it has no XML
   * declaration, which is optional.
   */
  private static String OK_LOGIN_XML = 
      "<UCPResp>\r\n" + 
      "  <UCPHDR>\r\n" + 
      "<STATUS>1</STATUS>\r\n" + 
      "    <ERRCODE></ERRCODE>\r\n" + 
      "    <ERRMSG></ERRMSG>\r\n" + 
      "  </UCPHDR>\r\n" + 
      "  <UCPBD>\r\n" + 
      "    <SRC>UCP</SRC>\r\n" + 
      "    <UID>%s</UID>\r\n" + 
      "    <WID>N10493</WID>\r\n" + 
      "    <BID>80100</BID>\r\n" + 
      "    <DID>ICMS</DID>\r\n" + 
      "    <CIP>192.168.1.13</CIP>\r\n" + 
      "    <LAN>EN</LAN>\r\n" + 
      "    <THM>Blue</THM>\r\n" + 
      "    <ACL>Security Settings;A;B;C</ACL>\r\n" + 
      "    <DSI>E0CfoAleTy9lDL8PmqLlY76jg3kas3G5DPe3</DSI>\r\n" + 
      "    <ALI>BR80100002@company.example</ALI>\r\n" + 
      "    <UNM>Test User 01</UNM>\r\n" + 
      "    <UFN>Test</UFN>\r\n" + 
      "    <ULN>User 01</ULN>\r\n" + 
      "    <UGI>TellerGrp</UGI>\r\n" + 
      "    <EML>BR80100002@mail.example</EML>\r\n" + 
      "<OID>01</OID>\r\n" + 
      "    <VSO>N</VSO>\r\n" + 
      "    <SOO>80100</SOO>\r\n" + 
      "    <SOB>80100</SOB>\r\n" + 
      "    <HID> BR80100002</HID>\r\n" + 
      "    <SID> 1234567</SID>\r\n" + 
      "  </UCPBD>\r\n" + 
      "</UCPResp>";
  
  /**
   * STATUS 0 makes isSuccessfulRequest false, so a response built from this text carries an error
   * code and message but no data map.
   */
  public static String ERROR_XML = "<?xml version='1.0' encoding='utf-8'?><UCPResp><UCPHDR><STATUS>0</STATUS><ERRCODE>800163</ERRCODE><ERRMSG>Required Data is empty</ERRMSG></UCPHDR><UCPBD><UID>testUID</UID></UCPBD></UCPResp>";
  
  /**
   * Wraps the user in UCPUSRS and UCPUSR, the nesting that UserInformation.marshallData walks. ALI
   * and EML are empty elements.
   */
  public static String USER_DETAILS_OK = 
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
      "<UCPResp>\n" + 
      "  <UCPHDR>\n" + 
      "<STATUS>1</STATUS>\n" + 
      "    <ERRCODE></ERRCODE>\n" + 
      "    <ERRMSG></ERRMSG>\n" + 
      "  </UCPHDR>\n" + 
      "  <UCPBD>\n" + 
      "    <UCPUSRS>\n" + 
      "      <UCPUSR>\n" + 
      "        <UID>%s</UID>\n" + 
      "        <HID>JORDAN</HID>\n" + 
      "        <ALI/>\n" + 
      "        <UNM>Jordan Morgan</UNM>\n" + 
      "        <UFN>Jordan</UFN>\n" + 
      "        <ULN>Morgan</ULN>\n" + 
      "        <OID>01</OID>\n" + 
      "        <BID>90000</BID>\n" + 
      "        <UGI>SuperGrp</UGI>\n" + 
      "        <IDN>111</IDN>\n" + 
      "        <GEN>M</GEN>\n" + 
      "        <EDT>20101120</EDT>\n" + 
      "        <EML/>\n" + 
      "        <STS>A</STS>\n" + 
      "        <SID>1234567</SID>\n" + 
      "      </UCPUSR>\n" + 
      "    </UCPUSRS>\n" + 
      "  </UCPBD>\n" + 
      "</UCPResp>";

  public static String getParameterDetailsOk(String ticket) {
    // The ticket is passed as a format argument, so any % characters in it are inserted literally
    // rather than read as format specifiers.
    return String.format(OK_LOGIN_XML, ticket);
  }

  public static String getUserDetailsOk(String userForWhomInfoRequested) {
    return String.format(USER_DETAILS_OK, userForWhomInfoRequested);
  }
}
