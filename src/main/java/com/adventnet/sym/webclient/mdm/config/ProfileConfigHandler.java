/*
 * Makes a new draft version of a profile's published collection by copying the collection, its
 * status row and each of its configurations with their config data items and payload rows.
 * cloneConfigurationsOnModification reads everything through getConfigDetailsForCollectionId,
 * registers the new collection through ProfileFacade, then calls cloneConfiguration once per
 * ConfigData row. cloneConfiguration gathers the originals into one DataObject, hands it with a
 * skeleton copy to the configuration's clone form bean, stores the result and records old-to-new
 * ids in two maps. Those maps are then used to rewrite the ids in the caller's JSON, which is
 * changed in place.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configurations of a profile's collection, and the new version of a profile that a change to
 * its published collection makes: a copy of the collection with every configuration, its config
 * data items and their payload rows (each table holding CONFIG_DATA_ITEM_ID), copied by the clone
 * form bean of the configuration (BeanClassFactoryProvider.getCloneBeanName).
 */
public class ProfileConfigHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** Tables that hold a collection's configurations themselves, not a payload's settings. */
    private static final List<String> CONFIG_TABLES = Arrays.asList("configdataitem", "cfgdatatocollection", "configdata");

    /**
     * Filled once by getPayloadTables and then reused by every later call, so tables defined after
     * the first clone are not seen.
     */
    private static List<String> payloadTables = null;

    /**
     * The collection with its CollectionStatus, ProfileToCollection, CollnToCustomerRel,
     * CfgDataToCollection, ConfigData and ConfigDataItem rows.
     */
    public static DataObject getConfigDetailsForCollectionId(Long collectionId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        // Left joins keep a collection without configurations, and a configuration without items,
        // in the result.
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Makes the profile's new version from its published collection (COLLECTION_ID): a draft copy of
     * the collection that becomes the profile's recent collection, with a copy of every
     * configuration. The config data items the details name (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID, the
     * one under the CURRENT_CONFIG label and those of the JSONs in PAYLOADS) are changed to their
     * copies. Returns the new collection's id.
     */
    public static Long cloneConfigurationsOnModification(JSONObject payloadDetails) throws Exception {
        // The id must be present; getLong throws when the JSON has no COLLECTION_ID.
        Long collectionId = payloadDetails.getLong("COLLECTION_ID");
        DataObject configDetails = getConfigDetailsForCollectionId(collectionId);
        Row collectionRow = configDetails.getFirstRow("Collection");
        // Null when the collection is not linked to a profile, and the new collection is then
        // added with a null profile id.
        Row profileRow = configDetails.getRow("ProfileToCollection");
        Long profileId = profileRow == null ? null : (Long) profileRow.get("PROFILE_ID");

        DataObject newCollectionDO = SyMUtil.getPersistence().constructDataObject();
        Row newCollectionRow = new Row("Collection");
        // The copied row keeps every column of the original but its COLLECTION_ID.
        copy(collectionRow, newCollectionRow, "COLLECTION_ID");
        newCollectionDO.addRow(newCollectionRow);
        Row statusRow = configDetails.getRow("CollectionStatus");
        Row newStatusRow = new Row("CollectionStatus");
        if (statusRow != null) {
            copy(statusRow, newStatusRow, "COLLECTION_ID");
        }
        // Reuses whatever key value the new Collection row holds, so both rows refer to the same
        // new collection when the DataObject is added.
        newStatusRow.set("COLLECTION_ID", newCollectionRow.get("COLLECTION_ID"));
        // The copy always starts as a draft, whatever status the published collection had.
        newStatusRow.set("PROFILE_COLLECTION_STATUS", ConfigHandlerCore.DRAFT);
        newStatusRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
        newCollectionDO.addRow(newStatusRow);
        Row customerRow = configDetails.getRow("CollnToCustomerRel");
        // Customer is taken from CollnToCustomerRel first, then from the JSON's CUSTOMER_ID, and
        // is otherwise null.
        Long customerId = customerRow != null ? (Long) customerRow.get("CUSTOMER_ID") : payloadDetails.has("CUSTOMER_ID") ? payloadDetails.getLong("CUSTOMER_ID") : null;
        Long newCollectionId = ProfileFacade.addRecentProfileCollection(newCollectionDO, profileId, customerId);

        // Old id to copy id, for config data items and configurations; cloneConfiguration fills
        // both maps.
        Map<Object, Object> clonedItems = new HashMap<Object, Object>();
        Map<Object, Object> clonedConfigs = new HashMap<Object, Object>();
        // With no ConfigData rows the loop does nothing and the new collection holds no
        // configurations.
        Iterator configRows = configDetails.getRows("ConfigData");
        while (configRows.hasNext()) {
            Row configDataRow = (Row) configRows.next();
            cloneConfiguration(configDetails, configDataRow, newCollectionId, clonedConfigs, clonedItems);
        }

        // Ids are replaced only when present and actually cloned; an id from another collection is
        // left unchanged.
        if (payloadDetails.has("CONFIG_DATA_ITEM_ID") && clonedItems.containsKey(payloadDetails.getLong("CONFIG_DATA_ITEM_ID"))) {
            payloadDetails.put("CONFIG_DATA_ITEM_ID", clonedItems.get(payloadDetails.getLong("CONFIG_DATA_ITEM_ID")));
        }
        // An absent or non-array PAYLOADS gives null here, and the loop condition then skips every
        // payload.
        JSONArray payloads = payloadDetails.optJSONArray("PAYLOADS");
        for (int i = 0; payloads != null && i < payloads.length(); i++) {
            JSONObject payload = payloads.getJSONObject(i);
            if (payload.has("CONFIG_DATA_ITEM_ID") && clonedItems.containsKey(payload.getLong("CONFIG_DATA_ITEM_ID"))) {
                payload.put("CONFIG_DATA_ITEM_ID", clonedItems.get(payload.getLong("CONFIG_DATA_ITEM_ID")));
            }
        }
        if (payloadDetails.has("CONFIG_DATA_ID") && clonedConfigs.containsKey(payloadDetails.getLong("CONFIG_DATA_ID"))) {
            payloadDetails.put("CONFIG_DATA_ID", clonedConfigs.get(payloadDetails.getLong("CONFIG_DATA_ID")));
        }
        // CURRENT_CONFIG holds the name of another key; the JSON object under that key is the one
        // whose item id is rewritten, and a non-object value gives null.
        JSONObject currentConfig = payloadDetails.has("CURRENT_CONFIG") ? payloadDetails.optJSONObject(payloadDetails.getString("CURRENT_CONFIG")) : null;
        if (currentConfig != null && currentConfig.has("CONFIG_DATA_ITEM_ID") && clonedItems.containsKey(currentConfig.getLong("CONFIG_DATA_ITEM_ID"))) {
            currentConfig.put("CONFIG_DATA_ITEM_ID", clonedItems.get(currentConfig.getLong("CONFIG_DATA_ITEM_ID")));
        }
        // Done last, so the checks above still see the old ids while the caller gets back the same
        // JSON pointing at the new collection.
        payloadDetails.put("COLLECTION_ID", newCollectionId);
        LOGGER.log(Level.INFO, "Collection {0} of profile {1} cloned into {2} for modification", new Object[]{collectionId, profileId, newCollectionId});
        return newCollectionId;
    }

    /**
     * Copies one configuration into the new collection through its clone form bean, and records the
     * copies' ids by the originals'.
     */
    private static void cloneConfiguration(DataObject configDetails, Row configDataRow, Long newCollectionId, Map<Object, Object> clonedConfigs, Map<Object, Object> clonedItems) throws Exception {
        Object configDataId = configDataRow.get("CONFIG_DATA_ID");
        Integer configId = (Integer) configDataRow.get("CONFIG_ID");
        // Source DataObject for the form bean: the original ConfigData row, its items and their
        // payload rows.
        DataObject configDOFromDB = SyMUtil.getPersistence().constructDataObject();
        configDOFromDB.addRow(configDataRow);
        List<Object> itemIds = new ArrayList<Object>();
        // Items are taken from the already-read details, filtered to this configuration, not
        // re-read from the database.
        Iterator itemRows = configDetails.getRows("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
        while (itemRows.hasNext()) {
            Row itemRow = (Row) itemRows.next();
            itemIds.add(itemRow.get("CONFIG_DATA_ITEM_ID"));
            configDOFromDB.addRow(itemRow);
        }
        // A configuration without items queries no payload tables and never reaches the form bean,
        // so only its ConfigData and CfgDataToCollection rows are copied.
        if (!itemIds.isEmpty()) {
            for (String table : getPayloadTables()) {
                // One IN query per payload table, covering all of this configuration's items
                // together.
                DataObject payloadDO = SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "CONFIG_DATA_ITEM_ID"), itemIds.toArray(), QueryConstants.IN));
                Iterator rows = payloadDO.getRows(table);
                while (rows.hasNext()) {
                    configDOFromDB.addRow((Row) rows.next());
                }
            }
        }

        DataObject cloneConfigDO = SyMUtil.getPersistence().constructDataObject();
        Row newConfigDataRow = new Row("ConfigData");
        // As with the collection, the copy keeps every column but the key, including CONFIG_ID.
        copy(configDataRow, newConfigDataRow, "CONFIG_DATA_ID");
        cloneConfigDO.addRow(newConfigDataRow);
        Row newCfgToCollectionRow = new Row("CfgDataToCollection");
        Row cfgToCollectionRow = configDetails.getRow("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
        if (cfgToCollectionRow != null) {
            copy(cfgToCollectionRow, newCfgToCollectionRow, "CONFIG_DATA_ID");
        }
        // Points the link row at the new configuration and the new collection instead of the
        // originals.
        newCfgToCollectionRow.set("CONFIG_DATA_ID", newConfigDataRow.get("CONFIG_DATA_ID"));
        newCfgToCollectionRow.set("COLLECTION_ID", newCollectionId);
        cloneConfigDO.addRow(newCfgToCollectionRow);

        if (!itemIds.isEmpty()) {
            MDMDefaultFormBean formBean = getCloneFormBean(configId);
            // The bean reads the originals from configDOFromDB and adds the copied items and
            // payload rows into cloneConfigDO.
            formBean.cloneConfigDO(configId, configDOFromDB, cloneConfigDO);
        }
        SyMUtil.getPersistence().add(cloneConfigDO);

        // After add, the ConfigData row of cloneConfigDO holds the stored copy's id.
        clonedConfigs.put(configDataId, cloneConfigDO.getFirstValue("ConfigData", "CONFIG_DATA_ID"));
        Iterator clonedItemRows = cloneConfigDO.getRows("ConfigDataItem");
        // Originals and copies are paired by position: the first original item with the first
        // copied item row, and so on; originals beyond the number of copies get no entry.
        for (Object itemId : itemIds) {
            if (clonedItemRows.hasNext()) {
                clonedItems.put(itemId, ((Row) clonedItemRows.next()).get("CONFIG_DATA_ITEM_ID"));
            }
        }
    }

    /**
     * The clone form bean of the configuration; MDMDefaultFormBean, as for a configuration without
     * one of its own, when its class is not there.
     */
    private static MDMDefaultFormBean getCloneFormBean(Integer configId) throws Exception {
        String beanName = BeanClassFactoryProvider.getCloneBeanName(configId);
        try {
            // Only a missing class falls back to the default bean; a class that fails to construct
            // or is not an MDMDefaultFormBean throws to the caller.
            return (MDMDefaultFormBean) Class.forName(beanName).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            LOGGER.log(Level.WARNING, "Clone form bean {0} of configuration {1} is not there; cloning with the default form bean", new Object[]{beanName, configId});
            return new MDMDefaultFormBean();
        }
    }

    /** The tables holding a payload's settings by CONFIG_DATA_ITEM_ID. */
    private static synchronized List<String> getPayloadTables() throws Exception {
        // Synchronized so concurrent first calls build the list once; the list is then shared as
        // is.
        if (payloadTables == null) {
            List<String> tables = new ArrayList<String>();
            for (Object table : MetaDataUtil.getTableNamesInDefinedOrder()) {
                String tableName = (String) table;
                // CONFIG_TABLES holds lower-case names, so the comparison lowers the table name
                // first.
                if (CONFIG_TABLES.contains(tableName.toLowerCase())) {
                    continue;
                }
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
                // The column name must match exactly; tables without a definition are skipped.
                if (definition != null && definition.getColumnNames().contains("CONFIG_DATA_ITEM_ID")) {
                    tables.add(tableName);
                }
            }
            payloadTables = tables;
        }
        return payloadTables;
    }

    /** Copies every column of source into target but the key column, which target generates. */
    private static void copy(Row source, Row target, String keyColumn) {
        for (Object column : source.getColumns()) {
            String columnName = (String) column;
            // Key column matching ignores case, so "collection_id" is skipped as well as
            // "COLLECTION_ID".
            if (!columnName.equalsIgnoreCase(keyColumn)) {
                target.set(columnName, source.get(columnName));
            }
        }
    }
}
