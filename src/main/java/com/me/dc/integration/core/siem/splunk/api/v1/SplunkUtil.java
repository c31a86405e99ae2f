/*
 * Stores and reports the state of a Splunk integration in the product database through the
 * persistence layer's query objects and DataObject rows. SplunkConfigDetails holds named
 * configurations. SplunkInputDetails holds one input per module, linked to a configuration by
 * SPLUNK_CONFIG_ID. IntegrationParams keeps the isSplunkIntegrated flag and the
 * SPLUNK_ENABLED_TIME stamp. A configuration must be inserted before an input can name it, because
 * inputs resolve their config id by looking up the configuration name. Most public methods catch
 * and log their own exceptions and report failure as a map with "status" set to "error" and a
 * "message".
 */
package com.me.dc.integration.core.siem.splunk.api.v1;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-instance state: every method reads and writes the database directly, so the shared
 * instance and the static methods work on the same data.
 */
@SuppressWarnings("rawtypes")
public class SplunkUtil {

    private static Logger logger = Logger.getLogger("SplunkIntegrationLog");

    /**
     * Public and mutable, so any caller can replace or clear the instance that getInstance hands
     * out.
     */
    public static SplunkUtil splunkUtil = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls, unless
     * the field has been reassigned; the check and the assignment are not synchronized.
     */
    public static SplunkUtil getInstance() {
        if (splunkUtil == null) {
            splunkUtil = new SplunkUtil();
        }
        return splunkUtil;
    }

    /**
     * Registers a configuration name. It returns "success" even when the name already exists, with
     * a message saying so. Only a new name writes a row, sets isSplunkIntegrated to "true" and
     * logs the configured event.
     */
    public HashMap insertConfigDetails(Map payload) {
        HashMap response = new HashMap();
        try {
            // The three removals take productCode, userName and customerId out of the payload
            // before the emptiness check, so that check sees only the remaining keys. A missing
            // key makes remove return null, and the NullPointerException falls into the catch,
            // which returns the generic error response.
            String productCode = payload.remove("productCode").toString();
            String userName = payload.remove("userName").toString();
            Long customerId = Long.valueOf(payload.remove("customerId").toString());
            // If nothing is left after the removals, the call only checks the product code. For
            // example, a payload of just productCode, userName and customerId gets "success" when
            // the code matches the server's "productcode" value, and nothing is written.
            if (payload != null && !payload.isEmpty()) {
                if (payload.containsKey("config_name")) {
                    String config_name = payload.get("config_name").toString();
                    SelectQuery sq = new SelectQueryImpl(new Table("SplunkConfigDetails"));
                    sq.addSelectColumn(Column.getColumn("SplunkConfigDetails", "*"));
                    Criteria configCri = new Criteria(Column.getColumn("SplunkConfigDetails", "CONFIG_NAME"), config_name, 0);
                    sq.setCriteria(configCri);
                    // The query is filtered by name, so getRow returns the first match or null
                    // when the name is new.
                    DataObject dob = SyMUtil.getPersistence().get(sq);
                    Row row = dob.getRow("SplunkConfigDetails");
                    if (row == null) {
                        row = new Row("SplunkConfigDetails");
                        row.set("CONFIG_NAME", config_name);
                        dob.addRow(row);
                        SyMUtil.getPersistence().update(dob);
                        response.put("message", "Configuration Data inserted Successfully");
                        // This runs after the row is saved. updateIntegrationParams swallows its
                        // own errors, so a failure to set the flag still leaves a "success"
                        // response.
                        this.updateIntegrationParams("true");
                        DCEventLogUtil.getInstance().addEvent(1850, userName, null, "dc.integrations.splunk.configured", "", false, customerId);
                    } else {
                        response.put("message", "Server already configured");
                    }
                    response.put("status", "success");
                } else {
                    return this.createErrorResponse("Need configuration name to update config details", response);
                }
            } else if (ProductUrlLoader.getInstance().getValue("productcode").equals(productCode)) {
                response.put("status", "success");
            } else {
                return this.createErrorResponse("Invalid Product", response);
            }
            return response;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  insertConfigDetails ", e);
            return this.createErrorResponse("Error while inserting config data in Endpoint Central server", response);
        }
    }

