/*
 * Turns client certificate authentication on or off and reports how many managed agents run
 * versions older than those that support it. Toggling reads the current flag from the web server
 * settings before writing the new one, so it can tell whether the state really changed. It then
 * mirrors the flag into the gateway conf file, and on a change it flags a TLS restart, counts the
 * change and notifies listeners. Reporting first collects the agent versions below the
 * per-platform thresholds for the current customer scope, then counts managed computers still on
 * those versions. The class also counts proxy-enabled rows in BranchOffProxyDetails.
 */
package com.me.galderel.security.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertAuthBean;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;
import com.me.devicemanagement.onpremise.server.settings.cca.CcaChangeEvent;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, and the class keeps no state besides the shared logger.
 */
public class SecurityUtil {

    /**
     * Every method here logs to this one named logger, so its output is kept apart from other
     * server logs.
     */
    private static Logger agentServerAuthLogger = Logger.getLogger("AgentServerAuthLogger");
    
    /**
     * Key in the web server settings that both reads and writes of the flag use; its value is the
     * text "true" or "false".
     */
    private static final String IS_CLIENT_CERT_AUTH_ENABLED = "client.cert.auth.enabled";     // NO OUTPUTENCODING
    /**
     * Key that enabling resets to "false"; disabling leaves it unchanged.
     */
    private static final String FORCE_DISABLE_CLIENT_CERT_AUTH = "force.disable.client.cert.auth"; //NO OUTPUTENCODING
    
    /**
     * Returns false unless the setting is exactly "true", ignoring case. A missing key makes
     * getProperty return null, so equalsIgnoreCase throws inside the try; the error is logged and
     * the method returns false.
     */
    public static boolean isClentCertAuthEnabled() {
        Boolean isClentCertAuthEnabled = false;
        try {
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            isClentCertAuthEnabled = webServerProps.getProperty(IS_CLIENT_CERT_AUTH_ENABLED).equalsIgnoreCase("true");
        } catch (Exception e) {
            agentServerAuthLogger.log(Level.SEVERE, "Exception while getting client certificate authentication is enabled. ", e);
        }
        return isClentCertAuthEnabled;
    }
    
    /**
     * The previous state must be read before the settings are overwritten, because the branches
     * below compare old and new values. For example, old true and new false flags a TLS restart,
     * removes ws.modtime and notifies listeners with false. When old and new match, only the
     * restart flag is deleted.
     */
    public static void enableClientCertificateAuthentication(Boolean enableClientCertAuth) throws Exception {
        boolean isClientCertAuthEnabled = isClentCertAuthEnabled();
        Properties webServerProps = WebServerUtil.getWebServerSettings();
        webServerProps.setProperty(IS_CLIENT_CERT_AUTH_ENABLED, enableClientCertAuth.toString());
        if (enableClientCertAuth) {
            webServerProps.setProperty(FORCE_DISABLE_CLIENT_CERT_AUTH, "false");
        }
        // The settings are stored before the gateway conf and the listeners are updated, so any
        // code that rereads them afterwards sees the new value.
        WebServerUtil.storeProperWebServerSettings(webServerProps);
        // The result is only logged at the end; a missing or unwritable gateway conf does not stop
        // the rest of the switch.
        Boolean result = enableClientCertAuthInSecureGatewayServerConf(enableClientCertAuth);
        
        if(isClientCertAuthEnabled) {
            if(!enableClientCertAuth) {
                com.adventnet.sym.server.util.SecurityUtil.updateSecurityParameter("TLS_RESTART_REQUIRED", "true");
                ClientCertificateUtil.getInstance().updateClientCertAuthEnableDisableCount();
                deleteWsModifiedTimeFile();
                CcaChangeEvent.getInstance().invokeCcaChangeListeners(false);
            }else {
                com.adventnet.sym.server.util.SecurityUtil.deleteSecurityParameter("TLS_RESTART_REQUIRED"); 
            }
        }else {
            if(enableClientCertAuth) {
                com.adventnet.sym.server.util.SecurityUtil.updateSecurityParameter("TLS_RESTART_REQUIRED", "true");
                ClientCertificateUtil.getInstance().updateClientCertAuthEnableDisableCount();
                deleteWsModifiedTimeFile();
                CcaChangeEvent.getInstance().invokeCcaChangeListeners(true);
            }else {
                com.adventnet.sym.server.util.SecurityUtil.deleteSecurityParameter("TLS_RESTART_REQUIRED");
            }
        }
        // The NS update, the second ws.modtime delete and the settings reload run on every call,
        // whether or not the state changed.
        NSUtil.getInstance().updateNSClientAuth(enableClientCertAuth , true);
        deleteWsModifiedTimeFile();
        agentServerAuthLogger.info("Result of Secure Gateway Server syncDataServlet "+result);
        ClientCertificateUtil.getInstance().reloadWebServerSettings();
    }

