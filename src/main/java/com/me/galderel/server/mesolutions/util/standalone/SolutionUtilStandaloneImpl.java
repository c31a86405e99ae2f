package com.me.galderel.server.mesolutions.util.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mesolutions.notification.ConfigListenerImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.status.CollectionStatusCalculator;
import com.adventnet.sym.server.tools.RDSUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.notification.SDPNotificationUtil;
import com.me.galderel.server.mesolutions.util.factory.SolutionUtilImplAPI;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The standalone server's part of the help desk integration: the calls to the integrated help desk
 * server (SDPNotificationUtil's connection to the server set in ApplnServerSettings, SdpRequestImpl's
 * requests) and the records kept of them (DCSDPAssetPostStatus, HelpDeskVideoFileDetails).
 * <p>
 * The help desk operations that take this server's licence and a remote session's history for an
 * asset are not in the tree; postDCLicenseToSDP and addRDSHistoryToSDP say so by throwing, which
 * their callers log.
 */
public class SolutionUtilStandaloneImpl implements SolutionUtilImplAPI {

    private static final Logger logger = Logger.getLogger("SDPIntegrationLog");

    /** The help desk's build information, which also tells whether a key is accepted. */
    static final String BUILD_INFO_PATH = "/api/v3/app_resources/build_info";

    /** Session videos attached to help desk requests are kept this many days. */
    public static final int VIDEO_RETENTION_DAYS = 30;

    private static final int TIMEOUT_MILLIS = 30000;

    /** The one listener that passes configuration status changes on to the help desk queue. */
    private static ConfigListenerImpl configListener = null;

    @Override
    public synchronized boolean registerConfigListener(boolean isSDPIntegrate, boolean isRegistered) {
        if (isSDPIntegrate && !isRegistered) {
            configListener = new ConfigListenerImpl();
            CollectionStatusCalculator.addConfigStatusListener(configListener);
            logger.log(Level.INFO, "Help desk configuration status listener registered");
            return true;
        }
        if (!isSDPIntegrate && isRegistered) {
            if (configListener != null) {
                CollectionStatusCalculator.removeConfigStatusListener(configListener);
                configListener = null;
            }
            logger.log(Level.INFO, "Help desk configuration status listener removed");
            return false;
        }
        return isRegistered;
    }

