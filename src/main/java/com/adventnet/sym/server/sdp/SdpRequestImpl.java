/*
 * Sends help-desk tickets, worklogs, notes, resolutions, attachments and asset changes to an
 * integrated SDP or AE server. For each call it picks either the older /sdpapi form-post API or
 * the /api/v3 REST API. Most operations first read the integrated build through getSDPBuildNumber
 * and the MSP flag from CustomerInfoUtil, then compare the build with fixed thresholds to choose
 * the API. v3 calls put URL-encoded JSON into an input_data query parameter and hand the path to
 * createSDPUrlConnection, which returns the response body. Legacy calls open a connection, build
 * an XML or JSON payload and write it through requestSDP or SDPODIntegrationUtil.requestSDP. State
 * shared between calls lives in integration parameters such as INTEGRATED_SDPUSER and
 * SDP_BUILD_NUMBER, not in the object, and many operations finish by writing an access-log entry
 * through SolutionUtil.doAccessLogTicketEntries.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.adventnet.sym.server.sdp.factory.SdpRequestInterface;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.devicemanagement.framework.server.api.DCSDPRequestAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Every method reads its configuration through singletons on each call and the class declares only
 * static fields, so any instance behaves like any other.
 */
public class SdpRequestImpl implements HelpDeskRequestInterface, SdpRequestInterface, SdpRequestConstants {

	/**
	 * Key for the server settings that hold the stored technician key (property
	 * AUTHENDICATION_KEY) for ticket operations; the asset methods read "AssetExplorer" or
	 * "HelpDesk" settings by literal name instead.
	 */
	public static final String APPNAME = "HelpDesk";
	/**
	 * Logger for request and response traffic; the request URLs logged here carry the URL-encoded
	 * input_data payloads.
	 */
	public static Logger sdpLogger = Logger.getLogger("SDPLogger");
    /**
     * Separate logger used by the build-number, trial-worklog and asset paths.
     */
    private static Logger sdpIntegrationlogger = Logger.getLogger("SDPIntegrationLog");
	/**
	 * Base v3 requests path; getRequestDetails and deleteRequest append "/" and a request id to
	 * it.
	 */
	protected static final String ADD_REQ_SPD_URL = "/api/v3/requests";
	/**
	 * Legacy base path ending in a slash, so callers append a request id directly, for example
	 * "/sdpapi/request/42/notes".
	 */
	protected static final String REQ_SPD_URL = "/sdpapi/request/";
	/**
	 * Worklog endpoint used by addWorklog only when the integrated build is below 14000; newer
	 * builds post to the per-request worklogs path instead.
	 */
	protected static final String ADD_WORKLOG_SDP_URL_BELOW_14000 = "/api/v3/worklog";
	/**
	 * Workstation search endpoint that fetchSdpResId queries to map local asset names or service
	 * tags to SDP ids.
	 */
	private static final String GET_DEVICES = "/api/v3/workstations";
	private static final String ASSET_API = "/api/v3/assets";
	/**
	 * Template whose {request_id} placeholder addAttachment fills with String.replace before the
	 * v3 upload.
	 */
	protected static final String REQ_ATTCH_UPLOAD = "/api/v3/requests/{request_id}/upload";

	/**
	 * Builds a new object on every call instead of caching one; the methods that call
	 * getInstance() internally therefore never share instance state.
	 */
	public static SdpRequestImpl getInstance() {
		return new SdpRequestImpl();
	}	
	
