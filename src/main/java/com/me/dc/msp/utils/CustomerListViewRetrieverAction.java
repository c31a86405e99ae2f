/*
 * Serves the customer list table by passing through the parent's SQL and overriding the values of
 * some named placeholders in it. getSQLString puts the AD connector data, branch office data and,
 * in SAS mode, per-customer managed and allotted device counts on the request for rendering.
 * getVariableValue is asked once per placeholder name and handles CUSTOMER_CRITERIA,
 * CUSTOM_FIELDS_SELECT, UCRITERIA and SCRITERIA itself; it returns the parent's value for any
 * other name. customerIDsInString joins customer IDs for an IN clause.
 */
package com.me.dc.msp.utils;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.activedir.connect.ADConnectorUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.customer.CustomerSummarySqlViewController;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerListViewRetrieverAction  extends DMSqlViewRetrieverAction{
	
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception
	{
		String scrit = super.getSQLString(viewCtx);
		try {
			// Fetched with null criteria before the SAS check, so the AD data is set on the
			// request in every mode.
			DataObject adConnectDO = ADConnectorUtil.getADConnectorDO((Criteria) null);
			if (CustomerInfoUtil.isSAS()) {
				Map<Long, Integer> customerVsManagedDeviceCount = new CustomerUtil().getManagedDeviceCount();
                Map<Long, Integer> customerVsAllotedDeviceCount = new CustomerUtil().getAllottedDeviceCount(Optional.empty());

				viewCtx.getRequest().setAttribute("customerVsManagedDeviceCount", customerVsManagedDeviceCount);
				viewCtx.getRequest().setAttribute("customerVsAllotedDeviceCount", customerVsAllotedDeviceCount);
			}
			viewCtx.getRequest().setAttribute("ADConnectDO", adConnectDO);
			viewCtx.getRequest().setAttribute("BranchOfficeDO", BranchOfficeUtil.getBranchOfficeDO((Criteria) null));
			DCApiFactoryProvider.getDCCustomColumnHandler().setTablePrimaryKeyInfoInRequest(viewCtx);
		}  catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred while constructing CustomerList Query  ---- ",scrit);
			logger.log(Level.SEVERE, e.getMessage());
		}
		return scrit;
	}
	private Logger logger = Logger.getLogger(CustomerSummarySqlViewController.class
			.getName());
	
	@Override
	public String getVariableValue(ViewContext viewCtx,String variableName)
	{
		String scrit = super.getVariableValue(viewCtx, variableName);
		// Sets the skip-customer-filter flag on the thread, then builds the criteria only for
		// client calls; otherwise the parent's value falls through to the end.
		if(variableName.equals("CUSTOMER_CRITERIA"))
		{
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			String isClientCall=CustomerInfoThreadLocal.getIsClientCall();
            if (isClientCall != null) {
                String criteria = "";
                Long[] customers = CustomerInfoUtil.getInstance()
                        .getCustomers();
                // An empty list, or a list holding only -1, leaves the criteria empty. For
                // example, [5] gives CUSTOMER_ID = '5' and [5, 7] gives CUSTOMER_ID IN (5,7).
                if (customers != null && customers.length > 0 && !(customers.length == 1 && customers[0] == -1)) {
                    if (customers.length == 1) {
                        criteria = "CustomerInfo.CUSTOMER_ID = '" + customers[0] + "'";
                    } else {
                        String customerIDs = customerIDsInString(customers);
                        criteria = "CustomerInfo.CUSTOMER_ID IN (" + customerIDs + ")";
                    }
                }
                return criteria;
            }
		}else if(variableName.equals("CUSTOM_FIELDS_SELECT")){
			String selectColumns =DCApiFactoryProvider.getDCCustomColumnHandler().getCustomColumns("MspCustomerCustomFields");
			// The leading comma lets the columns follow an existing select list; with no custom
			// columns nothing is added.
			if(selectColumns != null && !selectColumns.isEmpty()){
				return ",".concat(selectColumns);
			}
			return "";
		}else if(variableName.equals("UCRITERIA")){
			Long loginId = DMUserHandler.getLoginId();
	        Long userId = DMUserHandler.getUserIdForLoginId(loginId);
	        // Returns the user ID of the current login in quotes, or an empty string when no user
	        // is found.
	        if(userId != null){
	        	return "'" + userId + "'";
	        }
	        return "";
		}
		if(variableName.equals("SCRITERIA")){
			String criteria = "";
			boolean isCustomerView = false;
			// The view's string form picks the scope: 1 for customerList and 2 for
			// SDPCustomerList. Any other view gets no scope filter and no rewrite.
			if(viewCtx.toString().equals("customerList")){
				criteria = "CustomerInfo.SCOPE = 1"; 
				isCustomerView = true;
			}else if(viewCtx.toString().equals("SDPCustomerList")){
				criteria = "CustomerInfo.SCOPE = 2"; 
				isCustomerView = true;
			}
			// Group 1 captures the search text between the % signs, matched case-insensitively.
			String regex = "IntegratedProductCustomerMapping" +
		               "." +
		               "INTEGRATED_CUSTOMER_NAME" +
		               "\\s+LIKE\\s+'%(.+?)%'"; 
			// A search on the integrated customer name is turned into a filter on its active state
			if(isCustomerView && scrit!=null && !scrit.isEmpty()){
				StringBuilder isActiveFilter = new StringBuilder("IntegratedProductCustomerMapping.IS_ACTIVE ");
				Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(scrit);
				if (matcher.find()) {
					String value = matcher.group(1).toLowerCase();
					String activeState = "";
					Map<Character, String> map= new HashMap<>();
					map.put('e', "= true");
					map.put('d', "= false");
					map.put('n', "IS NULL");

					// A single letter e or d maps to true or false, and any other letter to IS
					// NULL. Longer text is tried against "enabled" first, so "abl" gives = true,
					// "dis" gives = false and "xyz" gives IS NULL.
					if (value.length() == 1) {
					    char key = value.charAt(0);
					    activeState = map.getOrDefault(key, "IS NULL");
					} else {
						if("enabled".contains(value)) {
					    	activeState = "= true";
					    }
					    else if("disabled".contains(value)) {
					    	activeState = "= false";
					    }
					    else {
					    	activeState = "IS NULL";
					    }
					}
					// Only the first LIKE match is replaced. For example, LIKE '%dis%' becomes
					// IntegratedProductCustomerMapping.IS_ACTIVE = false.
					scrit = matcher.replaceFirst(isActiveFilter.append(activeState).toString());
				}
			}
			// The scope condition is ANDed after any rewrite and applies only to the two customer
			// views.
			if(!criteria.equals("")){
				scrit=scrit+" and "+criteria;			
			}			
		}
		logger.log(Level.FINE, "Criteria  ---- ",scrit);
		return scrit;
	}

    private String customerIDsInString(Long[] customers) {
        // The array must be non-empty. This method is called only when there are at least two IDs.
        String customerIDs = String.valueOf(customers[0]);
        for(int iCustomerIDIndex = 1; iCustomerIDIndex < customers.length; iCustomerIDIndex++) {
            customerIDs = customerIDs + "," + customers[iCustomerIDIndex];
        }
        return customerIDs;
    }
}
