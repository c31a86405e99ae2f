/*
 * Reads and saves one login's security feed alert settings. Email addresses are kept as EMailAddr
 * rows linked to the login through EMailAddrToTechRel, and the mobile flag is kept as a
 * comma-joined list of user ids for the SecurityFeed module. The update method first rewrites the
 * push user list. It then compares the requested addresses with the stored ones in three queries,
 * deletes stored addresses the request left out, inserts the ones not yet stored and records an
 * event for what changed. Every update run writes a one-line summary, whether it succeeds or
 * fails.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.pushnotification.core.PushNotificationUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class SecurityFeedsAlertService {

    private Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private DCEventLogUtil dcEventLogUtil=DCEventLogUtil.getInstance();

    /**
     * Applies the settings in securityFeedMap for this login and user and returns a map holding
     * only status success. Any failure is rethrown as a DCAPIException instead of returning. The
     * three reads on EMailAddr must run before the delete, because they compare the request
     * against the rows as stored before any removal.
     */
    public HashMap updateSecurityFeedNotification(HashMap securityFeedMap, Long loginId, Long userId, Long customerId) throws Exception {
        HashMap updatedSecurityFeed = new HashMap();
        JSONObject logData = new JSONObject();
        // The user name is used both as the event owner and as the event argument in every event
        // logged below.
        String owner=DMUserHandler.getUserName(loginId);
        try {
            actionLogger.log(Level.INFO, "Updating Security Feeds Notification");
            // If emailId was sent as a single string, this cast throws ClassCastException, and the
            // catch block turns that into an INVALID_DATA error. A missing key gives null, which
            // fails at size() and ends in the internal error branch.
            ArrayList emailId = (ArrayList) securityFeedMap.get("emailId");
            ArrayList<String> allEmailIdsStrList = new ArrayList<>();
            for(int iter = 0; iter < emailId.size(); iter++) {
                allEmailIdsStrList.add((String) emailId.get(iter));
            }
            String [] allEmailIds = allEmailIdsStrList.toArray(new String[0]);
            // givenEmails is read later only to check whether the first requested entry is blank,
            // which is how a request turns email alerts off.
            String [] givenEmails = allEmailIds.clone();
            // A missing mobileNotification key makes the unboxing in the if below throw
            // NullPointerException, which ends as an internal error.
            Boolean mobileNotificationStatus = (Boolean) securityFeedMap.get("mobileNotification");

            //MobileNotification
            PushNotificationUtil pushNotificationUtil = new PushNotificationUtil();
            List<Long> existingUsers = pushNotificationUtil.getPushNotifyUsersByModuleName("SecurityFeed");
            // When enabling, an empty list gets just this user, and a list without the user is
            // deleted and rewritten with the user appended. If the user is already listed nothing
            // is written, but the enable event is still logged.
            if (mobileNotificationStatus) {
                if (existingUsers.isEmpty()) {
                    pushNotificationUtil.addPushNotifyUsersByModuleName(userId.toString(), "SecurityFeed");
                } else if (!existingUsers.contains(userId)) {
                    pushNotificationUtil.deletePushNotifyUsersByModuleName("SecurityFeed");
                    existingUsers.add(userId);
                    String updatedUserIds = StringUtils.join(existingUsers.toArray(), ',');
                    pushNotificationUtil.updatePushNotifyUsersByModuleName(updatedUserIds, "SecurityFeed");
                }
                logData.put("MobileNotification","Enabled");
                DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_mob_notify_enable",owner , Boolean.TRUE, customerId);
            } else {
                logData.put("MobileNotification","Disabled");
                pushNotificationUtil.deletePushNotifyUsersByModuleName("SecurityFeed");
                // userId is a Long, so this calls remove(Object) and drops the matching id, not an
                // index. Example: stored ids 5,7 and user 7 turning alerts off leaves 5, which is
                // added back as the string 5. If the list becomes empty, no row is written.
                existingUsers.remove(userId);
                String updatedUserIds = StringUtils.join(existingUsers.toArray(), ',');
                if (!existingUsers.isEmpty()) {
                    pushNotificationUtil.addPushNotifyUsersByModuleName(updatedUserIds, "SecurityFeed");
                }
                DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_mob_notify_disable",owner , Boolean.TRUE, customerId);
            }

            //Query for getting resultset
            SelectQuery emailAddrQuery = new SelectQueryImpl(Table.getTable("EMailAddr"));
            emailAddrQuery.addSelectColumn(Column.getColumn("EMailAddr", "*"));
            Join loginJoin = new Join("EMailAddr", "EMailAddrToTechRel", new String[]{"EMAIL_ADDR_ID"}, new String[]{"EMAIL_ADDR_ID"}, Join.LEFT_JOIN);
            emailAddrQuery.addJoin(loginJoin);
            Criteria loginCrit = new Criteria(Column.getColumn("EMailAddrToTechRel", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            Criteria moduleCrit = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "SecurityFeed", QueryConstants.EQUAL);
            // mailCrit matches stored addresses that appear in the request and removeMailCrit
            // matches those that don't. Both are reused by the later queries and by the delete.
            Criteria mailCrit = new Criteria(Column.getColumn("EMailAddr", "EMAIL_ADDR"), emailId.toArray(), QueryConstants.IN);
            Criteria removeMailCrit = new Criteria(Column.getColumn("EMailAddr", "EMAIL_ADDR"), emailId.toArray(), QueryConstants.NOT_IN);
            // This first query finds the requested addresses that this login already has stored
            // under the module.
            emailAddrQuery.setCriteria(loginCrit.and(moduleCrit.and(mailCrit)));
            DataObject emailAddrDO = SyMUtil.getPersistence().get(emailAddrQuery);

            //Email List of existing user when update is triggered
            Boolean isUpdated = Boolean.FALSE;
            String [] emailIds = null;
            ArrayList oldEmailIds = new ArrayList();
            if(emailAddrDO != null && emailAddrDO.isEmpty() == Boolean.FALSE) {
                Iterator oldEmailIterator = emailAddrDO.getRows("EMailAddr");
                while(oldEmailIterator.hasNext()) {
                    Row oldEmailIdRow = (Row) oldEmailIterator.next();
                    oldEmailIds.add(oldEmailIdRow.get("EMAIL_ADDR").toString());
                }
                // Removing the already stored addresses leaves only new ones to insert. This also
                // changes the list held inside the caller's securityFeedMap. Example: stored a,b
                // and request b,c gives emailIds = [c] and isUpdated true.
                emailId.removeAll(oldEmailIds);
                ArrayList<String> emailIdStrList = new ArrayList<>();
                for(int i = 0; i < emailId.size(); i++){
                    emailIdStrList.add((String) emailId.get(i));
                }
                emailIds = emailIdStrList.toArray(new String[0]);
                isUpdated = Boolean.TRUE;
            }
            // No requested address was stored yet, so every given address is a candidate for
            // insertion.
            if(isUpdated == Boolean.FALSE) {
                emailIds = allEmailIds.clone();
            }

            // Checking if the given emails is removed manually from defined list
            SelectQuery removedEmailQuery = new SelectQueryImpl(Table.getTable("EMailAddr"));
            removedEmailQuery.addJoin(loginJoin);
            removedEmailQuery.addSelectColumn(Column.getColumn("EMailAddr", "*"));
            removedEmailQuery.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "*"));
            // These are stored addresses for this login and module that are missing from the
            // request. Any such row means the user removed an address.
            Criteria removedEmailCrit = loginCrit.and(moduleCrit).and(removeMailCrit);
            removedEmailQuery.setCriteria(removedEmailCrit);
            DataObject removedEmailDO = SyMUtil.getPersistence().get(removedEmailQuery);
            boolean updatedInfo = Boolean.FALSE;
            Boolean isDeleted = Boolean.FALSE;
            if (!removedEmailDO.isEmpty())
            {
                isDeleted = Boolean.TRUE;
            }

            // If previous emails exists under given module
            SelectQuery emailInModuleQuery = new SelectQueryImpl(Table.getTable("EMailAddr"));
            emailInModuleQuery.addJoin(loginJoin);
            emailInModuleQuery.addSelectColumn(Column.getColumn("EMailAddr", "*"));
            emailInModuleQuery.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "*"));
            Criteria emailInModuleCrit = loginCrit.and(moduleCrit);
            emailInModuleQuery.setCriteria(emailInModuleCrit);
            DataObject emailInModuleDO = SyMUtil.getPersistence().get(emailInModuleQuery);
            // A blank first address while this login has stored addresses counts as turning email
            // alerts off. Example: stored a and request [""] logs Disabled. The delete below then
            // removes a, and the blank entry prevents any insert. Because of the else-if, that
            // removal is not also logged as Updated.
            if(!emailInModuleDO.isEmpty() && givenEmails.length > 0 && givenEmails[0].equalsIgnoreCase(""))
            {
                logData.put("EmailNotification", "Disabled");
                DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_email_notify_disable",owner , Boolean.TRUE, customerId);
            }
            else if(isDeleted)
            {
                logData.put("EmailNotification", "Updated");
                DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_email_notify_update",owner , Boolean.TRUE, customerId);
                // updatedInfo records that the Updated event was already logged, so the insert
                // step does not log it a second time.
                updatedInfo = Boolean.TRUE;
            }

            // If entry exist, then deleting the record, for new records, deletion will not take place
            DeleteQuery deleteQuery = new DeleteQueryImpl("EMailAddr");
            deleteQuery.addJoin(loginJoin);
            // Removes this login's addresses for the module that the request no longer contains.
            // It runs only after the reads above have seen those rows.
            Criteria deleteCrit = loginCrit.and(moduleCrit.and(removeMailCrit));
            deleteQuery.setCriteria(deleteCrit);
            DataAccess.delete(deleteQuery);

            // When there are new entries, new entry will be added
            if((emailAddrDO == null || emailAddrDO.isEmpty()) || isUpdated)
            {
                // A blank first entry means there is nothing to insert. The loop also stops at the
                // first blank entry, so any addresses after a blank one are skipped.
                if(emailIds.length > 0 && !emailIds[0].equalsIgnoreCase(""))
                {
                    DataObject newEmailAddrDO = SyMUtil.getPersistence().constructDataObject();
                    DataObject techEmailRelDO = SyMUtil.getPersistence().constructDataObject();
                    for(int iter = 0; iter < emailIds.length && !emailIds[iter].equalsIgnoreCase(""); iter++)
                    {
                        Row emailAddrRow = new Row("EMailAddr");
                        emailAddrRow.set("EMAIL_ADDR", emailIds[iter]);
                        emailAddrRow.set("MODULE", "SecurityFeed");
                        emailAddrRow.set("SEND_MAIL", Boolean.TRUE);
                        newEmailAddrDO.addRow(emailAddrRow);
                        // The address row is saved before the relation row is built, because its
                        // EMAIL_ADDR_ID is read back from the saved data object by matching the
                        // address and then stored in the EMailAddrToTechRel row for this login.
                        SyMUtil.getPersistence().update(newEmailAddrDO);
                        Row emailAddrIdRow = newEmailAddrDO.getRow("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "EMAIL_ADDR"), emailIds[iter], QueryConstants.EQUAL));
                        Long emailAddrId = Long.parseLong(emailAddrIdRow.get("EMAIL_ADDR_ID").toString());
                        Row techEmailRelRow = new Row("EMailAddrToTechRel");
                        techEmailRelRow.set("LOGIN_ID", loginId);
                        techEmailRelRow.set("EMAIL_ADDR_ID", emailAddrId);
                        techEmailRelDO.addRow(techEmailRelRow);
                        SyMUtil.getPersistence().update(techEmailRelDO);
                    }
                    // Enabled is logged when none of the requested addresses was stored before.
                    // Otherwise Updated is logged, unless the removal check already logged it.
                    // Example: stored a,b and request b,c logs Updated once, from the removal
                    // check.
                    if(!isUpdated)
                    {
                        logData.put("EmailNotification", "Enabled");
                        DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_email_notify_enable",owner , Boolean.TRUE, customerId);
                    }
                    else if(!updatedInfo)
                    {
                        logData.put("EmailNotification", "Updated");
                        DCEventLogUtil.getInstance().addEvent(123, owner, null,"dc.pm.sec_feed_email_notify_update",owner , Boolean.TRUE, customerId);
                    }
                }
            }
            // Status is set only after every step has completed without throwing.
            updatedSecurityFeed.put("status","success");
            logData.put("REMARK","Security Feed Alert configured by user");
        } catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Error in Security Feeds Alert Service", ex);
            // Cast failures are recognised by the exception text. A string sent for emailId or
            // mobileNotification becomes INVALID_DATA with a message naming the field. Any other
            // failure becomes INTERNAL_ERROR with a message key. The REMARK set in this block is
            // what the finally block logs.
            if (ex.getMessage() != null && ex.getMessage().contains("java.lang.String cannot be cast to java.util.ArrayList")) {
                logData.put("REMARK", "Security Feed Alert Configuration has failed by Improper input provided for the ArrayList field - emailId ");
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Improper input provided for the ArrayList field - emailId");
            }
            if (ex.getMessage() != null && ex.getMessage().contains("java.lang.String cannot be cast to java.lang.Boolean")) {
                logData.put("REMARK","Security Feed Alert Configuration has failed by Improper input provided for the Boolean field - mobileNotification ");
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Improper input provided for the Boolean field - mobileNotification");
            }
            logData.put("REMARK","Security Feed Alert Configuration has failed by "+ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            // This runs on success and on failure alike. The MobileNotification and
            // EmailNotification keys appear only if the run got far enough to set them.
            SecurityOneLineLogger.log("Patch Management", "Security Feed Alert", logData.toString(), Level.INFO);
        }
        return updatedSecurityFeed;
    }

    /**
     * Returns this login's security feed email addresses and whether userId is one of the comma-joined
     * push notification users, under the same keys the update method reads.
     */
    public HashMap getSecurityFeedNotification(Long loginId, Long userId) throws DataAccessException {
        HashMap userDetails = new HashMap();

        //Get Email Details based on column
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EMailAddr"));
        selectQuery.addSelectColumn(Column.getColumn("EMailAddr", "EMAIL_ADDR"));
        selectQuery.addSelectColumn(Column.getColumn("EMailAddr", "EMAIL_ADDR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EMailAddr", "MODULE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EMailAddr", "MODULE"), "SecurityFeed", QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "EMAIL_ADDR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "LOGIN_ID"));
        // The criteria are built in two steps: module first, then the login added with and.
        // Filtering on LOGIN_ID drops any rows the left join leaves without a relation, so only
        // this login's addresses are returned.
        selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("EMailAddrToTechRel", "LOGIN_ID"), loginId, QueryConstants.EQUAL)));
        selectQuery.addJoin(new Join("EMailAddr", "EMailAddrToTechRel", new String[]{"EMAIL_ADDR_ID"}, new String[]{"EMAIL_ADDR_ID"}, Join.LEFT_JOIN));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("EMailAddr");
        ArrayList emailIdList = new ArrayList();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // Address values are added as the row returns them, without any conversion.
            emailIdList.add(row.get("EMAIL_ADDR"));
        }

        //Get MobileNotification Details based on column
        SelectQuery pushNotificationQuery = new SelectQueryImpl(Table.getTable("PushNotificationDetails"));
        pushNotificationQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"));
        pushNotificationQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_USERS"));
        pushNotificationQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "MODULE_NAME"));
        // Push rows are filtered only by module here. Whether this user is subscribed is decided
        // below by reading the stored id text.
        Criteria moduleCrit = new Criteria(Column.getColumn("PushNotificationDetails", "MODULE_NAME"), "SecurityFeed", QueryConstants.EQUAL);
        pushNotificationQuery.setCriteria(moduleCrit);
        DataObject pushNotificationDO = SyMUtil.getPersistence().get(pushNotificationQuery);
        Boolean mobileNotification = Boolean.FALSE;
        if(pushNotificationDO != null && pushNotificationDO.isEmpty() == Boolean.FALSE) {
            Iterator pushIterator = pushNotificationDO.getRows("PushNotificationDetails");
            while (pushIterator.hasNext()) {
                Row pushRow = (Row) pushIterator.next();
                Object users = pushRow.get("PUSH_NOTIFICATION_USERS");
                if (users != null) {
                    // Each comma-separated entry is trimmed and compared as text with userId, so
                    // 5, 7 with userId 7 matches. Any matching row sets the flag. No rows, or a
                    // null user column, leaves it false.
                    for (String user : users.toString().split(",")) {
                        if (user.trim().equals(userId.toString())) {
                            mobileNotification = Boolean.TRUE;
                        }
                    }
                }
            }
        }
        userDetails.put("emailId", emailIdList);
        userDetails.put("mobileNotification", mobileNotification);
        return userDetails;
    }
}
