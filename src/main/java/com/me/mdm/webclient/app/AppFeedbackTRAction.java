/*
 * Narrows the rows of two app feedback views using request parameters, then hands off to the
 * parent retriever. setCriteria picks a branch by the view's unique ID, ANDs each new filter onto
 * the criteria the query already holds, and writes the result back. Both branches limit rows to
 * the current customer. The summary view also filters by package and, optionally, by severity. The
 * device view also requires a managed status of 2, a feedback key and a severity.
 */
package com.me.mdm.webclient.app;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppFeedbackTRAction extends MDMEmberTableRetrieverAction {
	public Logger logger = Logger.getLogger(AppFeedbackTRAction.class.getName());

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			// Views with any other unique ID get no added filter here.
			String unique = viewCtx.getUniqueId();
			Criteria resultantCriteria = query.getCriteria();

			if (unique.equalsIgnoreCase("AppFeedbackSummary")) {
				HttpServletRequest httpServletRequest = viewCtx.getRequest();
				// A missing or non-numeric packageId throws here; the catch logs it, and the query
				// keeps its earlier criteria because the write-back happens only at the end.
				Long packageId = Long.parseLong(httpServletRequest.getParameter("packageId"));
				String severity = httpServletRequest.getParameter("severity");
				Long customerID = MSPWebClientUtil.getCustomerID(viewCtx.getRequest());
				// The customer filter is built first, so each later filter is ANDed onto it.
				Criteria customerCriteria = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				if(resultantCriteria != null) {
					resultantCriteria = resultantCriteria.and(customerCriteria);
				} else {
					resultantCriteria = customerCriteria;
				}

				if(packageId != null){
					Criteria packageIdCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
					if(resultantCriteria != null) {
						resultantCriteria = resultantCriteria.and(packageIdCriteria);
					} else {
						resultantCriteria = packageIdCriteria;
					}
				}

				// An absent, empty or "all" severity adds no severity filter; for example,
				// severity=all lists feedback of every severity for the package.
				if(severity != null && !MDMStringUtils.isEmpty(severity) && !severity.equalsIgnoreCase("all")){
					Criteria severityCriteria = new Criteria(Column.getColumn("AppFeedbackToDeviceCountSummary", "SEVERITY"), severity, QueryConstants.EQUAL);
					if(resultantCriteria != null) {
						resultantCriteria = resultantCriteria.and(severityCriteria);
					} else {
						resultantCriteria = severityCriteria;
					}
				}
			}
			else if(unique.equalsIgnoreCase("DevicesByAppFeedbackStatus")) {
				HttpServletRequest httpServletRequest = viewCtx.getRequest();
				Long appFeedbackKeyId = Long.parseLong(httpServletRequest.getParameter("appFeedbackKeyId"));
				// Unlike the summary view, severity here is required and must be numeric; a value
				// such as "all" throws and is caught.
				Integer severity = Integer.parseInt(httpServletRequest.getParameter("severity"));
				Long customerID = MSPWebClientUtil.getCustomerID(viewCtx.getRequest());
				// This view scopes by customer on the Resource table rather than MdPackage,
				// combined with the managed status filter.
				Criteria cManagedStatus = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), 2 , QueryConstants.EQUAL);
				Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				if(resultantCriteria != null) {
					resultantCriteria = resultantCriteria.and(customerCriteria.and(cManagedStatus));
				} else {
					resultantCriteria = customerCriteria.and(cManagedStatus);
				}

				if(appFeedbackKeyId != null){
					Criteria appFeedbackKeyIdCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "APPFEEDBACK_KEY_ID"), appFeedbackKeyId, QueryConstants.EQUAL);
					if(resultantCriteria != null) {
						resultantCriteria = resultantCriteria.and(appFeedbackKeyIdCriteria);
					} else {
						resultantCriteria = appFeedbackKeyIdCriteria;
					}
				}

				if(severity != null) {
					Criteria severityCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "SEVERITY"), severity, QueryConstants.EQUAL);
					if(resultantCriteria != null) {
						resultantCriteria = resultantCriteria.and(severityCriteria);
					} else {
						resultantCriteria = severityCriteria;
					}
				}
			}
			// The query is changed only when some criteria were built.
			if(resultantCriteria != null)
			{
				query.setCriteria(resultantCriteria);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in retrieving data for App Feedback", e);
		}
		// Runs even after a caught exception, so the parent still applies its own criteria.
		super.setCriteria(query, viewCtx);
	}
}
