/*
 * Synchronizes assets, vulnerabilities and their asset-to-vulnerability links from the InsightVM
 * cloud integration API into the local TenableIO tables. performInsightVMECSync runs syncAssetData
 * first. That pages through every asset, writes the assets in batches, stores the newest scan end
 * in the "currentTime" parameter and deletes assets this run did not stamp. syncAssetToVulnData
 * then reads that parameter and pages through the assets again for their new and remediated
 * vulnerabilities, fetching unknown vulnerability details through syncVulnData before writing the
 * links. Maps from vendor ids to local primary keys pass between these steps, and a stored
 * "comparisonTime" switches between a full load and an incremental update.
 */
package com.me.dc.integration.core.vulnintegration.insightvmcloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one region and API key through getInstance; its only fields are final,
 * so all per-sync data travels in method parameters.
 */
public class InsightVMCloudUtil {

    /**
     * Page size sent as size= on every list request, and the count of queued vulnerability ids
     * that triggers a fetch; read from the InsightVM_rowLimit integration parameter in the
     * constructor.
     */
    private final int MAX_ROWS_FETCH_LIMIT;
    /**
     * Number of asset or asset-to-vulnerability records collected before they are written to the
     * database in one batch.
     */
    private static final int MAX_DO_OPERATION_LIMIT = 5000;
    private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    private final String APIKEY;
    private final String REGIONCODE;
    /**
     * Regional API root that every request URI is built from.
     */
    private final String BASEURL;

    /**
     * Leaves every field blank and the row limit at zero; instances used for syncing come from
     * getInstance.
     */
    private InsightVMCloudUtil() {
        this.APIKEY = "";
        this.REGIONCODE = "";
        this.BASEURL = "";
        this.MAX_ROWS_FETCH_LIMIT = 0;
    }

    /**
     * Builds the base URL by substituting the region code into the host name placeholder. A
     * missing or empty InsightVM_rowLimit parameter is replaced by 500 and saved back, so later
     * instances read the same value; a non-numeric stored value makes Integer.parseInt throw and
     * construction fail.
     */
    private InsightVMCloudUtil(String regionCode, String apiKey) {
        this.APIKEY = apiKey;
        this.REGIONCODE = regionCode;
        this.BASEURL = "https://{region}.api.insight.rapid7.com".replace("{region}", regionCode);

        String maxRowFetch = SolutionUtil.getInstance().getIntegrationParamsValue("InsightVM_rowLimit");
        if (maxRowFetch == null || maxRowFetch.isEmpty()) {
            maxRowFetch = "500";
            SolutionUtil.getInstance().updateIntegrationParameter("InsightVM_rowLimit", maxRowFetch);
        }
        this.MAX_ROWS_FETCH_LIMIT = Integer.parseInt(maxRowFetch);
    }

    /**
     * The region code is read from the secretKey property and the API key from the apiKey
     * property, each cast to String.
     */
    public static InsightVMCloudUtil getInstance(Properties rapid7Props) {
        return new InsightVMCloudUtil((String) rapid7Props.get("secretKey"),
                (String) rapid7Props.get("apiKey"));
    }

