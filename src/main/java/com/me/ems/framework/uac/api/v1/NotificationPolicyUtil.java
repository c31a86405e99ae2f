/*
 * Reads the notification policy together with its mail and mobile recipients in one DataObject
 * built from left joins, then adds or removes recipient rows in that object before writing it back
 * with a single update. Both changing methods start from getNotificationPolicyDO and link new rows
 * to the NOTIFICATION_ID of the first UserNotificationPolicy row. Failures are logged and turned
 * into a null DataObject or a false return rather than thrown.
 */
package com.me.ems.framework.uac.api.v1;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationPolicyUtil {

	/**
	 * An instance field, so each NotificationPolicyUtil object obtains the named logger when it is
	 * created.
	 */
	Logger logger = Logger.getLogger("UserManagementLogger");

    /**To Fetch and return UserNotificationPolicy Details
     * @return DataObject of UserNotificationPolicy Details
     */
    public DataObject getNotificationPolicyDO() {
        // Stays null when the query throws, so callers must handle a null result.
        DataObject notifyDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("UserNotificationPolicy"));
            // Left joins keep the policy row even when no notification, mail or mobile rows exist.
            // The mail and mobile tables are both joined through UserNotification.
            selectQuery.addJoin(new Join(
                    "UserNotificationPolicy", "UserNotification", new String[]{"NOTIFICATION_ID"},
                    new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(
                    "UserNotification", "UserNotificationMail", new String[]{"NOTIFICATION_ID"},
                    new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(
                    "UserNotification", "UserNotificationMobile", new String[]{"NOTIFICATION_ID"},
                    new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
            // A null table name with "*" selects the columns of every joined table, so the result
            // holds rows of all four tables.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            notifyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, "Exception occurred in getNotificationPolicyDO", ex);
        }
        return notifyDO;
    }

    /**To add Mail ID and UserID if not already present, into the policy
     * @param mailID
     * @param userID
     * @return True/False based upon update success/failure
     */
    public boolean addNotificationPolicyMailAndUserID(String mailID, long userID) {
        try {
            DataObject notifyDO = getNotificationPolicyDO();
            // If no policy row is loaded, notifyPolicyID stays null and any new recipient rows are
            // created with a null NOTIFICATION_ID. A null notifyDO throws here, is caught below
            // and returns false.
            Row notifyPolicyRow = notifyDO.getRow("UserNotificationPolicy");
            Long notifyPolicyID = null;
            if (notifyPolicyRow != null) {
                notifyPolicyID = (Long) notifyPolicyRow.get("NOTIFICATION_ID");
            }
            // The duplicate check searches only the rows already loaded, by exact email. A null
            // mailID adds no mail row, and a userID of zero or less adds no mobile row.
            if (mailID != null && notifyDO.getRow("UserNotificationMail", new Criteria(Column.getColumn("UserNotificationMail", "EMAIL_ADDRESS"), mailID, QueryConstants.EQUAL)) == null) {
                Row notifyMailsRow = new Row("UserNotificationMail");
                notifyMailsRow.set("NOTIFICATION_ID", notifyPolicyID);
                notifyMailsRow.set("EMAIL_ADDRESS", mailID);
                notifyDO.addRow(notifyMailsRow);
            }
            if (userID > 0 && notifyDO.getRow("UserNotificationMobile", new Criteria(Column.getColumn("UserNotificationMobile", "USER_ID"), userID, QueryConstants.EQUAL)) == null) {
                Row notifyMobileRow = new Row("UserNotificationMobile");
                notifyMobileRow.set("NOTIFICATION_ID", notifyPolicyID);
                notifyMobileRow.set("USER_ID", userID);
                notifyDO.addRow(notifyMobileRow);
            }
            // Update runs even when nothing was added, and true is returned in that case as well.
            SyMUtil.getPersistence().update(notifyDO);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in addNotificationPolicyMailAndUserID", ex);
        }
        return false;
    }

    /**
     * To update the notification mail and user list when role and user is added and deleted.
     * @param mailID
     * @param userID
     * @param isDelete
     * @return true/false
     */
    public boolean updateNotificationListOnRoleChange(String mailID, long userID, Boolean isDelete){

        try {
            DataObject notifyDO = getNotificationPolicyDO();
            Row notifyPolicyRow = notifyDO.getRow("UserNotificationPolicy");
            Long notifyPolicyID = null;
            if (notifyPolicyRow != null) {
                notifyPolicyID = (Long) notifyPolicyRow.get("NOTIFICATION_ID");
            }
            
            // Unlike addNotificationPolicyMailAndUserID, mailID and userID are not checked here. A
            // null isDelete throws when it is unboxed below and ends in a false return.
            Row notifyMailsRow = notifyDO.getRow("UserNotificationMail", new Criteria(Column.getColumn("UserNotificationMail", "EMAIL_ADDRESS"), mailID, QueryConstants.EQUAL));
            // Deleting only a row that exists and adding only a missing row makes repeated calls
            // with the same arguments leave the same end state.
            if(isDelete){
                if(notifyMailsRow != null){
                    notifyDO.deleteRow(notifyMailsRow);
                }
            } else if(notifyMailsRow == null){
                Row notifyMailsRowNew = new Row("UserNotificationMail");
                notifyMailsRowNew.set("NOTIFICATION_ID", notifyPolicyID);
                notifyMailsRowNew.set("EMAIL_ADDRESS", mailID);
                notifyDO.addRow(notifyMailsRowNew);
            }

            Row notifyMobileRow = notifyDO.getRow("UserNotificationMobile", new Criteria(Column.getColumn("UserNotificationMobile", "USER_ID"), userID, QueryConstants.EQUAL));
            if(isDelete){
                if(notifyMobileRow != null){
                    notifyDO.deleteRow(notifyMobileRow);
                }
            } else if(notifyMobileRow == null){
                Row notifyMobileRowNew = new Row("UserNotificationMobile");
                notifyMobileRowNew.set("NOTIFICATION_ID", notifyPolicyID);
                notifyMobileRowNew.set("USER_ID", userID);
                notifyDO.addRow(notifyMobileRowNew);
            }
            
            // One update persists the mail and mobile changes together, and the changed rows in
            // notifyDO determine what is written.
            SyMUtil.getPersistence().update(notifyDO);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in updateNotificationListOnRoleChange", ex);
        }
        return false;
    
    }
	
}
