/*
 * Stores per-customer user-assignment rules and toggles whether they are active.
 * generateUserAssignmentRules writes the supplied rules JSON to a file under the customer's client
 * data directory. It then records the relative path and modification time in the
 * UserAssignmentRules table, updating that customer's row or adding one. Each stored rules row is
 * followed by one MDM settings JSON regeneration and rebuilt agent settings XMLs.
 * updateUserAssignmentJson sets the STATUS column for one customer, or for all customers when
 * given -1, then rebuilds the agent settings XMLs.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.inventory.JSONUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.SoMOnboardUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAssignmentUtil {
    private Logger somLogger = Logger.getLogger("SoMLogger");

    public Boolean generateUserAssignmentRules(JSONObject jsonObject) throws JSONException {
	// Missing keys throw JSONException here, before any file is written.
	Long customerID = jsonObject.getLong("CUSTOMER_ID");
	JSONObject rulesJson = jsonObject.getJSONObject("rulesJSON");
	Long modifiedTime = jsonObject.getLong("lastModifiedTime");
	Boolean isRulesJsonGenerated = Boolean.FALSE;
	String rulesJsonPath = null;
	try {
	    // The file is written at an absolute path, for example
	    // client-data-dir/42/UserAssignmentRules.json for customer 42, while the table gets the
	    // relative form built below.
	    rulesJsonPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "UserAssignmentRules.json";
	    JSONUtil.writeJSONObjectToFile(rulesJson, rulesJsonPath);
	    isRulesJsonGenerated = true;
	} catch (Exception ex) {
	    // A write failure leaves the flag false, so no table row is touched and false is returned.
	    somLogger.log(Level.SEVERE, "Exception while adding/updating Replication Policy JSON in client data ", ex);
	}
	if (isRulesJsonGenerated.booleanValue()) {
	    String rulesJsonPathToDB = DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + "UserAssignmentRules.json";
	    // Database errors in this step are logged inside addorUpdateUserAssignmentRules and not
	    // passed on, so true is returned once the file is written.
	    addorUpdateUserAssignmentRules(customerID, rulesJsonPathToDB, modifiedTime);
	    return Boolean.valueOf(true);
	} 
	return Boolean.valueOf(false);
    }

    private void addorUpdateUserAssignmentRules(Long customerID, String filePath, Long modifiedTime) {
	Row rulesRow = new Row("UserAssignmentRules");
	rulesRow.set("CUSTOMER_ID", customerID);
	try {
	    // The row holding only CUSTOMER_ID serves as the lookup key, and the same Row object
	    // becomes the new row if none is found.
	    DataObject rulesDO = SyMUtil.getPersistence().get("UserAssignmentRules", rulesRow);
	    if (rulesDO != null && !rulesDO.isEmpty()) {
		Row existingRow = rulesDO.getFirstRow("UserAssignmentRules");
		existingRow.set("RULES_FILEPATH", filePath);
		existingRow.set("RULES_MODIFIED_TIME", modifiedTime);
		// Re-saving rules marks an existing row active again; the insert branch leaves STATUS
		// unset.
		existingRow.set("STATUS",  new Integer(1));
		rulesDO.updateRow(existingRow);
		SyMUtil.getPersistence().update(rulesDO);
	    } else {
		rulesRow.set("RULES_FILEPATH", filePath);		
		rulesRow.set("RULES_MODIFIED_TIME", modifiedTime);
		rulesDO.addRow(rulesRow);
		SyMUtil.getPersistence().add(rulesDO);
	    } 
	    // Runs after either branch, so settings are rebuilt whether the row was added or updated.
	    SoMOnboardUtil.getInstance().regenerateMDMSettingsJsonOnce();
	    AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
	} catch (DataAccessException ex) {
	    somLogger.log(Level.SEVERE, "Updating user assignment rules throws exception ->", ex);
	} 
    }

    public void updateUserAssignmentJson(long customerId, boolean isEnable) throws DataAccessException {
	UpdateQuery updateQuery = new UpdateQueryImpl("UserAssignmentRules");
	updateQuery.setUpdateColumn("STATUS", (isEnable ? 1 : 0));
	// Without criteria every customer's row is updated; for example, (5, false) sets STATUS to 0
	// only on customer 5's row.
	if (customerId != -1L) {
	    Criteria criteria = new Criteria(Column.getColumn("UserAssignmentRules", "CUSTOMER_ID"), Long.valueOf(customerId), QueryConstants.EQUAL);
	    updateQuery.setCriteria(criteria);
	} 
	SyMUtil.getPersistence().update(updateQuery);
	somLogger.log(Level.SEVERE, "Updated User Assignment rules. Status: {0}, Customer: {1}. Generating Agent Settings XML.", new Object[] { Boolean.valueOf(isEnable), Long.valueOf(customerId) });
	// Regeneration mirrors the update: one customer, or all customers for -1. A
	// DataAccessException from the update propagates before this point.
	if (customerId != -1L) {
	    AgentSettingsUtil.generateAgentSettingsXMLs(customerId);
	} else {
	    AgentSettingsUtil.generateAgentSettingsXMLsForAllCustomers();
	} 
    }
}
