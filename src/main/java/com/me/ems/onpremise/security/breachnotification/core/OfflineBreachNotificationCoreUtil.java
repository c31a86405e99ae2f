/*
 * Stores and reads the offline notification mail addresses in the OfflineBreachNotification table,
 * reading and writing only its first row. The addresses are kept as one comma-joined EMAIL_ID with
 * a LAST_UPDATED_TIME. Readers derive a status: 0 for no row or empty addresses, 1 when addresses
 * exist but AdvisoryManager.getReviewStatus is false for the update time, and 2 when it is true.
 * Writes replace the addresses, refresh the time and log an event chosen from the status seen just
 * before the write.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OfflineBreachNotificationCoreUtil {
    public static Logger logger = Logger.getLogger("SecurityLogger");
    /**
     * Lazily created shared instance; the class keeps no state of its own, and every call reads or
     * writes the database.
     */
    public static OfflineBreachNotificationCoreUtil instance = null;

    public static OfflineBreachNotificationCoreUtil getInstance() {
        if (instance == null) {
            instance = new OfflineBreachNotificationCoreUtil();
        }
        return instance;
    }
    /**
     * Joins the list into one comma-separated value, e.g. [a@x, b@y] becomes a@x,b@y; an empty
     * list stores an empty string, which the status readers count as 0. Elements must be strings
     * or other char sequences for the join.
     */
    public void updateOfflineNotifyMailIdsDetails(ArrayList emailAddressList) throws APIException {
        try {
            String emailAddress = String.join(",", emailAddressList);
           updateOfflineMailServiceDB(emailAddress);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured in updateOfflineNotifyMailIdsDetails()", exp);
            throw new APIException("GENERIC0005", exp.getMessage());
        }
    }
    /**
     * Returns an empty string when the table has no row, otherwise the stored value, which can
     * itself be null; failures are logged and rethrown unchanged.
     */
    public String getOfflineAdvisoryMailIds() throws Exception {
        String csoEmailIDs = "";
        try {
            DataObject DO = SyMUtil.getPersistence().get("OfflineBreachNotification", (Criteria)null);
            if (!DO.isEmpty()) {
                Row row = DO.getRow("OfflineBreachNotification");
                csoEmailIDs = (String)row.get("EMAIL_ID");
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception Occured While getting CSO mail IDs : ", exception);
            throw exception;
        }
        return csoEmailIDs;
    }

    public Map getOfflineBreachNotifyInfo() throws APIException {
        try {
            Map offlineMailInfo = new HashMap();
            DataObject DO = SyMUtil.getPersistence().get("OfflineBreachNotification", (Criteria)null);
            if (!DO.isEmpty()) {
                Row row = DO.getRow("OfflineBreachNotification");
                String emailID = (String)row.get("EMAIL_ID");
                if (emailID != null && emailID.length() != 0) {
                    String[] emailArray = emailID.split(",");
                    // On a probe instance the address list is left out of the map, but the status
                    // is still reported.
                    if (!SyMUtil.isProbeInstance()) {
                        offlineMailInfo.put("emailAddress", emailArray);
                    }
                    // Unboxing requires LAST_UPDATED_TIME to be set on a row that has addresses;
                    // otherwise the exception is wrapped below.
                    long lastUserUpdateTime = (Long)row.get("LAST_UPDATED_TIME");
                    if (AdvisoryManager.getReviewStatus(lastUserUpdateTime)) {
                        offlineMailInfo.put("securityAdvisoryStatus", 2);
                    } else {
                        offlineMailInfo.put("securityAdvisoryStatus", 1);
                    }
                } else {
                    offlineMailInfo.put("securityAdvisoryStatus", 0);
                }
            } else {
                offlineMailInfo.put("securityAdvisoryStatus", 0);
            }
            return offlineMailInfo;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching OfflineBreachNotifcation details", exp);
            throw new APIException("GENERIC0005", exp.getMessage());
        }
    }
    /**
     * The returned object always has mailIDsProvided, which stays false unless at least one split
     * address exists; errors are logged and the partly filled object is returned.
     */
    public JSONObject getOfflineBreachNotifyMETrackInfo() throws APIException {
        JSONObject offlineAdvisoryMailInfo = new JSONObject();
        try {
            offlineAdvisoryMailInfo.put("mailIDsProvided", false);
            DataObject DO = SyMUtil.getPersistence().get("OfflineBreachNotification", (Criteria)null);
            if (!DO.isEmpty()) {
                Row row = DO.getRow("OfflineBreachNotification");
                String emailID = (String)row.get("EMAIL_ID");
                if (emailID != null && emailID.length() > 0) {
                    String[] emailArray = emailID.split(",");
                    // Needed because split drops trailing empty strings: a value that is just a
                    // comma splits to a zero-length array and reports no mail IDs, while a@x,b@y
                    // gives mailIDsCount 2.
                    if (emailArray.length > 0) {
                        offlineAdvisoryMailInfo.put("mailIDsProvided", true);
                        offlineAdvisoryMailInfo.put("mailIDsCount", emailArray.length);
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception Occurred while getting Offline Security Advisory METrack data", exp);
        }
        return offlineAdvisoryMailInfo;
    }

    /**
     * Same status rule as getOfflineBreachNotifyInfo, returned as a plain int; any exception
     * yields 0, the same as having no addresses.
     */
    public int getOfflineSecurityAdvisoryMailStatus() {
        try {
            DataObject DO = SyMUtil.getPersistence().get("OfflineBreachNotification", (Criteria)null);
            if (DO.isEmpty()) {
                return 0;
            }
            Row row = DO.getRow("OfflineBreachNotification");
            String emailID = (String)row.get("EMAIL_ID");
            if (emailID != null && emailID.length() != 0) {
                long lastUserUpdateTime = (Long)row.get("LAST_UPDATED_TIME");
                if (!AdvisoryManager.getReviewStatus(lastUserUpdateTime)) {
                    return 1;
                }
            } else {
                return 0;
            }
            return 2;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Security Advisory Mail Status", ex);
            return 0;
        }
    }
    
    /**
     * Maps the earlier status to an event ID: 0 to 11104, 2 to 11106 and any other value to 11105;
     * the remark method below follows the same branching.
     */
    private int getEventIDForOfflineAdvisoryMail(int offlineSecurityAdvisoryStatus) {
        if (offlineSecurityAdvisoryStatus == 0) {
            return 11104;
        } else {
            return offlineSecurityAdvisoryStatus == 2 ? 11106 : 11105;
        }
    }
    private String getEventRemarkForOfflineAdvisoryMail(int offlineSecurityAdvisoryStatus) {
        if (offlineSecurityAdvisoryStatus == 0) {
            return "dc.common.security.offline.sr.db.added";
        } else {
            return offlineSecurityAdvisoryStatus == 2 ? "dc.common.security.offline.sr.db.reviewed" : "dc.common.security.offline.sr.db.updated";
        }
    }
    public void updateOfflineMailServiceDB(String emailAddress) throws APIException {
        try {
            // Read before the write so the event describes the change: no earlier addresses gives
            // the added remark, a reviewed entry gives the reviewed remark, and anything else
            // gives updated.
            int offlineSecurityAdvisoryStatus = this.getOfflineSecurityAdvisoryMailStatus();
            DataObject DO = SyMUtil.getPersistence().get("OfflineBreachNotification", (Criteria)null);
            // A new row is inserted only when none exists; otherwise the existing first row is
            // overwritten.
            if (DO.isEmpty()) {
                Row row = new Row("OfflineBreachNotification");
                row.set("EMAIL_ID", emailAddress);
                // The new time is the value later passed to AdvisoryManager.getReviewStatus when
                // the status is read.
                row.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());
                DO.addRow(row);
                SyMUtil.getPersistence().add(DO);
            } else {
                Row row = DO.getRow("OfflineBreachNotification");
                row.set("EMAIL_ID", emailAddress);
                row.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());
                DO.updateRow(row);
                SyMUtil.getPersistence().update(DO);
            }
            int eventID = this.getEventIDForOfflineAdvisoryMail(offlineSecurityAdvisoryStatus);
            String eventRemark = this.getEventRemarkForOfflineAdvisoryMail(offlineSecurityAdvisoryStatus);
            // The event is added only after the persist call returns; a failure at any step is
            // logged and rethrown as APIException GENERIC0005 with the cause's message.
            DCEventLogUtil.getInstance().addEvent(eventID, AdvisoryManager.getUserName(), (HashMap)null, eventRemark, (Object)null, true);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception Occured while updating mail address to OFFLINEBREACHNOTIFICATION in updateOfflineMailServiceDB()", exp);
            throw new APIException("GENERIC0005", exp.getMessage());
        }

    }
}
