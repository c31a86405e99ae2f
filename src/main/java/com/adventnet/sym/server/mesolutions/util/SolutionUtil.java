package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The product's help desk and asset integrations. getInstance gives the implementation the product
 * names (DC_SOLUTION_UTIL_CLASS_NAME, made by DCApiFactoryProvider), which extends this class; this
 * class keeps what every implementation shares: the integration parameters (IntegrationParams,
 * e.g. SDP_INV_INTEGRATION = true), each application's server (ApplnServerSettings: APPNAME,
 * SERVER, PORT, PROTOCOL, AUTHENDICATION_KEY, IS_ENABLED) and the integration modes read from them.
 */
public abstract class SolutionUtil implements SolutionUtilAPI {

    protected static Logger logger = Logger.getLogger("SDPIntegrationLog");

    public static final String HELPDESK = "HelpDesk";
    public static final String HELPDESK_OD = "HelpDeskOD";
    public static final String ASSET_EXPLORER = "AssetExplorer";

    public static SolutionUtil getInstance() {
        return (SolutionUtil) DCApiFactoryProvider.getSolutionUtilAPI();
    }

    /** Drops the implementation, so the next getInstance makes it again from the stored settings. */
    public static synchronized void reInitializeObject() {
        DCApiFactoryProvider.solutionUtilAPI = null;
    }

    // ---- IntegrationParams ----

    @Override
    public String getIntegrationParamsValue(String paramName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("IntegrationParams",
                    new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("IntegrationParams", "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading integration parameter " + paramName, ex);
        }
        return null;
    }

    /** True when the parameter is set to "true". */
    @Override
    public boolean getIntegrationParams(String paramName) {
        return Boolean.parseBoolean(getIntegrationParamsValue(paramName));
    }

