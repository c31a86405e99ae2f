package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.alerts.InvAlertsConvertor;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.AlertsAPIFactory;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    /**
     * These lists and maps live per instance and are never cleared in this class. The email and
     * SMS lists hold event codes, and the SDP lists hold alert types.
     */
    public ArrayList<Long> alertsSentListForEmail = new ArrayList<>();
    public ArrayList<Long> alertsSentListForPhoneNO = new ArrayList<>();
    public ArrayList<Long> sdpAlertsSentList = new ArrayList<>();
    public ArrayList<Long> sdpAlertList = new ArrayList<>();
    public HashMap<Long, ArrayList> alertSentEmailID = new HashMap<>();
    public HashMap<Long, ArrayList> alertSentPhoneNO = new HashMap<>();

    public void sendAlert(Properties invDetails, Long alertType, String module) {

        String sourceMethod = "sendInventoryAlert";
        try {
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            long dateLong = System.currentTimeMillis();
            Long resource_id = (Long) invDetails.get("$resource_id$");
            String remoteOffice = SoMUtil.getInstance().getRemoteOfficeName((Long) invDetails.get("$resource_id$"));
            TemplatesUtil templatesUtil = new TemplatesUtil();
            Long eventCode = InvAlertsConvertor.newInstance().getEventCode(alertType);
            String eventName = templatesUtil.getEventNameForEventCode(eventCode);
            Logger alertsLogger = Logger.getLogger("InvScopedAlertsLog");
            if (remoteOffice != null) {
                invDetails.put("$remote_office$", remoteOffice);
            }
            invDetails.put("$detection_time$", DateTime.longdateToString(dateLong, dateFormat));
            new AlertMailGeneratorUtil(logger);
            if ((alertType == InvAlertConstants.HARDWARE_ADDED) || (alertType == InvAlertConstants.HARDWARE_REMOVED)) {
                Object hwTypeObj = invDetails.get("$hw_type$");
                // A non-numeric hardware type throws here and aborts the whole alert through the
                // outer catch, although this value only feeds a log line.
                int hwType = hwTypeObj == null ? 0 : Integer.parseInt(hwTypeObj.toString());
                if (hwType != 0) {
                    SyMLogger.info(logger, sourceClass, "sendMail", "Going to send a mail to for hardware type" + hwType);

                }
            }
            // This compares against a boxed Boolean true, so a String "true" in this key selects
            // the technician flow below.
            if (invDetails.containsKey("$isNewFlowEnabled$")
                    && invDetails.get("$isNewFlowEnabled$").equals(true)) {
                InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
                ArrayList alertedEmailIDs = new ArrayList();
                ArrayList alertedPhoneNOs = new ArrayList();
                Long targetID = (Long) invDetails.get("$target_id$");
                Hashtable targetDetails = invScopedAlertsUtil.getTargetDetailsForAlert(targetID, null);				
                // Scope type 1 is labelled as a remote office and anything else as a custom group.
                // The label is used only in log lines. A missing scopeType fails on unboxing.
                String targetType = (((Long) targetDetails.get("scopeType")) == 1) ? "Remote Office - " : "Custom Group - "; 
                if (alertSentEmailID.get(eventCode) != null) {
                    alertedEmailIDs = (ArrayList) alertSentEmailID.get(eventCode);
                }
                if (alertSentPhoneNO.get(eventCode) != null) {
                    alertedPhoneNOs = (ArrayList) alertSentPhoneNO.get(eventCode);
                }
                ArrayList emailIDsForTarget = getTechnicianEmailAddressForTarget(targetID, alertType);
                ArrayList phoneNOForTarget = getTechnicianPhoneNOForTarget(targetID, alertType);
                // Recipients already recorded for this event code are dropped, so each address
                // gets this event at most once per handler instance.
                if (!alertedEmailIDs.isEmpty()) {
                    emailIDsForTarget.removeAll(alertedEmailIDs);
                }
                if (!emailIDsForTarget.isEmpty()) {
                    String key = "$recipientDetails_" + templatesUtil.getMediumIdByName("EMAIL").toString() + "$";
                    invDetails.put(key, emailIDsForTarget.toString().replaceAll("[ \\[\\]]", ""));
                }
                if (!alertedPhoneNOs.isEmpty()) {
                    phoneNOForTarget.removeAll(alertedPhoneNOs);
                }
                if (!phoneNOForTarget.isEmpty()) {
                    String key = "$recipientDetails_" + templatesUtil.getMediumIdByName("SMS").toString() + "$";
                    invDetails.put(key, phoneNOForTarget.toString().replaceAll("[ \\[\\]]", ""));
                }
                // This check also writes the sent status for alert types 66 and 67, so the row is
                // marked sent before anything is queued. A failure after this point leaves the
                // alert recorded as sent.
                if (isAlertNotSentAlreadyForTarget(invDetails, alertType)) {
                    if (SolutionUtil.getInstance().isInvHTRIntegrationMode()) {
                        //creates an incident only if none was sent yet for this alert type
                        if (!sdpAlertsSentList.contains(alertType)) {
                            sendTechnicianMailForTarget(alertType, module, (Long) invDetails.get("$customer_id$"), (Long) invDetails.get("$target_id$"), invDetails, Boolean.TRUE);
                            if (!sdpAlertList.contains(alertType)) {
                                sdpAlertList.add(alertType);
                            }
                        }
                    }
                    // Nothing is queued when every recipient was filtered out. The disk-space sent
                    // status stays marked sent anyway.
                    if (!emailIDsForTarget.isEmpty() || !phoneNOForTarget.isEmpty()) {
                        addToAlertsQueue(alertType, invDetails);
                        alertsLogger.log(Level.INFO, targetType + targetDetails.get("targetDisplayName") + " - RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " HAS BEEN ADDED TO MAIL QUEUE ");
                        if (!emailIDsForTarget.isEmpty()) {
                            // Records event codes, not alert types, for the media that actually
                            // had recipients.
                            if (!alertsSentListForEmail.contains(eventCode)) {
                                alertsSentListForEmail.add(eventCode);
                            }
                        }
                        if (!phoneNOForTarget.isEmpty()) {
                            if (!alertsSentListForPhoneNO.contains(eventCode)) {
                                alertsSentListForPhoneNO.add(eventCode);
                            }
                        }
                    }
                } else {
                    alertsLogger.log(Level.INFO, targetType + targetDetails.get("targetDisplayName") + " - RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " WILL NOT BE TRIGGERED as this was already generated for the same resourceID ");
                }
            } else {
                // Same check-and-set as the target flow. For types 66 and 67 the first call per
                // customer, technician, resource and drive returns true, and later calls return
                // false.
                if (isAlertNotSentAlready((Long) invDetails.get("$resource_id$"), (Long) invDetails.get("$tech_id$"), (Long) invDetails.get("$customer_id$"), alertType, invDetails.get("$partition_label$"))) {
                    if (SolutionUtil.getInstance().isInvHTRIntegrationMode()) {
                        sendTechnicianMail(alertType, module, (Long) invDetails.get("$customer_id$"), (Long) invDetails.get("$tech_id$"), invDetails, Boolean.TRUE);
                    }
                    ArrayList emailIds = getTechnicianEmailAddress((Long) invDetails.get("$tech_id$"), (Long) invDetails.get("$customer_id$"), alertType);
                    ArrayList alertedEmailIDs = (ArrayList) alertSentEmailID.get(InvAlertsConvertor.newInstance().getEventCode(alertType));
                    // The alert is queued when nothing is recorded for the event code or none of
                    // the technician's addresses is in the record.
                    if ((alertedEmailIDs == null) || (!isEmailSentPreviously(emailIds, alertedEmailIDs))) {
                        addToAlertsQueue(alertType, invDetails);
                        alertsLogger.log(Level.INFO, "RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " HAS BEEN ADDED TO MAIL QUEUE ");
                    }
                }
            }
                 
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-sendInventoryAlert", ex);

        }
    }

    /**
     * Only alert types 66 and 67 are deduplicated here. Every other type returns true and nothing
     * is stored. For those two types a missing row is inserted with the flag already true. A false
     * flag is flipped to true and reported as not sent. A true flag is reported as already sent.
     */
    private boolean isAlertNotSentAlready(Long resourceID, Long techID, Long customerID, Long alertType, Object logicalDrive) throws DataAccessException {
        if (alertType.longValue() == 66L || alertType.longValue() == 67L) {
            Criteria criteria = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "TECH_ID"), techID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), alertType, 0));
            // With no partition label the drive criterion is left out, so rows for any drive
            // match. A new row is stored with drive name "All".
            if (logicalDrive != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "DRIVE_NAME"), String.valueOf(logicalDrive), 0, false));
            }
            DataObject dataObject = DataAccess.get("InvDiskSpaceAlertSentStatus", criteria);
            if (!dataObject.isEmpty()) {
                // Only the first matching row's flag decides the result. The update below reuses
                // the same criteria, so it flips every matching row.
                Row row = dataObject.getRow("InvDiskSpaceAlertSentStatus");
                boolean alertStatus = (Boolean) row.get("IS_EMAIL_ALERT_SENT");
                if (!alertStatus) {
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", true);
                    updateQuery.setCriteria(criteria);
                    DataAccess.update(updateQuery);
                }
                return !alertStatus;
            } else {
                Row row = new Row("InvDiskSpaceAlertSentStatus");
                row.set("CUSTOMER_ID", customerID);
                row.set("ALERT_TYPE_ID", alertType);
                row.set("TECH_ID", techID);
                row.set("RESOURCE_ID", resourceID);
                row.set("DRIVE_NAME", logicalDrive == null ? "All" : String.valueOf(logicalDrive));
                row.set("IS_EMAIL_ALERT_SENT", true);
                dataObject.addRow(row);
                DataAccess.update(dataObject);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Target variant of the check-and-set: the key is the target instead of the technician. The
     * acting user of the target is recorded as CREATED_BY or MODIFIED_BY.
     */
    private boolean isAlertNotSentAlreadyForTarget(Properties invDetails, Long alertType) throws DataAccessException {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        Long resourceID = (Long) invDetails.get("$resource_id$");
        Long customerID = (Long) invDetails.get("$customer_id$");
        Object logicalDrive = invDetails.get("$partition_label$");
        Long targetID = (Long) invDetails.get("$target_id$");
        Long userID = templatesUtil.getUserIDForTarget(targetID);
        if (alertType.longValue() == 66L || alertType.longValue() == 67L) {
            Criteria criteria = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "TARGET_ID"), targetID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), alertType, 0));
            if (logicalDrive != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "DRIVE_NAME"), String.valueOf(logicalDrive), 0, false));
            }
            DataObject dataObject = DataAccess.get("InvTargetDiskSpaceAlertSentStatus", criteria);
            if (!dataObject.isEmpty()) {
                // Unlike the technician variant, only this first row is flipped when several rows
                // match.
                Row row = dataObject.getFirstRow("InvTargetDiskSpaceAlertSentStatus");
                boolean alertStatus = (Boolean) row.get("IS_EMAIL_ALERT_SENT");
                if (!alertStatus) {
                    row.set("IS_EMAIL_ALERT_SENT", true);
                    row.set("MODIFIED_BY", userID);
                    dataObject.updateRow(row);
                    DataAccess.update(dataObject);
                }
                return !alertStatus;
            } else {
                Row row = new Row("InvTargetDiskSpaceAlertSentStatus");
                row.set("TARGET_ID", targetID);
                row.set("CUSTOMER_ID", customerID);
                row.set("ALERT_TYPE_ID", alertType);
                row.set("CREATED_BY", userID);
                row.set("RESOURCE_ID", resourceID);
                row.set("DRIVE_NAME", logicalDrive == null ? "All" : String.valueOf(logicalDrive));
                row.set("IS_EMAIL_ALERT_SENT", true);
                dataObject.addRow(row);
                DataAccess.update(dataObject);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns true as soon as any address matches. Entries are compared as strings, so the
     * recorded list must hold String values. An empty emailIds gives false.
     */
    private boolean isEmailSentPreviously(ArrayList emailIds, ArrayList alertedEmailIDs) {
        for (Object email : emailIds) {
            if (alertedEmailIDs.contains(String.valueOf(email))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both IDs go through String.valueOf, so a Long or a numeric string works. A missing value
     * becomes "null" and throws NumberFormatException.
     */
    private void addToAlertsQueue(Long alertType, Properties invDetails) throws SyMException {
        Long eventCode = InvAlertsConvertor.newInstance().getEventCode(alertType);
        Long customerID = Long.valueOf(String.valueOf(invDetails.get("$customer_id$")));
        Long loginID = Long.valueOf(String.valueOf(invDetails.get("$tech_id$")));
        // $tech_id$ holds a login ID. The alert is raised for the user ID mapped from it.
        Long techID = DMUserHandler.getUserID(loginID);
        AlertDetails alertDetails = new AlertDetails(eventCode, customerID, techID, SolutionUtil.getInstance().isInvHTRIntegrationMode());
        alertDetails.alertProps = InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType, invDetails);
        AlertsAPIFactory.getAlertsQueueHandler().addToAlertsQueue(alertDetails);
    }

    public void logHWAdded(Properties invDetails) {
        try {
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            long dateLong = System.currentTimeMillis();
            String remoteOffice = SoMUtil.getInstance().getRemoteOfficeName((Long) invDetails.get("$resource_id$"));
            if (remoteOffice != null) {
                invDetails.put("$remote_office$", remoteOffice);
            }
            invDetails.put("$detection_time$", DateTime.longdateToString(dateLong, dateFormat));

            Object hwTypeObj = invDetails.get("$hw_type$");
            int hwType = hwTypeObj == null ? 0 : Integer.parseInt(hwTypeObj.toString());

            Object driverDate = null;
            Object deviceId = null;
            Object locationInf = null;
            Object locationPath = null;
            Object hwId = null;
            Object hWName = null;

            // Comma-separated component IDs with no spaces. "12,34" gives two lookups, but "12,
            // 34" throws on " 34". That aborts the remaining components.
            String[] componentIDS = invDetails.get("$componentId$").toString().split(",");
            for (String componentID : componentIDS) {
                Properties additionalDetails = this.getAdditionalHWDetails(Long.parseLong(componentID), hwType);
                driverDate = additionalDetails.get("DRIVER_INF_DATE");
                deviceId = additionalDetails.get("DEVICE_ID");
                locationInf = additionalDetails.get("LOCATION_INFORMATION");
                locationPath = additionalDetails.get("LOCATION_PATH");
                hwId = additionalDetails.get("HARDWARE_ID");
                hWName = additionalDetails.get("INVHW_HW_NAME");

                // Only the first component sets the hardware name, unless the caller already
                // supplied one.
                if (!invDetails.containsKey("$hardware_name$")) {
                    invDetails.setProperty("$hardware_name$", hWName == null ? "--" : hWName.toString());
                }

                Properties props = new Properties();
                props.put("state", "Added");
                props.put("hwName", hWName == null ? "--" : hWName.toString());
                props.put("comp", invDetails.get("$computer_name$").toString());
                props.put("domain", invDetails.get("$domain_name$").toString());
                props.put("hwType", invDetails.get("$hardware_type$"));
                props.put("deviceId", deviceId == null ? "--" : deviceId.toString());
                // For hardware types 5, 8 and 15 the stored driver date is a raw timestamp and is
                // formatted. Type 37 passes the stored value through unchanged.
                if (hwType == 5
                        || hwType == 8
                        || hwType == 15) {
                    props.put("driverInf", this.getDriverInfDate(driverDate == null ? "0" : driverDate.toString()));
                    props.put("hwId", hwId == null ? "--" : hwId.toString());
                    props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                    props.put("locPath", locationPath == null ? "--" : locationPath.toString());
                } else if (hwType == 37) {
                    props.put("driverInf", driverDate == null ? "--" : driverDate.toString());
                    props.put("hwId", hwId == null ? "--" : hwId.toString());
                    props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                    props.put("locPath", "--");
                } else {
                    props.put("driverInf", "--");
                    props.put("hwId", "--");
                    props.put("locInf", "--");
                    props.put("locPath", "--");
                }
                if (props != null) {
                    this.doMailAccessLogEntries(props);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-sendInventoryAlert", ex);
        }
    }

    /**
     * Returns "" when the lookup throws.
     */
    public String getAlertLevel(int alertType) {
        String alertLevel = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DCAlertType"));
            Column alertCol = Column.getColumn(null, "*");
            query.addSelectColumn(alertCol);
            Criteria criteria = new Criteria(Column.getColumn("DCAlertType", "ALERT_TYPE_ID"), alertType, 0);

            DataObject dataObject = SyMUtil.getPersistence().get("DCAlertType", criteria);

            if (dataObject != null) {
                alertLevel = (String) dataObject.getValue("DCAlertType", "ALERT_LEVEL", criteria);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-getAlertLevel", ex);
        }
        return alertLevel;
    }
    
    /**
     * Only types 0, 1 and 2 have names. Any other value returns "".
     */
    public String getSoftwareAlertTypeName(int softwareType) {
        String swALertTypeName = "";
        try {
            switch(softwareType) {
                case 0: swALertTypeName = "UNIDENTIFIED";
                        break; 
                case 1: swALertTypeName = "COMMERCIAL";
                        break;
                case 2: swALertTypeName = "NON COMMERCIAL";
                        break;
            }            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-getSoftwareAlertTypeName", ex);
        }
        return swALertTypeName;
    }

    public String getNotNullValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * "0" means no driver date. A null argument throws, and non-digit text fails in the Long
     * conversion.
     */
    public static String getDriverInfDate(String driverInfDate) {
        if (driverInfDate.equalsIgnoreCase("0")) {
            return "--";
        }
        // pad to a 13-digit millisecond timestamp
        if (driverInfDate.length() != 13) {
            // Right-padding turns a 10-digit seconds value such as "1234567890" into
            // "1234567890000" milliseconds. Values longer than 13 digits are left as they are.
            while (driverInfDate.length() < 13) {
                driverInfDate += "0";
            }
        }
        driverInfDate = InvUtil.getDate(new Long(driverInfDate), "MMM dd, yyyy");
        return driverInfDate;
    }
}
