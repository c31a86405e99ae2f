/*
 * Builds the SQL for the auto-update view: getSQLString logs the query the superclass builds, and
 * getVariableValue narrows the SCRITERIA variable using the platformFilter and policyFilter
 * request parameters. Any other variable is passed through from the superclass, with null turned
 * into an empty string.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWAutoUpdateViewController extends DMSqlViewRetrieverAction {
	
	static String className = SWAutoUpdateViewController.class.getName();
	static Logger logger = Logger.getLogger(className);

	public static final int WINDOWS = 1;
	public static final int MAC = 2;

	/**
	 * Logs the base query; if the superclass throws, the exception is printed and rethrown.
	 */
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String sQuery = "";
		try {
			sQuery = super.getSQLString(viewCtx);
			logger.log(Level.INFO, "SWPackageAutoUpdate - View Query  ---- "+sQuery);
		}catch(Exception e) {
			e.printStackTrace();			
			throw e;
		}
		return sQuery;
	}

	public String getVariableValue(ViewContext viewCtx, String variableName) {

		String scrit = super.getVariableValue(viewCtx,variableName);

		HttpServletRequest request = viewCtx.getRequest();
		String platformId = request.getParameter("platformFilter");
		String policyIdStr = request.getParameter("policyFilter");
				
		if(variableName.equals("SCRITERIA")) {
			String criteria = scrit;
			// A filter is appended only when the parameter is present and not "all" in any case.
			// Each value is parsed to a number first, so a non-numeric value throws
			// NumberFormatException out of this method instead of reaching the SQL text. For
			// example, platformFilter=2 with policyFilter=all adds " and
			// AutoUpdateEnabledSW.PLATFORM_ID = 2".
			if(platformId != null && (!"all".equalsIgnoreCase(platformId))){
				int platform_id = Integer.parseInt(platformId);   
				String platformCriteria = "AutoUpdateEnabledSW.PLATFORM_ID = " + String.valueOf(platform_id);
				criteria += " and " + platformCriteria;
			}
			if(policyIdStr != null && (!"all".equalsIgnoreCase(policyIdStr))){
				long policyId = Long.parseLong(policyIdStr);				
				String policyCriteria = "AutoUpdatePolicy.POLICY_ID = " + String.valueOf(policyId);
				criteria += " and " + policyCriteria;
			}
			logger.log(Level.INFO, "SWAutoUpdateViewController Criteria :" + criteria);
			return criteria;

		}
		else if (scrit == null){
			scrit = "";
		}
		return scrit;
	}

	
}
