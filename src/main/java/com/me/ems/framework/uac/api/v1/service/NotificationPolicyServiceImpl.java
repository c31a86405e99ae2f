/*
 * Reads and replaces the user notification policy held in the UserNotificationPolicy,
 * UserNotification, UserNotificationMail and UserNotificationMobile tables. Reads and writes both
 * start from the DataObject returned by NotificationPolicyUtil, so they share the same policy row
 * and its NOTIFICATION_ID. A save first needs a configured mail server. It then checks that every
 * mail address and every app user belongs to an admin, rewrites the rows and logs an event. Bad
 * input gives a bad request, and other failures become APIException with an internal error status.
 */
package com.me.ems.framework.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.NotificationPolicyUtil;
import com.me.ems.framework.uac.api.v1.model.NotificationEventsModel;
import com.me.ems.framework.uac.api.v1.model.NotificationPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.factory.NotificationPolicyService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class NotificationPolicyServiceImpl implements NotificationPolicyService{

    Logger logger = Logger.getLogger("UserManagementLogger");
    
    /**
     * Builds the policy from the stored rows. When the DataObject is empty or the policy is
     * inactive, the result is a NotificationPolicy whose lists were never set, not an error.
     */
    public NotificationPolicy getNotificationPolicyDetails() throws APIException {
        NotificationPolicy notificationPolicy = new NotificationPolicy();
        try {
            DataObject notifyDO = new NotificationPolicyUtil().getNotificationPolicyDO();
            if (!notifyDO.isEmpty()) {
               // getFirstValue reads from the first UserNotificationPolicy row, so only one policy
               // row is consulted.
               Boolean isActive = (Boolean) notifyDO.getFirstValue("UserNotificationPolicy", "IS_ACTIVE");
               if (isActive) {
                    Iterator<Row> mailIter = notifyDO.getRows("UserNotificationMail");
                    List<String> notifyMailList = new ArrayList<String>();
                    while (mailIter.hasNext()) {
                        Row notifyMailRow = mailIter.next();
                        notifyMailList.add((String) notifyMailRow.get("EMAIL_ADDRESS"));
                    }
                    notificationPolicy.setNotificationMails(notifyMailList);

                    Iterator<Row> mobileIter = notifyDO.getRows("UserNotificationMobile");
                    List<Long> notifyMobileList = new ArrayList<Long>();
                    while (mobileIter.hasNext()) {
                        Row notifyMailRow = mobileIter.next();
                        // Each UserNotificationMobile row adds one USER_ID, giving the users who
                        // get app notifications.
                        notifyMobileList.add((Long) notifyMailRow.get("USER_ID"));
                    }
                    notificationPolicy.setAppNotifyUserIDs(notifyMobileList);

                    Iterator<Row> eventIter = notifyDO.getRows("UserNotification");
                    // The UserNotification rows go to NotificationEventsModel as an unread
                    // iterator for it to consume.
                    notificationPolicy.setNotificationEvents(new NotificationEventsModel(eventIter));
                }
            }
            
            return notificationPolicy;
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception occurred in getNotificationPolicyDetails", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @Override
    public Response saveNotificationPolicyDetails(NotificationPolicy notificationPolicy, User user, HttpServletRequest httpServletRequest) throws APIException {
        // The mail server check comes first, so without SMTP setup the request fails with SMTP002
        // before the input is validated.
        if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            throw new APIException("SMTP002");
        }
        if (!isNotificationPolicyDetailsValid(notificationPolicy)) {
            throw new APIException(Response.Status.BAD_REQUEST, "NOT001", "ems.admin.uac.invald_notification_param");
        }
        // The event log entry with code 733 is written only after a successful save. A false
        // return gives GENERIC0002 with a 500 status.
        if (saveNotificationPolicy(notificationPolicy)) {
            DCEventLogUtil.getInstance().addEvent(733, user.getName(), null,
                    "ems.user.security.notification_policy_modified", true, null);
            return Response.accepted().build();
        } else {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0002",
                    "ems.admin.uac.notification_policy_not_saved");
        }
    }


    /**
     * Returns true only when the events, mails and app user IDs are all non-null, the mail list
     * has at least one address, every address is an admin user's email, and every user ID maps to
     * a login in an admin role. Example: mails [a@x], where an admin holds a@x, with user IDs []
     * passes. An empty mail list always fails, even with valid user IDs.
     */
    private boolean isNotificationPolicyDetailsValid(NotificationPolicy notificationPolicy) {
        boolean areValuesNotNull = notificationPolicy.getNotificationEvents() != null && notificationPolicy.getNotificationMails() != null && notificationPolicy.getAppNotifyUserIDs() != null;
        if (!areValuesNotNull) {
            // Returning here keeps the later code from iterating over null lists.
            return false;
        }
        boolean isNotificationMailsEmpty = notificationPolicy.getNotificationMails().isEmpty() ? true : false;
        boolean areMailIDsInAdminRoles = true;
        if (!isNotificationMailsEmpty) {
            // The admin email list is fetched once and matched with String equality, so an address
            // that differs only in case counts as a mismatch.
            ArrayList<String> adminUsersEmail = DMUserHandler.getAdminUsersEmails();
            Iterator iterator = notificationPolicy.getNotificationMails().iterator();
            while (iterator.hasNext()) {
                String mail = (String) iterator.next();
                if (!adminUsersEmail.contains(mail)) {
                    areMailIDsInAdminRoles = false;
                    // The scan stops at the first unknown address, and the rest are not checked.
                    break;
                }
            }
        }

        boolean areUserIDsInAdminRoles = true;
        // An empty user ID list leaves this flag true, so app notification users are optional.
        Iterator iterator = notificationPolicy.getAppNotifyUserIDs().iterator();
        while (iterator.hasNext()) {
            long userID = (Long) iterator.next();
            // Each user ID is turned into its login ID before the admin role check, so each entry
            // costs two lookups.
            if (!DMUserHandler.isUserInAdminRole(DMUserHandler.getLoginIdForUserId(userID))) {
               areUserIDsInAdminRoles = false;
               break;
            }
        }

        // areValuesNotNull is already true at this point, so the result rests on the other three
        // flags.
        return areValuesNotNull && !isNotificationMailsEmpty && areUserIDsInAdminRoles && areMailIDsInAdminRoles;
    }
    
    /**
     * Writes the request onto the existing policy row and returns true. It returns false only when
     * an exception is caught. If no UserNotificationPolicy row exists, nothing is written and it
     * still returns true.
     */
    private boolean saveNotificationPolicy(NotificationPolicy notificationPolicy) {
        try {
            NotificationEventsModel notificationEvents = notificationPolicy.getNotificationEvents();
            List<String> notificationMails = notificationPolicy.getNotificationMails();
            List<Long> appNotifyUserids = notificationPolicy.getAppNotifyUserIDs();
            DataObject notifyDO = new NotificationPolicyUtil().getNotificationPolicyDO();
            Row notifyPolicyRow = notifyDO.getRow("UserNotificationPolicy");
            if (notifyPolicyRow != null) {
                Long notifyPolicyID = (Long) notifyPolicyRow.get("NOTIFICATION_ID");
                // Saving always marks the policy active, which is what makes the read side return
                // its lists.
                notifyPolicyRow.set("IS_ACTIVE", true);
                notifyDO.updateRow(notifyPolicyRow);
                // Each event entry becomes a UserNotification row keyed by the policy ID and
                // NOTIFICATION_TYPE, passed to updateRow rather than addRow.
                for (Map.Entry<String, String> notificationEventsMap : notificationEvents.getNotificationEventDetailsMap().entrySet()) {
                    Row notifyEventsRow = new Row("UserNotification");
                    notifyEventsRow.set("NOTIFICATION_ID", notifyPolicyID);
                    notifyEventsRow.set("NOTIFICATION_TYPE", notificationEventsMap.getKey());
                    notifyEventsRow.set("NOTIFICATION_VALUE", notificationEventsMap.getValue());
                    notifyDO.updateRow(notifyEventsRow);
                }
                if (!notificationMails.isEmpty()) {
                    // Old mail rows are removed before the new ones are added, so the stored list
                    // is replaced, not merged. An empty list would keep the old rows, but
                    // validation already rejects that case.
                    notifyDO.deleteRows("UserNotificationMail", new Criteria(Column.getColumn("UserNotificationMail", "NOTIFICATION_ID"), notifyPolicyID, QueryConstants.EQUAL));
                    for (int i = 0; i < notificationMails.size(); i++) {
                        Row notifyMailsRow = new Row("UserNotificationMail");
                        notifyMailsRow.set("NOTIFICATION_ID", notifyPolicyID);
                        notifyMailsRow.set("EMAIL_ADDRESS", notificationMails.get(i));
                        notifyDO.addRow(notifyMailsRow);
                    }
                }
                // Mobile rows are deleted whatever the request holds, so an empty user ID list
                // clears every app notification user.
                notifyDO.deleteRows("UserNotificationMobile", new Criteria(Column.getColumn("UserNotificationMobile", "NOTIFICATION_ID"), notifyPolicyID, QueryConstants.EQUAL));
                // This first update persists the policy row, the events, the mail changes and the
                // mobile deletion together. The new mobile rows are added afterwards and need the
                // second update.
                SyMUtil.getPersistence().update(notifyDO);
                if(!appNotifyUserids.isEmpty()) {
                    for(int i = 0; i < appNotifyUserids.size(); i++) {
                        Row notifyMobileRow = new Row("UserNotificationMobile");
                        notifyMobileRow.set("NOTIFICATION_ID", notifyPolicyID);
                        notifyMobileRow.set("USER_ID", appNotifyUserids.get(i));
                        notifyDO.addRow(notifyMobileRow);
                    }
                    // The second update runs only when there are user IDs to add.
                    SyMUtil.getPersistence().update(notifyDO);
                }
                
            }        
            return true;
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception occurred in getNotificationPolicyDO", ex);
        }        
        return false;
    }
    
}
