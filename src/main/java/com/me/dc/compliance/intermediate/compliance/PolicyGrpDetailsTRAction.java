/*
 * Supplies the variable values for a policy group details SQL view. getVariableValue reads request
 * parameters and, by variable name, returns either a fixed literal, a checked parameter, or a
 * criteria string built from parameters and the parent's value. Variables not handled here get the
 * parent's value or "(1=1)". getSQLString only logs the query the parent builds.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCEmberSqlViewController;
import com.me.dc.vulnerability.core.utils.SMPUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyGrpDetailsTRAction extends DCEmberSqlViewController
{
	private static String sourceClass = PolicyGrpDetailsTRAction.class.getName();
	private static Logger logger = Logger.getLogger( "WebClientLogger");
	private static Logger queryLogger = Logger.getLogger("QueryLogger");
	
	/**
	 * Returning null supplies no filter configuration for this view.
	 */
	@Override
	public JSONObject getFilterConfig(ViewContext viewContext) throws JSONException{
		return null;
	}
	
	
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception
	{
		String sourceMethod = "getSQLString";
		// The query is returned unchanged after being logged with the view's unique ID.
		String sQuery = super.getSQLString(viewCtx);
		SyMLogger.info(queryLogger, sourceClass, sourceMethod, "View Query for viewName:"+viewCtx.getUniqueId()+" :"+sQuery);
		return sQuery;
	}
	//For getting variable value 
	@Override
	public String getVariableValue(ViewContext viewCtx,String variableName)
	{
		String viewName=viewCtx.getUniqueId();
		String sourceMethod = "getVariableValue";
		HttpServletRequest request = viewCtx.getRequest();
		
		request.getParameter("policyGrpId");
		//handling for default policy groups
		
		
		String pgid = "";
		String scrit = super.getVariableValue(viewCtx, variableName);
		// On the default policy group detail path, refPolicyGrpId is preferred, and policyGrpId is
		// used when it is missing or empty.
		if(request.getServletPath().contains("DefaultPolicyGroupDetailView")){
			pgid = request.getParameter("refPolicyGrpId");	
			if(pgid == null || pgid.isEmpty())
			{
				pgid = request.getParameter("policyGrpId");
			}
		}else {
			pgid = request.getParameter("policyGrpId");
		}
		// A missing or empty ID becomes -1 so that the parse below yields a number.
		if(pgid == null || "".equals(pgid)) {
			pgid = "-1";
		}
		
		String isDeprecated = request.getParameter("isDeprecated");
		String platform = request.getParameter("platform");
		SyMLogger.info(logger, sourceClass, sourceMethod, "Entering variable value method for the viewName: " +viewName);

		// Parsing and reformatting lets only numeric text reach the query; for example "-1" stays
		// "-1", while non-numeric input throws NumberFormatException.
		if (variableName.equals("policyGrpId")) {
			Long pgID = Long.parseLong(pgid);
			return String.valueOf(pgID);
		}

		if(variableName.equals("ITEM_TYPE"))
		{
			return "'rule'"; //To retain only the created rules (excludes group)
		}
		
		if(variableName.equals("XCCDF_PROFILE_TYPE"))
		{
			return "1"; 
		}
		
		if(variableName.equals("OVAL_PROFILE_TYPE"))
		{
			return "0"; 
		}
		
		if(variableName.equals("IS_VIEW"))
		{
			return "1"; 
		}
		
		if(variableName.equals("CIS_CUSTOM_VALUE"))
		{
			try{
				// A missing parameter gives "1", and a value that is not an integer reaches the
				// catch and also gives "1".
				String cisCustomVal = SMPUtil.getVulnParameter("CIS_CUSTOM_VALUE");
                if(cisCustomVal==null)
                {
                    	return "1";
                }
				Integer customVal = Integer.valueOf(cisCustomVal);
				return String.valueOf(customVal);
			}
			catch(Exception ex){
			SyMLogger.error(logger,sourceClass, sourceMethod, "Exception when fetching user id and value for param CIS_CUSTOM_VALUE",ex);
			return "1";
			}
		}
		
		if(variableName.equals("PLATFORM"))
		{
			// Only "0", "1" and "3" are returned as given; anything else, including a missing
			// parameter, gives "-1".
			if(platform == null || !(platform.equals("1") || platform.equals("3") || platform.equals("0"))){
				logger.info("Invalid platform value has been passed");
				return "-1";
			}
			else
			return platform;
		}
		
		// Joins the deprecation filter, the platform filter and the parent's criteria with AND.
		// For example, isDeprecated=true, platform=mac and no parent value give
		// "\"supercede_policyid\" IS NOT NULL AND CISPolicyDetails.OSPLATFORM_ID=2".
		if(variableName.equals("SCRITERIA")){
		
			String subCrit = "";
			if (isDeprecated != null) {
				String crit = "";
				// Values other than "true" or "false" leave crit empty.
				if (isDeprecated.equals("true")) {
					crit = "\"supercede_policyid\" IS NOT NULL";
				} else if (isDeprecated.equals("false")) {
					crit = "\"supercede_policyid\" IS NULL";
				}
				if (subCrit != null && !subCrit.equals("")) {
					subCrit = subCrit + " AND " + crit;
				} else {
					subCrit = crit;
				}
			}
			if (platform != null) {
				String crit = "";
				if (platform.equals("windows")) {
					crit = "CISPolicyDetails.OSPLATFORM_ID=1";
				} else if (platform.equals("mac")) {
					crit = "CISPolicyDetails.OSPLATFORM_ID=2";
				}  else if (platform.equals("linux")) {
					crit = "CISPolicyDetails.OSPLATFORM_ID=3";
				}
				// An unrecognised platform name adds nothing to an existing filter.
				if (subCrit != null && !subCrit.equals("")) {
					if (!crit.equals("")) {
						subCrit = subCrit + " AND " + crit;
					}
				} else {
					subCrit = crit;
				}
			}
			if (subCrit != null && !subCrit.equals("")) {
				if (scrit != null) {
					subCrit = subCrit + " and " + scrit;
				}
			} else if (scrit != null) {
				subCrit = scrit;
			} else {
				// "(1=1)" is always true, so the query stays valid when no filter applies.
				subCrit = "(1=1)";
			}
			return subCrit;	
		}
		
		// Other variables fall back to the parent's value, or to the always-true "(1=1)" when it
		// has none.
		if (scrit == null) {
			scrit = "(1=1)";
		}
		return scrit;
	}
		

}