    /**
     * Builds three counts. For example, 50 managed and 12 not upgraded gives upgradedAgentsCount
     * 38. A null from getNonUpgradedAgentsCount, meaning no version is below threshold, counts as
     * 0, so every managed agent is then reported as upgraded.
     */
    public static Map getupgradedAgentDetails() throws Exception {
        HashMap<String, Integer> upgradedAgentDetails = new HashMap<String, Integer>();
        Integer noOfAgentsManaged = SoMUtil.getInstance().getManagedComputersCount(null);
        Integer nonUpgradedAgentCount = getNonUpgradedAgentsCount();
        upgradedAgentDetails.put("managedAgentsCount", noOfAgentsManaged);
        upgradedAgentDetails.put("upgradedAgentsCount", noOfAgentsManaged - (nonUpgradedAgentCount == null ? 0 : nonUpgradedAgentCount) );
        upgradedAgentDetails.put("nonUpgradedAgentsCount", (nonUpgradedAgentCount == null ? 0 : nonUpgradedAgentCount) );
        return upgradedAgentDetails;
    }

    /**
     * Loads ManagedComputer rows joined to Resource so the customer filter can apply. It uses the
     * current customer id when one is set, and otherwise all customers tied to the logged-in user,
     * through an IN criteria.
     */
    private static DataObject getDistinctAgentVersionDataObject() throws Exception {
        SelectQuery distinctAgentVersionQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        distinctAgentVersionQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION").distinct());
        distinctAgentVersionQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        distinctAgentVersionQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION"));
        distinctAgentVersionQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerId != null) {
            distinctAgentVersionQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        } else {
            List<Long> customerIdList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            distinctAgentVersionQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIdList.toArray(), QueryConstants.IN));
        }
        return SyMUtil.getPersistence().get(distinctAgentVersionQuery);
    }

    /**
     * Works in two passes. It first finds which version strings fall below threshold, returning
     * null if none do, then fetches the rows with those versions, MANAGED_STATUS 61 and the same
     * customer scope, and returns their count.
     */
    public static Integer getNonUpgradedAgentsCount() throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject distinctDataObject = getDistinctAgentVersionDataObject();
        Set distinctAgentVersionSet = getDistinctAgentVersionSet(distinctDataObject);
        if (distinctAgentVersionSet.size() < 1) {
            return null;
        }
        SelectQuery distinctAgentVersionQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        distinctAgentVersionQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION"));
        distinctAgentVersionQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        distinctAgentVersionQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        Criteria agentVersionCriteria = new Criteria(Column.getColumn("ManagedComputer", "AGENT_VERSION"), distinctAgentVersionSet.toArray(), QueryConstants.IN);
        // Only rows with MANAGED_STATUS 61 are counted. The first pass applies no status filter,
        // so a version found only on rows with another status adds nothing here.
        agentVersionCriteria = agentVersionCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL));

        if (customerId != null) {
            agentVersionCriteria = agentVersionCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        } else {
            List<Long> customerIdList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            agentVersionCriteria = agentVersionCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIdList.toArray(), QueryConstants.IN));
        }
        distinctAgentVersionQuery.setCriteria(agentVersionCriteria);
        DataObject nonUpgradedAgentsDO = SyMUtil.getPersistence().get(distinctAgentVersionQuery);
        // An empty or null result counts as 0 rather than null. Null is kept for the case where no
        // version is below threshold.
        if (nonUpgradedAgentsDO == null || nonUpgradedAgentsDO.isEmpty() || nonUpgradedAgentsDO.size("ManagedComputer") <= 0) {
            return 0;
        }
        return nonUpgradedAgentsDO.size("ManagedComputer");
    }

    /**
     * Reads the per-platform threshold versions from the client cert auth config and returns the
     * agent versions that predate them. A version with a major number below 10 is always included.
     * Other versions are checked against the threshold whose letter they contain, trying W, then
     * L, then M.
     */
    private static Set getDistinctAgentVersionSet(DataObject distinctDataObject) throws DataAccessException {
        Map agentVersionMap = (HashMap) ClientCertAuthBean.getInstance().getClientCertAuthConfig().get("clientCertAuthIntroducedAgentVersion");
        Iterator agentVersionIterator = distinctDataObject.getRows("ManagedComputer");
        Set distinctAgentVersionSet = new HashSet();
        String winAgentThresholdVersion = (String) agentVersionMap.get("windowsAgentVersion");
        String linuxAgentThresholdVersion = (String) agentVersionMap.get("linuxAgentVersion");
        String macAgentThresholdVersion = (String) agentVersionMap.get("macAgentVersion");
        while (agentVersionIterator.hasNext()) {
            Row agentVersionRow = (Row) agentVersionIterator.next();
            String agentVersion = (String) agentVersionRow.get("AGENT_VERSION");
            // Null, empty and "--" versions are skipped before any parsing, so they never reach
            // parseInt.
            if (!isBasicConditionsSatisfied(agentVersion)) {
                continue;
            }
            if (isAgentBelowVersion10(agentVersion)) {
                distinctAgentVersionSet.add(agentVersion);
                continue;
            }
            // The version is compared only when the Windows threshold is valid and carries the
            // same letter. Otherwise the row falls through to the L and M checks, and it is left
            // out if none of them applies. For example, with threshold "11.5.W", version "11.4.W"
            // is added and "11.6.W" is not.
            if (agentVersion.contains("W") && isBasicConditionsSatisfied(winAgentThresholdVersion) && winAgentThresholdVersion.contains("W")) {
                if (compareAgentVersions(agentVersion, winAgentThresholdVersion) < 0) {
                    distinctAgentVersionSet.add(agentVersion);
                }
                // The continue keeps a version that was already judged against one platform from
                // being tested against another letter it may also contain.
                continue;
            }
            if (agentVersion.contains("L") && isBasicConditionsSatisfied(linuxAgentThresholdVersion) && linuxAgentThresholdVersion.contains("L")) {
                if (compareAgentVersions(agentVersion, linuxAgentThresholdVersion) < 0) {
                    distinctAgentVersionSet.add(agentVersion);
                }
                continue;
            }
            if (agentVersion.contains("M") && isBasicConditionsSatisfied(macAgentThresholdVersion) && macAgentThresholdVersion.contains("M")) {
                if (compareAgentVersions(agentVersion, macAgentThresholdVersion) < 0) {
                    distinctAgentVersionSet.add(agentVersion);
                }
            }
        }
        return distinctAgentVersionSet;
    }

    /**
     * Rejects the placeholder "--" as well as null and empty text. Both agent versions and
     * thresholds go through this check.
     */
    private static boolean isBasicConditionsSatisfied(String version) {
        return version != null && !version.isEmpty() && !version.equalsIgnoreCase("--");
    }

    /**
     * Strips the W, L and M letters and compares the dot-separated parts as numbers, a missing or
     * empty part counting as 0: "11.10.W" is above "11.9.W". Any other leftover character makes
     * parseInt throw NumberFormatException to the caller.
     */
    private static int compareAgentVersions(String version, String thresholdVersion) {
        // String.split drops trailing empty strings, so after the letter is removed "11.5.W"
        // becomes "11.5." and splits into ["11", "5"].
        String[] parts = version.replace("W", "").replace("L", "").replace("M", "").split("\\.");
        String[] thresholdParts = thresholdVersion.replace("W", "").replace("L", "").replace("M", "").split("\\.");
        for (int i = 0; i < Math.max(parts.length, thresholdParts.length); i++) {
            int part = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
            int thresholdPart = i < thresholdParts.length && !thresholdParts[i].isEmpty() ? Integer.parseInt(thresholdParts[i]) : 0;
            if (part != thresholdPart) {
                return Integer.compare(part, thresholdPart);
            }
        }
        return 0;
    }
    
    /**
     * The file sits under the server.home system property, in conf. A failed delete is only logged
     * with a false flag, and exceptions are logged as warnings and not thrown, so callers continue
     * in every case.
     */
    public static void deleteWsModifiedTimeFile() {
        String wsModifiedTime = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ws.modtime";
        try {
            File wsModTimeFile = new File(wsModifiedTime);
            if (wsModTimeFile.exists()) {
                boolean isDeleted = wsModTimeFile.delete();
                agentServerAuthLogger.info("Going to delete ws.modtime file : "+isDeleted );
            }
        } catch (Exception ex) {
            agentServerAuthLogger.log(Level.WARNING, "Exception caught while trying to delete ws.modtime file : ", ex);
        }
    }
    
    
    
    /**
     * Returns false when fwsSettings.conf is absent under server.home/conf, which is logged as the
     * gateway not being configured, or when reading or writing fails. It returns true only after
     * the whole property set, with the updated key, has been written back.
     */
    public static Boolean enableClientCertAuthInSecureGatewayServerConf(Boolean enableClientCertAuth){
                String sgsPropsFile = "conf" + File.separator + "fwsSettings.conf";
                String fwsConfFilePath = System.getProperty("server.home") + File.separator + sgsPropsFile;
                if (!new File(fwsConfFilePath).exists()) {
                        agentServerAuthLogger.info("Secure Gateway Server not configured.");
                        return false;
                }
                try {
                        Properties sgsProperties = FileAccessUtil.readProperties(fwsConfFilePath);
                        sgsProperties.put("enable_client_certificate_authentication",Boolean.toString(enableClientCertAuth));
                        FileAccessUtil.writeMapAsPropertiesIntoFile(sgsProperties, fwsConfFilePath, ""); //No I18N
                        return true;
                } catch (Exception e) {
                        agentServerAuthLogger.log(Level.SEVERE, "Execption while sgs properties to fwsSettings.conf file ",e);
                }
                return false;
        }
    
    /**
     * Counts BranchOffProxyDetails rows whose IS_PROXY is true. It returns that count, or 0 when
     * no row comes back or when an SQL or query construction error occurs. The connection and the
     * data set are each closed in the finally block, even after the early return inside the try.
     */
    public static Integer getCountOfProxyConfiguredDS() {
        Connection connection = null;
        DataSet proxyConfiguredDSCountDataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOffProxyDetails"));
            selectQuery.addSelectColumn(new Column("BranchOffProxyDetails", "BRANCH_OFFICE_ID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOffProxyDetails", "IS_PROXY"), Boolean.TRUE, QueryConstants.EQUAL));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            proxyConfiguredDSCountDataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (proxyConfiguredDSCountDataSet.next()) {
                // The COUNT value is read as text from column 1 and parsed into an Integer.
                return Integer.valueOf(proxyConfiguredDSCountDataSet.getAsString(1));
            }
        } catch (SQLException | QueryConstructionException e) {
            agentServerAuthLogger.log(Level.SEVERE, "Exception while getting Proxy configured DS count.", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    agentServerAuthLogger.log(Level.SEVERE, "Exception while closing connection ", connection);
                }
            }
            if (proxyConfiguredDSCountDataSet != null) {
                try {
                    proxyConfiguredDSCountDataSet.close();
                } catch (SQLException e) {
                    agentServerAuthLogger.log(Level.SEVERE, "Exception while closing connection ", connection);
                }
            }
        }
        return 0;
    }

    /**
     * Parses only the part before the first dot. For example, "9.2.W" gives 9, which is below 10.
     * A leading part that is not a number throws NumberFormatException to the caller.
     */
    private static boolean isAgentBelowVersion10(String agentVersion) {
        String[] split = agentVersion.split("\\.");
        return Integer.parseInt(split[0]) < 10;
    }
}
