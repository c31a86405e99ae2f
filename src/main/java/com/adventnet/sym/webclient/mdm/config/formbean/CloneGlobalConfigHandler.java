package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups behind cloning a configuration into a collection of another customer. A configuration data
 * object names its collection by its CfgDataToCollection row, or else by its ConfigData row's
 * CONFIG_DATA_ID as stored; the collection's profile (ProfileToCollection) gives the customer
 * (ProfileToCustomerRel) and the profile name. An app group of the parent customer stands in the clone
 * for the child customer's app group of the same IDENTIFIER and PLATFORM_TYPE.
 */
public class CloneGlobalConfigHandler {

    /** The distinct values of the column in the data object's rows of the table (or table alias). */
    public static List getProfileConfiguredApps(DataObject configDO, String tableName, String columnName) throws DataAccessException {
        List values = new ArrayList();
        if (!configDO.containsTable(tableName)) {
            return values;
        }
        Iterator rows = configDO.getRows(tableName);
        while (rows.hasNext()) {
            Object value = ((Row) rows.next()).get(columnName);
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Parent app group id to the app group of the clone's customer with the same IDENTIFIER and
     * PLATFORM_TYPE; a parent group the customer has no such group for is left out.
     */
    public static HashMap<Long, Object> getParentChildAppsUVHMap(DataObject cloneConfigDO, List parentAppGroupIds) throws DataAccessException {
        HashMap<Long, Object> parentChild = new HashMap<Long, Object>();
        if (parentAppGroupIds == null || parentAppGroupIds.isEmpty()) {
            return parentChild;
        }
        Long childCustomerId = getCustomerId(cloneConfigDO);
        DataObject parentDO = DataAccess.get("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), parentAppGroupIds.toArray(), QueryConstants.IN));
        Iterator parents = parentDO.getRows("MdAppGroupDetails");
        while (parents.hasNext()) {
            Row parent = (Row) parents.next();
            Criteria childCriteria = new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), childCustomerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), parent.get("IDENTIFIER"), QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MdAppGroupDetails", "PLATFORM_TYPE"), parent.get("PLATFORM_TYPE"), QueryConstants.EQUAL));
            DataObject childDO = DataAccess.get("MdAppGroupDetails", childCriteria);
            if (!childDO.isEmpty()) {
                parentChild.put((Long) parent.get("APP_GROUP_ID"), childDO.getFirstValue("MdAppGroupDetails", "APP_GROUP_ID"));
            }
        }
        return parentChild;
    }

    /** The CONFIG_DATA_ITEM_ID of the data object's first item of the configuration. */
    public static Object getConfigDataItemId(Integer configID, DataObject configDO) throws DataAccessException {
        Row configData = configDO.getRow("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configID, QueryConstants.EQUAL));
        if (configData == null) {
            configData = configDO.getFirstRow("ConfigData");
        }
        Row item = configDO.getRow("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configData.get("CONFIG_DATA_ID"), QueryConstants.EQUAL));
        return item == null ? null : item.get("CONFIG_DATA_ITEM_ID");
    }

    /** The collection the configuration data object belongs to; null when it names none. */
    public static Long getCollectionId(DataObject configDO) throws DataAccessException {
        if (configDO.containsTable("CfgDataToCollection")) {
            return (Long) configDO.getFirstValue("CfgDataToCollection", "COLLECTION_ID");
        }
        Object configDataId = configDO.getFirstValue("ConfigData", "CONFIG_DATA_ID");
        DataObject relDO = DataAccess.get("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
        return relDO.isEmpty() ? null : (Long) relDO.getFirstValue("CfgDataToCollection", "COLLECTION_ID");
    }

    /**
     * The customer of the configuration's collection's profile, else of the collection itself
     * (CollnToCustomerRel); null when it has none.
     */
    public static Long getCustomerId(DataObject configDO) throws DataAccessException {
        Long collectionId = getCollectionId(configDO);
        DataObject profileDO = getProfileDO(collectionId);
        if (profileDO != null && profileDO.containsTable("ProfileToCustomerRel")) {
            return (Long) profileDO.getFirstValue("ProfileToCustomerRel", "CUSTOMER_ID");
        }
        DataObject customerDO = DataAccess.get("CollnToCustomerRel", new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        return customerDO.isEmpty() ? null : (Long) customerDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
    }

    /** The name of the configuration's collection's profile; null when it has none. */
    public static String getProfileName(DataObject configDO) throws DataAccessException {
        DataObject profileDO = getProfileDO(getCollectionId(configDO));
        return profileDO == null ? null : (String) profileDO.getFirstValue("Profile", "PROFILE_NAME");
    }

    private static DataObject getProfileDO(Long collectionId) throws DataAccessException {
        if (collectionId == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCollection"));
        query.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject profileDO = DataAccess.get(query);
        return profileDO.isEmpty() ? null : profileDO;
    }

    /**
     * Points the items of the home screen layout at the child customer's copies: every entry of each
     * page (pagesKey) of the layout, in the page's list (itemsKey), has its APP_GROUP_ID and
     * WEBCLIP_POLICY_ID replaced by the mapped child ids; unmapped ids stay.
     */
    public static void cloneHomeScreenPolicy(JSONObject homeScreenJSON, HashMap<Long, Object> appsMap, HashMap<Long, Object> webClipsMap, String pagesKey, String itemsKey) {
        JSONArray pages = homeScreenJSON.optJSONArray(pagesKey);
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONArray items = pages.getJSONObject(i).optJSONArray(itemsKey);
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null) {
                    replaceId(item, "APP_GROUP_ID", appsMap);
                    replaceId(item, "WEBCLIP_POLICY_ID", webClipsMap);
                }
            }
        }
    }

    private static void replaceId(JSONObject item, String key, HashMap<Long, Object> map) {
        if (map != null && item.has(key) && !item.isNull(key)) {
            Object child = map.get(item.getLong(key));
            if (child != null) {
                item.put(key, child);
            }
        }
    }
}