    /**
     * Adds an input for a module or updates it, or returns early when nothing changed. The four
     * required keys are checked up front, and their toString calls assume none of the values is
     * null.
     */
    public HashMap insertUpdateSkipInputDetails(Map inputDetails) {
        HashMap response = new HashMap();
        try {
            if (inputDetails != null && inputDetails.containsKey("input_name") && inputDetails.containsKey("module_id") && inputDetails.containsKey("interval") && inputDetails.containsKey("config_name")) {
                String input_name = inputDetails.get("input_name").toString();
                String module_id = inputDetails.get("module_id").toString();
                String interval = inputDetails.get("interval").toString();
                String config_name = inputDetails.get("config_name").toString();
                // module_id goes into the response first, so every later path, including the error
                // responses built on this map, echoes it back to the caller.
                response.put("module_id", module_id);
                String update_flag = "false";
                if (inputDetails.containsKey("update_flag")) {
                    update_flag = inputDetails.get("update_flag").toString();
                }
                // With update_flag "true", the module's existing input is deleted first, so the
                // lookup below finds no row and the insert branch runs. The delete also sets
                // RETAIN_RESOLVED_VULN_DATA to "false", which is set back to "true" after the
                // save.
                if (update_flag.equals("true")) {
                    deleteInput(module_id);
                }
                // No criteria are set on this query, so every input row is loaded. inputCri is
                // used only to pick this module's row out of the loaded DataObject, which is why
                // the later update goes through the same dob.
                SelectQuery sq = new SelectQueryImpl(new Table("SplunkInputDetails"));
                sq.addSelectColumn(Column.getColumn("SplunkInputDetails", "*"));
                Criteria inputCri = new Criteria(
                        Column.getColumn("SplunkInputDetails", "MODULE_ID"), module_id, 0);
                boolean insertFlag = false;
                DataObject dob = SyMUtil.getPersistence().get(sq);
                Row row = dob.getRow("SplunkInputDetails", inputCri);
                if (row == null) {
                    row = new Row("SplunkInputDetails");
                    insertFlag = true;
                } else {
                    String configured_input_name = row.get("INPUT_NAME").toString();
                    // One module may have only one input. A different input name for an already
                    // configured module is rejected, and the existing name is returned as
                    // configured_input_name.
                    if (!configured_input_name.equals(input_name)) {
                        response.put("configured_input_name", configured_input_name);
                        return this.createErrorResponse("Input already configured for this server", response);
                    }
                    // Nothing changed for this input, so skip the update
                    if (row.get("INTERVAL").toString().equals(interval) && row.get("SPLUNK_CONFIG_ID").toString().equals(getConfigID(config_name))) {
                     return response;
                    }
                }
                row.set("INPUT_NAME", input_name);
                row.set("MODULE_ID", module_id);
                // getConfigID returns null when the configuration name is unknown, so the id is
                // always stored as whatever that lookup produced.
                row.set("SPLUNK_CONFIG_ID", getConfigID(config_name));
                row.set("INTERVAL", interval);
                // Only new rows get the initial SYNC_STATUS and REMARKS. An updated row keeps its
                // last sync status, remarks and last sync time.
                if (insertFlag) {
                    row.set("SYNC_STATUS", "Input Configured");
                    row.set("REMARKS", "First Sync hasn't happened");
                    dob.addRow(row);
                    response.put("message", "Data Added for the Input");
                } else {
                    dob.updateRow(row);
                    response.put("message", "Data Updated for the Input");
                }
                SyMUtil.getPersistence().update(dob);
                response.put("status", "success");
                // Runs after every successful insert or update, which undoes the "false" set by
                // deleteInput on the update_flag path.
                SMPUtil.updateVulnParameter("RETAIN_RESOLVED_VULN_DATA", "true");
                SelectQuery integrationParamsSq = new SelectQueryImpl(new Table("IntegrationParams"));
                integrationParamsSq.addSelectColumn(new Column("IntegrationParams", "PARAM_NAME"));
                Criteria splunkCri = new Criteria(new Column("IntegrationParams", "PARAM_NAME"), "SPLUNK_ENABLED_TIME",
                        0);
                integrationParamsSq.setCriteria(splunkCri);
                DataObject splunkDob = DataAccess.get(integrationParamsSq);

                Row splunkEnabledRow = splunkDob.getRow("IntegrationParams");
                // SPLUNK_ENABLED_TIME is written only when the parameter is absent, so it keeps
                // the time of the first input ever saved. Later saves leave the stamp alone, and
                // deleting inputs does not clear it.
                if (splunkEnabledRow == null) {
                    splunkEnabledRow = new Row("IntegrationParams");
                    splunkEnabledRow.set("PARAM_NAME", "SPLUNK_ENABLED_TIME");
                    splunkEnabledRow.set("PARAM_VALUE", Long.toString(SyMUtil.getCurrentTimeInMillis()));
                    splunkDob.addRow(splunkEnabledRow);
                    SyMUtil.getPersistence().update(splunkDob);
                }
            } else {
                // A fresh map is passed here, so this error response carries only "status" and
                // "message".
                return this.createErrorResponse("Need input name, configuration name, module id and interval to configure input", new HashMap());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  insertUpdateSkipInputDetails ", e);
            return this.createErrorResponse("Error while inserting input data in Endpoint Central server", response);
        }
        return response;
    }

    /**
     * Inserts or updates the isSplunkIntegrated parameter with the given string. The query filters
     * on PARAM_NAME, so the parameter is treated as a single row. Exceptions are logged and
     * dropped, so callers cannot tell whether the write happened.
     */
    private void updateIntegrationParams(String splunkIntegStatus) {
        try {
            SelectQuery integrationParamsSq = new SelectQueryImpl(new Table("IntegrationParams"));
            integrationParamsSq.addSelectColumn(new Column("IntegrationParams", "PARAM_NAME"));
            Criteria splunkCri = new Criteria(new Column("IntegrationParams", "PARAM_NAME"), "isSplunkIntegrated",
                    0);
            integrationParamsSq.setCriteria(splunkCri);
            DataObject dob = DataAccess.get(integrationParamsSq);
            Row splunkIntegStatusRow = dob.getRow("IntegrationParams");
            if (splunkIntegStatusRow == null) {
                splunkIntegStatusRow = new Row("IntegrationParams");
                splunkIntegStatusRow.set("PARAM_NAME", "isSplunkIntegrated");
                splunkIntegStatusRow.set("PARAM_VALUE", splunkIntegStatus);
                dob.addRow(splunkIntegStatusRow);
            } else {
                splunkIntegStatusRow.set("PARAM_VALUE", splunkIntegStatus);
                dob.updateRow(splunkIntegStatusRow);
            }
            SyMUtil.getPersistence().update(dob);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  updateIntegrationParams ", e);
        }
    }

    /**
     * Returns every column of the APIDetails row for the given module_id, keyed by the lowercase
     * column name; for example, a MODULE_NAME column becomes the key "module_name". Although the
     * method declares DataAccessException, all exceptions are caught inside and turned into an
     * error map.
     */
    public HashMap getApiDetails(Map moduleDetails) throws DataAccessException {
        HashMap response = new HashMap();
        try {
            if (moduleDetails.containsKey("module_id")) {
                String module = moduleDetails.get("module_id").toString();
                SelectQuery sq = new SelectQueryImpl(new Table("APIDetails"));
                sq.addSelectColumn(Column.getColumn("APIDetails", "*"));
                Criteria moduleCri = new Criteria(
                        Column.getColumn("APIDetails", "MODULE_ID"), module, 0);
                sq.setCriteria(moduleCri);
                DataObject dob = SyMUtil.getPersistence().get(sq);
                if (!dob.isEmpty()) {
                    // If several rows match the module id, only the first one returned by getRow
                    // is copied.
                    Row row = dob.getRow("APIDetails");
                    List columns = row.getColumns();
                    for (int i = 0; i < columns.size(); i++) {
                        String col = columns.get(i).toString();
                        response.put(col.toLowerCase(), row.get(col));
                    }
                } else {
                    return this.createErrorResponse("There is "
                            + "no module" +
                            " with the name: " + module, new HashMap());
                }
            } else {
                return this.createErrorResponse("Need module ID to fetch module details", new HashMap());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  getApiDetails ", e);
            return this.createErrorResponse("Error while getting API details Endpoint Central server", response);
        }
        return response;
    }

    /**
     * Builds the status summary shown for the integration. An empty map means no input exists or
     * the query failed, since errors are only logged.
     */
    public HashMap getSplunkData() {
        HashMap inputDetails = new HashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SplunkInputDetails"));
            sq.addSelectColumn(new Column("SplunkInputDetails", "*"));
            DataObject dob = DataAccess.get(sq);
            if (dob.isEmpty()) {
               return inputDetails;
            }
            Iterator rowItr = dob.getRows("SplunkInputDetails");
            // Each pass writes the same five keys, so with several inputs the map ends up holding
            // only the values of the last row the iterator returned.
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                String module_name = getModuleName(row.get("MODULE_ID").toString());
                inputDetails.put("module", module_name);
                // INTERVAL is stored as text and parsed here. A non-numeric value throws, the
                // catch logs it, and the map is returned with whatever was filled before the
                // failure.
                inputDetails.put("interval", Integer.parseInt(row.get("INTERVAL").toString()));
                inputDetails.put("lastSuccessfulSyncTime", row.get("LAST_SUCCESSFUL_SYNC_TIME"));
                inputDetails.put("status", row.get("SYNC_STATUS") == null ? "--" : row.get("SYNC_STATUS").toString());
                inputDetails.put("remarks", row.get("REMARKS") == null ? "--" : row.get("REMARKS").toString());

            }
            SelectQuery splunkAPICredentialIdSq = new SelectQueryImpl(new Table("APICredentialScopeRel"));
            splunkAPICredentialIdSq.addSelectColumn(new Column("APICredentialScopeRel", "*"));
            splunkAPICredentialIdSq.addSelectColumn(new Column("APICredentialProperties", "*"));
            // The joins limit the credentials to those whose scope is named "SplunkIntegration"
            // and bring in their properties rows, which hold VALID_UPTO.
            splunkAPICredentialIdSq.addJoin(new Join("APICredentialScopeRel", "APICredentialScope", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 2));
            splunkAPICredentialIdSq.addJoin(new Join("APICredentialScopeRel", "APICredentialProperties", new String[]{"API_CREDENTIAL_ID"}, new String[]{"API_CREDENTIAL_ID"}, 2));
            Criteria scopeNameCri = new Criteria(Column.getColumn("APICredentialScope", "SCOPE_NAME"), "SplunkIntegration", 0);
            splunkAPICredentialIdSq.setCriteria(scopeNameCri);
            DataObject apiKeyDob = DataAccess.get(splunkAPICredentialIdSq);
            if (!apiKeyDob.isEmpty()) {
                Row row = apiKeyDob.getRow("APICredentialProperties");
                Long expiryDate = (Long) row.getLong("VALID_UPTO");
                // -1 means the API key never expires
                if (expiryDate.longValue() != -1L) {
                    if (expiryDate.longValue() < SyMUtil.getCurrentTimeInMillis()) {
                        // An expired key replaces the input's remarks, so the expiry warning takes
                        // precedence over the sync remarks set in the loop above.
                        inputDetails.put("remarks", "API Key expired. Regenerate API key and update in Splunk console");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util: getSplunkData ", e);
        }
        return inputDetails;
    }

    /**
     * Records the result of a sync for every input row with the given input_name. On success the
     * map returned is empty, with no "status" key.
     */
    public HashMap updateSyncStatus(Map syncStatusDetails) {
        HashMap response = new HashMap();
        try {
            if (syncStatusDetails.containsKey("status") && syncStatusDetails.containsKey("remarks") && syncStatusDetails.containsKey("input_name")) {
                String status = syncStatusDetails.get("status").toString();
                String remarks = syncStatusDetails.get("remarks").toString();
                String input_name = syncStatusDetails.get("input_name").toString();
                UpdateQuery updateSyncStatusQuery = new UpdateQueryImpl("SplunkInputDetails");
                updateSyncStatusQuery.setUpdateColumn("SYNC_STATUS", status);
                // For status "success", the caller's "remarks" value is not stored as remarks but
                // as LAST_SUCCESSFUL_SYNC_TIME, and REMARKS gets a fixed message. For any other
                // status, remarks are stored as sent and the last sync time is left as it was.
                if (status.equals("success")) {
                    updateSyncStatusQuery.setUpdateColumn("REMARKS", "All the vulnerability data has been posted to Splunk");
                    updateSyncStatusQuery.setUpdateColumn("LAST_SUCCESSFUL_SYNC_TIME", remarks);
                } else {
                    updateSyncStatusQuery.setUpdateColumn("REMARKS", remarks);
                }
                Criteria inputCriteria = new Criteria(new Column("SplunkInputDetails", "INPUT_NAME"), input_name, 0);
                updateSyncStatusQuery.setCriteria(inputCriteria);
                SyMUtil.getPersistence().update(updateSyncStatusQuery);
            } else {
                return this.createErrorResponse("Need input name, status and remarks to updates sync status", new HashMap());
            }
            return response;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  updateSyncStatus ", e);
            return createErrorResponse("Error while updating sync status in Endpoint Central server", response);
        }
    }

    /**
     * Returns SPLUNK_CONFIG_ID as a string, so callers compare it with the stored column value as
     * text. When no configuration has that name, the thrown exception is caught and null is
     * returned after logging.
     */
    private static String getConfigID(String config_name) {
        String config_id = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SplunkConfigDetails"));
            sq.addSelectColumn(Column.getColumn("SplunkConfigDetails", "*"));
            Criteria configNameCri = new Criteria(
                    Column.getColumn("SplunkConfigDetails", "CONFIG_NAME"), config_name, 0);
            sq.setCriteria(configNameCri);
            DataObject dob = DataAccess.get(sq);
            Row row = dob.getRow("SplunkConfigDetails");
            if (row == null) {
                throw new Exception("No Config Details");
            }
            config_id = row.get("SPLUNK_CONFIG_ID").toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  getConfigID ", e);
        }
        return config_id;
    }

    /**
     * Returns "" when no APIDetails row matches, because getRow returns null and the resulting
     * exception is caught and logged. getSplunkData then reports an empty module name instead of
     * failing.
     */
    public static String getModuleName(String module_id) {
        String module_name = "";
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("APIDetails"));
            sq.addSelectColumn(new Column("APIDetails", "MODULE_ID"));
            sq.addSelectColumn(new Column("APIDetails", "MODULE_NAME"));
            Criteria moduleIdCri = new Criteria(
                    Column.getColumn("APIDetails", "MODULE_ID"), module_id, 0);
            sq.setCriteria(moduleIdCri);
            DataObject dob = DataAccess.get(sq);
            Row row = dob.getRow("APIDetails");
            module_name = row.get("MODULE_NAME").toString();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  getModuleName ", e);
        }
        return module_name;
    }

