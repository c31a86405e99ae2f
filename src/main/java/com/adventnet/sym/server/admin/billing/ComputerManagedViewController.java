/*
 * Limits the managed-computers view to one customer's computers within a service period. The
 * customer id and the start and end dates come from view state, or else from the request. The
 * customer id is resolved through MSPWebClientUtil.isCustomerManagedByLoggedInUser, and the
 * resolved values are saved back into state. ComputerManagedDetailsHandler supplies the
 * ComputerManagedDetails ids for that period, and the query keeps rows that match both the
 * customer and those ids. Any failure swaps in an empty id list.
 */
package com.adventnet.sym.server.admin.billing;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.msp.core.billing.ComputerManagedDetailsHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ComputerManagedViewController extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger(ComputerManagedViewController.class.getName());
	
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			logger.log(Level.FINE,"Start of ComputerManagedViewController - setCriteria...");
			HttpServletRequest request = viewCtx.getRequest();
			String customerIDStr = (String) viewCtx.getStateParameter("customerID");
			customerIDStr = customerIDStr == null ? request.getParameter("customerID") : customerIDStr;
			
			Long customerID = MSPWebClientUtil.isCustomerManagedByLoggedInUser(customerIDStr);
			
			String startDate = (String) viewCtx.getStateParameter("startDate");
			startDate = startDate == null ? request.getParameter("startDate") : startDate;

			String endDate = (String) viewCtx.getStateParameter("endDate");
			endDate = endDate == null ? request.getParameter("endDate") : endDate;
			// An end date of "-1" means up to now and is replaced by the current epoch
			// milliseconds.
			if(endDate .equalsIgnoreCase("-1")){
				endDate = String.valueOf(System.currentTimeMillis());
			}
				if (startDate != null) {
					viewCtx.setStateParameter("startDate",startDate);
				}
				if (endDate != null) {
					viewCtx.setStateParameter("endDate",endDate);
				}
				if (customerID != null) {
					viewCtx.setStateParameter("customerID",customerID);
				}
				
			// Both dates are epoch-millisecond strings; a non-numeric value makes Long.valueOf
			// throw, and the catch then applies the empty id criterion.
			Long serviceStartDate = Long.valueOf(startDate);
			Long serviceEndDate = Long.valueOf(endDate);
			
			ArrayList<Long> list = new ComputerManagedDetailsHandler().computerManagedDetailsList(customerID, serviceStartDate, serviceEndDate);
			Criteria customerCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			Criteria computerCriteria = new Criteria(Column.getColumn("ComputerManagedDetails","ID"),list.toArray(new Long[list.size()]), QueryConstants.IN);
			selectQuery.setCriteria(customerCriteria.and(computerCriteria));
		}catch (Exception e) {
			logger.log(Level.SEVERE,"ComputerManagedViewController - setCriteria : ",e);
			selectQuery.setCriteria(new Criteria(Column.getColumn("ComputerManagedDetails","ID"), new Long[0], QueryConstants.IN));
		}
		super.setCriteria(selectQuery, viewCtx);
	}
}
