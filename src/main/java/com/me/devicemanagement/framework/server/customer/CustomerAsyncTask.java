/*
 * Runs as a scheduler task that rebuilds a customer event from its Properties and hands it to
 * CustomerHandler.invokeAsyncListenersNow along with an operation code.
 */
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerAsyncTask implements SchedulerExecutionInterface {

    @Override
    public void executeTask(final Properties props) {
        // customerId and operation must both be present as numeric strings; a missing or
        // non-numeric value throws here, before any listener runs.
        final long customerId = Long.parseLong(props.getProperty("customerId"));
        Logger.getLogger(CustomerAsyncTask.class.getName()).log(Level.INFO, "Invoking async customer listener for customer id {0}", customerId);
        final int operation = Integer.parseInt(props.getProperty("operation"));
        // The event is given the whole Properties object along with the parsed customer id.
        final CustomerEvent event = new CustomerEvent(customerId, props);
        CustomerHandler.invokeAsyncListenersNow(operation, event);
    }
}
