package com.me.emsalerts.common.listener;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alert clean-up when a user (or an admin user) is deleted:
 * <ul>
 * <li>the alert settings the user made for themself (EventToTemplateRel rows CREATED_BY the user
 * with no target) are deleted with their customer rows and recipients;</li>
 * <li>the user is dropped as an SMS recipient (EventSMSDetails) and as a notified user
 * (EventUserDetails) of every other relation.</li>
 * </ul>
 * Settings made for targets and templates the user wrote are kept. Failures are logged, never
 * thrown.
 */
public class AlertsUserListenerImpl extends AbstractUserListener {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    @Override
    public void userDeleted(UserEvent userEvent) {
        removeUser(userEvent);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        removeUser(userEvent);
    }

    private void removeUser(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        Long userID = userEvent.userID;
        try {
            List<Long> created = AlertsListenerUtil.ids("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID",
                    AlertsListenerUtil.eq("EventToTemplateRel", "CREATED_BY", userID));
            if (!created.isEmpty()) {
                List<Long> forTargets = AlertsListenerUtil.ids("EventTemplateTargetRel", "EVENT_TEMPLATE_REL_ID",
                        AlertsListenerUtil.in("EventTemplateTargetRel", "EVENT_TEMPLATE_REL_ID", created));
                created.removeAll(forTargets);
                AlertsListenerUtil.deleteEventTemplateRels(created);
            }
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("EventSMSDetails", "USER_ID", userID));
            SyMUtil.getPersistence().delete(AlertsListenerUtil.eq("EventUserDetails", "USER_ID", userID));
            LOGGER.log(Level.INFO, "Alert settings of deleted user {0} removed", userID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the alert settings of deleted user " + userID, ex);
        }
    }
}
