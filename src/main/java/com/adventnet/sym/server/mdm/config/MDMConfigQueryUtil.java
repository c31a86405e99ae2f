/*
 * Runs configuration reads over the chain CfgDataToCollection, ConfigData, ConfigDataItem.
 * getConfigDataObject walks the caller's criteria tree through collectTables to find extra tables
 * to inner-join on CONFIG_DATA_ITEM_ID, and returns the whole result as a DataObject.
 * getAppsAssociatedViaProfile starts instead from the devices' current profiles. It reads policy
 * items with one query and their app identifiers with a second on the same connection. It then
 * groups shared item models per device and collection.
 */
package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.me.mdm.server.config.model.CollnCfgDataItemModel;
import com.me.mdm.server.config.model.WorkDataSecurityModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads configurations of collections: CfgDataToCollection, ConfigData (of the query's
 * configuration types) and ConfigDataItem, joined with each configuration table the query's
 * criteria name, by CONFIG_DATA_ITEM_ID. The tree ships no per-configuration list of tables, so
 * a configuration table is read when the criteria name it.
 */
public class MDMConfigQueryUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * getAppsAssociatedViaProfile answers only for this configuration id; any other id returns an
     * empty map without a query.
     */
    private static final int WORK_DATA_SECURITY_CONFIG_ID = 568;

    /**
     * Tables already joined by getConfigDataObject; a criteria column on one of them must not add
     * a second join.
     */
    private static final List<String> BASE_TABLES = Arrays.asList("CfgDataToCollection", "ConfigData", "ConfigDataItem");

    /**
     * The ConfigData.CONFIG_ID IN filter always applies, so getConfigIds must not be null, and the
     * caller's criteria are ANDed onto it when present. Example: criteria on ConfigData and one
     * other table give the three base joins plus one inner join to that table. ConfigDataItem rows
     * with no row in that table drop out, because the join is inner.
     */
    public static DataObject getConfigDataObject(MDMConfigQuery configQuery) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        query.addSelectColumn(Column.getColumn("ConfigData", "*"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
        // LinkedHashSet keeps first-seen order and drops repeats, so a table named in several
        // criteria leaves is joined once.
        Set<String> tables = new LinkedHashSet<String>();
        collectTables(configQuery.getCriteria(), tables);
        for (String table : tables) {
            if (!BASE_TABLES.contains(table)) {
                query.addJoin(new Join("ConfigDataItem", table, new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configQuery.getConfigIds().toArray(), QueryConstants.IN);
        if (configQuery.getCriteria() != null) {
            criteria = criteria.and(configQuery.getCriteria());
        }
        query.setCriteria(criteria);
        return MDMUtil.getPersistence().get(query);
    }

    /**
     * Walks depth-first: a composite criteria recurses into both sides, and a leaf contributes the
     * table alias of its column. A leaf without a column or alias adds nothing, and a null
     * criteria ends the walk.
     */
    private static void collectTables(Criteria criteria, Set<String> tables) {
        if (criteria == null) {
            return;
        }
        if (criteria.isComposite()) {
            collectTables(criteria.getLeftCriteria(), tables);
            collectTables(criteria.getRightCriteria(), tables);
        } else if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
            tables.add(criteria.getColumn().getTableAlias());
        }
    }

    /**
     * For each of the devices, the payload items of the configuration (configId) in the profiles
     * of the type (Profile.PROFILE_TYPE) the device has now (RecentProfileForResource, not marked
     * for delete), one CollnCfgDataItemModel a profile version, each item with the model of its
     * settings. Work data security (568, WorkDataSecurityPolicy and the apps of
     * WorkDataSecurityConnectedApps) is the one configuration the tree has a model for; any other
     * gives nothing. The tree holds no request that stores work data security items, so while
     * nothing writes those tables this gives nothing. A failed read is logged and gives what was
     * read.
     */
    public Map<Long, List<CollnCfgDataItemModel>> getAppsAssociatedViaProfile(List<Long> resourceIds, int profileType, int configId) {
        Map<Long, List<CollnCfgDataItemModel>> resourceToItems = new HashMap<>();
        // Null or empty resources, or any other configuration id, return the empty map before a
        // connection is opened.
        if (resourceIds == null || resourceIds.isEmpty() || configId != WORK_DATA_SECURITY_CONFIG_ID) {
            return resourceToItems;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        query.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileForResource", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem", "WorkDataSecurityPolicy", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID"));
        query.addSelectColumn(Column.getColumn("WorkDataSecurityPolicy", "ALLOW_CONNECTED_APPS", "ALLOW_CONNECTED_APPS"));
        // MARKED_FOR_DELETE must equal false, so rows with any other value are left out; the
        // profile type and configuration id narrow the profiles further.
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)));
        // Ascending item order fixes the order in which items are added to each collection's
        // model.
        query.addSortColumn(new SortColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), true));
        // Both queries share this connection, which try-with-resources closes along with each
        // DataSet.
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Maps resource to collection to model, with LinkedHashMap keeping the order rows
            // arrive in, while models is keyed by item id alone.
            Map<Long, Map<Long, CollnCfgDataItemModel>> byResource = new LinkedHashMap<>();
            Map<Long, WorkDataSecurityModel> models = new HashMap<>();
            try (DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
                while (ds.next()) {
                    Long resourceId = ds.getAsLong("RESOURCE_ID");
                    Long collectionId = ds.getAsLong("COLLECTION_ID");
                    Long itemId = ds.getAsLong("CONFIG_DATA_ITEM_ID");
                    Object allow = ds.getValue("ALLOW_CONNECTED_APPS");
                    // Builds one model per item id, from the item's first row. The same model
                    // object goes under every resource and collection holding that item, so
                    // identifiers appended later show up wherever it is used. A null
                    // ALLOW_CONNECTED_APPS stays null; other values are read as a Number's int.
                    WorkDataSecurityModel model = models.computeIfAbsent(itemId, id -> new WorkDataSecurityModel(allow == null ? null : ((Number) allow).intValue(), new ArrayList<String>()));
                    // computeIfAbsent passes the collection id to the CollnCfgDataItemModel
                    // constructor, giving one model per resource and collection pair.
                    byResource.computeIfAbsent(resourceId, id -> new LinkedHashMap<>())
                            .computeIfAbsent(collectionId, CollnCfgDataItemModel::new).addConfigDataItem(itemId, model);
                }
            }
            // The identifier query runs only when the first query found items, since its IN
            // criteria is built from their ids.
            if (!models.isEmpty()) {
                SelectQuery appsQuery = new SelectQueryImpl(Table.getTable("WorkDataSecurityConnectedApps"));
                appsQuery.addJoin(new Join("WorkDataSecurityConnectedApps", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                appsQuery.addSelectColumn(Column.getColumn("WorkDataSecurityConnectedApps", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID"));
                appsQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "IDENTIFIER", "IDENTIFIER"));
                appsQuery.setCriteria(new Criteria(Column.getColumn("WorkDataSecurityConnectedApps", "CONFIG_DATA_ITEM_ID"), models.keySet().toArray(), QueryConstants.IN));
                try (DataSet ds = RelationalAPI.getInstance().executeQuery(appsQuery, conn)) {
                    while (ds.next()) {
                        // The lookup in models always finds an entry, because the criteria limit
                        // rows to item ids already in models; each row appends one app identifier.
                        models.get(ds.getAsLong("CONFIG_DATA_ITEM_ID")).getIdentifiers().add(ds.getAsString("IDENTIFIER"));
                    }
                }
            }
            // The result map is filled only after both queries finish, so an exception in either
            // one leaves it empty when returned.
            for (Map.Entry<Long, Map<Long, CollnCfgDataItemModel>> entry : byResource.entrySet()) {
                resourceToItems.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a caller cannot tell an error from devices
            // with no items.
            LOGGER.log(Level.SEVERE, "Exception while reading configuration " + configId + " of devices " + resourceIds, ex);
        }
        return resourceToItems;
    }
}