    /** Writes the parameter in one statement (added, or its value replaced), so two first writes of a name don't both insert it. */
    @Override
    public void updateIntegrationParameter(String paramName, String paramValue) {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("INSERT INTO IntegrationParams"
                + " (PARAM_NAME, PARAM_VALUE) VALUES (?, ?) ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE")) {
            ps.setString(1, paramName);
            ps.setString(2, paramValue);
            ps.executeUpdate();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating integration parameter " + paramName, ex);
        }
    }

    /** Switches the integration feature (an IntegrationParams flag) on or off. */
    @Override
    public void setIntegrationMode(Boolean enabled, String featureName) {
        updateIntegrationParameter(featureName, String.valueOf(Boolean.TRUE.equals(enabled)));
    }

    /** Switches the help desk integration itself (its ApplnServerSettings IS_ENABLED) on or off. */
    @Override
    public void setIntegrationMode(boolean enabled) {
        try {
            Properties props = getServerSettingsOrEmpty(HELPDESK);
            props.put("IS_ENABLED", enabled);
            addOrUpdateServerSettings(HELPDESK, props);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while switching the help desk integration", ex);
        }
    }

    // ---- ApplnServerSettings ----

    @Override
    public DataObject getServerSettingsDO(String appName) throws Exception {
        return SyMUtil.getPersistence().get("ApplnServerSettings",
                new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), appName, QueryConstants.EQUAL));
    }

    /** The application's server settings, by column name; null when it has none. A failed read is thrown (1001). */
    @Override
    public Properties getServerSettings(String appName) throws SyMException {
        Properties props = new Properties();
        try {
            Row row = getServerSettingsDO(appName).getRow("ApplnServerSettings");
            if (row == null) {
                return null;
            }
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    props.put(column, value);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return props;
    }

    /** As getServerSettings; empty when there are none or they cannot be read. */
    private Properties getServerSettingsOrEmpty(String appName) {
        try {
            Properties props = getServerSettings(appName);
            return props == null ? new Properties() : props;
        } catch (SyMException ex) {
            logger.log(Level.WARNING, "Exception while reading the settings of " + appName, ex);
            return new Properties();
        }
    }

    private boolean isEnabled(String appName) {
        Object enabled = getServerSettingsOrEmpty(appName).get("IS_ENABLED");
        return enabled != null && Boolean.parseBoolean(String.valueOf(enabled));
    }

    /** The base URL with the protocol of the help desk settings put in front when it has none. */
    @Override
    public String getsdpProtocol(String baseURL) {
        if (baseURL == null || baseURL.startsWith("http://") || baseURL.startsWith("https://")) {
            return baseURL;
        }
        Object protocol = getServerSettingsOrEmpty(isSDPODIntegrationMode() ? HELPDESK_OD : HELPDESK).get("PROTOCOL");
        return (protocol == null ? "https" : String.valueOf(protocol)) + "://" + baseURL;
    }

    // ---- modes ----

    /** A help desk integration (on premises or on demand) is enabled. */
    @Override
    public boolean isIntegrationMode() {
        return isEnabled(HELPDESK) || isEnabled(HELPDESK_OD);
    }

    @Override
    public boolean getSDPIntegrationMode() {
        return isEnabled(HELPDESK);
    }

    @Override
    public boolean isSDPODIntegrationMode() {
        return isEnabled(HELPDESK_OD);
    }

    @Override
    public boolean isAEIntegrationMode() {
        return isEnabled(ASSET_EXPLORER);
    }

    @Override
    public boolean isBundledIntegration() {
        return getIntegrationParams("SDP_BUNDLED");
    }

    /** A feature of the integration is on while an integration is enabled and its flag is set. */
    protected boolean feature(String featureName) {
        return (isIntegrationMode() || isAEIntegrationMode()) && getIntegrationParams(featureName);
    }

    @Override
    public boolean isInvIntegrationMode() {
        return feature("SDP_INV_INTEGRATION");
    }

    @Override
    public boolean isMDMInvIntegrationMode() {
        return feature("SDP_MDM_INV_INTEGRATION");
    }

    /** The MSP server's integration is the bundled one (MSP_BUNDLED), so its users are the help desk's. */
    public boolean isMSPBundleApplicable() {
        return getIntegrationParams("MSP_BUNDLED");
    }

    // ---- IntegratedApplicationUsers: the help desk's users in this server ----

    /**
     * Records the user of the integrated application (properties applicationID, loginID, status and,
     * when given, role: the user's role in the help desk), or updates the user's record.
     */
    public void addIntegratedServiceUser(Properties properties) {
        try {
            Long applicationID = Long.valueOf(properties.getProperty("applicationID"));
            Long loginID = Long.valueOf(properties.getProperty("loginID"));
            Criteria criteria = new Criteria(Column.getColumn("IntegratedApplicationUsers", "APPLICATION_ID"), applicationID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("IntegratedApplicationUsers", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            Persistence persistence = SyMUtil.getPersistence();
            DataObject userDO = persistence.get("IntegratedApplicationUsers", criteria);
            Row row = userDO.isEmpty() ? new Row("IntegratedApplicationUsers") : userDO.getFirstRow("IntegratedApplicationUsers");
            row.set("APPLICATION_ID", applicationID);
            row.set("LOGIN_ID", loginID);
            row.set("STATUS", Integer.valueOf(properties.getProperty("status")));
            if (properties.getProperty("role") != null) {
                row.set("HD_ROLE", properties.getProperty("role"));
            }
            if (userDO.isEmpty()) {
                userDO.addRow(row);
            } else {
                userDO.updateRow(row);
            }
            persistence.update(userDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding the integrated user " + properties, ex);
        }
    }

    /** The user's role in the help desk of the application (HelpDesk, AssetExplorer), or null. */
    public String getSDPUserRole(String appName, Long loginID) {
        try {
            long applicationID = getIntegratedApplicationId(appName);
            DataObject userDO = SyMUtil.getPersistence().get("IntegratedApplicationUsers",
                    new Criteria(Column.getColumn("IntegratedApplicationUsers", "APPLICATION_ID"), applicationID, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("IntegratedApplicationUsers", "LOGIN_ID"), loginID, QueryConstants.EQUAL)));
            if (!userDO.isEmpty()) {
                return (String) userDO.getFirstValue("IntegratedApplicationUsers", "HD_ROLE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the help desk role of " + loginID, ex);
        }
        return null;
    }

    /** Removes the record of the user of the integrated application. */
    public void deleteHiddenUser(Long loginID, Long applicationID) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("IntegratedApplicationUsers", "LOGIN_ID"), loginID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("IntegratedApplicationUsers", "APPLICATION_ID"), applicationID, QueryConstants.EQUAL)));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting the integrated user " + loginID, ex);
        }
    }

    /** Removes the records of all users of the integrated application. */
    public void deleteIntegratedUsers(Long applicationID) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("IntegratedApplicationUsers", "APPLICATION_ID"), applicationID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting the users of application " + applicationID, ex);
        }
    }

    // ---- SDPAssetState: the help desk's asset states ----

    /**
     * Stores the help desk's asset states, each given as ID, ASSET_STATE and REQUIRES_OWNERSHIP
     * ("true"/"false"); a state already stored under the ID is updated.
     */
    public void updateAssetStates(ArrayList<Hashtable> assetStates) {
        updateAssetStates(assetStates, false);
    }

    /** As updateAssetStates; when rethrow is set, a failure is thrown on after it is logged. */
    private void updateAssetStates(ArrayList<Hashtable> assetStates, boolean rethrow) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            for (Hashtable assetState : assetStates) {
                Long stateID = Long.valueOf(String.valueOf(assetState.get("ID")));
                DataObject stateDO = persistence.get("SDPAssetState",
                        new Criteria(Column.getColumn("SDPAssetState", "ASSET_STATE_ID"), stateID, QueryConstants.EQUAL));
                Row row = stateDO.isEmpty() ? new Row("SDPAssetState") : stateDO.getFirstRow("SDPAssetState");
                row.set("ASSET_STATE_ID", stateID);
                row.set("ASSET_STATE", assetState.get("ASSET_STATE"));
                row.set("REQUIRES_OWNERSHIP", Boolean.valueOf(String.valueOf(assetState.get("REQUIRES_OWNERSHIP"))));
                if (stateDO.isEmpty()) {
                    stateDO.addRow(row);
                } else {
                    stateDO.updateRow(row);
                }
                persistence.update(stateDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing the asset states " + assetStates, ex);
            if (rethrow) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Reads the help desk's asset states (/api/v3/asset_states), rowCount at a time from startIndex
     * until no more rows are left, and stores them (updateAssetStates). False when the help desk
     * is not reached, answers with another status than 2000, or any page fails; the pages stored
     * before stay stored.
     */
    public boolean getAssetStateFromSDP(int startIndex, int rowCount) {
        try {
            while (true) {
                org.json.JSONObject listInfo = new org.json.JSONObject();
                listInfo.put("start_index", startIndex);
                listInfo.put("row_count", rowCount);
                org.json.JSONObject inputData = new org.json.JSONObject();
                inputData.put("list_info", listInfo);
                String url = "/api/v3/asset_states?input_data=" + java.net.URLEncoder.encode(inputData.toString(), "UTF-8"); //No I18N
                String response = SDPNotificationUtil.getInstance().createSDPUrlConnection(url, "GET");
                if (response == null || response.isEmpty() || response.equalsIgnoreCase("SDPNotReached")) {
                    logger.log(Level.WARNING, "Asset states not read, help desk answered: {0}", response);
                    return false;
                }
                org.json.JSONObject responseJson = new org.json.JSONObject(response);
                org.json.JSONObject status = responseJson.getJSONArray("response_status").getJSONObject(0);
                if (!"2000".equals(String.valueOf(status.get("status_code")))) {
                    logger.log(Level.WARNING, "Asset states not read, help desk answered: {0}", response);
                    return false;
                }
                org.json.JSONArray states = responseJson.optJSONArray("asset_states");
                ArrayList<Hashtable> assetStates = new ArrayList<Hashtable>();
                for (int i = 0; states != null && i < states.length(); i++) {
                    org.json.JSONObject state = states.getJSONObject(i);
                    Hashtable assetState = new Hashtable();
                    assetState.put("ID", String.valueOf(state.get("id")));
                    assetState.put("ASSET_STATE", state.getString("name"));
                    assetState.put("REQUIRES_OWNERSHIP", String.valueOf(state.opt("is_ownership_mandatory")));
                    assetStates.add(assetState);
                }
                updateAssetStates(assetStates, true);
                org.json.JSONObject resListInfo = responseJson.optJSONObject("list_info");
                if (resListInfo == null || !resListInfo.optBoolean("has_more_rows", false)) {
                    return true;
                }
                startIndex = startIndex + rowCount;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the asset states from the help desk", ex);
            return false;
        }
    }

    /**
     * The stored asset states whose name contains assetStatusName (all when it is empty), by name,
     * limit of them from the 1-based startIndex; each as assetID and assetState.
     */
    public ArrayList getAssetState(String assetStatusName, String startIndex, String limit) {
        ArrayList assetStates = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDPAssetState"));
            query.addSelectColumn(Column.getColumn("SDPAssetState", "ASSET_STATE_ID"));
            query.addSelectColumn(Column.getColumn("SDPAssetState", "ASSET_STATE"));
            if (assetStatusName != null && !assetStatusName.isEmpty()) {
                query.setCriteria(new Criteria(Column.getColumn("SDPAssetState", "ASSET_STATE"), assetStatusName, QueryConstants.CONTAINS, false));
            }
            query.addSortColumn(new SortColumn(Column.getColumn("SDPAssetState", "ASSET_STATE"), true));
            query.setRange(new Range(Integer.parseInt(startIndex), Integer.parseInt(limit)));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("SDPAssetState");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable assetState = new Hashtable();
                assetState.put("assetID", String.valueOf(row.get("ASSET_STATE_ID")));
                assetState.put("assetState", row.get("ASSET_STATE"));
                assetStates.add(assetState);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the asset states", ex);
        }
        return assetStates;
    }

    /**
     * Whether the help desk knows the asset state that removed computers are put in: name is the
     * stored state of that name, else Disposed; log tells which.
     */
    public Hashtable isAssetStateActive(String assetStateName) {
        Hashtable result = new Hashtable();
        String name = null;
        try {
            DataObject stateDO = SyMUtil.getPersistence().get("SDPAssetState",
                    new Criteria(Column.getColumn("SDPAssetState", "ASSET_STATE"), assetStateName, QueryConstants.EQUAL, false));
            if (!stateDO.isEmpty()) {
                name = (String) stateDO.getFirstValue("SDPAssetState", "ASSET_STATE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the asset state " + assetStateName, ex);
        }
        if (name != null) {
            result.put("name", name);
            result.put("log", "Asset state " + name + " is active in the help desk");
        } else {
            result.put("name", "Disposed");
            result.put("log", "Asset state " + assetStateName + " is not active in the help desk, Disposed is used");
        }
        return result;
    }

    /**
     * Hands the help desk's asset data (the scan data of a computer) to the queue that posts it to
     * the help desk (sdp-inv-data), as data of the given type.
     */
    public void addAssetDataToSDPQueue(DCQueueData qData, int queueDataType) {
        qData.queueDataType = queueDataType;
        DCQueueHandler.getQueue("sdp-inv-data").addToQueue(qData);
    }

    /**
     * Has the connection trust the help desk's certificate kept in its keystore
     * (SdpRequestConstants.SDP_KEYSTORE_PATH, written by handleKeystoreFile); without that keystore,
     * or when it cannot be read, the connection keeps the default trust.
     */
    @Override
    public HttpsURLConnection setSSLFactoryforHttpsURLconnection(HttpsURLConnection connection) {
        File keyStoreFile = new File(SdpRequestConstants.SDP_KEYSTORE_PATH);
        if (connection == null || !keyStoreFile.isFile() || keyStoreFile.length() == 0) {
            return connection;
        }
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the help desk keystore " + keyStoreFile, ex);
        }
        return connection;
    }
}
