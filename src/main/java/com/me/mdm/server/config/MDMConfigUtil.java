package com.me.mdm.server.config;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups of the configurations a profile's collection holds (ConfigData through
 * CfgDataToCollection, with their items in ConfigDataItem).
 */
public class MDMConfigUtil {

    /**
     * The collection's configuration of the type (ConfigData.CONFIG_ID) with its ConfigDataItem
     * rows; without the ConfigDataItem table when the collection holds no item of the type.
     */
    public static DataObject getConfigDataItemDOByCollectionId(Integer configId, Long collectionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        query.addSelectColumn(Column.getColumn("ConfigData", "*"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)));
        return DataAccess.get(query);
    }

    /**
     * The configuration types (ConfigData.CONFIG_ID) the collection holds, in no set order; an
     * empty list when it holds none.
     */
    public static List<Integer> getConfigIds(Long collectionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        List<Integer> configIds = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows("ConfigData");
        while (rows.hasNext()) {
            Integer configId = (Integer) rows.next().get("CONFIG_ID");
            if (!configIds.contains(configId)) {
                configIds.add(configId);
            }
        }
        return configIds;
    }
}