    /**
     * Deletes every input row for the module, then sets RETAIN_RESOLVED_VULN_DATA to "false".
     * Errors are only logged, so callers continue as if the delete had happened.
     */
    public static void deleteInput(String module_id) {
        try {
            DeleteQuery dq = new DeleteQueryImpl("SplunkInputDetails");
            Criteria cri = new Criteria(
                    Column.getColumn("SplunkInputDetails", "MODULE_ID"), module_id, 0);
            dq.setCriteria(cri);
            DataAccess.delete(dq);
            SMPUtil.updateVulnParameter("RETAIN_RESOLVED_VULN_DATA", "false");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util:  deleteInput", e);
        }
    }

    /**
     * Writes into the map it is given and returns that same map, so any keys already in it, such
     * as module_id or configured_input_name, stay in the error response.
     */
    private HashMap createErrorResponse(String errorMsg, HashMap response) {
        response.put("status", "error");
        response.put("message", errorMsg);
        return response;
    }

    /**
     * Removes all inputs and configurations, clears the integration flag and logs the removal
     * event. On failure the response carries "errorMsg" instead of the "status" and "message" keys
     * used elsewhere.
     */
    public HashMap deleteSplunkData(Map payload) {
        HashMap response = new HashMap();
        try {
            // Inputs are deleted before configurations. Neither delete query has criteria, so
            // every row of each table goes.
            String[] tablesToBeDeleted = {"SplunkInputDetails","SplunkConfigDetails"};
            for (String table : tablesToBeDeleted) {
                DeleteQuery deleteSplunkDataQuery = new DeleteQueryImpl(table);
                SyMUtil.getPersistence().delete(deleteSplunkDataQuery);
            }
            // The response returns the Splunk credential id, or "" when none is found, so the
            // caller gets it in the same reply.
            response.put("SplunkAPICredentialId", getSplunkAPICredentialId());
            this.updateIntegrationParams("false");
            // Runs after the deletes. If userName or customerId is missing from the payload, the
            // exception is reported as an error even though the data is already gone.
            DCEventLogUtil.getInstance().addEvent(1851, payload.get("userName").toString(), null, "dc.integrations.splunk.configured", "", false, Long.valueOf(payload.get("customerId").toString()));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util: deleteSplunkData", e);
            response.put("errorMsg", "Error while deleting Splunk Data");
        }
        return response;
    }

