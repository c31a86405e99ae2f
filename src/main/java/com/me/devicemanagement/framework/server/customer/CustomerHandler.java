package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered listeners about changes of customers. Listeners are told in the order they were added;
 * one that fails is logged and the others are still told. Asynchronous listeners are told by a CustomerAsyncTask
 * the scheduler runs on a thread of its own.
 */
public class CustomerHandler {

    private static final Logger LOGGER = Logger.getLogger("CustomerLogger");

    public static final int CUSTOMER_ADDED = 1000;

    public static final int CUSTOMER_DELETED = 1001;

    public static final int CUSTOMER_UPDATED = 1002;

    public static final int FIRST_CUSTOMER_ADDED = 1003;

    /** Asks the integrated products for the customers they are enabled for. */
    public static final int INTEGRATED_PRODUCT_CUSTOMERS = 1004;

    private static CustomerHandler customerHandler = null;

    private static final List<CustomerListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static final List<CustomerAsyncListener> ASYNC_LISTENERS = new CopyOnWriteArrayList<>();

    private static final List<IntegratedProductCustomerListener> PRODUCT_CUSTOMER_LISTENERS = new CopyOnWriteArrayList<>();

    private static final List<IntegratedProductROListener> PRODUCT_RO_LISTENERS = new CopyOnWriteArrayList<>();

    public static synchronized CustomerHandler getInstance() {
        if (customerHandler == null) {
            customerHandler = new CustomerHandler();
        }
        return customerHandler;
    }

    public void addCustomerListener(CustomerListener listener) {
        LISTENERS.add(listener);
    }

    public void addCustomerAsyncListener(CustomerAsyncListener listener) {
        ASYNC_LISTENERS.add(listener);
    }

    public void addIntegratedProductCustomerListener(IntegratedProductCustomerListener listener) {
        PRODUCT_CUSTOMER_LISTENERS.add(listener);
    }

    public void addIntegratedProductRoListener(IntegratedProductROListener listener) {
        PRODUCT_RO_LISTENERS.add(listener);
    }

    /**
     * Tells the listeners of the operation (CUSTOMER_ADDED ... FIRST_CUSTOMER_ADDED), then hands the asynchronous
     * listeners' turn to the scheduler.
     */
    public void invokeCustomerListeners(CustomerEvent event, int operation) {
        for (CustomerListener listener : LISTENERS) {
            try {
                switch (operation) {
                    case CUSTOMER_ADDED: listener.customerAdded(event); break;
                    case CUSTOMER_DELETED: listener.customerDeleted(event); break;
                    case CUSTOMER_UPDATED: listener.customerUpdated(event); break;
                    case FIRST_CUSTOMER_ADDED: listener.firstCustomerAdded(event); break;
                    default: LOGGER.log(Level.WARNING, "Unknown customer operation {0}", operation);
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Customer listener " + listener.getClass().getName() + " failed", ex);
            }
        }
        if (!ASYNC_LISTENERS.isEmpty()) {
            Properties taskProps = new Properties();
            if (event.customerProperties != null) {
                taskProps.putAll(event.customerProperties);
            }
            taskProps.setProperty("customerId", String.valueOf(event.customerID));
            taskProps.setProperty("operation", String.valueOf(operation));
            HashMap taskInfo = new HashMap();
            taskInfo.put("taskName", "CustomerAsyncTask");
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(CustomerAsyncTask.class.getName(), taskInfo, taskProps);
        }
    }

    /**
     * Tells the asynchronous listeners of the operation now, on the calling thread.
     */
    public static void invokeAsyncListenersNow(int operation, CustomerEvent event) {
        for (CustomerAsyncListener listener : ASYNC_LISTENERS) {
            try {
                switch (operation) {
                    case CUSTOMER_ADDED: listener.customerAdded(event); break;
                    case CUSTOMER_DELETED: listener.customerDeleted(event); break;
                    case CUSTOMER_UPDATED: listener.customerUpdated(event); break;
                    case FIRST_CUSTOMER_ADDED: listener.firstCustomerAdded(event); break;
                    default: LOGGER.log(Level.WARNING, "Unknown customer operation {0}", operation);
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Async customer listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /**
     * Asks the integrated products for their customers: each listener's list is added to CUSTOMERS_LIST of the
     * properties given, which stays unset while no product listens.
     */
    public void invokeIntegratedProductCustomerListeners(Properties params, int operation) {
        if (PRODUCT_CUSTOMER_LISTENERS.isEmpty()) {
            return;
        }
        List customers = new ArrayList();
        for (IntegratedProductCustomerListener listener : PRODUCT_CUSTOMER_LISTENERS) {
            List list = listener.getCustomerList(params);
            if (list != null) {
                customers.addAll(list);
            }
        }
        params.put("CUSTOMERS_LIST", customers);
    }
}
