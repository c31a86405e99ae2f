package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads configurations of collections: CfgDataToCollection, ConfigData (of the query's
 * configuration types) and ConfigDataItem, joined with each configuration table the query's
 * criteria name, by CONFIG_DATA_ITEM_ID. The tree ships no per-configuration list of tables, so
 * a configuration table is read when the criteria name it.
 */
public class MDMConfigQueryUtil {

    private static final List<String> BASE_TABLES = Arrays.asList("CfgDataToCollection", "ConfigData", "ConfigDataItem");

    public static DataObject getConfigDataObject(MDMConfigQuery configQuery) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        query.addSelectColumn(Column.getColumn("ConfigData", "*"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
        Set<String> tables = new LinkedHashSet<String>();
        collectTables(configQuery.getCriteria(), tables);
        for (String table : tables) {
            if (!BASE_TABLES.contains(table)) {
                query.addJoin(new Join("ConfigDataItem", table, new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configQuery.getConfigIds().toArray(), 8);
        if (configQuery.getCriteria() != null) {
            criteria = criteria.and(configQuery.getCriteria());
        }
        query.setCriteria(criteria);
        return MDMUtil.getPersistence().get(query);
    }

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
}
