/*
 * Keeps the MspCustomerCustomFields custom column in step with customers. Customer add and update
 * events both pass the event's customer ID to CustomColumnUtil, keyed by CUSTOMER_ID. Delete and
 * first-customer events do nothing. Exceptions are logged at SEVERE to the customer logger and not
 * passed back to the event source.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.customcolumn.CustomColumnUtil;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerCustomFieldListenerImpl implements CustomerListener {
    private static Logger logger = SyMLogger.getCustomerLogger();
    public CustomerCustomFieldListenerImpl()
    {
    }

    public void customerAdded(CustomerEvent customerEvent)  
    { 
        try {
            populateCustomColumnValue(customerEvent.customerID,"MspCustomerCustomFields","CUSTOMER_ID");
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,"Exception while handling Customer Custom Field listener..", ex);
            }
            
        
    }

    public void customerDeleted(CustomerEvent customerEvent) { }

    /**
     * An update repeats the add-time population, so the customer's custom-field row is refreshed
     * from the current data.
     */
    public void customerUpdated(CustomerEvent customerEvent) 
    { 
        try {
            populateCustomColumnValue(customerEvent.customerID,"MspCustomerCustomFields","CUSTOMER_ID");
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while handling Customer Custom Field listener..", ex);
        }
        
        
    }
    
    public void firstCustomerAdded(CustomerEvent customerEvent) {}

    
    /**
     * Lets exceptions pass up so each event handler's catch logs them with its own message.
     */
    private void populateCustomColumnValue(Long customerID, String tableName,String columnName) throws Exception {
            CustomColumnUtil.populateCustomColumnValue(customerID, tableName, columnName);
        }
    
}