    /**
     * The build number the help desk server reports now; it is stored (IntegrationParams
     * SDP_BUILD_NUMBER) when it changed. Null when the server does not answer.
     */
    @Override
    public String getBuildNumberFromSDP() throws Exception {
        JSONObject result = SdpRequestImpl.getInstance().getSDPResultJSONv3API(SDPNotificationUtil.getServiceDeskBaseURL());
        if (result == null || !result.has("build_number")) {
            return null;
        }
        String buildNumber = String.valueOf(result.getLong("build_number"));
        if (!buildNumber.equals(SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER"))) {
            SolutionUtil.getInstance().updateIntegrationParameter("SDP_BUILD_NUMBER", buildNumber);
        }
        return buildNumber;
    }

    /**
     * Null when the help desk server at baseURL, or the stored one when baseURL is empty, accepts
     * the key; otherwise why not: the error code of an invalid key (401) or of a key without the
     * rights (403), or the help desk's own status.
     */
    @Override
    public String validateKey(String baseURL, String authKey) throws Exception {
        // The callers that check the stored settings' key pass an empty address.
        HttpURLConnection conn = (HttpURLConnection) (baseURL == null || baseURL.isEmpty()
                ? SDPNotificationUtil.createSDPURLConnection(BUILD_INFO_PATH, null, true, false, false)
                : new URL(baseURL + BUILD_INFO_PATH).openConnection(Proxy.NO_PROXY));
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        if (authKey != null) {
            conn.setRequestProperty("authtoken", authKey);
        }
        JSONObject status = new JSONObject(read(conn)).getJSONObject("response_status");
        long statusCode = status.getLong("status_code");
        if (statusCode == 2000) {
            return null;
        }
        JSONArray messages = status.optJSONArray("messages");
        int messageCode = messages == null || messages.length() == 0 ? -1 : messages.getJSONObject(0).optInt("status_code", -1);
        if (messageCode == 401) {
            return DCAPIErrorCodes.INVALID_AUTH_KEY.toString();
        }
        if (messageCode == 403) {
            return DCAPIErrorCodes.UNAUTHORIZED_KEY.toString();
        }
        return String.valueOf(messageCode == -1 ? statusCode : messageCode);
    }

    /**
     * Sends this server's access details (getHowToAccessDC) to the help desk address given, with
     * the key; null when the help desk reports success, else its message.
     */
    @Override
    public String updateDCServerDetailsToSDP(String url, String authKey) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Object entry : getHowToAccessDC().entrySet()) {
            Map.Entry param = (Map.Entry) entry;
            form.append(form.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                    .append(SolutionUtil.getInstance().encodeParameter(String.valueOf(param.getValue())));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        if (authKey != null) {
            conn.setRequestProperty("authtoken", authKey);
        }
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        String response = read(conn);
        if (SolutionUtil.getInstance().getResponseStatus(response)) {
            return null;
        }
        Properties responseProps = new Properties();
        SolutionUtil.getInstance().getStatusProps(response, responseProps);
        return responseProps.getProperty("message", response);
    }

    /** How the help desk reaches this server: serverName, serverPort and serverProtocol. */
    @Override
    public HashMap getHowToAccessDC() {
        HashMap dcInfo = new HashMap();
        dcInfo.put("serverName", com.me.devicemanagement.onpremise.server.util.SyMUtil.getServerName());
        dcInfo.put("serverPort", String.valueOf(com.me.devicemanagement.onpremise.server.util.SyMUtil.getWebServerPort()));
        dcInfo.put("serverProtocol", "http");
        return dcInfo;
    }

    /**
     * Whether the address answers: isReachable, and the responseCode it gave or the errorMessage of
     * the failed call.
     */
    @Override
    public Map getValidationResultMap(String urlStr) {
        Map resultMap = new HashMap();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = conn.getResponseCode();
            resultMap.put("isReachable", Boolean.TRUE);
            resultMap.put("responseCode", responseCode);
        } catch (Exception ex) {
            resultMap.put("isReachable", Boolean.FALSE);
            resultMap.put("errorMessage", ex.getMessage());
        }
        return resultMap;
    }

    /**
     * Adds the remote session (logmap: resourceID, userName, startTime, endTime) as a worklog to
     * the help desk request the session was opened for (SDP_TICKET_ID of the connection); nothing
     * when the session had no request.
     */
    @Override
    public void addWorklogEnrtyToSDP(HashMap logmap, HashMap resPropMap) throws Exception {
        Long resourceID = (Long) logmap.get("resourceID");
        HashMap connection = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        String ticketID = connection == null ? null : (String) connection.get("SDP_TICKET_ID");
        if (ticketID == null || ticketID.isEmpty()) {
            logger.log(Level.INFO, "No help desk request for the remote session of resource {0}; no worklog added", resourceID);
            return;
        }
        Properties worklog = new Properties();
        worklog.setProperty("DESCRIPTION", "Remote session by " + logmap.get("userName"));
        worklog.setProperty("startTime", String.valueOf(logmap.get("startTime")));
        worklog.setProperty("endTime", String.valueOf(logmap.get("endTime")));
        worklog.setProperty("technician", String.valueOf(logmap.get("userName")));
        String status = SdpRequestImpl.getInstance().addWorklog(worklog, resPropMap, ticketID);
        logger.log(Level.INFO, "Worklog of the remote session of resource {0} added to request {1}: {2}", new Object[]{resourceID, ticketID, status});
    }

    @Override
    public void addRDSHistoryToSDP(HashMap logmap, HashMap resPropMap) throws Exception {
        throw new UnsupportedOperationException("The help desk operation that takes an asset's remote session history is not in this tree");
    }

