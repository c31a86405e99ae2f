/*
 * Talks to a CrowdStrike REST API over HTTPS. One call trades a client id and secret for an OAuth2
 * access token, and the export path pages through the Spotlight combined vulnerabilities endpoint,
 * handing each page to CrowdStrikeUtil for storage. The token call saves the base URL and an
 * expiry time as integration parameters, and the export calls read both back, so
 * validateCrowdStrikeAPI has to succeed before crowdstrikeAPIExportData runs. Before each page
 * request the stored expiry is checked and a fresh token is fetched once it has passed. The token
 * in use is passed back to the caller through the returned maps and the export's return value.
 */
package com.me.dc.integration.core.vulnintegration.crowdstrike;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.integration.core.vulnintegration.tenableio.TenableIOUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.UriBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrowdStrikeAPIUtil {

    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    /**
     * Posts the credentials as a form body to baseUrl + "/oauth2/token". It returns a map with
     * "statusCode" and, only on a 201 reply, "accessToken". The status code is the HTTP code, or
     * -1 if none was read. On 201 it also saves baseUrl as threatScannerBaseUrl and stores a
     * tokenExpiryTime. On any other code it logs the error response and returns without a token.
     * Exceptions are logged and rethrown.
     */
    public HashMap<String, String> validateCrowdStrikeAPI(String clientId , String clientSecret , String baseUrl) throws Exception {
        HashMap<String,String> responseMap = new HashMap<>();
        int code = -1;
        DataOutputStream dos = null;
        HttpsURLConnection httpsURLConnection = null;
        try{
            String requestURI = baseUrl;
            requestURI = requestURI + "/oauth2/token";
            String requestMethod = "POST";
            String bodyContent = "client_id="+clientId+"&client_secret="+clientSecret;
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";
            URLWrapper url = new URLWrapper(requestURI);
            // requestMethod is fixed to POST here, so only the output branch runs; setDoOutput
            // must be set before the body can be written through getOutputStream.
            if(requestMethod.equals("GET")) {
                url.setDoInput(true);
            } else {
                url.setDoOutput(true);
            }
            url.setInstanceFollowRedirects(false);
            url.setRequestMethod(requestMethod);
            url.setRequestProperty("charset", "utf-8");
            url.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            url.setRequestProperty("User-Agent", useragent);
            url.setUseCaches(false);

            DownloadManager downloadManager = DownloadManager.getInstance();
            Proxy proxy = null;
            // proxyType from DownloadManager picks the route. A value of 3 aborts before any
            // connection opens, and 4 asks IntegrationDBUtil for a proxy chosen for this URI. Any
            // other value uses the general proxy, and a null proxy means a direct connection.
            if(downloadManager.proxyType == 3) {
                throw new Exception("Unable to reach Tenable server unknown error");
            } else if(downloadManager.proxyType == 4) {
                proxy = IntegrationDBUtil.getScriptProxy(requestURI);
            } else{
                proxy = IntegrationDBUtil.getProxy();
            }

            if(proxy!= null){
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection(proxy);
            }else{
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection();
            }
            // The body always holds the two parameter names, so it is never empty here and is
            // always written before getResponseCode sends the request.
            if (!bodyContent.equals("")) {
                dos = new DataOutputStream(httpsURLConnection.getOutputStream());
                dos.writeBytes(bodyContent);
                dos.flush();
            }
            code = httpsURLConnection.getResponseCode();
            if(code == 201){
                SolutionUtil.getInstance().updateIntegrationParameter("threatScannerBaseUrl", baseUrl);
                // token is treated as expired after 25 minutes
                long expiryTime = System.currentTimeMillis() + 25*60*1000L;
                // The expiry was taken before the body is read, so a token obtained at T ms is
                // stored as expiring at T + 1,500,000 ms, whatever lifetime the server reports.
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuffer responsebuff = new StringBuffer();
                String responseLine = "";
                while ((responseLine = rd.readLine()) != null) {
                    responsebuff.append(responseLine);
                }
                JSONObject response = new JSONObject(responsebuff.toString());
                // get throws if access_token is absent, and that exception reaches the catch below
                // and is rethrown.
                String accessToken = response.get("access_token").toString();
                responseMap.put("accessToken", accessToken);
                // Stored as epoch milliseconds in text form; hitCrowdStrikeExportAPI parses it
                // back with Long.parseLong and compares it to the current clock.
                SolutionUtil.getInstance().updateIntegrationParameter("tokenExpiryTime", String.valueOf(expiryTime));

            }else {
                logger.log(Level.INFO, "Response Code {0}", code);
                logger.log(Level.INFO, "Response msg {0}", httpsURLConnection.getResponseMessage());
                VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
            }
            // The finally block disconnects again on every exit, so the connection is also
            // released when an exception is thrown.
            httpsURLConnection.disconnect();

        }catch (Exception e){
            logger.log(Level.WARNING , "Exception occurred while calling CrowdStrike Validation API :" ,e);
            throw e;
        }finally {
            if(dos != null){
                dos.close();
            }
            if(httpsURLConnection != null){
                httpsURLConnection.disconnect();
            }
        }
        // statusCode is added after the try, so a thrown exception returns no map, and a non-201
        // reply returns a map with only the code.
        responseMap.put("statusCode", String.valueOf(code));
        return responseMap;
    }

    /**
     * Fetches vulnerabilities changed after lastExportTime, 1000 per page. lastExportTime is in
     * seconds, and 0 means no time limit. "open" fetches open or reopened items and any other
     * sourceType fetches closed or expired ones. It returns the last token used, which may differ
     * from the one passed in if it was refreshed. For "open" it also requests the host_info, cve
     * and remediation facets and stores pages through addUpdateCrowdStrikeData. Other source types
     * go through updateFixedVulnsCrowdStrikeData. The key maps and lists are created once and
     * shared by every page of one export.
     */
    public String crowdstrikeAPIExportData(final long lastExportTime , final String sourceType, String accessToken ) throws Exception{
        int code = -1;
        try{
            HashMap<Object, Long> assetsPKMap = new HashMap<>();
            HashMap<Object, Long> vulnsPKMap = new HashMap<>();
            ArrayList<Object> newAssetsList = new ArrayList<>();
            ArrayList<Object> newVulnsList = new ArrayList<>();
            String filterContent = createFilterContent(lastExportTime, sourceType);
            String requestURI = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            requestURI = requestURI + "/spotlight/combined/vulnerabilities/v1";
            String requestMethod = "GET";
            // The builder is kept across pages so only the after parameter changes between
            // requests; the filter and limit stay the same.
            UriBuilder uri = UriBuilder.fromUri(requestURI).queryParam("filter",filterContent);
            if(sourceType.equals("open")){
                 uri.queryParam("limit", 1000).queryParam("facet", "host_info","cve","remediation");
            }else{
                uri.queryParam("limit",1000);
            }
            HashMap<String, Object> responseMap = hitCrowdStrikeExportAPI(uri.toString(),requestMethod, accessToken);
            accessToken = responseMap.get("accessToken").toString();
            ArrayList<String> VulnToAssetRelList = new ArrayList<>();
            String oldToken = null;
            // page through the results using the "after" pagination token
            while(Integer.parseInt(responseMap.get("statusCode").toString())==200){
                JSONObject response = (JSONObject)responseMap.get("response");
                JSONArray assetVulnDetails = (JSONArray)response.get("resources");
                // An empty resources array means there are no more records, and the export ends.
                if(assetVulnDetails.length() == 0){
                    return accessToken;
                }
                if(sourceType.equals("open")){
                    CrowdStrikeUtil.getInstance().addUpdateCrowdStrikeData(assetVulnDetails,vulnsPKMap,assetsPKMap,VulnToAssetRelList,newAssetsList,newVulnsList,lastExportTime);
                }else{
                    CrowdStrikeUtil.getInstance().updateFixedVulnsCrowdStrikeData(assetVulnDetails,vulnsPKMap,assetsPKMap);
                }
                JSONObject afterTokenJson = response.getJSONObject("meta");
                afterTokenJson = afterTokenJson.getJSONObject("pagination");
                // The export stops when the after token is empty or equal to the one before it, so
                // the same page is never requested over and over.
                String newAfterToken = VulnIntegrationUtil.getInnerJsonValue(afterTokenJson, "after");
                if((oldToken != null && oldToken.equals(newAfterToken)) || newAfterToken.isEmpty()){
                    return accessToken;
                }
                oldToken = newAfterToken;
                // replaceQueryParam swaps the after value on each pass instead of adding another
                // after parameter, so each request carries only the latest token.
                uri.replaceQueryParam("after",newAfterToken);
                responseMap = hitCrowdStrikeExportAPI(uri.toString(), requestMethod, accessToken);
                accessToken = responseMap.get("accessToken").toString();
            }

        }catch(Exception e){
            logger.log(Level.WARNING , "Exception occurred crowdstrikeAPIExportData:" ,e);
            throw e;
        }
        return accessToken;
    }

    /**
     * Joins the filter terms with "+". For example, "open" with lastExportedTime 0 gives
     * cve.severity:['LOW','MEDIUM','HIGH','CRITICAL']+status:['open','reopen']. A nonzero time
     * adds +updated_timestamp:>'...' with the time formatted in UTC. On an exception it logs and
     * returns whatever was built so far.
     */
    private String createFilterContent(long lastExportedTime , String sourceType){
        String filterString = "";
        try{
            filterString += "cve.severity:['LOW','MEDIUM','HIGH','CRITICAL']";
            filterString += "+";
            if(sourceType.equals("open")){
                filterString += "status:['open','reopen']";
            }else{
                filterString += "status:['closed','expired']";
            }
            if(lastExportedTime != 0){
                filterString += "+";
                // lastExportedTime is in seconds and is turned into milliseconds for formatting;
                // for example, 1 becomes 1000 ms, formatted as one second past the epoch.
                String updatedTimestamp = "'"+DateTimeUtil.getTextTimeFromUTCTimestamp((lastExportedTime * 1000L), "yyyy-MM-dd'T'HH:mm:ss'Z'",TimeZone.getTimeZone("UTC"))+"'";
                filterString += "updated_timestamp:>";
                filterString += updatedTimestamp;
            }
        }catch(Exception e){
            logger.log(Level.WARNING , "Exception occurred createFilterContent:" ,e);
        }
        return filterString;
    }
    /**
     * Sends one request with the bearer token and returns "response" (the parsed JSON body),
     * "accessToken" (the token actually sent) and "statusCode". The status code is always the
     * Integer 200, since every other code throws.
     */
    private HashMap<String, Object> hitCrowdStrikeExportAPI(String requestURI,String requestMethod, String accessToken) throws Exception{
        int code = -1;
        HashMap<String,Object> responseMap = new HashMap<>();
        JSONObject response = new JSONObject();
        HttpsURLConnection httpsURLConnection = null;
        try {
            // refresh the access token once the stored expiry time has passed
            if (Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("tokenExpiryTime")) < System.currentTimeMillis()) {
                // The stored apiKey and secretKey properties from TenableIOUtil are passed as the
                // client id and secret. A successful call also resets the stored expiry.
                Properties ThreatScannerKeyProps = TenableIOUtil.getInstance().getTenableIOCredentials();
                String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
                HashMap<String,String> validationAPIresponse = validateCrowdStrikeAPI(ThreatScannerKeyProps.getProperty("apiKey"), ThreatScannerKeyProps.getProperty("secretKey"),baseUrl);
                accessToken = validationAPIresponse.get("accessToken");
            }
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";
            URLWrapper url = new URLWrapper(requestURI);
            String Authorization = "Bearer "+accessToken;
            if(requestMethod.equals("GET")) {
                url.setDoInput(true);
            } else {
                url.setDoOutput(true);
            }
            HashMap<String,String> customHeaders = new HashMap<>();
            url.setInstanceFollowRedirects(false);
            url.setRequestMethod(requestMethod);
            url.setRequestProperty("charset", "utf-8");
            url.setRequestProperty("authorization",Authorization);
            url.setRequestProperty("Content-Type", "application/json");
            url.setRequestProperty("User-Agent", useragent);
            url.setUseCaches(false);

            DownloadManager downloadManager = DownloadManager.getInstance();
            Proxy proxy = null;
            if(downloadManager.proxyType == 3) {
                throw new Exception("Unable to reach Tenable server unknown error");
            } else if(downloadManager.proxyType == 4) {
                proxy = IntegrationDBUtil.getScriptProxy(requestURI);
            } else{
                proxy = IntegrationDBUtil.getProxy();
            }
            if(proxy!=null){
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection(proxy);
            }else{
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection();
            }
            code = httpsURLConnection.getResponseCode();
            if(code != 200){
                VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
            }
            if(code!= 200){
                // A 403 first records 110051 under tenableIOSyncErrorCode, so that code stays
                // stored after the throw. Every other non-200 code throws an exception with no
                // message.
                if(code == 403){
                    logger.log(Level.WARNING,httpsURLConnection.getResponseMessage());
                    logger.log(Level.WARNING,"Exception occurred while calling CrowdStrike Validation API Response code: "+code);
                    SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110051));
                    throw new Exception("API permissions Required");
                }
                logger.log(Level.WARNING,httpsURLConnection.getResponseMessage());
                logger.log(Level.WARNING,"Exception occurred while calling CrowdStrike Validation API Response code: "+code);
                throw new Exception();
            }else {
                // The body is read line by line and joined without line breaks, which JSON parsing
                // does not need.
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuffer responsebuff = new StringBuffer();
                String responseLine = "";
                while ((responseLine = rd.readLine()) != null) {
                    responsebuff.append(responseLine);
                }
                response = new JSONObject(responsebuff.toString());
                responseMap.put("response",response);
                responseMap.put("accessToken", accessToken);
                responseMap.put("statusCode", code);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in hitCrowdStrikeExportAPI", e);
            throw e;
        }finally {
            // Disconnecting here covers every exit, including the thrown ones from the status
            // checks above.
            if(httpsURLConnection != null){
                httpsURLConnection.disconnect();
            }
        }
        return responseMap;
    }
}
