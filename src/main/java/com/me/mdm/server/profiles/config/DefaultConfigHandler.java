package com.me.mdm.server.profiles.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of every payload type that needs no special treatment, and the base of those that
 * do. The tree ships no per-payload definition of names, so this is the plainest working form:
 * the API name of a stored column is the column name in lower case (ENABLE_FIREWALL is
 * enable_firewall), the stored name of an API key is the key in upper case, and a payload item's
 * id travels as payload_id (CONFIG_DATA_ITEM_ID in the stored form). A payload item's values are
 * the columns of the rows, in the given DataObject, that carry its CONFIG_DATA_ITEM_ID.
 */
public class DefaultConfigHandler implements ConfigHandler {

    protected Logger logger = Logger.getLogger("MDMConfigLogger");

    private static final String PAYLOAD_ID = "payload_id";
    private static final String CONFIG_DATA_ITEM_ID = "CONFIG_DATA_ITEM_ID";

    @Override
    public JSONArray DOToAPIJSON(DataObject dataObject, String configName) throws APIHTTPException {
        return DOToAPIJSON(dataObject, configName, null);
    }

    /**
     * One JSON object per ConfigDataItem row, with payload_id and the columns of the item's rows
     * in tableName, or in every table of the DataObject that has the item's CONFIG_DATA_ITEM_ID
     * when tableName is null. Where a table holds several rows of the item, the first one counts.
     */
    protected JSONArray DOToAPIJSON(DataObject dataObject, String configName, String tableName) throws APIHTTPException {
        JSONArray result = new JSONArray();
        try {
            if (!dataObject.containsTable("ConfigDataItem")) {
                return result;
            }
            List tableNames = dataObject.getTableNames();
            Iterator<Row> configDataItems = dataObject.getRows("ConfigDataItem");
            while (configDataItems.hasNext()) {
                Long configDataItemId = (Long) configDataItems.next().get(CONFIG_DATA_ITEM_ID);
                JSONObject payloadJSON = new JSONObject();
                payloadJSON.put(PAYLOAD_ID, configDataItemId);
                for (Object table : tableNames) {
                    String name = (String) table;
                    if (name.equals("ConfigDataItem") || (tableName != null && !tableName.equalsIgnoreCase(name))) {
                        continue;
                    }
                    Iterator<Row> rows = dataObject.getRows(name);
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        if (row.hasColumn(CONFIG_DATA_ITEM_ID) && configDataItemId.equals(row.get(CONFIG_DATA_ITEM_ID))) {
                            putColumns(payloadJSON, configName, row);
                            break;
                        }
                    }
                }
                result.put(payloadJSON);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while converting the " + configName + " configuration to API JSON", ex);
            throw new APIHTTPException("COM0004");
        }
        return result;
    }

    private void putColumns(JSONObject payloadJSON, String configName, Row row) {
        for (Object column : row.getColumns()) {
            String columnName = (String) column;
            Object value = row.get(columnName);
            if (!columnName.equals(CONFIG_DATA_ITEM_ID) && value != null && !payloadJSON.has(getDetailsForColName(configName, columnName).optString("alias"))) {
                payloadJSON.put(getDetailsForColName(configName, columnName).optString("alias"), value);
            }
        }
    }

    /**
     * The stored form of one payload item: every key in upper case, payload_id as
     * CONFIG_DATA_ITEM_ID, nested objects (also inside arrays) the same way; then
     * validateServerJSON checks it.
     */
    @Override
    public JSONObject apiJSONToServerJSON(String configName, JSONObject apiJSON) throws APIHTTPException {
        JSONObject serverJSON = toServerKeys(apiJSON);
        validateServerJSON(serverJSON);
        return serverJSON;
    }

    private JSONObject toServerKeys(JSONObject apiJSON) {
        JSONObject serverJSON = new JSONObject();
        for (String key : apiJSON.keySet()) {
            String serverKey = key.equals(PAYLOAD_ID) ? CONFIG_DATA_ITEM_ID : key.toUpperCase(Locale.ENGLISH);
            serverJSON.put(serverKey, toServerValue(apiJSON.get(key)));
        }
        return serverJSON;
    }