    /**
     * Sends one HTTPS request and returns a map with the parsed JSON body under "response" and the
     * status code under "statusCode". It returns normally only on a 200 reply, so callers always
     * see statusCode 200; every other outcome ends in an exception, and for non-200 codes a
     * numeric error code is first stored in the tenableIOSyncErrorCode integration parameter.
     */
    private HashMap<String, Object> insightVMCloudAPIRequest(String requestUri, String requestMethod, String apiKey, String bodyContent, Proxy proxy) throws Exception {
        Integer code = -1;
        HttpsURLConnection httpsURLConnection = null;
        DataOutputStream dos = null;
        HashMap<String, Object> responseMap = new HashMap<>();
        JSONObject response = new JSONObject();

        try {
            String useragent = "Integration/1.0 (ManageEngine; EndpointCentral; Build/1.0";
            URLWrapper url = new URLWrapper(requestUri);

            // GET requests only read; other methods enable output so a body can be written below.
            if (requestMethod.equals("GET")) {
                url.setDoInput(true);
            } else {
                url.setDoOutput(true);
            }

            // Redirects are not followed, so a redirect reply arrives as a non-200 code and takes
            // the failure path.
            url.setInstanceFollowRedirects(false);
            url.setRequestMethod(requestMethod);
            url.setRequestProperty("charset", "utf-8");
            url.setRequestProperty("x-api-key", apiKey);
            url.setRequestProperty("Content-Type", "application/json");
            url.setRequestProperty("User-Agent", useragent);
            url.setUseCaches(false);
            // Connecting and reading each time out after 60 seconds.
            url.setConnectTimeout(60000);
            url.setReadTimeout(60000);

            if (proxy != null) {
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection(proxy);
            } else {
                httpsURLConnection = (HttpsURLConnection) url.openURLConnection();
            }

            // An empty body skips opening the output stream, so calls passing "" send no body at
            // all.
            if (!(bodyContent.equals(""))) {
                dos = new DataOutputStream(httpsURLConnection.getOutputStream());
                dos.writeBytes(bodyContent);
                dos.flush();
            }

            // A TLS handshake failure is mapped to the code 525 so it takes the certificate branch
            // below; code is still -1 when that failure is logged.
            try {
                code = httpsURLConnection.getResponseCode();
            } catch (SSLHandshakeException e) {
                String errorMessage = e.getMessage();
                logger.log(Level.INFO, "Insight VM cloud API Validation Failed with error code: {0}, error message: {1}", new Object[]{code, errorMessage});
                code = 525;

            }

            // Response details are logged for unexpected codes; 525 is skipped because no HTTP
            // response exists for it.
            if (code != 200 && code != 525) {
                logger.log(Level.INFO, "Response Code {0}", code);
                logger.log(Level.INFO, "Response Message {0}", httpsURLConnection.getResponseMessage());
            }

            // 401, 503 and 525 each get their own stored error code and message; any other non-200
            // code falls through to the generic one. validateAPIHealth matches these messages
            // literally.
            if (code != 200) {

                if (code == 401) {
                    logger.log(Level.WARNING, "Exception occurred while calling Insight VM cloud API. Response code: ", code);
                    SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110052));
                    throw new Exception("Tenable API Authentication failed");
                } else if (code == 503) {
                    logger.log(Level.WARNING, "The service is not currently available. Response code: ", code);
                    SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
                    throw new Exception("Sever not reachable");
                } else if (code == 525) {
                    logger.log(Level.WARNING, "Exception occurred while calling Insight VM cloud Validation API Response code: ", code);
                    SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110055));
                    throw new Exception("Certificate not trusted");

                }

                logger.log(Level.WARNING, "Exception occurred while calling Insight VM cloud API. Response code: ", code);
                SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110050));
                throw new Exception("Unable to reach Tenable server unknown error");
            }

            // Body lines are concatenated without separators and parsed as one JSON object, so a
            // reply that is not a JSON object throws here.
            BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            StringBuffer responsebuff = new StringBuffer();
            String responseLine = "";
            while ((responseLine = rd.readLine()) != null) {
                responsebuff.append(responseLine);
            }
            response = new JSONObject(responsebuff.toString());
            responseMap.put("response", response);
            responseMap.put("statusCode", code);
            httpsURLConnection.disconnect();
        } catch (Exception e) {
            // Exceptions thrown above also pass through this catch: their messages differ from
            // URL_CONNECTION_FAILED, so they are logged and rethrown unchanged. Only a connection
            // failure reported with that message is turned into "Sever not reachable" with its own
            // stored error code.
            if (e.getMessage().equalsIgnoreCase("URL_CONNECTION_FAILED")) {
                logger.log(Level.WARNING, "Exception occurred while calling Insight VM cloud API. error msg: {0}", e.getMessage());
                SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
                throw new Exception("Sever not reachable");
            }
            logger.log(Level.SEVERE, "Exception occurred while calling Insight VM cloud API URL : {0} and the error message is {1} ", new Object[]{requestUri, e.getMessage()});
            throw e;
        } finally {
            if (dos != null) {
                dos.close();
            }
            if (httpsURLConnection != null) {

                httpsURLConnection.disconnect();
            }
        }
        return responseMap;
    }

    /**
     * Order matters: syncAssetToVulnData needs the asset key map and the currentTime parameter
     * that syncAssetData produces. Any failure is logged and rethrown before
     * threatScannerLastSuccessfulSyncTime is written, so that timestamp moves only on a complete
     * run.
     */
    public void performInsightVMECSync() throws Exception {
        // Handed to updateAssetData in the asset phase and to updateAssetToVulnData in the link
        // phase, so both phases work on the same list.
        ArrayList<Object> newAssetsListForUpdate = new ArrayList<>();
        long lastVulnSync = 0L;
        Proxy proxy = null;

        // Any non-zero value marks an incremental sync
        String lastVulnSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("comparisonTime");
        if (lastVulnSyncTime != null && !lastVulnSyncTime.isEmpty()) {
            lastVulnSync = 1000L;
        }

        try {
            logger.log(Level.INFO, "Insight VM cloud-EC Sync started ");

            // The proxy is resolved once for the base URL and reused for every request in this
            // run.
            proxy = VulnIntegrationUtil.getInstance().getProxyDetails(BASEURL);

            HashMap<Object, Long> assetPKHashMap = syncAssetData(lastVulnSync, newAssetsListForUpdate, proxy);

            syncAssetToVulnData(lastVulnSync, assetPKHashMap, newAssetsListForUpdate, proxy);

            SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime", Long.toString(System.currentTimeMillis()));

            logger.log(Level.INFO, "Insight VM cloud-EC Sync ended ");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while performing Insight VM cloud-EC Sync", e);
            throw e;
        }

    }

    /**
     * Remediated entries become a criteria that is applied after each page. New entries accumulate
     * as link records, and their unknown vulnerability ids are fetched and written first so their
     * keys exist. Records left over are flushed after the last page, and comparisonTime then
     * advances to currentTime so the next run asks only for scans after this window.
     */
    private void syncAssetToVulnData(long lastVulnSync, HashMap<Object, Long> assetPKHashMap, ArrayList<Object> newAssetsListForUpdate, Proxy proxy) throws Exception {

        logger.log(Level.INFO, "Insight VM cloud-EC Asset to Vulnerability Sync started ");

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // currentTime is the newest last_scan_end stored by syncAssetData in milliseconds,
        // formatted back into the API's timestamp form; Long.parseLong throws if that parameter is
        // missing.
        Date maxScanTime = new Date(Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("currentTime")));
        String currentTime = sdf.format(maxScanTime);
        String comparisionTime = null;

        HashMap<String, Object> response = new HashMap<>();
        ArrayList<HashMap<String, Object>> assetToVulnList = new ArrayList<>();
        HashMap<String, Long> newVulnIds = new HashMap<>();
        HashMap<Object, Long> vulnPKHashMap = new HashMap<>();
        HashMap<Object, Long> allVulnPKHashMap = new HashMap<>();
        ArrayList<Object> newVulnsListForUpdate = new ArrayList<>();

        String bodyContent = "";

        // An incremental run reuses the previous window end; a full run starts the window at a
        // fixed early date so every asset's findings fall inside it.
        if (lastVulnSync != 0) {
            comparisionTime = SolutionUtil.getInstance().getIntegrationParamsValue("comparisonTime");
        } else {
            comparisionTime = "1990-01-01T06:30:00.000Z";
        }

        // Both window ends go into the query string, and sort=id,asc keeps page order stable while
        // following the next links.
        String requestURI = BASEURL + "/" + "vm/v4/integration/assets" + "?size=" + MAX_ROWS_FETCH_LIMIT + "&" + "sort=id,asc" + "&" + "currentTime" + "=" + currentTime + "&" + "comparisonTime" + "=" + comparisionTime;

        try {
            JSONArray linksArray = null;
            while (requestURI != null) {
                // Only incremental runs send a body, which limits assets to those whose last scan
                // ended after the previous window end; a full run posts an empty body.
                if (lastVulnSync != 0) {
                    bodyContent = addAssetBodyContent(comparisionTime);
                }

                response = insightVMCloudAPIRequest(requestURI, "POST", APIKEY, bodyContent, proxy);
                if (((Integer) response.get("statusCode")) != 200) {
                    throw new Exception("Unable to reach Tenable server unknown error");
                }

                Criteria remediatedAssetToVulnCriteria = null;

                JSONObject assetJSON = (JSONObject) response.get("response");
                // A page without a data array, or with an empty one, adds nothing but still
                // follows the next link below.
                if (!assetJSON.isEmpty() && assetJSON.has("data")) {
                    JSONArray data = (JSONArray) assetJSON.get("data");
                    if (!data.isEmpty()) {
                        for (int i = 0; data.length() > i; i++) {
                            JSONObject assetData = data.getJSONObject(i);

                            String assetId = assetData.getString("id");
                            JSONArray remediatedVulnArray = assetData.getJSONArray("remediated");

                            // Remediated entries are read only on an incremental run; a full run
                            // ignores them.
                            if (lastVulnSync != 0 && !remediatedVulnArray.isEmpty()) {
                                // assetPKHashMap was filled by syncAssetData, so the asset's local
                                // key is found by its vendor id; the returned criteria ORs this
                                // asset's clause onto those from earlier assets on the page.
                                remediatedAssetToVulnCriteria = formRemediateCriteria(assetPKHashMap.get(assetId), allVulnPKHashMap, vulnPKHashMap, remediatedVulnArray, remediatedAssetToVulnCriteria);
                            }

                            JSONArray newVulnArray = assetData.getJSONArray("new");
                            if (!newVulnArray.isEmpty()) {
                                // The returned list must replace the local one, because
                                // addNewAssetToVulnData starts a fresh list after each flush of
                                // 5000 records.
                                assetToVulnList = addNewAssetToVulnData(lastVulnSync, assetId, newVulnArray, assetToVulnList, newVulnIds, assetPKHashMap, vulnPKHashMap, newAssetsListForUpdate, newVulnsListForUpdate, remediatedAssetToVulnCriteria, proxy);
                            }
                        }
                    }
                }

                // The collected remediated criteria is applied once per page and then cleared, so
                // each page's clauses are used only for that page.
                if (lastVulnSync != 0) {
                    if (remediatedAssetToVulnCriteria != null) {
                        VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(remediatedAssetToVulnCriteria);
                        remediatedAssetToVulnCriteria = null;
                    }
                }

                // org.json's get throws when the links key is absent; when no link is marked next,
                // nextRequestURI returns null and the loop ends.
                linksArray = (JSONArray) assetJSON.get("links");
                requestURI = nextRequestURI(linksArray);
            }

            // Writes what the per-asset flushes left: vulnerabilities first so vulnPKHashMap holds
            // their keys, then the links.
            if (assetToVulnList != null && assetToVulnList.size() > 0) {
                Boolean addOnly = false;

                // Pure inserts are used only on a full run before any vulnerability batch has been
                // written; once vulnPKHashMap has entries, later batches go through
                // updateVulnData.
                if (lastVulnSync == 0 && vulnPKHashMap.isEmpty()) {
                    addOnly = true;
                }

                syncVulnData(newVulnIds, vulnPKHashMap, addOnly, newVulnsListForUpdate, proxy);

                if (lastVulnSync == 0) {
                    VulnIntegrationUtil.getInstance().addAssetToVulnData(new WritableDataObject(), new WritableDataObject(), assetToVulnList, vulnPKHashMap, assetPKHashMap, "CUSTOM_COLUMN_1");
                } else {
                    VulnIntegrationUtil.getInstance().updateAssetToVulnData(new WritableDataObject(), new WritableDataObject(), assetToVulnList, vulnPKHashMap, assetPKHashMap, "CUSTOM_COLUMN_1", newAssetsListForUpdate, newVulnsListForUpdate);
                }
            }

            logger.log(Level.INFO, "Insight VM cloud-EC Asset to Vulnerability Sync ended ");

            // Reached only when every page and write above succeeded, so a failed run repeats the
            // same window next time.
            SolutionUtil.getInstance().updateIntegrationParameter("comparisonTime", currentTime);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while performing asset to vulnerability sync", e);
            throw e;
        }
    }

    /**
     * Builds, for one asset, the clause "asset key = assetPK AND vulnerability key IN (keys of its
     * remediated ids)" and ORs it onto the criteria passed in, using it alone when that is null.
     * Each vendor id is resolved from vulnPKHashMap, then from the allVulnPKHashMap cache, and
     * otherwise queued for a database lookup; ids with no stored row are left out of the IN list.
     */
    private Criteria formRemediateCriteria(Long assetPK, HashMap<Object, Long> allVulnPKHashMap, HashMap<Object, Long> vulnPKHashMap, JSONArray remediatedVulnArray, Criteria remediatedAssetToVulnCriteria) throws DataAccessException {
        try {
            HashMap<String, Long> remVulnIds = new HashMap<>();
            Criteria remCrit = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetPK, QueryConstants.EQUAL);
            ArrayList<Object> remVulArrayList = new ArrayList<>();
            ArrayList<Object> remVulArrayListWithoutPK = new ArrayList<>();
            ArrayList<Object> remVulArrayListPK = new ArrayList<>();

            Iterator itr = remediatedVulnArray.iterator();
            while (itr.hasNext()) {
                JSONObject remVulnData = (JSONObject) itr.next();
                String remVulnId = remVulnData.getString("vulnerability_id");
                // Duplicate vulnerability ids within this asset's list are resolved only once.
                if (!remVulnIds.containsKey(remVulnId)) {
                    remVulnIds.put(remVulnId, 0L);
                    Object remVulnIdsPK = vulnPKHashMap.get(remVulnId);
                    if (remVulnIdsPK != null) {
                        remVulArrayList.add(remVulnIdsPK);
                    } else {
                        remVulnIdsPK = allVulnPKHashMap.get(remVulnId);
                        if (remVulnIdsPK != null) {
                            remVulArrayList.add(remVulnIdsPK);
                        } else {
                            remVulArrayListWithoutPK.add(remVulnId);
                        }
                    }
                }

                // Lookups run in batches of 5000 so one query's IN list stays bounded; 12000
                // unresolved ids, for example, give lookups of 5000 and 5000 inside the loop and
                // 2000 after it.
                if (!remVulArrayListWithoutPK.isEmpty() && remVulArrayListWithoutPK.size() >= 5000) {
                    populateAllVulnPK(allVulnPKHashMap, remVulArrayListWithoutPK, remVulArrayListPK);
                    remVulArrayList.addAll(remVulArrayListPK);
                    remVulArrayListWithoutPK.clear();
                    remVulArrayListPK.clear();
                }
            }

            // Resolves whatever remains below the batch size.
            if (!remVulArrayListWithoutPK.isEmpty()) {
                populateAllVulnPK(allVulnPKHashMap, remVulArrayListWithoutPK, remVulArrayListPK);
                remVulArrayList.addAll(remVulArrayListPK);
            }

            remCrit = remCrit.and(new Criteria(new Column("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), remVulArrayList.toArray(), QueryConstants.IN));
            if (remediatedAssetToVulnCriteria == null) {
                remediatedAssetToVulnCriteria = remCrit;
            } else {
                remediatedAssetToVulnCriteria = remediatedAssetToVulnCriteria.or(remCrit);
            }
            return remediatedAssetToVulnCriteria;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while forming remediated asset to Vulnerability criteria", e);
            throw e;
        }
    }

    /**
     * Reads local vulnerability keys for the given vendor ids, matched on CUSTOM_COLUMN_1. Each
     * key goes into the shared cache, which later assets in this sync reuse, and into the result
     * list for the current asset. Ids with no row are absent from both.
     */
    private void populateAllVulnPK(HashMap<Object, Long> allVulnPKHashMap, ArrayList<Object> remVulArrayListWithoutPK, ArrayList<Object> remVulArrayListPK) throws DataAccessException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("TenableIOVulnerabilities"));
            selectQuery.addSelectColumn(new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
            selectQuery.addSelectColumn(new Column("TenableIOVulnerabilities", "CUSTOM_COLUMN_1"));
            selectQuery.setCriteria(new Criteria(new Column("TenableIOVulnerabilities", "CUSTOM_COLUMN_1"), remVulArrayListWithoutPK.toArray(), QueryConstants.IN));

            DataObject vulnDO = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr;
            if (vulnDO != null && !vulnDO.isEmpty()) {

                itr = vulnDO.getRows("TenableIOVulnerabilities");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // CUSTOM_COLUMN_1 holds the vendor vulnerability id, the same key
                    // vulnPKHashMap uses.
                    Object key = row.get("CUSTOM_COLUMN_1");
                    long value = (Long) row.get("TENABLEIO_VULN_ID");
                    allVulnPKHashMap.put(key, value);
                    remVulArrayListPK.add(value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while vulneraility PK fetch", e);
            throw e;
        }
    }

    /**
     * With comparisionTime T the body reads {"asset": "last_scan_end >T"}.
     */
    private String addAssetBodyContent(String comparisionTime) {
        return "{\"asset\": \"last_scan_end >" + comparisionTime + "\"}";
    }

    /**
     * Turns one asset's "new" vulnerability entries into OPEN link records appended to
     * assetToVulnList, deduplicated by vulnerability id within this asset. Ids absent from
     * vulnPKHashMap are queued in newVulnIds and fetched through syncVulnData whenever
     * MAX_ROWS_FETCH_LIMIT of them are waiting. When the link list reaches MAX_DO_OPERATION_LIMIT,
     * queued vulnerabilities are synced, the links are written and a new empty list takes over.
     */
    private ArrayList<HashMap<String, Object>> addNewAssetToVulnData(long lastVulnSync, String assetId, JSONArray newVulnArray,
            ArrayList<HashMap<String, Object>> assetToVulnList, HashMap<String, Long> newVulnIds, HashMap<Object, Long> assetPKHashMap,
            HashMap<Object, Long> vulnPKHashMap, ArrayList<Object> newAssetsListForUpdate, ArrayList<Object> newVulsListForUpdate,
            Criteria remediatedAssetToVulnCriteria, Proxy proxy) throws Exception {

        HashMap<String, Integer> uniqueVulnIds = new HashMap<>();

        Iterator itr = newVulnArray.iterator();
        JSONObject newVulnData = new JSONObject();
        try {
            while (itr.hasNext()) {
                newVulnData = (JSONObject) itr.next();

                String vulnId = (String) newVulnData.get("vulnerability_id");

                if (!uniqueVulnIds.containsKey(vulnId)) {
                    uniqueVulnIds.put(vulnId, 0);
                    HashMap<String, Object> assetToVulnMap = new HashMap<>();

                    assetToVulnMap.put("assetId", assetId);
                    assetToVulnMap.put("vulnID", vulnId);
                    // A JSON null prints as "null" and gives a lastSeen of 0; any other value is
                    // parsed into milliseconds with the millisecond pattern.
                    String lastFound = newVulnData.get("last_found").toString();
                    if (!lastFound.equalsIgnoreCase("null")) {
                        assetToVulnMap.put("lastSeen", DateTimeUtil.dateInLong(newVulnData.get("last_found").toString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    } else {
                        assetToVulnMap.put("lastSeen", 0L);
                    }
                    assetToVulnMap.put("state", "OPEN");

                    assetToVulnList.add(assetToVulnMap);

                    // A vulnerability that already has a local key needs no fetch; with the
                    // default limit of 500, the 500th queued id triggers a fetch and the queue
                    // restarts empty.
                    if (!vulnPKHashMap.containsKey(vulnId)) {
                        newVulnIds.put(vulnId, 0L);
                        if (newVulnIds.size() >= MAX_ROWS_FETCH_LIMIT) {
                            Boolean addOnly = false;

                            if (lastVulnSync == 0 && vulnPKHashMap.isEmpty()) {
                                addOnly = true;
                            }

                            syncVulnData(newVulnIds, vulnPKHashMap, addOnly, newVulsListForUpdate, proxy);
                            newVulnIds.clear();
                        }
                    }

                    if (assetToVulnList.size() >= MAX_DO_OPERATION_LIMIT) {
                        Boolean addOnly = false;

                        if (lastVulnSync == 0 && vulnPKHashMap.isEmpty()) {
                            addOnly = true;
                        }

                        // Queued vulnerabilities are written before the links so their keys are in
                        // vulnPKHashMap when the links are written.
                        syncVulnData(newVulnIds, vulnPKHashMap, addOnly, newVulsListForUpdate, proxy);

                        if (lastVulnSync == 0) {
                            VulnIntegrationUtil.getInstance().addAssetToVulnData(new WritableDataObject(), new WritableDataObject(), assetToVulnList, vulnPKHashMap, assetPKHashMap, "CUSTOM_COLUMN_1");
                        } else {
                            // On incremental runs the remediated criteria passed in is applied
                            // before the new links are written.
                            if (remediatedAssetToVulnCriteria != null) {
                                VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(remediatedAssetToVulnCriteria);
                                remediatedAssetToVulnCriteria = null;
                            }
                            VulnIntegrationUtil.getInstance().updateAssetToVulnData(new WritableDataObject(), new WritableDataObject(), assetToVulnList, vulnPKHashMap, assetPKHashMap, "CUSTOM_COLUMN_1", newAssetsListForUpdate, newVulsListForUpdate);
                        }
                        newVulnIds.clear();
                        // This fresh list is what the method returns, and the caller replaces its
                        // reference with it.
                        assetToVulnList = new ArrayList<>();
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while tenableiovulntoassetsrel table is populated", ex);
            throw ex;
        }
        return assetToVulnList;
    }

    /**
     * Returns the href of the first link whose rel is "next", or null when there is none; every
     * paging loop stops on null.
     */
    private String nextRequestURI(JSONArray linksArray) {
        String requestURI = null;
        int linkLength = linksArray.length();
        for (int j = 0; linkLength > j; j++) {
            JSONObject linksObj = (JSONObject) linksArray.get(j);
            if (linksObj.has("rel") && linksObj.get("rel").equals("next")) {
                requestURI = (String) linksObj.get("href");
                break;
            }
        }
        return requestURI;
    }

    /**
     * Pages through all assets with an empty body, converts each to a record and writes them in
     * batches of MAX_DO_OPERATION_LIMIT, filling assetPKHashMap with vendor id to local key. The
     * largest last_scan_end seen is stored as the currentTime parameter, which becomes
     * syncAssetToVulnData's window end; it stays 0 if no asset has a scan time. After the loop,
     * assets whose CREATED_TIME predates this run's start are deleted.
     */
    public HashMap<Object, Long> syncAssetData(long lastVulnSync, ArrayList<Object> newAssetsListForUpdate, Proxy proxy) throws Exception {
        long maxLastScanEnd = 0L;
        // Run start time, stamped as CREATED_TIME on every fetched asset and used as the deletion
        // cutoff.
        long currentTime = System.currentTimeMillis();
        HashMap<String, Object> response = new HashMap<>();
        ArrayList<Object> assetIdDOList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> assetDetailsList = new ArrayList<>();
        HashMap<Object, Long> assetPKHashMap = new HashMap<>();

        logger.log(Level.INFO, "Insight VM cloud asset data sync started ");

        String requestURI = BASEURL + "/" + "vm/v4/integration/assets" + "?size=" + MAX_ROWS_FETCH_LIMIT + "&" + "sort=id,asc";

        try {
            JSONArray linksArray = null;
            while (requestURI != null) {
                response = insightVMCloudAPIRequest(requestURI, "POST", APIKEY, "", proxy);
                if (response.get("statusCode") == null || ((Integer) response.get("statusCode")) != 200) {
                    throw new Exception("Unable to reach Tenable server unknown error");
                }

                JSONObject assetJSON = (JSONObject) response.get("response");
                if (!assetJSON.isEmpty() && assetJSON.has("data")) {
                    JSONArray data = (JSONArray) assetJSON.get("data");
                    if (!data.isEmpty()) {
                        for (int i = 0; data.length() > i; i++) {
                            JSONObject assetData = data.getJSONObject(i);

                            HashMap<String, Object> assetDetail = getAssetDetails(assetData, currentTime);
                            // Vendor ids are collected only on incremental runs, where
                            // updateAssetData receives them.
                            if (lastVulnSync != 0) {
                                assetIdDOList.add(assetDetail.get("ASSET_ID"));
                            }

                            // dateParamValue stores 0 when last_scan_end is missing or fails to
                            // parse, so such assets never raise the maximum.
                            long lastScanEnd = (Long) assetDetail.get("LAST_SCAN_TIME");
                            if (maxLastScanEnd < lastScanEnd) {
                                maxLastScanEnd = lastScanEnd;
                            }
                            assetDetailsList.add(assetDetail);

                            // Batched writes keep each database operation at 5000 asset records;
                            // both lists restart empty afterwards.
                            if (assetDetailsList.size() >= MAX_DO_OPERATION_LIMIT) {
                                addAssetPKMapping(lastVulnSync, assetDetailsList, assetPKHashMap, assetIdDOList, newAssetsListForUpdate);
                                assetDetailsList = new ArrayList<>();
                                assetIdDOList = new ArrayList<>();
                            }
                        }
                    }
                }

                linksArray = (JSONArray) assetJSON.get("links");
                requestURI = nextRequestURI(linksArray);
            }

            if (assetDetailsList != null && assetDetailsList.size() > 0) {
                addAssetPKMapping(lastVulnSync, assetDetailsList, assetPKHashMap, assetIdDOList, newAssetsListForUpdate);
            }

            // Stored in milliseconds; syncAssetToVulnData parses it back into its window end.
            SolutionUtil.getInstance().updateIntegrationParameter("currentTime", String.valueOf(maxLastScanEnd));

            logger.log(Level.INFO, "Insight VM cloud asset data sync ended ");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while updating Asset table and maintaining PK", e);
            throw e;
        }

        // Reached only when the asset loop succeeded, since the catch rethrows, so a failed fetch
        // never deletes assets.
        SolutionUtil.getInstance().updateIntegrationParameter("assetLastDetectedTime", String.valueOf(currentTime));

        deleteRemovedAssets(currentTime);
        return assetPKHashMap;
    }

    /**
     * Fetches details for the given vendor vulnerability ids and writes them, recording their
     * local keys in vulnPKHashMap. The same id filter body is posted for every page, and each page
     * is written separately through addVulnPKMapping. An empty map returns at once without any
     * request.
     */
    public void syncVulnData(HashMap vulnIds, HashMap<Object, Long> vulnPKHashMap, boolean addOnly, ArrayList<Object> newVulsListForUpdate, Proxy proxy) throws Exception {

        if (vulnIds.size() == 0) {
            logger.log(Level.INFO, "Insight VM cloud-EC Vulnerability is empty ");
            return;
        }

        logger.log(Level.INFO, "Insight VM cloud-EC Vulnerability Sync started ");

        HashMap<String, Object> vulnDetails = new HashMap<>();

        HashMap<String, Object> response = new HashMap<>();
        ArrayList<HashMap<String, Object>> vulnDetailsList = new ArrayList<>();

        String requestURI = BASEURL + "/" + "vm/v4/integration/vulnerabilities" + "?size=" + MAX_ROWS_FETCH_LIMIT + "&" + "sort=id,asc";

        try {
            JSONArray linksArray = null;
            while (requestURI != null) {
                response = insightVMCloudAPIRequest(requestURI, "POST", APIKEY, createVulnIdBodyContent(vulnIds), proxy);
                if (response.get("statusCode") == null || ((Integer) response.get("statusCode")) != 200) {
                    throw new Exception("Unable to reach Tenable server unknown error");
                }

                JSONObject vulnJSON = (JSONObject) response.get("response");
                if (!vulnJSON.isEmpty() && vulnJSON.has("data")) {
                    JSONArray data = (JSONArray) vulnJSON.get("data");
                    if (!data.isEmpty()) {
                        for (int i = 0; data.length() > i; i++) {
                            JSONObject vulnData = data.getJSONObject(i);

                            vulnDetails = getVulnDetails(vulnData);
                            vulnDetailsList.add(vulnDetails);
                        }
                    }
                }
                // The full requested id list goes with every page, not only the ids that page
                // returned.
                ArrayList<Object> vulnIdsList = new ArrayList<>(vulnIds.keySet());
                addVulnPKMapping(vulnIdsList, vulnDetailsList, vulnPKHashMap, addOnly, newVulsListForUpdate);
                vulnDetailsList = new ArrayList<>();

                linksArray = (JSONArray) vulnJSON.get("links");
                requestURI = nextRequestURI(linksArray);
            }
            logger.log(Level.INFO, "Insight VM cloud-EC Vulnerability Sync ended ");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred Vulnerability API sync", e);
            throw e;
        }
    }

    /**
     * Inserts the records when addOnly is true, otherwise hands them to updateVulnData keyed on
     * CUSTOM_COLUMN_1. Either way, each TenableIOVulnerabilities row in the returned DataObject
     * adds a vendor id to local key entry to vulnPKHashMap.
     */
    private void addVulnPKMapping(ArrayList<Object> vulnIds, ArrayList<HashMap<String, Object>> vulnDetailsList, HashMap<Object, Long> vulnPKHashMap, boolean addOnly, ArrayList<Object> newVulsListForUpdate) throws Exception {
        DataObject vulnDO = null;

        try {
            if (addOnly) {
                vulnDO = VulnIntegrationUtil.getInstance().addVulnData(vulnDetailsList);
            } else {
                vulnDO = VulnIntegrationUtil.getInstance().updateVulnData(vulnDetailsList, vulnIds, "CUSTOM_COLUMN_1", newVulsListForUpdate);
            }
            if (vulnDO != null && !vulnDO.isEmpty()) {
                Iterator itr = vulnDO.getRows("TenableIOVulnerabilities");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    vulnPKHashMap.put(row.get("CUSTOM_COLUMN_1"), (Long) row.get("TENABLEIO_VULN_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while adding AssetPKMap", e);
            throw e;
        }
    }

    /**
     * Maps one vulnerability JSON object onto the vulnerabilities table's column names. The vendor
     * id fills both FAMILY and CUSTOM_COLUMN_1, the latter being the key used for every lookup;
     * columns this API does not supply get empty or zero defaults.
     */
    private HashMap<String, Object> getVulnDetails(JSONObject vulnDetails) {
        HashMap<String, Object> vulnDetail = new HashMap<>();
        try {
            String vulnId = vulnDetails.optString("id", "");
            vulnDetail.put("FAMILY", vulnId);
            vulnDetail.put("CUSTOM_COLUMN_1", vulnId);
            vulnDetail.put("PLUGINID", 0L);
            vulnDetail.put("OUTPUT", "");
            vulnDetail.put("SYNOPSIS", "");
            vulnDetail.put("SOLUTION", "");
            vulnDetail.put("CPE", "");
            vulnDetail.put("REFERENCEURL", "");
            vulnDetail.put("RISKFACTOR", "");
            // Overwritten below by cvss_v3_score.
            vulnDetail.put("CVSS3BASESCORE", 0.0f);
            vulnDetail.put("CVSS3TEMPORALSCORE", 0.0f);
            vulnDetail.put("CVSSTEMPORALSCORE", 0.0f);
            vulnDetail.put("DESCRIPTION", vulnDetails.optString("description", ""));
            vulnDetail.put("NAME", vulnDetails.optString("title", ""));
            vulnDetail.put("SEVERITY", vulnDetails.optString("severity", ""));
            // optString renders a JSON array as its JSON text, so a cves list is stored as that
            // text.
            vulnDetail.put("CVE", vulnDetails.optString("cves", ""));

            // published and modified use a pattern without milliseconds, unlike last_scan_end and
            // last_found.
            dateParamValue(vulnDetails, "published", "yyyy-MM-dd'T'HH:mm:ss'Z'", vulnDetail, "PUBLISHEDTIME");
            dateParamValue(vulnDetails, "modified", "yyyy-MM-dd'T'HH:mm:ss'Z'", vulnDetail, "MODIFIEDTIME");
            floatParamValue(vulnDetails, "risk_score", vulnDetail, "VPRSCORE");
            floatParamValue(vulnDetails, "cvss_v2_score", vulnDetail, "CVSSBASESCORE");
            floatParamValue(vulnDetails, "cvss_v3_score", vulnDetail, "CVSS3BASESCORE");

            // An empty array prints as "[]", two characters long, so only a longer exploits value
            // counts as available.
            String exploits = vulnDetails.optString("exploits", "");
            if (exploits.length() > 2) {
                vulnDetail.put("EXPLOITAVAILABLE", "Available");
                vulnDetail.put("EXPLOITINFORMATION", "Available");
            } else {
                vulnDetail.put("EXPLOITAVAILABLE", "Not Available");
                vulnDetail.put("EXPLOITINFORMATION", "Not Available");
            }
            paramValue(vulnDetails, "mskb", vulnDetail, "MSKB");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in getVulnDetails", e);
            throw e;
        }
        return vulnDetail;
    }

    /**
     * Fills one field per call. For MSKB, it joins the ids of links whose source is mskb after
     * dropping their first two characters. For HOST_NAME, it stores the short host name and the
     * full name as FQDN. Any other hashKey leaves details unchanged. A failure stores empty
     * strings instead of throwing.
     */
    public void paramValue(JSONObject jsonObject, String key, HashMap details, String hashKey) {
        String mskb;
        try {
            if (hashKey.equalsIgnoreCase("MSKB")) {
                mskb = "";
                if (jsonObject.has("links")) {
                    JSONArray mskbLink = (JSONArray) jsonObject.get("links");

                    Iterator itr = mskbLink.iterator();
                    while (itr.hasNext()) {
                        String kbNumberLen;
                        JSONObject mskbData = (JSONObject) itr.next();
                        // A link without a source or id makes get throw, which sends the whole
                        // field to the catch and leaves MSKB empty.
                        if (((String) mskbData.get("source")).equalsIgnoreCase("mskb")) {
                            kbNumberLen = (String) mskbData.get("id");
                            if (mskb.length() == 0) {
                                // Link ids KB123 and KB456, for example, give "123,456".
                                mskb = kbNumberLen.substring(2);
                                continue;
                            }
                            mskb = mskb + "," + kbNumberLen.substring(2, kbNumberLen.length());
                        }
                    }
                }
                details.put(hashKey, mskb);
            } else if (hashKey.equalsIgnoreCase("HOST_NAME")) {
                if (jsonObject.has("host_name")) {
                    String hostName = jsonObject.optString("host_name", "");
                    // A name such as a.b.c gives HOST_NAME a and FQDN a.b.c; a name without dots
                    // is kept whole in both.
                    if (hostName.contains(".")) {
                        details.put(hashKey, hostName.split("\\.")[0]);
                    } else {
                        details.put(hashKey, hostName);
                    }
                    details.put("FQDN", hostName);
                } else {
                    details.put(hashKey, "");
                    details.put("FQDN", "");
                }
            }
        } catch (Exception ex) {
            details.put(hashKey, "");
            if (hashKey.equalsIgnoreCase("HOST_NAME")) {
                details.put("FQDN", "");
            }
            logger.log(Level.WARNING, "Exception occurred in param : {0}", key);
            logger.log(Level.WARNING, "Exception caught ", ex.getMessage());
        }
    }

    /**
     * Stores the field as a millisecond timestamp parsed with format, or 0 when the key is
     * missing, the value is not a string (a JSON null included) or parsing fails.
     */
    public void dateParamValue(JSONObject jsonObject, String key, String format, HashMap details, String hashKey) {
        try {
            if (jsonObject.has(key)) {
                details.put(hashKey, DateTimeUtil.dateInLong((String) jsonObject.get(key), format));
            } else {
                details.put(hashKey, 0L);
            }

        } catch (Exception ex) {
            details.put(hashKey, 0L);
            logger.log(Level.WARNING, "Exception occurred in param : {0}", key);
            logger.log(Level.WARNING, "Exception caught ", ex.getMessage());
        }
    }

    /**
     * Stores the field as a float, or 0.0 when it is missing, JSON null (printed as "null") or not
     * a number.
     */
    public void floatParamValue(JSONObject jsonObject, String key, HashMap details, String hashKey) {
        try {
            String value = jsonObject.optString(key, "");
            if (value != null && !value.isEmpty() && !value.equalsIgnoreCase("null")) {
                details.put(hashKey, Float.parseFloat(value));
            } else {
                details.put(hashKey, 0.0f);
            }
        } catch (Exception ex) {
            details.put(hashKey, 0.0f);
            logger.log(Level.WARNING, "Exception occurred in param : {0}", key);
            logger.log(Level.WARNING, "Exception caught ", ex.getMessage());
        }
    }

    /**
     * Builds the filter from the map's keys in HashMap iteration order; ids a and b give
     * {"vulnerability" : "id IN ['a','b']"}.
     */
    private String createVulnIdBodyContent(HashMap vulnIds) {
        String bodyContent = "";
        try {
            Set vulnIdeys = vulnIds.keySet();

            bodyContent = "{\"" + "vulnerability" + "\" : " + "\"id IN [" + vulnIdeys.stream().map((name) -> "'" + name + "'").collect(Collectors.joining(",")) + "]" + "\"}";

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred on creating vulnerability body content", ex);
            throw ex;
        }
        return bodyContent;
    }

    /**
     * A full run inserts the batch with addAssetData; an incremental run passes the batch, the
     * vendor ids and newAssetsListForUpdate to updateAssetData. Each TenableIOAsset row returned
     * adds a vendor id to local key entry to assetPKHashMap, which the later link writes rely on.
     */
    private void addAssetPKMapping(long lastVulnSync, ArrayList<HashMap<String, Object>> assetDetailsList, HashMap<Object, Long> assetPKHashMap, ArrayList<Object> assetIdDOList, ArrayList<Object> newAssetsListForUpdate) throws Exception {
        DataObject assetDO = null;

        try {
            if (lastVulnSync == 0) {
                assetDO = VulnIntegrationUtil.getInstance().addAssetData(assetDetailsList);
            } else {
                assetDO = VulnIntegrationUtil.getInstance().updateAssetData(assetDetailsList, assetIdDOList, newAssetsListForUpdate, Boolean.TRUE);
            }
            if (assetDO != null && !assetDO.isEmpty()) {
                Iterator itr = assetDO.getRows("TenableIOAsset");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    assetPKHashMap.put(row.get("ASSET_ID"), (Long) row.get("TENABLEIO_ASSET_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while adding AssetPKMap", e);
            throw e;
        }
    }

    /**
     * Maps one asset JSON object onto asset table columns. Missing string fields become empty,
     * host name and FQDN come from paramValue, and created_time is this run's start.
     */
    private HashMap<String, Object> getAssetDetails(JSONObject assetDetails, long created_time) {
        HashMap<String, Object> assetDetail = new HashMap<>();
        try {

            assetDetail.put("ASSET_ID", assetDetails.optString("id", ""));
            assetDetail.put("OS_NAME", assetDetails.optString("os_description", ""));
            assetDetail.put("IP_ADDRESS", assetDetails.optString("ip", ""));
            paramValue(assetDetails, "host_name", assetDetail, "HOST_NAME");
            assetDetail.put("MAC_ADDRESS", assetDetails.optString("mac", ""));
            assetDetail.put("CREATED_TIME", created_time);

            dateParamValue(assetDetails, "last_scan_end", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", assetDetail, "LAST_SCAN_TIME");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in getAssetDetails", e);
            throw e;
        }
        return assetDetail;
    }

    /**
     * Deletes assets whose CREATED_TIME is earlier than the given run start. Errors are only
     * logged, so a failed delete does not fail the sync.
     */
    private void deleteRemovedAssets(long currentTime) {
        try {
            logger.log(Level.INFO, "Deleting the removed assets based on asset update time");
            DeleteQuery deleteQuery = new DeleteQueryImpl("TenableIOAsset");
            deleteQuery.setCriteria(new Criteria(new Column("TenableIOAsset", "CREATED_TIME"), Long.valueOf(currentTime), QueryConstants.LESS_THAN));
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while deleting the removed assets :", ex.getMessage());
        }
    }

    /**
     * Calls the health endpoint, then fetches one asset page. Returns 200 on success, 204 when the
     * asset page has no data, 408, 403, 110050 or 525 for the known failure messages, and -1 when
     * either request fails with any other message.
     */
    public Integer validateAPIHealth() throws Exception {
        Integer statusCode = -1;

        String requestURI = BASEURL + "/" + "vm/admin/health";

        try {
            // The proxy is chosen for the health URL and reused for the asset request.
            Proxy proxy = VulnIntegrationUtil.getInstance().getProxyDetails(requestURI);
            HashMap response = insightVMCloudAPIRequest(requestURI, "GET", APIKEY, "", proxy);

            statusCode = (Integer) response.get("statusCode");
            if (statusCode == 200) {

                // The asset request carries no size or window parameters and an empty body, so it
                // only checks that asset data can be read.
                requestURI = BASEURL + "/" + "vm/v4/integration/assets";
                response = insightVMCloudAPIRequest(requestURI, "POST", APIKEY, "", proxy);
                statusCode = (Integer) response.get("statusCode");

                if (statusCode == 200) {
                    boolean hasData = checkIfDataAvailable(response);
                    if (!hasData) {
                        statusCode = 204;
                    }

                }

            }
        } catch (Exception e) {

            // These branches match the exact messages thrown by insightVMCloudAPIRequest, so
            // renaming one of those messages silently drops its mapping here. Any other exception
            // is swallowed, and the method returns -1.
            if (e.getMessage().equals("Sever not reachable") || e.getMessage().equals("UNKNOWN_HOST")) {
                statusCode = 408;
            } else if (e.getMessage().equals("Tenable API Authentication failed")) {
                statusCode = 403;
            } else if (e.getMessage().equals("Unable to reach Tenable server unknown error")) {
                statusCode = 110050;
            } else if (e.getMessage().equals("Certificate not trusted")) {
                statusCode = 525;
            } else {
                statusCode = -1;
            }
        }

        return statusCode;
    }

    /**
     * True only when the parsed body holds a non-empty data array.
     */
    private boolean checkIfDataAvailable(HashMap response) {

        JSONObject jsonObject = (JSONObject) response.get("response");

        if (!jsonObject.isEmpty() && jsonObject.has("data")) {
            JSONArray data = (JSONArray) jsonObject.get("data");
            if (!data.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
