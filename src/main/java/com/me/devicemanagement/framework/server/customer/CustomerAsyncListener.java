/*
 * Callbacks that receive a CustomerEvent when a customer is added, updated or deleted, and when
 * the first customer is added.
 */
package com.me.devicemanagement.framework.server.customer;

public interface CustomerAsyncListener {

    void customerUpdated(CustomerEvent ce);

    void customerAdded(CustomerEvent ce);

    void firstCustomerAdded(CustomerEvent ce);

    void customerDeleted(CustomerEvent ce);

}
