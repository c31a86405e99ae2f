package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface {

	Logger logger = Logger.getLogger("InvSoftwareService");
	private static String sourceClass = InvSoftwareService.class.getName();
	
	
	
	/**
	 * Lists computers excluded by computer-name filter expressions for the customer. Each entry
	 * holds computerID, computerName and domainID.
	 */
	private ArrayList getExcludedComputersList(Long customerID, Long softwareID, Long loginID) throws DataAccessException{
		ArrayList computerFilterList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
		selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID"}, new String[] {"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterComponentExpr", "ManagedComputer", new String[] {"FILTER_COMP_VALUE"}, new String[] {"FULL_NAME"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        Criteria criteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
        //In case of software ID, software specific exclusions are fetched. Vice versa for global exclusions
        if(softwareID != null) {
        	criteria = criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
    		selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
    		criteria = criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else {
        	criteria = criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        // Users who do not manage all computers only see exclusions for computers mapped to their
        // login.
        if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
            selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID,0));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), 9,0));
        selectQuery.setCriteria(criteria);
        DataObject filterObj = DataAccess.get(selectQuery);
		if(!filterObj.isEmpty()) {
			Iterator iterator = filterObj.getRows("FilterComponentExpr");
			HashSet domainNameSet = new HashSet();
			while (iterator.hasNext()){
		   		Row filterCompExprRow = (Row) iterator.next();
		   		Criteria managedCompCri = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), filterCompExprRow.get("FILTER_COMP_VALUE"), 0, false);
				Row managedCompRow = filterObj.getRow("Resource",managedCompCri);
				String domainName = (String) managedCompRow.get("DOMAIN_NETBIOS_NAME");
				domainNameSet.add(domainName);
			}
			// Domain names were collected into a set first, so each distinct domain is resolved in
			// one getDomainID call. This avoids one call per computer.
			Hashtable<String, Long> domains = InvDBUtil.getDomainID((String[]) domainNameSet.toArray(new String[domainNameSet.size()])); 
			iterator = filterObj.getRows("FilterComponentExpr");
			while (iterator.hasNext()){
				Row filterCompExprRow = (Row) iterator.next();
				Integer filterClass = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
				// This matches the FILTER_CLASS_ID criterion already applied in the query.
				if(filterClass.intValue() == 9){
					Row managedComputerRow = filterObj.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer","FULL_NAME"), filterCompExprRow.get("FILTER_COMP_VALUE"), 0, false));
					Row resourceRow = filterObj.getRow("Resource",new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),managedComputerRow.get("RESOURCE_ID"),0));
					Hashtable resource = new Hashtable();
					String domainName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
					Long domainID = domains.get(domainName);
					resource.put("computerID", managedComputerRow.get("RESOURCE_ID"));
					resource.put("computerName", managedComputerRow.get("FULL_NAME"));
					resource.put("domainID", domainID);
					computerFilterList.add(resource);
				}
			}
		}
		return computerFilterList;
	}
	
	/**
	 * expecting softwareID as null for getting list of global excluded resources;
	 */
	@Override
	public Hashtable getExcludedResources(Long softwareID, Long customerId, Long loginID) throws DCAPIException {
		// If the computer lookup fails after the custom-group lookup succeeded, the map is
		// returned with only excludedCustomGroups filled in.
		Hashtable finalExcludeResources = new Hashtable();
		try {
			finalExcludeResources.put("excludedCustomGroups" , getExcludedCGList(customerId, softwareID, loginID));
			finalExcludeResources.put("excludedComputers" , getExcludedComputersList(customerId, softwareID, loginID));
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass,"getExcludedResources", "Exception occurred while getting excluded resources for prohibited software.", e);
		}
		return finalExcludeResources;
	}
	@Override
	public Hashtable getEmailAlertDetails(Long customerID) throws DCAPIException {
		Hashtable finalEmailDetails = new Hashtable();
		try {
			DataObject dobj = SyMUtil.getPersistence().get("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", 0)));
			Hashtable adminMailDetails = new Hashtable();
			Hashtable userMailDetails = new Hashtable();
			// When no rows exist, both maps get empty-string fields. When rows exist but one role
			// has none, that role's map stays empty with no keys at all.
			if(!dobj.isEmpty()) {
				Row adminRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", 0));
				Row userRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", 0));
				if(adminRow != null) {
					constructDetailsRow(adminMailDetails, adminRow);
				}
				if(userRow != null) {
					constructDetailsRow(userMailDetails, userRow);
				}
			} else {
				adminMailDetails.put("sendEmailTo", "");
				adminMailDetails.put("subject", "");
				adminMailDetails.put("senderName", "");
				adminMailDetails.put("message", "");
				adminMailDetails.put("emailEnabled", "");
				userMailDetails.put("sendEmailTo", "");
				userMailDetails.put("subject", "");
				userMailDetails.put("senderName", "");
				userMailDetails.put("message", "");
				userMailDetails.put("emailEnabled", "");
			}
			finalEmailDetails.put("adminMailDetails", adminMailDetails);
			finalEmailDetails.put("userMailDetails", userMailDetails);
		}catch(Exception ex) {
			SyMLogger.error(logger,sourceClass,"getEmailAlertDetails", "Exception while getting alert mail details",ex);
		}
		return finalEmailDetails;
	}
	
	private void constructDetailsRow(Hashtable mailDetails, Row row) {
		mailDetails.put("sendEmailTo", row.get("EMAIL_TO"));
		mailDetails.put("senderName", row.get("SENDER_NAME"));
		mailDetails.put("message", row.get("MESSAGE"));
		mailDetails.put("subject", row.get("SUBJECT"));
		mailDetails.put("emailEnabled", row.get("SEND_EMAIL_ENABLED"));
	}

	@Override
	public Hashtable updateProhibitEmailAlerts(Long customerID, Map postData) throws DCAPIException {
		Hashtable finalStatus = new Hashtable();
		String status = "success";
		String statusMessage = "Successfully updated email alerts for prohibited software.";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		try {
			if (postData.containsKey("adminMailDetails") || postData.containsKey("userMailDetails")) {
				logObj.put("adminMailDetails", postData.get("adminMailDetails"));
				logObj.put("userMailDetails", postData.get("userMailDetails"));
				DataObject dobj = DataAccess.get("EmailDetails", new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", 0)));
				Row adminRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", 0));
				// The existing-row check must happen before updateEmailAlertRow, which creates a
				// new row when given null. Afterwards a new row and an existing one can no longer
				// be told apart, so the choice between addRow and updateRow would be lost.
				boolean edit = adminRow != null;
				Row userRow = dobj.getRow("EmailDetails",
						new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", 0));
				adminRow = updateEmailAlertRow(postData, "adminMailDetails", adminRow, customerID);
				
				if(adminRow != null && edit) {
					dobj.updateRow(adminRow);
				}else if(adminRow != null && !edit) {
					dobj.addRow(adminRow);
				}
				// Recomputed for the user row for the same reason. It must be read before
				// updateEmailAlertRow replaces a null row.
				edit = userRow != null;
				userRow = updateEmailAlertRow(postData, "userMailDetails", userRow, customerID);
				if(userRow != null && edit) {
					dobj.updateRow(userRow);
				}else if(userRow != null && !edit) {
					dobj.addRow(userRow);
				}
				// A single update call persists both the admin and user rows together.
				DataAccess.update(dobj);
			}else {
				statusMessage = "No data provided to update.";
				logObj.put("Alerts", "No data provided to update.");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,"updateProhibitEmailAlerts", "Exception while updating alert mail details", e);
			statusMessage = "Unable to update mail alert details. Please refer logs.";
		}
		finalStatus.put("status", status);
		finalStatus.put("statusMessage", statusMessage);
		logObj.put("status", status);
		logObj.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Configure_PSW_Alerts", logObj, Level.INFO);
		return finalStatus;
	}
	
	private Row updateEmailAlertRow(Map postData, String role, Row row, Long customerID) throws JSONException	{
		// If no row exists and the role is absent from the post data, the result is null and the
		// caller adds nothing. If a row exists but the role is absent, the row is disabled rather
		// than deleted.
		if(row == null && postData.containsKey(role)) {
			LinkedHashMap alertDetails = (LinkedHashMap) postData.get(role);
			row = new Row("EmailDetails");
			row = constructEmailDetailsRow(row, alertDetails);
		}else if(row != null) {
			if(!postData.containsKey(role)) {
				row.set("SEND_EMAIL_ENABLED", false);
			} else {
				LinkedHashMap alertDetails = (LinkedHashMap) postData.get(role);
				row = constructEmailDetailsRow(row, alertDetails);
			}
		}
		if(row != null) {
			// Customer and role are set on both new and existing rows. Any role key other than
			// adminMailDetails maps to "user".
			row.set("CUSTOMER_ID", customerID);
			row.set("SEND_EMAIL_TO", role.equalsIgnoreCase("adminMailDetails") ? "admin" : "user");
		}
		return row;
	}
	
	private Row constructEmailDetailsRow(Row row, LinkedHashMap alertDetails) {
		row.set("EMAIL_TO", alertDetails.get("sendEmailTo"));
		row.set("SENDER_NAME", alertDetails.get("senderName"));
		row.set("MESSAGE", alertDetails.get("message"));
		row.set("SUBJECT",alertDetails.get("subject"));
		// EMAIL_TYPE is always "prohibited", which matches the lookup criteria used by the read
		// and update methods.
		row.set("EMAIL_TYPE", "prohibited");
		// emailEnabled must be present, since toString on a missing value throws and the caller
		// reports a failed update. Any value other than "true", in any case, is stored as false.
		row.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean(alertDetails.get("emailEnabled").toString()));
		return row;
	}

	@Override
	public Hashtable getAutoUninstallPolicyDetails(Long customerID) throws DCAPIException {
		Hashtable finalAutoUninstallDetails = new Hashtable();
		try {
			DataObject dataObj = DataAccess.get("InvProhibitedSWParams", new Criteria(Column.getColumn("InvProhibitedSWParams", "CUSTOMER_ID"), customerID, 0));
			Row pswParamRow = dataObj.getRow("InvProhibitedSWParams");
			if(pswParamRow != null) {
				// The boolean flags are converted to strings so they match the string defaults
				// returned when no row exists.
				finalAutoUninstallDetails.put("enableAutoUninstallation", pswParamRow.get("ENABLE_SW_UNINSTALLATION").toString());
				finalAutoUninstallDetails.put("startupUninstallSoftwareCount", pswParamRow.get("SW_UNINSTALL_COUNT"));
				finalAutoUninstallDetails.put("enableNativeAlert", pswParamRow.get("ENABLE_NATIVE_ALERT").toString());
				finalAutoUninstallDetails.put("nativeUninstallMessage", pswParamRow.get("UNINSTALL_ALERT_MESSAGE"));
				finalAutoUninstallDetails.put("noOfDaysToWaitToUninstall", pswParamRow.get("DAYS_TO_WAIT"));
			}else {
				finalAutoUninstallDetails.put("enableAutoUninstallation", "false");
				finalAutoUninstallDetails.put("startupUninstallSoftwareCount", "5");
				finalAutoUninstallDetails.put("enableNativeAlert", "false");
				finalAutoUninstallDetails.put("nativeUninstallMessage", "--");
				finalAutoUninstallDetails.put("noOfDaysToWaitToUninstall", "0");
			}
		} catch (Exception e) {
			SyMLogger.error(logger,sourceClass,"getAutoUninstallaPolicyDetails", "Exception while getting auto uninstall policy details.", e);
		}
		return finalAutoUninstallDetails;
	}

	@Override
	public Hashtable updateAutoUninstallPolicy(Long customerID, Map postData) throws DCAPIException {
		Hashtable finalAutoUninstallPolicy = new Hashtable();
		String status = "success";
		String statusMessage = "Successfully updated auto uninstall policy for prohibited software.";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		logObj.put("Auto_Uninstall_Policy", postData);
		String  modulecommand = "--";
		try {
			if(postData != null && !postData.isEmpty()) {
				DataObject dataObj = DataAccess.get("InvProhibitedSWParams", new Criteria(Column.getColumn("InvProhibitedSWParams", "CUSTOMER_ID"), customerID, 0));
				Row pswParamRow = dataObj.getRow("InvProhibitedSWParams");
				if(pswParamRow == null) {
					pswParamRow = new Row("InvProhibitedSWParams");
					pswParamRow = constructPSWParamsRow(pswParamRow, postData);
					pswParamRow.set("CUSTOMER_ID", customerID);
					dataObj.addRow(pswParamRow);
				}else {
					pswParamRow = constructPSWParamsRow(pswParamRow, postData);
					dataObj.updateRow(pswParamRow);
				}
				DataAccess.update(dataObj);
				// The XML is regenerated only after DataAccess.update, so it is built from the
				// committed parameters.
				InvProhibitedSWReqUtil.regenerateXML(customerID);
				// Both flags are read again from postData. They exist at this point because
				// constructPSWParamsRow already required them.
				modulecommand = "Enable Auto Uninstall Policy is " + postData.get("enableAutoUninstallation").toString()
										+ ", Enable User Notification is " + postData.get("enableNativeAlert").toString();
			}else {
				statusMessage = "No data provided to update.";
				modulecommand = statusMessage;
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,"updateAutoUninstallPolicy", "Exception while updating auto uninstall policy details.", e);
			statusMessage = "Unable to update auto uninstall policy. Please refer logs.";
			modulecommand = statusMessage;
		}
		finalAutoUninstallPolicy.put("status", status);
		finalAutoUninstallPolicy.put("statusMessage", statusMessage);
		logObj.put("status", status);
		logObj.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Auto_Uninstall_Policy", logObj, Level.INFO);
		// The event log entry is written on every path, including empty input and failure, with
		// modulecommand describing the outcome.
		InvUtil.addEventLog(1113, customerID, modulecommand, null);
		return finalAutoUninstallPolicy;
	}
	
	/**
	 * All four keys must be present and the two counts must be integer strings. A missing key or
	 * non-numeric count throws, and the caller reports the update as failed.
	 */
	private Row constructPSWParamsRow(Row row, Map postData) {
		row.set("ENABLE_SW_UNINSTALLATION", postData.get("enableAutoUninstallation").toString());
		row.set("SW_UNINSTALL_COUNT", Integer.parseInt(postData.get("startupUninstallSoftwareCount").toString()));
		row.set("ENABLE_NATIVE_ALERT", postData.get("enableNativeAlert").toString());
		row.set("DAYS_TO_WAIT", Integer.parseInt(postData.get("noOfDaysToWaitToUninstall").toString()));
		// The alert message is replaced only when enableNativeAlert is "true", in any case.
		// Otherwise the stored message is kept, or set to "" on a new row, so turning the alert
		// off does not erase its text.
		if("true".equalsIgnoreCase(postData.get("enableNativeAlert").toString())) {
			row.set("UNINSTALL_ALERT_MESSAGE", postData.get("nativeUninstallMessage"));
		}else {
			row.set("UNINSTALL_ALERT_MESSAGE", row.get("UNINSTALL_ALERT_MESSAGE") != null ? row.get("UNINSTALL_ALERT_MESSAGE") : "");
		}
		return row;
	}

	@Override
	public Hashtable getRuleDetails(Long ruleID) throws DCAPIException {
		Hashtable finalRuleDetails = new Hashtable();
		Hashtable defTabDetails = InvSWMeteringUtil.getInstance().getRulesDetails(ruleID, null);
		finalRuleDetails.put("productName", defTabDetails.get("PRODUCT_NAME"));
		finalRuleDetails.put("ruleName", defTabDetails.get("DEFINITION_NAME"));
		finalRuleDetails.put("fileName", defTabDetails.get("FILE_NAME"));
		finalRuleDetails.put("originalFileName", defTabDetails.get("ORIGINAL_FILE_NAME"));
		finalRuleDetails.put("fileVersion", defTabDetails.get("FILE_VERSION"));
		finalRuleDetails.put("comments", defTabDetails.get("COMMENTS"));
		finalRuleDetails.put("softwareID", getSoftwareIDForRuleID(ruleID));
		return finalRuleDetails;
	}
	
	private Long getSoftwareIDForRuleID(Long ruleID) {
		// 0 is returned when the rule has no customer relation row or the lookup throws.
		Long softwareID = 0l;
		try {
			DataObject swMetObj = DataAccess.get("AppDefDetailsToCustomerRel",new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), ruleID, 0));
			Row swMeteringRow = swMetObj.getRow("AppDefDetailsToCustomerRel");
			if( swMeteringRow != null) {
				softwareID = ((Long) swMeteringRow.get("SOFTWARE_ID"));
			}
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass,"getAvailableRules", "Exception while creating or updating the given category.",e);
		}
		return softwareID;
	}

	@Override
	public Hashtable addOrUpdateSWMeteringRuleDetails(Long customerID, Long ruleID, Map postData, String userName, Long techID) throws DCAPIException {
		Hashtable status = new Hashtable();
		// A null ruleID means a new rule. The same choice is passed to addOrUpdateRules as the
		// "false"/"true" update flag.
		String operation = ruleID == null ? "Add" : "Update";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		logObj.put("SW_Metering_Rule_ID", ruleID);
		try {
			// softwareID is required and must parse as a long. It is parsed before the scope
			// check, so a bad value ends in the generic failure status.
			Long swID = Long.parseLong(postData.get("softwareID").toString());
			boolean accessPermission = new InvSWUtils().checkIfSoftwareManaged(swID,techID);
			if(accessPermission) {
				Hashtable defTabDetails = new Hashtable();
				defTabDetails.put("PRODUCT_NAME", getValue(postData, "productName"));
				defTabDetails.put("DEFINITION_NAME", postData.get("ruleName"));
				defTabDetails.put("FILE_NAME", postData.get("fileName"));
				defTabDetails.put("ORIGINAL_FILE_NAME", getValue(postData, "originalFileName"));
				defTabDetails.put("FILE_VERSION", getValue(postData, "fileVersion"));
				defTabDetails.put("COMMENTS", getValue(postData, "comments"));
				defTabDetails.put("MODIFIED_BY", userName);
				Object[] swIDs = new Object[] {swID};
				InvSWMeteringUtil.getInstance().addOrUpdateRules(defTabDetails, customerID, ruleID == null ? "false" : "true", swIDs);
				status.put("status", "success");
				status.put("statusMessage", operation + " rule operation successful.");
				logObj.put("SW_Metering_Details", defTabDetails);
				logObj.put("status", "success");
				logObj.put("statusMessage", operation + " rule operation successful.");
			}else {				
				// This is rethrown by the first catch below, so an out-of-scope software reaches
				// the caller as a BAD_REQUEST. Other exceptions are turned into a failure status
				// instead.
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software is not under the scope of the user", new String[] {});
			}
		} catch (DCAPIException ex) {
			throw ex;
		}catch (Exception e) {
			status.put("status", "failure");
			logObj.put("status", "failure");
			status.put("statusMessage", operation + " rule operation failed.");
		}
		SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logObj, Level.INFO);
		return status;
	}
}
