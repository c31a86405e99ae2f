/*
 * Bridges the help-desk request interface to an SDPOD server over HTTP. Adding and deleting
 * requests go through SDPODIntegrationUtil.requestSDPOD with a Properties bundle naming the
 * operation, while attachments are sent as a hand-built multipart POST. Asset state updates and
 * deletions first look workstations up by name in batches of 50 through a list_info search, then
 * issue one PUT or DELETE on the ids the server returns, all through createSDPODUrlConn. OAuth
 * client data, tokens and expiry are held as integration parameters in SolutionUtil:
 * generateOAuthTokensfromSDP creates them, generateAccessTokenfromRefreshToken renews the access
 * token, and addAttachment reads them. Most failures are logged and swallowed, so callers get
 * empty strings, status text or null rather than exceptions.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds no instance state; every method reads its configuration from singletons, so any instance,
 * including the one addAttachment creates, behaves the same.
 */
public class SdpodRequestImpl implements HelpDeskRequestInterface, SdpRequestConstants{

	public static final String APPNAME = "HelpDeskOD";
    private static Logger logger = Logger.getLogger("SDPODIntegrationLog");
    /**
     * Ends in '?' so a query string can be appended directly after the path.
     */
    private static final String ADD_REQ_SPDOD_URL = "/api/json/request?";
    /**
     * Also reused by addAttachment as the path before the request id, e.g. base +
     * '/api/json/request/' + '42' + '/attach?OPERATION_NAME=ADD_ATTACHMENT'.
     */
    private static final String DELETE_REQ_SPDOD_URL = "/api/json/request/";
	/**
	 *This Method is used for add the Request into SDPOD Server
	 */
	@Override
	public String addRequest(Properties propRequest, String typeOfRequest, boolean isNotTrial, boolean isWorkLogEnabled) {

         // Stays empty if anything in the try block throws, so a failed add returns the empty
         // string rather than null.
         String  responsefromSdpOD = "";
        String authenticationKey = "";
		String apiurl = "";
		URL urlObj = null;
		
		SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
		try{
			
			// Walks every entry of the caller's request properties; appendJSONElement consumes
			// this iterator to build the ADD_REQUEST payload.
			Iterator itr = propRequest.entrySet().iterator();
			JSONObject addRequestJSON = new JSONObject();
			
			apiurl= sdpODIntegrationUtil.getServiceDeskODBaseURL() + ADD_REQ_SPDOD_URL;
			authenticationKey = sdpODIntegrationUtil.getServiceDeskODAuthKey();
			// Building the URL validates the configured base; a base without a protocol throws
			// MalformedURLException here, which the catch below logs, skipping the send.
			urlObj = new URL(apiurl);
			logger.log(Level.INFO, "URL (to Send HelpDesk Request & Alerts) is: " + urlObj);
				
	         addRequestJSON = sdpODIntegrationUtil.appendJSONElement(itr, "ADD_REQUEST");
						    
			// Operation metadata travels beside the JSON body; the same key spellings, including
			// IS_NOT_TRAIL, are used by deleteRequest and addAttachment.
			Properties addRequestProp = new Properties();
			addRequestProp.setProperty("AUTHENTICATION_KEY", authenticationKey);
			addRequestProp.setProperty("OPERATION_NAME", "ADD_REQUEST");
			addRequestProp.setProperty("TYPE_OF_OPERATION", typeOfRequest);
			addRequestProp.setProperty("IS_NOT_TRAIL", String.valueOf(isNotTrial));
			addRequestProp.setProperty("IS_WORKLOG_ENABLED", String.valueOf(isWorkLogEnabled));
			
			
			// The URL is passed back as a string; urlObj was built to validate and log it.
			responsefromSdpOD = sdpODIntegrationUtil.requestSDPOD(urlObj.toString(),addRequestJSON, addRequestProp);
			logger.log(Level.INFO, "------------------------Response from SPDOD Server for addRequest--------------------"  + responsefromSdpOD);
			
		} catch(Exception e) {
			logger.log(Level.WARNING, "----------------------------addRequest Exception-------------------------", e);
		}
		// Runs even after a failure, tagging the caller's Properties with the operation it was
		// used for.
		propRequest.setProperty("feature", "ADD_REQUEST");
		return responsefromSdpOD;
	}

