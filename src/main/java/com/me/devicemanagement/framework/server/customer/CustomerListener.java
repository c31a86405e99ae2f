package com.me.devicemanagement.framework.server.customer;

/**
 * Told, on the thread that made the change, when a customer is added, changed or deleted.
 */
public interface CustomerListener {

    void customerAdded(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);
}
