/*
 * Finds which of a request's app groups belong to the requesting customer and sit in the app
 * repository. getCriticalApps checks the id list first, then runs one joined query over
 * MdAppGroupDetails and MdPackageToAppGroup filtered by id and customer, and maps each matching
 * group row to a small JSON object. Any failure after the check is logged and reported as COM0004.
 */
package com.me.mdm.server.apps.api.service;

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
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.api.model.BlockListAppsModel;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The block list API. An app is critical to block when the server itself distributes it: it is
 * in the customer's app repository (MdPackageToAppGroup), so blocking it works against its own
 * distribution.
 */
public class BlocklistAppService {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * The critical apps among the customer's apps of the request (app_group_ids; COM0005 without
     * them): {"critical_apps": [{app_group_id, app_name, identifier, platform_type}]}.
     */
    public Map<String, Object> getCriticalApps(BlockListAppsModel model) throws APIHTTPException {
        // The check sits outside the try, so COM0005 reaches the caller instead of being turned
        // into COM0004 by the catch below.
        if (model.getAppGroupIds() == null || model.getAppGroupIds().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"app_group_ids"});
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
            // The inner join drops groups with no package row, so ids of apps outside the
            // repository are left out of the answer instead of raising an error.
            query.addJoin(new Join("MdAppGroupDetails", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdAppGroupDetails", "*"));
            // The customer filter keeps groups of other customers out even when their ids are in
            // the request.
            query.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), model.getAppGroupIds().toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), model.getCustomerId(), QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            JSONArray criticalApps = new JSONArray();
            // Only MdAppGroupDetails columns are selected, so each group's details are read from
            // these rows alone.
            Iterator<Row> rows = dataObject.getRows("MdAppGroupDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject app = new JSONObject();
                app.put("app_group_id", row.get("APP_GROUP_ID"));
                app.put("app_name", row.get("GROUP_DISPLAY_NAME"));
                app.put("identifier", row.get("IDENTIFIER"));
                app.put("platform_type", row.get("PLATFORM_TYPE"));
                criticalApps.put(app);
            }
            // toMap turns the JSON into a plain Map and Lists, so when nothing matches the answer
            // is {"critical_apps": []}.
            return new JSONObject().put("critical_apps", criticalApps).toMap();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while finding the critical apps of " + model.getAppGroupIds(), ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
