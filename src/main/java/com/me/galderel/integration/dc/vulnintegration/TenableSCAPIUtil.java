/*
 * Pulls vulnerability records from a Tenable.sc analysis endpoint and validates its API
 * credentials. validateTenableSCApi probes /rest/currentUser and retries once with a keystore
 * socket factory after a TLS handshake failure. It stores the server timestamp and base URL as
 * integration parameters, then runs TenablescAPIExportData in status-only mode to confirm the
 * analysis endpoint also answers 200. TenablescAPIExportData posts the body from createBodyContent
 * and pages through the results 4000 at a time, handing each page to TenableSCUtil for cumulative
 * or patched processing. The stored tenableSCServerTime is the upper bound of the time filter, so
 * it must be set before any export with a non-zero lastExportTime.
 */
package com.me.galderel.integration.dc.vulnintegration;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenableSCAPIUtil {
	
	private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");
	
	/**
	 * Returns the server time in milliseconds taken from the last page read. In status-only mode
	 * it returns "200" as soon as the first request succeeds, without reading records. A non-200
	 * status returns that code as a string in status-only mode; otherwise it records
	 * tenableIOSyncErrorCode and throws. A refused connection records its own error code and is
	 * rethrown as a plain Exception.
	 */
	public String TenablescAPIExportData(String apiKey, String secretKey,long lastExportTime,String sourceType,boolean toGetStatusCode) throws Exception {

		Integer code = -1;
		DataOutputStream dos = null;
		String tenableSCServerTime = null;
		TenableSCUtil tenableSCUtil = new TenableSCUtil();
		try{
			// The maps returned by updateAssetVulnData replace these before the next page, so
			// state from earlier pages carries into later ones.
			HashMap<String,Long> assetsPKMap = new HashMap<>();
			HashMap<Long,Long> vulnsPKMap = new HashMap<>(); 
			JSONObject bodyContentJson = createBodyContent(lastExportTime,sourceType);
			String bodyContent=bodyContentJson.toString();
			int startOffset = 0;
			// These offsets start out equal to the first-page query that createBodyContent builds
			// (0 to 4000).
			int endOffset = 4000;
			int totalRecordsCount = 0;
			boolean isRecordsAvailable = false;

			String requestUri = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl")+"/rest/analysis";
			String requestMethod = "POST";
			String Authorization="accessKey="+apiKey+";";
			Authorization+="secretKey="+secretKey ; 
			String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";

			URL url = new URL(requestUri);
			HttpsURLConnection  httpsURLConnection = null;
			
			Proxy proxy;
			DownloadManager.getInstance();
			// proxyType 4 selects a proxy resolved for this specific URL by getScriptProxy; any
			// other value uses the server-settings proxy.
			if(DownloadManager.proxyType == 4){
				proxy = IntegrationDBUtil.getScriptProxy(requestUri);
			}else {
				proxy =  IntegrationDBUtil.getProxy(); // proxy set by the user in server settings
			}
			String isProxyRequired = SolutionUtil.getInstance().getIntegrationParamsValue("IsProxyRequired");
			int skippedRecordsCount = 0;
			// Each pass opens a fresh connection and re-sends the body with offsets advanced by
			// the previous page; the loop ends on the first non-200 status or on an empty page.
			do{

				// The proxy is bypassed only when IsProxyRequired is explicitly "false" in any
				// letter case; a missing parameter keeps the proxy.
				if(proxy != null && (isProxyRequired == null || !isProxyRequired.equalsIgnoreCase("false"))){
					httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
				}
				else{
					httpsURLConnection = (HttpsURLConnection) url.openConnection();
				}

				// The keystore socket factory is applied only outside SAS and only when
				// isTenbaleSCCertified is "false"; validateTenableSCApi sets it to "true" when a
				// handshake with default trust succeeds.
				if(!CustomerInfoUtil.isSAS() && SolutionUtil.getInstance().getIntegrationParamsValue("isTenbaleSCCertified").equals("false")){
					SSLSocketFactory tenablescSSLSocketFactory = VulnIntegrationOPUtil.getInstance().getSSLSocketFactory((TenableSCConstants.Tenablesc_KEYSTORE_PATH), (TenableSCConstants.Tenablesc_KEYSTORE_PASSPHRASE));
					if(tenablescSSLSocketFactory != null){
						httpsURLConnection.setSSLSocketFactory(tenablescSSLSocketFactory);
					}
				}
				httpsURLConnection.setInstanceFollowRedirects(false);
				httpsURLConnection.setRequestMethod(requestMethod);
				httpsURLConnection.setRequestProperty("charset", "utf-8");
				httpsURLConnection.setRequestProperty("X-ApiKey", Authorization);
				httpsURLConnection.setRequestProperty("Content-Type", "application/json");
				httpsURLConnection.setRequestProperty("User-Agent",useragent);
				httpsURLConnection.setUseCaches(false);
				httpsURLConnection.setDoOutput(true);

				if(!bodyContent.equals("")){
					dos = new DataOutputStream(httpsURLConnection.getOutputStream());
					// writeBytes sends only the low byte of each char, so the JSON goes out as
					// single-byte text.
					dos.writeBytes(bodyContent);
					dos.flush();
				}
				code = httpsURLConnection.getResponseCode();
				if(code==200){

					// Status-only mode stops after the first 200 without reading or processing any
					// records.
					if(toGetStatusCode) {
						httpsURLConnection.disconnect();
						dos.close();
						return code.toString();
					}
					else {
						BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
						StringBuffer responsebuff= new StringBuffer();
						String responseLine = "";
						while ((responseLine = rd.readLine()) != null) {
							responsebuff.append(responseLine);
						}
						JSONObject response=new JSONObject(responsebuff.toString());
						httpsURLConnection.disconnect();
						dos.close();

						// Offsets move forward by 4000 before this page is processed; after the
						// first page, for example, the next request asks for 4000 to 8000.
						startOffset=endOffset;
						endOffset=endOffset+4000;
						// The response timestamp is in seconds and is multiplied by 1000 into
						// milliseconds, for example 5 becomes 5000.
						tenableSCServerTime = String.valueOf(Long.parseLong(response.get("timestamp").toString())*1000);
						response = response.getJSONObject("response");
						// The query object inside bodyContentJson is changed in place, so
						// re-serialising it carries the new offsets into the next request.
						JSONObject query = bodyContentJson.getJSONObject("query");
						query.put("startOffset",startOffset);
						query.put("endOffset",endOffset);
						bodyContent=bodyContentJson.toString(); 
						HashMap<String,HashMap> mappingDetails = new HashMap<String, HashMap>() ;
						int totalLength = response.getJSONArray("results").length();

						// An empty results array is the normal end of paging.
						if(totalLength == 0) {
							break;
						}
						isRecordsAvailable = true;
						totalRecordsCount += totalLength;

						// Cumulative pages go through updateAssetVulnData, and any other source
						// type is handled as patched data.
						if(sourceType.equals("cumulative")) {
							// On a full export (lastExportTime 0), isnewVulnDetected is set to
							// "true" on each non-empty page.
							if(lastExportTime == 0L) {
								SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected", "true");
							}

							mappingDetails=tenableSCUtil.updateAssetVulnData(response.getJSONArray("results"),vulnsPKMap, assetsPKMap,lastExportTime);
							vulnsPKMap = mappingDetails.get("vulnPKMap");
							assetsPKMap = mappingDetails.get("assetPKMap");
						}
						else {
							tenableSCUtil.exportPatchedVulnData(response.getJSONArray("results"));
						}
						if(totalLength == 0){
							break;
						}

					} 


				}
				else{
					break;
				}
			}while(true);

			if(!isRecordsAvailable) {
				logger.log(Level.INFO,"No data is available in Tenable.sc for"+sourceType+" sourcetype");
			}

			// Only a non-200 page reaches here with a bad code; status-only callers get the code
			// back, and others get error parameters written and an exception.
			if(code != 200){

				VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
				dos.close();
				logger.log(Level.WARNING, "Exception occurred while calling Tenable API Response code: {0}",code);
				logger.log(Level.WARNING, "Exception occurred while calling Tenable API Response Message: {0}",httpsURLConnection.getResponseMessage());
				if(toGetStatusCode) {
					return code.toString();
				}
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode",String.valueOf(110052));
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode","110050");
				throw new Exception("Tenable API Authentication failed");
			}
			if(lastExportTime == 0L) {
				logger.log(Level.INFO,"Total available records count: {0}",totalRecordsCount);
			}

		} catch (ConnectException e) {
			logger.log(Level.WARNING, "Exception occurred while calling Tenable API Response code: "+code);
			SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode",String.valueOf(110056));
			throw new Exception("Sever not reachable");
		}catch (Exception e) {
			if(dos != null) {
				dos.close();
			}
			throw e;
		}
		return tenableSCServerTime; 
	}

	/**
	 * Returns 200 when the credentials work and the status-only export also answers 200.
	 * currentUser's 403 becomes 401, and a handshake failure on the keystore retry becomes 525.
	 * Any other non-200 or exception becomes 408. If the export check fails and no
	 * tenableSCLastAssetVulnExportTime is stored, the result is 403; if one is stored, the export
	 * check's own code is returned.
	 */
	public int validateTenableSCApi(String apiKey,String secretKey,String baseUrl) {
		int code = -1;
		try {
			String requestUri = baseUrl+"/rest/currentUser?fields=role";
			String requestMethod = "GET";
			String Authorization="accessKey="+apiKey+";";
			Authorization+="secretKey="+secretKey ;
			String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";

			URL url = new URL(requestUri);
			HttpsURLConnection  httpsURLConnection = null;
			Proxy proxy = null;
			DownloadManager.getInstance();
			if(DownloadManager.proxyType == 4) {
				proxy = IntegrationDBUtil.getScriptProxy(requestUri);
			}else {
				proxy =  IntegrationDBUtil.getProxy(); // proxy set by the user in server settings
			}
			String isProxyRequired = SolutionUtil.getInstance().getIntegrationParamsValue("IsProxyRequired");
			if(proxy != null && (isProxyRequired == null || !isProxyRequired.equalsIgnoreCase("false"))){
				httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
			}
			else{
				httpsURLConnection = (HttpsURLConnection) url.openConnection();
			}
			httpsURLConnection.setInstanceFollowRedirects(false);
			httpsURLConnection.setRequestMethod(requestMethod);
			httpsURLConnection.setRequestProperty("charset", "utf-8");
			httpsURLConnection.setRequestProperty("X-ApiKey", Authorization);
			httpsURLConnection.setRequestProperty("Content-Type", "application/json");
			httpsURLConnection.setRequestProperty("User-Agent",useragent);
			httpsURLConnection.setUseCaches(false);
			try {
				// Reaching a response with default trust records isTenbaleSCCertified as "true"
				// whatever the status, so later exports skip the keystore factory.
				code = httpsURLConnection.getResponseCode();
				SolutionUtil.getInstance().updateIntegrationParameter("isTenbaleSCCertified","true");
			} catch (javax.net.ssl.SSLHandshakeException e) {
				// retry with the Tenable.sc keystore when the server certificate is not trusted
				httpsURLConnection.disconnect();
				httpsURLConnection = null;
				// A new connection is opened because the failed one cannot be reconfigured. The
				// keystore factory is attached only for https outside SAS, and if none is returned
				// the retry again uses default trust.
				if(proxy != null &&  (isProxyRequired == null || !isProxyRequired.equalsIgnoreCase("false"))){
					httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
				}
				else{
					httpsURLConnection = (HttpsURLConnection) url.openConnection();
				}
				if(url.getProtocol().equalsIgnoreCase("https") && !CustomerInfoUtil.isSAS()){

					SSLSocketFactory tenablescSSLSocketFactory = VulnIntegrationOPUtil.getInstance().getSSLSocketFactory((TenableSCConstants.Tenablesc_KEYSTORE_PATH), (TenableSCConstants.Tenablesc_KEYSTORE_PASSPHRASE));
					if(tenablescSSLSocketFactory != null){
						httpsURLConnection.setSSLSocketFactory(tenablescSSLSocketFactory);
					}
				}
				httpsURLConnection.setInstanceFollowRedirects(false);
				httpsURLConnection.setRequestMethod(requestMethod);
				httpsURLConnection.setRequestProperty("charset", "utf-8");
				httpsURLConnection.setRequestProperty("X-ApiKey", Authorization);
				httpsURLConnection.setRequestProperty("Content-Type", "application/json");
				httpsURLConnection.setRequestProperty("User-Agent",useragent);
				httpsURLConnection.setUseCaches(false);
				code = httpsURLConnection.getResponseCode();
			}
			if(code != 200) {
				logger.log(Level.INFO, "Response Code in {0}",code);
				logger.log(Level.INFO, "Response Message {0}",httpsURLConnection.getResponseMessage());
				VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
			}
			if(code == 200){
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
				StringBuffer responsebuff= new StringBuffer();
				String responseLine = "";
				while ((responseLine = rd.readLine()) != null) {
					responsebuff.append(responseLine);
				}
				JSONObject response=new JSONObject(responsebuff.toString());
				httpsURLConnection.disconnect();
				// Server time and base URL are stored before the export check, because the export
				// reads threatScannerBaseUrl and its filter reads tenableSCServerTime.
				SolutionUtil.getInstance().updateIntegrationParameter("tenableSCServerTime",response.get("timestamp").toString());
				SolutionUtil.getInstance().updateIntegrationParameter("threatScannerBaseUrl",baseUrl);
				// The window starts 300000 ms (five minutes) before server time; a server time of
				// 1000 s gives 1000000 ms and a start of 700000 ms, so the patched filter covers
				// 700-1000.
				long lastExportTime=Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("tenableSCServerTime"))*1000;
				code = Integer.parseInt(TenablescAPIExportData(apiKey,secretKey,lastExportTime-300000,"patched",true));
				String lastsynctime=SolutionUtil.getInstance().getIntegrationParamsValue("tenableSCLastAssetVulnExportTime");
				// When no earlier sync is recorded, a failed check removes the stored time and URL
				// so that configuration is not kept.
				if(code != 200 && lastsynctime == null) {
					logger.log(Level.WARNING, "Exception occurred while Validating Tenable API");
					SolutionUtil.getInstance().deleteIntegrationParameter("tenableSCServerTime");
					SolutionUtil.getInstance().deleteIntegrationParameter("threatScannerBaseUrl");
					code = 403;
				}
			}
			else if(code==403) {
				code = 401;
			}
			else {
				code = 408;
			}
		} catch (javax.net.ssl.SSLHandshakeException e) {
			logger.log(Level.WARNING, "Exception occurred while calling Tenable API :",e);
			code = 525;
		} catch (ConnectException e) {
			logger.log(Level.WARNING, "Exception occurred while calling Tenable API :",e);
			code = 408;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while calling Tenable API :",e);
			code = 408;
		}
		return code;
	}

	/**
	 * Builds a vulndetails query for the first page, offsets 0 to 4000, with sourceType both at
	 * the top level and inside the query; TenablescAPIExportData later rewrites the offsets in
	 * this same object.
	 */
	public JSONObject createBodyContent(long lastExportedTime,String sourceType) {

		JSONObject bodycontent = new JSONObject();
		JSONArray filters = createfilterContent(lastExportedTime,sourceType);
		JSONObject query = new JSONObject();
		query.put("type", "vuln");
		query.put("tool", "vulndetails");
		query.put("sourceType", sourceType);
		query.put("startOffset", 0);
		query.put("endOffset", 4000);
		query.put("filters", filters);

		bodycontent.put("query", query);
		bodycontent.put("sourceType", sourceType);
		bodycontent.put("type", "vuln");
		bodycontent.put("sortField","uuid");

		return bodycontent;
	}

	/**
	 * Severity values 1 through 4 are always filtered. A non-zero lastExportedTime adds a range
	 * filter, on lastSeen for cumulative or lastMitigated for patched, from lastExportedTime in
	 * seconds to the stored tenableSCServerTime. Any other source type leaves filterName null.
	 */
	private JSONArray createfilterContent(long lastExportedTime,String sourceType) {

		JSONArray filters = new JSONArray();
		JSONObject severityFilter = new JSONObject();
		severityFilter.put("filterName", "severity");
		severityFilter.put("operator","=");
		severityFilter.put("type","vuln");
		severityFilter.put("value", "1,2,3,4");

		filters.put(severityFilter);

		if(lastExportedTime!=0) {
			String filterName = null;
			if(sourceType.equals("cumulative")) {
				filterName = "lastSeen";
			}
			else if(sourceType.equals("patched")) {
				filterName = "lastMitigated";
			}
			JSONObject filter = new JSONObject();
			filter.put("filterName", filterName);
			filter.put("operator","=");
			filter.put("type","vuln");
			// The lower bound is converted from milliseconds to seconds to match the stored server
			// time; for example, 700000 with a stored 1000 gives "700-1000".
			filter.put("value",String.valueOf(lastExportedTime/1000)+"-"+SolutionUtil.getInstance().getIntegrationParamsValue("tenableSCServerTime"));

			filters.put(filter);
		}
		return filters;
	}
}
