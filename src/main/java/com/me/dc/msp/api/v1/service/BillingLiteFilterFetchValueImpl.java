/*
 * Builds the values of a named list filter for a user. fetchValuesForFilter accepts only the name
 * "customer". It asks fetchCustomersForUser for the customers that CustomerInfoUtil returns for
 * the user's ID, then wraps them in a DCLiteFilter whose label comes from an I18N message key. Any
 * exception inside fetchValuesForFilter is logged and turned into a null result.
 */
package com.me.dc.msp.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/*
 * This class implements the DCLiteFilterFetchValue interface.
 * Customer Details are fetched and returned as a list
 * 
 */
public class BillingLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {

    private static Logger logger = Logger.getLogger(BillingLiteFilterFetchValueImpl.class.getName());
    
	@Override
	public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap)
    {
        try
        {
            List<DCLiteFilterValue> filterValueList;
            // Any other name returns null. A null name makes the switch throw, and the catch below
            // also turns that into null.
            switch (filterName)
            {
                case "customer":
                    filterValueList = fetchCustomersForUser(dcUser);
                    break;
                default:
                    return null;
            }
            // The filter name is passed as both of the first two arguments, and the label is the
            // localized customer-name text.
            DCLiteFilter filter = new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.msp.common.CUST_NAME", new Object[0]),
            		filterValueList);
            return filter;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error in getting filter Details", e);
            return null;
        }
    }


    /* 
     * This method fetches the list of customer details available to the given user.
     * */
	public List<DCLiteFilterValue> fetchCustomersForUser(DCUser dcUser) {
		// The list is created before the try block, so the caller always gets a list and never
		// null. If a failure happens partway through, it gets the entries already added.
		List<DCLiteFilterValue> filterValueList = new ArrayList<DCLiteFilterValue>();
		try {
			List ar = CustomerInfoUtil.getInstance().getCustomerDetailsForUser(dcUser.getUserID());
			for (int i = 0; i < ar.size(); i++) {
				@SuppressWarnings("rawtypes")
				DCLiteFilterValue<Long, String> lliteFilterValue = new DCLiteFilterValue<Long, String>();
				// Each row is expected to be a HashMap with a Long under CUSTOMER_ID and a String
				// under CUSTOMER_NAME. A row of any other shape throws a ClassCastException, which
				// ends the loop.
				HashMap ht = (HashMap) ar.get(i);
				lliteFilterValue.setKey((Long) ht.get("CUSTOMER_ID"));
				lliteFilterValue.setDisplayName((String) ht.get("CUSTOMER_NAME"));
				filterValueList.add(lliteFilterValue);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in getting the customer details ",ex);
		}
		return filterValueList;
	}
	
}
