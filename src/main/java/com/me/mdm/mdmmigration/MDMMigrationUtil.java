/*
 * The request is resolved to a config id first: it is either checked against the customer or
 * created from a service. After that, each data kind listed in DATA_KINDS is upserted entry by
 * entry into its table under that config. Each kind's count goes into the response only when the
 * body carries an array for it.
 */
package com.me.mdm.mdmmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the migration data of a request into the tables: the body names the config (config_id),
 * or the API service (service_id) for a new config of the customer, and may carry the fetched
 * "devices", "groups" and "organizations" (each entry with its id, e.g. device_id, and name),
 * which are added or updated for the config. The answer gives the config id and how many entries
 * of each kind were taken.
 */
public class MDMMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMMigrationLogger");

    /**
     * In each row, index 0 is the body key, 1 the table, 2 the JSON id key, 3 the id column, 4 the
     * JSON name key and 5 the name column.
     */
    private static final String[][] DATA_KINDS = {
            {"devices", "MDMMigrationDevices", "device_id", "DEVICE_ID", "device_name", "DEVICE_NAME"},
            {"groups", "MDMMigrationGroups", "group_id", "GROUP_ID", "group_name", "GROUP_NAME"},
            {"organizations", "MDMMigrationOrganizations", "organization_id", "ORGANIZATION_ID", "organization_name", "ORGANIZATION_NAME"}};

    public JSONObject updateMigrationDataForRequest(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        JSONObject body = request.optJSONObject("msg_body");
        if (body == null) {
            throw new APIHTTPException("COM0005", "msg_body");
        }
        APIServiceDataHandler dataHandler = new APIServiceDataHandler();
        Long configId;
        // When both keys are present, config_id wins. getMigrationConfig throws COM0008 when the
        // config belongs to another customer, so no data is written for it.
        if (body.has("config_id")) {
            configId = body.getLong("config_id");
            dataHandler.getMigrationConfig(configId, customerId);
        } else if (body.has("service_id")) {
            configId = addMigrationConfig(customerId, body.getLong("service_id"));
        } else {
            throw new APIHTTPException("COM0005", "config_id");
        }
        JSONObject response = new JSONObject();
        response.put("config_id", configId);
        for (String[] kind : DATA_KINDS) {
            JSONArray entries = body.optJSONArray(kind[0]);
            if (entries == null) {
                continue;
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // entry.get throws when the id key is missing, which stops the request partway
                // through the entries. The id is stored as text, and a missing name is stored as
                // null.
                updateMigrationData(kind[1], configId, kind[3], entry.get(kind[2]).toString(), kind[5], entry.optString(kind[4], null), entry);
            }
            // The count covers every entry in the array, whether it was inserted or updated.
            response.put(kind[0], entries.length());
        }
        LOGGER.log(Level.INFO, "Migration data taken for config {0}: {1}", new Object[]{configId, response});
        return response;
    }

    private Long addMigrationConfig(Long customerId, Long serviceId) throws Exception {
        // An unknown service id ends the request with COM0008 before any config row is made.
        if (DataAccess.get("MDMMigrationAPIServices", new Criteria(Column.getColumn("MDMMigrationAPIServices", "SERVICE_ID"), serviceId, QueryConstants.EQUAL)).isEmpty()) {
            throw new APIHTTPException("COM0008", serviceId);
        }
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("MDMMigrationConfig");
        row.set("CUSTOMER_ID", customerId);
        row.set("SERVICE_ID", serviceId);
        row.set("CREATED_TIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        // CONFIG_ID is generated during the add and is read back from the same DataObject.
        return (Long) dataObject.getFirstValue("MDMMigrationConfig", "CONFIG_ID");
    }

    private void updateMigrationData(String tableName, Long configId, String idColumn, String id, String nameColumn, String name, JSONObject entry) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(tableName, criteria);
        // Rows are keyed on config and id, so an entry sent again replaces the stored name and
        // DETAILS rather than adding a second row.
        Row row = dataObject.isEmpty() ? new Row(tableName) : dataObject.getFirstRow(tableName);
        row.set("CONFIG_ID", configId);
        row.set(idColumn, id);
        row.set(nameColumn, name);
        // DETAILS keeps the whole entry as JSON, including fields that have no column of their
        // own.
        row.set("DETAILS", entry.toString());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }
}
