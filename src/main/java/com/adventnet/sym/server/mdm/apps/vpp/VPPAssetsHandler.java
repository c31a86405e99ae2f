package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.mdm.server.apps.ios.vpp.VPPAppAPIRequestHandler;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The purchased assets (apps and books) of a business store's VPP token, original (V1) API;
 * VPPV2AssetsHandler asks the V2 API.
 */
public class VPPAssetsHandler {

    protected static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /**
     * The store's assets by adam id, in the form of the V2 response processor (the error answer
     * gives only errorNumber and errorMessage). A failed request gives the empty map.
     */
    public HashMap getVppAssetDetailsMap(Long businessStoreID) {
        HashMap appDetails = new HashMap<>();
        try {
            String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
            JSONObject command = new JSONObject();
            command.put("sToken", sToken);
            JSONObject response = VPPAppAPIRequestHandler.processVPPRequestAndGetResponse(command.toString(), "getVPPAssetsSrv", sToken);
            if (response != null) {
                appDetails = (HashMap) VPPV2ResponseProcessor.processResponse(new JSONArray().put(response), "getAssets");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in getVppAssetDetailsMap ", e);
        }
        return appDetails;
    }

    /**
     * The VPP assets (MdVppAsset) with the app groups they stand for (MdStoreAssetToAppGroupRel),
     * the resources those apps are published to (MdAppCatalogToResource), the app's collections
     * on them (MdAppToCollection, CollnToResources) and the collections' commands
     * (MdCollectionCommand, MdCommands); the device assignments (MdVppAssetToManagedDeviceRel,
     * its event as DEVICE_ASSIGNMENT_EVENTS) and user assignments (the device's managed user's
     * VPP user in MdVppAssetToVppUserRel, its event as USER_ASSIGNMENT_EVENTS) are left joins.
     * The store and the app group narrow the assets when given; null leaves them open. The caller
     * adds the select columns.
     */
    public static SelectQuery getAssetToResourceRelQuery(Long businessStoreID, Long appGroupID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdVppAsset"));
        query.addJoin(new Join("MdVppAsset", "MdStoreAssetToAppGroupRel", new String[]{"VPP_ASSET_ID"}, new String[]{"STORE_ASSET_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdStoreAssetToAppGroupRel", "MdAppCatalogToResource", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppCatalogToResource", "MdAppToCollection", new String[]{"PUBLISHED_APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        Criteria collnToResourceJoin = new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL));
        query.addJoin(new Join("MdAppToCollection", "CollnToResources", collnToResourceJoin, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToCollection", "MdCollectionCommand", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdCollectionCommand", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
        Criteria assetToDeviceJoin = new Criteria(Column.getColumn("MdVppAsset", "VPP_ASSET_ID"), Column.getColumn("MdVppAssetToManagedDeviceRel", "VPP_ASSET_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), Column.getColumn("MdVppAssetToManagedDeviceRel", "MANAGED_DEVICE_ID"), QueryConstants.EQUAL));
        query.addJoin(new Join("MdVppAsset", "MdVppAssetToManagedDeviceRel", assetToDeviceJoin, Join.LEFT_JOIN));
        query.addJoin(new Join("MdVppAssetToManagedDeviceRel", "MdBusinessStoreEvents", new String[]{"BS_EVENT_ID"}, new String[]{"BS_EVENT_ID"}, null, "DEVICE_ASSIGNMENT_EVENTS", Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppCatalogToResource", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedUserToDevice", "MdManagedUserToVppUserRel", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        Criteria assetToUserJoin = new Criteria(Column.getColumn("MdVppAsset", "VPP_ASSET_ID"), Column.getColumn("MdVppAssetToVppUserRel", "VPP_ASSET_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdManagedUserToVppUserRel", "VPP_USER_ID"), Column.getColumn("MdVppAssetToVppUserRel", "VPP_USER_ID"), QueryConstants.EQUAL));
        query.addJoin(new Join("MdVppAsset", "MdVppAssetToVppUserRel", assetToUserJoin, Join.LEFT_JOIN));
        query.addJoin(new Join("MdVppAssetToVppUserRel", "MdBusinessStoreEvents", new String[]{"BS_EVENT_ID"}, new String[]{"BS_EVENT_ID"}, null, "USER_ASSIGNMENT_EVENTS", Join.LEFT_JOIN));
        Criteria criteria = null;
        if (businessStoreID != null) {
            criteria = new Criteria(Column.getColumn("MdVppAsset", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL);
        }
        if (appGroupID != null) {
            Criteria appGroupCriteria = new Criteria(Column.getColumn("MdStoreAssetToAppGroupRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
            criteria = criteria == null ? appGroupCriteria : criteria.and(appGroupCriteria);
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }
}