	/**
	 * Creates a ticket and returns the raw response body, or "" when any step throws before a
	 * response arrives. v3 builds post the JSON from getJsonFormatValueForv3. Older builds send
	 * every propRequest entry through appendJSONElement as ADD_REQUEST. isNotTrial controls
	 * whether v3 failures are handed to processRequestFailErrorCodes and travels to the legacy
	 * path as IS_NOT_TRAIL. isWorkLogEnabled is passed only to the legacy path.
	 */
	@Override
	public String addRequest(Properties propRequest, String typeOfRequest,boolean isNotTrial,boolean isWorkLogEnabled) {
        String  responseFromSDP = ""; 
		try{
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	      	// The v3 test: a non-MSP build 11112 takes v3, 11111 takes the legacy path, and a null
	      	// build (unreadable setting) also falls to the legacy path for both kinds of install.
	      	if((!isMSP && sdpBuild != null && sdpBuild > 11111L) || (isMSP && sdpBuild != null && sdpBuild >= SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){ //For v3
	      		String baseURL = ADD_REQ_SPD_URL;
	      		JSONObject dataJson = getJsonFormatValueForv3(propRequest, typeOfRequest);
	      		// The JSON goes into the query string, so it is URL-encoded first; spaces become
	      		// "+" and braces become percent escapes.
	      		String encodedInput = URLEncoder.encode(dataJson.toString(),"UTF-8");
	      		baseURL = baseURL + "?input_data=" + encodedInput;
	      		sdpLogger.log(Level.INFO,"addRequest Request to SDP - {0}",baseURL);
		        responseFromSDP = createSDPUrlConnection(baseURL, "POST");
		        // Failure codes are processed only for real tickets; trial tickets created during
		        // setup skip that bookkeeping.
		        if(isNotTrial){
		        	SDPIntegrationDBUtil.getInstance().processRequestFailErrorCodes(responseFromSDP, typeOfRequest, propRequest);		           
		        }
		        sdpLogger.log(Level.INFO,"addRequest Response from SDP - {0}",responseFromSDP);
	      	} else {
	      	
	      	// The stored key is passed on here without decoding; decoding, if any, is left to the
	      	// SDPODIntegrationUtil request call.
	      	String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
	      	String apiurl = REQ_SPD_URL;
	      	sdpLogger.log(Level.INFO,"addRequest Request to SDP - {0}",apiurl);
	      	String contentType = null;
	      	// Legacy connection with input, output and data-post enabled and no explicit content
	      	// type.
	      	URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
	      	Iterator itr = propRequest.entrySet().iterator();
	      	JSONObject addRequestJSON = new JSONObject();
	      	addRequestJSON = sdpODIntegrationUtil.appendJSONElement(itr, "ADD_REQUEST");
	      	
	      	
	      	// Only alert tickets have CR and LF removed from details.DESCRIPTION. The inner try
	      	// means a payload without that key is still sent unchanged instead of aborting the
	      	// ticket.
	      	if("ADD_ALERT".equalsIgnoreCase(typeOfRequest)){
				try{
					JSONObject operationObject = addRequestJSON.getJSONObject("operation");
			   		
			      	JSONObject detailsObject = operationObject.getJSONObject("details");
			      	
			      	String description = detailsObject.getString("DESCRIPTION");
				    description = description.replaceAll("\\n","");
				    description = description.replaceAll("\\r","");
				    
			      	detailsObject.put("DESCRIPTION", description);
			      	operationObject.put("details", detailsObject);
			      	addRequestJSON.put("operation", operationObject);
				}catch(Exception e){
					sdpLogger.log(Level.WARNING,"addRequest Exception ---------- ",e);
				}
			
			}
	      	// These properties tell SDPODIntegrationUtil.requestSDP which operation this is; the
	      	// booleans travel as the strings "true" or "false".
	      	Properties addRequestProp = new Properties();
          	addRequestProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
          	addRequestProp.setProperty("OPERATION_NAME","ADD_REQUEST");
          	addRequestProp.setProperty("TYPE_OF_OPERATION",typeOfRequest);
          	addRequestProp.setProperty("IS_NOT_TRAIL",String.valueOf(isNotTrial));
          	addRequestProp.setProperty("IS_WORKLOG_ENABLED",String.valueOf(isWorkLogEnabled));	
          	responseFromSDP = sdpODIntegrationUtil.requestSDP(conn,addRequestJSON,addRequestProp);
          	}
		}catch(Exception e){
			sdpLogger.log(Level.WARNING,"addRequest Exception ---------- ",e);
		}
		return responseFromSDP;
	}

	/**
	 * Sends a caller-built payload to a caller-given v3 path with the caller's HTTP method and
	 * returns the body. Older builds get the literal text "build Incomapatible", which callers
	 * must compare against. Any failure during the call yields "".
	 */
	@Override
    public String retreiveTemplateData(String templatePayload,String method,String templateUrl) {
        String responseFromSDP = ""; 
		// The build and MSP lookups sit outside the try, so anything isMSP throws reaches the
		// caller instead of producing an empty string.
		Long sdpBuild = getSDPBuildNumber(); 
      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		try{
	      	if((!isMSP && sdpBuild != null && sdpBuild > 11111L) || (isMSP && sdpBuild != null && sdpBuild >= SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){ //For v3
			    String baseURL = templateUrl;
			    // A null payload sends the bare URL with no input_data parameter, which suits
			    // plain GET requests.
			    if(templatePayload != null){
			    	String encodedInput = URLEncoder.encode(templatePayload,"UTF-8");
			    	baseURL = baseURL + "?input_data=" + encodedInput;
			    }
			    sdpLogger.log(Level.INFO,"retreiveTemplateData Request to SDP  BASE URL : {0} METHOD : {1}",new Object[]{baseURL,method});		    	
				responseFromSDP = createSDPUrlConnection(baseURL, method);
				sdpLogger.log(Level.INFO,"retreiveTemplateData Response from SDP : {0}",responseFromSDP);
	      	} else {
	      	    responseFromSDP = "build Incomapatible";
	      	}
		}catch(Exception e){
			sdpLogger.log(Level.WARNING,"retreiveTemplateData Error ---------- ",e);
		}
		return responseFromSDP;
	}

	
	 /**
	  * GETs the fixed build_info resource from the configured server and returns its body, or null
	  * when createSDPUrlConnection failed.
	  */
	 public String getSDPBasicDetailsV3APi(String baseURL){
	      String responseFromSDP = "";
	      String sdpbaseURL = "/api/v3/app_resources/build_info";
	      responseFromSDP = getInstance().createSDPUrlConnection(sdpbaseURL, "GET");
	      return responseFromSDP;
	 }
	 
	 /**
	  * Returns response_status.status_code from build_info, for example 2000 for
	  * {"response_status":{"status_code":2000}}. It returns 0 when there is no body, the marker
	  * text is absent, or parsing fails.
	  */
	 public Long getSDPStatusV3API(String urlStr){
	    Long sdpStatus = 0L;
	    String responseFromSDP = "";
	    responseFromSDP = getInstance().getSDPBasicDetailsV3APi(urlStr);
	    try{
	    	if(responseFromSDP != null && responseFromSDP.contains("response_status")){
	    	    JSONObject responseJSON = new JSONObject(responseFromSDP);
	            JSONObject statusJSON = responseJSON.getJSONObject("response_status");
	            sdpStatus = statusJSON.getLong("status_code");
	            sdpLogger.log(Level.INFO,"getSDPStatusV3API Response from sdp : {0}",sdpStatus);
	    	} 
	    }catch(Exception e){
	    	sdpLogger.log(Level.WARNING,"getSDPStatusV3API Error ---------- ",e);
	    }
	    return sdpStatus;
	 }
	 
	 /**
	  * Fetches build_info and returns its "result" object only when status_code is 2000; every
	  * other outcome returns null. As side effects it records connectionStatus "0" on success,
	  * BUILDNO_NOT_UPDATED when result lacks build_number, and an auth error code when the status
	  * is 4000. A null baseURL returns null without any request.
	  */
	 public JSONObject getSDPResultJSONv3API(String baseURL){
		 if(baseURL != null){
		   String responseFromSDP = "";
		   responseFromSDP = getInstance().getSDPBasicDetailsV3APi(baseURL);
		   try{
			   	if(responseFromSDP != null && responseFromSDP.contains("response_status")){
				    JSONObject responseJSON = new JSONObject(responseFromSDP);
			        JSONObject statusJSON = responseJSON.getJSONObject("response_status");
			        Long sdpStatus = statusJSON.getLong("status_code");
			        // status_code comes from getLong, so a missing key throws into the catch below
			        // and the method returns null.
			        if(sdpStatus != null && sdpStatus == 2000){
				        JSONObject jsonObject = new JSONObject();
				        jsonObject = responseJSON.getJSONObject("result");
				        		try{
				        			if(jsonObject != null){
										ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus","0", "connectionModified", false);
						        		// optLong with default -1 detects a missing build_number
						        		// without an exception; a result of {"name":"x"} gives -1
						        		// and stores the BUILDNO_NOT_UPDATED code.
						        		Long sdpBuildNumber =  jsonObject.optLong("build_number",-1L);
										if(sdpBuildNumber == null || sdpBuildNumber == -1){
											ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",DCAPIErrorCodes.BUILDNO_NOT_UPDATED.toString(), "connectionModified", false);
										}
				        			}
				        		}catch(Exception ex){
				        			sdpLogger.log(Level.WARNING, "Exception occurred in getting Build number from SDP", ex);
				        		}
			        	
				        return jsonObject;
			        } else {
			        	// For 4000 only the first message's code is mapped: 401 to
			        	// INVALID_AUTH_KEY, 403 to UNAUTHORIZED_KEY. Any other code stores an
			        	// empty error code.
			        	if(sdpStatus != null && sdpStatus == 4000){
			        		String errorCode = "";
			        		JSONArray responseArray = statusJSON.getJSONArray("messages");
				            JSONObject statuscode = responseArray.getJSONObject(0);
				            int sPropertyValue = statuscode.getInt("status_code");
				            if(sPropertyValue == 401){//invalid api key
				            	errorCode = DCAPIErrorCodes.INVALID_AUTH_KEY.toString();
				             	}
				             else if(sPropertyValue == 403){//Rest api key not have sufficient privilege to access api
				           	 	errorCode = DCAPIErrorCodes.UNAUTHORIZED_KEY.toString();
				             }
				             // Failure statuses are written with the final argument true, whereas
				             // the success updates above pass false.
				             ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus",errorCode, "connectionModified", true);
			        	}
			        	sdpLogger.log(Level.INFO,"getSDPResultJSONv3API Response from sdp : {0}",sdpStatus);
			        	return null;
			        }
			    } else {
			    	return null;
			    }
		   	} catch(Exception e){
		   	  sdpLogger.log(Level.WARNING,"getSDPResultJSONv3API Error ---------- ",e);
		   	  return null;
		   	}
		 }else{
			 return null;
		 }
	 }
	 
	 /**
	  * Returns the AE build only in AE integration mode and only when SDP_BUILD_NUMBER is stored;
	  * otherwise it returns null without asking the server. A stored value above 6971, say "7100",
	  * is returned as is. A lower one, say "6900", triggers a live fetch that also rewrites the
	  * stored value. A non-numeric value makes Long.valueOf throw, and the result stays null.
	  */
	 public Long getAEBuildNumber(){
		 String aeBuildValue = null;
		 Long aeBuildNumber = null;
		 if(SolutionUtil.getInstance().isAEIntegrationMode()){
			 aeBuildValue = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
			 if(aeBuildValue!=null){
				 try{
					aeBuildNumber = Long.valueOf(aeBuildValue); 
					if(aeBuildNumber!=null && aeBuildNumber > 6971L){
						sdpIntegrationlogger.log(Level.INFO,"getAEBuildNumber Cache aeBuildNumber : {0} ",aeBuildValue);
					}else{
						aeBuildNumber = getAndUpdateBuildNumberFromAE();
					}
				 }catch(Exception exp){
					sdpIntegrationlogger.log(Level.INFO,"getAEBuildNumber Error ---------- ",exp);
				}
			 }
		 }
		 return aeBuildNumber ;
	}
	 
     /**
      * Reads the AE base URL, fetches build_info through getSDPResultJSONv3API, stores the build
      * when it changed, and returns it as a Long. It returns null when no base URL is set or any
      * step fails.
      */
     public Long getAndUpdateBuildNumberFromAE(){
		 String aeBuildValue = null;
		 String baseURL = null;
		 Long aeBuildNumber = null;
		 try{
			 baseURL = SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
			 if(baseURL!=null){
				 JSONObject jsonObject = getInstance().getSDPResultJSONv3API(baseURL);
				 if(jsonObject != null){
					 // getLong throws when result has no build_number, which lands in the catch
					 // and leaves the return value null.
					 aeBuildValue =  String.valueOf(jsonObject.getLong("build_number"));
				 }
				 sdpIntegrationlogger.log(Level.INFO,"getAndUpdateBuildNumberFromAE RealTime aeBuildNumber : {0} ",aeBuildValue);
				 String aeBuildNumberDB = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
				 // The stored build is rewritten only when a value was fetched and it differs,
				 // compared case-insensitively, from the stored one.
				 if(aeBuildValue != null && (aeBuildNumberDB == null || (aeBuildNumberDB != null && !aeBuildNumberDB.equalsIgnoreCase(aeBuildValue))) )
				     SolutionUtil.getInstance().updateIntegrationParameter("SDP_BUILD_NUMBER", aeBuildValue);
				 // When no result came back, aeBuildValue is still null, so parseLong throws and
				 // the catch leaves aeBuildNumber null.
				 aeBuildNumber = Long.parseLong(aeBuildValue);
			 }
		 }catch(Exception exp){
			sdpIntegrationlogger.log(Level.INFO,"getAEBuildNumber Error ---------- ",exp);
		}
		 return aeBuildNumber ;
	}

	/**
	 * Parses the build string held by SolutionUtil and returns null for a missing or non-numeric
	 * value. Callers react to null according to how their test is written. Methods testing "build
	 * > threshold" (addRequest, closeRequest, retreiveTemplateData, getTechnicianNamefromSDP)
	 * treat null as old. Methods testing "build < threshold" (editRequest, deleteRequest,
	 * addWorklog, addNotes, addResolution, getRequestDetails, addWorklogForTrialTicket) take their
	 * v3 branch.
	 */
	@Override
	public Long getSDPBuildNumber(){
		Long buildno = null;
		try{
			String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
			buildno = Long.parseLong(sdpBuildNumber);
			sdpIntegrationlogger.log(Level.INFO, "getSDPBuildNumber : {0}", sdpBuildNumber);
        }catch(Exception e){
			sdpIntegrationlogger.log(Level.INFO, "getSDPBuildNumber Error");
		}
		return buildno;
	}
	

	/**
	 * Builds {"request":{...}} for the v3 add call with subject, optional description and
	 * template, account and site objects for MSP, optional notify list, and a requester object.
	 * The request key is attached only at the end, so an exception anywhere above returns an empty
	 * {}.
	 */
	public JSONObject getJsonFormatValueForv3(Properties propRequest, String typeOfRequest) {
		JSONObject jsonObject = new JSONObject();
	    try{
	    	JSONObject dataJson = new JSONObject();
	    	// org.json drops a key whose value is null, so a missing subject property leaves no
	    	// subject field rather than a null one.
	    	dataJson.put("subject",propRequest.getProperty("subject"));
	    	if(propRequest.containsKey("DESCRIPTION")){
	    		String desc = propRequest.getProperty("DESCRIPTION");
	    		// Non-alert descriptions become HTML line breaks: "a\r\nb" turns into "a\r<br>b"
	    		// and then "a <br>b". Alert descriptions keep their raw line breaks here, unlike
	    		// the legacy path.
	    		if(!"ADD_ALERT".equalsIgnoreCase(typeOfRequest)){
	    			desc = desc.replaceAll("\\n","<br>");	
	    			desc = desc.replaceAll("\\r"," ");
	    		}
	    		dataJson.put("description",desc);
	    	}
	    	JSONObject requesterJSON = new JSONObject();
	    	// Requester name lookup order: the property, then the cached INTEGRATED_SDPUSER
	    	// parameter, then a live getTechnicianNamefromSDP call (which also refreshes the
	    	// cache). The name field is left out when all three are empty.
	    	String requester = propRequest.getProperty("requester");
	    	if(requester == null || requester.isEmpty()){
	    	    requester = SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATED_SDPUSER"); //Technician name stored in the database, to avoid a call to SDP every time
		        if(requester == null || requester.isEmpty()){  
		          requester = getTechnicianNamefromSDP();
		        }
	    	}
	    	if(requester!=null && !requester.isEmpty()){
	    		requesterJSON.put("name",requester);
	    	}
	    	// A missing requesterEmail makes this put drop email_id, so requester may contain only
	    	// a name or be an empty object.
	    	requesterJSON.put("email_id",propRequest.getProperty("requesterEmail"));
	    	// Only a non-empty TEMPLATE value adds {"template":{"name":...}}; an empty or absent
	    	// value lets the server choose its default.
	    	if(propRequest.containsKey("TEMPLATE") && propRequest.getProperty("TEMPLATE") != null && propRequest.getProperty("TEMPLATE") != "" && !propRequest.getProperty("TEMPLATE").isEmpty()){
	    		JSONObject templateJson = new JSONObject();
	    		templateJson.put("name",propRequest.getProperty("TEMPLATE"));
	    		dataJson.put("template",templateJson);
	    	}
	    	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	    	// MSP tickets always carry account and site objects; when a name property is absent
	    	// the object is sent as {} because the null name is dropped.
	    	if(isMSP){
	    		String accountName = propRequest.getProperty("account");
	    		JSONObject accountJSON = new JSONObject();
	    		accountJSON.put("name",accountName);
	    		dataJson.put("account",accountJSON);
	    		
	    		String siteName = propRequest.getProperty("site");
	    		JSONObject siteJSON = new JSONObject();
	    		siteJSON.put("name",siteName);
	    		dataJson.put("site",siteJSON);
	    	}
	    	
	    	try{
	    		if(propRequest.containsKey("interestedParty")){
	    		  String emails = propRequest.getProperty("interestedParty");
	    		  String [] emailsStr = emails.split(",");
	    		  List<String> list = Arrays.asList(emailsStr);
	    		  dataJson.put("email_ids_to_notify",list);
	    		}
	    	}catch(Exception e){
	    		sdpLogger.log(Level.WARNING,"getJsonFormatValueForv3 Error - ",e);
	    	}
	    	dataJson.put("requester", requesterJSON);
	    	jsonObject.put("request", dataJson);
	    } catch(Exception e){
	    	sdpLogger.log(Level.WARNING,"getJsonFormatValueForv3 Error - ",e);
	    }
	    return jsonObject;
	}

	/**
	 * Looks up the technician that owns the configured key and returns its name, or "" on old
	 * builds, a failed call, or a non-success status. On success it also stores the name as
	 * INTEGRATED_SDPUSER so later requests can skip this lookup. The other technician fields are
	 * gathered only for the log line.
	 */
	@Override
	public String getTechnicianNamefromSDP() {
		String requester = "";
      try {
    	  Long sdpBuild = getSDPBuildNumber(); 
    	  Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	  if((!isMSP && sdpBuild != null && sdpBuild > 11111L) || (isMSP && sdpBuild != null && sdpBuild >= SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){ //For v3
    		String apiurl = "/api/v3/technicians/loggedin_user_details?";
    		sdpLogger.log(Level.INFO,"getTechnicianNamefromSDP Request to SDP : {0}", apiurl); 
            // The URL becomes ".../loggedin_user_details?&PORTALID=1", with an empty parameter
            // before the ampersand.
            apiurl = apiurl + "&"+"PORTALID=1";
            String responseFromSDP = createSDPUrlConnection(apiurl, "GET");
            if(responseFromSDP != null && responseFromSDP.contains("response_status")) {
              JSONObject responseJSON = new JSONObject(responseFromSDP);
	          JSONObject statusJSON = responseJSON.getJSONObject("response_status");
	          String sdpStatus = statusJSON.getString("status");
	          // Success is judged by the textual status field, compared case-insensitively, not by
	          // status_code.
	          if(sdpStatus!=null && sdpStatus.equalsIgnoreCase("success")){
	        	  JSONObject jsonTechObject = new JSONObject();
	        	  jsonTechObject = responseJSON.getJSONObject("technician");
	              requester = jsonTechObject.getString("name");
	              SolutionUtil.getInstance().updateIntegrationParameter("INTEGRATED_SDPUSER", requester);
	              HashMap jsoninfo = new HashMap();
	              jsoninfo.put("type",jsonTechObject.optString("type"));
	              jsoninfo.put("id",jsonTechObject.optString("id"));
	              jsoninfo.put("api_key_generated",jsonTechObject.optString("api_key_generated"));
	              jsoninfo.put("domain",jsonTechObject.optString("domain"));
	              jsoninfo.put("name",jsonTechObject.optString("name"));
	              jsoninfo.put("description",jsonTechObject.optString("description"));
	              jsoninfo.put("status",jsonTechObject.optString("status"));
	              jsoninfo.put("api_key_expireson",jsonTechObject.optString("api_key_expireson"));
	              jsoninfo.put("department",jsonTechObject.optString("department"));
	              jsoninfo.put("aaauser_id",jsonTechObject.optString("aaauser_id"));
	              jsoninfo.put("status",jsonTechObject.optString("status"));
	              jsoninfo.put("jobtitle",jsonTechObject.optString("jobtitle"));
	              jsoninfo.put("sduser_id",jsonTechObject.optString("sduser_id"));
	              jsoninfo.put("account_id",jsonTechObject.optString("account_id"));
	              jsoninfo.put("login_name",jsonTechObject.optString("login_name"));
	              jsoninfo.put("associated_roles",jsonTechObject.optString("associated_roles"));
	              sdpLogger.log(Level.INFO,"Response from SDP v3 {0}",jsoninfo);
	          }
	          sdpLogger.log(Level.INFO,"getTechnicianNamefromSDP Response status from sdp : {0}", sdpStatus);
            } else {
            	sdpLogger.log(Level.INFO,"Fail Response from SDP v3 : {0}", responseFromSDP);
            }
    	  }
      }catch(Exception e){
      sdpLogger.log(Level.WARNING,"getTechnicianNamefromSDP Error ---------- ",e);
      }
      return requester;
  }
	
	
  /**
   * Checks whether the technician behind the supplied connection details holds the SDAdmin role.
   * It uses the server, port, protocol and key from integratedAppDetails rather than stored
   * settings, so it works on values being entered. A connection failure, an SDPNotReached reply, a
   * 4000 reply with message code 401, or any status other than 2000 or 4000 throws DCAPIException
   * BAD_REQUEST, with the AE wording when installationType is "assetexplorer". A 4000 reply with
   * any other message code returns false.
   */
  public boolean isSDAdminRolefromSDP(Properties integratedAppDetails,String sdpBuildNumber) throws DCAPIException{
	  
	  boolean isSDAdmin = false;

	  String serverName=(String) integratedAppDetails.get("serverName");
	  String port=(String) integratedAppDetails.get("serverPort");
	  String protocol =(String) integratedAppDetails.get("serverProtocol");
	  String authKey=(String) integratedAppDetails.get("sdpAuthKey");
	  String installationType = (String) integratedAppDetails.get("installationType");
	  String responseFromSDP = null;
      try {
    	  // A null or non-numeric sdpBuildNumber makes Long.valueOf throw here, which the catch
    	  // turns into the connection-failure DCAPIException.
    	  Long sdpBuild = Long.valueOf(sdpBuildNumber);
    	  boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	  // An MSP install on an older build that is not "assetexplorer" skips the request
    	  // entirely. responseFromSDP then stays null and the method returns false without error.
    	  if((!isMSP) || (isMSP && sdpBuild >= SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD) || installationType.equals("assetexplorer")){ //For v3
    		HashMap response = getResponseForSDPUserDetails(serverName,port,protocol,authKey,installationType,false);
    		// getResponseForSDPUserDetails puts responseFromSDP in every map it returns, so this
    		// key is present. On any connection exception its value is "SDPNotReached".
    		responseFromSDP = response.get("responseFromSDP").toString();
    		if(responseFromSDP.equalsIgnoreCase("SDPNotReached")){
    			throw new Exception();
    		}
    	  }
	  } catch(Exception e){
		sdpLogger.log(Level.WARNING,"Exception while checking Roles for the SDP User",e);
		if(installationType.equals("assetexplorer")){
	  		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE",new Object[0]),new String[0]);
	      	}else{
	    		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection",new Object[0]),new String[0]);
	      	}
      }
      // This parsing runs outside the try, so a malformed body raises org.json's unchecked
      // JSONException to the caller instead of a DCAPIException.
      if(responseFromSDP != null && responseFromSDP.contains("response_status")){
	    	  	JSONObject responseJSON = new JSONObject(responseFromSDP);
	    	  	JSONObject statusJSON = responseJSON.getJSONObject("response_status");
	    	  	
	    	  	Long sdpStatus = statusJSON.getLong("status_code");
	            if(sdpStatus != null && sdpStatus == 2000){//success
	            	// Admin is detected by "SDAdmin" in the technician's associated_roles field.
	            	if(responseJSON.getJSONObject("technician").optString("associated_roles").contains("SDAdmin")){
	            		isSDAdmin = true;
	            	}
	            	
	            	// On success the technician's name is also stored as INTEGRATED_SDPUSER, the
	            	// same cache getJsonFormatValueForv3 reads.
	            	JSONObject jsonObject = new JSONObject();
	      	        jsonObject = responseJSON.getJSONObject("technician");
	      	        String requester = jsonObject.getString("name");
	      	        SolutionUtil.getInstance().updateIntegrationParameter("INTEGRATED_SDPUSER", requester);
	            
	            }  else{
	            		if(sdpStatus != null && sdpStatus == 4000){//failure
		            		JSONArray responseArray = statusJSON.getJSONArray("messages");
		      	            JSONObject statuscode = responseArray.getJSONObject(0);
		      	            int sPropertyValue = statuscode.getInt("status_code");
		      	            // Within a 4000 reply only message code 401 throws; for example a 403
		      	            // falls through and the method returns false.
		      	            if(sPropertyValue == 401){//invalid api key
		      	            	sdpLogger.log(Level.WARNING,"Invalid API Key while checking Roles for the SDP User");
		      	            	if(installationType.equals("assetexplorer")){
				  			  		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE",new Object[0]),new String[0]);
		      	            	}else{
		      	            		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection",new Object[0]),new String[0]);
		      	            	}
		      	             }
	            		}else{
			          		sdpLogger.log(Level.WARNING,"Exception while checking Roles for the SDP User");
			  		      	if(installationType.equals("assetexplorer")){
			  			  		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE",new Object[0]),new String[0]);
			  		      	}else{
			  		    		throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.CONNECTION_FAILURE,I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection",new Object[0]),new String[0]);
			  		      	}
	            		}
	            	
	            }
	            sdpLogger.log(Level.INFO,"isSDAdminRolefromSDP Response status from sdp : {0}", sdpStatus);
      }
	  
      return isSDAdmin;
  }

	/**
	 * Appends one child element per entry, named by the key with the value as text;
	 * {"notesText":"hi"} becomes <notesText>hi</notesText>. Order follows the iterator, which for
	 * Properties is unspecified. A key that is not a legal XML name makes createElement throw. The
	 * catch then stops the loop but keeps the elements already appended.
	 */
	public void appendElement(Iterator itr, Document doc, Element details) {
		String propKey = "";
		String propValue = "";		
		try {
			while (itr.hasNext()) {	
				Map.Entry entry = (Map.Entry) itr.next();
				propKey = entry.getKey().toString();
			    propValue = entry.getValue().toString();
			    
				Element keyElement = doc.createElement(propKey);	    
				keyElement.setTextContent(propValue);
				details.appendChild(keyElement);
			}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"appendElement Error ---------- ",e);
		}
	}
	
	public void appendElementNewVersion(Iterator itr, Document doc, Element details) {
		String propKey = "";
		String propValue = "";		
		
		try {
			while (itr.hasNext()) {	
				Map.Entry entry = (Map.Entry) itr.next();
				propKey = entry.getKey().toString();
			    propValue = entry.getValue().toString();
				Element parameterElement = doc.createElement("parameter");
				details.appendChild(parameterElement);
				Element nameElement = doc.createElement("name");	  
				
				nameElement.setTextContent(propKey);
				parameterElement.appendChild(nameElement);
				Element valueElement = doc.createElement("value");	    
				valueElement.setTextContent(propValue);
				parameterElement.appendChild(valueElement);
			}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"appendElementNewVersion Error ----------",e);
		}
	}
	
	/**
	 * Form-posts TECHNICIAN_KEY and OPERATION_NAME, plus the serialized XML document when given,
	 * and returns the response body with its lines joined without separators. It returns "" when
	 * the call failed before reading began. Headers and method come from whoever created conn.
	 */
	public String requestSDP(URLConnection conn, Document doc, Properties operationProp) {
		String params = "";
		String urlParams = "";
		String line = "";
		StringBuffer strbuff = null;
		OutputStreamWriter osw = null;
		BufferedReader rd = null;
		try {
			// String.valueOf turns a missing property into the text "null", so operationName is
			// never null here; the key is decoded from its stored form on the next line.
			String authenticationKey = String.valueOf(operationProp.getProperty("AUTHENTICATION_KEY"));
        	String operationName = String.valueOf(operationProp.getProperty("OPERATION_NAME"));
        	
        	authenticationKey=Encoder.convertFromBase(authenticationKey);
        	
        	if (authenticationKey != null && operationName != null) {
        		// Example: key "abc" and operation "ADD_NOTE" give
        		// "TECHNICIAN_KEY=abc&OPERATION_NAME=ADD_NOTE". The key is trimmed but not
        		// URL-encoded. urlParams omits the key and is used only for logging.
        		params = "TECHNICIAN_KEY" + "=" + authenticationKey.trim() + "&" +"OPERATION_NAME" + "=" + operationName.trim();
        		urlParams = "OPERATION_NAME" + "=" + operationName.trim();
        	}
        	
        	// With no document, as for VALIDATE_KEY, only the key and operation name are posted.
        	if(doc!=null){
				StringWriter strWrite = new StringWriter();
				Source src = new DOMSource(doc);
				Transformer trans = XMLUtils.getTransformerInstance();
				Result res = new StreamResult(strWrite);
				trans.transform(src, res);
				if (authenticationKey != null && operationName != null && strWrite.toString() != null) {
					String inputData = strWrite.toString().trim();
					// MSP ADD_REQUEST posts the XML under parameter "data"; every other operation
					// uses "INPUT_DATA".
					if(CustomerInfoUtil.getInstance().isMSP() && operationName.equals("ADD_REQUEST")){
						params = params + "&" +"data" + "=" + URLEncoder.encode(inputData, "UTF-8");
					}else{
						params = params + "&" +"INPUT_DATA" + "=" + URLEncoder.encode(inputData, "UTF-8");
					}
					sdpLogger.log(Level.INFO, "requestSDP Request to SDP URLPARAMS : {0} INPUTDATA : {1} ",new Object[]{urlParams,inputData});
				}
        	}
        	// The body must be written and flushed before getInputStream, because requesting the
        	// input stream completes the request and returns the server's reply.
        	osw = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
        	osw.write(params);
        	osw.flush();
        	InputStreamReader inpStream = new InputStreamReader(conn.getInputStream());
        	rd = new BufferedReader(inpStream);
        	strbuff = new StringBuffer();
        	while ((line = rd.readLine()) != null) {
        		strbuff.append(line);
        	}
        	osw.close();
        	inpStream.close();
        	rd.close();
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"requestSDP Error ----------",e);
		} finally {
			// On success the explicit closes above and these quiet closes both run; closeQuietly
			// ignores errors and nulls, which covers the exception path.
			IOUtils.closeQuietly(osw);
			IOUtils.closeQuietly(rd);
		}
		// If reading fails partway, strbuff already exists and the partial body is returned rather
		// than "".
		return strbuff != null ? strbuff.toString() : "";
	}