    @Override
    public void postDCLicenseToSDP() throws Exception {
        throw new UnsupportedOperationException("The help desk operation that takes this server's licence is not in this tree");
    }

    /**
     * Records the outcome of posting the computer's inventory to the help desk
     * (DCSDPAssetPostStatus): whether it was posted, a diff (SCAN_TYPE 0) or a full scan (1), whether
     * a full scan is needed next, and the description; LAST_SUCCESSFUL_POST moves only on success.
     */
    @Override
    public void addOrUpdatePostTable(Long resourceID, String dataPostDescription, Boolean isDataPosted, Boolean isDiffData, Boolean isFullScanNeeded) throws Exception {
        DataObject postDO = SyMUtil.getPersistence().get("DCSDPAssetPostStatus", new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row row = postDO.isEmpty() ? null : postDO.getFirstRow("DCSDPAssetPostStatus");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("DCSDPAssetPostStatus");
            row.set("RESOURCE_ID", resourceID);
        }
        long now = System.currentTimeMillis();
        boolean posted = Boolean.TRUE.equals(isDataPosted);
        row.set("IS_DATA_POSTED", posted);
        row.set("DATA_POST_STATUS", posted);
        row.set("POSTED_TIME", now);
        if (posted) {
            row.set("LAST_SUCCESSFUL_POST", now);
        }
        row.set("SCAN_TYPE", Boolean.TRUE.equals(isDiffData) ? 0 : 1);
        row.set("IS_FULL_SCAN_NEEDED", Boolean.TRUE.equals(isFullScanNeeded));
        row.set("REMARKS", dataPostDescription);
        if (isNew) {
            DataObject addDO = new WritableDataObject();
            addDO.addRow(row);
            SyMUtil.getPersistence().add(addDO);
        } else {
            postDO.updateRow(row);
            SyMUtil.getPersistence().update(postDO);
        }
    }

    /** Records the session video (its full path) for the customer, once. */
    @Override
    public void updateHelpDeskVideoFileDetails(String videoFile, Long customerID) throws Exception {
        if (getVideoFileID(videoFile) != null) {
            return;
        }
        Row row = new Row("HelpDeskVideoFileDetails");
        row.set("FILE_PATH", videoFile);
        row.set("CUSTOMER_ID", customerID);
        row.set("ADDED_TIME", System.currentTimeMillis());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
    }

    /** The ID under which the session video is served to the help desk; null when it is not recorded. */
    @Override
    public String getVideoFileID(String videoFile) throws Exception {
        Row row = SyMUtil.getPersistence().get("HelpDeskVideoFileDetails",
                new Criteria(Column.getColumn("HelpDeskVideoFileDetails", "FILE_PATH"), videoFile, QueryConstants.EQUAL)).getRow("HelpDeskVideoFileDetails");
        return row == null ? null : String.valueOf(row.get("VIDEO_ID"));
    }

    /** Deletes the session videos recorded more than VIDEO_RETENTION_DAYS ago, files and records. */
    @Override
    public void DeleteHelpDeskOlderVideos() throws Exception {
        long oldest = System.currentTimeMillis() - VIDEO_RETENTION_DAYS * 86400000L;
        Criteria older = new Criteria(Column.getColumn("HelpDeskVideoFileDetails", "ADDED_TIME"), oldest, QueryConstants.LESS_THAN);
        DataObject videoDO = SyMUtil.getPersistence().get("HelpDeskVideoFileDetails", older);
        int deleted = 0;
        Iterator rows = videoDO.getRows("HelpDeskVideoFileDetails");
        while (rows.hasNext()) {
            File video = new File((String) ((Row) rows.next()).get("FILE_PATH"));
            if (video.isFile() && video.delete()) {
                deleted++;
            }
        }
        SyMUtil.getPersistence().delete(older);
        logger.log(Level.INFO, "Help desk session videos older than {0} days deleted: {1}", new Object[]{VIDEO_RETENTION_DAYS, deleted});
    }

    private static String read(HttpURLConnection conn) throws java.io.IOException {
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
