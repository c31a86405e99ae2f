package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The alerts the server raises for the console: each a DCAlert row of an alert type (DCAlertType) with
 * its time and remarks, tied to the computer (DCAlertsToComputerRel) or task (DCAlertsToTaskRel) it is
 * about. Remarks are an I18N key, followed by its arguments, each after "@@@".
 */
public class AlertsUtil {

    protected static Logger logger = Logger.getLogger("AlertsLogger");

    public static final String REMARKS_SEPARATOR = "@@@";

    private static AlertsUtil alertsUtil = null;

    public static synchronized AlertsUtil getInstance() {
        if (alertsUtil == null) {
            alertsUtil = new AlertsUtil();
        }
        return alertsUtil;
    }

    /** A new alert row of the type with the remarks, stamped now. */
    protected Row getAlertRow(Long alertType, String alertRemarks) {
        Row alertRow = new Row("DCAlert");
        alertRow.set("ALERT_TYPE_ID", alertType);
        alertRow.set("ALERT_REMARKS", alertRemarks);
        alertRow.set("ALERT_TIMESTAMP", System.currentTimeMillis());
        return alertRow;
    }

    /** The row tying the alert to the computer it is about. */
    protected Row getAlertsToEndpointRelRow(Object alertID, Long resourceID) {
        Row row = new Row("DCAlertsToComputerRel");
        row.set("ALERT_ID", alertID);
        row.set("RESOURCE_ID", resourceID);
        return row;
    }

    /** The row tying the alert to the task it is about. */
    protected Row getAlertsToTaskRel(Object alertID, Long taskID) {
        Row row = new Row("DCAlertsToTaskRel");
        row.set("ALERT_ID", alertID);
        row.set("TASK_ID", taskID);
        return row;
    }

    /**
     * Adds an alert of the type whose remarks are the I18N key and its arguments; returns the alert's id,
     * null when it could not be added.
     */
    public Long addAlert(Long alertType, String remarksKey, String... remarksArgs) {
        if (alertType == null || remarksKey == null) {
            logger.log(Level.WARNING, "Alert type or remarks missing; no alert is added");
            return null;
        }
        StringBuilder remarks = new StringBuilder(remarksKey);
        if (remarksArgs != null) {
            for (String arg : remarksArgs) {
                remarks.append(REMARKS_SEPARATOR).append(arg == null ? "" : arg);
            }
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            dobj.addRow(getAlertRow(alertType, remarks.toString()));
            dobj = SyMUtil.getPersistence().add(dobj);
            return (Long) dobj.getFirstValue("DCAlert", "ALERT_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to add the alert of type " + alertType, ex);
            return null;
        }
    }

    /**
     * Adds an alert of the type about the computer and task (each may be null) whose remarks are the I18N key
     * and its arguments (already joined by "@@@"); returns the alert's id, null when it could not be added.
     */
    public Long addAlert(Long alertType, String remarksKey, Object remarksArgs, Long resourceID, Long taskID) {
        if (alertType == null || remarksKey == null) {
            logger.log(Level.WARNING, "Alert type or remarks missing; no alert is added");
            return null;
        }
        String remarks = remarksArgs == null ? remarksKey : remarksKey + REMARKS_SEPARATOR + remarksArgs;
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Row alertRow = getAlertRow(alertType, remarks);
            dobj.addRow(alertRow);
            Object alertID = alertRow.get("ALERT_ID");
            if (resourceID != null) {
                dobj.addRow(getAlertsToEndpointRelRow(alertID, resourceID));
            }
            if (taskID != null) {
                dobj.addRow(getAlertsToTaskRel(alertID, taskID));
            }
            dobj = SyMUtil.getPersistence().add(dobj);
            return (Long) dobj.getFirstValue("DCAlert", "ALERT_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to add the alert of type " + alertType, ex);
            return null;
        }
    }

    /** The alert types of the modules. */
    public DataObject getAlertTypeDO(List<Integer> moduleIDs) throws Exception {
        return SyMUtil.getPersistence().get("DCAlertType", new Criteria(Column.getColumn("DCAlertType", "MODULE_ID"), moduleIDs.toArray(), QueryConstants.IN));
    }
    // ---- alert thresholds that the product keeps (disk space, licence use, certificate and licence expiry):
    // ---- the product's alerts util overrides these with its own tables; the framework keeps none.

    public void updateDiskSpaceAlert(long customerId, Long alertType, int percent, Boolean isAlertEnabled) {
        throw notKept("disk space alert");
    }

    public Hashtable getComputerDiskInfo(long resourceId) {
        throw notKept("computer disk information");
    }

    public int getDiskSpaceAlertPercent(long customerId, Long alertType) {
        throw notKept("disk space alert");
    }

    public void updateLicPercent(long customerId, Long alertType, int percent, Boolean isAlertEnabled) {
        throw notKept("licence use alert");
    }

    public int getLicPercent(long customerId, Long alertType) {
        throw notKept("licence use alert");
    }

    public int getCertificateAlertDays(Long customerId, Long technicianID, Long alertType) {
        throw notKept("certificate expiry alert");
    }

    public void updateCertificateAlert(Long customerId, Long technicianID, int certificateAlertDays, Long alertType, Boolean isAlertEnabled) {
        throw notKept("certificate expiry alert");
    }

    public void updateLicenseAlert(Long customerId, Long technicianID, int licenseAlertDays, int warningAlertDays, Long alertType, Boolean isAlertEnabled) {
        throw notKept("licence expiry alert");
    }

    public HashMap getLicenseAlertDays(Long customerId, Long technicianID, Long alertType) {
        throw notKept("licence expiry alert");
    }

    private UnsupportedOperationException notKept(String setting) {
        return new UnsupportedOperationException("The " + setting + " setting is kept by the product's alerts util, not by " + getClass().getName());
    }

    /** The mail address of the alert of the task or collection paramValue (AlertSettings.EMAIL_ADDR); null when it has none. */
    public String getAlertEmailAddress(String alertName, Long paramValue) {
        return (String) getAlertSetting(alertName, paramValue, "EMAIL_ADDR");
    }

    /** How often the alert of the task or collection paramValue is mailed (AlertSettings.PERIODIC_TIME); 0 when it has none. */
    public int getAlertDurTime(Long paramValue, String alertName) {
        Object value = getAlertSetting(alertName, paramValue, "PERIODIC_TIME");
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** For how many days the alert of the task or collection paramValue is mailed (AlertSettings.ENABLED_DAYS); 0 when it has none. */
    public int getAlertEmailEnabledDays(String alertName, Long paramValue) {
        Object value = getAlertSetting(alertName, paramValue, "ENABLED_DAYS");
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** The settings (AlertSettings) of the alert of the task or collection paramValue. */
    public static DataObject getAlertSettingDO(String alertName, Long paramValue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AlertSettings", "ALERT_NAME"), alertName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), paramValue, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("AlertSettings", criteria);
    }

    private static Object getAlertSetting(String alertName, Long paramValue, String column) {
        try {
            DataObject alertDO = getAlertSettingDO(alertName, paramValue);
            return alertDO.isEmpty() ? null : alertDO.getFirstValue("AlertSettings", column);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the settings of alert " + alertName + " for " + paramValue, ex);
            return null;
        }
    }
}
