/*
 * Reads and writes tool settings through the persistence layer. The parameter reader and writer
 * both go through one lookup by parameter name and, when given, technician. The customer's
 * compliance rows are read once and turned into a JSON array. Failures are logged at SEVERE and
 * become null, empty or no-op results rather than exceptions, so callers cannot tell a failure
 * from an absent setting.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings of the tools kept in the database: per technician parameters (ToolsTechParams:
 * TECH_ID, PARAM_NAME, PARAM_VALUE) and the tools a customer disabled
 * (ToolsComplianceSettings: CUSTOMER_ID, DISABLED_TOOL, DISABLED_STATUS).
 */
public class ToolsCommonCoreUtil {

    private static final Logger CORE_LOGGER = Logger.getLogger("ToolsLogger");

    /** The parameter's rows, of the technician or, with a null techID, of every technician. */
    public DataObject getToolsTechParamsDO(String paramName, Long techID) throws DataAccessException {
        // The name alone matches every technician's row for the parameter; the technician filter
        // is added only when one is given.
        Criteria criteria = new Criteria(Column.getColumn("ToolsTechParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        if (techID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ToolsTechParams", "TECH_ID"), techID, QueryConstants.EQUAL));
        }
        return SyMUtil.getPersistence().get("ToolsTechParams", criteria);
    }

    /** The technician's value of the parameter; null when none is set or the read fails. */
    public String getToolsTechParamValue(Long techID, String paramName) {
        String paramValue = null;
        try {
            // With a null techID this reads the first row of any technician, and this query does
            // not fix which row comes first.
            DataObject toolsParamDO = getToolsTechParamsDO(paramName, techID);
            if (!toolsParamDO.isEmpty()) {
                paramValue = (String) toolsParamDO.getFirstRow("ToolsTechParams").get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            CORE_LOGGER.log(Level.SEVERE, "Exception while getting the tools parameter " + paramName + " of " + techID, ex);
        }
        return paramValue;
    }

    /** Adds or changes the technician's value of the parameter. */
    public void setToolsTechParam(Long techID, String paramName, String paramValue) {
        try {
            DataObject toolsParamDO = getToolsTechParamsDO(paramName, techID);
            // The empty result of the lookup is reused as the container of the new row, so the row
            // is added in one call.
            if (toolsParamDO.isEmpty()) {
                Row row = new Row("ToolsTechParams");
                // A null techID stores a row without a technician.
                row.set("TECH_ID", techID);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                toolsParamDO.addRow(row);
                SyMUtil.getPersistence().add(toolsParamDO);
            } else {
                // When techID is null the lookup matches every technician, and only the first row
                // it returns is changed.
                Row row = toolsParamDO.getFirstRow("ToolsTechParams");
                row.set("PARAM_VALUE", paramValue);
                // updateRow marks the changed row so that the following update writes it back.
                toolsParamDO.updateRow(row);
                SyMUtil.getPersistence().update(toolsParamDO);
            }
        } catch (Exception ex) {
            // A failed add or update is only logged; the caller gets no sign that the value was
            // not stored.
            CORE_LOGGER.log(Level.SEVERE, "Exception while setting the tools parameter " + paramName + " of " + techID, ex);
        }
    }

    /** The customer's ToolsComplianceSettings rows; null when the read fails. */
    public DataObject getToolsComplianceDO(Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ToolsComplianceSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            return SyMUtil.getPersistence().get("ToolsComplianceSettings", criteria);
        } catch (DataAccessException ex) {
            CORE_LOGGER.log(Level.SEVERE, "Exception while getting the tools compliance settings of " + customerID, ex);
        }
        return null;
    }

    /** One entry a tool the customer has a setting for: DISABLED_TOOL, DISABLED_STATUS and PERM_DISABLED_ARGS. */
    public JSONArray getToolsComplianceSettings(Long customerID) {
        JSONArray settings = new JSONArray();
        DataObject toolsCompDO = getToolsComplianceDO(customerID);
        // A failed read gives an empty array, the same result as a customer with no settings.
        if (toolsCompDO == null) {
            return settings;
        }
        try {
            Iterator rows = toolsCompDO.getRows("ToolsComplianceSettings");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject setting = new JSONObject();
                // org.json drops a key whose value is null, so a column that is null in the row is
                // missing from the entry rather than present as null.
                setting.put("DISABLED_TOOL", row.get("DISABLED_TOOL"));
                setting.put("DISABLED_STATUS", row.get("DISABLED_STATUS"));
                setting.put("PERM_DISABLED_ARGS", row.get("PERM_DISABLED_ARGS"));
                settings.put(setting);
            }
        } catch (Exception ex) {
            // A failure while walking the rows leaves the entries made so far in the returned
            // array.
            CORE_LOGGER.log(Level.SEVERE, "Exception while reading the tools compliance settings of " + customerID, ex);
        }
        return settings;
    }
}
