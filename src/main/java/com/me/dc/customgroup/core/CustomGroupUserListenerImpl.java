/*
 * Drops the UserCustomGroupMapping rows of a deleted technician, for ordinary and admin users
 * alike, through removeCustomGroupMapping. The custom groups themselves stay; only their mapping
 * to that login goes.
 */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps custom groups in step with the technicians: the groups mapped to a deleted technician
 * (UserCustomGroupMapping) are unmapped from it.
 */
public class CustomGroupUserListenerImpl extends AbstractUserListener {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    @Override
    public void userDeleted(UserEvent userEvent) {
        removeCustomGroupMapping(userEvent);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        removeCustomGroupMapping(userEvent);
    }

    private void removeCustomGroupMapping(UserEvent userEvent) {
        try {
            // One delete by LOGIN_ID removes every mapping of that login. A failure is logged and
            // not rethrown, so it does not reach the caller.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), userEvent.loginID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while unmapping the custom groups of deleted login " + userEvent.loginID, ex);
        }
    }
}