	/**
	 * Parses an XML reply and returns its status text, or "" on any failure. Real operations
	 * (IS_NOT_TRAIL "true") return the status; trial operations return the message text instead. A
	 * missing status or message element throws inside the try, so "" comes back and no tracking
	 * data is recorded.
	 */
	public String retrieveStatusFromResponse(String response, Properties operationProp) {
		Element statusElement = null;
		Element messageElement = null;
		Element workOrderElement = null;
		String statusValue = "";
		String messageValue = "";
		String workOrderValue = "";
		String sdpStatus = "";
		try {
			String operationName = String.valueOf(operationProp.getProperty("OPERATION_NAME"));
			String typeOfOperation = String.valueOf(operationProp.getProperty("TYPE_OF_OPERATION"));
			Boolean isNotTrial =Boolean.valueOf(operationProp.getProperty("IS_NOT_TRAIL"));
			// The reply is parsed with SecurityUtil's document builder rather than a default one.
			Document doc = SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(response)));
			statusElement = (Element) doc.getElementsByTagName("status").item(0);
			statusValue = statusElement.getChildNodes().item(0).getNodeValue();
			sdpLogger.log(Level.INFO,"retrieveStatusFromResponse Status from SDP       : {0}",statusValue);

			messageElement = (Element) doc.getElementsByTagName("message").item(0);
			messageValue = messageElement.getChildNodes().item(0).getNodeValue();
			sdpLogger.log(Level.INFO,"retrieveStatusFromResponse Message from SDP      : {0}",messageValue);
            // The work order id is read only for a successful ADD_REQUEST; for other operations it
            // stays "".
            if(operationName.equalsIgnoreCase("ADD_REQUEST") && statusValue.equalsIgnoreCase("success")) {
            	workOrderElement = (Element) doc.getElementsByTagName("workorderid").item(0);
				workOrderValue = workOrderElement.getChildNodes().item(0).getNodeValue();
				sdpLogger.log(Level.INFO,"retrieveStatusFromResponse workOrderValue from SDP       : {0}",workOrderValue);
			}
            if(isNotTrial){
            	sdpStatus =statusValue;
            }else{
            	    sdpStatus =messageValue;
            	    if(statusValue.equalsIgnoreCase("success")){
            	    	// For a trial, a successful reply is followed at once by deleteRequest on
            	    	// the returned work order id.
            	    	deleteRequest(workOrderValue);
						}
                }
            
