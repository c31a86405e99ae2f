/*
 * Connects to the Tenable cloud REST API to check a key pair and to pull asset and vulnerability
 * data through the export flow. Each export method posts a filter body to create an export, polls
 * its status until FINISHED or another non-PROCESSING status, then fetches each listed chunk and
 * passes the JSON array to TenableIOUtil to add, update or remove records. Every call except
 * validation goes through TenableIOAPIRequest, which returns the body only on HTTP 200; otherwise
 * it writes a code to the integration parameter tenableIOSyncErrorCode and throws. Chunk sizes are
 * read from integration parameters, which are seeded with defaults when empty.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationConstants;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

//this class will be used to sync data from tenable io
public class TenableIOAPIUtil {

    /**
     * Shared by all methods; request timings and HTTP error details are logged here at INFO.
     */
    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    //ValidateTenablIOApi
    public int validateTenablIOApi(String apiKey, String secretKey) {
        // The return value is the HTTP status, 525 after a TLS handshake failure, 110050 when the
        // proxy type is 3, or -1 if any other exception occurs before a status is read.
        int code = -1;

        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/assets/export";
            String requestMethod = "POST";
            String Authorization = "accessKey=" + apiKey + ";";
            Authorization += "secretKey=" + secretKey;
            // The body is a real asset export filter whose updated_at is the current time in
            // seconds, and only the response code is used. Building it may also write the default
            // asset chunk size parameter as a side effect.
            String bodyContent = createAssetBodyContent(SyMUtil.getCurrentTimeInMillis() / 1000, "updated_at");
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";

            // write json object to the output stream
            DataOutputStream dos = null;
            URLWrapper url = new URLWrapper(requestUri);
            // requestMethod is fixed to POST above, so only the setDoOutput branch runs here.
            if (requestMethod.equals("GET")) {
                url.setDoInput(true);
            } else {
                url.setDoOutput(true);
            }
            // Redirects are not followed, so a 3xx comes back as the code and counts as a failure
            // below.
            url.setInstanceFollowRedirects(false);
            url.setRequestMethod(requestMethod);
            url.setRequestProperty("charset", "utf-8");
            url.setRequestProperty("X-ApiKeys", Authorization);
            url.setRequestProperty("Content-Type", "application/json");
            url.setRequestProperty("User-Agent", useragent);
            url.setUseCaches(false);
            url.setConnectTimeout(20000);
            url.setReadTimeout(20000);

            HttpsURLConnection httpsURLConnection = null;
            // If proxy server is configured
            DownloadManager.getInstance();
            Proxy proxy = null;
            // Proxy type 3 aborts with the exact message that the outer catch turns into 110050.
            // Type 4 looks up a proxy for this URL, and any other type uses the general proxy. A
            // null proxy means a direct connection.
            if(DownloadManager.proxyType == 3){
                throw new Exception("Unable to reach Tenable server unknown error");
            } else if(DownloadManager.proxyType == 4) {
                proxy = IntegrationDBUtil.getScriptProxy(requestUri);
            } else {
                proxy = IntegrationDBUtil.getProxy();
            }
            if (proxy != null) {
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection(proxy);
            } else {
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection();
            }
            // The body is empty only if createAssetBodyContent failed, in which case nothing is
            // written.
            if (!bodyContent.equals("")) {
                dos = new DataOutputStream(httpsURLConnection.getOutputStream());
                dos.writeBytes(bodyContent);
                dos.flush();
            }
            try {
                Long apiHitTime = System.currentTimeMillis();
                // getResponseCode sends the request. A TLS handshake failure becomes 525, while
                // any other I/O error skips to the outer catch with code still -1.
                code = httpsURLConnection.getResponseCode();
                logger.log(Level.INFO, "Validation API response: {0}", new Object[]{System.currentTimeMillis() - apiHitTime});
            } catch (SSLHandshakeException e) { 
                String errorMessage = e.getMessage();
                logger.log(Level.INFO, "Tenable IO API Validation Failed with error code: {0}, error message: {1}", new Object[]{code, errorMessage});
                code = 525;
            }
            // Credentials are saved only on 200. Any other code logs the response message and
            // error output, and the code is returned.
            if (code == 200) { 			//200 OK
                TenableIOUtil.getInstance().saveTenableIoCredentials(apiKey, secretKey);
            } else {
                logger.log(Level.INFO, "Response Code {0}", code);
                logger.log(Level.INFO, "Response Message {0}", httpsURLConnection.getResponseMessage());
                VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while calling Tenable API :", e);
            // The message is matched exactly against the text thrown above, so changing either
            // string breaks the 110050 mapping.
            if (e.getMessage() != null && e.getMessage().equals("Unable to reach Tenable server unknown error")) {
                code = 110050;
            }
        }
        return code;
    }

    //createAssetBodyContent
    private String createAssetBodyContent(long lastExportedTime, String filterType) {
        // Returns an empty string if anything fails, for example when the chunk size parameter is
        // not a number and parseInt throws. Callers then send the request without a body.
        String content = "";
        try {
            int chunk_size = 1000;
            // If TENABLEIO_ASSET_CHUNK_SIZE is null or empty, the default of 1000 is used and
            // written back, so later runs find it set.
            String chunkSizeVal = SolutionUtil.getInstance().getIntegrationParamsValue("TENABLEIO_ASSET_CHUNK_SIZE");
            if (chunkSizeVal != null && !chunkSizeVal.isEmpty()) {
                chunk_size = Integer.parseInt(chunkSizeVal);
            } else {
                SolutionUtil.getInstance().updateIntegrationParameter("TENABLEIO_ASSET_CHUNK_SIZE", String.valueOf(chunk_size));
            }
            JSONObject bodycontent = new JSONObject();
            bodycontent.put("chunk_size", chunk_size);
            JSONObject filterjson = new JSONObject();
            filterjson.put("has_plugin_results", true);
            filterjson.put("is_licensed", true);
            // is_deleted=false is added only for updated_at, so an export with any other
            // filterType can include deleted assets. Example: (1234567890, "updated_at") yields
            // chunk_size 1000 and filters has_plugin_results, is_licensed, is_deleted=false and
            // updated_at=1234567890.
            if (filterType.equals("updated_at")) {
                filterjson.put("is_deleted", false);
            }
            // Zero means a full export, so no time filter is added.
            if (lastExportedTime != 0) {
                filterjson.put(filterType, lastExportedTime);
            }
            bodycontent.put("filters", filterjson);
            content = bodycontent.toString();
        } catch (Exception e) {
            // do nothing
        }
        return content;
    }

    //createVulnBodyContent
    private String createVulnBodyContent(long lastExportedTime) {
        // Returns an empty string on any failure, like the asset builder does.
        String content = "";
        try {
            // num_assets defaults to 250 from TENABLEIO_VULN_NUM_ASSETS and is written back when
            // that parameter is empty.
            int chunk_size = 250;
            String chunkSizeVal = SolutionUtil.getInstance().getIntegrationParamsValue("TENABLEIO_VULN_NUM_ASSETS");
            if (chunkSizeVal != null && !chunkSizeVal.isEmpty()) {
                chunk_size = Integer.parseInt(chunkSizeVal);
            } else {
                SolutionUtil.getInstance().updateIntegrationParameter("TENABLEIO_VULN_NUM_ASSETS", String.valueOf(chunk_size));
            }
            JSONObject bodycontent = new JSONObject();
            bodycontent.put("num_assets", chunk_size);
            JSONObject filterjson = new JSONObject();
            ArrayList<String> severityarray = new ArrayList<>();
            severityarray.add("low");
            severityarray.add("medium");
            severityarray.add("high");
            severityarray.add("critical");
            // The severity filter lists exactly these four levels.
            filterjson.put("severity", severityarray);
            ArrayList<String> statusarray = new ArrayList<>();
            statusarray.add("OPEN");
            statusarray.add("REOPENED");
            ArrayList<String> familyarray = new ArrayList<>();
            // The plugin_family filter is the constant family list, copied one entry at a time.
            String[] TenableIOFam = VulnIntegrationConstants.TENABLEIO_SUPPORTED_FAMILIES;
            for (int i = 0; i < TenableIOFam.length; i++) {
                familyarray.add(TenableIOFam[i]);
            }
            // A full export (time 0) keeps this fixed since value. An incremental export replaces
            // it with the last export time and adds FIXED to state, so findings fixed since then
            // are returned as well.
            filterjson.put("since",38551308);
            if (lastExportedTime != 0) {
                statusarray.add("FIXED");
                filterjson.put("since",lastExportedTime);
            }
            // state is put only after the optional FIXED entry is added, so the serialized list
            // includes it.
            filterjson.put("state", statusarray);
            filterjson.put("plugin_family", familyarray);
            bodycontent.put("filters", filterjson);
            content = bodycontent.toString();
        } catch (Exception e) {
            // do nothing
        }
        return content;
    }

    //GetAssetsExportId
    public String createExportId(String apiKey, String secretKey, String exportType, String bodyContent, Proxy proxy) throws Exception {
        // Posts the body to /{exportType}/export, with exportType being "assets" or "vulns" in
        // this class. Returns export_uuid, or "" if the response lacks it, and callers treat "" as
        // no export. Failures are logged and rethrown.
        String exportid = "";
        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/" + exportType + "/export";
            String response = TenableIOAPIRequest(requestUri, "POST", apiKey, secretKey, bodyContent, proxy);
            JSONObject jsonObject = new JSONObject(response);
            exportid = jsonObject.optString("export_uuid", "");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while calling Tenable Export API :", e);
            throw e;
        }
        return exportid;
    }

    /**
     * Posts to /import/{methodType} and returns asset_import_job_uuid, or "" if absent. Errors are
     * logged and rethrown.
     */
    public String createImportId(String apiKey, String secretKey, String methodType, String bodyContent, Proxy proxy) throws Exception {
        String exportid = "";
        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/import/" + methodType;
            String response = TenableIOAPIRequest(requestUri, "POST", apiKey, secretKey, bodyContent, proxy);
            JSONObject jsonObject = new JSONObject(response);
            exportid = jsonObject.optString("asset_import_job_uuid", "");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while calling Tenable Import API :", e);
            throw e;
        }
        return exportid;
    }

    //GetAssetsExportStatus
    public JSONObject getExportStatus(String apiKey, String secretKey, String exportid, String exportType, Proxy proxy) throws Exception {
        // GETs /{exportType}/export/{id}/status and returns the parsed JSON. The polling loops
        // read its status, chunks_available, finished_chunks and created fields.
        JSONObject jsonObject = null;
        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/" + exportType + "/export/" + exportid + "/status";
            String response = TenableIOAPIRequest(requestUri, "GET", apiKey, secretKey, "", proxy);
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getExportStatus :", e);
            throw e;
        }
        return jsonObject;
    }

    public JSONObject getAssetsExportStatus(String apiKey, String secretKey, String exportid, String exportType, Proxy proxy) throws Exception {
        // Works like getExportStatus but reads /{exportType}/asset-jobs/{id}. Errors are logged
        // and rethrown.
        JSONObject jsonObject = null;
        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/" + exportType + "/asset-jobs/" + exportid;
            String response = TenableIOAPIRequest(requestUri, "GET", apiKey, secretKey, "", proxy);
            jsonObject = new JSONObject(response);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssetsExportStatus :", ex);
            throw ex;
        }
        return jsonObject;
    }

    //GetAssetsExportChunks
    public JSONArray getExportChunks(String apiKey, String secretKey, String exportid, String exportType, int chunk, Proxy proxy) {
        // Returns the chunk as a JSON array. Any failure, including the checked exception from
        // TenableIOAPIRequest, is rethrown as a RuntimeException, since this method declares no
        // checked exception.
        JSONArray jsonarray = new JSONArray();
        try {
            String requestUri = "https://cloud.tenable.com";
            requestUri += "/" + exportType + "/export/" + exportid + "/chunks/" + chunk;
            String response = TenableIOAPIRequest(requestUri, "GET", apiKey, secretKey, "", proxy);
            jsonarray = new JSONArray(response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while getExportChunks :", e);
            throw new RuntimeException(e);
        }
        return jsonarray;
    }

    /**
     * All export, status, chunk and permission calls end here. The method returns the full
     * response body on 200. Every other outcome stores a code in tenableIOSyncErrorCode and
     * throws, so callers never receive an empty body for a failed call.
     */
    private String TenableIOAPIRequest(String requestUri, String requestMethod, String apiKey, String secretKey, String bodyContent, Proxy proxy) throws Exception {
        String response = "";
        // Stays -1 only until getResponseCode returns or the handshake catch sets 525.
        Integer code = -1;
        String Authorization = "accessKey=" + apiKey + ";";
        Authorization += "secretKey=" + secretKey;

        String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";

        // write json object to the output stream
        DataOutputStream dos = null;
        URLWrapper url = new URLWrapper(requestUri);
        if (requestMethod.equals("GET")) {
            url.setDoInput(true);
        } else {
            url.setDoOutput(true);
        }
        url.setInstanceFollowRedirects(false);
        url.setRequestMethod(requestMethod);
        url.setRequestProperty("charset", "utf-8");
        url.setRequestProperty("X-ApiKeys", Authorization);
        url.setRequestProperty("Content-Type", "application/json");
        url.setRequestProperty("User-Agent", useragent);
        url.setUseCaches(false);
        url.setConnectTimeout(20000);
        url.setReadTimeout(20000);

        HttpsURLConnection httpsURLConnection = null;
        // If proxy server is configured
        if (proxy != null) {
            httpsURLConnection = (HttpsURLConnection) url.openURLConnection(proxy);
        } else {
            httpsURLConnection = (HttpsURLConnection) url.openURLConnection();
        }
        if (!bodyContent.equals("")) { //only requests with a body write to the output stream
            dos = new DataOutputStream(httpsURLConnection.getOutputStream());
            dos.writeBytes(bodyContent);
            dos.flush();
            // The stream is closed after flushing so the body is complete before the response code
            // is requested.
            dos.close();
        }
        try {
            Long apiHitTime = System.currentTimeMillis();
            // This call sends the request. A TLS handshake failure is mapped to 525, and other I/O
            // errors propagate to the caller.
            code = httpsURLConnection.getResponseCode();
            logger.log(Level.INFO, "Tenable API url {0} response time: {1}", new Object[]{requestUri,(System.currentTimeMillis() - apiHitTime)});
        } catch (SSLHandshakeException e) { 
            String errorMessage = e.getMessage();
            logger.log(Level.INFO, "Tenable IO API Validation Failed with error code: {0}, error message: {1}", new Object[]{code, errorMessage});
            code = 525;
        }
        // For codes other than 200 and 525, the message and error output are logged and the
        // connection is disconnected before the branch below throws.
        if (code != 200 && code != 525) {
            logger.log(Level.INFO, "Response Code {0}", code);
            logger.log(Level.INFO, "Response Message {0}", httpsURLConnection.getResponseMessage());
            VulnIntegrationUtil.getInstance().printThreatScannerAPIResponseErrorLogs(httpsURLConnection);
            httpsURLConnection.disconnect();
        }
        // The body is read line by line and joined without line breaks, which leaves a JSON
        // response parseable.
        if (code == 200) { 		//200 OK
            //return the input stream as string
            BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            StringBuffer responsebuff = new StringBuffer();
            String responseLine = "";
            try {
                while ((responseLine = rd.readLine()) != null) {
                    responsebuff.append(responseLine);
                }
            } finally {
                rd.close();
            }
            response = responsebuff.toString();
        } else if (code == 403) { //403 forbidden
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110051));
            throw new Exception("Administrator Privilege Required");
        } else if (code == 401) { //401 unauthorized
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110052));
            throw new Exception("Tenable API Authentication failed");
        } else if (code == 525) {
            logger.log(Level.WARNING, "Exception occurred while calling Tenable Validation API Response code: ", code);
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110055));
            throw new Exception("Certificate not trusted");
        } else {
            logger.log(Level.WARNING, "Exception occurred while calling Tenable API Response code: ", code);
            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
            throw new Exception("Unable to reach Tenable server unknown error");
        }
        return response;
    }

    //ExportAssets
    public Boolean exportTenableAssets(String apiKey, String secretKey, long lastAssetExportTime, Proxy proxy) throws Exception {
        // Returns true once the wait loop ends, whatever the final status, and false only when no
        // export id came back.
        Boolean result = false;
        try {
            //get export id
            String exportid = createExportId(apiKey, secretKey, "assets", createAssetBodyContent(lastAssetExportTime, "updated_at"), proxy);
            if (!exportid.equals("")) {
                //wait and check till status get finished
                boolean iscomplete = false;
                // The first status is fetched at once. After that, the loop fetches again only
                // when checkTime has passed, so a status that is already FINISHED is handled
                // without waiting.
                JSONObject exportjson = getExportStatus(apiKey, secretKey, exportid, "assets", proxy);
                int timeGap = 0;
                // The overall limit is 30 minutes (1,800,000 ms). It is checked only right after a
                // status fetch, so the last fetched status is dropped when the limit is exceeded.
                long maxExecutionTime = System.currentTimeMillis() + (1000 * 60 * 30);
                if (lastAssetExportTime == 0) {
                    // A full export re-polls every 40 s and an incremental one every 10 s. For
                    // example, on a full export the second status call comes about 40 s after the
                    // first.
                    timeGap = (1000 * 40);
                } else {
                    timeGap = (1000 * 10);
                } //10 seconds
                long checkTime = System.currentTimeMillis() + timeGap;
                while (!iscomplete) {
                    if (System.currentTimeMillis() > checkTime) {
                        exportjson = getExportStatus(apiKey, secretKey, exportid, "assets", proxy);
                        checkTime = System.currentTimeMillis() + timeGap;
                        if (System.currentTimeMillis() > maxExecutionTime) {
                            logger.log(Level.WARNING, "Asset Chunks not processed within the time limit");
                            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                            throw new Exception("Unable to reach Tenable server unknown error");
                        }
                    }
                    String exportstatus = exportjson.optString("status", "");
                    if (exportstatus.equals("FINISHED")) {
                        // chunks_available is read as text, for example "[1,2,3]". The brackets
                        // are stripped and the text is split into "1", "2" and "3", and each part
                        // is parsed as a chunk number.
                        String chunkstring = exportjson.optString("chunks_available", "");
                        if (chunkstring.equals("") || chunkstring.equals("[]")) {
                            logger.log(Level.INFO, "No chunks available for Tenable asset export");
                            // An empty result on a full export triggers a permission check. If the
                            // key lacks view access, 110059 and the current time as the last
                            // successful sync are stored before throwing. An empty incremental
                            // export is accepted.
                            if(lastAssetExportTime == 0 && !hasTenableAPIAccess(apiKey, secretKey, proxy)){
                                SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110059));
                                SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime", Long.toString(System.currentTimeMillis()));
                                throw new Exception("No view permissions");
                            }

                        } else {
                            String[] chunks = chunkstring.replace("[", "").replace("]", "").split(",");
                            for (int i = 0; i < chunks.length; i++) {
                                //for each chunk get the data and addorUpdate
                                JSONArray assetjsonarray = getExportChunks(apiKey, secretKey, exportid, "assets", Integer.parseInt(chunks[i]), proxy);
                                // A full export adds assets, while an incremental one updates
                                // existing records. Chunks are processed in the order listed.
                                if (lastAssetExportTime == 0) {
                                    TenableIOUtil.getInstance().addAssetData(assetjsonarray);
                                } else {
                                    TenableIOUtil.getInstance().updateAssetData(assetjsonarray);
                                }
                            }
                        }
                        iscomplete = true;
                    } else if (exportstatus.equals("PROCESSING")) {
                        //do nothing
                    } else { //any other status ends the wait
                        // Any status other than FINISHED or PROCESSING ends the loop without
                        // fetching chunks, and the method still returns true.
                        iscomplete = true;
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while exportTenableAssets :", e);
            throw e;
        }
        return result;
    }

    //ExportVulnerabilities
    public Boolean exportTenableVulns(String apiKey, String secretKey, long lastAssetExportTime, Proxy proxy) throws Exception {
        // Returns true only when the export reaches FINISHED. The stored export times are updated
        // only in that case.
        Boolean result = false;
        String lastVulnExportedTime = "";
        try {
            //get export id
        	HashMap<String, Long> assetsPKMap = new HashMap<>();
        	HashMap<Long, Long> vulnsPKMap = new HashMap<>();
            String exportid = createExportId(apiKey, secretKey, "vulns", createVulnBodyContent(lastAssetExportTime), proxy);
            if (!exportid.equals("")) {
                //wait and check till status get finished
                boolean iscomplete = false;
                // Polling works as in exportTenableAssets: 40 s or 10 s gaps, a 30-minute limit
                // checked after each fetch, and an immediate first status.
                JSONObject exportjson = getExportStatus(apiKey, secretKey, exportid, "vulns", proxy);
                int timeGap = 0;
                if (lastAssetExportTime == 0) {
                    timeGap = (1000 * 40);
                } else {
                    timeGap = (1000 * 10);
                } //10 seconds
                long maxExecutionTime = System.currentTimeMillis() + (1000 * 60 * 30);
                long checkTime = System.currentTimeMillis() + timeGap;
                while (!iscomplete) {
                    if (System.currentTimeMillis() > checkTime) {
                        exportjson = getExportStatus(apiKey, secretKey, exportid, "vulns", proxy);
                        checkTime = System.currentTimeMillis() + timeGap;
                        if (System.currentTimeMillis() > maxExecutionTime) {
                            logger.log(Level.WARNING, "Vulntoasset Chunks not processed within the time limit");
                            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                            throw new Exception("Unable to reach Tenable server unknown error");
                        }
                    }
                    String exportstatus = exportjson.optString("status", "");
                    if (exportstatus.equals("FINISHED")) {
                    	// getInt throws if finished_chunks is missing, which ends the export with
                    	// an exception before any chunk is processed.
                    	int totalChunks = exportjson.getInt("finished_chunks");
                   	    // The export's created value is in milliseconds and is stored in seconds,
                   	    // e.g. 1234567890123 becomes 1234567890. It is written after the chunks are
                   	    // handled and is later passed back as lastAssetExportTime, where it becomes
                   	    // the since filter.
                   	    lastVulnExportedTime = String.valueOf(Long.parseLong(exportjson.optString("created", "").toString()) / 1000);
                        String chunkstring = exportjson.optString("chunks_available", "");
                        // No chunks to process still counts as success, so the created time is
                        // stored below even when nothing was exported.
                        if (totalChunks == 0 || chunkstring.equals("[]")) {
                            logger.log(Level.INFO, "No chunks available for Tenable vuln export");
                        } else {
                        	
                            // A chunks_available value of "" splits into a single empty element,
                            // which the following check catches instead of letting parseInt fail.
                            String[] chunks = chunkstring.replace("[", "").replace("]", "").split(",");
                            logger.log(Level.INFO, "Failed chunks List: {0}", new Object[] {exportjson.optString("chunks_failed", "no such params")});
                             //If chunks_available is not empty string while chunk list is empty string then do below
                            if(chunks[0].isEmpty()) {
                                logger.log(Level.INFO, "All Chunks failed");
                            } else {		
	                            for (int i = 0; i < chunks.length; i++) {
	                            	 HashMap<String, HashMap> mappingDetails = new HashMap<>();
	                                JSONArray vulnjsonarray = getExportChunks(apiKey, secretKey, exportid, "vulns", Integer.parseInt(chunks[i]), proxy);
	                                if (lastAssetExportTime == 0) {
	                                	// On a full export, isnewVulnDetected is set to true
	                                	// before each chunk is added.
	                                	SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected", "true");
	                                    mappingDetails = TenableIOUtil.getInstance().addVulnData(vulnjsonarray, vulnsPKMap, assetsPKMap);
	                                    
	                                } else {
	                                    mappingDetails = TenableIOUtil.getInstance().updateVulnData(vulnjsonarray, vulnsPKMap, assetsPKMap);
	                                    
	                                }
	                                // The maps returned for this chunk replace the ones passed in,
	                                // under the keys vulnPKMap and assetPKMap.
	                                vulnsPKMap = mappingDetails.get("vulnPKMap");
	                                assetsPKMap = mappingDetails.get("assetPKMap");
	                            }
                            }
                        }
                        iscomplete = true;
                        result = true;
                        // Both the vuln and asset export times are set to the same created value
                        // in seconds, so the next run filters assets and vulns from the same
                        // point.
                        SolutionUtil.getInstance().updateIntegrationParameter("tenableIOLastVulnExportTime", lastVulnExportedTime);
                        SolutionUtil.getInstance().updateIntegrationParameter("tenableIOLastAssetExportTime", lastVulnExportedTime);

                    } else if (exportstatus.equals("PROCESSING")) {
                        //do nothing
                    } else { //any other status ends the wait
                        // Any other status ends the wait with result false and leaves both stored
                        // export times unchanged.
                        iscomplete = true;
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while exportTenableVulns :", e);
            throw e;
        }

        return result;
    }

    //removeDeletedAssets
    public Boolean removeDeletedTenableAssets(String apiKey, String secretKey, long lastAssetExportTime, String filterType, Proxy proxy) throws Exception {
        // Exports assets using the caller's filterType and time, then passes every chunk to
        // removeAssetData. It polls every 7 s with a 10-minute limit (600,000 ms), otherwise
        // following the same loop rules as the asset export. It returns true once the loop ends,
        // or false if no export id came back.
        Boolean status = false;
        try {
            //get export id
            String exportid = createExportId(apiKey, secretKey, "assets", createAssetBodyContent(lastAssetExportTime, filterType), proxy);
            if (!exportid.equals("")) {
                //wait and check till status get finished
                boolean iscomplete = false;
                JSONObject exportjson = getExportStatus(apiKey, secretKey, exportid, "assets", proxy);
                long maxExecutionTime = System.currentTimeMillis() + (1000 * 60 * 10);
                long checkTime = System.currentTimeMillis() + (1000 * 7);
                while (!iscomplete) {
                    if (System.currentTimeMillis() > checkTime) {
                        exportjson = getExportStatus(apiKey, secretKey, exportid, "assets", proxy);
                        checkTime = System.currentTimeMillis() + (1000 * 7);
                        if (System.currentTimeMillis() > maxExecutionTime) {
                            logger.log(Level.WARNING, "Chunks not processed in delete assets within the time limit");
                            SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                            throw new Exception("Unable to reach Tenable server unknown error");
                        }
                    }
                    String exportstatus = exportjson.optString("status", "");
                    if (exportstatus.equals("FINISHED")) {
                        String chunkstring = exportjson.optString("chunks_available", "");
                        if (chunkstring.equals("") || chunkstring.equals("[]")) {
                            logger.log(Level.INFO, "No chunks available for deleting Tenable assets");
                        } else {
                            String[] chunks = chunkstring.replace("[", "").replace("]", "").split(",");
                            for (int i = 0; i < chunks.length; i++) {
                                //for each chunk get the data and removing asset
                                JSONArray assetjsonarray = getExportChunks(apiKey, secretKey, exportid, "assets", Integer.parseInt(chunks[i]), proxy);
                                TenableIOUtil.getInstance().removeAssetData(assetjsonarray);
                            }
                        }
                        iscomplete = true;
                    } else if (exportstatus.equals("PROCESSING")) {
                        //do nothing
                    } else { //any other status ends the wait
                        iscomplete = true;
                    }
                }
                status = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while removeDeletedTenableAssets :", e);
            throw e;
        }
        return status;
    }
    
    private boolean hasTenableAPIAccess(String apiKey, String secretKey, Proxy proxy) {
        // GETs the current user's permissions and returns true as soon as one entry's actions text
        // contains "CanView". Any error returns false, but a non-200 response has already written
        // tenableIOSyncErrorCode inside TenableIOAPIRequest.
        boolean hasAccess = false;
        try {
        	String requestUri = "https://cloud.tenable.com";
        	requestUri += "/api/v3/access-control/permissions/users/me";
            String response = TenableIOAPIRequest(requestUri, "GET", apiKey, secretKey, "", proxy);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray permissions = (JSONArray) jsonObject.get("permissions_granted");
            if(permissions.length() > 0){
            	for(int i=0; i<permissions.length(); i++) {
            		// actions is read as its text form, so the check is a substring match over the
            		// whole list, not a lookup of one element.
            		String actionsList = ((JSONObject) permissions.get(i)).get("actions").toString();
            		if(actionsList.contains("CanView")) {
            			hasAccess = true;
            			break;
            		}
            	}
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in hasTenableAPIAccess :", e);
        }
        return hasAccess;
    }
}