    private Object toServerValue(Object value) {
        if (value instanceof JSONObject) {
            return toServerKeys((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray serverArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                serverArray.put(toServerValue(array.get(i)));
            }
            return serverArray;
        }
        return value;
    }

    /**
     * Checks a payload item in its stored form; a missing one is refused with COM0005.
     */
    public void validateServerJSON(JSONObject serverJSON) throws APIHTTPException {
        if (serverJSON == null) {
            throw new APIHTTPException("COM0005");
        }
    }

    /**
     * Lets a payload type join the tables its items keep apart from ConfigDataItem; the types
     * that keep everything in one row join nothing.
     */
    public void addConfigQuery(SelectQuery query) {
    }

    /**
     * Removes the files the payload items of the configuration refer to; a payload type without
     * files has nothing to remove, so true.
     */
    public boolean deletePayloadFile(DataObject dataObject, Long configDataId) {
        return true;
    }

    /**
     * The name (the stored column) and alias (its API key) of a column of the configuration.
     */
    protected JSONObject getDetailsForColName(String configName, String columnName) {
        JSONObject details = new JSONObject();
        details.put("name", columnName);
        details.put("alias", columnName.toLowerCase(Locale.ENGLISH));
        return details;
    }

    /**
     * The customer's apps among the given app groups, keyed by APP_GROUP_ID (as text), each with
     * the columns of its MdAppGroupDetails row.
     */
    protected JSONObject getApplicationInfo(Long customerId, List<Long> appGroupIds) throws Exception {
        JSONObject appDetails = new JSONObject();
        if (appGroupIds == null || appGroupIds.isEmpty()) {
            return appDetails;
        }
        Criteria criteria = new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject appDO = DataAccess.get("MdAppGroupDetails", criteria);
        Iterator<Row> rows = appDO.getRows("MdAppGroupDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject app = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    app.put((String) column, value);
                }
            }
            appDetails.put(String.valueOf(row.get("APP_GROUP_ID")), app);
        }
        return appDetails;
    }

    /**
     * Removes the payload item: its files (deletePayloadFile), its ConfigDataItem row and the
     * rows of the configuration's tables that carry its id; the configuration itself
     * (ConfigData and its link to the collection) goes with its last item.
     */
    @Override
    public void deletePayloadItems(Long collectionId, JSONObject payloadJSON, Long customerId) throws APIHTTPException {
        try {
            Long configDataItemId = payloadJSON.getLong(CONFIG_DATA_ITEM_ID);
            Criteria itemCriteria = new Criteria(Column.getColumn("ConfigDataItem", CONFIG_DATA_ITEM_ID), configDataItemId, QueryConstants.EQUAL);
            DataObject itemDO = DataAccess.get("ConfigDataItem", itemCriteria);
            if (itemDO.isEmpty()) {
                throw new APIHTTPException("COM0008", new Object[]{" payloaditem_id - {0}", configDataItemId});
            }
            Long configDataId = (Long) itemDO.getFirstValue("ConfigDataItem", "CONFIG_DATA_ID");
            logger.log(Level.INFO, "Deleting payload item {0} of config data {1} in collection {2}", new Object[]{configDataItemId, configDataId, collectionId});
            deletePayloadFile(itemDO, configDataId);
            DataObject configDataDO = DataAccess.get("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            String payloadTable = configDataDO.isEmpty() ? null : ProfileConfigurationUtil.getInstance().getPayloadTable((String) configDataDO.getFirstValue("ConfigData", "LABEL"));
            if (payloadTable != null) {
                DataAccess.delete(payloadTable, new Criteria(Column.getColumn(payloadTable, CONFIG_DATA_ITEM_ID), configDataItemId, QueryConstants.EQUAL));
            }
            DataAccess.delete("ConfigDataItem", itemCriteria);

            DataObject remaining = DataAccess.get("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            if (remaining.isEmpty()) {
                DataAccess.delete("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)));
                DataAccess.delete("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            }
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting the payload item " + payloadJSON, ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
