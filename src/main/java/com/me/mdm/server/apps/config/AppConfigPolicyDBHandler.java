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
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Lookups behind the app configuration payload of profiles: each payload item
 * (CONFIG_DATA_ITEM_ID) configures one app group and keeps its configuration in
 * ManagedAppConfigurationData, for the group's production app. The production app of a group is
 * the app in its approved (production) release label, the oldest label (lowest RELEASE_LABEL_ID)
 * the group is distributed in.
 */
public class AppConfigPolicyDBHandler {

    /**
     * Refuses (COM0009) a second app configuration payload item for the app group in the
     * collection.
     */
    public static void validateAppPayloadNotAlreadyExists(Long collectionId, Long appGroupId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedAppConfigurationData"));
        query.addJoin(new Join("ManagedAppConfigurationData", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedAppConfigurationData", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)));
        if (!DataAccess.get(query).isEmpty()) {
            throw new APIHTTPException("COM0009");
        }
    }

    /**
     * The production app (APP_ID) of the customer's app group; COM0008 when the group is not the
     * customer's or has no app in a release label.
     */
    public static Long getProductionAppIDFromAppGroupID(Long appGroupId, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
        query.addJoin(new Join("MdAppGroupDetails", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Row productionRow = null;
        Iterator<Row> rows = dataObject.getRows("AppGroupToCollection");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.get("RELEASE_LABEL_ID") == null) {
                continue;
            }
            if (productionRow == null || (Long) row.get("RELEASE_LABEL_ID") < (Long) productionRow.get("RELEASE_LABEL_ID")) {
                productionRow = row;
            }
        }
        if (productionRow == null) {
            throw new APIHTTPException("COM0008", new Object[]{"app_group_id - " + appGroupId});
        }
        return (Long) dataObject.getRow("MdAppToCollection", new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), productionRow.get("COLLECTION_ID"), QueryConstants.EQUAL)).get("APP_ID");
    }

    /**
     * The app group (APP_GROUP_ID) and app (APP_ID) the payload item configures; COM0008 when it
     * configures none.
     */
    public static JSONObject getPayloadDetailsJSONFromPayloadID(Long configDataItemId) throws Exception {
        Row row = DataAccess.get("ManagedAppConfigurationData", new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL)).getRow("ManagedAppConfigurationData");
        if (row == null) {
            throw new APIHTTPException("COM0008", new Object[]{"payloaditem_id - " + configDataItemId});
        }
        JSONObject details = new JSONObject();
        details.put("APP_GROUP_ID", row.get("APP_GROUP_ID"));
        details.put("APP_ID", row.get("APP_ID"));
        return details;
    }

    /**
     * The package names (IDENTIFIER) of the device makers' apps that the product knows, kept in
     * MdOEMApps with whether each takes an app configuration (IS_APP_CONFIG_SUPPORTED) and sends app
     * feedback (IS_FEEDBACK_SUPPORTED): a TRUE argument keeps only the apps that support that, any
     * other places no condition. The tree holds no such list, so MdOEMApps is shipped empty and the
     * answer is empty until rows are added.
     */
    public java.util.List<String> getOEMApps(Boolean isAppConfigSupported, Boolean isFeedbackSupported) throws Exception {
        Criteria criteria = null;
        if (Boolean.TRUE.equals(isAppConfigSupported)) {
            criteria = new Criteria(Column.getColumn("MdOEMApps", "IS_APP_CONFIG_SUPPORTED"), Boolean.TRUE, QueryConstants.EQUAL);
        }
        if (Boolean.TRUE.equals(isFeedbackSupported)) {
            Criteria feedback = new Criteria(Column.getColumn("MdOEMApps", "IS_FEEDBACK_SUPPORTED"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria == null ? feedback : criteria.and(feedback);
        }
        java.util.List<String> identifiers = new java.util.ArrayList<String>();
        Iterator<Row> rows = DataAccess.get("MdOEMApps", criteria).getRows("MdOEMApps");
        while (rows.hasNext()) {
            identifiers.add((String) rows.next().get("IDENTIFIER"));
        }
        return identifiers;
    }
}
