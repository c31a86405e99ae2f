/*
 * Supplies the customer framework with companies from the integrated service that are not yet
 * mapped to local customers. Each company becomes a map holding its name, its ID as a string and a
 * fixed product code and display name. The properties argument is never read. The list is empty
 * when the integration is disabled.
 */
package com.me.dc.integration.core.connectwise.listener;

import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.devicemanagement.framework.server.customer.IntegratedProductCustomerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener for Fetching list of unmapped ConnectWise Companies to map with EC Customers
 */
public class CWManageCustomerListenerImpl implements IntegratedProductCustomerListener {
    private static Logger logger = Logger.getLogger("CWManageLogger");

    @Override
    public List getCustomerList(Properties customerProperties) {
        List<Map<String, Object>> customersList = new ArrayList<>();
        try {
            CWManageCoreService connectWiseService = CWManageCoreService.getInstance();
            // When the integration is disabled, no remote call is made and the empty list is
            // returned.
            if (connectWiseService.isEnabled()) {
                JSONArray customerList = connectWiseService.getUnmappedCustomers();

                for (Object customer : customerList) {
                    // This assumes each array element is a JSONObject; any other element throws,
                    // and the catch below ends the loop.
                    JSONObject customerJSON = (JSONObject) customer; 
                    
                    Long integrationCustomerID = customerJSON.getLong("id");
                    Map<String, Object> customerMap = new HashMap<>();

                    customerMap.put("integrationCustomerName", customerJSON.get("name"));
                    // The numeric ID is returned as a string, so an id of 42 becomes "42".
                    customerMap.put("integrationCustomerID", integrationCustomerID.toString());
                    customerMap.put("integrationProductCode", "ConnectWise PSA");
                    customerMap.put("integrationProductDisplayName", "ConnectWise PSA");

                    customersList.add(customerMap);
                }
            }
        }
        catch(Exception ex){
            // Because the catch is outside the loop, a failure partway through still returns the
            // companies added before it.
            logger.log(Level.SEVERE, "Exception when fetching CW Companies");
        }
        
        return customersList;
    }
}