    /**
     * Returns the API_CREDENTIAL_ID of the first credential whose scope is named
     * "SplunkIntegration", or "" when there is none or the query fails.
     */
    public String getSplunkAPICredentialId() {
        String splunkAPICredentialId = "";
        try {
            SelectQuery splunkAPICredentialIdSq = new SelectQueryImpl(new Table("APICredentialScopeRel"));
            splunkAPICredentialIdSq.addSelectColumn(new Column("APICredentialScopeRel", "*"));
            splunkAPICredentialIdSq.addJoin(new Join("APICredentialScopeRel", "APICredentialScope", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 2));
            Criteria scopeNameCri = new Criteria(Column.getColumn("APICredentialScope", "SCOPE_NAME"), "SplunkIntegration", 0);
            splunkAPICredentialIdSq.setCriteria(scopeNameCri);
            DataObject dob = DataAccess.get(splunkAPICredentialIdSq);
            if (!dob.isEmpty()) {
                Row row = dob.getRow("APICredentialScopeRel");
                splunkAPICredentialId = row.get("API_CREDENTIAL_ID").toString();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in Splunk Util: getSplunkAPICredentialId", e);
        }
        return splunkAPICredentialId;
    }

    /**
     * Reports integration status from the presence of any SplunkInputDetails row, not from the
     * isSplunkIntegrated parameter, so a configuration with no inputs counts as not integrated.
     * Query errors also yield false.
     */
    public boolean getSplunkIntegrationStatus() {
        boolean isSplunkIntegrated = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SplunkInputDetails"));
            sq.addSelectColumn(new Column("SplunkInputDetails", "*"));
            DataObject dob = DataAccess.get(sq);
            if (!dob.isEmpty()) {
                isSplunkIntegrated = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching Splunk Integration Status in getSplunkIntegrationStatus: ", e);
        }
        return isSplunkIntegrated;
    }

  /**
   * Offered only on a server that is neither a summary server nor a probe server, is not in MSP
   * mode, and has vulnerability management enabled. All four checks must pass.
   */
  public static boolean showSplunkIntegration() {
      return !SyMUtil.isSummaryServer() && !SyMUtil.isProbeServer() && !CustomerInfoUtil.getInstance().isMSP() && VMPApplicationAddOnHandler.isVulnerabilityEnabled();
  }

}