            // Tracking data is recorded with the raw status, after the trial clean-up above.
            SDPODIntegrationUtil.getInstance().addMETrackingDataSDPDC(typeOfOperation,statusValue,isNotTrial);
           
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"retrieveStatusFromResponse Error ---------- {0}", e.getLocalizedMessage());
		}
		return sdpStatus;
	}
	
	/**
	 * Wraps SDPNotificationUtil's connection factory, casting the result to HttpURLConnection, and
	 * switches the method to PUT for MSP. The legacy edit and close paths rely on that switch.
	 */
	public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost, boolean isMSP) throws IOException
	 {
		HttpURLConnection urlconn = (HttpURLConnection)SDPNotificationUtil.getInstance().createSDPURLConnection(url, contentType, doInput, doOutput, isItForDataPost);
		if(isMSP){
			urlconn.setRequestMethod("PUT");
		}
		
		return urlconn;
		
	}	

	/**
	 * Loads SdpConnectionHandler by name on each call and delegates to it. When the class cannot
	 * be loaded or instantiated the failure is only logged and null is returned, so callers must
	 * handle a null connection.
	 */
	public URLConnection createInitialSDPUrlConnection (URL url,String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost, boolean isMSP) throws IOException
	{
		SDPConnInterface sdpConnectionClass=null;	
		try {
			sdpConnectionClass = (SDPConnInterface) Class.forName("com.adventnet.sym.server.sdpconnection.SdpConnectionHandler").newInstance();
		} catch (InstantiationException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);
		} catch (IllegalAccessException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);
		} catch (ClassNotFoundException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);		
		}
		if(sdpConnectionClass!=null)
		 {
		   return sdpConnectionClass.createSDPURLConnection(url, contentType,doInput, doOutput, isItForDataPost, isMSP);
		 }
		 else
		 {
		 	sdpLogger.log(Level.WARNING,"SdpConnection Handler class does not exists");
		 }
		
		return null;
	}

	/**
	 * Edits a ticket and returns either the raw response or a status string, depending on the path
	 * taken. Older builds post every propRequest entry as EDIT_REQUEST (PUT for MSP), write an
	 * access-log entry and return the raw body. The v3 path, which null builds also take, changes
	 * only the status. It returns "success"-style text or the first message code when the reply
	 * has response_status, and otherwise logs an access entry and returns the raw body. Any
	 * uncaught failure returns null.
	 */
	@Override
	public String editRequest(Properties propRequest, HashMap resPropMap, String requestId) {
		String sdpStatus = "";
		String responsefromSdp ="";
		try {
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			Long sdpBuild = getSDPBuildNumber();
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	      	if((!isMSP && sdpBuild != null && sdpBuild < 11112L) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
	      		String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
		    	// The legacy URL is the base path plus the id, for example "/sdpapi/request/42".
		    	String apiurl = REQ_SPD_URL + requestId;
		    	sdpLogger.log(Level.INFO,"editRequest Request to SDP : {0}",apiurl);
		    	String contentType = null;
		    	URLConnection conn =  createSDPURLConnection(apiurl, contentType, true, true,true,isMSP);
		    	Iterator itr = propRequest.entrySet().iterator();
		    	JSONObject addRequestJSON = new JSONObject();
				addRequestJSON = sdpODIntegrationUtil.appendJSONElement(itr, "EDIT_REQUEST");
				Properties addRequestProp = new Properties();
			  	addRequestProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
			  	addRequestProp.setProperty("OPERATION_NAME","EDIT_REQUEST");
			  	addRequestProp.setProperty("TYPE_OF_OPERATION","EDIT_REQUEST");	
			  	responsefromSdp = sdpODIntegrationUtil.requestSDP(conn, addRequestJSON, addRequestProp);
			  	sdpLogger.log(Level.INFO,"editRequest Response from SDP : {0}",responsefromSdp);
			  	// IS_NOT_TRAIL is set only now because just the status parsing on the next line
			  	// reads it.
			  	addRequestProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
			  	sdpStatus = sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp, addRequestProp);
			  	propRequest.setProperty("feature","EDIT_REQUEST");
			  	boolean postStaus = true;
			  	if(sdpStatus==null || !sdpStatus.equalsIgnoreCase("success")){
			  		postStaus = false;
			  	}
			  	// resPropMap must carry computerName, domainName and resourceID, the last as a
			  	// Long, because it is cast and used to look up the customer and branch.
			  	String computerName = (String)resPropMap.get("computerName");
			  	String domainName = (String)resPropMap.get("domainName");
			  	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID((Long)resPropMap.get("resourceID"));
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				Long branchID = WANHandler.getInstance().getBranchID((Long)resPropMap.get("resourceID"));					
				String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
			  	propRequest.setProperty("asset",computerName);
				propRequest.setProperty("feature","EDIT_REQUEST");
			    propRequest.setProperty("DOMAIN_NAME",domainName);
			    propRequest.setProperty("site",branchName);
			    propRequest.setProperty("account",customerName);
			  	SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest,postStaus);
			  	return responsefromSdp;
	      	} else {
	      		try {
					 String apiurl = "/api/v3/requests/" + requestId +"?";
					 sdpLogger.log(Level.INFO,"editRequest Request to SDP ; {0}",apiurl);		
					
					String status = propRequest.getProperty("status");
					JSONObject statusJSON = new JSONObject();
					// Whitespace is stripped from the status name, so "On Hold" is sent as
					// "OnHold". A missing status property throws into the inner catch, leaving
					// responsefromSdp "" so the method falls through to a failed access-log entry
					// and returns "".
					statusJSON.put("name",status.replaceAll("\\s",""));
					JSONObject editJSON = new JSONObject();
					editJSON.put("status",statusJSON);
					JSONObject requestJSON = new JSONObject();
					requestJSON.put("request",editJSON);
					String encodedInput = URLEncoder.encode(requestJSON.toString(), "UTF-8");
				    // The URL already ends in "?", so this yields
				    // ".../requests/42?input_data=%7B...%7D".
				    apiurl = apiurl + "input_data" + "=" +encodedInput;	
				    responsefromSdp = createSDPUrlConnection(apiurl, "PUT");
					sdpLogger.log(Level.INFO,"editRequest Response from SDP : {0}",responsefromSdp);
				}catch(Exception e){
					sdpLogger.log(Level.WARNING,"editRequest Error ------- ",e);
				}
	      		propRequest.setProperty("feature","EDIT_REQUEST");
	      		boolean postStaus = true;

	      		// A reply with response_status returns here without writing any access-log entry.
	      		if(responsefromSdp != null && responsefromSdp.contains("response_status")){
	      			 JSONObject responseJSON = new JSONObject(responsefromSdp);
	  		         JSONObject statusJSON = responseJSON.getJSONObject("response_status");
	  		         Long statusCode = statusJSON.getLong("status_code");
	  		         if(statusCode.longValue() == 2000){
	  		             sdpStatus = statusJSON.getString("status");	  		            
	  		         }else{
	  		           	       // On a non-2000 reply the first message's status_code becomes the
	  		           	       // result as text, for example "4001".
	  		           	       JSONArray jsonArray = new JSONArray();		
		   	                   jsonArray = statusJSON.getJSONArray("messages");
		   	                   JSONObject errorJSOn = jsonArray.getJSONObject(0);
		   	                   statusCode = errorJSOn.getLong("status_code");
		   	                   sdpStatus = statusCode.toString();
	  		         
	  		         }
	  		       sdpLogger.log(Level.INFO,"editRequest Response from sdp : {0}",sdpStatus);
	  		     return sdpStatus;
	      		}
		  		// Reached only when the reply lacked response_status, so sdpStatus is still "" and
		  		// the access log records a failure.
		  		if(sdpStatus==null || !sdpStatus.equalsIgnoreCase("success")){
			  		postStaus = false;
			  	}
	      		try{
		      		String computerName = (String)resPropMap.get("computerName");
				  	String domainName = (String)resPropMap.get("domainName");
				  	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID((Long)resPropMap.get("resourceID"));
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
					Long branchID = WANHandler.getInstance().getBranchID((Long)resPropMap.get("resourceID"));					
					String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
					propRequest.setProperty("asset",computerName);
					propRequest.setProperty("feature","EDIT_REQUEST");
				    propRequest.setProperty("DOMAIN_NAME",domainName);
				    propRequest.setProperty("site",branchName);
				    propRequest.setProperty("account",customerName);
				  	SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest,postStaus);
				  	return responsefromSdp;
	      		}catch(Exception e){
	      			sdpLogger.log(Level.WARNING,"editRequest Error -------- ",e);
	      		}
	      	}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"editRequest Error -------- ",e);
		}
		return null;
	}

	/**
	 * Closes a ticket. The v3 path PUTs to .../requests/{id}/close and returns the status text on
	 * 2000, the first message code otherwise, or null when the body lacks response_status. Older
	 * builds post CLOSE_REQUEST through SDPODIntegrationUtil, write an access-log entry and return
	 * the raw body. Any exception returns null.
	 */
	@Override
	public String closeRequest(Properties propRequest, String requestId) {
		String sdpStatus = "";
		try {
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	      	String apiurl = "";
	      	if((!isMSP && sdpBuild != null && sdpBuild > 11111L) || (isMSP && sdpBuild != null && sdpBuild >= SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){ //For v3
	      		apiurl = "/api/v3/requests/" + requestId + "/close";
	      		sdpLogger.log(Level.INFO,"closeRequest Request to SDP : {0}",apiurl);
	      		String responsefromSdp = createSDPUrlConnection(apiurl, "PUT");
	      		sdpLogger.log(Level.INFO,"closeRequest Response from SDP : {0}",responsefromSdp);
		      	if(responsefromSdp != null && responsefromSdp.contains("response_status")){
		      		 JSONObject responseJSON = new JSONObject(responsefromSdp);
		  		     JSONObject statusJSON = responseJSON.getJSONObject("response_status");
		  		     Long statusCode = statusJSON.getLong("status_code");
		  		     if(statusCode.longValue() == 2000){
		  		         sdpStatus = statusJSON.getString("status");
		  		     }else{
		  		           	       JSONArray jsonArray = new JSONArray();		
			   	                   jsonArray = statusJSON.getJSONArray("messages");
			   	                   JSONObject errorJSOn = jsonArray.getJSONObject(0);
			   	                   statusCode = errorJSOn.getLong("status_code");
			   	                   sdpStatus = statusCode.toString();
		  		         
		  		     }
		      	} else{
		      		return null;
		      	}
	      	} else {
			  	// Legacy MSP closes use the "/close" sub-path with PUT (set by the six-argument
			  	// factory); non-MSP posts to the bare request path.
			  	if(isMSP){
			  		apiurl = REQ_SPD_URL + requestId + "/close";
			  	}else{
			  		apiurl = REQ_SPD_URL + requestId ;
			  	}
		      	sdpLogger.log(Level.INFO,"closeRequest Request to SDP : {0}",apiurl);
		    	String contentType = null;
		    	URLConnection conn =  createSDPURLConnection(apiurl, contentType, true, true,true,isMSP);
		      	if(isMSP){
			  		// MSP closes need a numeric ResourceID property; a missing one makes
			  		// Long.valueOf throw and the method returns null.
			  		Long resourceID = Long.valueOf(propRequest.getProperty("ResourceID"));
					Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
					Long branchID = WANHandler.getInstance().getBranchID(resourceID);					
					String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
					propRequest.setProperty("site",branchName);
					propRequest.setProperty("account",customerName);
				}
				String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
				// The iterator is taken after site and account were set, so MSP close payloads
				// include those two entries.
				Iterator itr = propRequest.entrySet().iterator();
			    JSONObject getRequestJSON = new JSONObject();
			    getRequestJSON = sdpODIntegrationUtil.appendJSONElement(itr, "CLOSE_REQUEST");
			    Properties getRequestProp = new Properties();
			    getRequestProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
			    getRequestProp.setProperty("OPERATION_NAME","CLOSE_REQUEST");
			    getRequestProp.setProperty("TYPE_OF_OPERATION","CLOSE_REQUEST");	
			    String responsefromSdp = sdpODIntegrationUtil.requestSDP(conn,getRequestJSON,getRequestProp);
				sdpLogger.log(Level.INFO,"closeRequest Response from SDP : {0}",responsefromSdp);
				getRequestProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
				sdpStatus = sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp, getRequestProp);
				propRequest.setProperty("feature","CLOSE_REQUEST");
				boolean postStaus = true;
				if(sdpStatus==null || !sdpStatus.equalsIgnoreCase("success")){
					postStaus = false;
				}
				SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest,postStaus);
				return responsefromSdp;
	      	}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"closeRequest Error ----------",e);
			return null;
		}
		// Only the v3 branch reaches this return; the legacy branch returns its raw body earlier.
		return sdpStatus;
	}

	/**
	 * Removes a ticket and returns nothing; failures are only logged. Older builds post
	 * DELETE_REQUEST with no payload. v3 and null builds send DELETE to
	 * .../requests/{id}/move_to_trash and only log the reply. retrieveStatusFromResponse calls
	 * this to discard trial tickets.
	 */
	@Override
	public void deleteRequest(String workOrderValue) {
		try {
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	      	SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
	      	if((!isMSP && sdpBuild != null && sdpBuild < 11112L) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
		    	String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
		    	// The trailing "?" leaves room for query parameters the connection factory may
		    	// add.
		    	String apiurl = REQ_SPD_URL + workOrderValue + "?";
		    	sdpLogger.log(Level.INFO,"deleteRequest Request to SDP : {0}",apiurl);		    
		    	String contentType = null;
		    	URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
		    	Properties deleteRequestProp = new Properties();
	          	deleteRequestProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
	          	deleteRequestProp.setProperty("OPERATION_NAME","DELETE_REQUEST");
	          	deleteRequestProp.setProperty("TYPE_OF_OPERATION","DELETE_REQUEST");
	          	deleteRequestProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
	          	deleteRequestProp.setProperty("IS_WORKLOG_ENABLED",String.valueOf(false));	
				String responsefromSdp = sdpODIntegrationUtil.requestSDP(conn,null,deleteRequestProp);
				sdpLogger.log(Level.INFO,"deleteRequest Response from SDP : {0}",responsefromSdp);
				sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp, deleteRequestProp);
	      	} else {
	      		String apiurl = ADD_REQ_SPD_URL + "/" + workOrderValue + "/move_to_trash";
	      		String responsefromSdp = createSDPUrlConnection(apiurl, "DELETE");
	      		sdpLogger.log(Level.INFO,"deleteRequest Request from SDP : {0}",apiurl);
	      		sdpLogger.log(Level.INFO,"deleteRequest Response from SDP : {0}",responsefromSdp);
	      	}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"deleteRequest Error----------",e);
		}
	}

	/**
	 * Looks up a requester's display name by login name, optionally narrowed by domain, and
	 * returns a map with "username" when found. An unreachable server adds "message" =
	 * "SDPNotReached". No match returns an empty map, and any exception returns null.
	 */
	@Override
	public Map getSDPRequesterDetailsV3(String domainName, String userName, String authenticationKey, String apiURL){
		Map responseMap = new HashMap();
		try{
		    JSONObject searchJson = new JSONObject();
		    searchJson.put("field", "login_name");
		    searchJson.put("condition", "EQ");
		    searchJson.put("value",userName);
		    
		    // A domain of "-" or "" is treated as no domain; otherwise an AND child criterion on
		    // domain.name is added, giving
		    // {"field":"login_name","condition":"EQ","value":"user1","children":[{"field":"domain.name",...}]}.
		    if(domainName != null && !domainName.equalsIgnoreCase("-") && !domainName.isEmpty()){
		    	JSONObject domainJson = new JSONObject();
		    	domainJson.put("field", "domain.name");
		    	domainJson.put("condition", "EQ");
		    	domainJson.put("logical_operator", "AND");
		    	domainJson.put("value",domainName);
		    	JSONArray domainArray = new JSONArray();
		    	domainArray.put(domainJson);
		    	searchJson.put("children", domainArray);
		    }
		    
		    JSONObject critJSON = new JSONObject();
		    JSONObject listJSON = new JSONObject();
		    listJSON.put("search_criteria", searchJson);
		    JSONArray fieldArray = new JSONArray();
		    fieldArray.put("name");	    
		    critJSON.put("fields_required", fieldArray);
		    critJSON.put("list_info", listJSON);	    
		    String critString = URLEncoder.encode(critJSON.toString(),"UTF-8");
		    sdpLogger.log(Level.INFO,"getSDPRequesterDetailsV3 Url for getting login user name : {0}",apiURL);
		    sdpLogger.log(Level.INFO,"getSDPRequesterDetailsV3 Criteria for getting login user name : {0}",critString);
		    // The URL takes the form "<apiURL>?&input_data=<encoded>&PORTALID=1".
		    apiURL = apiURL + "?" +"&"+"input_data"+ "=" +critString + "&"+"PORTALID=1";		    	    
		    String responsefromSDP = getInstance().createSDPUrlConnection(apiURL, "GET");
		    sdpLogger.log(Level.INFO,"getSDPRequesterDetailsV3 Response from SDP : {0}",responsefromSDP);
		    if(responsefromSDP != null && responsefromSDP.contains("response_status")) {	    	
		    	JSONObject responseJson = new JSONObject(responsefromSDP);
		    	// This reply is read with response_status as an array; a reply where it is an
		    	// object makes getJSONArray throw, and the method returns null.
		    	JSONArray responceArray = responseJson.getJSONArray("response_status");
		    	JSONObject statusJson = responceArray.getJSONObject(0);
		    	// The cast relies on org.json parsing a small number such as 2000 as an Integer.
		    	int status_code = (Integer) statusJson.get("status_code");
		    	if(status_code == 2000){
		    		JSONArray userArray = responseJson.getJSONArray("users");
		    		// Only the first matching user is used when several share the login name.
		    		if(userArray.length() > 0){	    			
		    			JSONObject userJson = userArray.getJSONObject(0);
		    			String user = userJson.getString("name");
		    			responseMap.put("username",user);	
		    		}
		    	}		    	
		    }
		    if(responsefromSDP != null && responsefromSDP.equalsIgnoreCase("SDPNotReached")){
		    	//For product down scenario
		    	responseMap.put("message","SDPNotReached");
		    }
		} catch(Exception e){
			sdpLogger.log(Level.WARNING,"getSDPRequesterDetailsV3 Error ---------- ",e);
			return null;
		}
		return responseMap;
	}
	
	/**
	 * Delegates to SDPNotificationUtil, which resolves the configured server and returns the
	 * response body. Any exception is logged and turned into null, so callers test for null and
	 * for the "response_status" marker before parsing.
	 */
	public String createSDPUrlConnection(String baseURL, String method){
	   try{
		   return SDPNotificationUtil.getInstance().createSDPUrlConnection(baseURL,method);
	   }catch(Exception e){
		   sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);
	   }
	   return null;
	}	
	
	/**
	 * Reflectively loads SdpConnectionHandler on each call and returns its response body. The
	 * reflection failures caught here are logged and give null; other exceptions reach the caller.
	 */
	public String createInitialSDPUrlConnection (String baseURL, String method) 
	{
		try{
			SDPConnInterface sdpConnectionClass = (SDPConnInterface) Class.forName("com.adventnet.sym.server.sdpconnection.SdpConnectionHandler").newInstance();
			
			if(sdpConnectionClass!=null){
			   return sdpConnectionClass.createSDPUrlConnection(baseURL, method);
			} else{
				sdpLogger.log(Level.WARNING,"SdpConnection Handler class does not exists");
			}
	   } catch (InstantiationException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);
      } catch (IllegalAccessException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);
	  } catch (ClassNotFoundException e) {
			sdpLogger.log(Level.WARNING,"SDPUrlConnection Error ----------",e);		
	  }
      return null;
	}
	

	/**
	 * Adds a worklog and returns a status string, or null when requestId is empty or an early step
	 * throws. Older builds post ADD_WORKLOG and use the raw body as the status. The v3 path posts
	 * JSON and returns "success" or the first message code. Both paths then write an access-log
	 * entry marked as failed unless the status equals "success".
	 */
	@Override
	public String addWorklog(Properties propRequest, HashMap resPropMap, String requestId) {
		String responseFromSDP = null;
		String sdpStatus = null;
		try {
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			if((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
		    	if(requestId != null && !requestId.equals("")) {
			    	 JSONObject addWorklogJSON = new JSONObject();
					String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
					String apiurl = REQ_SPD_URL + requestId + "/worklogs";
					sdpLogger.log(Level.INFO,"addWorklog Request to SDP : {0}",apiurl);
					String contentType = null;
					URLConnection conn =  SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
					Iterator itr = propRequest.entrySet().iterator();
					addWorklogJSON = sdpODIntegrationUtil.appendJSONElement(itr, "ADD_WORKLOG");			    
					Properties addWorklogProp = new Properties();
				    addWorklogProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
				    addWorklogProp.setProperty("OPERATION_NAME","ADD_WORKLOG");
				    addWorklogProp.setProperty("TYPE_OF_OPERATION","ADD_WORKLOG");	
				    addWorklogProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));		    
				    // Here the raw body from SDPODIntegrationUtil.requestSDP is used directly as
				    // the status, so the access log shows success only when that body is exactly
				    // "success" in any case.
				    sdpStatus = sdpODIntegrationUtil.requestSDP(conn,addWorklogJSON,addWorklogProp);
				    propRequest.setProperty("feature","ADD_WORKLOG");
				    boolean postStaus = true;
				  	if(sdpStatus==null || !sdpStatus.equalsIgnoreCase("success")){
				  		postStaus = false;
				  	}
				  	// The same resPropMap keys as editRequest are required: computerName,
				  	// domainName, and a Long resourceID.
				  	String computerName = (String)resPropMap.get("computerName");
				  	String domainName = (String)resPropMap.get("domainName");
				  	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID((Long)resPropMap.get("resourceID"));
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
					Long branchID = WANHandler.getInstance().getBranchID((Long)resPropMap.get("resourceID"));					
					String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
				  	propRequest.setProperty("asset",computerName);
					propRequest.setProperty("feature","ADD_WORKLOG");
				    propRequest.setProperty("DOMAIN_NAME",domainName);
				    propRequest.setProperty("site",branchName);
				    propRequest.setProperty("account",customerName);
				  	SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest,postStaus);
				    sdpLogger.log(Level.INFO,"addWorklog Response from SDP : {0}",responseFromSDP);
			    }
		   } else {
			   if(requestId != null && !requestId.equals(""))
			    {
				    String apiurl = "";
					JSONObject worklogJSON = new JSONObject();
				    JSONObject descJSON = new JSONObject();
				    descJSON.put("description",propRequest.getProperty("DESCRIPTION")); 
				    JSONObject startTime = new JSONObject();
				    // Times default to the current time in milliseconds, read separately for start
				    // and end, so they can differ by a millisecond. A non-numeric startTime or
				    // endTime throws, and the method returns null with no access-log entry.
				    startTime.put("value",Long.parseLong(propRequest.getProperty("startTime",String.valueOf(System.currentTimeMillis()))));
				    descJSON.put("start_time",startTime);
				    JSONObject endTime = new JSONObject();
				    endTime.put("value",Long.parseLong(propRequest.getProperty("endTime",String.valueOf(System.currentTimeMillis()))));
				    descJSON.put("end_time",endTime);
				    JSONObject techJSON = new JSONObject();
				    techJSON.put("name",propRequest.getProperty("technician"));				    
				    // A build below 14000 posts to /api/v3/worklog with the request id inside the
				    // body and a technician field. Newer or null builds post to the per-request
				    // worklogs path with an owner field and a differently named
				    // non-operational-hours flag.
				    if(sdpBuild != null && sdpBuild < 14000){
				    	apiurl = apiurl + ADD_WORKLOG_SDP_URL_BELOW_14000 + "?";
				    	JSONObject requestJSON = new JSONObject();
					    requestJSON.put("id",requestId);
					    descJSON.put("request", requestJSON);			    	
				    	descJSON.put("technician", techJSON);
				    	 descJSON.put("inc_nonOperationalHours",true);
				    }else{
				    	apiurl = apiurl +  "/api/v3/requests/" + requestId + "/worklogs" + "?";
				    	descJSON.put("owner", techJSON);
				    	descJSON.put("include_nonoperational_hours",true);
				    }
				   
				    worklogJSON.put("worklog", descJSON);
				    String encodedInput = URLEncoder.encode(worklogJSON.toString(), "UTF-8");
				    apiurl = apiurl  + "input_data" + "=" + encodedInput;
				    sdpLogger.log(Level.INFO,"addWorklog Request to SDP : {0}",apiurl);
				    responseFromSDP =  createSDPUrlConnection(apiurl, "POST");
				    // Without response_status in the reply, sdpStatus stays null and the access
				    // log records a failure.
				    if(responseFromSDP != null && responseFromSDP.contains("response_status")){
					    JSONObject responseJSON = new JSONObject(responseFromSDP);
				        JSONObject statusJSON = responseJSON.getJSONObject("response_status");
				        sdpStatus = statusJSON.getString("status");
			            // Any status other than success is replaced by the first message's
			            // status_code as text.
			            if(sdpStatus!=null && !sdpStatus.equalsIgnoreCase("success")){
			            	JSONArray jsonArray = new JSONArray();		
			                jsonArray = statusJSON.getJSONArray("messages");
			                JSONObject errorJSOn = jsonArray.getJSONObject(0);
			                Long statusCode = errorJSOn.getLong("status_code");
			                sdpStatus = statusCode.toString();
			            }
			            sdpLogger.log(Level.INFO,"addWorklog Response from SDP : {0}",sdpStatus);
				    }

				    propRequest.setProperty("feature","ADD_WORKLOG");
				    boolean postStaus = true;
				    if(sdpStatus==null || !sdpStatus.equalsIgnoreCase("success")){
				  		postStaus = false;
				  	}
					String computerName = (String)resPropMap.get("computerName");
				  	String domainName = (String)resPropMap.get("domainName");
				  	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID((Long)resPropMap.get("resourceID"));
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
					Long branchID = WANHandler.getInstance().getBranchID((Long)resPropMap.get("resourceID"));					
					String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchID);
				  	propRequest.setProperty("asset",computerName);
					propRequest.setProperty("feature","ADD_WORKLOG");
				    propRequest.setProperty("DOMAIN_NAME",domainName);
				    propRequest.setProperty("site",branchName);
				    propRequest.setProperty("account",customerName);
				  	SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest,postStaus);
				    sdpLogger.log(Level.INFO,"addWorklog Response from SDP : {0}",responseFromSDP);
				    sdpLogger.log(Level.INFO,"----------------------Response from SDP-------" + responseFromSDP);
			    }
		  }
	  } catch(Exception e){
	    sdpLogger.log(Level.WARNING,"addWorklog Error ----------",e);
	  }
	  return sdpStatus;
	}
	
	

	/**
	 * Adds a note and returns a result, or null when requestId is empty, the v3 reply lacks
	 * response_status, or something throws. Older builds send an XML note through this class's
	 * requestSDP and return the raw body. v3 posts JSON and returns the status or the first
	 * message code.
	 */
	@Override
	public String addNotes(Properties notesProps, String requestId) {
		try {
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
				if(requestId != null && !requestId.equals("")) {		        	
					String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
	            	String apiurl = REQ_SPD_URL + requestId + "/notes";            	
	            	sdpLogger.log(Level.INFO,"addNotes Request to SDP : {0}",apiurl);
	            	String contentType = "application/x-www-form-urlencoded;charset=UTF-8";     
	            	URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
	            	// MSP and non-MSP documents differ only in the case of their element names, as
	            	// the markup in the comments below shows.
	            	DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
	            	Document doc = builder.newDocument();
	            	Element operation = null;
					Element details = null;
					Element worklogs = null;
					Element worklog = null;
					if(isMSP){
	            		/*<operation><details><notes><note><KEY>VALUE</KEY></note></notes></details></operation>*/ //For MSP
						operation = doc.createElement("operation");
						doc.appendChild(operation);
						details = doc.createElement("details");
						operation.appendChild(details);
						worklogs = doc.createElement("notes");
						details.appendChild(worklogs);
						worklog = doc.createElement("note");
						worklogs.appendChild(worklog);			
						Iterator itr = notesProps.entrySet().iterator();
						appendElement(itr,doc,worklog);
	             }
					else{
						/*<Operation><Details><Notes><Note><KEY>VALUE</KEY></Note></Notes></Details></Operation>*/ //For Other than MSP
						operation = doc.createElement("Operation");
		            	doc.appendChild(operation);
		            	details = doc.createElement("Details");
		            	operation.appendChild(details);
		            	worklogs = doc.createElement("Notes");
		            	details.appendChild(worklogs);
		            	worklog = doc.createElement("Note");
		            	worklogs.appendChild(worklog);			
						Iterator itr = notesProps.entrySet().iterator();
						appendElement(itr,doc,worklog);
					}
	            	
	            	Properties addNoteProp = new Properties();
	            	addNoteProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
	            	addNoteProp.setProperty("OPERATION_NAME","ADD_NOTE");
	    			addNoteProp.setProperty("TYPE_OF_OPERATION","ADD_NOTE");	
	    			addNoteProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
					// This class's requestSDP decodes the stored key itself, so the undecoded
					// settings value is passed here.
					String responsefromSdp = requestSDP(conn,doc,addNoteProp);
				  	sdpLogger.log(Level.INFO,"addNotes Response from SDP : {0}",responsefromSdp);
				  	return responsefromSdp;
				}
		  } else {
			  if(requestId != null && !requestId.equals(""))
			  {
				  String apiurl = "/api/v3/requests/" + requestId + "/notes?";
				  JSONObject notesJSON = new JSONObject();
				  String desc = "";
				  // The note text property name differs by install: "notestext" for MSP,
				  // "notesText" otherwise.
				  if(isMSP){
					  desc = notesProps.getProperty("notestext");
				  }else{
					  desc = notesProps.getProperty("notesText");
				  }
				  notesJSON.put("description",desc);
				  JSONObject dataJSON = new JSONObject();
				  
				  // The wrapper key depends on the build. Non-MSP builds 11112 through 11137 send
				  // "request_note". Non-MSP builds from 11138, null builds and every MSP build
				  // reaching this branch send "note", since older MSP builds took the legacy
				  // branch above.
				  if((!isMSP && sdpBuild != null && sdpBuild < 11138L) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)) {
					  dataJSON.put("request_note",notesJSON);	  
				  }
				  else {
					  dataJSON.put("note",notesJSON);
				  }
				  String encodedInput = URLEncoder.encode(dataJSON.toString(), "UTF-8");
				  apiurl = apiurl  + "input_data" + "=" + encodedInput;
				  sdpLogger.log(Level.INFO,"addNotes Request to SDP : {0}",apiurl);
				  String responseFromSDP =  createSDPUrlConnection(apiurl, "POST");
				  sdpLogger.log(Level.INFO,"addNotes Response from SDP : {0}",responseFromSDP);
				  if(responseFromSDP != null && responseFromSDP.contains("response_status")){
					  JSONObject responseJSON = new JSONObject(responseFromSDP);
				      JSONObject statusJSON = responseJSON.getJSONObject("response_status");
					  String sdpStatus = null;
				      Long statusCode = statusJSON.getLong("status_code");
					  if(statusCode.longValue() == 2000){
					      sdpStatus = statusJSON.getString("status");
					  } else{
						  JSONArray jsonArray = new JSONArray();		
			               jsonArray = statusJSON.getJSONArray("messages");
			               JSONObject errorJSOn = jsonArray.getJSONObject(0);
			               statusCode = errorJSOn.getLong("status_code");
			               sdpStatus = statusCode.toString();
					  }
					  // Returns "success"-style text on 2000, otherwise the first message code as
					  // text.
					  return sdpStatus;
				  } 
			  }
		  }
      } catch(Exception e){
    	  sdpLogger.log(Level.WARNING,"addNotes Error ---------",e);
      }
      return null;
	 }

	/**
	 * Adds a resolution, following the same version split and return rules as addNotes. The legacy
	 * path posts <Operation><Details><resolution> XML, and the v3 path posts
	 * {"resolution":{"content":...}} built from the resolutiontext property.
	 */
	@Override
	public String addResolution(Properties notesProps, String requestId) {
		try {
			Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
				if(requestId != null && !requestId.equals("")) {		        	
					String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
	            	String apiurl = REQ_SPD_URL + requestId + "/resolution";            	
	            	sdpLogger.log(Level.INFO,"addResolution Request to SDP : {0}",apiurl);
	            	String contentType = "application/x-www-form-urlencoded;charset=UTF-8";     
	            	URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
	            	
	            	DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
	            	Document doc = builder.newDocument();
	            	Element operation = null;
	            	Element details = null;
	            	Element resoultion = null;
	            	
	            	/*<Operation><Details><resolution><KEY>VALUE</KEY></resolution></Details></Operation>*/
	            	operation = doc.createElement("Operation");
	            	doc.appendChild(operation);
	            	details = doc.createElement("Details");
	            	operation.appendChild(details);
	            	resoultion = doc.createElement("resolution");
	            	details.appendChild(resoultion);
	            	 Iterator itr = notesProps.entrySet().iterator();
	 				appendElement(itr,doc,resoultion);
	            	
	            	Properties addResolutionProp = new Properties();
	            	addResolutionProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
	            	addResolutionProp.setProperty("OPERATION_NAME","ADD_RESOLUTION");
	            	addResolutionProp.setProperty("TYPE_OF_OPERATION","ADD_RESOLUTION");	
	            	addResolutionProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
					String responsefromSdp = requestSDP(conn,doc,addResolutionProp);
				  	sdpLogger.log(Level.INFO,"addResolution Response from SDP : {0}",responsefromSdp);
				  	return responsefromSdp;
				}
		  } else {
			  if(requestId != null && !requestId.equals(""))
			  {
				  String apiurl = "/api/v3/requests/" + requestId + "/resolutions?";
				  JSONObject dataJson = new JSONObject();
				  JSONObject contentJson = new JSONObject();
				  contentJson.put("content",notesProps.getProperty("resolutiontext"));
				  // JSONObject.put returns the same object, so this reassignment keeps dataJson
				  // unchanged apart from the new key.
				  dataJson = dataJson.put("resolution", contentJson);
				  String encodedInput = URLEncoder.encode(dataJson.toString(), "UTF-8");
				  apiurl = apiurl  + "input_data" + "=" + encodedInput;
				  sdpLogger.log(Level.INFO,"addResolution Request to SDP : {0}",apiurl);
				  String responseFromSDP =  createSDPUrlConnection(apiurl, "POST");
				  sdpLogger.log(Level.INFO,"addResolution Response from SDP : {0}",responseFromSDP);
				  if(responseFromSDP != null && responseFromSDP.contains("response_status")){
					  JSONObject responseJSON = new JSONObject(responseFromSDP);
				      JSONObject statusJSON = responseJSON.getJSONObject("response_status");
					  String sdpStatus = null;
				      Long statusCode = statusJSON.getLong("status_code");
					  if(statusCode.longValue() == 2000){
					      sdpStatus = statusJSON.getString("status");
					  } else{
						  JSONArray jsonArray = new JSONArray();		
			               jsonArray = statusJSON.getJSONArray("messages");
			               JSONObject errorJSOn = jsonArray.getJSONObject(0);
			               statusCode = errorJSOn.getLong("status_code");
			               sdpStatus = statusCode.toString();
					  }
					  return sdpStatus;
				  } 
			  }
		  }
      } catch(Exception e){
    	  sdpLogger.log(Level.WARNING,"addResoution Error - ",e);
      }
      return null;
	 }
	
   /**
    * Validates the stored key by posting VALIDATE_KEY with no payload to the legacy endpoint,
    * whatever the build, and lets SolutionUtil.getResponseStatus judge the reply. Exceptions from
    * connection creation reach the caller. requestSDP swallows its own errors and passes "" on.
    */
   @Override
   public boolean isValidAuthendicationKey(String technicianKey) throws Exception {
	   	boolean isValidKey = false;
	    String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
	    String apiurl = "/sdpapi/request";
	    String contentType = "application/x-www-form-urlencoded;charset=UTF-8";  
	    URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
		Properties validateKeyProp = new Properties();
		validateKeyProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
		validateKeyProp.setProperty("OPERATION_NAME","VALIDATE_KEY");
		validateKeyProp.setProperty("TYPE_OF_OPERATION","VALIDATE_KEY");	
		validateKeyProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
		String responsefromSdp = requestSDP(conn, null, validateKeyProp);
		sdpIntegrationlogger.log(Level.WARNING,"isValidAuthendicationKey Response from SDP : {0} ",responsefromSdp);
		isValidKey = SolutionUtil.getInstance().getResponseStatus(responsefromSdp);
		return isValidKey;
   }
   
	/**
	 * Adds a fixed sample worklog to a trial ticket and returns "success" or an error text. Older
	 * builds post workMinutes 10 and read operation.result.status through
	 * retrieveResponseForTrialWorklog. v3 posts a worklog with description "worklog" and string
	 * times "10" and "50" and returns the status or the first message text. Exceptions are printed
	 * and the last assigned status is returned.
	 */
	@Override
    public String addWorklogForTrialTicket(String workOrderValue, Properties propRequest) {
    	String sdpStatus = "";
    	try {
    		SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
    		Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			  if((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
    			Properties propReq = new Properties();
    			propReq.put("workMinutes","10");
    			String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
    			String apiurl = REQ_SPD_URL + workOrderValue +"/worklogs";
    			String contentType = null;  
    			URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
    			Iterator itr = propReq.entrySet().iterator();
    			JSONObject addWorklogJSON = sdpODIntegrationUtil.appendJSONElement(itr, "ADD_WORKLOG");
    			Properties addWorklogProp = new Properties();
    		    addWorklogProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
    		    addWorklogProp.setProperty("OPERATION_NAME","ADD_WORKLOG");
    		    addWorklogProp.setProperty("TYPE_OF_OPERATION","ADD_WORKLOG");	
    		    addWorklogProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
    		    String responsefromSdp = sdpODIntegrationUtil.requestSDP(conn, addWorklogJSON,addWorklogProp);
    		    sdpStatus = retrieveResponseForTrialWorklog(responsefromSdp);
    		    sdpIntegrationlogger.log(Level.INFO,"addWorklogForTrialTicket Response from SDP : {0}",sdpStatus);
    		 
			  } else {
				  String apiurl = "/api/v3/worklog?";
				  JSONObject worklogJSON = new JSONObject();
				  JSONObject requestJSON = new JSONObject();
				  requestJSON.put("id", workOrderValue);
				  JSONObject descJSON = new JSONObject();
				  descJSON.put("description", "worklog");
				  descJSON.put("request", requestJSON);
				  JSONObject startTime = new JSONObject();
				  startTime.put("value", "10");
				  descJSON.put("start_time", startTime);
				  JSONObject endTime = new JSONObject();
				  endTime.put("value", "50");
				  descJSON.put("end_time", endTime);
				  JSONObject techJSON = new JSONObject();
				  	// The technician name is resolved in the same order as in
				  	// getJsonFormatValueForv3: property, cached INTEGRATED_SDPUSER, then a live
				  	// lookup.
				  	String requester = propRequest.getProperty("requester");
			    	if(requester == null || requester.isEmpty()){
			    	    requester = SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATED_SDPUSER"); //Technician name stored in the database, to avoid a call to SDP every time
				        if(requester == null || requester.isEmpty()){  
				          requester = getTechnicianNamefromSDP();
				        }
			    	}
				  techJSON.put("name", requester);
				  descJSON.put("technician", techJSON);
				  worklogJSON.put("worklog", descJSON);
				  String encodedInput = URLEncoder.encode(worklogJSON.toString(), "UTF-8");
				  apiurl = apiurl  + "input_data" + "=" + encodedInput;
				  sdpIntegrationlogger.log(Level.INFO,"addWorklogForTrialTicket Request to SDP : {0}",apiurl);
				  String responseFromSDP =  createSDPUrlConnection(apiurl, "POST");
				  sdpIntegrationlogger.log(Level.INFO,"addWorklogForTrialTicket Respone from SDP : {0}", responseFromSDP);
				  if(responseFromSDP != null && responseFromSDP.contains("response_status")){
					  JSONObject responseJSON = new JSONObject(responseFromSDP);
				      JSONObject statusJSON = responseJSON.getJSONObject("response_status");
				      sdpStatus = statusJSON.getString("status");
			          if(sdpStatus!=null && !sdpStatus.equalsIgnoreCase("success")){
			        	  JSONArray jsonArray = new JSONArray();
				          jsonArray = statusJSON.getJSONArray("messages");
				    	  JSONObject errorJSOn = jsonArray.getJSONObject(0);
				    	  sdpStatus = errorJSOn.getString("message");
				    	  // A privilege message gets "to worklog" appended directly, so callers
				    	  // can tell a worklog privilege failure apart from others.
				    	  if(sdpStatus != null && sdpStatus.contains("User does not have sufficient privilege")){
				    		  sdpStatus = sdpStatus+"to worklog";
				    	  }
			          }
				  }
			  }
		} catch (Exception e) {
			// Errors go to standard error through printStackTrace rather than to the loggers.
			e.printStackTrace();
		}
		return sdpStatus;	
    }

	/**
	 * Expects {"operation":{"result":{"status":...}}}; "success" in any case maps to "success" and
	 * anything else to the fixed permission message. Missing keys or a non-JSON body throw to the
	 * caller.
	 */
	private String retrieveResponseForTrialWorklog(String responsefromSdp) throws Exception{
		JSONObject responseJSON = new JSONObject(responsefromSdp);
		JSONObject operationResponse =responseJSON.getJSONObject("operation");  
		 JSONObject resultofResponse = operationResponse.getJSONObject("result");
		 String statusValue = (String) resultofResponse.get("status");
		 String sdpStatus ="";
		 if(statusValue.equalsIgnoreCase("success"))
		 {
			 sdpStatus ="success";	 
		 }else{
			sdpStatus = "Technician does not have permission to add worklog";
		 }
		return  sdpStatus;
	}
	
	/**
	 * Uploads a file to a ticket and returns the server's status text. It returns null only when
	 * the file does not exist. A file outside the allowed directory, or any other failure, returns
	 * the current sdpStatus, which is "" unless the reply was already read.
	 */
	@Override
	public String addAttachment(String requestID,String fileName, String resourceId){
  		 String sdpStatus = "";
  		 DataOutputStream dataOutStream = null;
 	     String boundary = "---------------------------7d226f700d0";
 	     FileInputStream fileInStream = null;
 	     String contentType = null;
 	     try {
 	    	 boolean isDirExist = ApiFactory.getFileAccessAPI().isFileExists(fileName); 
		   	 if(!isDirExist){
		   		sdpLogger.log(Level.INFO,"addAttachment File Not Present: {0} Going to return null ", fileName);
		   		 return null;
		   	 }
 	    	 // The path check resolves the canonical path before any key is read or connection
 	    	 // opened, so a rejected file causes no network traffic.
 	    	 File file = new File(fileName);
		        if (hasFilePathVulnerability(file)) {
		            sdpLogger.log(Level.SEVERE, "Vulnerability has found in attached File. So API req is aborted - {0}", file.getAbsolutePath());
		            throw new Exception("Vulnerable File identified " + file.getName());
		        }
 	    	String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
         	// The decoded key is used twice on the legacy path: in the query string and in the
         	// AUTHTOKEN header.
         	authenticationKey=Encoder.convertFromBase(authenticationKey);
	     	Long sdpBuild = getSDPBuildNumber(); 
	     	String weblinkURL = "";
	     	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	     	// Examples: non-MSP 11000 uses legacy and non-MSP 12000 uses v3. MSP 12000 uses legacy
	     	// and MSP 13500 uses v3. A null build uses legacy for both kinds of install.
	     	if((sdpBuild == null || sdpBuild <= 11111L || isMSP) && !(isMSP && sdpBuild != null && sdpBuild >= 13000L)){
				weblinkURL = "/sdpapi/request/" + requestID
					     		+ "/attachment?"
					     		+ "OPERATION_NAME=ADD_ATTACHMENT&TECHNICIAN_KEY=" + authenticationKey;
			     URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(weblinkURL, contentType, true, true,
							true);
				StringBuffer strbuff = null;
				String line = "";
				
				/* Configure the connection settings */
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("AUTHTOKEN",authenticationKey);
				 // The boundary here must match the "--" boundary lines written into the body
				 // below, or the server cannot split the parts.
				 conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			     conn.setRequestProperty("Cache-Control", "no-cache");
			     conn.setRequestProperty("User-Agent", "Desktopcentral");
				/* DataOutputStream instance for writing data to the server */
				dataOutStream = new DataOutputStream(conn.getOutputStream());
				
				/* Write the multipart part headers to the stream */
				dataOutStream.writeBytes("--" + boundary + "\r\n");
				byte[] buffer = new byte[1024];
				// The part name is the full local path as given, and filename is File.toString of
				// the same path.
				dataOutStream.writeBytes("content-disposition: form-data; name=\"" + fileName + "\";filename=\"" + file + "\"\r\n");
				dataOutStream.writeBytes("content-type: application/octet-stream\r\n\r\n");
				/* Write the file contents to the stream */
				if(FileAccessUtil.isPathHasVulnerableChars(fileName)){
					// A second check on the raw name, through FileAccessUtil, runs just before the
					// file is opened.
					throw new Exception("contains vulnerability in file name");
				}
				fileInStream = new FileInputStream(fileName);
				while (true) {
					synchronized (buffer) {
						int amountRead = fileInStream.read(buffer);
							if (amountRead != -1) {
								dataOutStream.write(buffer, 0, amountRead);
							} else {
								break;
							}
					}
				}
				/*
				 * Write a final boundary followed by two dashes to the stream
				 */
				dataOutStream.writeBytes("\r\n--" + boundary + "--");
				
				// Reading the reply completes the request; until then the multipart body is only
				// buffered.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				strbuff = new StringBuffer();
				
				while ((line = rd.readLine()) != null) {
					strbuff.append(line);
				}
				rd.close();
				sdpStatus = strbuff.toString();
			} else {
				weblinkURL = REQ_ATTCH_UPLOAD;
				weblinkURL = weblinkURL.replace("{request_id}", requestID);
				sdpLogger.log(Level.INFO, "URL constructed to send Attachment to SDP - {0}. Attachment File name - {1}",
						new Object[] { weblinkURL, fileName });
				sdpStatus = sendV3AttchReq(weblinkURL, file, authenticationKey);
			}
			
           // A body without response_status is treated as the legacy XML reply and parsed with the
           // trial flag "true", so the XML status text is returned. For a body that is not XML the
           // parse fails and "" is returned.
           if(!sdpStatus.contains("response_status")){
        	   sdpLogger.log(Level.SEVERE,"Exception when calling attachment API from SDP - {0}",sdpStatus);
        	   Properties attachRequestProp = new Properties();
          	   attachRequestProp.setProperty("OPERATION_NAME","ADD_ATTACHMENT");
          	   attachRequestProp.setProperty("TYPE_OF_OPERATION","ADD_ATTACHMENT");
          	   attachRequestProp.setProperty("IS_NOT_TRAIL",String.valueOf(true));
          	   attachRequestProp.setProperty("IS_WORKLOG_ENABLED",String.valueOf(false));	
        	   sdpStatus =  retrieveStatusFromResponse(sdpStatus, attachRequestProp);
           }  
           else if(sdpStatus != null  && sdpStatus.contains("response_status")){
	              // For a v3 reply only the textual status field is returned, not the code.
	              JSONObject responseJSON = new JSONObject(sdpStatus);	        
	                  JSONObject statusJSON = responseJSON.getJSONObject("response_status");
	                  sdpStatus = statusJSON.getString("status");
	                sdpLogger.log(Level.INFO, "Attachment API response from SDP - {0}", statusJSON);
	           }      
          }catch(IOException ioe){
	           sdpLogger.log(Level.WARNING,"addAttachment Error -------- ",ioe);
		      }catch (Exception e) {
		    	  sdpLogger.log(Level.WARNING,"addAttachment Error -------- ",e);
		      } finally {
		      try {
		        	  if(dataOutStream != null)
		        		  dataOutStream.close();
		        	  if(fileInStream != null)
		        		  fileInStream.close();
		          } catch (Exception e) {
		        	  sdpLogger.log(Level.WARNING,"addAttachment Exception while closing the stream : {0}",e.getLocalizedMessage());
		          }
		      }   
         return sdpStatus;
	}
  
    /**
     * Returns true when the file's canonical path, with ".." and links resolved, does not begin
     * with the server-data directory under the server home's webapps tree. Callers abort the
     * upload in that case.
     */
    protected boolean hasFilePathVulnerability(File toUploadFilePath) throws Exception {
        return !toUploadFilePath.getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "server-data");
    }

    /**
     * Uploads one file to a v3 attachment path as a multipart part named input_file, using PUT and
     * the AUTHTOKEN header. Only the path check throws. Transfer errors are logged and whatever
     * was read, possibly "", is returned.
     */
    protected String sendV3AttchReq(String weblinkURL, File toUploadFile, String authenticationKey) throws Exception {
		StringBuffer strbuff = new StringBuffer();
		if (hasFilePathVulnerability(toUploadFile)) {
			sdpLogger.log(Level.SEVERE, "Vulnerability has found in attached File. So API req is aborted - {0}",
					toUploadFile.getAbsolutePath());
			throw new Exception("Vulnerable File identified " + toUploadFile.getName());
		}
		DataOutputStream dataOutStream = null;
		FileInputStream fileInStream = null;
		try {
			String boundary = "---------------------------7d226f700d0";
			String conType = "multipart/form-data; boundary=" + boundary;
			// isMSP is false here, so the factory leaves the method alone and PUT is set
			// explicitly below.
			HttpURLConnection conn = (HttpURLConnection) createSDPURLConnection(weblinkURL, conType, true, true,
					true, false);
			// The method must be set before getOutputStream, because HttpURLConnection rejects
			// method changes once connected.
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("charset", "UTF-8");
			conn.setRequestProperty("AUTHTOKEN", authenticationKey);
			/* DataOutputStream instance for writing data to the server */
			dataOutStream = new DataOutputStream(conn.getOutputStream());

			/* Write the multipart part headers to the stream */
			dataOutStream.writeBytes("--" + boundary + "\r\n");
			byte[] buffer = new byte[1024];
			dataOutStream.writeBytes("content-disposition: form-data; name=\"" + "input_file" + "\";filename=\""
					+ toUploadFile + "\"\r\n");
			dataOutStream.writeBytes("content-type: application/octet-stream\r\n\r\n");
			/* Write the file contents to the stream */
			fileInStream = new FileInputStream(toUploadFile);
			while (true) {
				synchronized (buffer) {
					int amountRead = fileInStream.read(buffer);
					if (amountRead != -1) {
						dataOutStream.write(buffer, 0, amountRead);
					} else {
						break;
					}
				}	
			}
			/*
			 * Write a final boundary followed by two dashes to the stream
			 */
			dataOutStream.writeBytes("\r\n--" + boundary + "--");
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				strbuff.append(line);
			}
			rd.close();
		} catch (Exception e) {
			sdpLogger.log(Level.SEVERE, "Exception has occured while adding attachment to the SDP request - {0}",
					e.getLocalizedMessage());
		} finally {
			if (dataOutStream != null) {
				dataOutStream.close();
			}
			if (fileInStream != null) {
				fileInStream.close();
			}
		}
		// Close errors in the finally block propagate to the caller because this method declares
		// throws Exception.
		return strbuff.toString();
	}
    
    /**
     * Sets the state of matching SDP assets in one v3 PUT and returns the server's per-asset
     * response array. It returns the error messages array when response_status is an object, and
     * an empty array when nothing matched or a step failed. The key comes from AssetExplorer
     * settings in AE mode, otherwise from HelpDesk settings in integration mode.
     */
    public JSONArray updateAssetStatusV3(List assetList, String assetStateName) {
        boolean aeEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        boolean bservicedeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
    	StringBuffer strbuff = new StringBuffer();
    	String line = "";
    	OutputStreamWriter osw = null;
    	BufferedReader rd = null;
    	try {
    		sdpLogger.log(Level.INFO,"Using v3 API for Asset state updation in SDP.");
    		String apiurl = "";
	        String authenticationKey = null;
	        if(aeEnabled) {
	            authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
	        } else if(bservicedeskEnabled) {
	            authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
	        }
	        // Workstations are looked up 100 assets at a time, matching the row_count of the search.
	        JSONArray sdpDevices = new JSONArray();
	        for(int i = 0; i < assetList.size(); i += 100){
	        	// For 250 assets the slices are [0,100), [100,200) and [200,250). apiurl stays ""
	        	// because fetchSdpResId appends to its own copy of the string.
	        	for(Object dev : fetchSdpResId(assetList.subList(i, Math.min(i + 100, assetList.size())),apiurl)){
	        		sdpDevices.put(dev);
	        	}
	        }
	        
	        String devIdsAsQueryParam = "";
	        for(Object sdpDev : sdpDevices){
		    	// Ids are parsed as int and written back, so a non-numeric or out-of-range id
		    	// throws and the whole update returns an empty array.
		    	int id = Integer.parseInt( ((JSONObject) sdpDev).getString("id"));
		    	devIdsAsQueryParam += id+",";
			}
	        
	        if(sdpDevices.length() > 0){
	        	
				apiurl += "/api/v3/assets?ids=";
				JSONObject name = new JSONObject();
				name.put("name",assetStateName);
				JSONObject state = new JSONObject();
				state.put("state",name);
				JSONObject asset = new JSONObject();
				asset.put("asset",state);
				
				// "12,15," becomes "12,15", which is then encoded as "12%2C15".
				if(devIdsAsQueryParam.endsWith(",")){
					devIdsAsQueryParam = devIdsAsQueryParam.substring(0, devIdsAsQueryParam.length()-1);
				}
				apiurl += URLEncoder.encode(devIdsAsQueryParam,"UTF-8");
				sdpLogger.log(Level.INFO,"Constructed URL to send UPDATE req - {0}",apiurl);
				
				// The decoded key goes in the AUTHTOKEN header, and the JSON is sent in the form
				// body rather than the query string.
				HttpURLConnection conn = (HttpURLConnection)createSDPURLConnection(apiurl,"application/x-www-form-urlencoded; charset=UTF-8", true, true, true, false);
				conn.setRequestProperty("AUTHTOKEN",Encoder.convertFromBase(authenticationKey));
				conn.setRequestMethod("PUT");
				StringBuffer body = new StringBuffer();
	            
	            body.append(URLEncoder.encode("input_data", "UTF-8"));
	            body.append('=');
	            body.append(URLEncoder.encode(asset.toString(), "UTF-8"));
	            osw = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
	            osw.write(body.toString());
	            osw.flush();
	            InputStreamReader inpStream = new InputStreamReader(conn.getInputStream());
	            rd = new BufferedReader(inpStream);
	            
	            while ((line = rd.readLine()) != null) {
	                strbuff.append(line);
	            }
	            osw.close();
	            inpStream.close();
	            rd.close();
	            
				// A non-JSON reply throws here; the catch logs it together with the raw body and
				// an empty array is returned.
				JSONObject resp = new JSONObject(strbuff.toString());
				Object respStatus = resp.get("response_status");
				
				// An array means per-asset results; an object means the request as a whole was
				// rejected, and its messages are returned.
				if(!(respStatus instanceof JSONArray)){
					sdpLogger.log(Level.SEVERE,"Exception has thrown from SDP for ASSET Update API call :: {0}",respStatus);
					return ((JSONObject)respStatus).getJSONArray("messages");
				}
				sdpLogger.log(Level.INFO,"Update API response from SDP - {0}",respStatus);
				return (JSONArray)respStatus;
			}
			
		} catch (Exception e) {
			sdpLogger.log(Level.SEVERE,"Exception when calling Asset Update API :: {0}. Response - {1}", new Object[]{e.getLocalizedMessage(),strbuff});
		} finally {
			IOUtils.closeQuietly(osw);
			IOUtils.closeQuietly(rd);
		}
	    return new JSONArray();
    }

	/**
	 * Changes asset status in SDP or AE. It takes the v3 bulk path (updateAssetStatusV3, result
	 * discarded) for integration-mode builds from 13000 or AE builds from 7000. Otherwise it sends
	 * one legacy XML API call per asset and writes an "Update Asset" access-log entry for each.
	 * When neither mode is on, appName stays null and the legacy path fails on its first
	 * comparison, which is logged.
	 */
	@Override
    public void updateAssetStatus(String ciType, List assetList, String assetStatus) {
        
		String sdpStatus = "";
		boolean aeEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        boolean bservicedeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
        String appName = null;
        Long sdpBuild = null;
        Long aeBuildNumber = null;
        try {
        	// The service desk build comes from the factory's request object, which may be an
        	// implementation other than this class.
        	sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
            aeBuildNumber = SdpRequestImpl.getInstance().getAEBuildNumber();
        } catch (Exception e) {
        	sdpIntegrationlogger.log(Level.SEVERE,"Unable to fetch Integrated SDP's build number :: {0}",e.getLocalizedMessage());
        }
        if(aeEnabled) {
            appName = "AssetExplorer";
        } else if(bservicedeskEnabled) {
            appName = "HelpDesk";
        }
        
        if((bservicedeskEnabled && sdpBuild != null && sdpBuild >= 13000L) || (aeEnabled && aeBuildNumber != null && aeBuildNumber >= 7000L)){
        	updateAssetStatusV3(assetList, assetStatus);
        }else{
	        try {
	            String apiurl = null;
	            String authenticationKey = null;
	            if(appName.equalsIgnoreCase("HelpDesk")) {
	                apiurl = "/api/cmdb/ci";
	                authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
	            } else if(appName.equalsIgnoreCase("AssetExplorer")) {
	                apiurl = "/api/cmdb/ci";
	                authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
	            }  
	            String contentType = null;
	            Properties propReq = new Properties();
	            propReq.setProperty("AUTHENTICATION_KEY",authenticationKey);
	            propReq.setProperty("OPERATION_NAME","update");
	            propReq.setProperty("TYPE_OF_OPERATION","updateasset");
	            propReq.setProperty("IS_NOT_TRAIL",String.valueOf(true));
	            
	            Iterator itr =assetList.iterator(); 
	            
	            while(itr.hasNext()) {
	                // Each list element must be a HashMap with a String FQDN_NAME and a Long
	                // RESOURCE_ID.
	                HashMap assetMap = (HashMap) itr.next();
	                String assetName = (String) assetMap.get("FQDN_NAME");
	                Long resourceID = (Long) assetMap.get("RESOURCE_ID");
	                DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
	                Document doc = builder.newDocument();
	                
	                Element apiElement = SDPAPIIntegrationUtil.getInstance().createAPIElement(doc);
	                
	                Element ciTypeElement = SDPAPIIntegrationUtil.getInstance().createCITypeElement(doc, ciType);
	                apiElement.appendChild(ciTypeElement);
	                
	                Element newValueElement = SDPAPIIntegrationUtil.getInstance().createNewValueElement(doc, assetStatus);
	                ciTypeElement.appendChild(newValueElement);
	                
	                Element criteriasElement = null;
	                Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	                // MSP criteria also match on customer name and branch office name, so
	                // identical host names under different customers do not collide.
	                if(isMSP){
	                	
	                	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
	                	String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
	                	
	                	String branchOfficeName =SoMUtil.getInstance().getRemoteOfficeName(resourceID);
	                	criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaMSPElement(doc, String.valueOf(assetName),customerName,branchOfficeName);
	                }else{
		            	
		            	criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaElement(doc, String.valueOf(assetName));
	                }
	                
	                ciTypeElement.appendChild(criteriasElement);            
	                
	                SDPInvDataPopulator sdpinv = new SDPInvDataPopulator();
	                // The serialized XML is built only for logging; requestSDP serializes the
	                // document again itself.
	                String sXMLContent = sdpinv.DocToString(doc.getFirstChild());
	                sdpIntegrationlogger.log(Level.INFO,"updateAssetStatus sXMLContent {0}",sXMLContent);
	                
	                URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
	                String responsefromSdp = requestSDP(conn,doc,propReq);
					sdpIntegrationlogger.log(Level.INFO,"updateAssetStatus Response from SDP/AE : {0}",responsefromSdp);
					// Each asset's reply is parsed separately, so one failure does not stop the
					// remaining assets unless an exception escapes.
					sdpStatus = SDPODIntegrationUtil.getInstance().retrieveStatusFromJSONResponse(responsefromSdp, propReq);
					addAccesslog("Update Asset", String.valueOf(assetName), sdpStatus);
	            }
	        } catch(Exception e) {
	            sdpIntegrationlogger.log(Level.WARNING,"updateAssetStatus Exception while updating Asset Status to SDP : ",e);
	        }
        }
    }
	
	/**
	 * Deletes assets in SDP or AE. Integration-mode builds above 13000 and AE builds from 7000
	 * delete through the v3 bulk path in chunks of 100. Others send one legacy XML delete call per
	 * asset with a "Delete Asset" access-log entry. A build of exactly 13000 therefore deletes
	 * through the legacy path, while updateAssetStatus already uses v3 there.
	 */
	@Override
    public void deleteAsset(String ciType, List assetList) {
        
		String sdpStatus = "";
		boolean aeEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        boolean bservicedeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
        Long sdpBuild = null;
        Long aeBuildNumber = null;
        try {
        	sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
            aeBuildNumber = SdpRequestImpl.getInstance().getAEBuildNumber();
        } catch (Exception e) {
        	sdpIntegrationlogger.log(Level.SEVERE,"Unable to fetch Integrated SDP's build number :: {0}",e.getLocalizedMessage());
        }
        
        String appName = null;
        if(aeEnabled) {
            appName = "AssetExplorer";
        } else if(bservicedeskEnabled) {
            appName = "HelpDesk";
        }
		try {
            String apiurl = null;
            String authenticationKey = null;
            
            if((bservicedeskEnabled && sdpBuild != null && ((sdpBuild >= 14600L && CustomerInfoUtil.getInstance().isMSP()) || sdpBuild > 13000L) ) || (aeEnabled && aeBuildNumber != null && aeBuildNumber >= 7000L)) {
                sdpLogger.log(Level.INFO,"Calling 'deleteAllMatchingAssets' method to send del request to SDP");
                int maxLoopSizeAllowed = 100;
                if(assetList.size() > maxLoopSizeAllowed){
			    		
			    	// For 250 assets loopCount is 2 and the slices are [0,100), [100,200) and
			    	// [200,250). For exactly 200 the last pass is subList(200, 200), an empty
			    	// list.
			    	int loopCount = assetList.size()/maxLoopSizeAllowed;
			    	sdpLogger.log(Level.INFO,"Since the SDP delete devices count is greater than 100, looping it in chunks of 100 devices per API call. Number of loops - {0}",loopCount);
			    	for(int i = 0; i <= loopCount;i++) {
			    		List delSplit = assetList.subList(maxLoopSizeAllowed * i,i != loopCount ? maxLoopSizeAllowed * (i + 1) : assetList.size());
			    		// The returned response array is discarded; outcomes appear only in the
			    		// log.
			    		deleteAllMatchingAssets(delSplit, appName);
			    	} 
			    	
			    }else{
			    	deleteAllMatchingAssets(assetList, appName);
			    }
                // Returning here keeps the legacy per-asset loop below from also running.
                return;
            }
            
            if(appName.equalsIgnoreCase("HelpDesk")) {
                apiurl = "/api/cmdb/ci";
                authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
            } else if(appName.equalsIgnoreCase("AssetExplorer")) {
                apiurl = "/api/cmdb/ci";
                authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
            }  
            String contentType = null;
            Properties propReq = new Properties();
            propReq.setProperty("AUTHENTICATION_KEY",authenticationKey);
            propReq.setProperty("OPERATION_NAME","delete");
            propReq.setProperty("TYPE_OF_OPERATION","deleteasset");
            propReq.setProperty("IS_NOT_TRAIL",String.valueOf(true));
            
            Iterator itr =assetList.iterator(); 
            
            while(itr.hasNext()) {
                HashMap assetMap = (HashMap) itr.next();
                String assetName = (String) assetMap.get("FQDN_NAME");
                Long resourceID = (Long) assetMap.get("RESOURCE_ID");
                DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
                Document doc = builder.newDocument();
                
                Element apiElement = SDPAPIIntegrationUtil.getInstance().createAPIElement(doc);
                
                Element ciTypeElement = SDPAPIIntegrationUtil.getInstance().createCITypeElement(doc, ciType);
                apiElement.appendChild(ciTypeElement);
                
                Element criteriasElement = null;
                Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                if(isMSP){
                	
                	Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                	String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                	
                	String branchOfficeName =SoMUtil.getInstance().getRemoteOfficeName(resourceID);
                	criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaMSPElement(doc, String.valueOf(assetName),customerName,branchOfficeName);
                }else{
	            	criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaElement(doc, String.valueOf(assetName));
                }
                
                ciTypeElement.appendChild(criteriasElement);            
                                
                URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, contentType, true, true,true);
                // This class's requestSDP decodes the stored key and posts the XML as INPUT_DATA,
                // since the operation is not ADD_REQUEST.
                String responsefromSdp = requestSDP(conn,doc,propReq);
    			sdpStatus = SDPODIntegrationUtil.getInstance().retrieveStatusFromJSONResponse(responsefromSdp, propReq);
    			addAccesslog("Delete Asset", String.valueOf(assetName), sdpStatus);
    			
    			sdpLogger.log(Level.INFO,"deleteAsset Response from SDP/AE : {0}",responsefromSdp);                
            }
        } catch(Exception e) {
            sdpLogger.log(Level.WARNING,"deleteAsset Exception while deleting Asset Status to SDP : {0}",e);
        }
       
    }
	
	/**
	 * Resolves SDP ids for the given assets and sends one v3 DELETE for all of them. It returns
	 * the per-asset response array, the messages array on a request-level error, or an empty array
	 * when nothing matched or a step failed.
	 */
	protected JSONArray deleteAllMatchingAssets(List assetList, String appName) throws Exception{
        
		String sdpResponse = null;
        String apiURL = "";
        String devIdsAsQueryParam = "";
        JSONArray sdpDevices = fetchSdpResId(assetList,apiURL);
        
        sdpLogger.log(Level.INFO,"Sdp Device IDs fetched with FQDN Names - {0}",sdpDevices);
        try {
        	if(sdpDevices.length() > 0){
		    	for(Object sdpDev : sdpDevices){
			    	// Ids are parsed as int, so a non-numeric id throws and the delete is skipped
			    	// with an empty array returned.
			    	String sdpId = Integer.parseInt( ((JSONObject) sdpDev).getString("id"))+"";
			    	devIdsAsQueryParam += sdpId+",";
				}
		    	apiURL += ASSET_API+"?ids=";
		    	if(devIdsAsQueryParam.endsWith(",")){
		    		devIdsAsQueryParam = devIdsAsQueryParam.substring(0, devIdsAsQueryParam.length()-1);
		    	}
		    	apiURL += URLEncoder.encode(devIdsAsQueryParam, "UTF-8");
		    	sdpLogger.log(Level.INFO, "Constructed URL to send DELETE req - {0}", apiURL);
		    	// A null body from createSDPUrlConnection fails to parse on the next line and
		    	// yields the empty array.
		    	sdpResponse = createSDPUrlConnection(apiURL, "DELETE");
		    	JSONObject resp = new JSONObject(sdpResponse);
		    	Object respStatus = resp.get("response_status");
		    	if(!(respStatus instanceof JSONArray)){
		    		sdpLogger.log(Level.SEVERE,"Exception has thrown from SDP for DEL API call :: {0}",respStatus);
		    		return ((JSONObject)respStatus).getJSONArray("messages");
		    	}
		    	sdpLogger.log(Level.INFO,"Asset DELETE API response - {0}",sdpResponse);
		    	return (JSONArray)respStatus;
		    }
        } catch (Exception e) {
			sdpLogger.log(Level.SEVERE,"Exception when deleting - {0}",e.getLocalizedMessage());
		}
        return new JSONArray();
    }
	
	/**
	 * Searches SDP workstations for the assets' identifiers and returns their name and id records,
	 * or an empty array on any failure. With ASSET_SERVICE_TAG_AS_UNIQUE "true", local serviceTag
	 * values are matched against service_tag. Otherwise FQDN_NAME values are matched against name.
	 */
	private JSONArray fetchSdpResId(List<HashMap> assetList, String apiURL){
		
		// The HashSet removes duplicate identifiers, so two assets with the same name are searched
		// once.
		Set<String> fqdnNames = new HashSet();
		JSONArray sdpDevices = null;
        String searchField = "FQDN_NAME";
        String sdpEqvField = "name";
        boolean useServTagToFetchSdpId = (Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("ASSET_SERVICE_TAG_AS_UNIQUE")));
        if(useServTagToFetchSdpId){
        	searchField = "serviceTag";
        	sdpEqvField = "service_tag";
        }
        try{
	    	for(HashMap assetObj: assetList){
		    	fqdnNames.add((String) assetObj.get(searchField));
			}
	    	JSONObject queryParam = searchWrkStnReqBody(sdpEqvField, "EQ", fqdnNames);
	    	apiURL += GET_DEVICES +"?input_data="+URLEncoder.encode(queryParam.toString(), "UTF-8");
			sdpLogger.log(Level.INFO,"URL for getting devices from Integrated Product : {0}",apiURL);
			String responseString = createSDPUrlConnection(apiURL, "GET");
			sdpLogger.log(Level.INFO,"SDP Resource IDs for corresponding assets :: {0}",responseString);
			JSONObject resp = new JSONObject(responseString);
			// The cast requires "workstations" to be an array; a reply without it throws and
			// yields the empty array.
			sdpDevices = (JSONArray) resp.get("workstations");
	    }catch(Exception e){
	    	sdpLogger.log(Level.SEVERE,"Error while fetching API response from SDP :: {0}",e.getLocalizedMessage());
	    	sdpDevices = new JSONArray();
	    }
		return sdpDevices;
	}
	
	/**
	 * Builds
	 * {"list_info":{"search_criteria":{"field":f,"condition":c,"values":[...]},"row_count":100,"fields_required":["name","id"]}}.
	 * A row_count of 100 is why callers pass at most 100 assets per search.
	 */
	public JSONObject searchWrkStnReqBody(String field, String condition, Set<String> servTags) {
		JSONObject listJSON = new JSONObject();
		JSONObject workstationJson = new JSONObject();
		workstationJson.put("field", field);
		workstationJson.put("condition", condition);	    
		// org.json turns the Set into a JSON array when it is stored.
		workstationJson.put("values", servTags);
		JSONObject critJSON = new JSONObject();
		critJSON.put("search_criteria", workstationJson);
		critJSON.put("row_count", 100);
		JSONArray fieldArray = new JSONArray();
		fieldArray.put("name");	 
		fieldArray.put("id");	 
		critJSON.put("fields_required", fieldArray);
		listJSON.put("list_info", critJSON);
		return listJSON;
	}
	
	/**
	 * Writes one access-log entry, counted as a success only when status equals "success" in any
	 * case. A null status throws inside the try and is logged, so no entry is written.
	 */
	protected void addAccesslog(String operationName,String assetName,String status) {
    	try{
	    	Properties propRequest = new Properties();
	    	Boolean apiStatus=status.equalsIgnoreCase("success");
	    	propRequest.setProperty("asset", assetName);
	    	propRequest.setProperty("feature", operationName);
	    	SolutionUtil.getInstance().doAccessLogTicketEntries(propRequest, apiStatus);
    	}
		catch(Exception e){
			sdpIntegrationlogger.log(Level.WARNING, "Exception while adding access log : "+e);
		}
    	
    }

	/**
	 * Fetches a ticket and returns the body, or "" when an exception occurs on the legacy path.
	 * Older builds call the legacy path with format=json and the decoded key in the query. v3 and
	 * null builds GET .../requests/{id} and return the body, which is null when the call failed.
	 */
	@Override
    public String getRequestDetails(String requestId) {
        String sdpStatus = "";
        try {
            SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
            Long sdpBuild = getSDPBuildNumber(); 
	      	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	      	if((sdpBuild != null && sdpBuild < 11112L && !isMSP) || (isMSP && sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
	            String authenticationKey = SolutionUtil.getInstance().getServerSettings(APPNAME).getProperty("AUTHENDICATION_KEY");
	            String apiurl = REQ_SPD_URL + requestId+"?" +"format=json";
	            if(!CustomerInfoUtil.getInstance().isMSP())
	            	apiurl = apiurl + "&OPERATION_NAME=GET_REQUEST";
	            // The log line is written before the key is appended, so the key does not appear
	            // in the log.
	            sdpLogger.log(Level.INFO,"getRequestDetails Request to SDP : {0}",apiurl);
				apiurl =  apiurl + "&" +"TECHNICIAN_KEY" + "=" +Encoder.convertFromBase(authenticationKey);
	            String contentType = null;
		        // Output is disabled on this connection; the request relies on the query string.
		        URLConnection conn = createSDPURLConnection(apiurl, contentType, true, false,true,false);
		        Properties propRequest = new Properties();
		        // An empty Properties gives appendJSONElement no entries, so only the GET_REQUEST
		        // wrapper is built.
		        Iterator itr = propRequest.entrySet().iterator();
				JSONObject getRequestJSON = new JSONObject();
				getRequestJSON = sdpODIntegrationUtil.appendJSONElement(itr, "GET_REQUEST");
				Properties getRequestProp = new Properties();
			  	getRequestProp.setProperty("AUTHENTICATION_KEY",authenticationKey);
			  	getRequestProp.setProperty("OPERATION_NAME","GET_REQUEST");
			  	getRequestProp.setProperty("TYPE_OF_OPERATION","GET_REQUEST");	
			  	String responsefromSdp = sdpODIntegrationUtil.requestSDP(conn,getRequestJSON,getRequestProp);
			  	sdpLogger.log(Level.INFO,"getRequestDetails Response from SDP : {0}",responsefromSdp);
			  	sdpStatus = responsefromSdp;
	      	} else {
	        	String baseURL = ADD_REQ_SPD_URL + "/" + requestId;
	    		sdpLogger.log(Level.INFO,"getRequestDetails Request to SDP : {0}",baseURL);
	    		String responseFromSDP = createSDPUrlConnection(baseURL, "GET");
	    		sdpLogger.log(Level.INFO,"getRequestDetails Response from SDP : {0}",responseFromSDP);
	    		return responseFromSDP;
	      	}
		} catch (Exception e) {
			sdpLogger.log(Level.WARNING,"getRequestDetails Error ----------- ",e);
		}
		return sdpStatus;
	}
	
	// update asset user in SDP side
	@Override
	public String updateAssetOwnerToSDP(String ciType, HashMap userMappinghshMap)
	  {
	    // Sets the owner of one asset through the legacy XML API and returns the parsed status, or
	    // "" on failure. The map must supply authenticationKey (in stored, encoded form, since
	    // requestSDP decodes it), fqdn and apiurlForUser. MSP installs also need customerName and
	    // branchOfficeName, and createNewOwnerValueElement reads the owner from the same map.
	    String sdpStatus = "";
	    try
	    {
	      String authenticationKey = (String)userMappinghshMap.get("authenticationKey");
	      String assetName = (String)userMappinghshMap.get("fqdn");
	      String userName = (String)userMappinghshMap.get("userName");
	      String apiurlForUser = (String)userMappinghshMap.get("apiurlForUser");
	      
	      String contentType = null;
	      Properties propReq = new Properties();
	      propReq.setProperty("AUTHENTICATION_KEY", authenticationKey);
	      propReq.setProperty("OPERATION_NAME", "update");
	      propReq.setProperty("TYPE_OF_OPERATION", "updateasset");
	      propReq.setProperty("IS_NOT_TRAIL", String.valueOf(true));
	      

	      DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
	      Document doc = builder.newDocument();
	      
	      Element apiElement = SDPAPIIntegrationUtil.getInstance().createAPIElement(doc);
	      
	      Element ciTypeElement = SDPAPIIntegrationUtil.getInstance().createCITypeElement(doc, ciType);
	      apiElement.appendChild(ciTypeElement);
	      // The asset name is XML-escaped and then URL-encoded before it goes into the criteria:
	      // "pc&1" becomes "pc&amp;1" and then "pc%26amp%3B1".
	      assetName = StringEscapeUtils.escapeXml(assetName);
	      assetName = URLEncoder.encode(assetName, "UTF-8");
	      
	      Element criteriasElement = null;
	      Boolean isMSP = Boolean.valueOf(CustomerInfoUtil.getInstance().isMSP());
	      if (isMSP.booleanValue())
	      {

	        String customerName = (String)userMappinghshMap.get("customerName");
	        String branchOfficeName = (String)userMappinghshMap.get("branchOfficeName");
	        criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaMSPElement(doc, assetName, customerName, branchOfficeName);
	      } else {
	        criteriasElement = SDPAPIIntegrationUtil.getInstance().createCriteriaElement(doc, assetName);
	      }
	      ciTypeElement.appendChild(criteriasElement);
	      
	      userName = StringEscapeUtils.escapeXml(userName);
	      userName = URLEncoder.encode(userName, "UTF-8");
	      Element newValueElement = SDPAPIIntegrationUtil.getInstance().createNewOwnerValueElement(doc, userMappinghshMap);
	      ciTypeElement.appendChild(newValueElement);
	      
	      SDPInvDataPopulator sdpinv = new SDPInvDataPopulator();
	      // Serialized only for the log line; requestSDP serializes the document itself.
	      String sXMLContent = sdpinv.DocToString(doc.getFirstChild());
	      sdpIntegrationlogger.log(Level.INFO, "updateAssetOwnerToSDP sXMLContent : {0}", sXMLContent);
	      

	      URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurlForUser, contentType, true, true, true);
	      
	      String responsefromSdp = requestSDP(conn, doc, propReq);
	      sdpIntegrationlogger.log(Level.INFO, "updateAssetOwnerToSDP Response from SDP : {0}", responsefromSdp);
	      
	      sdpStatus = SDPODIntegrationUtil.getInstance().retrieveStatusFromJSONResponse(responsefromSdp, propReq);
	    }
	    catch (Exception e)
	    {
	      sdpIntegrationlogger.log(Level.WARNING, "updateAssetOwnerToSDP Error ---------- ", e);
	    }
	    return sdpStatus;
	  }


	@Override
	public Hashtable getAssetStates(JSONArray statesArray) {
		return null;
		
	}

	/**
	 * Delegates to DCRequestHandlerUtil, loaded by name on each call. When that class is absent or
	 * fails, the error is logged and the states are not updated.
	 */
	@Override
	public void updateAssetStates(ArrayList<Hashtable> assetStatesArray) {
		try{
			DCSDPRequestAPI api = (DCSDPRequestAPI) Class.forName("com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil").newInstance();
			api.updateAssetStates(assetStatesArray);
		}catch(Exception e){
			sdpIntegrationlogger.log(Level.WARNING,"Exception while fetching the asset state ",e);
		}
		
	}

	/**
	 * Delegates to the same reflectively loaded helper and returns an empty Hashtable when loading
	 * or the call fails.
	 */
	@Override
	public Hashtable isAssetStateActive(String assetState) {
		try{
			DCSDPRequestAPI api = (DCSDPRequestAPI) Class.forName("com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil").newInstance();
			return api.isAssetStateActive(assetState);
		}catch(Exception e){
			sdpIntegrationlogger.log(Level.WARNING,"Exception while checking the asset state sattus ",e);
		}
		return new Hashtable();
	}


	/**
	 * Delegates to the same reflectively loaded helper and returns an empty list when loading or
	 * the call fails.
	 */
	@Override
	public ArrayList getAssetState(String assetStatusName, String startIndex, String limit) {
		try{
			DCSDPRequestAPI api = (DCSDPRequestAPI) Class.forName("com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil").newInstance();
			return api.getAssetState(assetStatusName, startIndex, limit);
		}catch(Exception e){
			sdpIntegrationlogger.log(Level.WARNING,"Exception while checking the asset state sattus ",e);
		}
		return new ArrayList();
	
	}

	@Override
	public String isSDPODAdminTechnician(String baseURL) {
		return null;
	}
	
	/**
	 * Calls loggedin_user_details on an explicitly given server and returns a map. The map always
	 * holds responseFromSDP and, after a failure, errorCode. fromSDP true means authKey is already
	 * plain; otherwise it is decoded first. If any of the four connection arguments is null, no
	 * request is made and responseFromSDP is "" with no errorCode.
	 */
	public HashMap getResponseForSDPUserDetails(String serverName,String port,String protocol,String authKey,String appName,boolean fromSDP){
		StringBuffer strbuff = new StringBuffer();
		BufferedReader rd = null;
		String responseFromSDP = "";
		HashMap result = new HashMap();
  	    ApiFactoryProvider.getIntegrationUtilAPI();
  	    try{
		  	if(serverName!=null && port!=null && protocol!=null && authKey!=null){	
				String baseServerUrl = protocol + "://" + serverName + ":" + port;
	        	baseServerUrl = baseServerUrl + "/api/v3/technicians/loggedin_user_details?";
	        	sdpLogger.log(Level.INFO,"getTechnicianRolesfromSDP Request to SDP : {0}",baseServerUrl);
	            URL urlObj = new URL(baseServerUrl +"&"+"PORTALID=1");	  
	            try{
				  // A null connection, when the handler class cannot be loaded, fails at the
				  // header call below. That is not an IOException, so the outer catch records
				  // CONNECTION_ERROR.
				  URLConnection conn = getInstance().createInitialSDPUrlConnection(urlObj,"application/json", true, true, true, false);
				  if(authKey != null){
						if(!fromSDP){
							authKey = com.me.devicemanagement.framework.server.util.Encoder.convertFromBase(authKey);
						}
						conn.setRequestProperty("AUTHTOKEN",authKey);
					}
				  int code = 0;
				  if(protocol.equalsIgnoreCase("https")){
				  	code = ((HttpsURLConnection) conn).getResponseCode();
				  } else{	
		  			code = ((HttpURLConnection)conn).getResponseCode();
				  }		  
				  // Codes other than 200 and 201 are read from the error stream so the server's
				  // JSON error body still reaches the caller. A missing error stream throws, which
				  // ends in SDPNotReached.
				  if (code != HttpURLConnection.HTTP_OK && code!= HttpURLConnection.HTTP_CREATED) {
				  	if(protocol.equalsIgnoreCase("https")){
		  				rd = new BufferedReader(new InputStreamReader(((HttpsURLConnection)conn).getErrorStream()));
				      } else{
				    	  rd = new BufferedReader(new InputStreamReader(((HttpURLConnection)conn).getErrorStream()));
					  }
					  String line = "";
					  while ((line = rd.readLine()) != null) {
					  	  strbuff.append(line);
					  }
					  rd.close();
				  } else {
					  rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					  String line = "";
					  while ((line = rd.readLine()) != null) {
					  	  strbuff.append(line);
					  }
					  rd.close();
			      }
				  if(strbuff != null && strbuff.length() > 0){
					  responseFromSDP = strbuff.toString();
				  }
            }catch(SSLHandshakeException ssl){
					// SSLHandshakeException and ConnectException are IOExceptions, so these
					// specific catches must come before the general IOException catch for their
					// codes to be recorded.
					result.put("errorCode",DCAPIErrorCodes.SSL_HANDSHAKE_ERROR.toString());
					throw ssl;
				}
				catch(ConnectException | UnknownHostException cex){
					result.put("errorCode",DCAPIErrorCodes.CONNECTION_ERROR.toString());
					throw cex;
				}
				 catch (IOException ioException){
				  // Any other IOException is classified by its message: text containing "response
				  // code: 403 " maps to UNAUTHORIZED_KEY, and everything else to INVALID_AUTH_KEY.
				  // A null message throws here, and the outer catch then falls back to
				  // CONNECTION_ERROR.
				  if(ioException.getMessage().contains("response code: 403 "))
				  {
					  result.put("errorCode",DCAPIErrorCodes.UNAUTHORIZED_KEY.toString());		  
				}
				  else
				  {
					  result.put("errorCode",DCAPIErrorCodes.INVALID_AUTH_KEY.toString());
				  }
					  throw ioException;
				  }
				}
		} catch(Exception ex){
          sdpLogger.log(Level.WARNING, "Exception occurred in getting responsefromSDPUserDetails", ex);
          // A specific code set by the inner catches is kept; only failures without one get
          // CONNECTION_ERROR.
          if(!result.containsKey("errorCode")){
        	  result.put("errorCode", DCAPIErrorCodes.CONNECTION_ERROR.toString());
          }
          // Callers detect an unreachable server by this exact text, as isSDAdminRolefromSDP does.
          responseFromSDP = "SDPNotReached";
		}
		finally{
		  try{
			  if(rd!=null){
			    rd.close();
		    }
		  }catch(Exception e){
			  sdpLogger.log(Level.INFO,"Error while closing the reader ",e);
		  }
		}
  	    
  	    
		result.put("responseFromSDP", responseFromSDP);
  	    return result;
	}
}
