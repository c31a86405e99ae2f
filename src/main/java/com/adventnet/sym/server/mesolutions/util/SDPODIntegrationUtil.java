/*
 * Builds and sends the HTTP requests this server uses to talk to a cloud help-desk service and to
 * an on-premise help desk, and records the outcome in loggers and usage counters. Connection
 * settings come from SolutionUtil under the HelpDeskOD app name. They are turned into base URLs,
 * query strings and auth parameters by the getter methods. createSDPODUrlWrapper prepares request
 * objects, adding an OAuth header when a client id is stored. requestSDPOD and requestSDP post
 * form bodies and return the raw reply, which retrieveStatusFromJSONResponse parses; that method
 * then drives trial-ticket cleanup, usage tracking and the access log. The file-path, access-log
 * and agent-approval methods stand apart from that request flow.
 */
package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.SdpodRequestImpl;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPODIntegrationUtil implements SdpRequestConstants {

  /**
   * Application name used as the key for every server-settings and server-props lookup in this
   * class.
   */
  static final String APPNAME_SDPOD = "HelpDeskOD";

  /**
   * The three loggers are separate: general integration messages, the on-premise help desk's
   * messages (used when that mode is on), and a column-formatted access log written by
   * doSDPODAccessLogEntries.
   */
  private static Logger sdpodlogger = Logger.getLogger("SDPODIntegrationLog");
  private static Logger sdplogger = Logger.getLogger("SDPLogger");
  private static Logger sdpodaccesslogger = Logger.getLogger("SDPODAccessLog");
  /**
   * Passed to SyMLogger calls as the class name in log entries.
   */
  private String sourceClass = "SDPODIntegrationUtil";
  private static final String ADD_REQUEST = "ADD_REQUEST";
  
  /**
   * Returns a new object on each call; no instance state is shared between callers apart from the
   * static loggers.
   */
  public static SDPODIntegrationUtil  getInstance ()
  {
     return new SDPODIntegrationUtil();
  }
  public String getServiceDeskODBaseURL() throws Exception
  {
    String baseURL = "";
    try {
        Properties props = SolutionUtil.getInstance().getServerSettings(APPNAME_SDPOD);
        if(props.getProperty("SERVER") != null)
        {
          baseURL = props.getProperty("PROTOCOL")+"://"+props.getProperty("SERVER");  //Only Base URL
        }

      } catch (Exception e) {
        sdpodlogger.log(Level.WARNING,"Problem while getting SERVER URL ----------",e);
      }
    
    return baseURL;
  }
  
  /**
   * Builds a relative API path plus query string for the given operation. GET_REQUEST returns
   * early with a v3 list query for one row and no auth parameters. Any other operation yields
   * "/api/asset?OPERATION_NAME=<op>&authtoken=<key>&scope=sdpodapi".
   */
  public String getServiceDeskODURLParams(String typeofRequest) throws Exception
  {
    String apiURL = "";
    String sdpAuthKey = "";
    String params = "";
    String URLParams ="";
    try {
        Properties props = SolutionUtil.getInstance().getServerSettings(APPNAME_SDPOD);
        if(props.getProperty("SERVER") != null)
        {
          if(typeofRequest.equalsIgnoreCase("GET_REQUEST")){
            JSONObject critJSON = new JSONObject();
            JSONObject listJSON = new JSONObject();
            // The list_info criteria ask the v3 endpoint for one row, giving a small request that
            // can show whether the server answers.
            critJSON.put("row_count", 1);
            listJSON.put("list_info", critJSON);        
            // The JSON is URL-encoded because it travels as the input_data query parameter.
            String critStr = URLEncoder.encode(listJSON.toString(), "UTF-8");
            apiURL = "/api/v3/requests?input_data="+critStr;
            return apiURL;
          }
          else{
          apiURL = "/api/asset?";
          }
        }
      // When SERVER is missing this still runs, so apiURL stays "" and the result is only the
      // parameter string without a path.
      if (props.getProperty("AUTHENDICATION_KEY") != null)
      {
        sdpAuthKey =  props.getProperty("AUTHENDICATION_KEY");
        // The stored key goes through Encoder.convertFromBase before use; getServiceDeskODAuthKey
        // below returns it without this step.
        sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
      }
      } catch (Exception e) {
        sdpodlogger.log(Level.WARNING,"Problem while getting SERVER PARAMETERS of SDPOD Server ---------- ", e);
      }
    	
      // Reached after the try block even when settings could not be read, in which case the
      // authtoken parameter is empty.
      params = "OPERATION_NAME="+typeofRequest.trim()+"&authtoken="+sdpAuthKey.trim()+"&scope=sdpodapi";
      URLParams = apiURL+params;
       
    return  URLParams;
  }
  
  /**
   * Appends auth and operation parameters to a caller-supplied API path, choosing between the
   * token-in-URL style and the OAuth style. The choice depends on whether an OAuth client id is
   * stored.
   */
  public String getSDPODURLParams(String typeofRequest, String apiURL) throws Exception
  {
    String sdpAuthKey = "";
    String params = "";
    String URLParams ="";
    
    try {
        Properties props = SolutionUtil.getInstance().getServerSettings(APPNAME_SDPOD);
          
      if (props.getProperty("AUTHENDICATION_KEY") != null)
      {
        sdpAuthKey =  props.getProperty("AUTHENDICATION_KEY");
        sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
      }
      } catch (Exception e) {
        sdpodlogger.log(Level.WARNING,"Problem while getting SERVER PARAMETERS of SDPOD Server ", e);
      }
    	// A stored client id means requests authenticate through the Authorization header added in
    	// createSDPODUrlWrapper, so the authtoken is left out of the URL.
    	String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
      if(clientId==null){
        // Without a client id, IMPORT_DATA gets the full operation string. Any other operation
        // gets "?authtoken=<key>", which assumes apiURL carries no query string yet.
        if(typeofRequest.equalsIgnoreCase("IMPORT_DATA")){
        params = "OPERATION_NAME="+typeofRequest.trim()+"&authtoken="+sdpAuthKey.trim()+"&scope=sdpodapi";
        }else{
          params = "?authtoken="+sdpAuthKey.trim();
        }
      }else{
        // With a client id and an operation other than IMPORT_DATA, params stays empty and apiURL
        // is returned unchanged.
        if(typeofRequest.equalsIgnoreCase("IMPORT_DATA")){
        	params = "OPERATION_NAME="+typeofRequest.trim()+"&scope=sdpodapi";
        }
      }
      URLParams = apiURL+params;
       
    return URLParams;
  }
  
  /**
   * Returns the stored AUTHENDICATION_KEY trimmed but not passed through Encoder.convertFromBase,
   * or "" if absent or unreadable.
   */
  public String getServiceDeskODAuthKey() throws Exception
  {
    String sdpAuthKey = "";
    try {
        Properties props = SolutionUtil.getInstance().getServerSettings(APPNAME_SDPOD);
      if (props.getProperty("AUTHENDICATION_KEY") != null)
      {
        sdpAuthKey =  props.getProperty("AUTHENDICATION_KEY");
        sdpAuthKey =  sdpAuthKey.trim();
        
      }
      } catch (Exception e) {
        sdpodlogger.log(Level.WARNING,"Problem while getting Authentication Key of SDPOD Server ---------- ",e);
      }
     return sdpAuthKey;
  }
  

 
  /**
   * Opens a proxied connection for the URL through the integration API, always with method GET and
   * a form-encoded content type. It returns null when the URL is null or any step throws, and logs
   * the exception in the second case.
   */
  public URLConnection createSDPODURLConnection(URL url, boolean isItForDataPost) {
    URLConnection conn = null;
    try {
      if (url == null) {
        return null;
      }
     
      // Going through createSDPODUrlWrapper means this connection also picks up the OAuth
      // Authorization header when a client id is configured.
      URLWrapper urlWrapper = getInstance().createSDPODUrlWrapper(url.toString(), "GET", "application/x-www-form-urlencoded;charset=UTF-8", null, "UTF-8");
      conn = DCApiFactoryProvider.getIntegrationAPI().getConnectionWithProxy(urlWrapper);
      
      return conn;
    } catch (Exception e) {
      sdpodlogger.log(Level.WARNING, "Exception while Creating URL Connection for the URL ---------- ", e);
      return null;
    }
  }

  /**
   * When the proxy_defined parameter is "true", this returns the Base64 of "user:password" for a
   * proxy authorization header. It returns "" when no proxy is defined and null on failure.
   */
  public String getProxySettingsSDPOD() {
    try {
      String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
      Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
      Properties systemProperties = System.getProperties();
      
      String encodedUserPwd = "";
      if (proxyDefined != null && proxyDefined.equalsIgnoreCase("true")) {
        String proxyUser = (String) proxyProps.get("proxyUser");
        String proxyPass = (String) proxyProps.get("proxyPass");
        encodedUserPwd = Base64.getEncoder().encodeToString((proxyUser+":"+proxyPass).getBytes());
        CustomerInfoUtil.getInstance();
        // Outside SAS mode it also sets http.proxyHost and http.proxyPort as JVM system
        // properties. This changes proxy routing for every plain HTTP connection in the process,
        // not only this integration.
        if (!CustomerInfoUtil.isSAS()) {
          systemProperties.setProperty("http.proxyHost", (String) proxyProps.get("proxyHost"));
          systemProperties.setProperty("http.proxyPort", (String) proxyProps.get("proxyPort"));
          
          }
      }
      return encodedUserPwd;
    } catch (Exception e) {
      sdpodlogger.log(Level.WARNING,"Problem while confguring Proxy Settings for Sending Zip File to SDPOD Server  ---------- ", e.getMessage());
    }
    return null;
  }

  /**
   * Sends a GET to the given URL through SdpodRequestImpl and reduces the reply to a status. The
   * marker "unknownhostException" is passed through, a v3 JSON reply yields the status_code of its
   * first response_status entry as text, and anything else is returned as received, including
   * null.
   */
  public String validateKeySDPOD(String baseURL) {
    String responseSDPOD = " ";
    DataOutputStream dataOutStream = null;
    BufferedReader bufferRead = null;
    try {
      SdpodRequestImpl sdpodRequest = new SdpodRequestImpl();
      responseSDPOD =  sdpodRequest.createSDPODUrlConn(baseURL, "GET");
       if(responseSDPOD !=null && responseSDPOD.equalsIgnoreCase("unknownhostException") )
    	   return responseSDPOD;
      sdpodlogger.log(Level.FINE,"################## The Response From SDPOD Server is (Before Converting to JSON Object):  "+responseSDPOD+"   ##################");
      // The contains check is a cheap test for a JSON status reply before parsing; other replies,
      // such as HTML error pages, are returned untouched.
      if (responseSDPOD!=null && responseSDPOD.contains("response_status")) {
        JSONObject responseJson = new JSONObject(responseSDPOD);
        JSONArray responceArray = responseJson.getJSONArray("response_status");
        JSONObject statusJson = responceArray.getJSONObject(0);
        int statuscode = (int)statusJson.get("status_code");
        return String.valueOf(statuscode);
      } else {
        return responseSDPOD;
      }
    } catch (Exception e) {
    	int ampIndex = baseURL.indexOf("&");
    	String params = ampIndex >= 0 ? baseURL.substring(ampIndex) : "";
    	params = baseURL.replace(params, "");
    	params = params + "&scope=sdpodapi";
    	sdpodlogger.log(Level.WARNING,"Exception while Validating SDPOD KEY with URL:  {0}",params);
      // On failure the caller gets whatever was last assigned, which is the single-space initial
      // value if the request itself threw.
      return responseSDPOD;
    }  finally {
      try {
        if (bufferRead != null) {
          bufferRead.close();
        }
        if (dataOutStream != null) {
          dataOutStream.close();
        }
      } catch (Exception e) {
        sdpodlogger.log(Level.WARNING,"Exception while Closing Stream during Validation of SDPOD Server Settings ---------- ",e);
      }
    }
  }

  /**
   * Returns "" when the URL can be built and a connection object created, and "Server Unreachable"
   * when this method's own steps throw, such as a malformed URL. createSDPODURLConnection catches
   * its own errors and returns null, so a null connection still yields "".
   */
  public String validateSDPODServerSettings(String baseURL) {
    String errorMessage = "";
    try {
      URL servlet = new URL(baseURL);
      sdpodlogger.log(Level.INFO,"Server Settings Check:  URL (With Parameters) is: {0}",servlet);
      URLConnection conn = createSDPODURLConnection(servlet, false);
      if (conn != null) {
        errorMessage = "";
      }
    } catch (Exception e) {
      errorMessage = "Server Unreachable";
      sdpodlogger.log(Level.WARNING,"Exception while Validating SDPOD Server Settings with URL ---------- ",e);
    }
    return errorMessage;
  }
  
   /**
    * Returns the directory for this integration's XML files. In SAS mode it returns the parent of
    * the relative path (".../server-data") without joining server.home or creating anything.
    * Otherwise it creates server.home plus the relative path if needed and returns its canonical
    * path, or null on error.
    */
   public String getSaveDir() {
    String sourceMethod = "getSaveDir";
    try {
      String saveXML = File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "server-data" + File.separator + "sdpod-data";
      String saveDirPath = "";
      CustomerInfoUtil.getInstance();
       boolean isSAS = CustomerInfoUtil.isSAS();
       if (isSAS) {
         saveDirPath = saveXML;
         // getParent drops the last segment, so in SAS mode this method and getSaveZipDir return
         // the same directory.
         saveDirPath = new File(saveDirPath).getParent();
         return saveDirPath;
       }
      saveDirPath = System.getProperty("server.home") + saveXML;
      File saveDir = new File(saveDirPath);
      if (!saveDir.exists()) {
        // mkdirs may return false if another thread created the directory first; the result is
        // only logged, and the canonical path is returned regardless.
        boolean result = saveDir.mkdirs();
        SyMLogger.info(sdpodlogger, sourceClass, sourceMethod, "Directory to save XML Files is created. Dir Name: {0} \t return value: {1}", new Object[]{saveDirPath, result});
      }
      return saveDir.getCanonicalPath();
    } catch (Exception e) {
      SyMLogger.error(sdpodlogger, sourceClass, sourceMethod, "Exception in getting SaveDiretory Path for XML File in SDPODInvDataPopulator ----------", e);
    }
    return null;
  }
 
  /**
   * Same steps as getSaveDir for the ZIP output directory; in SAS mode it returns the same parent
   * path as getSaveDir.
   */
  public String getSaveZipDir() {
    String sourceMethod = "getSaveZipDir";
    try {
      String saveZip = File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "server-data" + File.separator + "sdpod-data-zip";
      String saveZipDirPath = "";
      CustomerInfoUtil.getInstance();
       boolean isSAS = CustomerInfoUtil.isSAS();
       if (isSAS) {
         saveZipDirPath = saveZip;
         saveZipDirPath = new File(saveZipDirPath).getParent();
         return saveZipDirPath;
       }
        saveZipDirPath = System.getProperty("server.home") + saveZip;
      File saveZipDir = new File(saveZipDirPath);
      if (!saveZipDir.exists()) {
        boolean result = saveZipDir.mkdirs();
        SyMLogger.info(sdpodlogger, sourceClass, sourceMethod, "Directory to save ZIP Files is created. Dir Name: {0} \t return value: {1}", new Object[]{saveZipDirPath, result});
      }
      return saveZipDir.getCanonicalPath();
    } catch (Exception e) {
      SyMLogger.error(sdpodlogger, sourceClass, sourceMethod, "Exception in getting SaveDiretory Path for ZIP File in SDPODInvDataPopulator ---------- ", e);
    }
    return null;
  }
  
  /**
   * Wraps the iterator's key/value pairs into {"operation": {<details key>: {...}}}. The details
   * key is "details" for the on-premise help desk and "Details" for the cloud service. If both
   * modes report true, the cloud key wins because it is assigned second. It returns null if
   * building fails.
   */
  public JSONObject appendJSONElement(Iterator itr, String type){
    boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
    boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
   JSONObject addRequest = new JSONObject();//Creating the Main JSON Object
   String jsonDetail = new String();
   String jsonOperation = "operation";
   if(bServiceDeskEnabled){
     jsonDetail = "details";
     sdplogger.log(Level.INFO,"appendJSONElement for Type : {0}",type);
   }
   if(bserviceDeskODEnabled){
     jsonDetail = "Details";
     sdpodlogger.log(Level.INFO,"appendJSONElement for Type : {0}",type);
   }
   try{
    JSONObject requestDetails = new JSONObject();
     {
       JSONObject details = new JSONObject();
       // Request operations put the pairs directly under the details key. For example ADD_REQUEST
       // with subject=Printer in cloud mode gives {"operation":{"Details":{"subject":"Printer"}}}.
       if (type.equalsIgnoreCase(ADD_REQUEST) || type.equalsIgnoreCase("GET_REQUEST") || type.equalsIgnoreCase("EDIT_REQUEST") || type.equalsIgnoreCase("CLOSE_REQUEST")) {
         populateJSON(itr, requestDetails);
       }else if (type.equalsIgnoreCase("ADD_WORKLOG")) {
         JSONObject worklogs = new JSONObject();
         JSONObject worklog = new JSONObject();
         populateJSON(itr, worklog);
         worklogs.put("worklog", worklog);
         requestDetails.put("worklogs", worklogs);
       }
       details.put(jsonDetail, requestDetails);
       addRequest.put(jsonOperation, details);
         if (bserviceDeskODEnabled){
              sdpodlogger.log(Level.FINE,"appendJSONElement addRequest JSON - {0}",addRequest);
         }
         if (bServiceDeskEnabled){
              sdplogger.log(Level.FINE,"appendJSONElement addRequest JSON - {0}",addRequest);
         }
     }
   }catch(Exception e){
    if(bserviceDeskODEnabled){ sdpodlogger.log(Level.WARNING, "appendJSONElement Error ---------- ", e); }
    if(bServiceDeskEnabled){ sdplogger.log(Level.WARNING, "appendJSONElement Error ---------- ", e); }
    return null;
    }
   return addRequest;
  }
  
   /**
    * Prepares a request wrapper with 30-second connect and read timeouts, caching off and the
    * optional charset, content-type and accept headers. When an OAuth client id is stored, it also
    * adds a bearer-style Authorization header. It returns null for a null URL or on any exception.
    */
   public URLWrapper createSDPODUrlWrapper(String url, String method, String contentType, String accept, String charSet) {
    try {
      if (url == null) {
        return null;
      }
      URLWrapper urlWrapper = new URLWrapper(url,true);
      urlWrapper.setDoOutput(true);
      urlWrapper.setDoInput(true);
      urlWrapper.setUseCaches(false);
      urlWrapper.setConnectTimeout(30000);
      urlWrapper.setReadTimeout(30000);
      urlWrapper.setRequestMethod(method);
      urlWrapper.addRequestProperty("User-Agent", "Desktopcentral");
      if (charSet != null) {
        urlWrapper.setRequestProperty("Accept-Charset", charSet);
      }

      if (contentType != null) {
        urlWrapper.setRequestProperty("Content-Type", contentType);
      }

      if (accept != null) {
        urlWrapper.setRequestProperty("Accept", accept);
      }
      String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
			// URLs containing refresh_token or v2/token are left without the header, so requests
			// that obtain tokens are not themselves given a token first.
			if(!url.contains("refresh_token")
					&& !url.contains("v2/token") && clientId!=null && !clientId.isEmpty()){
				String expirtTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
				// The stored expiry is compared as epoch milliseconds. A missing, empty or past
				// expiry (for example expiry 1000 with current time 2000) fetches a new token,
				// while a future one reuses the stored token. A non-numeric expiry throws
				// NumberFormatException, which makes this method return null.
				if(expirtTime==null || expirtTime.isEmpty() || Long.parseLong(expirtTime)<=System.currentTimeMillis()){
					String accessToken = SdpodRequestImpl.class.newInstance().generateAccessTokenfromRefreshToken();
					urlWrapper.setRequestProperty("Authorization", "Zoho-oauthtoken "+accessToken);
				}else{
					String token = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_ACCESSTOKEN");
					urlWrapper.setRequestProperty("Authorization", "Zoho-oauthtoken "+token);
				}
			}
      return urlWrapper;
    } catch (Exception e) {
      sdpodlogger.log(Level.WARNING, "Exception while Creating URL Connection for the URL ---------- ", e);
      return null;
    }
  }
  
  /**
   * Posts a form-encoded body built from operationProp and the optional JSON payload to the URL,
   * and returns the concatenated reply lines. Any failure, including a null wrapper from
   * createSDPODUrlWrapper, is logged and gives whatever text was read so far, often "".
   */
  public String requestSDPOD(String url, JSONObject addRequest, Properties operationProp) 
	{
		URLWrapper sdpodUrlWrapper = createSDPODUrlWrapper(url, "POST", "application/x-www-form-urlencoded;charset=UTF-8", null, "UTF-8");
		String params = "";
		String line = "";
		String urlParams ="";
		StringBuffer strbuff = new StringBuffer();

		
		// String.valueOf turns a missing property into the text "null", so operationName is never
		// null and the null checks below only guard the converted key.
		String authenticationKey = String.valueOf(operationProp.getProperty("AUTHENTICATION_KEY"));
		String operationName = String.valueOf(operationProp.getProperty("OPERATION_NAME"));
		
		boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
		boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
		try {
			authenticationKey=Encoder.convertFromBase(authenticationKey);

			if (authenticationKey != null && operationName != null) {
				// In cloud mode without a client id the token travels in the body; with a client
				// id it is left out, since createSDPODUrlWrapper has already set the Authorization
				// header.
				if(bserviceDeskODEnabled){
					String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
					if(clientId==null){
					params = "OPERATION_NAME=" + operationName.trim()+"&authtoken=" + authenticationKey.trim() + "&scope=sdpodapi";	
					}else{
						params = "OPERATION_NAME=" + operationName.trim()+"&scope=sdpodapi";
						// urlParams mirrors params without any token so it can be logged; in the
						// token-in-body case it stays empty until the payload is appended.
						urlParams = "OPERATION_NAME=" + operationName.trim()+"&scope=sdpodapi";
					}
				}

				// On-premise mode replaces any cloud parameters with a TECHNICIAN_KEY body that
				// requests JSON. If both modes are on, this format is sent.
				if (bServiceDeskEnabled) {
					params = "TECHNICIAN_KEY=" + authenticationKey.trim() + "&" + "OPERATION_NAME" + "=" + operationName.trim() + "&" +"format"+"=json";
					urlParams = "OPERATION_NAME" + "=" + operationName.trim() + "&" +"format"+"=json";
				}
			}

			if (addRequest != null) {
					String strAddRequest = URLEncoder.encode(addRequest.toString(), "UTF-8");
					if (authenticationKey != null && operationName != null && strAddRequest != null) {
						// MSP setups name the payload parameter "data" and others "INPUT_DATA";
						// both carry the URL-encoded JSON from appendJSONElement.
						if (CustomerInfoUtil.getInstance().isMSP()) {
							params = params + "&" + "data" + "=" + strAddRequest ;
							urlParams = urlParams + "&" + "data" + "=" + strAddRequest ;
						} else {
							params = params + "&" + "INPUT_DATA" + "=" + strAddRequest ;
							urlParams = urlParams + "&" + "INPUT_DATA" + "=" + strAddRequest ;
						}
					}	
				}
			
			if(bserviceDeskODEnabled){sdpodlogger.log(Level.INFO,"requestSDP Request to SDP - {0} URLPARAMS - {1}", new Object[]{operationName, urlParams});}
			if(bServiceDeskEnabled){sdplogger.log(Level.INFO,"requestSDP Request to SDP - {0} URLPARAMS - {1}", new Object[]{operationName, urlParams});}
			OutputStreamWriter osw = null;
			// The body must be set on the wrapper before getConnectionWithProxy, which sends the
			// request and returns the live connection whose reply is read below.
			sdpodUrlWrapper.setPostData(params.getBytes());
			HttpURLConnection conn = DCApiFactoryProvider.getIntegrationAPI().getConnectionWithProxy(sdpodUrlWrapper);
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// readLine drops line breaks, so a multi-line reply is joined into one string; JSON
			// parsing downstream is unaffected.
			while ((line = rd.readLine()) != null) {
				strbuff.append(line);
			}


			if (conn.getDoOutput() && osw != null) {
				osw.close();
			}
			rd.close();
		} catch (Exception e) {
			if(bserviceDeskODEnabled){sdpodlogger.log(Level.WARNING,"requestSDP SDPOD HelpDesk Request Exception----------------------",e);}
			if(bServiceDeskEnabled){sdplogger.log(Level.WARNING,"requestSDP SDP HelpDesk Request Exception--------------------------",e);}
		}
		return strbuff.toString();
  }
	
	/**
	 * Same body-building rules as requestSDPOD, but for a connection the caller has already
	 * opened. In cloud OAuth mode this method sets the Authorization header on that connection
	 * itself.
	 */
	public String requestSDP(URLConnection conn, JSONObject addRequest, Properties operationProp) 
	{
		String params = "";
		String line = "";
		String urlParams ="";
		StringBuffer strbuff = new StringBuffer();

		
		String authenticationKey = String.valueOf(operationProp.getProperty("AUTHENTICATION_KEY"));
		String operationName = String.valueOf(operationProp.getProperty("OPERATION_NAME"));
		
		boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
		boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
		try {
			authenticationKey=Encoder.convertFromBase(authenticationKey);

			if (authenticationKey != null && operationName != null) {
				if(bserviceDeskODEnabled){
					String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
					if(clientId==null){
					params = "OPERATION_NAME=" + operationName.trim()+"&authtoken=" + authenticationKey.trim() + "&scope=sdpodapi";	
					}else{
						String expirtTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
						// The token check mirrors createSDPODUrlWrapper: an expired, empty or
						// missing expiry triggers a refresh, and a non-numeric one throws and ends
						// in the catch below with an empty result.
						if(expirtTime==null || expirtTime.isEmpty() || Long.parseLong(expirtTime)<=System.currentTimeMillis()){
							String accessToken = SdpodRequestImpl.class.newInstance().generateAccessTokenfromRefreshToken();
							// Request headers must be set before getOutputStream or getInputStream
							// is called, because either call connects and later header changes
							// then fail.
							conn.setRequestProperty("Authorization", "Zoho-oauthtoken "+accessToken);
						}else{
							String token = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_ACCESSTOKEN");
							conn.setRequestProperty("Authorization", "Zoho-oauthtoken "+token);
						}
						params = "OPERATION_NAME=" + operationName.trim()+"&scope=sdpodapi";
						urlParams = "OPERATION_NAME=" + operationName.trim()+"&scope=sdpodapi";
					}
				}

				if (bServiceDeskEnabled) {
					params = "TECHNICIAN_KEY=" + authenticationKey.trim() + "&" + "OPERATION_NAME" + "=" + operationName.trim() + "&" +"format"+"=json";
					urlParams = "OPERATION_NAME" + "=" + operationName.trim() + "&" +"format"+"=json";
				}
			}

			if (addRequest != null) {
					String strAddRequest = URLEncoder.encode(addRequest.toString(), "UTF-8");
					if (authenticationKey != null && operationName != null && strAddRequest != null) {
						if (CustomerInfoUtil.getInstance().isMSP()) {
							params = params + "&" + "data" + "=" + strAddRequest ;
							urlParams = urlParams + "&" + "data" + "=" + strAddRequest ;
						} else {
							params = params + "&" + "INPUT_DATA" + "=" + strAddRequest ;
							urlParams = urlParams + "&" + "INPUT_DATA" + "=" + strAddRequest ;
						}
					}	
				}
			
			if(bserviceDeskODEnabled){sdpodlogger.log(Level.INFO,"requestSDP Request to SDP - {0} URLPARAMS - {1}", new Object[]{operationName, urlParams});}
			if(bServiceDeskEnabled){sdplogger.log(Level.INFO,"requestSDP Request to SDP - {0} URLPARAMS - {1}", new Object[]{operationName, urlParams});}
			OutputStreamWriter osw = null;
			// The body is written only if the caller enabled output on the connection. Otherwise
			// the request goes out without parameters and only the reply is read.
			if (conn.getDoOutput()) {
				osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				osw.write(params);
				osw.flush();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = rd.readLine()) != null) {
				strbuff.append(line);
			}


			if (conn.getDoOutput() && osw != null) {
				osw.close();
			}
			rd.close();
		} catch (Exception e) {
			if(bserviceDeskODEnabled){sdpodlogger.log(Level.WARNING,"requestSDP SDPOD HelpDesk Request Exception----------------------",e);}
			if(bServiceDeskEnabled){sdplogger.log(Level.WARNING,"requestSDP SDP HelpDesk Request Exception--------------------------",e);}
		}
		return strbuff.toString();
	}
  
  /**
   * Parses a help-desk JSON reply and returns the status used by callers. That value is
   * result.status for real tickets, or result.message for trial tickets, or "" if parsing fails.
   * Along the way it records usage counters, deletes successful trial tickets and writes an
   * access-log entry for ADD_REQUEST.
   */
  public String retrieveStatusFromJSONResponse(String response, Properties operationProp) {
    String statusValue = "";
    String messageValue = "";
    String workOrderID = "";
    String sdpStatus = "";
    boolean bServiceDeskEnabled;
    boolean bserviceDeskODEnabled;
    bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
    bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
    try {

      String operationName = String.valueOf(operationProp.getProperty("OPERATION_NAME"));
      String typeOfOperation = String.valueOf(operationProp.getProperty("TYPE_OF_OPERATION"));
      
      // Boolean.valueOf of the text "null" is false, so when IS_NOT_TRAIL is missing the reply is
      // handled as a trial.
      Boolean isNotTrial = Boolean.valueOf((operationProp.getProperty("IS_NOT_TRAIL")));
      Boolean isWorkLogEnabled = Boolean.valueOf((operationProp.getProperty("IS_WORKLOG_ENABLED")));
      JSONObject responseJSON = new JSONObject(response);       
      // Asset update and delete replies wrap the usual structure in API.response, so it is
      // unwrapped first to reach the same operation.result path.
      if(typeOfOperation.equalsIgnoreCase("updateasset") || typeOfOperation.equalsIgnoreCase("deleteasset")){    	
    	  responseJSON= responseJSON.getJSONObject("API").getJSONObject("response");
      }
      
      		JSONObject operationResponse = responseJSON.getJSONObject("operation");
      		JSONObject resultofResponse = operationResponse.getJSONObject("result");
        
      		statusValue = (String)resultofResponse.get("status");
      		messageValue = (String)resultofResponse.get("message");

      if (operationName.equalsIgnoreCase(ADD_REQUEST) && statusValue.equalsIgnoreCase("success")) 
      {
       // The work-order id is read only for a successful ADD_REQUEST, and always with the v1
       // layout; otherwise it stays "" for the cleanup calls below.
       workOrderID = getWorkOrderId(operationResponse, "v1");
      }
     
      if(bserviceDeskODEnabled){sdpodlogger.log(Level.INFO,"retrieveStatusFromJSONResponse Response from SDPOD  Status:   {0}  Message is:   {1}  WorkOrderValue is: {2} ",new Object[]{statusValue,messageValue,workOrderID});}
      if(bServiceDeskEnabled){sdplogger.log(Level.INFO,"retrieveStatusFromJSONResponse Response from SDP  Status:   {0}  Message is:   {1}  WorkOrderValue is: {2} ",new Object[]{statusValue,messageValue,workOrderID});}


      if (isNotTrial) {
        sdpStatus = statusValue;
      } else {
        // trial tickets are removed again once they were created
        sdpStatus = messageValue;
        String responseStatus =statusValue;
        // Trial cleanup runs only when the create call succeeded. In on-premise mode an optional
        // worklog is added first, and its return value replaces the message as the returned
        // status. The ticket is then deleted.
        if (bServiceDeskEnabled && responseStatus.equalsIgnoreCase("Success")) {
          HelpDeskRequestInterface helpDeskRequestInterface = HelpDeskFactory.getRequestObject();
          if (isWorkLogEnabled) {
                //addWorklogForTrialTicket
              sdpStatus = helpDeskRequestInterface.addWorklogForTrialTicket(workOrderID, operationProp);
            }
            helpDeskRequestInterface.deleteRequest(workOrderID);
          }
          if (bserviceDeskODEnabled && responseStatus.equalsIgnoreCase("Success")) {
                  HelpDeskFactory.getSDPODRequestObject().deleteRequest(workOrderID);
          }
      }
     
      // METRACKING STARTS HERE
      addMETrackingDataSDPDC(typeOfOperation, statusValue, isNotTrial);
      
      // METRACKING ENDS HERE
      // Access Log starts here
      if(operationName.equalsIgnoreCase("ADD_REQUEST"))
      {
          boolean postStaus = true;
          // The access-log flag is true only when the returned status equals "success". For a
          // trial ticket that status is the message text, or the worklog result, so it is usually
          // logged as not posted.
          if (sdpStatus == null || !sdpStatus.equalsIgnoreCase("success"))
          {
              postStaus = false;
          }
          SolutionUtil.getInstance().doAccessLogTicketEntries(operationProp, postStaus);
      }
      // Access Log ends here
    }
    catch (Exception e) {
      if (bserviceDeskODEnabled) {
        sdpodlogger.log(Level.WARNING, "retrieveStatusFromJSONResponse Error from SDPOD ---------- ", e);
      }
      if (bServiceDeskEnabled) {
        sdplogger.log(Level.WARNING, "retrieveStatusFromJSONResponse Error from SDP ---------- ", e);
      }
    }
    return sdpStatus;
  }  
  
  /**
   * Writes one fixed-width row (feature, computer, XML file, ZIP file, YES or NO) to the access
   * log, after making sure the header exists. Missing map entries appear as the text "null", and
   * any exception is only printed.
   */
  public void doSDPODAccessLogEntries(HashMap hsContentAfterPost, boolean dataPosted)
	{
	try{
	    String zipFileName = String.valueOf(hsContentAfterPost.get("zipFileName"));
	    String xmlFileName = String.valueOf(hsContentAfterPost.get("xmlFileName"));
	    String feature = "Asset";
	    int lenComputerName =8;
	    int lenzipFileName =26;
	    int lenxmlFileName =24;
	    int lenfeature =6;
	    // The computer name is the XML file name minus its last 18 characters. A name shorter than
	    // 18 characters throws StringIndexOutOfBoundsException, and no row is written.
	    String computerName =xmlFileName.substring(0,xmlFileName.length() -18);
	    String printstr="";
	    int gaplen1 =12;
	    doSDPODAccessFileHandling();
	    printstr=feature;
	    // Each column is padded with (expected width − actual length + 12) spaces. For example
	    // "Asset" has length 5 against a width of 6, giving 1 + 12 = 13 spaces. A value more than
	    // 12 characters over its width gets no padding.
	    printstr= fillgaps(printstr, lenfeature-feature.length()+gaplen1);
	    printstr+=computerName;
	    printstr= fillgaps(printstr, lenComputerName-computerName.length()+gaplen1);
	    printstr+=xmlFileName;
	    printstr= fillgaps(printstr, lenxmlFileName-xmlFileName.length()+gaplen1);
	    printstr+=zipFileName;
	    printstr=  fillgaps(printstr, lenzipFileName-zipFileName.length()+gaplen1);
	    if(dataPosted)
	    {
	        printstr+="YES";
	    }
	    else{
	        printstr+="NO";
	        
	    }
	    sdpodaccesslogger.log(Level.INFO, printstr);
	}catch(Exception e){
	    e.printStackTrace();
	}
	    
	}
	/**
	 * Appends gaplen spaces; zero or negative gaplen returns the string unchanged.
	 */
	private String fillgaps(String strVal,int gaplen)
	{
	    for(int i =0;i<gaplen;i++)
		{
		    strVal+=" ";
		}
	    return strVal;
	}
	
	// writes the column header once the access log holds fewer than three lines
	private void doSDPODAccessFileHandling()
	{
	    String sourceMethod ="doSDPODAccessFileHandling";
	    try 
	    {
		boolean bRet =false;
		String runThrLog ="";
		// The file checked is logs/sdpodaccesslog0.txt under server.home. A missing file counts as
		// empty, so the header is written.
		String str =  System.getProperty("server.home") + File.separator + "logs" + File.separator+"sdpodaccesslog0.txt";
		File file = new File(str);
		if(file.exists())
		{
		int count =0;
		FileReader fr = new FileReader(file);
		LineNumberReader ln = new LineNumberReader(fr);
		String line1 = runThrLog;
		
		while((line1=ln.readLine()) != null)
		{
		// count reaches 2 only on the third line read, so bRet becomes true only for files with
		// three or more lines.
		if(count >= 2){
		bRet=true;
		break;
		}
		count++;
		}
		ln.close();
		fr.close();
		}else{
		SyMLogger.info(sdpodlogger, sourceClass, sourceMethod, "File does not exists!");
		bRet= false;
		}
		if(!bRet)
		{
		    SyMLogger.info(sdpodlogger, sourceClass, sourceMethod, "sdpodaccesslog0.log -> DATA ABSENT");
		    String line1 ="FEATURE            COMPUTER            XML_FILENAME                          ZIP_FILENAME                IS_DATA_POSTED";
		    String line2 ="-------            --------            ------------                          ------------                --------------";
		    sdpodaccesslogger.log(Level.INFO, line1);
		    sdpodaccesslogger.log(Level.INFO, line2);
		    
		}
	    } catch (Exception ex) {
		SyMLogger.error(sdpodlogger, sourceClass, sourceMethod, "Exception in doAccessFileHandling", ex);
	    } 
	    
	 }
	
	//method to add the metracking data
	
	public void addMETrackingDatapostSDPDC(int statuscode){		
		
		if(statuscode == 5000)
		{
			//TotalCount
			METrackParamManager.incrementMETrackParams("TotalCount");
		}
		else if(statuscode == 4000)
		{
			//SuccessCount
			METrackParamManager.incrementMETrackParams("SuccessCount");
		}
		else if(statuscode == 4001)
		{
			METrackParamManager.incrementMETrackParams("DiffNoFilesAttachedCount");
		}
		else if(statuscode == 4008)
		{
			//invalid xml format
			METrackParamManager.incrementMETrackParams("InvalidXMLFormatCount");
		}
		else if(statuscode == 4003)
		{
			METrackParamManager.incrementMETrackParams("MaxSizeReachedCount");
		}
		else if(statuscode == 4004)
		{
			METrackParamManager.incrementMETrackParams("EmptyFileCount");
		}
		else if(statuscode == 4005)
		{
			METrackParamManager.incrementMETrackParams("FullScanFailCount");
		}
		else if(statuscode == 4006)
		{
			METrackParamManager.incrementMETrackParams("DiffScanFailCount");
		}
		else if(statuscode == 4007)
		{
			METrackParamManager.incrementMETrackParams("CompNACount");
		}
		else if(statuscode == 5001)
		{
			METrackParamManager.incrementMETrackParams("FailCount");
		}
		else if(statuscode == 5005)
		{
			METrackParamManager.incrementMETrackParams("SDPNotReachableCount");
		}
		else if(statuscode == 5004)
		{
			METrackParamManager.incrementMETrackParams("DCExceptionCount");
		}
	}
	
	/**
	 * Increments an SDPOD usage counter for the status code, only when the server is not in SAS
	 * mode; codes without a branch are ignored. Because the first branch already catches 4005,
	 * that code increments SDPODTotalCount.
	 */
	public void addMETrackingDatapostSDPOD(int statuscode){		
		com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance();
		boolean isSAS = com.adventnet.sym.server.admin.CustomerInfoUtil.isSAS();
                if(!isSAS)
                {
                    if(statuscode == 4005)
                    {
                        //TotalCount
                        METrackParamManager.incrementMETrackParams("SDPODTotalCount");
                    }
                    else if(statuscode == 4000)
                    {
                        METrackParamManager.incrementMETrackParams("SDPODFailCount");
                    }
                    else if(statuscode == 4001)
                    {
                            METrackParamManager.incrementMETrackParams("SDPODInvalidXMLCount");
                    }
                    else if(statuscode == 4002)
                    {
                            METrackParamManager.incrementMETrackParams("SDPODCompNACount");
                    }
                    else if(statuscode == 4003)
                    {
                            METrackParamManager.incrementMETrackParams("SDPODInternalErrCnt");
                    }
                    else if(statuscode == 4004)
                    {
                        // agent limit reached
                            METrackParamManager.incrementMETrackParams("SDPODLicenseLmtReachedCnt");
                    }
                    else if(statuscode == 4005)
                    {
                            METrackParamManager.incrementMETrackParams("SDPODDCExceptionCount");
                    }
                }
	}
	
	   /**
	    * Increments a success or failure counter for the operation type, only for non-trial
	    * requests. A null or non-"success" status counts as a failure, and types without a branch
	    * record nothing.
	    */
	   public void addMETrackingDataSDPDC(String typeOfOperation, String responseStatus, Boolean isNotTrial)
    {
        if(isNotTrial) 
        {
          if (typeOfOperation.equalsIgnoreCase(ADD_REQUEST)) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("HTR_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("HTR_Fail");
            }
          } 
          else if (typeOfOperation.equalsIgnoreCase("ADD_CHAT_REQUEST")) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("CHTR_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("CHTR_Fail");
            }
          }
          else if (typeOfOperation.equalsIgnoreCase("ADD_ALERT")) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("AHTR_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("AHTR_Fail");
            }
          }
          else if (typeOfOperation.equalsIgnoreCase("ADD_WORKLOG")) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("Wlog_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("Wlog_Fail");
            }
          }
          else if (typeOfOperation.equalsIgnoreCase("ADD_NOTE")) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("Notes_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("Notes_Fail");
            }
          }
          else if (typeOfOperation.equalsIgnoreCase("ADD_RESOLUTION")) 
          {
            if (responseStatus!=null && responseStatus.equalsIgnoreCase("success"))
            {
            METrackParamManager.incrementMETrackParams("Resol_Succ");
            }
            else
            {
              METrackParamManager.incrementMETrackParams("Resol_Fail");
            }
          }
        }
    }
        
	/**
	 * Copies every remaining iterator entry into the JSON object as string key and value and
	 * returns the same object. Later duplicate keys overwrite earlier ones. A null key or value
	 * throws from toString, which appendJSONElement catches and turns into a null result.
	 */
	public JSONObject populateJSON(Iterator itr, JSONObject json) throws Exception {
	  while (itr.hasNext()) {
	    Map.Entry entry = (Map.Entry) itr.next();
	    String propKey = entry.getKey().toString();
	    String propValue = entry.getValue().toString();
	    json.put(propKey, propValue);

	  }
	  return json;
	}
	
	/**
	 * Reads the ticket id from an operation reply. v3 replies give request.id. Older replies give
	 * details.workorderid in MSP setups and Details.WORKORDERID otherwise. A missing field is
	 * logged and yields "".
	 */
	public String getWorkOrderId(JSONObject operationResponse,String apiVersion) throws Exception {
	  String workOrderID = "";
	  try{
		  if(apiVersion != null && apiVersion.equalsIgnoreCase("v3")){
	      JSONObject requestJSON = operationResponse.getJSONObject("request");
	      workOrderID = requestJSON.getString("id");
	    }else{
	    if (CustomerInfoUtil.getInstance().isMSP()) {
	      JSONObject detailsofResponse = operationResponse.getJSONObject("details");
	      workOrderID = (String)detailsofResponse.get("workorderid");
	      
	    } else {
	      JSONObject detailsofResponse = operationResponse.getJSONObject("Details");
	      workOrderID = (String)detailsofResponse.get("WORKORDERID");
	    }
	      }
	      
	} catch (Exception e) {
	  sdpodlogger.log(Level.WARNING, "getWorkOrderId Problem while getting Authentication Key of SDPOD Server ---------- ", e);
	}
	return workOrderID;
	}
  /**
   * Sends one computer's identity fields with this server's instance id to the agent-approval
   * check-and-add endpoint as a PUT with a form-encoded input_data body. It returns the reply's
   * status and status_message. Any non-200 response or parse failure is thrown to the caller
   * rather than returned.
   */
  public static Map sendDataToSDPOD(Map resourceMap) throws Exception
	{   
		Map responseMap = new HashMap();
		Logger somLogger =  Logger.getLogger("SoMLogger");
                try{
			String instanceID = SolutionUtil.getInstance().getECInstanceID();	
                        somLogger.log(Level.INFO, "Sending Data to SDP OD ec_resourceid : {0} , workstation_name : {1} , domain_name : {2}",new Object[]{resourceMap.get("ec_resourceid"),resourceMap.get("name"),resourceMap.get("domain_name")});
			JSONObject agentApprovalJSON = new JSONObject();
			// Each field goes through String.valueOf, so a key missing from resourceMap is sent as
			// the text "null" rather than left out.
			agentApprovalJSON.put("ec_resourceid", String.valueOf(resourceMap.get("ec_resourceid")));
			agentApprovalJSON.put("name", String.valueOf(resourceMap.get("name")));
			agentApprovalJSON.put("service_tag", String.valueOf(resourceMap.get("service_tag")));
			agentApprovalJSON.put("mac_address", String.valueOf(resourceMap.get("mac_address")));
			agentApprovalJSON.put("ip_address", String.valueOf(resourceMap.get("ip_address")));
			agentApprovalJSON.put("ro_id", String.valueOf(resourceMap.get("ro_id")));
			agentApprovalJSON.put("domain_name", String.valueOf(resourceMap.get("domain_name")));
			agentApprovalJSON.put("instance_id", String.valueOf(instanceID));
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("agent_approval", agentApprovalJSON);
			String data = "input_data="+URLEncoder.encode(inputJSON.toString(), "UTF-8");
			
			String apiUrl = "/api/v3/agent_approvals/_check_and_add";
			String appName = "HelpDeskOD";
			Map serverProps = SolutionUtil.getInstance().constructServerProps(appName,null);
			String baseURL = serverProps.get("serverProtocol")+"://"+serverProps.get("serverName");
			// getsdpProtocol may rewrite the protocol part of the base URL before the endpoint
			// path is appended.
			baseURL = SolutionUtil.getInstance().getsdpProtocol(baseURL);
			URL servlet = new URL(baseURL+apiUrl);
			
			HttpURLConnection httpURLConnection = (HttpURLConnection) servlet.openConnection();
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setReadTimeout(30000);
			httpURLConnection.setConnectTimeout(30000);
			httpURLConnection.setRequestMethod("PUT");
			httpURLConnection.setRequestProperty("Accept", "application/vnd.manageengine.sdp.v3+json");
			httpURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			
			// Auth details are applied after the request setup and before getOutputStream, because
			// opening the output stream connects and fixes the headers.
			httpURLConnection = SolutionUtil.getInstance().setAuthDetailsForSDPConnection(httpURLConnection); 
			
			DataOutputStream outputStream = new DataOutputStream( httpURLConnection.getOutputStream() );
			try {
				outputStream.writeBytes(data);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			int code = httpURLConnection.getResponseCode();
			// A non-200 response disconnects and throws before the reply body is read, so
			// responseMap is never returned partly filled.
			if(code != 200){
                          somLogger.log(Level.SEVERE,"Computer data send to SDP Failed. ec_resourceid : {0} , name : {1} , domain_name : {2}",
                          new Object[]{resourceMap.get("ec_resourceid"),resourceMap.get("name"),resourceMap.get("domain_name")});
				httpURLConnection.disconnect();
				throw new Exception("Failed to send resource data to SDP");
			}else{
                          somLogger.log(Level.INFO,"Computer data send to SDP successfully. ec_resourceid : {0} , name : {1} , domain_name : {2}",
                          new Object[]{resourceMap.get("ec_resourceid"),resourceMap.get("name"),resourceMap.get("domain_name")});
                        }
			
			BufferedReader br = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream())));

			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				sb.append(line+"\n");
			}
			br.close();		
			JSONObject responseJson = new JSONObject(sb.toString());
			// getJSONObject throws when agent_approval is absent, and that exception reaches the
			// caller through the rethrow below.
			JSONObject agentApproval = responseJson.getJSONObject("agent_approval");
			if(agentApproval != null){
				String status = agentApproval.getString("status");
				String statusMessage = agentApproval.getString("status_message");
				responseMap.put("status", status);
				responseMap.put("statusMessage", statusMessage);
			}
			
		}catch(Exception ex){
			throw ex;
		}
		return responseMap;
		
	}
}
