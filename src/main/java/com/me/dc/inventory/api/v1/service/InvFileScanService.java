/*
 * Serves file-scan rule requests for one customer: reading a rule with its extensions, adding or
 * updating a rule, changing the state of a set of rules, listing rule names and extensions, and
 * reporting the file-scan schedule. Writes are handed to InvFileScanRulesUtil, and its returned
 * string is compared with "failed" to choose between a failure and a success status message. Both
 * write methods return status and statusMessage in a Hashtable and record the same values, along
 * with the request details, in a security one-line log under File_Scan_Rule_Changes. Database
 * reads filter by customer ID and return empty collections when nothing matches or an exception is
 * logged.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvFileScanRulesUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONObject;

public class InvFileScanService {
	Logger logger = Logger.getLogger("InvFileScanService");
	private static String sourceClass = InvFileScanService.class.getName();
	
	/**
	 * Due to the inner join, a rule is returned only if it has an InvFileScanRulesExtn row, and
	 * only if it belongs to customerID; otherwise the Hashtable stays empty.
	 */
	public Hashtable getRuleDetails(Long ruleID, Long customerID) {
		Hashtable hashtable = new Hashtable();
		String methodName ="getRuleDetails";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvFileScanRules"));
			selectQuery.addJoin(new Join("InvFileScanRules", "InvFileScanRulesExtn", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvFileScanRules", "RULE_ID"), ruleID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column(null, "*"));

			DataObject dataObject = DataAccess.get(selectQuery);
			if (!dataObject.isEmpty()) {

				Row fileScanRuleRow = dataObject.getRow("InvFileScanRules");
				Row fileScanRuleExtnRow = dataObject.getRow("InvFileScanRulesExtn");

				// ruleID is echoed from the argument, not read from the row.
				hashtable.put("ruleID", ruleID);
				hashtable.put("ruleName", fileScanRuleRow.get("RULE_NAME"));
				hashtable.put("fileExtensions", fileScanRuleExtnRow.get("FILE_EXTENSION"));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while getting rule details for the given ruleId", e);
		}

		return hashtable;
	}

	public Hashtable addOrUpdateFileScanRuleDetails(Long customerID,Long ruleID, Map postData, String userName) {
		Hashtable hashtable = new Hashtable();
		String methodName = "addOrUpdateFileScanRuleDetails";
		String status = "success";
		// postData must contain both ruleName and fileExtensions, and their toString values are
		// what get stored.
		String RuleName = postData.get("ruleName").toString();
		String fileExtension = postData.get("fileExtensions").toString();
		String message;
		// The regex removes every literal dot, so ".txt,.pdf" becomes "txt,pdf" before it is
		// logged or saved.
		fileExtension = fileExtension.replaceAll("\\.", "");
		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("Rule_ID", ruleID);
		logData.put("Rule_Name", RuleName);
		logData.put("File_Extension", fileExtension);
		logData.put("User_Name", userName);
		try {
			// A non-null ruleID updates that rule, while a null ruleID adds a new rule under
			// customerID.
			if (ruleID != null) {
				message = InvFileScanRulesUtil.UpdateRuletoDB(ruleID,"update",RuleName,fileExtension,userName);
			}
			else{
				message = InvFileScanRulesUtil.addRuletoDB(customerID,"new", RuleName, fileExtension, userName);
			}
			// A "failed" result, matched in any case, sets status to failure as well as the message.
			status = "failed".equalsIgnoreCase((message)) ? "failure" : status;
			message =  "failed".equalsIgnoreCase((message)) ? "Unable to update the rule with given details. Please refer logs." : "Successfully updated the rule with given details";
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while updating rule details for the given ruleId", e);
			status = "failure";
			message = "Unable to update the rule with given details. Please refer logs."; 
		}
		hashtable.put("status", status);
		hashtable.put("statusMessage", message);
		logData.put("status", status);
		logData.put("statusMessage", message);
		// Logging happens after status and message are settled, so the log records the same
		// outcome the caller receives, including the exception path.
		SecurityOneLineLogger.log("Inventory", "File_Scan_Rule_Changes", logData, Level.INFO);
		return hashtable;
	}

	/**
	 * Applies action to every rule in rulesArray through InvFileScanRulesUtil.modifyRule, passing
	 * the user's name and login ID.
	 */
	public Hashtable updateFileScanRule(Long customerID, Long[] rulesArray, String action, DCUser dcUser) {
		String methodName = "updateFileScanRule";
		Hashtable hashtable = new Hashtable();
		String status = "success";
		String message = null;

		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerID);
		// Arrays.asList makes the ID array appear in the JSON log as a list instead of an array
		// reference.
		logData.put("Rule_ID", Arrays.asList(rulesArray));
		logData.put("Action", action);
		logData.put("User_Name", dcUser.getName());
		// An empty ID array returns a failure without calling modifyRule, though the attempt is
		// still logged.
		if (rulesArray.length > 0) {
			try {
				message = InvFileScanRulesUtil.modifyRule(rulesArray,action,dcUser.getName(),dcUser.getLoginID(),customerID);
				// Unlike in addOrUpdateFileScanRuleDetails, this "failed" comparison is
				// case-sensitive.
				status = "failed".equals(message) ? "failure" : status;
				message = "failed".equals(message) ? "Unable to update the rule with given details. Please refer logs." : "Successfully updated the rule with given details";
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while updating rule status for the given ruleId", e);
				status = "failure";
				message = "Unable to update status the rule. Please refer logs.";
			}
		} else {
			status = "failure";
			message = "Rule IDs not provided to update the status.";
		}

		hashtable.put("status", status);
		hashtable.put("statusMessage", message);
		logData.put("status", status);
		logData.put("statusMessage", message);
		SecurityOneLineLogger.log("Inventory", "File_Scan_Rule_Changes", logData, Level.INFO);

		return hashtable;
	}

	/**
	 * Converts the ruleID entry of a request body into the array that updateFileScanRule takes; a
	 * missing key gives an empty array, which updateFileScanRule reports as a failure.
	 */
	public Long[] getRuleIDS(Map postData) {
		if (!postData.containsKey("ruleID")) {
			return new Long[0];
		}
		// The entry must be a list of strings, and each one is parsed with Long.valueOf, so
		// ["3","7"] becomes {3, 7}.
		ArrayList<String> ruleIDList = (ArrayList) postData.get("ruleID");
		String[] strArray = ruleIDList.toArray(new String[ruleIDList.size()]);
		return Stream.of(strArray).map(Long::valueOf).collect(Collectors.toList()).toArray(new Long[ruleIDList.size()]);
	}

	public Hashtable getNextScanScheduledTime(Long customerID) {
		Hashtable hashtable = new Hashtable();
		// The schedule is looked up by a per-customer name, so customer 5 uses
		// "InvFileScanTaskScheduler_5".
		Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("InvFileScanTaskScheduler_" + customerID);
		String nextScheduledTime = "--";
		// A null or -1 next execution time leaves the display value as "--".
		if (nextExecTime != null && nextExecTime != -1) {
			nextScheduledTime = Utils.getEventTime(nextExecTime);
		}
		// isScheduled reports the scheduler state of the schedule class registered under that same
		// per-customer name.
		boolean state = ApiFactoryProvider.getSchedulerAPI().getSchedulerState((ApiFactoryProvider.getSchedulerAPI().getSchedulerClassID("InvFileScanTaskScheduler_" + customerID))) ? Boolean.TRUE : Boolean.FALSE;
		hashtable.put("nextScheduledTime", nextScheduledTime);
		hashtable.put("isScheduled", state);

		return hashtable;
	}

	public ArrayList getRules(Long customerID) {
		DataObject dataObject = null;
		ArrayList ruleList = new ArrayList();
		try {
			dataObject = DataAccess.get("InvFileScanRules", new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row;
				// The add sits in the loop's update clause, so it runs after each row is assigned,
				// which collects one RULE_NAME per InvFileScanRules row of the customer.
				for (Iterator iterator = dataObject.getRows("InvFileScanRules");iterator.hasNext();ruleList.add(row.get("RULE_NAME").toString())) {
					row = (Row) iterator.next();
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getRules", "Exception occurred while getting the existing file scan rules", e);
		}
		return ruleList;
	}

	public ArrayList getRuleExtensions(Long customerID) {
		DataObject dataObject = null;
		ArrayList extensionList = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvFileScanRules"));
			// Two inner joins run from rules, through the rule-to-file-type relation, to
			// InvFileTypes, so rules with no file types add nothing.
			selectQuery.addJoin(new Join("InvFileScanRules", "InvFileScanRulesToFileTypesRel", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("InvFileScanRulesToFileTypesRel", "InvFileTypes", new String[] { "FILE_TYPE_ID" }, new String[] { "FILE_TYPE_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

			dataObject = DataAccess.get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row;
				// Extensions are read from the joined InvFileTypes rows, not from the rule rows
				// themselves.
				for (Iterator iterator = dataObject.getRows("InvFileTypes");iterator.hasNext();extensionList.add(row.get("FILE_EXTENSION").toString())) {
					row = (Row) iterator.next();
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getRuleExtensions", "Exception occurred while getting the existing file scan rules extension", e);
		}
		return extensionList;
	}
}
