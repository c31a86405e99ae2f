/*
 * Deletes every alert notification preference row of a user when that user, ordinary or admin, is
 * deleted. Both listener callbacks share one removal path, which logs failures instead of
 * throwing.
 */
package com.me.emsalerts.notifications.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes a deleted user's alert notification preferences (AlertNotificationPreference rows of
 * the user), for ordinary and admin users alike. Failures are logged, never thrown.
 */
public class PreferenceUserListenerImpl extends AbstractUserListener {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    @Override
    public void userDeleted(UserEvent userEvent) {
        // Ordinary and admin deletions are treated alike, so both callbacks delegate to the same
        // method.
        removePreferences(userEvent);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        removePreferences(userEvent);
    }

    private void removePreferences(UserEvent userEvent) {
        // An event without a user id would give a criteria on null, so it is ignored.
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        try {
            // Deletes by USER_ID alone, removing the user's rows for all customers in one call.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AlertNotificationPreference", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            // Swallowing the error keeps a preference cleanup failure from disturbing the rest of
            // the deletion.
            LOGGER.log(Level.SEVERE, "Cannot remove the notification preferences of deleted user " + userEvent.userID, ex);
        }
    }
}
