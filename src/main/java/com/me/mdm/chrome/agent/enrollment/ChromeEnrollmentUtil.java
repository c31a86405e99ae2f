package com.me.mdm.chrome.agent.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's Chrome device management integration (the Google settings of service type 2,
 * GoogleForWorkSettings, on its business store): the state of each of its syncs
 * (ChromeIntegrationSyncStatus, one row per store and sync type), the integration's details for
 * the console, and removing the integration.
 */
public class ChromeEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMChromeAgentLogger");

    private static final String SYNC_TABLE = "ChromeIntegrationSyncStatus";

    private static ChromeEnrollmentUtil instance = null;

    public static synchronized ChromeEnrollmentUtil getInstance() {
        if (instance == null) {
            instance = new ChromeEnrollmentUtil();
        }
        return instance;
    }

    /**
     * Records the state of one sync of the store (e.g. ChromeTemplateSync, InProgress or Completed)
     * with its remarks and error code; a null last sync time keeps the one stored.
     */
    public void addOrUpdateChromeIntegrationSyncStatus(Long businessStoreId, Long customerId, String syncType, String syncStatus,
                                                       String remarks, String errorCode, Long lastSyncTime) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(SYNC_TABLE, "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(SYNC_TABLE, "SYNC_TYPE"), syncType, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(SYNC_TABLE, criteria);
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(SYNC_TABLE) : dataObject.getFirstRow(SYNC_TABLE);
        if (isNew) {
            row.set("BUSINESSSTORE_ID", businessStoreId);
            row.set("SYNC_TYPE", syncType);
        }
        row.set("CUSTOMER_ID", customerId);
        row.set("SYNC_STATUS", syncStatus);
        row.set("REMARKS", remarks);
        row.set("ERROR_CODE", errorCode);
        if (lastSyncTime != null) {
            row.set("LAST_SYNC_TIME", lastSyncTime);
        }
        if (isNew) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "Chrome {0} of store {1}: {2}", new Object[]{syncType, businessStoreId, syncStatus});
    }

    /**
     * The integration's details for the console: the managed domain (its admin and service
     * account), the count of Chrome devices (platform 4) managed, and the state of each sync.
     * Counts of devices the server does not hold (those only in the Google directory) are left out.
     */
    public JSONObject getEnrollmentDetails(String remoteIp, String remoteUserAgent, BaseAPIModel baseAPIModel) throws Exception {
        Long customerId = baseAPIModel.getCustomerId();
        JSONObject details = new JSONObject();
        JSONObject settings = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        JSONArray syncDetails = new JSONArray();
        if (settings.optBoolean("isConfigured")) {
            JSONObject domain = new JSONObject();
            domain.put("esa_email_id", settings.optString("ESA_EMAIL_ID", null));
            String adminEmail = settings.optString("DOMAIN_ADMIN_EMAIL_ID", null);
            domain.put("domain_admin_email_id", adminEmail);
            if (adminEmail != null && adminEmail.contains("@")) {
                domain.put("managed_domain_name", adminEmail.substring(adminEmail.indexOf('@') + 1));
            }
            details.put("additional_context", new JSONObject().put("managed_domains", new JSONArray().put(domain)));
            syncDetails = getSyncStatusDetails(settings.optLong("BUSINESSSTORE_ID"));
        }
        details.put("sync_status_details", syncDetails);
        Criteria chromeManaged = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 4, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        details.put("adminEnrolledDeviceCount", com.adventnet.sym.server.mdm.core.ManagedDeviceHandler.getInstance().getManagedDeviceList(chromeManaged).size());
        LOGGER.log(Level.INFO, "Chrome integration details of customer {0} read from {1}", new Object[]{customerId, remoteIp});
        return details;
    }

    /** The state of each sync of the store: sync_type, sync_status, remarks and last_sync_time. */
    public JSONArray getSyncStatusDetails(Long businessStoreId) throws Exception {
        JSONArray syncDetails = new JSONArray();
        DataObject syncDO = MDMUtil.getPersistence().get(SYNC_TABLE,
                new Criteria(Column.getColumn(SYNC_TABLE, "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL));
        for (Iterator iterator = syncDO.getRows(SYNC_TABLE); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            JSONObject sync = new JSONObject();
            sync.put("sync_type", row.get("SYNC_TYPE"));
            sync.put("sync_status", row.get("SYNC_STATUS"));
            sync.putOpt("remarks", row.get("REMARKS"));
            sync.putOpt("last_sync_time", row.get("LAST_SYNC_TIME"));
            syncDetails.put(sync);
        }
        return syncDetails;
    }

    /** Removes the customer's Chrome integration on the store: its Google settings, its syncs' states and the store. */
    public void resetChromeBookIntegration(Long businessStoreId, Long customerId) throws Exception {
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn(SYNC_TABLE, "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL));
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("GoogleForWorkSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GoogleForWorkSettings", "SERVICE_TYPE"), GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT, QueryConstants.EQUAL)));
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL));
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), businessStoreId, QueryConstants.EQUAL));
        LOGGER.log(Level.INFO, "Chrome integration of store {0} of customer {1} removed", new Object[]{businessStoreId, customerId});
    }
}
