package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Customer listener for the multi-tenant (SAS) edition: when a customer is deleted, every
 * user-to-customer mapping of that customer (LoginUserCustomerMapping) is removed, so no user is
 * left pointing at a customer that no longer exists. Adding or updating a customer changes no
 * mapping; users are mapped when they are created or edited.
 */
public class MSPCustomerListenerImpl implements CustomerListener {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
        if (customerEvent == null || customerEvent.customerID == null) {
            return;
        }
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerEvent.customerID, QueryConstants.EQUAL));
            LOGGER.log(Level.INFO, "Removed the user mappings of deleted customer {0}", customerEvent.customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the user mappings of deleted customer " + customerEvent.customerID, ex);
        }
    }
}
