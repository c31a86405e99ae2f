/*
 * Talks to the vulnerability scanner's REST API over HTTPS to check credentials, export data
 * through server-side SQL-query reports, and find assets removed on the server.
 * validateInsightVMOPCredentials probes the assets endpoint and records in the
 * isInsightVMOPCertTrusted parameter whether default TLS trust worked. insightVMOPAPIRequest, used
 * by every other method, reads that flag to decide whether to install the keystore socket factory.
 * Each report follows one order: createReports, generateReport, getCsvURL polling until the run
 * finishes, a GET of the returned URI, then deleteReport. exportDataFromAPI repeats that cycle
 * with a growing offset until a page has no rows, persisting the live report ID so a report left
 * by an interrupted run is deleted on the next call.
 */
package com.me.galderel.integration.dc.vulnintegration.InsightVMOP;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.galderel.integration.dc.vulnintegration.VulnIntegrationOPUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsightVMOPAPIUtil {
    
    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");
    /**
     * Helper that builds the paged export query and stores parsed report rows; shared by every
     * export and asset-cleanup call on this instance.
     */
    private InsightVMOPUtil insightVMOPUtil = new InsightVMOPUtil();
    
    /**
     * Returns an HTTP-style code rather than throwing. It is 200 only when the probe succeeds and
     * reports at least one asset, 403 when the asset count is zero or absent, 404 when the 200
     * body cannot be parsed, 408 on connect or unknown-host failures, and 525 when the TLS
     * handshake also fails on the keystore retry. Other server codes pass through unchanged.
     */
    public int validateInsightVMOPCredentials(String userPass, String TFAKey, String baseUrl) {
        int code = -1;
        try {
            // Asking for a single asset keeps the body small; only the page metadata is inspected.
            String requestUri = baseUrl + "/api/3/assets?size=1";
            String requestMethod = "GET";
            // userPass is encoded as given, so the caller must pass the already-joined user and
            // password string; getBytes uses the platform default charset.
            String Authorization = "Basic " + Base64.getEncoder().encodeToString((userPass).getBytes());
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";
            URL url = new URL(requestUri);
            HttpsURLConnection httpsURLConnection = null;
            // The returned instance is unused; only the static proxyType field is read next.
            DownloadManager.getInstance();
            Proxy proxy = null;
            // When proxyType equals 4, the proxy is resolved for this specific URI through
            // getScriptProxy; otherwise the single configured proxy is used.
            if(DownloadManager.proxyType == 4) {
                proxy = IntegrationDBUtil.getScriptProxy(requestUri);
            } else {
                proxy = IntegrationDBUtil.getProxy();
            }
            String isProxyRequired = SolutionUtil.getInstance().getIntegrationParamsValue("IsProxyRequired");
            // Any value other than a case-insensitive "false", not just "true", keeps the proxy
            // on.
            if((proxy != null) && (isProxyRequired == null || !isProxyRequired.equalsIgnoreCase("false"))){ //Consider proxy if IsProxyRequired is null or TRUE
                httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
            }
            // Redirects are not followed, so a 3xx answer is returned as the code instead of being
            // chased to another host.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setRequestMethod(requestMethod);
            httpsURLConnection.setRequestProperty("charset", "utf-8");
            httpsURLConnection.setRequestProperty("Authorization", Authorization);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("User-Agent", useragent);
            httpsURLConnection.setUseCaches(false);
            // "TFADisabled" is the sentinel for no second factor; otherwise a Token header derived
            // from TFAKey by generateHashCode is sent.
            if (!TFAKey.equals("TFADisabled")) {
                try {
                    httpsURLConnection.setRequestProperty("Token", VulnIntegrationOPUtil.generateHashCode(TFAKey));
                } catch (Exception e) {
                    logger.log(Level.WARNING,"Exception occurred while generating TOTP ",e);
                    code = HttpsURLConnection.HTTP_UNAUTHORIZED;
                }
            }
            try {
                // getResponseCode opens the connection and performs the TLS handshake. Reaching
                // the next line means default trust worked, which later makes
                // insightVMOPAPIRequest skip the keystore factory.
                code = httpsURLConnection.getResponseCode();
                SolutionUtil.getInstance().updateIntegrationParameter("isInsightVMOPCertTrusted","true");
            } catch (javax.net.ssl.SSLHandshakeException  e) {
                // Recording "false" makes every later insightVMOPAPIRequest install the keystore
                // socket factory before connecting.
                SolutionUtil.getInstance().updateIntegrationParameter("isInsightVMOPCertTrusted","false");
                httpsURLConnection.disconnect();
                if((proxy != null) && (isProxyRequired == null || !isProxyRequired.equalsIgnoreCase("false"))){ //Consider proxy if IsProxyRequired is null or TRUE
                    // A connection that has already tried to connect cannot be reconfigured, so a
                    // fresh one is opened, and every header below is set again.
                    httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
                } else {
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                }
                // The keystore factory is applied only for https URLs outside SAS mode; if
                // getSSLSocketFactory returns null, the retry uses the default factory.
                if (url.getProtocol().equalsIgnoreCase("https") && !CustomerInfoUtil.isSAS()) {
                    SSLSocketFactory insightVMOPSSLSocketFactory = VulnIntegrationOPUtil.getInstance().getSSLSocketFactory(InsightVMOPConstants.INSIGHTVM_OP_KEYSTORE_PATH, InsightVMOPConstants.INSIGHTVM_OPKEYSTORE_PASSPHRASE);
                    if (insightVMOPSSLSocketFactory != null) {
                        httpsURLConnection.setSSLSocketFactory(insightVMOPSSLSocketFactory);
                    }
                }
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setRequestMethod(requestMethod);
                httpsURLConnection.setRequestProperty("charset", "utf-8");
                httpsURLConnection.setRequestProperty("Authorization", Authorization);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.setRequestProperty("User-Agent", useragent);
                httpsURLConnection.setUseCaches(false);
                if (!TFAKey.equals("TFADisabled")) {
                    try {
                        httpsURLConnection.setRequestProperty("Token", VulnIntegrationOPUtil.generateHashCode(TFAKey));
                    } catch (Exception ex) {
                        logger.log(Level.WARNING,"Exception occurred while generating TOTP ",ex);
                        code = HttpsURLConnection.HTTP_UNAUTHORIZED;
                    }
                }

                // A second SSLHandshakeException here is not caught locally and reaches the outer
                // handler, which returns 525.
                code = httpsURLConnection.getResponseCode();
            }
            //Log error stream if code != 200
            if(code != 200){
                logger.log(Level.INFO, "Response Code : {0}", new Object[]{code});
                logger.log(Level.INFO, "Response Message : {0}", new Object[]{httpsURLConnection.getResponseMessage()});
                try {
                    // getErrorStream can return null when there is no error body; the resulting
                    // exception is absorbed by the inner catch so logging never changes the
                    // result.
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String errorLine;
                    while ((errorLine = errorReader.readLine()) != null) {
                        errorResponse.append(errorLine);
                    }
                    errorReader.close();
                    logger.log(Level.INFO, "Error Response: {0}", errorResponse.toString());
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while reading error stream in  validateInsightVMOPCredentials");
                }
            } else {
                try {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder responsebuilder = new StringBuilder();
                    String responseLine = "";
                    while ((responseLine = rd.readLine()) != null) {
                        responsebuilder.append(responseLine);
                    }
                    rd.close();
                    String response = responsebuilder.toString();
                    // A missing "page" object becomes an empty object, so the checks below run
                    // without a null test.
                    JSONObject responseJson = new JSONObject(response).optJSONObject("page",new JSONObject());
                    String totalResources = "";
                    if(!responseJson.isEmpty() && responseJson.has("totalResources")){
                        totalResources = String.valueOf(responseJson.getInt("totalResources"));
                    } else{
                        code = HttpsURLConnection.HTTP_NOT_FOUND;
                    }
                    // Traced cases: totalResources 5 keeps 200; totalResources 0 gives 403; a body
                    // without "page" first sets 404, then the empty string here overrides it with
                    // 403.
                    if(totalResources == null || totalResources.isEmpty() || Integer.parseInt(totalResources) <= 0){
                        code = HttpsURLConnection.HTTP_FORBIDDEN;
                    }
                } catch (Exception e){
                    // Any read or JSON parse failure of a 200 body, such as a non-JSON page, is
                    // reported as 404.
                    code = HttpsURLConnection.HTTP_NOT_FOUND;
                }
            }
        } catch (javax.net.ssl.SSLHandshakeException  e) {
            logger.log(Level.WARNING, "Exception occurred while calling InsightVM API for validation:", e);
            code = 525;
        } catch (ConnectException e) {
            logger.log(Level.WARNING, "Exception occurred while calling InsightVM API for validation:", e);
            code = HttpsURLConnection.HTTP_CLIENT_TIMEOUT;
        } catch (UnknownHostException e) {
            logger.log(Level.WARNING, "Exception occurred while calling InsightVM API for validation:", e);
            code = HttpsURLConnection.HTTP_CLIENT_TIMEOUT;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while calling InsightVM API for validation:", e);
        }
        return code;
    }
    
    /**
     * Each pass runs one report for one offset; vulnsPKMap is shared across all passes so
     * addUpdateInsightVMOPData can track keys across pages. On failure the current report is
     * deleted and the original exception is rethrown.
     */
    public void exportDataFromAPI(Long lastExportTime, String userPass, String TFAKey, Proxy proxy) throws Exception {
        int reportID = 0;
        try {
            int offsetStep = 0;
            String query = "";
            HashMap<Object, Long> vulnsPKMap = new HashMap<>();
            // A non-zero stored ID means an earlier run stopped before deleting its report; it is
            // removed first so the report name is free again.
            String repID = SolutionUtil.getInstance().getIntegrationParamsValue("insightVMOPLastReportID");
            if(repID != null && !repID.isEmpty() && !repID.equals("0")) {
                deleteReport(Integer.parseInt(repID), userPass, TFAKey, proxy);
            }
            boolean isRecordPresent;
            do{
                // offsetStep counts pages, not rows; generateExportQuery turns it into the query's
                // position.
                query = insightVMOPUtil.generateExportQuery(lastExportTime, offsetStep);
                logger.log(Level.INFO, query);
                reportID = createReports(query, userPass, TFAKey, proxy);
                // The ID is persisted before generation so that a crash during this page leaves it
                // for cleanup on the next call.
                SolutionUtil.getInstance().updateIntegrationParameter("insightVMOPLastReportID",String.valueOf(reportID));
                int instanceID = generateReport(reportID, userPass, TFAKey, proxy);
                // The loop ends when a page yields no rows; for example, rows on pages 0 and 1 but
                // none on page 2 create and delete three reports.
                isRecordPresent = downloadAndSaveReport(reportID, instanceID, userPass, TFAKey, vulnsPKMap, lastExportTime,proxy);
                deleteReport(reportID, userPass, TFAKey, proxy);
                // "0" marks that no report is outstanding.
                SolutionUtil.getInstance().updateIntegrationParameter("insightVMOPLastReportID","0");
                offsetStep++;  
            }while(isRecordPresent);
        } catch (Exception e){
            try{
                if(reportID != 0){
                    deleteReport(reportID, userPass, TFAKey, proxy);
                    SolutionUtil.getInstance().updateIntegrationParameter("insightVMOPLastReportID","0");
                }
            }catch(Exception d){
                logger.log(Level.WARNING,"Suppressing deleting reports API exception in try block method");
            }
            throw e;
        }
    }
    
    /**
     * Creates a named SQL-query report and returns its ID. The name is always
     * insightVMUniqueReportID, so only one such report can exist on the server at a time.
     */
    public int createReports(String query, String userPass, String TFAKey, Proxy proxy) throws Exception{
        int reportID = 0;
        try {
            JSONObject bodyContent = new JSONObject();
            bodyContent.put("name", SolutionUtil.getInstance().getIntegrationParamsValue("insightVMUniqueReportID"));
            bodyContent.put("version", "2.3.0");
            bodyContent.put("format", "sql-query");
            bodyContent.put("query", query);
            String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            String requestUri = baseUrl + "/api/3/reports";
            String response = "";
            try{
                response = insightVMOPAPIRequest(requestUri, "POST", bodyContent.toString(), userPass, TFAKey, proxy);
            }catch(Exception e){
               // This literal must equal InsightVMOPConstants.INISGHTVM_REPORT_ALREADY_EXISTS,
               // which insightVMOPAPIRequest throws for a duplicate name; otherwise the recovery
               // branch never runs.
               if(e.getMessage().equals("Report already exists")){
                   logger.log(Level.INFO, "Report Already Exists. Going to fetch RepID and delete");
                   int repID = fetchReportID(userPass, TFAKey, proxy);
                   // fetchReportID returns 0 when no report has the name and -1 when one has no
                   // id; both rethrow the duplicate error. The create is retried once only, and a
                   // second failure propagates.
                   if(repID != 0 && repID != -1){
                       deleteReport(repID, userPass, TFAKey, proxy);
                       response = insightVMOPAPIRequest(requestUri, "POST", bodyContent.toString(), userPass, TFAKey, proxy);
                   } else {
                      throw e; 
                   }
               } else {
                   throw e;
               }
            }
            // A non-2xx POST other than a duplicate comes back as an empty string, so parsing
            // fails here and the exception propagates.
            JSONObject JSONResponse = new JSONObject(response);
            reportID = JSONResponse.getInt("id");
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in CreateReports Method");
            throw e;
        }
        return reportID;
    }
    
    /**
     * Starts a run of the report with an empty POST body; the returned id is the instance ID that
     * getCsvURL polls in the report history.
     */
    public int generateReport(int repID, String userPass, String TFAKey, Proxy proxy) throws Exception{
        int instanceId = 0;
        try {            
            String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            String requestUri = baseUrl + "/api/3/reports/" + repID + "/generate";
            String response = insightVMOPAPIRequest(requestUri, "POST", "", userPass, TFAKey,proxy);
            JSONObject JSONResponse = new JSONObject(response);
            instanceId = JSONResponse.getInt("id");
        } catch (Exception e) {
            throw e;
        }
        return instanceId;
    }
    
    /**
     * Returns true when the downloaded report holds at least one row, which drives the paging loop
     * in exportDataFromAPI.
     */
    public boolean downloadAndSaveReport(int reportID, int instanceID, String userPass, String TFAKey, HashMap<Object, Long> vulnsPKMap, Long lastExportTime, Proxy proxy) throws Exception{
        boolean isRecordPresent = false;
        try {
            String requestUri = getCsvURL(reportID,instanceID,userPass,TFAKey,proxy);
            String resoponseString = insightVMOPAPIRequest(requestUri, "GET", "", userPass, TFAKey, proxy);
            // insightVMOPAPIRequest joins lines without newlines, so the "DCROW," marker emitted
            // as each row's first column is the only row separator. For "hdrDCROW,1,aDCROW,2,b"
            // the split gives ["hdr", "1,a", "2,b"]; element 0 holds whatever precedes the first
            // marker.
            String[] responseArray = resoponseString.split("DCROW,");
            logger.log(Level.INFO, "Response Length {0}", responseArray.length);
            if(responseArray.length > 1){
                isRecordPresent = true;
                insightVMOPUtil.addUpdateInsightVMOPData(responseArray, lastExportTime, vulnsPKMap);
            }
        } catch (Exception e) {
            throw e;
        }
        return isRecordPresent;
    }
    
    /**
     * Polls the run's history entry until its status leaves "running", then returns its download
     * URI. It throws on timeout, on any final status other than "complete", and on a URI outside
     * the configured base URL.
     */
    public String getCsvURL(int reportID, int instanceID, String userPass, String TFAKey,Proxy proxy) throws Exception {
        String csvUrl = "";
        JSONObject response = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            int thresholdTime = 30; //Minutes
            String thresholdTimeStr = SolutionUtil.getInstance().getIntegrationParamsValue("INSIGHTVMREPORTTHRESHOLDTIME");
            if(thresholdTimeStr != null && !thresholdTimeStr.isEmpty()){
                thresholdTime = Integer.parseInt(thresholdTimeStr);
            }
            // With the default of 30 minutes this is 1,800,000 ms, allowing about 15 status polls
            // at 2-minute intervals. The product is int arithmetic, so a configured value above
            // 35791 overflows to a negative offset and times out at once.
            long maxExecutionTime = System.currentTimeMillis() + (thresholdTime * 60 * 1000);
            String syncStatus = "running";
            long timeGap = 2 * 60 * 1000;//2mins
            // The first status request waits a full interval; between requests the loop only
            // compares timestamps.
            long checkTime = System.currentTimeMillis() + timeGap;
            String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            String requestUri = baseUrl + "/api/3/reports/" + reportID + "/history/"+ instanceID;
            do {
                if(System.currentTimeMillis() > checkTime){
                    String strresponse = insightVMOPAPIRequest(requestUri, "GET", "", userPass, TFAKey,proxy);
                    response = new JSONObject(strresponse);
                    // A response without "status" counts as "failed", ending the loop and throwing
                    // below.
                    syncStatus = response.optString("status", "failed");
                    checkTime = System.currentTimeMillis() + timeGap;
                }
                if (System.currentTimeMillis() > maxExecutionTime) {
                    logger.log(Level.WARNING, "InsightVMOP Report not generated within the time limit");
                    // The timeout and the non-complete branch below record the same error code in
                    // this parameter before throwing the same message.
                    SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                    throw new Exception("Unable to reach Tenable server unknown error");
                }
            } while (syncStatus.equalsIgnoreCase("running"));
            logger.log(Level.INFO, "Report generated Time  {0} secs", ((System.currentTimeMillis() - currTime) / 1000));
            logger.log(Level.INFO, "Response msg: {0}", response);
            if (!syncStatus.equalsIgnoreCase("complete")) {
                logger.log(Level.WARNING, "InsightVMOP Report generation status failed. Status: {0}", syncStatus);
                SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                throw new Exception("Unable to reach Tenable server unknown error");
            }
            csvUrl = response.optString("uri", "");
            // Normalizing resolves segments such as ".." before the prefix check, so a path that
            // climbs out of the base URL cannot pass it.
            csvUrl = new URI(csvUrl).normalize().toString();
            // The next request carries the Authorization header, so the download goes ahead only
            // when the URI starts with the configured base URL.
            if(!csvUrl.startsWith(baseUrl)){
                logger.log(Level.WARNING, "CSV URL doesn't match with the base URL. CSV URL {0}", csvUrl);
                throw new Exception("Unable to reach Tenable server unknown error");
            }
        } catch (Exception e) {
            throw e;
        }
        return csvUrl;
    }
    
    /**
     * A non-2xx DELETE does not throw unless it is a duplicate-name error or its error stream
     * cannot be read, so a rejected delete usually shows only in the logs.
     */
    public void deleteReport(int repID, String userPass, String TFAKey, Proxy proxy) throws Exception{
        try{
            String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            String requestUri = baseUrl + "/api/3/reports/" + repID;
            insightVMOPAPIRequest(requestUri, "DELETE", "", userPass, TFAKey,proxy);
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Sends one authenticated request and returns the body of a 200 or 201 answer. Other codes
     * throw for GET and for the duplicate-name 400, and otherwise return an empty string. The
     * proxy is used exactly as passed; null means a direct connection.
     */
    public String insightVMOPAPIRequest(String requestUri, String requestMethod, String bodyContent, String userPass, String TFAKey, Proxy proxy) throws Exception {
        String response = "";
        DataOutputStream dos = null;
        try {
            int code = -1;
            String Authorization = "Basic " + Base64.getEncoder().encodeToString((userPass).getBytes());
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";
            URL url = new URL(requestUri);
            HttpsURLConnection httpsURLConnection = null;
            if(proxy == null){
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
            }else{
                httpsURLConnection = (HttpsURLConnection) url.openConnection(proxy);
            }
            // The flag is written by validateInsightVMOPCredentials; when it is "false" outside
            // SAS mode, the keystore factory is installed before the first connect.
            if (!CustomerInfoUtil.isSAS() &&
                SolutionUtil.getInstance().getIntegrationParamsValue("isInsightVMOPCertTrusted").equals("false")) {
                SSLSocketFactory insightVMOPSSLSocketFactory = VulnIntegrationOPUtil.getInstance().getSSLSocketFactory(InsightVMOPConstants.INSIGHTVM_OP_KEYSTORE_PATH, InsightVMOPConstants.INSIGHTVM_OPKEYSTORE_PASSPHRASE);
                if (insightVMOPSSLSocketFactory != null) {
                    httpsURLConnection.setSSLSocketFactory(insightVMOPSSLSocketFactory);
                }
            }
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setRequestMethod(requestMethod);
            httpsURLConnection.setRequestProperty("charset", "utf-8");
            httpsURLConnection.setRequestProperty("Authorization", Authorization);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("User-Agent", useragent);
            httpsURLConnection.setUseCaches(false);
            if (!TFAKey.equals("TFADisabled")) {
                httpsURLConnection.setRequestProperty("Token", VulnIntegrationOPUtil.generateHashCode(TFAKey));
            }
            if(requestMethod.equals("GET")){
                httpsURLConnection.setDoInput(true);
            } else {
                // Output must be enabled before getOutputStream can be called for a body.
                httpsURLConnection.setDoOutput(true);
            }
            // writeBytes keeps only the low eight bits of each char, so the body must be ASCII to
            // reach the server unchanged.
            if(!bodyContent.equals("")){
            dos = new DataOutputStream(httpsURLConnection.getOutputStream());
                dos.writeBytes(bodyContent);
                dos.flush();
            }
            // This call sends the request, including any body already written.
            code = httpsURLConnection.getResponseCode();
            logger.log(Level.INFO, "Code: {0}", code);
            if (code != 200 && code != 201) {
                //Log error stream if code is neither 200 nor 201
                logger.log(Level.INFO, "Response Code : {0}", new Object[]{code});
                logger.log(Level.INFO, "Response Message : {0}", new Object[]{httpsURLConnection.getResponseMessage()});
                try {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String errorLine;
                    while ((errorLine = errorReader.readLine()) != null) {
                        errorResponse.append(errorLine);
                    }
                    errorReader.close();
                    String errorResponseString = errorResponse.toString();
                    logger.log(Level.INFO, "Error Response: {0}", errorResponseString);
                    // The server rejects a duplicate report name with 400 "is already in use". It
                    // is mapped to the constant message that createReports matches on. Any other
                    // non-2xx code throws for GET and otherwise returns an empty string, and
                    // callers parsing it as JSON then fail.
                    if (code == 400 && errorResponseString.contains("is already in use")) {
                        throw new Exception(InsightVMOPConstants.INISGHTVM_REPORT_ALREADY_EXISTS);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while reading error stream");
                    throw e;
                }
                if (requestMethod.equals("GET")) {
                    throw new Exception("InsightVM API request failed with code " + code);
                }
            } else {
                // Lines are concatenated without separators; report parsing depends on this.
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuilder responsebuilder = new StringBuilder();
                String responseLine = "";
                while ((responseLine = rd.readLine()) != null) {
                    responsebuilder.append(responseLine);
                }
                rd.close();
                response = responsebuilder.toString();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in insightVMOPAPIRequest. Request URI {0}", requestUri);
            throw e;
        } finally {
            // Only the body stream is closed here; the readers are closed on their normal paths.
            if (dos != null) {
                dos.close();
            }
        }
        return response;
    }

    /**
     * Runs a report listing every asset ID and hands the split rows, including the leading element
     * 0, to updateAndRemoveDeletedAssets. Errors are logged and swallowed; unlike the export, the
     * report ID is not persisted.
     */
    public void deleteRemovedAssets(String userPass, String TFAKey, Proxy proxy) {
        int reportID = 0;
        try {
            // The constant 'DCROW' column places the row marker in front of each asset ID,
            // matching the split below.
            String query = "select 'DCROW' as ROWPARSER,asset_id as RowParser from dim_asset";
            logger.log(Level.INFO, query);
            reportID = createReports(query, userPass, TFAKey, proxy);
            int instanceID = generateReport(reportID, userPass, TFAKey, proxy);
            String requestUri = getCsvURL(reportID, instanceID, userPass, TFAKey, proxy);
            String responseString = insightVMOPAPIRequest(requestUri, "GET", "", userPass, TFAKey, proxy);
            String[] assetId = responseString.split("DCROW,");
            insightVMOPUtil.updateAndRemoveDeletedAssets(assetId);
            deleteReport(reportID, userPass, TFAKey, proxy);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in deleteRemovedAssets: ",e);
            if (reportID != 0) {
                try {
                    // A failure of this cleanup delete is ignored so the original error stays the
                    // one logged.
                    deleteReport(reportID, userPass, TFAKey, proxy);
                } catch (Exception rE) {
                }
            }
        }
    }
    
    /**
     * Searches the server's reports, 500 per page and newest ID first, for one named
     * insightVMUniqueReportID. It returns its id, -1 if the match has no id, or 0 when no page
     * contains it.
     */
    public int fetchReportID(String userPass, String TFAKey, Proxy proxy) throws Exception{
        JSONArray resourceArray;
        int repID = 0;
        try {
            String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
            String requestUri = baseUrl + "/api/3/reports" + "?size=500&sort=id,desc";
            int page = 0;
            do {
                // The first request carries no page parameter; later requests ask for page 1, 2
                // and so on, since page is incremented before each request.
                page++;
                String response = insightVMOPAPIRequest(requestUri, "GET", "", userPass, TFAKey, proxy);
                JSONObject JSONResponse = new JSONObject(response);
                resourceArray = JSONResponse.getJSONArray("resources");
                for (int repindx = 0; repindx < resourceArray.length(); repindx++) {
                    JSONObject reportJSON = resourceArray.getJSONObject(repindx);
                    if (reportJSON.has("name") && reportJSON.getString("name").equals(SolutionUtil.getInstance().getIntegrationParamsValue("insightVMUniqueReportID"))) {
                        if (reportJSON.has("id")) {
                            repID = reportJSON.getInt("id");
                        } else {
                            repID = -1;
                        }
                        break;
                    }
                }
                // The loop stops as soon as repID is non-zero; otherwise it continues until a page
                // comes back with no resources.
                if(repID == -1 || repID != 0){
                    break;
                }else{
                    requestUri = baseUrl + "/api/3/reports" + "?page=" + page + "&size=500" + "&sort=id,desc";
                }
            } while (resourceArray.length()!=0);
        } catch (Exception e){
            logger.log(Level.WARNING, "Issue While fetching existing reportID");
            throw e;
        }
        return repID;
    }
}
