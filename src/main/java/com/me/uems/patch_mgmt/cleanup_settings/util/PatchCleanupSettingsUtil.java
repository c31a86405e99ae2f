/*
 * Reads and writes the patch store cleanup settings held in the PatchStoreCleanupSettings table,
 * along with the mail and push-notification recipients tied to them. getPatchCleanupSettings turns
 * the first settings row into string Properties for display. When space-exceed notification is
 * off, it falls back to the download-failure alert settings, read through
 * getNotifyDownloadFailureSchedule and getAlertEmailAddress. addOrUpdateCleanupSettings writes a
 * CleanupSettings model into that same row, logs an event and then regenerates the cleanup XML,
 * leaving transactions to its caller. stopSendingCleanupMails clears SEND_MAIL on the EMailAddr
 * rows of the PatchStoreCleanup module.
 */
package com.me.uems.patch_mgmt.cleanup_settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.model.CleanupSettings;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchCleanupSettingsUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * actionLogger records successful settings changes, while logger records failures.
	 */
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    
	/**
	 * Returns empty Properties when no settings row exists; any exception is logged at WARNING and
	 * whatever keys were set before it are returned.
	 */
	public static Properties getPatchCleanupSettings() {
		Properties cleanupSettings =  new Properties();
        try {
            // Any row whose CLEANUP_ID is not 0 matches; getRow below reads only the first one.
            Criteria criteria = new Criteria(Column.getColumn("PatchStoreCleanupSettings", "CLEANUP_ID"), 0L, QueryConstants.NOT_EQUAL);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("PatchStoreCleanupSettings", criteria);
            if (!dataObject.isEmpty()) {
                Row cleanupRow = dataObject.getRow("PatchStoreCleanupSettings");
                // Both casts unbox before any property is set, so a null in either column makes
                // the catch return the Properties empty.
                int notitySpace = (Integer) cleanupRow.get("MAX_SPACE_LIMIT");
                boolean notitySpaceStatus = (Boolean) cleanupRow.get("NOTIFY_IF_SPACE_EXCEED");
                cleanupSettings.setProperty("NOTIFY_IF_SPACE_EXCEED", String.valueOf(notitySpaceStatus));
                // A stored -1 marks an unset limit, so -1 is reported as "30", while a stored 50
                // is reported as "50".
                if (notitySpace == -1) {
                    cleanupSettings.setProperty("MAX_SPACE_LIMIT", "30"); // 30 is to show the default value
                } else {
                    cleanupSettings.setProperty("MAX_SPACE_LIMIT", String.valueOf(notitySpace));
                }
                if (notitySpaceStatus) { // Getting mail and user name for already set push notification.
                    String mailAddr = EMailAddressHandler.getInstance().getEMailAddress("PatchStoreCleanup");
                    String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("PatchStoreCleanup_PushNotification");
                    if (mailAddr != null && !mailAddr.isEmpty()) {
                        StringBuilder sb = new StringBuilder(mailAddr);
                        // A stored value of n characters becomes its first n-1 characters.
                        sb.deleteCharAt(sb.length() - 1);// drop the trailing delimiter
                        cleanupSettings.setProperty("EMAIL_ADDR", sb.toString());
                    } else {
                        cleanupSettings.setProperty("EMAIL_ADDR", "");
                    }
                    cleanupSettings.setProperty("PUSH_NOTIFY_USERS", (pushNotifyUsers == null) ? "" : pushNotifyUsers);
                } else if(getNotifyDownloadFailureSchedule()) {//Access the download Failure email address if space limit exceed notification is unchecked by user.
                    String mailAddr = getAlertEmailAddress();
                    // Unlike the branch above, no character is dropped here; if
                    // getAlertEmailAddress returns null the StringBuilder constructor throws and
                    // the catch returns the properties without EMAIL_ADDR or the cleanup flags.
                    StringBuilder sb = new StringBuilder(mailAddr);
                    cleanupSettings.setProperty("EMAIL_ADDR", sb.toString());
                    String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("PatchStoreCleanup_PushNotification");//No I18N
                    cleanupSettings.setProperty("PUSH_NOTIFY_USERS", (pushNotifyUsers == null) ? "" : pushNotifyUsers);//No I18N
                } else {
                    cleanupSettings.setProperty("EMAIL_ADDR", "");
                }
                // String.valueOf on the column object yields "null" for a null column value rather
                // than throwing.
                cleanupSettings.setProperty("SUPERSEDE_CLEANUP", String.valueOf(cleanupRow.get("SUPERSEDE_CLEANUP")));
                cleanupSettings.setProperty("DELETE_NOT_REQUIRED_PATCHES", String.valueOf(cleanupRow.get("DELETE_NOT_REQUIRED_PATCHES")));
                cleanupSettings.setProperty("DELETE_PATCHES_BY_PERIOD", String.valueOf(cleanupRow.get("DELETE_PATCHES_BY_PERIOD")));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception : "+ex);
        }
		return cleanupSettings;
	}
    
	/**
	 * The update clears SEND_MAIL on every EMailAddr row whose MODULE matches PatchStoreCleanup;
	 * with no matching rows, the update call gets an empty DataObject.
	 */
	public static void stopSendingCleanupMails() throws DCAPIException{
        try {
            Column col = Column.getColumn("EMailAddr", "MODULE");
            Criteria crit = new Criteria(col, "PatchStoreCleanup", QueryConstants.EQUAL, false);
            SelectQuery query = new SelectQueryImpl(Table.getTable("EMailAddr"));
            query.addSelectColumn(Column.getColumn("EMailAddr", "EMAIL_ADDR_ID"));
            query.addSelectColumn(Column.getColumn("EMailAddr", "SEND_MAIL"));
            query.setCriteria(crit);
            DataObject mailDObj = SyMUtil.getPersistence().get(query);
            Iterator iter = mailDObj.getRows("EMailAddr");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                row.set("SEND_MAIL", Boolean.FALSE);
            }
            // All changed rows are written in one update call.
            SyMUtil.getPersistence().update(mailDObj);
        } catch (Exception ex) {
            // Any failure is logged at INFO and rethrown as a DCAPIException with INTERNAL_ERROR.
            logger.log(Level.INFO,"stopSendingCleanupMails method throws Exception ::"+ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
	/**
	 * Caller must take care of transactions.
	 * Updates PatchStoreCleanupSettings table.
	*/
	public static boolean addOrUpdateCleanupSettings(CleanupSettings cleanupSettings) throws DCAPIException {
        // Returns true on every path that does not throw; any exception, including one from the
        // XML generation, is logged and rethrown as INTERNAL_ERROR.
        try {
            Criteria criteria = new Criteria(Column.getColumn("PatchStoreCleanupSettings", "CLEANUP_ID"), 0L, QueryConstants.NOT_EQUAL);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("PatchStoreCleanupSettings", criteria);
            String owner = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            int cleanupCri = cleanupSettings.getDeleteByPeriod();// -1 falls back to a period of 6.
            // A requested period of 12 is stored as 12, while -1 is stored as 6.
            if(cleanupCri == -1) {
                cleanupCri = 6;
            }
            // A null row means nothing was fetched, so a new row is built; the isEmpty check below
            // then adds it instead of updating.
            Row cleanupRow = dataObject.getRow("PatchStoreCleanupSettings");
            if (cleanupRow == null) {
                cleanupRow = new Row("PatchStoreCleanupSettings");

            }
            Boolean notifySpaceExcede = cleanupSettings.getNotifySpaceExcede();
            Integer maxSpaceLimit = cleanupSettings.getMaxSpaceLimit();
            // A null flag or limit leaves the column as it was on an existing row, and unset on a
            // new one.
            if (notifySpaceExcede != null) {
                cleanupRow.set("NOTIFY_IF_SPACE_EXCEED", notifySpaceExcede);
            }
            if (maxSpaceLimit != null) {
                cleanupRow.set("MAX_SPACE_LIMIT", maxSpaceLimit);
            }
            // These three columns are overwritten on every call, whatever the earlier values were.
            cleanupRow.set("SUPERSEDE_CLEANUP", cleanupSettings.isSupersedeCleanup());
            cleanupRow.set("DELETE_NOT_REQUIRED_PATCHES", cleanupSettings.isDeleteNotRequired());
            cleanupRow.set("DELETE_PATCHES_BY_PERIOD", cleanupCri);

            if (!dataObject.isEmpty()) {
                dataObject.updateRow(cleanupRow);
                persistence.update(dataObject);
                actionLogger.log(Level.INFO, "PatchStoreCleanupSettings values are Update");
                // Event 123 carries the UPDATED message here and the CONFIGURED message for a
                // first insert, both tagged with the current login name and customer id.
                DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.patch.common.PATCH_CLEANUP_UPDATED", "--", false, CustomerInfoUtil.getInstance().getCustomerId());
            } else {
                dataObject.addRow(cleanupRow);
                persistence.add(dataObject);
                actionLogger.log(Level.INFO,"PatchStoreCleanupSettings values are Added");
                DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.patch.common.PATCH_CLEANUP_CONFIGURED", "--", false, CustomerInfoUtil.getInstance().getCustomerId());
            }
            // Uses the raw model getters, so a null flag or limit is logged as "null", while the
            // period shows the resolved value, for example 6 for -1.
            String logPrintDetails = "NOTIFY_IF_SPACE_EXCEED :: " + cleanupSettings.getNotifySpaceExcede() + ", MAX_SPACE_LIMIT :: " + cleanupSettings.getMaxSpaceLimit() + ", SUPERSEDE_CLEANUP :: " + cleanupSettings.isSupersedeCleanup() + ", DELETE_NOT_REQUIRED_PATCHES :: " + cleanupSettings.isDeleteNotRequired() + ", DELETE_PATCHES_BY_PERIOD :: " + cleanupCri;
            actionLogger.log(Level.INFO, logPrintDetails);
            // Runs only after the row is written; if it throws, the row write stays and must be
            // rolled back by the caller's transaction.
            new PatchStoreCleanupXmlGenerator().generateXML();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception : "+ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return Boolean.TRUE;
	}
        
    /**
     * For checking the notify email status.
     */
    public static boolean getNotifyDownloadFailureSchedule() throws Exception {  
	// Defaults to false when DownloadSettings has no rows; a null NOTIFY_ENABLE makes the unboxing
	// on return throw.
	Boolean failedNotify = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "*"));
        // No criteria, so every DownloadSettings row is fetched and getFirstValue reads the first.
        query.setCriteria(null);
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
             failedNotify = (Boolean) dataObject.getFirstValue("DownloadSettings", "NOTIFY_ENABLE");
        } 
        return failedNotify;
    }
     /**
     * For getting the download failure alert mail id.
     */
    public static String getAlertEmailAddress() throws Exception {
        // Stays null when DownloadSettings has no rows, so callers must handle a null result.
        String email = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "SETTINGS_ID"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "EMAIL_ADDR"));
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            email = (String) dataObject.getFirstValue("DownloadSettings", "EMAIL_ADDR");
        }
        return email;
    }
}
