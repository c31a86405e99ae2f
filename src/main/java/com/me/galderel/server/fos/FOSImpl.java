/*
 * Implements the failover-server API: it reports whether failover is enabled, initializes it and
 * reads the configured server IP through the FOS library. The software repository and patch store
 * locations are read once, when the class loads, into static fields. Each location is then checked
 * for being remote and writable, and those checks feed the maps built for the failover page, the
 * prerequisites and the reachability report. updateAdditionalHealthDetails stores the results per
 * server IP in DCFosHealthDetails, and getAdditionalHealthDetails reads two such rows back. It
 * also counts agents and distribution servers last seen at or before the virtual IP bind time, and
 * builds localized list items for error codes.
 */
package com.me.galderel.server.fos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.server.api.FOSAPI;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSImpl implements FOSAPI {

    private static Logger logger = Logger.getLogger(FOSImpl.class.getName());
    /**
     * Set only by the static block below. It stays null if reading the web server settings throws
     * first, or if the property is absent.
     */
    public static String httpRepo = null;
    public static String patchStore = null;

    static {
        // Any failure here is logged and swallowed, so class loading still succeeds, with null
        // locations.
        try {
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            httpRepo = webServerProps.getProperty("swrepository.loc");
            patchStore = webServerProps.getProperty("store.loc");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while intializing failover properties", ex);
        }
    }

    @Override
    public boolean isEnabled() throws Exception {
        return FOS.isEnabled();
    }

    @Override
    public void initialize() throws Exception {
        // A fresh FOS object is created on each call and no instance is kept between calls.
        FOS fos = new FOS();
        fos.initialize();
    }

    @Override
    public String getServerIP() throws Exception {
        FOS fos = new FOS();
        return fos.getFOSConfig().ipaddr();
    }

    public boolean isSwRepoRemote() {
        // The real check runs only when none of these editions and no summary server applies.
        // Otherwise the method answers true, so the check can never fail on those setups.
        if (!CustomerInfoUtil.isDCPProduct() && !CustomerInfoUtil.isPMP() && !CustomerInfoUtil.isVMPProduct() && !CustomerInfoUtil.getInstance().isRAP()
        && !CustomerInfoUtil.isACPProduct() && !SyMUtil.isSummaryServerOP() && !CustomerInfoUtil.isBSPProduct()) {
            return FailoverServerUtil.isRemote(httpRepo);
        } else {
            return true;
        }
    }

    public boolean isPatchStoreRemote() {
        // This exclusion list differs from the repository one: it lacks the PMP and VMP checks, so
        // on those editions the patch store is still tested.
        if (!CustomerInfoUtil.isDCPProduct() && !CustomerInfoUtil.getInstance().isRAP() && !CustomerInfoUtil.isACPProduct() && !SyMUtil.isSummaryServerOP()
        && !CustomerInfoUtil.isBSPProduct()) {
            return FailoverServerUtil.isRemote(patchStore);
        } else {
            return true;
        }
    }

    public boolean isSwRepoReachable() {
        if (!CustomerInfoUtil.isDCPProduct() && !CustomerInfoUtil.isPMP() && !CustomerInfoUtil.isVMPProduct() && !CustomerInfoUtil.getInstance().isRAP() && !CustomerInfoUtil.isACPProduct()
        && !CustomerInfoUtil.isBSPProduct() && !SyMUtil.isSummaryServerOP()) {
            // Reachability here means write access to the configured path. The same editions are
            // skipped, as in isSwRepoRemote.
            return WebServerUtil.hasWriteAccess(httpRepo);
        } else {
            return true;
        }
    }

    public boolean isPatchStoreReachable() {
        if (!CustomerInfoUtil.isDCPProduct() && !CustomerInfoUtil.getInstance().isRAP() && !CustomerInfoUtil.isACPProduct() && !CustomerInfoUtil.isBSPProduct()
        && !SyMUtil.isSummaryServerOP()) {
            // Same write-access test applied to the patch store, with the same edition skip as
            // isPatchStoreRemote.
            return WebServerUtil.hasWriteAccess(patchStore);
        } else {
            return true;
        }
    }

    @Override
    public Map getAdditionalDetailsForFOSPage() {
        Map fosServerSettings = new ConcurrentHashMap();
        // Both counters return 0 when they fail, so a failed lookup looks the same as nothing
        // pending.
        int agentCount = getYetToBeUpdatedAgentCount();
        int dsCount = getYetToBeUpdatedDSCount();
        fosServerSettings.put("yetToBeUpdatedAgentCount", agentCount);
        fosServerSettings.put("yetToBeUpdatedDSCount", dsCount);
        // The details are shown if either count is positive. For example, agents 0 and
        // distribution servers 3 give TRUE.
        if (agentCount <= 0 && dsCount <= 0) {
            fosServerSettings.put("showAgentDSDetails", Boolean.FALSE);
        } else {
            fosServerSettings.put("showAgentDSDetails", Boolean.TRUE);
        }
        fosServerSettings.put("isPatchRemote", isPatchStoreRemote());
        fosServerSettings.put("isSwRepoRemote", isSwRepoRemote());
        return fosServerSettings;
    }

    @Override
    public Map getAdditionalPreRequisites() {
        Map fosServerSettings = new ConcurrentHashMap();
        fosServerSettings.put("isPatchRemote", isPatchStoreRemote());
        fosServerSettings.put("isSwRepoRemote", isSwRepoRemote());
        return fosServerSettings;
    }

    @Override
    public boolean checkAdditionalPreRequisites() throws Exception {
        // Both locations must be remote. On the skipped editions both methods return true, so this
        // passes.
        return isPatchStoreRemote() && isSwRepoRemote();
    }

    @Override
    public Map getAdditionalReachabilityDetails() {
        Map fosServerSettings = new ConcurrentHashMap();
        Boolean checksSuccess = Boolean.TRUE;
        StringBuilder errorMsg = new StringBuilder();
        // All four checks run up front, even those whose result the branches below never read,
        // because every value is stored in the returned map.
        Boolean isSwRepoRemote = isSwRepoRemote();
        Boolean isSwRepoReachable = isSwRepoReachable();
        Boolean isPatchStoreRemote = isPatchStoreRemote();
        Boolean isPatchStoreReachable = isPatchStoreReachable();
        // Each resource adds at most one message, and "not remote" wins over "not reachable". For
        // example, a local, unwritable repository reports only that it is not remote.
        if (!isSwRepoRemote) {
            checksSuccess = Boolean.FALSE;
            logger.log(Level.SEVERE, "HTTP Software Repository is not remote");
            // Only this message is localized; the other three are fixed English text.
            errorMsg.append(I18N.getMsg("dc.admin.fos.http_repo_not_remote", new Object[]{null}));
            errorMsg.append("\n");
        } else if (!isSwRepoReachable) {
            checksSuccess = Boolean.FALSE;
            logger.log(Level.SEVERE, "HTTP Software Repository is not reachable");
            errorMsg.append("HTTP Software Repository is not reachable");
            errorMsg.append("\n");
        }
        if (!isPatchStoreRemote) {
            checksSuccess = Boolean.FALSE;
            logger.log(Level.SEVERE, "Patch Store is not remote");
            errorMsg.append("Patch Store is not remote");
            errorMsg.append("\n");
        } else if (!isPatchStoreReachable) {
            checksSuccess = Boolean.FALSE;
            logger.log(Level.SEVERE, "Patch Store is not reachable");
            errorMsg.append("Patch Store is not reachable");
            errorMsg.append("\n");
        }

        fosServerSettings.put("isSwRepoRemote", isSwRepoRemote);
        fosServerSettings.put("isSwRepoReachable", isSwRepoReachable);
        fosServerSettings.put("isPatchStoreRemote", isPatchStoreRemote);
        fosServerSettings.put("isPatchStoreReachable", isPatchStoreReachable);
        fosServerSettings.put("checksSuccess", checksSuccess);
        // The builder itself is stored, not a String. It holds one newline-terminated line per
        // failed resource and is empty when all checks pass.
        fosServerSettings.put("errorMsg", errorMsg);
        return fosServerSettings;
    }

    public static int getYetToBeUpdatedAgentCount() {
        int yetToUpdatedAgentCount = 0;
        try {
            // If the server.home property is unset, string concatenation yields a path starting
            // with "null".
            String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
            Properties fosProps = FileAccessUtil.readProperties(fosUserConf);
            // If the key is missing, getProperty returns null and Long.parseLong throws. The catch
            // below then leaves the count at 0.
            String virtualIPBindedTime = fosProps.getProperty("VirtualIPBindedTime");
            // agents whose last contact is not after the virtual IP was bound
            Criteria lastContactCriteria = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), Long.parseLong(virtualIPBindedTime),
                    QueryConstants.LESS_EQUAL);
            // The result is the number of AgentContact rows matching the criteria.
            yetToUpdatedAgentCount = DBUtil.getRecordActualCount("AgentContact", "LAST_CONTACT_TIME", lastContactCriteria);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return yetToUpdatedAgentCount;
    }

    public static int getYetToBeUpdatedDSCount() {
        int yetToUpdatedDSCount = 0;
        try {
            String fosUserConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
            Properties fosProps = FileAccessUtil.readProperties(fosUserConf);
            String virtualIPBindedTime = fosProps.getProperty("VirtualIPBindedTime");
            // distribution servers whose last contact is not after the virtual IP was bound
            Criteria lastContactCriteria = new Criteria(Column.getColumn("DisServerDetails", "LAST_CONTACT_TIME"), Long.parseLong(virtualIPBindedTime),
                    QueryConstants.LESS_EQUAL);
            yetToUpdatedDSCount = DBUtil.getRecordActualCount("DisServerDetails", "LAST_CONTACT_TIME", lastContactCriteria);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return yetToUpdatedDSCount;
    }

    @Override
    public Hashtable getAdditionalHealthDetails(String currentIP, String otherIP) throws Exception {
        Hashtable fosSlaveStatus = new Hashtable();
        // currentIP is reported under the master keys and otherIP under the slave keys.
        DataObject masterDO = DBUtil.getDataObjectFromDB("DCFosHealthDetails", "SERVER_IP", currentIP);
        DataObject slaveDO = DBUtil.getDataObjectFromDB("DCFosHealthDetails", "SERVER_IP", otherIP);
        // If either row set is missing, the only entry is the string "true" under
        // isDataObjectNull, so callers must check that key first.
        if (masterDO != null && slaveDO != null) {
            // getFirstValue takes the column from the first matching row.
            fosSlaveStatus.put("isMasterPatchStoreReachable", masterDO.getFirstValue("DCFosHealthDetails", "IS_PATCH_STORE_REACHABLE"));
            fosSlaveStatus.put("isMasterSWRepoReachable", masterDO.getFirstValue("DCFosHealthDetails", "IS_SW_REPO_REACHABLE"));
            fosSlaveStatus.put("isSlavePatchStoreReachable", slaveDO.getFirstValue("DCFosHealthDetails", "IS_PATCH_STORE_REACHABLE"));
            fosSlaveStatus.put("isSlaveSWRepoReachable", slaveDO.getFirstValue("DCFosHealthDetails", "IS_SW_REPO_REACHABLE"));
            fosSlaveStatus.put("isMasterPatchStoreRemote", masterDO.getFirstValue("DCFosHealthDetails", "IS_PATCH_STORE_REMOTE"));
            fosSlaveStatus.put("isSlavePatchStoreRemote", slaveDO.getFirstValue("DCFosHealthDetails", "IS_PATCH_STORE_REMOTE"));
            fosSlaveStatus.put("isMasterSWRepoRemote", masterDO.getFirstValue("DCFosHealthDetails", "IS_SW_REPO_REMOTE"));
            fosSlaveStatus.put("isSlaveSwRepoRemote", slaveDO.getFirstValue("DCFosHealthDetails", "IS_SW_REPO_REMOTE"));
        } else {
            fosSlaveStatus.put("isDataObjectNull", "true");
        }
        return fosSlaveStatus;
    }

    @Override
    public void updateAdditionalHealthDetails(String ipaddr) {
        // Failures are logged to the failover monitor logger rather than to the class logger.
        RelationalAPI relapi = RelationalAPI.getInstance();
        Logger LOG = Logger.getLogger("FailoverMonitorLogger");
        Connection con = null;
        String updateSql = "UPDATE DCFosHealthDetails SET IS_SW_REPO_REMOTE=?,IS_SW_REPO_REACHABLE=?,IS_PATCH_STORE_REMOTE=?,IS_PATCH_STORE_REACHABLE=? WHERE SERVER_IP=?";
        // Values are given by position, so the table's columns must run SERVER_IP followed by the
        // four flags in this order.
        String insertSql = "INSERT into DCFosHealthDetails values(?,?,?,?,?)";
        PreparedStatement updateStatement = null;
        PreparedStatement insertStatement = null;
        // The checks are re-run here, so the stored row reflects this server's state at the time
        // of the call.
        Map healthprops = getAdditionalReachabilityDetails();
        try {
            con = relapi.getConnection();
            updateStatement = con.prepareStatement(updateSql);
            // The casts unbox values that getAdditionalReachabilityDetails always puts under these
            // keys.
            updateStatement.setBoolean(1, (Boolean) healthprops.get("isSwRepoRemote"));
            updateStatement.setBoolean(2, (Boolean) healthprops.get("isSwRepoReachable"));
            updateStatement.setBoolean(3, (Boolean) healthprops.get("isPatchStoreRemote"));
            updateStatement.setBoolean(4, (Boolean) healthprops.get("isPatchStoreReachable"));
            updateStatement.setString(5, ipaddr);
            // This is an update-then-insert upsert keyed on SERVER_IP.
            int rows = updateStatement.executeUpdate();
            // Zero rows means no row exists yet for this IP, so one is inserted with the same
            // values.
            if (rows == 0) {
                insertStatement = con.prepareStatement(insertSql);
                insertStatement.setString(1, ipaddr);
                insertStatement.setBoolean(2, (Boolean) healthprops.get("isSwRepoRemote"));
                insertStatement.setBoolean(3, (Boolean) healthprops.get("isSwRepoReachable"));
                insertStatement.setBoolean(4, (Boolean) healthprops.get("isPatchStoreRemote"));
                insertStatement.setBoolean(5, (Boolean) healthprops.get("isPatchStoreReachable"));
                insertStatement.execute();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Sql Exception while updating FosHealthDetails table..", ex);
        } finally {
            // Each close has its own try block, so one failing close cannot skip the others. The
            // connection is closed last.
            if (updateStatement != null) {
                try {
                    updateStatement.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Exception while closing statement", ex);
                }
            }
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Exception while closing statement", ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, " Exception while Closing connection..", e);
                }
            }
        }

    }

    @Override
    public StringBuilder getFOSErrorMsg(String errorCode, String ipAddress) {

        StringBuilder errorMsg = new StringBuilder();

        // A switch on a String throws NullPointerException for a null code. An unknown code
        // matches no case and returns an empty builder.
        switch (errorCode) {
            case "IS_PATCH_STORE_REACHABLE":
                // Each message is wrapped as an HTML list item, with the IP address passed as the
                // message argument.
                errorMsg.append("<li>");
                errorMsg.append(I18N.getMsg("dc.admin.fos.mail_patch_reachable", new Object[]{ipAddress}));
                errorMsg.append("</li>");
                break;
            case "IS_PATCH_STORE_REMOTE":
                errorMsg.append("<li>");
                errorMsg.append(I18N.getMsg("dc.admin.fos.mail_patch_local", new Object[]{ipAddress}));
                errorMsg.append("</li>");
                break;
            case "IS_SW_REPO_REACHABLE":
                errorMsg.append("<li>");
                errorMsg.append(I18N.getMsg("dc.admin.fos.mail_http_reachable", new Object[]{ipAddress}));
                errorMsg.append("</li>");
                break;
            case "IS_SW_REPO_REMOTE":
                errorMsg.append("<li>");
                errorMsg.append(I18N.getMsg("dc.admin.fos.mail_http_local", new Object[]{ipAddress}));
                errorMsg.append("</li>");
                break;
        }

        return errorMsg;
    }
}
