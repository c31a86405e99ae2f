package com.me.mdm.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.config.PayloadProperty;
import com.me.mdm.server.payload.PayloadException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The form bean of a payload that keeps its settings in one row of its own table per config data
 * item (the table the form names under TABLE_NAME, keyed by CONFIG_DATA_ITEM_ID). Payloads with
 * further tables extend it and add their rows.
 */
public class MDMDefaultFormBean {

    protected Logger logger = Logger.getLogger("MDMConfigLogger");

    /** True when the last mapped form entry added a new ConfigDataItem row. */
    protected boolean isAdded = false;

    /**
     * Maps each form entry to its ConfigDataItem row and payload row in the data object. An entry
     * with a CONFIG_DATA_ITEM_ID other than 0 updates that item's payload row; any other entry adds
     * a ConfigDataItem row under the ConfigData row, with its index as EXECUTION_ORDER, and a new
     * payload row. Columns the entry does not carry keep their stored value.
     */
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException, PayloadException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                String tableName = dynaForm.optString("TABLE_NAME", null);
                Object configDataItemID = dynaForm.opt("CONFIG_DATA_ITEM_ID");
                Row payloadRow = null;
                if (configDataItemID != null && configDataItemID != JSONObject.NULL && Long.parseLong(String.valueOf(configDataItemID)) != 0L) {
                    configDataItemID = Long.parseLong(String.valueOf(configDataItemID));
                    isAdded = false;
                    if (tableName != null) {
                        payloadRow = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
                    }
                } else {
                    configDataItemID = insertConfigDataItem(dynaForm, dataObject, k).get("CONFIG_DATA_ITEM_ID");
                    isAdded = true;
                }
                if (tableName == null) {
                    continue;
                }
                boolean isNewRow = payloadRow == null;
                if (isNewRow) {
                    payloadRow = new Row(tableName);
                }
                // The transforms run first, as one of them may put further values into the form.
                List columns = payloadRow.getColumns();
                List<PayloadProperty> properties = new ArrayList<>();
                List<Object> givenValues = new ArrayList<>();
                List<Boolean> changed = new ArrayList<>();
                for (Object column : columns) {
                    Object given = dynaForm.has((String) column) ? dynaForm.opt((String) column) : null;
                    PayloadProperty property = new PayloadProperty((String) column, given == JSONObject.NULL ? null : given);
                    properties.add(property);
                    givenValues.add(property.value);
                    changed.add(getTransformedFormPropertyValue(multipleConfigForm, dynaForm, property));
                }
                for (int i = 0; i < columns.size(); i++) {
                    String columnName = (String) columns.get(i);
                    if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID") || !changed.get(i)) {
                        continue;
                    }
                    PayloadProperty property = properties.get(i);
                    if (property.value != givenValues.get(i)) {
                        payloadRow.set(columnName, property.value);
                    } else if (dynaForm.has(columnName)) {
                        Object value = dynaForm.opt(columnName);
                        payloadRow.set(columnName, value == JSONObject.NULL ? null : value);
                    }
                }
                payloadRow.set("CONFIG_DATA_ITEM_ID", configDataItemID);
                if (isNewRow) {
                    dataObject.addRow(payloadRow);
                } else {
                    dataObject.updateRow(payloadRow);
                }
            }
        } catch (PayloadException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the config data item DO", e);
            throw new SyMException(1002, e);
        }
    }

    /**
     * Lets a payload rewrite the value of one column before it is stored. Returns false when the
     * stored value is to be kept; this default stores the submitted value as it is.
     */
    protected boolean getTransformedFormPropertyValue(JSONObject multipleConfigForm, JSONObject dynaFormData, PayloadProperty payloadProperty) throws Exception {
        return true;
    }

    /**
     * Adds a ConfigDataItem row under the data object's ConfigData row and returns it.
     */
    protected Row insertConfigDataItem(JSONObject dynaForm, DataObject dataObject, int executionOrder) throws DataAccessException {
        Row configDataItemRow = new Row("ConfigDataItem");
        configDataItemRow.set("CONFIG_DATA_ID", dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID"));
        configDataItemRow.set("EXECUTION_ORDER", executionOrder);
        dataObject.addRow(configDataItemRow);
        return configDataItemRow;
    }

    /**
     * Copies each config data item of configDOFromDB into cloneConfigDO, with the payload row that
     * is keyed by the item alone.
     */
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        Iterator itemRows = configDOFromDB.getRows("ConfigDataItem");
        while (itemRows.hasNext()) {
            Row itemRow = (Row) itemRows.next();
            Row clonedItemRow = insertClonedConfigDataItem(configID, configDOFromDB, cloneConfigDO);
            for (Object tableObj : configDOFromDB.getTableNames()) {
                String tableName = (String) tableObj;
                if (tableName.equalsIgnoreCase("ConfigDataItem")) {
                    continue;
                }
                Iterator rows = configDOFromDB.getRows(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_DATA_ITEM_ID"), itemRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    List pk = row.getPKColumns();
                    if (pk.size() == 1 && "CONFIG_DATA_ITEM_ID".equalsIgnoreCase(String.valueOf(pk.get(0)))) {
                        Row clonedRow = new Row(tableName);
                        cloneRow(row, clonedRow, "CONFIG_DATA_ITEM_ID");
                        clonedRow.set("CONFIG_DATA_ITEM_ID", clonedItemRow.get("CONFIG_DATA_ITEM_ID"));
                        cloneConfigDO.addRow(clonedRow);
                    }
                }
            }
        }
    }

    /**
     * Adds to cloneConfigDO a copy of the next config data item of configDOFromDB not yet cloned
     * (the n-th call copies the n-th item), under the ConfigData row of configID in the clone.
     */
    protected Row insertClonedConfigDataItem(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        Row configDataRow = cloneConfigDO.getRow("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configID, QueryConstants.EQUAL));
        if (configDataRow == null) {
            configDataRow = cloneConfigDO.getFirstRow("ConfigData");
        }
        int cloned = DBUtil.getIteratorSize(cloneConfigDO.getRows("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataRow.get("CONFIG_DATA_ID"), QueryConstants.EQUAL)));
        Iterator itemRows = configDOFromDB.getRows("ConfigDataItem");
        Row sourceRow = null;
        for (int i = 0; i <= cloned && itemRows.hasNext(); i++) {
            sourceRow = (Row) itemRows.next();
        }
        Row clonedRow = new Row("ConfigDataItem");
        if (sourceRow != null) {
            cloneRow(sourceRow, clonedRow, "CONFIG_DATA_ITEM_ID");
        }
        clonedRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        cloneConfigDO.addRow(clonedRow);
        return clonedRow;
    }

    /**
     * Copies every column of source into target except the key column, which target generates
     * afresh; returns target's key.
     */
    protected Object cloneRow(Row source, Row target, String keyColumn) {
        for (Object column : source.getColumns()) {
            String columnName = (String) column;
            if (!columnName.equalsIgnoreCase(keyColumn)) {
                target.set(columnName, source.get(columnName));
            }
        }
        return target.get(keyColumn);
    }
}
