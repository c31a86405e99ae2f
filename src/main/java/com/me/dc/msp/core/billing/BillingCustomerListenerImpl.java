package com.me.dc.msp.core.billing;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ends the billing of a customer that is deleted: its open bill is closed and invoiced, or
 * dropped when it has not started (ServicePlanManagementHandler.endBillingProcess).
 */
public class BillingCustomerListenerImpl implements CustomerListener {

    private static final Logger LOGGER = Logger.getLogger("CustomerLogger");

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
        try {
            new ServicePlanManagementHandler().endBillingProcess(new Long[]{customerEvent.customerID}, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while ending the billing of deleted customer " + customerEvent.customerID, ex);
        }
    }
}
