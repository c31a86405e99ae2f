package com.me.mdm.mdmmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of a migration from another MDM's API service, kept in tables: the services
 * (MDMMigrationAPIServices), a customer's migration configs (MDMMigrationConfig), the status of
 * each fetch of a config (MDMMigrationStatus) and the devices, groups and organizations fetched
 * for it (MDMMigrationDevices, MDMMigrationGroups, MDMMigrationOrganizations).
 */
public class APIServiceDataHandler {

    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = 3;

    /** The config's row; COM0008 when it is not the customer's. */
    public Row getMigrationConfig(Long configId, Long customerId) throws Exception {
        if (configId == null) {
            throw new APIHTTPException("COM0005", "config id");
        }
        DataObject dataObject = DataAccess.get("MDMMigrationConfig", new Criteria(Column.getColumn("MDMMigrationConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MDMMigrationConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", configId);
        }
        return dataObject.getFirstRow("MDMMigrationConfig");
    }

    /** Records the status of an action (FETCH_DEVICES, FETCH_GROUPS, ...) of the config. */
    public void updateMigrationStatus(Long configId, String action, int status, String remarks) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MDMMigrationStatus", "CONFIG_ID"), configId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MDMMigrationStatus", "ACTION"), action, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("MDMMigrationStatus", criteria);
        Row row = dataObject.isEmpty() ? new Row("MDMMigrationStatus") : dataObject.getFirstRow("MDMMigrationStatus");
        row.set("CONFIG_ID", configId);
        row.set("ACTION", action);
        row.set("STATUS", status);
        row.set("REMARKS", remarks);
        row.set("UPDATED_TIME", System.currentTimeMillis());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /** The config's id and the status of each of its actions. */
    public JSONObject getMigrationStatus(Long configId, Long customerId) throws Exception {
        getMigrationConfig(configId, customerId);
        JSONObject statusJSON = new JSONObject();
        statusJSON.put("config_id", configId);
        JSONArray actions = new JSONArray();
        Iterator rows = DataAccess.get("MDMMigrationStatus", new Criteria(Column.getColumn("MDMMigrationStatus", "CONFIG_ID"), configId, QueryConstants.EQUAL)).getRows("MDMMigrationStatus");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject action = new JSONObject();
            action.put("action", row.get("ACTION"));
            action.put("status", row.get("STATUS"));
            action.put("remarks", row.get("REMARKS"));
            action.put("updated_time", row.get("UPDATED_TIME"));
            actions.put(action);
        }
        statusJSON.put("actions", actions);
        return statusJSON;
    }

    /** The rows of a fetched-data table of the config, each as JSON. */
    public JSONArray getMigrationData(String tableName, Long configId) throws Exception {
        JSONArray array = new JSONArray();
        Iterator rows = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL)).getRows(tableName);
        while (rows.hasNext()) {
            array.put(((Row) rows.next()).getAsJSON());
        }
        return array;
    }
}
