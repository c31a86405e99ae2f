/*
 * Builds the SQL for a custom report view. It takes the parent's query, rejects users who are not
 * authorized for the view or its schedule, resolves the filter criteria JSON, converts it to
 * native criteria and appends it, then on MSP setups also appends the view's customer criteria.
 * The criteria JSON is kept in the view context's state, so later requests for the same context
 * reuse it. updateViewModel disables report search before delegating to the parent.
 */
package com.adventnet.sym.server.customreport;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.reports.CustomReportUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCCRViewController extends DMSqlViewRetrieverAction
{

	static String className = DCCRViewController.class.getName();
	static Logger out = Logger.getLogger(className);

	public String getSQLString(ViewContext viewCtx) throws Exception
	{
		String query = super.getSQLString(viewCtx);
		String viewName = viewCtx.getUniqueId();
		HttpServletRequest request = viewCtx.getRequest();

		String criteriaJSONString = request.getParameter("criteriaJSONString");
		String viewContextCriteriaJSON = (String) viewCtx.getStateParameter("criteriaJSONString");
		// A missing parameter parses as false, so the normal per-view check applies.
		boolean isScheduleReport = Boolean.parseBoolean(request.getParameter("isScheduledReport"));
		
		//Authorization check for the requested view
		String accessDenied = "dc.rest.authentication.unauthorized";
		boolean isAuthorized = true;
		Long userID =  ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		Long loginID = DCCoreUserHandler.getLoginIDForUserID(userID);
		//Users with Common_Write, or CA_Write on MSP, skip the per-view authorization
		boolean isAdmin =  DMUserHandler.isUserInRole(loginID, "Common_Write") || (CustomerInfoUtil.getInstance().isMSP() && DMUserHandler.isUserInRole(loginID, "CA_Write"));
		// Scheduled reports are checked against the given schedule. A missing or non-numeric
		// scheduleID makes Long.valueOf throw out of this method.
		if(isScheduleReport){
    		String scheduleRepIDStr = request.getParameter("scheduleID");
			if (!isAdmin) {
				isAuthorized = CustomReportUtil.scheduleRepCRViewAuth(viewName, userID, Long.valueOf(scheduleRepIDStr));
			}
		}
		else if(!isAdmin){
				isAuthorized = CustomReportUtil.crViewAuthorization(viewName, userID);
		}
		if(!isAuthorized){
			out.log(Level.SEVERE, "User "+userID+" is unauthorized to the view : "+viewName);
			throw new Exception (I18N.getMsg(accessDenied, new Object[0]));
		}
		
		
		// Criteria precedence is the request parameter first, then the value stored in state by an
		// earlier call, then the criteria saved for the view.
		if (criteriaJSONString == null && viewContextCriteriaJSON == null)
		{
			criteriaJSONString = CustomReportUtil.getCriteriaJSONString(viewName);
		}
		else if (criteriaJSONString == null)
		{
			criteriaJSONString = viewContextCriteriaJSON;
		}

		// An empty string stores nothing, which leaves any older state in place, and adds no
		// filter below.
		if (criteriaJSONString != null && !criteriaJSONString.isEmpty())
		{
			viewCtx.setStateParameter("criteriaJSONString", criteriaJSONString);
		}

		out.log(Level.INFO, "criteriaJSON String obtained for the report : " + viewName + "is :" + criteriaJSONString);

		String criteria = null;
		if (criteriaJSONString != null && !criteriaJSONString.isEmpty())
		{
			criteria = CustomReportUtil.getNativeDCViewFilterCriteria(criteriaJSONString);
		}

		out.log(Level.INFO, "criteriaObtained for criteria JSON is " + criteria);
		String customerCriteria = CustomReportUtil.customerCriteria(viewName);
		query = CustomReportUtil.addNativeCriteriaToQuery(query, criteria);
		// Customer criteria are looked up for every view but appended only on MSP installations.
		if ((CustomerInfoUtil.getInstance().isMSP()) && customerCriteria != null)
		{
			query = CustomReportUtil.addNativeCriteriaToQuery(query, customerCriteria);
		}
		return query;
	}

	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		viewCtx.getRequest().setAttribute("CRSearch", "CRSearchdisabled");
		try
		{
			super.updateViewModel(viewCtx);
		}
		catch (Exception e)
		{
			// Failures from the parent are printed and swallowed, so the caller never sees them.
			e.printStackTrace();
		}
	}
}
