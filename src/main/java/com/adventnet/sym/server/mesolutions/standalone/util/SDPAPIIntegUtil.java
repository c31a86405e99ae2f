/*
 * Looks up a logged-on user's details on the integrated help desk server and returns them as a
 * Map. Depending on integration mode, MSP status and server build number, it either calls the v3
 * users API through the SDP request object with the stored authentication key, or builds a Details
 * XML document with a loginname and an optional domainname parameter. It sends that document as a
 * GET_ALL operation and converts the response into a status map.
 */
package com.adventnet.sym.server.mesolutions.standalone.util;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.factory.SDPAPIIntegInterface;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPAPIIntegUtil implements SDPAPIIntegInterface, SdpRequestConstants{

  @Override
  public Map getLoggedOnUserInfoMapFromSDP(String userName, String domainName) throws Exception {
    // The build number must be numeric; Integer.valueOf throws NumberFormatException otherwise.
    int sdpBuild = Integer.valueOf(SolutionUtil.getInstance().getSDPBuildNumber());
    boolean sdpenabled = SolutionUtil.getInstance().isIntegrationMode();
    boolean aeenabled = SolutionUtil.getInstance().isAEIntegrationMode();
    boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    // && binds tighter than ||. So the v3 API is used for non-MSP HelpDesk from build 11000,
    // non-MSP AssetExplorer from build 6600, or MSP from SDP_MSP_V3_COMPATIBLE_BUILD. For example,
    // a non-MSP HelpDesk on build 10500 takes the XML path.
    if (sdpenabled && !isMSP && sdpBuild >= 11000 || aeenabled && !isMSP && sdpBuild >= 6600 || isMSP && sdpBuild >= SDP_MSP_V3_COMPATIBLE_BUILD) 
    {
      String authenticationKey = "";
      String apiurl = "/api/v3/users";
      // HelpDesk takes precedence when both modes are on. In MSP mode with neither mode enabled,
      // the key stays empty.
      if (sdpenabled)
      {
        authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
      }
      else if (aeenabled)
      {
        authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
      }
      // On this path the user and domain names are passed as received; escaping is applied only
      // for the XML request.
      Map responseMap = SdpFactoryProvider.getSdpRequestObj().getSDPRequesterDetailsV3(domainName, userName, authenticationKey, apiurl);
      return responseMap;
    } else {
      // The value is XML-escaped first, then URL-encoded. For example, "a&b" becomes "a&amp;b",
      // then "a%26amp%3Bb".
      userName = StringEscapeUtils.escapeXml(userName);
      userName = URLEncoder.encode(userName, "UTF-8");
      domainName = StringEscapeUtils.escapeXml(domainName);
      domainName = URLEncoder.encode(domainName, "UTF-8");
      DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
      Document doc = builder.newDocument();
      Element details = doc.createElement("Details");
      doc.appendChild(details);
      Element parameter = doc.createElement("parameter");
      Element name = doc.createElement("name");
      name.setTextContent("loginname");
      parameter.appendChild(name);
      Element vlaue = doc.createElement("value");
      vlaue.setTextContent(userName);
      parameter.appendChild(vlaue);
      details.appendChild(parameter);

      // The domainname parameter is added only for a non-empty domain, so the request may carry
      // just loginname.
      if ((domainName != null) && (domainName.length() > 0)) {
        parameter = doc.createElement("parameter");
        name = doc.createElement("name");
        name.setTextContent("domainname");
        parameter.appendChild(name);
        vlaue = doc.createElement("value");
        vlaue.setTextContent(domainName);
        parameter.appendChild(vlaue);
        details.appendChild(parameter);
      }
      String ressponseString = SDPAPIIntegrationUtil.getInstance().getResponseStringFromSDP(doc,"GET_ALL");
      Map responseMap = SDPAPIIntegrationUtil.getInstance().retrieveStatusFromResponseMap(ressponseString);
      // When the server cannot be reached the response string is the marker SDPNotReached, which
      // is copied into the map under the message key.
      if(ressponseString.equalsIgnoreCase("SDPNotReached"))
      {
        responseMap.put("message", "SDPNotReached");
      }
      return responseMap;
    }
  }
}
