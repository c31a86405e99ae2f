package com.me.devicemanagement.framework.server.common;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User listener for the multi-tenant (SAS) edition. It keeps LoginUserCustomerMapping in step
 * with the user:
 * <ul>
 * <li>userAdded: the user is mapped to each customer in {@code managedCustomers} (a mapping that
 * already exists is kept once);</li>
 * <li>userModified: when {@code managedCustomers} is given (not null) the user's mappings are
 * replaced by exactly those customers; when it is null the mappings are left alone;</li>
 * <li>userDeleted and adminUserDeleted: every mapping of the user is removed.</li>
 * </ul>
 * The mapping uses the DC user id ({@code userID}). Failures are logged, never thrown.
 */
public class MSPUserListenerImpl extends AbstractUserListener {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    @Override
    public void userAdded(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null || userEvent.managedCustomers == null || userEvent.managedCustomers.isEmpty()) {
            return;
        }
        try {
            CustomerInfoUtil.getInstance().addCustomersToUserMapping(userEvent.userID, userEvent.managedCustomers);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot map user " + userEvent.userID + " to customers " + userEvent.managedCustomers, ex);
        }
    }

    @Override
    public void userModified(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null || userEvent.managedCustomers == null) {
            return;
        }
        try {
            CustomerInfoUtil.getInstance().removeUserFromCustomerMapping(userEvent.userID);
            if (!userEvent.managedCustomers.isEmpty()) {
                CustomerInfoUtil.getInstance().addCustomersToUserMapping(userEvent.userID, userEvent.managedCustomers);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot update the customer mappings of user " + userEvent.userID, ex);
        }
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        removeMappings(userEvent);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        removeMappings(userEvent);
    }

    private void removeMappings(UserEvent userEvent) {
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        try {
            CustomerInfoUtil.getInstance().removeUserFromCustomerMapping(userEvent.userID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the customer mappings of user " + userEvent.userID, ex);
        }
    }
}
