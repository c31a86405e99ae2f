/*
 * Builds XML API requests for a help desk server's requester endpoint, sends them, and reads the
 * XML replies. Small DOM builders create an API root, criteria, parameter, new-value, CI type and
 * ownership elements that callers assemble into a Document. getResponseStringFromSDP picks the
 * technician key from the HelpDesk or AssetExplorer server settings, opens a connection through
 * SDPNotificationUtil and passes it to requestSDP, which posts the key, operation name and
 * serialized document and returns the raw reply text. retrieveStatusFromResponseMap turns such a
 * reply into a map. Notes and resolutions are posted through HelpDeskFactory after the current
 * login is mapped to a help desk user name, with the text escaped according to MSP mode and server
 * build.
 */
package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.factory.IntegFactoryProvider;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps no instance state apart from the shared static logger, so every instance behaves the same.
 */
public class SDPAPIIntegrationUtil implements SdpRequestConstants {
    private static final Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Outside code gets instances only through getInstance, which makes a new object on each call;
     * this is harmless because no state is held.
     */
    private SDPAPIIntegrationUtil() {

    }

    public static SDPAPIIntegrationUtil getInstance() {
        return new SDPAPIIntegrationUtil();
    }
    
    /**
     * Maps "admin" with no domain to "administrator", then asks the help desk for that user's
     * details. A non-blank "username" in the reply that differs from the login name (ignoring
     * case) replaces it. For example, login "admin" with domain "-" becomes "administrator", and a
     * reply username of "tech1" then gives "tech1". Any exception is logged, and the name as
     * mapped so far is returned.
     */
    public String getUserNameForLoginName(String loginName, String domainName) {
		try {
			loginName = getSDPMappedUserName(loginName, domainName);

			Map responseMap = getLoggedOnUserInfoMapFromSDP(loginName, domainName);
			String userName = (String) responseMap.get("username");
			if(userName != null && userName.trim().length()!=0 && !userName.equalsIgnoreCase(loginName)) {
				loginName = userName;
			}
			logger.log(Level.INFO, " getUserNameForLoginName() UserName  : {0} and LoginName : {1} ", new Object[] {userName, loginName, domainName});
		} catch (Exception e) {
			logger.log(Level.INFO, " getUserNameForLoginName() Exception e : ", e);
		}
		return loginName;
    }

    /**
     * Delegates to the implementation supplied by IntegFactoryProvider; its exceptions reach the
     * caller unchanged.
     */
    public Map getLoggedOnUserInfoMapFromSDP(String userName, String domainName) throws Exception {
    	
    	return IntegFactoryProvider.getSDPAPIIntegUtilObject().getLoggedOnUserInfoMapFromSDP(userName, domainName);
    }

	/**
	 * Integration mode is checked before AE mode, so when both are on, the HelpDesk key is used.
	 * When neither is on, the key and URL stay empty strings and the request is still built and
	 * sent.
	 */
	public String getResponseStringFromSDP(Document doc, String operationName) throws Exception {
		String authenticationKey = "";
		String apiurl = "";
		boolean aeenabled = SolutionUtil.getInstance().isAEIntegrationMode();
		boolean sdpenabled = SolutionUtil.getInstance().isIntegrationMode();
		if (sdpenabled) {
			authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
			apiurl = "/sdpapi/requester";
		} else if (aeenabled) {
			authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
			apiurl = "/sdpapi/requester";
		}
		logger.log(Level.INFO, " getLoggedInUserDetailsFromSDP() URL to post data : " + apiurl);
		String contentType = null;

		URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true, true);
		String responsefromSdp = requestSDP(conn, doc, authenticationKey, operationName);
		
