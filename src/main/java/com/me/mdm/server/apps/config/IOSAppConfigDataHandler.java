package com.me.mdm.server.apps.config;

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
 * The app configurations of iOS devices: an iOS device takes the configuration of an app it has
 * by an ApplicationConfiguration command of the app's collection.
 */
public class IOSAppConfigDataHandler extends AppConfigDataPolicyHandler {

    /**
     * The collections of the apps distributed to the device (not marked for delete) whose app
     * version has a configuration (ManagedAppConfigurationData kept for the collection).
     */
    public List<Long> appsWithAppConfigForDevice(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        query.addJoin(new Join("RecentProfileForResource", "ManagedAppConfigurationData", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedAppConfigurationData", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), null, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        List<Long> collectionIds = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows("ManagedAppConfigurationData");
        while (rows.hasNext()) {
            Long collectionId = (Long) rows.next().get("COLLECTION_ID");
            if (!collectionIds.contains(collectionId)) {
                collectionIds.add(collectionId);
            }
        }
        return collectionIds;
    }
}
