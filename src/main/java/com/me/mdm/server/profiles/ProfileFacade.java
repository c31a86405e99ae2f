package com.me.mdm.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.webclient.mdm.config.ProfileConfigHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.mdm.server.profiles.config.ConfigHandler;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks on a customer's profiles shared by the profile API services.
 */
public class ProfileFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** CollectionStatus.PROFILE_COLLECTION_STATUS of a published collection, which is not changed in place. */
    private static final int PUBLISHED = 110;

    /**
     * Refuses (COM0008, not found) a profile id that is not one of the customer's profiles.
     */
    public void validateIfProfileExists(Long profileId, Long customerId) throws APIHTTPException {
        boolean exists;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            exists = !DataAccess.get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating profile " + profileId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (!exists) {
            throw new APIHTTPException("COM0008", new Object[]{"profile_id - " + profileId});
        }
    }

    /**
     * Adds the new collection (the Collection row of the data object, with the caller's other rows) as a collection of
     * the customer (CollnToCustomerRel; none without a customer) and of the profile (ProfileToCollection), and makes it
     * the profile's recent one (RecentProfileToColln); without a profile, the collection is of none. Answers its id.
     */
    public static Long addRecentProfileCollection(DataObject dataObject, Long profileId, Long customerId) throws Exception {
        Object collection = dataObject.getFirstRow("Collection").get("COLLECTION_ID");
        if (customerId != null) {
            Row customerRow = new Row("CollnToCustomerRel");
            customerRow.set("COLLECTION_ID", collection);
            customerRow.set("CUSTOMER_ID", customerId);
            dataObject.addRow(customerRow);
        }
        if (profileId != null) {
            Row profileRow = new Row("ProfileToCollection");
            profileRow.set("PROFILE_ID", profileId);
            profileRow.set("COLLECTION_ID", collection);
            dataObject.addRow(profileRow);
        }
        Long collectionId = (Long) DataAccess.add(dataObject).getFirstValue("Collection", "COLLECTION_ID");
        if (profileId != null) {
            DataAccess.delete(new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
            DataObject recentDO = new WritableDataObject();
            Row recentRow = new Row("RecentProfileToColln");
            recentRow.set("PROFILE_ID", profileId);
            recentRow.set("COLLECTION_ID", collectionId);
            recentDO.addRow(recentRow);
            DataAccess.add(recentDO);
        }
        return collectionId;
    }

    /**
     * Adds one payload item (ConfigDataItem) of the payload for each JSON of the array to the
     * profile's collection, under the collection's configuration (ConfigData with the payload's
     * CONFIG_ID, linked by CfgDataToCollection; created with the first item). A published
     * collection (PROFILE_COLLECTION_STATUS 110) is not changed: the profile's new version, a
     * draft copy of it (ProfileConfigHandler.cloneConfigurationsOnModification), takes the items;
     * a collection without a status becomes a draft. A new item of a payload with a table of its own
     * (ProfileConfigurationUtil.getPayloadTable) gets its row there, which the payload APIs (isAPI)
     * then fill with the item's values by its id. Answers the new items' ids, in the array's order,
     * as CONFIG_DATA_ITEM_ID and the collection they are in as COLLECTION_ID.
     */
    public HashMap<String, Object> addPayloadItems(Long profileId, Long collectionId, Long customerId, Long userId, String payloadName, JSONArray payloads, boolean isAPI) throws APIHTTPException {
        return writePayloadItems(profileId, collectionId, customerId, userId, payloadName, payloads, true);
    }

    /**
     * As addPayloadItems, for payload items that may exist: a JSON with a CONFIG_DATA_ITEM_ID names
     * an item of the payload in the profile's collection (COM0008 when it is none), which keeps
     * its id (each JSON's item becomes its copy when a published collection is copied); a
     * JSON without one gets a new item. The configuration's MODIFIED_TIME is set.
     */
    public HashMap<String, Object> modifyPayloadItems(Long profileId, Long collectionId, Long customerId, Long userId, String payloadName, JSONArray payloads, boolean isAPI) throws APIHTTPException {
        return writePayloadItems(profileId, collectionId, customerId, userId, payloadName, payloads, false);
    }

    /**
     * The collection in which a payload item of the profile is added or changed: the profile's
     * recent collection. Refuses (COM0008) a profile that is not the customer's or has no
     * collection, a name that is no payload, and an item id (other than -1, a new item) that is no
     * item of the payload in that collection.
     */
    public Long validateProfilePayloadForModification(long profileId, long configDataItemId, Long customerId, String payloadName) throws APIHTTPException {
        validateIfProfileExists(profileId, customerId);
        Integer configId = ProfileConfigurationUtil.getInstance().getConfigID(payloadName);
        if (configId == null) {
            throw new APIHTTPException("COM0008", new Object[]{"Payload key not found"});
        }
        try {
            Long collectionId = ProfileHandler.getRecentProfileCollectionID(profileId);
            if (collectionId == null) {
                throw new APIHTTPException("COM0008", new Object[]{"profile_id - " + profileId});
            }
            if (configDataItemId != -1L) {
                DataObject itemDO = MDMConfigUtil.getConfigDataItemDOByCollectionId(configId, collectionId);
                if (itemDO.getRow("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL)) == null) {
                    throw new APIHTTPException("COM0008", new Object[]{"payloaditem_id - " + configDataItemId});
                }
            }
            return collectionId;
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating payload " + payloadName + " of profile " + profileId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Adds (CONFIG_DATA_ITEM_ID -1 or absent) or changes one payload item of the profile in the
     * collection, as addPayloadItems and modifyPayloadItems do, from its API form (profile_id,
     * payload_name and the item's values). The payload services fill an item's values; here, the
     * values that are columns of the payload's own table (ProfileConfigurationUtil.getPayloadTable)
     * are written, in their stored form (the payload's ConfigHandler), to the item's row there.
     * Answers as addPayloadItems does.
     */
    public HashMap<String, Object> addOrModifyConfigDataItem(JSONObject dataObj, Long collectionId, Long customerId, Long userId) throws APIHTTPException {
        Long profileId = dataObj.getLong("profile_id");
        String payloadName = dataObj.getString("payload_name");
        boolean isAdd = dataObj.optLong("CONFIG_DATA_ITEM_ID", -1L) == -1L;
        HashMap<String, Object> result = writePayloadItems(profileId, collectionId, customerId, userId, payloadName, new JSONArray().put(dataObj), isAdd);
        String payloadTable = ProfileConfigurationUtil.getInstance().getPayloadTable(payloadName);
        if (payloadTable != null) {
            Long configDataItemId = ((List<Long>) result.get("CONFIG_DATA_ITEM_ID")).get(0);
            JSONObject serverJSON = ((ConfigHandler) ProfileConfigurationUtil.getInstance().getPayloadConfigurationHandler(payloadName)).apiJSONToServerJSON(payloadName, dataObj);
            try {
                DataObject payloadDO = DataAccess.get(payloadTable, new Criteria(Column.getColumn(payloadTable, "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
                Row payloadRow = payloadDO.getRow(payloadTable);
                if (payloadRow != null) {
                    for (Object column : payloadRow.getColumns()) {
                        String columnName = (String) column;
                        Object value = serverJSON.opt(columnName.toUpperCase(Locale.ENGLISH));
                        if (!columnName.equals("CONFIG_DATA_ITEM_ID") && value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                            payloadRow.set(columnName, value == JSONObject.NULL ? null : value);
                        }
                    }
                    payloadDO.updateRow(payloadRow);
                    DataAccess.update(payloadDO);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while writing the values of payload item " + configDataItemId, ex);
                throw new APIHTTPException("COM0004");
            }
        }
        return result;
    }

    private HashMap<String, Object> writePayloadItems(Long profileId, Long collectionId, Long customerId, Long userId, String payloadName, JSONArray payloads, boolean isAdd) throws APIHTTPException {
        validateIfProfileExists(profileId, customerId);
        Integer configId = ProfileConfigurationUtil.getInstance().getConfigID(payloadName);
        if (configId == null) {
            throw new APIHTTPException("COM0008", new Object[]{"Payload key not found"});
        }
        try {
            collectionId = getDraftCollection(collectionId, customerId, payloads, isAdd);
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            query.addSelectColumn(Column.getColumn("ConfigData", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)));
            DataObject configDO = DataAccess.get(query);
            long now = System.currentTimeMillis();
            Row configDataRow;
            if (configDO.isEmpty()) {
                configDO = new WritableDataObject();
                configDataRow = new Row("ConfigData");
                configDataRow.set("CONFIG_ID", configId);
                configDataRow.set("LABEL", payloadName);
                configDataRow.set("CREATION_TIME", now);
                configDataRow.set("MODIFIED_TIME", now);
                configDO.addRow(configDataRow);
                Row relRow = new Row("CfgDataToCollection");
                relRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
                relRow.set("COLLECTION_ID", collectionId);
                configDO.addRow(relRow);
                DataAccess.add(configDO);
            } else {
                configDataRow = configDO.getFirstRow("ConfigData");
                configDataRow.set("MODIFIED_TIME", now);
                configDO.updateRow(configDataRow);
                DataAccess.update(configDO);
            }
            Long configDataId = (Long) configDataRow.get("CONFIG_DATA_ID");

            List<Long> configDataItemIds = new ArrayList<>();
            DataObject itemDO = DataAccess.get("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            int executionOrder = itemDO.containsTable("ConfigDataItem") ? itemDO.size("ConfigDataItem") : 0;
            String payloadTable = ProfileConfigurationUtil.getInstance().getPayloadTable(payloadName);
            for (int i = 0; i < payloads.length(); i++) {
                JSONObject payload = payloads.getJSONObject(i);
                if (!isAdd && payload.has("CONFIG_DATA_ITEM_ID")) {
                    Long configDataItemId = payload.getLong("CONFIG_DATA_ITEM_ID");
                    if (itemDO.getRow("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL)) == null) {
                        throw new APIHTTPException("COM0008", new Object[]{"payloaditem_id - " + configDataItemId});
                    }
                    configDataItemIds.add(configDataItemId);
                } else {
                    DataObject newItemDO = new WritableDataObject();
                    Row itemRow = new Row("ConfigDataItem");
                    itemRow.set("CONFIG_DATA_ID", configDataId);
                    itemRow.set("EXECUTION_ORDER", executionOrder++);
                    newItemDO.addRow(itemRow);
                    DataAccess.add(newItemDO);
                    configDataItemIds.add((Long) itemRow.get("CONFIG_DATA_ITEM_ID"));
                    if (payloadTable != null) {
                        DataObject payloadRowDO = new WritableDataObject();
                        Row payloadRow = new Row(payloadTable);
                        payloadRow.set("CONFIG_DATA_ITEM_ID", itemRow.get("CONFIG_DATA_ITEM_ID"));
                        payloadRowDO.addRow(payloadRow);
                        DataAccess.add(payloadRowDO);
                    }
                }
            }
            LOGGER.log(Level.INFO, "Payload {0} of profile {1} in collection {2} holds items {3} (user {4})", new Object[]{payloadName, profileId, collectionId, configDataItemIds, userId});
            HashMap<String, Object> result = new HashMap<>();
            result.put("CONFIG_DATA_ITEM_ID", configDataItemIds);
            result.put("COLLECTION_ID", collectionId);
            return result;
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while writing the items of payload " + payloadName + " of profile " + profileId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The collection the payload items go to: the given one, made a draft when it has no status
     * yet, or the draft copy of it when it is published (with each payload's
     * CONFIG_DATA_ITEM_ID changed to its copy's).
     */
    private Long getDraftCollection(Long collectionId, Long customerId, JSONArray payloads, boolean isAdd) throws Exception {
        DataObject statusDO = DataAccess.get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        Row statusRow = statusDO.getRow("CollectionStatus");
        if (statusRow == null) {
            statusDO = new WritableDataObject();
            statusRow = new Row("CollectionStatus");
            statusRow.set("COLLECTION_ID", collectionId);
            statusRow.set("PROFILE_COLLECTION_STATUS", ConfigHandlerCore.DRAFT);
            statusRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            statusDO.addRow(statusRow);
            DataAccess.add(statusDO);
            return collectionId;
        }
        Object status = statusRow.get("PROFILE_COLLECTION_STATUS");
        if (status == null || ((Number) status).intValue() != PUBLISHED) {
            return collectionId;
        }
        JSONObject details = new JSONObject();
        details.put("COLLECTION_ID", collectionId);
        details.put("CUSTOMER_ID", customerId);
        if (!isAdd) {
            details.put("PAYLOADS", payloads);
        }
        Long draftCollectionId = ProfileConfigHandler.cloneConfigurationsOnModification(details);
        LOGGER.log(Level.INFO, "Published collection {0} copied into draft {1} for its payload change", new Object[]{collectionId, draftCollectionId});
        return draftCollectionId;
    }
}
