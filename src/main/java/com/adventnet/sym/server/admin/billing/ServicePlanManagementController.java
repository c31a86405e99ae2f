/*
 * Combines an active-plan filter with an optional restriction on who created each plan, then ANDs
 * the result onto any criteria already on the query. It then publishes the plan-to-customers table
 * that CustomerManagementTransformer reads under "AssociatedCustomers". Failures are logged at
 * INFO level only, and the parent setCriteria runs either way.
 */
package com.adventnet.sym.server.admin.billing;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Restricts the service plan view to active plans visible to the logged in user
 * and exposes the customers associated with each plan as a request attribute.
 *
 */
public class ServicePlanManagementController extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger(ServicePlanManagementController.class.getName());
	/**
	 * 
	 * @param selectQuery
	 *            The View Query
	 * @param viewCtx
	 *            the Current ViewContext
	 */
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			logger.log(Level.FINE,"Start of ServicePlanManagementController - setCriteria...");
			HttpServletRequest request = viewCtx.getRequest();
			
			Criteria criteria = new Criteria(Column.getColumn("ServicePlan", "IS_ACTIVE"),true, QueryConstants.EQUAL);
			
			ServicePlanManagementHandler servicePlanManagementHandler = new ServicePlanManagementHandler();
			
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

			ArrayList<Long> servicePlanUserIds;
			// A null list adds no creator restriction, so every active plan stays visible.
			if ((servicePlanUserIds = servicePlanManagementHandler
					.getServicePlanUserIds(userID, loginID)) != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("AaaUserCreatedBy", "USER_ID"),
						servicePlanUserIds.toArray(), QueryConstants.IN));
			}
			
			// Existing criteria are kept and combined with the new filter, not replaced.
			Criteria oldCriteria = selectQuery.getCriteria();
			if(oldCriteria!=null){
				criteria = oldCriteria.and(criteria);
			}
			selectQuery.setCriteria(criteria);
			// This runs after the criteria have been set, so if it fails the filter stays applied
			// but the request attribute is never set.
			Properties	properties = servicePlanManagementHandler.getAssociatedComputers(userID, loginID);
			
			Hashtable<Long, ArrayList<String>> associatedCustomers = (Hashtable<Long,ArrayList<String>>) properties.get("associatedCustomers");

			request.setAttribute("AssociatedCustomers", associatedCustomers);
		}catch (Exception e) {
			logger.log(Level.INFO,"ServicePlanManagementController - setCriteria : ",e);
		}
		super.setCriteria(selectQuery, viewCtx);
	}
}
