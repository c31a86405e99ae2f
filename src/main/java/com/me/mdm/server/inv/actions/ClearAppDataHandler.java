package com.me.mdm.server.inv.actions;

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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request data of the clear-app-data (reset apps) device action: the apps whose data the device
 * clears are the apps the product installed on it (MdAppCatalogToResource rows with an INSTALLED_APP_ID),
 * by their package name (MdAppGroupDetails.IDENTIFIER). The tree does not hold the agent's own form of
 * this data; it is written in its plainest form, {"PackageNames": [package name, ...]}, empty when the
 * product installed no app on the device.
 */
public class ClearAppDataHandler {

    public JSONObject getClearAppCommandRequestData(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
        query.addJoin(new Join("MdAppCatalogToResource", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
        query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"), null, QueryConstants.NOT_EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        JSONArray packageNames = new JSONArray();
        Iterator rows = dataObject.getRows("MdAppGroupDetails");
        while (rows.hasNext()) {
            Object identifier = ((Row) rows.next()).get("IDENTIFIER");
            if (identifier != null) {
                packageNames.put(identifier);
            }
        }
        JSONObject requestData = new JSONObject();
        requestData.put("PackageNames", packageNames);
        return requestData;
    }
}
