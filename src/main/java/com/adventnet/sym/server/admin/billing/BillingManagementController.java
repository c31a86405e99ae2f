/*
 * Narrows the billing list query before the view framework runs it. The customer and history
 * filters are read first from the view's state and otherwise from the request, then written back
 * into state so later requests for the same view keep them. The query is limited to the customers
 * returned by CustomerInfoUtil, with an optional IS_PAID filter and an optional single-customer
 * filter added on top. On any exception an IN criterion over an empty array is set instead, and
 * the parent setCriteria runs in both cases. getModelAsJSON marks custom-field columns so the
 * client does not offer modify or delete on them.
 */
package com.adventnet.sym.server.admin.billing;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingManagementController extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger(BillingManagementController.class.getName());

	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			logger.log(Level.FINE,"Start of BillingManagementController...");
			HttpServletRequest request = viewCtx.getRequest();
			String customerID = (String) viewCtx.getStateParameter("customer");
			customerID = customerID == null ? request.getParameter("customer") : customerID;
			String showHistoryOption = (String) viewCtx.getStateParameter("showHistoryOption");
			showHistoryOption = showHistoryOption == null ? request.getParameter("showHistoryOption") : showHistoryOption;
			
			//show only customers whose plan details added by logged in customer
			Criteria checkCriteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"),CustomerInfoUtil.getInstance().getCustomers(), QueryConstants.IN);
			
			if(showHistoryOption != null){
				viewCtx.setStateParameter("showHistoryOption", showHistoryOption);
			}
			
			if(customerID != null){
				viewCtx.setStateParameter("customer", customerID);
			}
			
			// criteria to get paid or unPaid bills 
			Boolean showPaidBill = showHistoryOption != null && showHistoryOption.equals("paidBills");
			if(showHistoryOption == null || showHistoryOption.equals("outstandingBills") || showHistoryOption.equals("paidBills")){
				checkCriteria = checkCriteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "IS_PAID"),showPaidBill, QueryConstants.EQUAL));
				}
			
			// criteria to get Selected customer bills
			if(customerID != null && !customerID.equals("-1")){
				Criteria customerIDCriteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"),	Long.parseLong(customerID), QueryConstants.EQUAL);
				
				if (checkCriteria != null) {
					checkCriteria = checkCriteria.and(customerIDCriteria);
				} else {
					checkCriteria = customerIDCriteria;
				}
			}
			if(checkCriteria != null){
				selectQuery.setCriteria(checkCriteria);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"BillingManagementController - setCritetia : ",e);
			// Replaces the whole criteria with an IN over an empty customer array rather than
			// leaving the query unfiltered.
			selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"), new Long[0], QueryConstants.IN));
		}
		super.setCriteria(selectQuery, viewCtx);
	}

	@Override
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		JSONObject jsonObject = super.getModelAsJSON(viewContext);
		JSONArray headerArray = jsonObject.getJSONArray("headers");
		String mspcustomercustomfields ="MspCustomerCustomFields";
		for (int i = 0; i < headerArray.length(); i++) {
			JSONObject obj = headerArray.getJSONObject(i);
			String name = obj.getString("columnName");
			// This is a substring match, so any header whose column name contains
			// MspCustomerCustomFields is flagged, not just an exact match.
			if (name.contains(mspcustomercustomfields)) {
				obj.put("restrictModify", true); //restrict modify and delete for MSP customer custom fields	
			}
		}
		return jsonObject;
	}

	
}
