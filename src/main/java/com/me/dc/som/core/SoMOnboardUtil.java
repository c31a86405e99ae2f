package com.me.dc.som.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Onboarding of computers into management: the settings the agents are handed for it, per
 * customer.
 */
public class SoMOnboardUtil {

    public static final Logger mdmSoMLogger = Logger.getLogger("MDMSoMLogger");

    /** The settings file of the Mac notification window, in the customer's client-data folder. */
    public static final String MAC_NOTIFICATION_WINDOW_FILE = "mac-notification-window.json";

    /** The window reminds the user until the profile is installed, rather than forcing the install. */
    public static final String DEFAULT_NOTIFICATION_METHOD = "reminder";

    private static SoMOnboardUtil soMOnboardUtil = null;

    public static synchronized SoMOnboardUtil getInstance() {
        if (soMOnboardUtil == null) {
            soMOnboardUtil = new SoMOnboardUtil();
        }
        return soMOnboardUtil;
    }

    /**
     * Gives the customer the default settings of the window that asks Mac users to install the
     * management profile: the settings file the Mac agent reads (notification method "reminder")
     * and its MacNotificationWindow row (FILE_PATH relative to the client-data parent). A customer
     * that has settings keeps them. Failures are logged.
     */
    public void populateMacNotificationWindowSettings(Long customerID) {
        try {
            DataObject existing = DCMetaDataUtil.getInstance().getMacNotificationWindowDO(customerID);
            if (existing != null && !existing.isEmpty()) {
                return;
            }
            long modifiedTime = System.currentTimeMillis();
            JSONObject settings = new JSONObject();
            settings.put("notificationMethod", DEFAULT_NOTIFICATION_METHOD);
            settings.put("modifiedTime", modifiedTime);
            File settingsFile = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID), MAC_NOTIFICATION_WINDOW_FILE);
            settingsFile.getParentFile().mkdirs();
            Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));

            Row row = new Row("MacNotificationWindow");
            row.set("CUSTOMER_ID", customerID);
            row.set("NOTIFICATION_METHOD", DEFAULT_NOTIFICATION_METHOD);
            row.set("MODIFIED_TIME", modifiedTime);
            row.set("FILE_PATH", DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + MAC_NOTIFICATION_WINDOW_FILE);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            mdmSoMLogger.log(Level.INFO, "Default Mac notification window settings populated for customer {0}", customerID);
        } catch (Exception ex) {
            mdmSoMLogger.log(Level.WARNING, "Exception while populating the Mac notification window settings of customer " + customerID, ex);
        }
    }

    /** The settings file of the management profile enrollment, in the customer's client-data folder. */
    public static final String MDM_ENROLLMENT_SETTINGS_FILE = "mdm-enrollment-settings.json";

    /**
     * Gives the customer the default settings of the management profile enrollment: enrolled
     * automatically on Windows and Mac (ENROLLMENT_SETTINGS_STATUS 1), in the settings file the
     * agents read and in its MDMEnrollmentSettings row (FILE_PATH relative to the client-data
     * parent). A customer that has settings keeps them. Failures are logged.
     */
    public void populateMDMEnrollmentSettings(Long customerID) {
        try {
            if (!SyMUtil.getPersistence().get("MDMEnrollmentSettings", new Criteria(Column.getColumn("MDMEnrollmentSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).isEmpty()) {
                return;
            }
            long modifiedTime = System.currentTimeMillis();
            writeMDMEnrollmentSettingsFile(customerID, 1, true, true, isAPNSConfigured(), modifiedTime);

            Row row = new Row("MDMEnrollmentSettings");
            row.set("CUSTOMER_ID", customerID);
            row.set("ENROLLMENT_SETTINGS_STATUS", 1);
            row.set("ENABLE_FOR_WINDOWS", true);
            row.set("ENABLE_FOR_MAC", true);
            row.set("MODIFIED_TIME", modifiedTime);
            row.set("FILE_PATH", DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + MDM_ENROLLMENT_SETTINGS_FILE);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            mdmSoMLogger.log(Level.INFO, "Default MDM enrollment settings populated for customer {0}", customerID);
        } catch (Exception ex) {
            mdmSoMLogger.log(Level.WARNING, "Exception while populating the MDM enrollment settings of customer " + customerID, ex);
        }
    }

    /** The criteria that limits a query over Resource to the customer's resources. */
    public Criteria getCustomerIDCriteria(Long customerID) {
        return new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    }

    /** True when an APNs certificate is uploaded, which Apple devices need to enroll in management. */
    public static boolean isAPNSConfigured() {
        return !com.adventnet.sym.server.mdm.util.MDMUtil.getAPNSCertificateDetails().isEmpty();
    }

    /** Writes the customer's enrollment settings file the agents read. */
    private void writeMDMEnrollmentSettingsFile(Long customerID, Object status, Object enableForWindows, Object enableForMac, boolean apnsConfigured, long modifiedTime) throws Exception {
        JSONObject settings = new JSONObject();
        settings.put("enrollmentSettingsStatus", status);
        settings.put("enableForWindows", enableForWindows);
        settings.put("enableForMac", enableForMac);
        settings.put("apnsConfigured", apnsConfigured);
        settings.put("modifiedTime", modifiedTime);
        File settingsFile = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID), MDM_ENROLLMENT_SETTINGS_FILE);
        settingsFile.getParentFile().mkdirs();
        Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** As regenerateMDMProfileSettingsJson(boolean), with the APNs state as it is now. */
    public void regenerateMDMProfileSettingsJson() {
        regenerateMDMProfileSettingsJson(isAPNSConfigured());
    }

    /**
     * Writes every customer's enrollment settings file afresh from its MDMEnrollmentSettings row,
     * with the APNs state given, and stamps the row's MODIFIED_TIME so the agents fetch the file
     * again (after a NAT or APNs change). Failures are logged.
     */
    public void regenerateMDMProfileSettingsJson(boolean isAPNsConfigured) {
        try {
            DataObject settingsDO = SyMUtil.getPersistence().get("MDMEnrollmentSettings", (Criteria) null);
            Iterator rows = settingsDO.getRows("MDMEnrollmentSettings");
            long modifiedTime = System.currentTimeMillis();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                writeMDMEnrollmentSettingsFile((Long) row.get("CUSTOMER_ID"), row.get("ENROLLMENT_SETTINGS_STATUS"), row.get("ENABLE_FOR_WINDOWS"), row.get("ENABLE_FOR_MAC"), isAPNsConfigured, modifiedTime);
                row.set("MODIFIED_TIME", modifiedTime);
                settingsDO.updateRow(row);
            }
            SyMUtil.getPersistence().update(settingsDO);
            mdmSoMLogger.log(Level.INFO, "MDM enrollment settings regenerated, APNs configured: {0}", isAPNsConfigured);
        } catch (Exception ex) {
            mdmSoMLogger.log(Level.WARNING, "Exception while regenerating the MDM enrollment settings", ex);
        }
    }

    /**
     * The one-time adjustment of the management profile settings after an upgrade: every customer
     * gets the default enrollment settings where it has none (the settings of the others stay), and
     * every customer's settings file is written afresh. Failures are logged.
     */
    public void adjustMDMProfileSettings() {
        try {
            Long[] customerIDs = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerIDs != null) {
                for (Long customerID : customerIDs) {
                    populateMDMEnrollmentSettings(customerID);
                }
            }
        } catch (Exception ex) {
            mdmSoMLogger.log(Level.WARNING, "Exception while adjusting the MDM enrollment settings of the customers", ex);
        }
        regenerateMDMProfileSettingsJson();
    }

    /** Regenerates the enrollment settings files once, now, with the APNs state as it is. */
    public void regenerateMDMSettingsJsonOnce() {
        regenerateMDMProfileSettingsJson();
    }
    /** Feedback older than this many days is removed by the daily cleanup (the product's period is not in the tree). */
    public static final int ACTION_FEEDBACK_RETENTION_DAYS = 90;

    /**
     * The daily cleanup of the feedback the technicians gave when they removed or uninstalled
     * computers (SoMActionFeedback): rows older than ACTION_FEEDBACK_RETENTION_DAYS are deleted.
     */
    public void cleanupOldActionReqFeedbacks() throws Exception {
        long oldest = System.currentTimeMillis() - ACTION_FEEDBACK_RETENTION_DAYS * 86400000L;
        int deleted = com.adventnet.persistence.DataAccess.delete("SoMActionFeedback", new Criteria(Column.getColumn("SoMActionFeedback", "FEEDBACK_TIME"), oldest, QueryConstants.LESS_THAN));
        mdmSoMLogger.log(Level.INFO, "{0} computer action feedbacks older than {1} days removed", new Object[]{deleted, ACTION_FEEDBACK_RETENTION_DAYS});
    }

    /** The pages that show the management feature messages (SoMServiceImpl.getMDMFeatureMessages). */
    private static final Long[] SOM_MESSAGE_PAGES = {1823L, 1824L, 1825L};

    /** Server parameter: when the closed feature messages were last shown again. */
    private static final String SOM_MESSAGES_SHOWN_PARAM = "SOM_MESSAGES_LAST_SHOWN";

    /**
     * Once a month (30 days after the last time), the management feature messages the users closed
     * are shown to them again: the users' closes (MsgContentUserStatus) on the feature message pages
     * are removed. The first run only notes the time.
     */
    public void showSoMMessagesByMonthly() throws Exception {
        long now = System.currentTimeMillis();
        String lastShown = SyMUtil.getServerParameter(SOM_MESSAGES_SHOWN_PARAM);
        if (lastShown != null && now - Long.parseLong(lastShown) < 30 * 86400000L) {
            return;
        }
        if (lastShown != null) {
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("MsgContent"));
            query.addJoin(new com.adventnet.ds.query.Join("MsgContent", "MsgGroupToPage", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MsgContent", "MSG_CONTENT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("MsgGroupToPage", "MSG_PAGE_ID"), SOM_MESSAGE_PAGES, QueryConstants.IN));
            java.util.List contentIDs = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(query).getRows("MsgContent"), "MSG_CONTENT_ID");
            if (!contentIDs.isEmpty()) {
                com.adventnet.persistence.DataAccess.delete("MsgContentUserStatus", new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), contentIDs.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("MsgContentUserStatus", "PAGE_ID"), SOM_MESSAGE_PAGES, QueryConstants.IN)));
            }
            mdmSoMLogger.log(Level.INFO, "Closed management feature messages shown again: {0}", contentIDs);
        }
        SyMUtil.updateServerParameter(SOM_MESSAGES_SHOWN_PARAM, String.valueOf(now));
    }

    /** ManagedDevice.MANAGED_STATUS of an enrolled device, and of a retired or removed one (EnrollmentFacade.DEVICE_RETIRED). */
    private static final Integer DEVICE_MANAGED = 2;
    private static final Integer[] DEVICE_REMOVED = {4, 10, 11};
    /** ManagedDevice.MANAGED_STATUS of a device whose profile is installed but that waits for its user to be assigned. */
    private static final Integer DEVICE_AWAITING_USER_ASSIGNMENT = 1;

    /**
     * The number of the customer's managed Windows and Mac computers that the login may see, by
     * the state of their management profile: 1 enrolled (the computer's device, ComputerToDeviceMapping
     * to ManagedDevice, is managed), 2 failed (the device is in any other state), 3 awaiting user
     * assignment, 4 removed, 5 yet to enroll (no device), 6 all of them.
     */
    public int getMDMProfileStatusCount(Long customerID, Long loginID, int status) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ManagedComputer"));
        query.addJoin(new com.adventnet.ds.query.Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("ManagedComputer", "ComputerToDeviceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("ComputerToDeviceMapping", "ManagedDevice", new String[]{"DEVICE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        Column deviceStatus = Column.getColumn("ManagedDevice", "MANAGED_STATUS");
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)
                .and(getCustomerIDCriteria(customerID))
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[]{1, 2}, QueryConstants.IN));
        switch (status) {
            case 1:
                criteria = criteria.and(new Criteria(deviceStatus, DEVICE_MANAGED, QueryConstants.EQUAL));
                break;
            case 2:
                criteria = criteria.and(new Criteria(deviceStatus, null, QueryConstants.NOT_EQUAL)).and(new Criteria(deviceStatus, DEVICE_MANAGED, QueryConstants.NOT_EQUAL))
                        .and(new Criteria(deviceStatus, DEVICE_AWAITING_USER_ASSIGNMENT, QueryConstants.NOT_EQUAL)).and(new Criteria(deviceStatus, DEVICE_REMOVED, QueryConstants.NOT_IN));
                break;
            case 3:
                criteria = criteria.and(new Criteria(deviceStatus, DEVICE_AWAITING_USER_ASSIGNMENT, QueryConstants.EQUAL));
                break;
            case 4:
                criteria = criteria.and(new Criteria(deviceStatus, DEVICE_REMOVED, QueryConstants.IN));
                break;
            case 5:
                criteria = criteria.and(new Criteria(deviceStatus, null, QueryConstants.EQUAL));
                break;
            default:
                break;
        }
        if (loginID != null && !com.adventnet.sym.server.authentication.DCCoreUserHandler.isUserManagingAllComputers(loginID)) {
            query.addJoin(new com.adventnet.ds.query.Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(query);
    }

    /** The feature message that asks to configure the management profile's prerequisites (NAT and APNs). */
    static final String PREREQUISITES_MESSAGE = "MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED";

    /**
     * Shows the customer the message that the management profile's prerequisites are not
     * configured while they are not, and hides it once they are.
     */
    public void showOrHideMDMProfileMessages(Long customerID) {
        if (com.adventnet.sym.server.admin.SoMCoreUtil.getInstance().isPrerequisitesCompleted()) {
            com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().hideMessage(PREREQUISITES_MESSAGE, customerID);
        } else {
            com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().unhideMessage(PREREQUISITES_MESSAGE, customerID);
        }
    }
}