	/**
	 * Not Supported for this class
	 */
	@Override
	public String retreiveTemplateData(String templatePayload, String method, String templateUrl) {
		return null;
	}
	/**
	 * Not Supported for this class
	 */
	@Override
	public String editRequest(Properties propRequest, HashMap resPropMap, String requestId) {
		return null;
	}
	/**
	 * Not Supported for this class
	 */
	@Override
	public String closeRequest(Properties propRequest, String requestId) {
		return null;
	}
	 /** This Method is used for delete the helpdesk request from SDPOD Server
     * @param workOrderValue
     */
	@Override
	public void deleteRequest(String workOrderValue) {
		  try {
				SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
				String authenticationKey = sdpODIntegrationUtil.getServiceDeskODAuthKey();
				// The work-order id is placed directly in the path, e.g. base +
				// '/api/json/request/' + '1234' + '?'.
				String apiurl = sdpODIntegrationUtil.getServiceDeskODBaseURL() + DELETE_REQ_SPDOD_URL + workOrderValue + "?" ;
				URL urlObj = new URL(apiurl);
				logger.log(Level.INFO, "---------------------URL (SDPDO Server) to post data-deleteRequest------------------" + urlObj);

				Properties deleteRequestProp = new Properties();
				deleteRequestProp.setProperty("AUTHENTICATION_KEY", authenticationKey);
				deleteRequestProp.setProperty("OPERATION_NAME", "DELETE_REQUEST");
				deleteRequestProp.setProperty("TYPE_OF_OPERATION", "DELETE_REQUEST");
				// Delete is always sent as a non-trial operation with worklog off, whatever the
				// original request used.
				deleteRequestProp.setProperty("IS_NOT_TRAIL", String.valueOf(true));
				deleteRequestProp.setProperty("IS_WORKLOG_ENABLED", String.valueOf(false));
					
			
				// No JSON body is sent because the id in the path identifies the request.
				String responsefromSdpOD = sdpODIntegrationUtil.requestSDPOD(apiurl, null, deleteRequestProp);
				logger.log(Level.INFO, "------------------------Response from SPDOD Server for Delete Request--------------------"  + responsefromSdpOD);
				// The parsed status is not used here, so the outcome is visible only through that
				// utility and the log.
				sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdpOD, deleteRequestProp);
				
			} catch(Exception e) {
				logger.log(Level.WARNING, "----------------------------deleteRequest Exception-------------------------", e);
			}
	}
	/**
	 *  * Not Supported for this class
	 */
	@Override
	public String addWorklog(Properties propRequest, HashMap resPropMap, String requestId) {
		return null;
	}

	/**
	 *  * Not Supported for this class
	 */
	@Override
	public String addNotes(Properties notesProps, String requestId) {
		return null;
	}

	/**
	 *  * Not Supported for this class
	 */
	@Override
	public String addResolution(Properties notesProps, String requestId) {
		return null;
	}
	/**
	 *  * Not Supported for this class
	 */
	@Override
	public boolean isValidAuthendicationKey(String technicianKey) throws Exception {
		// Reports every key as valid without contacting the server.
		return true;
	}
	/**
	 *  * Not Supported for this class
	 */
	@Override
	public String addWorklogForTrialTicket(String workOrderValue,
			Properties propRequest) {
		return null;
	}
	/**
	 *  * Not Supported for this class
	 */
	@Override
	public String getRequestDetails(String requestId) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.sym.server.sdp.HelpDeskRequestInterface#addAttachment(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String addAttachment(String requestID, String fileName, String resourceId) {
		// Returned empty when an exception is caught; null is returned only when the file does not
		// exist.
		String sdpStatus = "";  
		// Fixed multipart boundary; per multipart rules it must not occur inside the file bytes or
		// the body would be split at that point.
		String boundary = "---------------------------" + "7d226f700d0";
		SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
		try {
			// The existence check runs before any token or proxy work, so a missing file costs no
			// network access.
			boolean isDirExist = ApiFactory.getFileAccessAPI().isFileExists(fileName);

			if (!isDirExist) {
				logger.log(Level.INFO, "---------------------File Not Present:Going to return ------------------" + fileName);
				return null;
			}
			
			File file = new File(fileName);

			String authenticationKey = sdpODIntegrationUtil.getServiceDeskODAuthKey();
			// The stored key is decoded with Encoder before it can be used in the query string.
			authenticationKey = Encoder.convertFromBase(authenticationKey);
			String weblinkURL = sdpODIntegrationUtil.getServiceDeskODBaseURL() +DELETE_REQ_SPDOD_URL+ requestID + "/attach?OPERATION_NAME=ADD_ATTACHMENT";
			String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
			// Without an OAuth client id the decoded key and scope go in the query string; with
			// one, a token is sent in the Authorization header further down instead.
			if(clientId==null || clientId.isEmpty()) {
				weblinkURL = weblinkURL+ "&authtoken="+ authenticationKey +"&scope=sdpodapi";
			}

			Proxy proxy = null;
			URLWrapper servlet = new URLWrapper(weblinkURL, true);
	        Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();

	        // The returned instance is ignored; only the static proxyType is read afterwards.
	        DownloadManager.getInstance();
	        int proxyType = DownloadManager.proxyType;
	        // Only proxyType 4 triggers per-URL proxy resolution; for any other value proxy stays
	        // null and no proxy setup is done here.
	        if (proxyType == 4) {
	            Properties pacProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(servlet.getURL(), proxyProps);
	            // When isSAS is false the JVM-wide http.proxyHost and http.proxyPort system
	            // properties are overwritten, which affects every later HTTP connection in the
	            // process; otherwise an explicit Proxy is built from the general proxy settings.
	            if (!CustomerInfoUtil.getInstance().isSAS()) {
	                Properties systemProperties = System.getProperties();
	                if (systemProperties.containsKey("http.proxyHost")) {
	                    systemProperties.remove("http.proxyHost");
	                }
	                if (systemProperties.containsKey("http.proxyPort")) {
	                    systemProperties.remove("http.proxyPort");
	                }
	                // Properties.setProperty throws NullPointerException when pacProps lacks
	                // proxyHost or proxyPort, which aborts the upload through the generic catch.
	                systemProperties.setProperty("http.proxyHost", (String) pacProps.get("proxyHost"));
	                systemProperties.setProperty("http.proxyPort", (String) pacProps.get("proxyPort"));
	            } else {
	                String proxyHost = (String) proxyProps.get("proxyHost");
	                String proxyPort = (String) proxyProps.get("proxyPort");
	                // Integer.parseInt throws on a missing or non-numeric port, ending the upload
	                // in the generic catch with an empty return.
	                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
	            }

	        }
			StringBuffer strbuff = null;
			String line = "";
			servlet.setDoOutput(true);
			servlet.setDoInput(true);
			servlet.setUseCaches(false);
			// 30-second connect and read timeouts bound how long an unresponsive server can block
			// the caller.
			servlet.setReadTimeout(30000);
			servlet.setConnectTimeout(30000);
			servlet.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			servlet.setRequestProperty("Cache-Control", "no-cache");
			servlet.setRequestProperty("User-Agent", "Desktopcentral");
			
			// Proxy credentials, when configured, are sent already encoded as Basic authorization.
			String encodedUserPwd = sdpODIntegrationUtil.getProxySettingsSDPOD();
			if(encodedUserPwd!=null && !encodedUserPwd.isEmpty())	{
				servlet.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
			}
			if(clientId != null && !clientId.isEmpty()) {
				String expirtTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
				// The stored expiry is epoch milliseconds; the cached token is reused only while
				// it lies in the future, e.g. expiry 1,000,000 against a clock of 999,000 reuses
				// it, while 1,001,000 triggers renewal. A non-numeric expiry throws
				// NumberFormatException and the upload is abandoned.
				if(expirtTime != null && !expirtTime.isEmpty() && Long.parseLong(expirtTime)>System.currentTimeMillis()) {
					String token = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_ACCESSTOKEN");
					servlet.setRequestProperty("Authorization", "Zoho-oauthtoken " + token);	
				}else {
					// A separate instance is created only to call the renewal method, which also
					// stores the new token and expiry; if renewal fails it returns null, which
					// concatenates into the header as the text null.
					SdpodRequestImpl sdpodRequestImpl = SdpodRequestImpl.class.newInstance();
					String accessToken =sdpodRequestImpl.generateAccessTokenfromRefreshToken();	
					servlet.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
				}
			}
			// The whole body is assembled in memory before sending: opening boundary, part
			// headers, a blank line, the file bytes, then the closing boundary with trailing '--'.
			// Memory use grows with the file size.
			try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
			{
				byteArrayOutputStream.write(("--" + boundary + "\r\n").getBytes());
				byte buffer[] = new byte[1024];
				String fileValue = "filename";
				// The part's field name is 'filename', and its filename attribute carries the path
				// exactly as passed in, not only its last segment.
				byteArrayOutputStream.write(("content-disposition: form-data; name=\"" + fileValue + "\";filename=\"" + fileName + "\"\r\n").getBytes());
				byteArrayOutputStream.write(("content-type: application/octet-stream\r\n\r\n").getBytes());
				int amountRead;
				// The path check runs after the part headers are buffered but before the file is
				// opened; a flagged path throws and nothing is sent.
				if(FileAccessUtil.isPathHasVulnerableChars(fileName)){
					throw new Exception("contains vulnerability in file name");
				}
				try( FileInputStream fileInStream = new FileInputStream(fileName))
				{
					while ((amountRead = fileInStream.read(buffer)) != -1) 
					{
						synchronized (buffer) 
						{
							byteArrayOutputStream.write(buffer, 0, amountRead);
						}
					}
				}
				// The closing delimiter needs the leading CRLF to end the file part and the
				// trailing '--' to mark the last part.
				byteArrayOutputStream.write(("\r\n--" + boundary + "--").getBytes());
				servlet.setRequestMethod("POST");
				servlet.setPostData(byteArrayOutputStream.toByteArray());
				// proxy is null unless the isSAS branch built one.
				URLConnection conn = servlet.openURLConnection(proxy);
				// For an HTTP connection, reading the input stream completes the request, and a
				// status of 400 or above makes getInputStream throw IOException, logged below.
				try(BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream())) )
				{
					strbuff = new StringBuffer();
					// Lines are joined without separators, so the body is returned as one line.
					while ((line = rd.readLine()) != null) {
						strbuff.append(line);
					}
				}
			}
			// strbuff is assigned only once the response was read, so reaching here means a body
			// was received.
			sdpStatus = strbuff.toString();	
			// These properties describe the operation so retrieveStatusFromJSONResponse can
			// interpret the body; its result replaces the raw body as the return value.
			Properties attachRequestProp = new Properties();
			attachRequestProp.setProperty("OPERATION_NAME", "ADD_ATTACHMENT");
			attachRequestProp.setProperty("TYPE_OF_OPERATION", "ADD_ATTACHMENT");
			attachRequestProp.setProperty("IS_NOT_TRAIL", String.valueOf(true));
			attachRequestProp.setProperty("IS_WORKLOG_ENABLED", String.valueOf(false));
			sdpStatus = sdpODIntegrationUtil.retrieveStatusFromJSONResponse(sdpStatus, attachRequestProp);
		} catch (IOException he) {
			// IOException is logged by its message only, while other exceptions keep their stack
			// trace.
			logger.log(Level.WARNING,"Exception while adding attachment  to SDP request : " +he);
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while adding attachment  to SDP request : ",e);
		}
		return sdpStatus;
	}

	/**
	 * This Method is used for updating  the WorkStation State in SDPOD Server
	 */
	@Override
	public void updateAssetStatus(String ciType, List assetList, String assetStatus) {
		try {
			int totalList=0;
			JSONArray workstationArray = new JSONArray();
			// Names are sent in batches of at most 50: each 50th item flushes a batch and the loop
			// pauses one minute, so 120 names give batches of 50, 50 and 20 with two one-minute
			// waits.
			for(Object assetName : assetList) {
				totalList++;
				workstationArray.put(assetName.toString());
				if(totalList == 50 || totalList>50) {
					logger.log(Level.INFO,"workstation List  :"+workstationArray);
					String response = updateStateforWorkstationinSDPOD(workstationArray, totalList ,assetStatus);
					logger.log(Level.INFO,"Resonse from SDPOD for disabe workstaion   :"+response);
					totalList =0;
					workstationArray = new JSONArray();
					// The sleep blocks the calling thread; an interrupt throws
					// InterruptedException, which the catch below logs, abandoning the remaining
					// names.
					TimeUnit.MINUTES.sleep(1);
					continue;
				}		
			}
			// Flushes the final partial batch; an empty list sends nothing.
			if(totalList > 0) {
				logger.log(Level.INFO,"workstation List  :"+workstationArray);
				String response = updateStateforWorkstationinSDPOD(workstationArray, totalList ,assetStatus);
				logger.log(Level.INFO,"Resonse from SDPOD for disabe workstaion   :"+response);
			}	
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while updating Asset Status to SDP : "+e);
		}
	}
	/**
	 * Two-step update: a GET searches workstations by name to learn their ids, then one PUT sets
	 * every match's state to assetStatus. Returns the PUT response, the GET response when nothing
	 * matched or the status was not 2000, whatever was received before an exception, or null.
	 */
	public String updateStateforWorkstationinSDPOD(JSONArray workstationArray, int workstationList, String assetStatus) {
		String responseFromSDPOD = null;
		try {
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			String baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL(); 
			// workstationList becomes row_count, so the server is asked for as many rows as there
			// are names in the batch.
			JSONObject listJSON = getSDPODCrit(workstationArray, workstationList);
			if(listJSON!=null) {
				// The criteria travel URL-encoded in the input_data query parameter, even for the
				// GET.
				String strWorkstation = URLEncoder.encode(listJSON.toString(), "UTF-8");
				String apiUrl = "/api/v3/workstations"+"?input_data="+strWorkstation;
				baseURL = baseURL+apiUrl;
				logger.log(Level.INFO,"URL for getting workstation from SDPOD   :"+apiUrl);
				responseFromSDPOD = createSDPODUrlConn(baseURL,"GET");
			}
			if(responseFromSDPOD!=null) {
				String apiUrl = "/api/v3/workstations";
				JSONObject responseJson = new JSONObject(responseFromSDPOD);
				// Success is judged by the status_code 2000 in the first response_status entry; a
				// non-200 reply arrives as bare code text, fails JSON parsing and ends in the
				// catch.
				JSONArray responceArray = responseJson.getJSONArray("response_status");
				JSONObject statusJson = responceArray.getJSONObject(0);
				String status_code = statusJson.get("status_code").toString();
				if(status_code!=null && status_code.equalsIgnoreCase("2000")) {
					JSONArray resArray = responseJson.getJSONArray("workstations");
					String workstationUrl = apiUrl;
					JSONObject stateJSON = new JSONObject();
					// assetStatus must be a numeric state id; Long.valueOf throws on anything
					// else, leaving the GET response as the return value. One state object is
					// shared by every workstation entry.
					stateJSON.put("id", Long.valueOf(assetStatus));
					JSONArray totalArray = new JSONArray();
					if(resArray.length()>0) {
						for(int i=0; i<resArray.length(); i++) {
							JSONObject workstationJson = resArray.getJSONObject(i);
							// Only the server-side id of each match is carried into the update;
							// returned names are ignored.
							String id = workstationJson.get("id").toString();
							JSONObject assetJson = new JSONObject();
							assetJson.put("id", id);
							assetJson.put("state", stateJSON);
							totalArray.put(assetJson);
						}
						JSONObject workstationJSon = new JSONObject();
						workstationJSon.put("workstations", totalArray);
						// All matches go in one PUT, e.g.
						// {"workstations":[{"id":"7","state":{"id":3}}]}, URL-encoded into
						// input_data.
						String strWorkstation = URLEncoder.encode(workstationJSon.toString(), "UTF-8");
						workstationUrl = workstationUrl+"?input_data="+strWorkstation;
						responseFromSDPOD = createSDPODUrlConn(sdpODIntegrationUtil.getServiceDeskODBaseURL()+workstationUrl,"PUT");
					}
					
				}
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while updating Asset Status to SDP : "+e);
		}
		return responseFromSDPOD;
	}
	/**
	 * This Method is used to delete the Asset from the SDPOD Server
	 */
	@Override
	public void deleteAsset(String ciType, List assetList) {
		try {
			int totalList=0;
			JSONArray workstationArray = new JSONArray();
			// Same batching as updateAssetStatus: a flush every 50 names with a one-minute pause
			// after each full batch, then a final partial batch.
			for(Object assetName : assetList) {
				totalList++;
				workstationArray.put(assetName.toString());
				if(totalList == 50 || totalList>50) {
					logger.log(Level.INFO,"workstation List  :"+workstationArray);
					String response = deleteWorkstationinSDPOD(workstationArray, totalList);
					logger.log(Level.INFO,"Resonse from SDPOD for delete workstaion   :"+response);
					totalList =0;
					workstationArray = new JSONArray();
					TimeUnit.MINUTES.sleep(1);
					continue;
				}		
			}
			if(totalList > 0) {
				logger.log(Level.INFO,"workstation List  :"+workstationArray);
				String response = deleteWorkstationinSDPOD(workstationArray, totalList);
				logger.log(Level.INFO,"Resonse from SDPOD for delete workstaion   :"+response);
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while deleting asset from sdpod : "+e);
		}
	}
	
	/**
	 * Finds ids for the named workstations with the same search GET, then removes them all in one
	 * DELETE listing the ids; return values follow updateStateforWorkstationinSDPOD.
	 */
	public String deleteWorkstationinSDPOD(JSONArray workstationArray, int workstationList) {
		String responseFromSDPOD = null;
		try {
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			String baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL(); 
			JSONObject listJSON = getSDPODCrit(workstationArray, workstationList);
			if(listJSON!=null) {
				String strWorkstation = URLEncoder.encode(listJSON.toString(), "UTF-8");
				String apiUrl = "/api/v3/workstations"+"?input_data="+strWorkstation;
				baseURL = baseURL+apiUrl;
				logger.log(Level.INFO,"URL for getting workstation from SDPOD   :"+apiUrl);
				responseFromSDPOD = createSDPODUrlConn(baseURL,"GET");
			}
			if(responseFromSDPOD!=null) {
				String apiUrl = "/api/v3/workstations?ids=";
				JSONObject responseJson = new JSONObject(responseFromSDPOD);
				JSONArray responceArray = responseJson.getJSONArray("response_status");
				JSONObject statusJson = responceArray.getJSONObject(0);
				String status_code = statusJson.get("status_code").toString();
				if(status_code!=null && status_code.equalsIgnoreCase("2000")) {
					JSONArray resArray = responseJson.getJSONArray("workstations");
					String workstationUrl = apiUrl;
					if(resArray.length()>0) {
						for(int i=0; i<resArray.length(); i++) {
							JSONObject workstationJson = resArray.getJSONObject(i);
							String id = workstationJson.get("id").toString();
							// Builds the id list with a comma after each entry, e.g. ids 7 and 9
							// give '?ids=7,9,'.
							workstationUrl = workstationUrl+id+",";
						}
						
						logger.log(Level.INFO,"SDPOD api url for workstation delete  :"+baseURL+workstationUrl);
						responseFromSDPOD = createSDPODUrlConn(sdpODIntegrationUtil.getServiceDeskODBaseURL()+workstationUrl,"DELETE");
					}
					
				}
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while deleting asset from sdpod : "+e);
		}
		return responseFromSDPOD;
	}
	/**
	 * Sends one request and maps the outcome to a string: HTTP 200 gives the body with every line
	 * ending in a newline, any other status gives the code as text (e.g. "404"), an unresolvable
	 * host gives "unknownhostException", and any other exception gives null.
	 * isSDPODAdminTechnician compares against these exact strings.
	 */
	public String createSDPODUrlConn(String baseURL, String method) {
		String responseFromSDPOD  = null;
		try {			 
			// The connection comes prepared from getSDPODConnection; getResponseCode performs the
			// request.
			HttpURLConnection httpURLConnection = DCApiFactoryProvider.getIntegrationAPI().getSDPODConnection(baseURL,method);
			int code = httpURLConnection.getResponseCode();
			// Only exactly 200 counts as success; a 201 or 204 is returned as its code text.
			if (code == 200) {
				StringBuilder sb = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
				String line;

				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				}
				responseFromSDPOD = sb.toString();
				// Logs only the part before '?', keeping query parameters such as credentials and
				// criteria out of the log.
				logger.log(Level.INFO,"SDPOD response for apiurl - SdpodRequestImpl - createSDPODUrlConn : {0}", new Object[]{baseURL.split("\\?")[0]});
			}else {
				responseFromSDPOD = String.valueOf(code);
				logger.log(Level.INFO,"SDPOD response code and message : {0} {1}", new Object[]{baseURL.split("\\?")[0],httpURLConnection.getResponseMessage()});
			}
		}catch (UnknownHostException e1) {
			logger.log(Level.WARNING,"Exception while Validating SDPOD KEY with URL:  {0} {1} ",new Object[]{baseURL.split("\\?")[0], e1});
			responseFromSDPOD = "unknownhostException";
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while creating connection  "+e);
			return null;
		}	
		
		return responseFromSDPOD;
	}
	
	/**
	 * Wraps the values in list_info with an EQ search on name and requests only the name and id
	 * fields, e.g. ["pc1","pc2"] with 2 gives
	 * {"list_info":{"search_criteria":{"field":"name","condition":"EQ","values":["pc1","pc2"]},"row_count":2,"fields_required":["name","id"]}}.
	 */
	public JSONObject getSDPODCrit(JSONArray dataArray, int dataList) {
		JSONObject listJSON = new JSONObject();
		try {
		JSONObject workstationJson = new JSONObject();
		workstationJson.put("field", "name");
		workstationJson.put("condition", "EQ");
		workstationJson.put("values", dataArray);
		JSONObject critJSON = new JSONObject();
		critJSON.put("search_criteria", workstationJson);
		critJSON.put("row_count", dataList);
		JSONArray fieldArray = new JSONArray();
		fieldArray.put("name");
		fieldArray.put("id");
		critJSON.put("fields_required", fieldArray);
		listJSON.put("list_info", critJSON);
		return listJSON;
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while forming the crriteria  "+e);
			return null;
		}
	}
	@Override
	public Hashtable getAssetStates(JSONArray statesArray) {
		try {
			String  baseURL = SDPODIntegrationUtil.getInstance().getServiceDeskODBaseURL();
			// No configured base URL is reported as null rather than an empty table.
			if(baseURL==null || baseURL.isEmpty()) {
				return null;
			}
			String servleturl = "/api/v3/asset_states";
			// With a states array the search asks for one row only; with null the unfiltered
			// asset_states list is requested.
			if(statesArray!=null) {
				JSONObject listJSON = getSDPODCrit(statesArray, 1);
				if(listJSON!=null) {
					String strStates = URLEncoder.encode(listJSON.toString(), "UTF-8");
					servleturl = servleturl+"?input_data="+strStates;
				}
			}
			
			baseURL = baseURL+servleturl;
			String responsefromSDPOD = createSDPODUrlConn(baseURL,"GET");
			// A non-200 reply arrives as code text and a failed connection as null; JSONObject
			// throws on both, ending in the null return below.
			JSONObject responseJson = new JSONObject(responsefromSDPOD);
			JSONArray responceArray = responseJson.getJSONArray("response_status");
			JSONObject statusJson = responceArray.getJSONObject(0);
			// Keys are state ids and values their names, both as strings; a status other than 2000
			// returns the table empty.
			Hashtable assetStatesFromSDPOD = new Hashtable();
			String status_code = statusJson.get("status_code").toString();
			if(status_code!=null && status_code.equalsIgnoreCase("2000")) {
				JSONArray resArray = responseJson.getJSONArray("asset_states");
				if(resArray.length()>0) {
					for(int i=0; i<resArray.length(); i++) {
						JSONObject assetstatesJSON = resArray.getJSONObject(i);
						String id = assetstatesJSON.get("id").toString();
						String name = assetstatesJSON.get("name").toString();
						assetStatesFromSDPOD.put(id, name);
					}
				}
			}
			return assetStatesFromSDPOD;
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while getting the asset states from servicedesk plus ondemand  "+e);
			return null;
		}	
		
	}

	@Override
	public void updateAssetStates(ArrayList<Hashtable> assetStatesArray) {
		logger.log(Level.INFO,"updateAssetStates Functionality Not Available now");
	}

	@Override
	public Hashtable isAssetStateActive(String assetState) {
		// Always a new empty table, never null.
		return new Hashtable();
	}

	@Override
	public ArrayList getAssetState(String assetStatusName, String startIndex, String limit) {
		return new ArrayList();
	}
	/**
	 * Exchanges the stored refresh token for a new access token and, on success, stores the token
	 * and its expiry for addAttachment to reuse. Returns null when the refresh token, client id or
	 * client secret is missing, when the reply lacks access_token, or on exception.
	 */
	public String generateAccessTokenfromRefreshToken() {
		String accessToken = null;
		try {

			String refreshToken = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_REFRESHTOKEN");
			String client_id = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
			String client_secret = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTSECRET");
			if(refreshToken!=null && client_id!=null && client_secret!=null) {
			// Without a data-center setting the default accounts host is used.
			String dataCenterurl = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_DATACENTER");
			if (dataCenterurl == null) {
				dataCenterurl = "https://accounts.zoho.com";
				}
			// Every credential goes in the query string of a POST sent with no body, concatenated
			// as stored.
			String apiUrl = dataCenterurl+"/oauth/v2/token?client_id="+client_id+"&client_secret="+client_secret+
					"&refresh_token="+refreshToken+"&grant_type=refresh_token";
			String responseFromSDPOD = createSDPODUrlConn(apiUrl, "POST");
			// A plain substring test gates parsing, so an error body or a numeric status code is
			// skipped without an exception.
			if(responseFromSDPOD!=null && responseFromSDPOD.contains("access_token")) {
				JSONObject tokenJSON = new JSONObject(responseFromSDPOD);
				accessToken = tokenJSON.getString("access_token");
				// The cast assumes expires_in was parsed as an Integer; another numeric type
				// throws ClassCastException, caught below after accessToken was already set.
				int expiryTime= (int) tokenJSON.get("expires_in");
				// Expiry in epoch milliseconds: seconds times 1000 plus now, minus 60
				// milliseconds, e.g. expires_in 3600 at now 1,000,000 gives 4,600,000 - 60 =
				// 4,599,940.
				Long exTime = ((long)expiryTime*1000) +System.currentTimeMillis()-60;
				if(accessToken!=null && accessToken!=null && exTime!=null) {
					SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_ACCESSTOKEN", accessToken);
					SolutionUtil.getInstance().updateIntegrationParameter("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME",exTime.toString());
				}
			}	
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while getting  accesstoken from ServiceDesk plus ondemand",e);
		}
		return accessToken;
	}
	/**
	 * Reads client_id, client_secret and an authorization code from a JSON file under the server's
	 * conf/DesktopCentral folder, stores the client credentials, and trades the code for access
	 * and refresh tokens. Returns the server's error value when the exchange reports one, and the
	 * empty string on success, a missing file, missing fields or any exception.
	 */
	public String generateOAuthTokensfromSDP() {
		String error_message="";
		try {
			String fileName = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILENAME");
			// The file name comes from an integration parameter; when unset, the path ends in the
			// text null.
			String dcsdpodJson = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + "DesktopCentral" + File.separator + fileName;
			File file = new File(dcsdpodJson);							
			String client_id=null;String client_secret=null;String authCode =null;
			String refreshToken = null;String accessToken = null;Long exTime = null;
			
			if(file.exists()) {
				JSONParser parser = new JSONParser();
				org.json.simple.JSONObject jsonObject;
				try (FileReader fileReader = new FileReader(file)) {
					jsonObject = (org.json.simple.JSONObject) parser.parse(fileReader);
				}
		        Set <String> keySet=jsonObject.keySet();
		        Iterator <String> itr=keySet.iterator();
		        // Keys match case-insensitively; if several keys differ only in case, the one
		        // iterated last wins.
		        while(itr.hasNext()) {
		        	String key=itr.next();
		        	if(key.equalsIgnoreCase("client_id")) {
		        		client_id = (String)jsonObject.get(key);
		        	}
		        	if(key.equalsIgnoreCase("client_secret")) {
		        		client_secret = (String)jsonObject.get(key);
		        	}
		        	if(key.equalsIgnoreCase("code")) {
		        		authCode = (String)jsonObject.get(key);
		        	}
		        }
		      // Client id and secret are stored before the exchange, so they persist even when it
		      // fails.
		      if(client_id!=null && client_secret!=null && authCode!=null ) {
		    	  SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_CLIENTID", client_id);
					SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_CLIENTSECRET", client_secret);	
					// The configured base URL is sent as redirect_uri; under OAuth it has to match
					// the redirect URI used when the code was issued.
					String apiUrl = SDPODIntegrationUtil.getInstance().getServiceDeskODBaseURL();
					String dataCenterurl = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_DATACENTER");
					if (dataCenterurl == null) {
						dataCenterurl = "https://accounts.zoho.com";
						}
					apiUrl = dataCenterurl+"/oauth/v2/token?client_id="+client_id+"&client_secret="+client_secret+
							"&code="+authCode+"&redirect_uri="+apiUrl+"&grant_type=authorization_code";
							String responseFromSDPOD = createSDPODUrlConn(apiUrl, "POST");
							if(responseFromSDPOD!=null && responseFromSDPOD.contains("access_token")) {
								JSONObject tokenJSON = new JSONObject(responseFromSDPOD);
								refreshToken = tokenJSON.getString("refresh_token");
								accessToken = tokenJSON.getString("access_token");
								int expiryTime= (int) tokenJSON.get("expires_in");
								exTime = ((long)expiryTime*1000) +System.currentTimeMillis()-60;
								if(accessToken!=null &&  exTime!=null) {
									SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_ACCESSTOKEN", accessToken);
									SolutionUtil.getInstance().updateIntegrationParameter("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME",exTime.toString());
								}
								if(refreshToken!=null) {
									SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_REFRESHTOKEN", refreshToken);
								}
							}else if(!(responseFromSDPOD == null || responseFromSDPOD.isEmpty()) && responseFromSDPOD.contains("error")) {
								JSONObject tokenJSON = new JSONObject(responseFromSDPOD);
								error_message = tokenJSON.getString("error");
								SolutionUtil.getInstance().updateIntegrationParameter("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME", "");
								SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_ACCESSTOKEN", "");
								SolutionUtil.getInstance().updateIntegrationParameter("SDPODOAUTH_REFRESHTOKEN", "");
							}
		      	  }
			}
		}catch (Exception e) {
			logger.log(Level.WARNING,"Exception while getting refreshtoken and accesstoken from ServiceDesk plus ondemand",e);
		}
		return error_message;
	}
	@Override
	public String updateAssetOwnerToSDP(String ciType, HashMap userMappinghshMap) {
		return null;
	}
	
	/**
	 * Probes the technicians endpoint of the given base URL and returns "failure" for HTTP 400 or
	 * 404, "unknownhostException" for an unresolvable host, or otherwise the first status_code
	 * from the body. The empty string means no base URL or an exception: a null connection result
	 * throws on equals, and other error codes such as 401 fail JSON parsing.
	 */
	@Override
	public String isSDPODAdminTechnician(String baseURL) {
		String status_code = "";
		try {
			if(baseURL!=null && !baseURL.isEmpty()) {
				String servleturl = "/api/v3/technicians";
				baseURL = baseURL+servleturl;
				String responsefromSDPOD = createSDPODUrlConn(baseURL,"GET");
				if(responsefromSDPOD.equals("400") || responsefromSDPOD.equals("404")) {
					status_code = "failure";
				}else if(responsefromSDPOD.equals("unknownhostException")) {
					status_code = "unknownhostException";
				}else {
					JSONObject responseJson = new JSONObject(responsefromSDPOD);
					JSONArray responseArray = responseJson.getJSONArray("response_status");
					JSONObject statusJson = responseArray.getJSONObject(0);
					status_code = statusJson.get("status_code").toString();
				}
			}

		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while checking the Admin Role in SDPOD",e);
		}
		return status_code;
	}

}
