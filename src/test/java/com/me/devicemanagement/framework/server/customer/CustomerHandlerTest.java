/*
 * Registers one plain and one async customer listener on the CustomerHandler singleton, fires
 * events, and reads the shared CALLS list to see which listener ran and when. Plain listeners have
 * finished by the time invokeCustomerListeners returns, while async ones are waited for by
 * polling.
 */
package com.me.devicemanagement.framework.server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomerHandlerTest {

    /**
     * A copy-on-write list, because async listeners append from another thread while the test
     * thread reads it.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void listeners() {
        CustomerHandler.getInstance().addCustomerListener(new CustomerListener() {
            public void customerAdded(CustomerEvent e) { CALLS.add("added " + e.customerID); }
            public void firstCustomerAdded(CustomerEvent e) { CALLS.add("first " + e.customerID); }
            // Throws so that the update event shows that one failing listener does not stop the
            // rest.
            public void customerUpdated(CustomerEvent e) { throw new IllegalStateException("listener fails"); }
            public void customerDeleted(CustomerEvent e) { CALLS.add("deleted " + e.customerID); }
        });
        CustomerHandler.getInstance().addCustomerAsyncListener(new CustomerAsyncListener() {
            public void customerUpdated(CustomerEvent e) { CALLS.add("async updated " + e.customerID + " " + e.customerProperties.getProperty("CUSTOMER_NAME")); }
            public void customerAdded(CustomerEvent e) { CALLS.add("async added " + e.customerID); }
            public void firstCustomerAdded(CustomerEvent e) { }
            public void customerDeleted(CustomerEvent e) { CALLS.add("async deleted " + e.customerID); }
        });
    }

    @Test
    void deletionReachesListenersAtOnceAndAsyncListenersThroughTheScheduler() throws Exception {
        Properties props = new Properties();
        props.setProperty("CUSTOMER_NAME", "acme");
        CustomerHandler.getInstance().invokeCustomerListeners(new CustomerEvent(7L, props), CustomerHandler.CUSTOMER_DELETED);
        // The plain listener's entry is already at index 0 when the call returns, before any wait.
        assertEquals("deleted 7", CALLS.get(0));
        // Polls up to 50 times at 50 ms, about 2.5 seconds, for the async entry.
        for (int i = 0; i < 50 && !CALLS.contains("async deleted 7"); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("deleted 7", "async deleted 7"), CALLS);

        CALLS.clear();
        // The exception from the plain listener does not reach this call. CALLS stays empty until
        // the async listener adds its line, which includes CUSTOMER_NAME from the event's
        // properties.
        CustomerHandler.getInstance().invokeCustomerListeners(new CustomerEvent(8L, props), CustomerHandler.CUSTOMER_UPDATED);
        for (int i = 0; i < 50 && CALLS.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("async updated 8 acme"), CALLS, "a failing listener does not keep the others from being told");
    }
}