		return responsefromSdp;
	}

	/**
	 * Reads the first status and message text, and only for a status of "success" (any case)
	 * collects each parameter under each Details element as name to value. A name that repeats
	 * overwrites its earlier value. Any exception is logged and the map filled so far is returned:
	 * a null or unparsable response gives an empty map, and a reply without a message element
	 * gives a map holding only "status".
	 */
	public static Map retrieveStatusFromResponseMap(String response) {
		Map responseMap = new HashMap();
		try {

			Document doc = SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(response)));
			Element statusElement = (Element) doc.getElementsByTagName("status").item(0);
			String statusValue = statusElement.getChildNodes().item(0).getNodeValue();
			responseMap.put("status", statusValue);

			Element messageElement = (Element) doc.getElementsByTagName("message").item(0);
			String messageValue = messageElement.getChildNodes().item(0).getNodeValue();
			responseMap.put("message", messageValue);

			if (statusValue.equalsIgnoreCase("success")) {

				NodeList detailsList = doc.getElementsByTagName("Details");
				if (detailsList != null && detailsList.getLength() > 0) {
					for (int j = 0; j < detailsList.getLength(); j++) {
						Element detailEle = (Element) detailsList.item(j);
						NodeList paramList = detailEle.getElementsByTagName("parameter");
						if (paramList != null && paramList.getLength() > 0) {

							for (int i = 0; i < paramList.getLength(); i++) {
								Element ele = (Element) paramList.item(i);
								Element workOrderElement = (Element) ele.getElementsByTagName("name").item(0);
								String workOrderName = workOrderElement.getChildNodes().item(0).getNodeValue();
								// A value element with no text child is skipped, so that name is
								// left out of the map and does not map to null.
								if (ele.getElementsByTagName("value") != null
										&& ele.getElementsByTagName("value").item(0).getChildNodes().item(0) != null) {
									String workOrderValue = ele.getElementsByTagName("value").item(0).getChildNodes()
											.item(0).getNodeValue();
									responseMap.put(workOrderName, workOrderValue);
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "responseFromSdp Exception  : ", e);
		}

		return responseMap;

	}

	/**
	 * The stored key is decoded first, then the body is built as
	 * "TECHNICIAN_KEY=<key>&OPERATION_NAME=<op>", with the serialized document appended when one
	 * is given. The body is written as UTF-8, and the reply lines are joined without line
	 * separators. A ConnectException gives the sentinel "SDPNotReached". Any other exception is
	 * logged, and whatever was read so far is returned, possibly an empty string.
	 */
	public static String requestSDP(URLConnection conn, Document doc, String authenticationKey, String operationName) {
		String params = "";
		String urlParams = "";
		String line = "";
		StringBuffer strbuff = new StringBuffer();
		OutputStreamWriter osw = null;
		BufferedReader rd = null;
		try {
			authenticationKey = Encoder.convertFromBase(authenticationKey);
			if (authenticationKey != null && operationName != null) {
				params = "TECHNICIAN_KEY=" + authenticationKey.trim() + "&" + "OPERATION_NAME" + "="
						+ operationName.trim();
				// only the last parameter is logged, so the technician key stays out of the log
				urlParams = params.substring(params.lastIndexOf("&"));
				logger.log(Level.INFO, "Request send to SDP-" + operationName + " : " + urlParams);
			}
			if (doc != null) {
				StringWriter strWrite = new StringWriter();
				Source src = new DOMSource(doc);
				Transformer trans = XMLUtils.getTransformerInstance();
				Result res = new StreamResult(strWrite);
				trans.transform(src, res);
				// The document is appended only when both the key and the operation name are
				// present. MSP servers take it under "data", and others take it under
				// "INPUT_DATA".
				if (authenticationKey != null && operationName != null && strWrite.toString() != null) {
					if (CustomerInfoUtil.getInstance().isMSP()) {
						params += "&" + "data" + "=" + strWrite.toString().trim();
					} else {
						params = params + "&" + "INPUT_DATA" + "=" + strWrite.toString().trim();
					}
				}
			}
			if (params != null) {
				// Takes the last parameter again so the log shows the payload. For
				// "TECHNICIAN_KEY=k&OPERATION_NAME=GET&INPUT_DATA=<API/>" it logs
				// "&INPUT_DATA=<API/>", and without a document it logs "&OPERATION_NAME=GET".
				urlParams = params.substring(params.lastIndexOf("&"));
			}
			logger.log(Level.INFO, "Request send to SDP-" + operationName + " : " + urlParams);
			osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			osw.write(params);
			osw.flush();
			// The reply is read only after the whole body has been written and flushed, because
			// the request goes out once the input stream is opened.
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = rd.readLine()) != null) {
				strbuff.append(line);
			}
			// These closes cover the normal path; the quiet closes in finally also release the
			// streams when an exception stops the method earlier.
			osw.close();
			rd.close();
		} catch (ConnectException cex) {
			// Callers can compare the result with this string to tell an unreachable server from
			// an empty reply; the finally block still closes any opened stream.
			return "SDPNotReached";
		} catch (Exception e) {
			logger.log(Level.WARNING, "requestSDP Exception ", e);
		} finally {
			IOUtils.closeQuietly(osw);
			IOUtils.closeQuietly(rd);
		}
		return strbuff.toString();
	}

    /**
     * Only "admin" (any case) with a null or "-" domain is changed. "admin" with domain "corp" and
     * any other name pass through unchanged, and a null login name is returned as null.
     */
    public String getSDPMappedUserName(String loginName, String domainName) {
        if ((domainName == null || domainName.equalsIgnoreCase("-")) && loginName != null
                && (loginName.equalsIgnoreCase("admin"))) {
                loginName = "administrator";
        }
        return loginName;

    }

	/**
	 * MSP servers and non-MSP builds below 11112 get the text escaped and then encoded. Other
	 * cases, including an unknown build, get it raw. If a lookup fails, nothing is posted and
	 * null is returned.
	 */
	public String addNotesToSDp(String requestID, String sbf) {
		// The login and domain come from the current auth context and are mapped through
		// getUserNameForLoginName, which itself queries the help desk. The technician name is
		// always encoded, and the note is always marked public.
		Properties propRequest = new Properties();
		try {
			String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			String domaiName = ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
			userName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName(userName, domaiName);
			propRequest.setProperty("technician", SolutionUtil.getInstance().encodeParameter(userName));
			propRequest.setProperty("isPublic", "true");
			Long sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			// This reduces to "MSP, or a known build below 11112". A non-MSP server at build 11000
			// gets escaped and encoded text, while build 11112 or a null build gets the raw text.
			if ((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP)) {
				propRequest.setProperty("notesText", SolutionUtil.getInstance()
						.encodeParameter(escapeSpecialChars(sbf.toString())));
			} else {
				propRequest.setProperty("notesText", sbf);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// This call sits outside the try block, so its exceptions reach the caller, while lookup
		// failures above return null.
		String responseText = HelpDeskFactory.getRequestObject().addNotes(propRequest, requestID);
		return responseText;
	}

	/**
	 * Follows the same steps as addNotesToSDp but sets "resolutiontext", adds no isPublic flag and
	 * posts through addResolution. The text is escaped and encoded on MSP servers or on a known
	 * build below 11112; otherwise it is sent raw, and a lookup failure returns null without
	 * posting.
	 */
	public String addResolutionToSDp(String requestID, String sbf) {
		Properties propRequest = new Properties();

		try {
			String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			String domaiName = ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
			userName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName(userName, domaiName);
			propRequest.setProperty("technician", SolutionUtil.getInstance().encodeParameter(userName));
			Long sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if ((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP)) {
				propRequest.setProperty("resolutiontext", SolutionUtil.getInstance()
						.encodeParameter(escapeSpecialChars(sbf.toString())));
			} else {
				propRequest.setProperty("resolutiontext", sbf);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String responseText = HelpDeskFactory.getRequestObject().addResolution(propRequest, requestID);
		return responseText;
	}

	/**
	 * Replaces ampersand, angle brackets, double quote and backslash with entities and drops form
	 * feeds; single quotes are left as they are. For example, say "hi"\ becomes say
	 * &#34;hi&#34;&#92;. A null value is returned as null.
	 */
	public String escapeSpecialChars(String value) {
		if (value != null) {
			// "&" must be replaced first so the entities added afterwards are not escaped again:
			// "a<b" gives "a&lt;b", not "a&amp;lt;b".
			value = value.replace("&", "&amp;");
			value = value.replace("<", "&lt;");
			value = value.replace(">", "&gt;");
			value = value.replace("\"", "&#34;");
			value = value.replace("\\", "&#92;");
			value = value.replace("\f", "");
		}
		return value;
	}

	/**
	 * Attaches the API root (version 1.0) directly to the document, so it must be called on a
	 * document with no root element yet, because DOM rejects a second document element. The other
	 * builders return detached elements that the caller appends under this root.
	 */
	public Element createAPIElement(Document doc) {
		Element apiElement = doc.createElement("API");
		Attr versionAttr = doc.createAttribute("version");
		versionAttr.setValue("1.0");
		apiElement.setAttributeNode(versionAttr);
		doc.appendChild(apiElement);

		return apiElement;
	}

	/**
	 * Builds criterias/criteria/parameter matching "CI Name" IS assetName, for the non-MSP lookup
	 * of a single asset.
	 */
	public Element createCriteriaElement(Document doc, String assetName) {
		Element criterias = doc.createElement("criterias");

		Element criteria = doc.createElement("criteria");
		criterias.appendChild(criteria);
		Element parameter = doc.createElement("parameter");
		criteria.appendChild(parameter);
		Element nameEle = doc.createElement("name");
		nameEle.setTextContent("CI Name");
		Attr attr = doc.createAttribute("compOperator");
		attr.setValue("IS");
		nameEle.setAttributeNode(attr);
		parameter.appendChild(nameEle);
		Element valueEle = doc.createElement("value");
		valueEle.setTextContent(assetName);
		parameter.appendChild(valueEle);

		return criterias;
	}

	/**
	 * The name carries compOperator="IS", so the parameter expresses an equality match on
	 * paramName.
	 */
	public Element createParameterElement(Document doc, String paramName, String paramValue) {
		Element parameterEle = doc.createElement("parameter");
		Element paramNameEle = doc.createElement("name");
		paramNameEle.setTextContent(paramName);
		Attr attr = doc.createAttribute("compOperator");
		attr.setValue("IS");
		paramNameEle.setAttributeNode(attr);
		parameterEle.appendChild(paramNameEle);
		Element paramValEle = doc.createElement("value");
		paramValEle.setTextContent(paramValue);
		parameterEle.appendChild(paramValEle);

		return parameterEle;
	}

	/**
	 * Joins the CI Name, Account and Site parameters, in that order, with an AND reloperator
	 * between each pair. Two separate reloperator elements are created because a DOM node has a
	 * single parent, and appending one node twice would only move it.
	 */
	public Element createCriteriaMSPElement(Document doc, String assetName, String customerName,
			String branchOfficeName) {

		Element criterias = doc.createElement("criterias");
		Element criteria = doc.createElement("criteria");
		Element firstRelOperator = doc.createElement("reloperator");
		firstRelOperator.setTextContent("AND");
		Element secondRelOperator = doc.createElement("reloperator");
		secondRelOperator.setTextContent("AND");
		Element assetEle = createParameterElement(doc, "CI Name", assetName);
		criteria.appendChild(assetEle);
		criteria.appendChild(firstRelOperator);
		Element customerEle = createParameterElement(doc, "Account", customerName);
		criteria.appendChild(customerEle);
		criteria.appendChild(secondRelOperator);
		Element branchOEle = createParameterElement(doc, "Site", branchOfficeName);
		criteria.appendChild(branchOEle);
		criterias.appendChild(criteria);

		return criterias;
	}

	/**
	 * Builds newvalue/record/parameter setting "Asset State" to assetStatus; unlike the criteria
	 * parameters, its name has no compOperator.
	 */
	public Element createNewValueElement(Document doc, String assetStatus) {
		Element newvalue = doc.createElement("newvalue");
		Element record = doc.createElement("record");
		newvalue.appendChild(record);
		Element parameter1 = doc.createElement("parameter");
		record.appendChild(parameter1);
		Element nameEle = doc.createElement("name");
		nameEle.setTextContent("Asset State");
		parameter1.appendChild(nameEle);
		Element valueEle = doc.createElement("value");
		valueEle.setTextContent(assetStatus);
		parameter1.appendChild(valueEle);

		return newvalue;
	}

	/**
	 * Wraps the CI type name as citype/name; the element is returned detached.
	 */
	public Element createCITypeElement(Document doc, String ciType) {
		Element citype = doc.createElement("citype");
		Element name = doc.createElement("name");
		name.setTextContent(ciType);
		citype.appendChild(name);

		return citype;
	}

	/**
	 * Reads userName and domainName from the map. The record always sets "Asset State" to "In
	 * use", and MSP mode adds Account and Site from customerName and branchOfficeName. It then
	 * assigns ownership through a multi-valued parameter, naming the user "Login Name" on MSP and
	 * "User" otherwise. domainName is written only on MSP, as a "Domain Name" parameter.
	 */
	public Element createNewOwnerValueElement(Document doc, HashMap userMappinghshMap) {
		// MSP mode is read once, so all three MSP branches below agree within one call.
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String userName = (String) userMappinghshMap.get("userName");
		String domainName = (String) userMappinghshMap.get("domainName");
		Element newvalue = doc.createElement("newvalue");
		Element record = doc.createElement("record");
		newvalue.appendChild(record);
		Element parameter1 = doc.createElement("parameter");
		record.appendChild(parameter1);
		Element assetStateEle = doc.createElement("name");
		assetStateEle.setTextContent("Asset State");
		parameter1.appendChild(assetStateEle);
		Element assetStateValueEle = doc.createElement("value");
		assetStateValueEle.setTextContent("In use");
		parameter1.appendChild(assetStateValueEle);
		if (isMSP) {
			String customerName = (String) userMappinghshMap.get("customerName");
			String branch = (String) userMappinghshMap.get("branchOfficeName");
			Element parameter2 = doc.createElement("parameter");
			record.appendChild(parameter2);
			Element accountNameEle = doc.createElement("name");
			accountNameEle.setTextContent("Account");
			parameter2.appendChild(accountNameEle);
			Element accountValueEle = doc.createElement("value");
			accountValueEle.setTextContent(customerName);
			parameter2.appendChild(accountValueEle);

			Element parameter3 = doc.createElement("parameter");
			record.appendChild(parameter3);
			Element siteNameEle = doc.createElement("name");
			siteNameEle.setTextContent("Site");
			parameter3.appendChild(siteNameEle);
			Element siteValueEle = doc.createElement("value");
			siteValueEle.setTextContent(branch);
			parameter3.appendChild(siteValueEle);
		}

		// Appended after the plain parameters, so the ownership block comes last in the record.
		Element multiValuedParam = doc.createElement("multi-valued-parameter");
		Attr name = doc.createAttribute("name");
		name.setValue("Assign Ownership");
		multiValuedParam.setAttributeNode(name);
		record.appendChild(multiValuedParam);
		Element userRecord = doc.createElement("record");
		multiValuedParam.appendChild(userRecord);
		Element userParameter = doc.createElement("parameter");
		userRecord.appendChild(userParameter);
		Element user = doc.createElement("name");
		if (isMSP) {
			user.setTextContent("Login Name");
		} else {
			user.setTextContent("User");
		}
		userParameter.appendChild(user);
		Element uservalue = doc.createElement("value");
		uservalue.setTextContent(userName);
		userParameter.appendChild(uservalue);
		if (isMSP) {
			Element domainParamter = doc.createElement("parameter");
			userRecord.appendChild(domainParamter);
			Element domain = doc.createElement("name");
			domain.setTextContent("Domain Name");
			domainParamter.appendChild(domain);
			Element domainValue = doc.createElement("value");
			domainValue.setTextContent(domainName);
			domainParamter.appendChild(domainValue);
		}

		return newvalue;
	}
    
}
