/*
 * Handles the VPP users of a business store through the V1 service: each call looks up the store's
 * token, sends one JSON command carrying that token (sToken), and hands the answer to
 * VPPV2ResponseProcessor or returns it raw. Registration and retirement send one request per user.
 * Retirement can also delete the users' MdVppUser rows, and processVPPUsers writes the service's
 * id hashes into those rows. getRequestUserModelForManagedDevices turns device ids into user
 * models for the device-based retire overload. The only state shared between methods is the static
 * logger.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.apps.ios.vpp.VPPAppAPIRequestHandler;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPP users of the business stores (MdVppUser of the store's token, linked to managed users
 * through MdManagedUserToVppUserRel), original (V1) API: users are registered and retired one by
 * one (registerUser, retireUser) and read with getUsers. VPPV2ManagedUserHandler is the V2 form.
 */
public class VPPManagedUserHandler {

    /**
     * Same logger name as VPPAssetsHandler, so both handlers write to one log.
     */
    protected static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /**
     * Managed Apple ID users are a V2 matter; the V1 API registers no user for a managed user's
     * enrollment, so this only logs.
     */
    public void registerUsersInAllBusinessStore(long managedUserId, long customerId) throws Exception {
        logger.log(Level.INFO, "VPP V1: no user registration for managed user {0} of customer {1}", new Object[]{managedUserId, customerId});
    }

    /** The store's VPP users by status (Associated, Registered, ...); empty when the service answers an error. */
    public Map<String, List<JSONObject>> getVppUsers(Long businessStoreId) throws Exception {
        // The token is sent twice, in the command body and as the request handler's own argument.
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreId);
        JSONObject command = new JSONObject();
        command.put("sToken", sToken);
        JSONObject response = VPPAppAPIRequestHandler.processVPPRequestAndGetResponse(command.toString(), "getUsers", sToken);
        // A null answer gives an empty map, so processVPPUsers finds no "Associated" entry and
        // returns early.
        if (response == null) {
            return new HashMap<>();
        }
        // The single answer is wrapped in a JSONArray for processResponse; the map it returns is
        // cast unchecked and keyed by user status.
        return (Map<String, List<JSONObject>>) VPPV2ResponseProcessor.processResponse(new JSONArray().put(response), "getUsers");
    }

    /** Registers each user (clientUserIdStr, managedAppleIDStr/email) with the store; the answers, one a user. */
    public List registerUserList(Set<VPPV2RequestUserModel> requestUserModelsSet, Long customerId, Long businessStoreID) throws Exception {
        // Runs before the token lookup and before any request, the same as in retireUsersToVPP.
        new VPPServiceConfigHandler().checkAndFetchServiceUrl();
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
        List<JSONObject> responses = new ArrayList<>();
        // One service request per user; an empty set sends nothing and returns an empty list,
        // after the service URL check and the token lookup have still run.
        for (VPPV2RequestUserModel user : requestUserModelsSet) {
            JSONObject command = new JSONObject();
            command.put("sToken", sToken);
            command.put("clientUserIdStr", user.getClientUserId());
            // The optional fields are only put when present, so a user with neither is registered
            // by client user id alone.
            if (user.getManagedAppleId() != null) {
                command.put("managedAppleIDStr", user.getManagedAppleId());
            }
            if (user.getEmail() != null) {
                command.put("email", user.getEmail());
            }
            JSONObject response = VPPAppAPIRequestHandler.processVPPRequestAndGetResponse(command.toString(), "registerUser", sToken);
            // An error answer is only logged: it still goes into the result list and nothing is
            // thrown, so callers must check each entry, and a null answer is added as null.
            if (response != null && response.has("errorNumber")) {
                logger.log(Level.SEVERE, "VPP user {0} not registered: {1}", new Object[]{user.getClientUserId(), response});
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * Retires each user (clientUserIdStr) from the store; with ifNeedToDeleteVppUsers, the users'
     * MdVppUser rows of the store's token are deleted too. The answers, one a user.
     */
    public List<JSONObject> retireUsersToVPP(Set<VPPV2RequestUserModel> requestUserModelsList, long businessStoreId, long customerId, boolean ifNeedToDeleteVppUsers) throws Exception {
        new VPPServiceConfigHandler().checkAndFetchServiceUrl();
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreId);
        List<JSONObject> responses = new ArrayList<>();
        // Ids are gathered for every user sent, whatever the service answered, and these ids drive
        // the row delete below.
        Set<String> clientUserIds = new HashSet<>();
        for (VPPV2RequestUserModel user : requestUserModelsList) {
            clientUserIds.add(user.getClientUserId());
            JSONObject command = new JSONObject();
            command.put("sToken", sToken);
            command.put("clientUserIdStr", user.getClientUserId());
            JSONObject response = VPPAppAPIRequestHandler.processVPPRequestAndGetResponse(command.toString(), "retireUser", sToken);
            if (response != null && response.has("errorNumber")) {
                logger.log(Level.SEVERE, "VPP user {0} not retired: {1}", new Object[]{user.getClientUserId(), response});
            }
            responses.add(response);
        }
        // Skipped when no users were given, so the IN criteria never gets an empty value list.
        if (ifNeedToDeleteVppUsers && !clientUserIds.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("MdVppUser");
            // The join limits the delete to rows of this store's token; the same client user id
            // under another store's token stays.
            deleteQuery.addJoin(new Join("MdVppUser", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
            deleteQuery.setCriteria(new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), clientUserIds.toArray(), QueryConstants.IN)));
            // The number of deleted rows is only logged, not returned.
            int deleted = SyMUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO, "Deleted {0} VPP users of business store {1}", new Object[]{deleted, businessStoreId});
        }
        return responses;
    }

    /** Retires the VPP users of the devices' managed users in the store and deletes their rows. */
    public List<JSONObject> retireUsersToVPP(List<Long> resourceIdList, long businessStoreId, long customerId) throws Exception {
        // Devices whose managed user has no VPP user in this store add nothing; an empty or null
        // list leads to no requests and no delete.
        Set<VPPV2RequestUserModel> requestUserModels = getRequestUserModelForManagedDevices(resourceIdList, businessStoreId);
        return retireUsersToVPP(requestUserModels, businessStoreId, customerId, true);
    }

    /**
     * Brings the store's MdVppUser rows in step with the service: an Associated user's id hash is
     * stored with its row.
     */
    public void processVPPUsers(Long businessStoreID, Long customerID) {
        try {
            Map<String, List<JSONObject>> vppUsers = getVppUsers(businessStoreID);
            // Only users in the "Associated" group are synced; all other statuses are ignored
            // here.
            List<JSONObject> associated = vppUsers.get("Associated");
            if (associated == null || associated.isEmpty()) {
                logger.log(Level.INFO, "No associated VPP users for business store {0}", businessStoreID);
                return;
            }
            Map<String, JSONObject> byClientUserId = new HashMap<>();
            for (JSONObject user : associated) {
                // The key is taken from clientUserId, with clientUserIdStr as the fallback; if two
                // users share an id, the later one replaces the earlier.
                byClientUserId.put(user.optString("clientUserId", user.optString("clientUserIdStr")), user);
            }
            // Selects only rows of this store's token whose client user id is one of the map's
            // keys.
            Criteria criteria = new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), byClientUserId.keySet().toArray(), QueryConstants.IN));
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdVppUser"));
            query.addJoin(new Join("MdVppUser", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdVppUser", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("MdVppUser");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each returned row matched a map key through the IN criteria, so the lookup finds
                // the service's user for it.
                JSONObject user = byClientUserId.get((String) row.get("VPP_CLIENT_USER_ID"));
                // idHash is read first and itsIdHash second; when both are missing, the row is
                // left unchanged.
                Object idHash = user.opt("idHash");
                if (idHash == null) {
                    idHash = user.opt("itsIdHash");
                }
                if (idHash != null) {
                    row.set("ITS_ID_HASH", idHash.toString());
                    dataObject.updateRow(row);
                }
            }
            // A single update writes back every changed row at once.
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            // All failures, including those from getVppUsers, are logged and swallowed, so this
            // method never throws.
            logger.log(Level.SEVERE, "Exception in processVPPUsers", e);
        }
    }

    /** The VPP users (client user id, Managed Apple ID) of the devices' managed users in the store's token. */
    protected Set<VPPV2RequestUserModel> getRequestUserModelForManagedDevices(List<Long> resourceIdList, long businessStoreId) throws Exception {
        Set<VPPV2RequestUserModel> models = new HashSet<>();
        // A null or empty list returns the empty set without querying.
        if (resourceIdList == null || resourceIdList.isEmpty()) {
            return models;
        }
        // Every join is inner, so only devices that have a managed user, linked to a VPP user of a
        // token bound to this store, produce rows; the device and store criteria are AND-combined.
        SelectQuery query = new VPPUserMetaDataQueryBuilder()
                .addJoinsForVppUserAndManagedUserToVppRel(Join.INNER_JOIN)
                .addJoinsForManagedUserToVppRelAndManagedUser(Join.INNER_JOIN)
                .addJoinsForManagedUserAndManagedUserToDevice(Join.INNER_JOIN)
                .addJoinsForVppUserAndVppTokenDetails(Join.INNER_JOIN)
                .addJoinsForVppTokenDetailsAndBusinessStoreToVpp(Join.INNER_JOIN)
                .addJoinsForBusinessStoreToVppAndBusinessStore(Join.INNER_JOIN)
                .setCriteriaForManagedDevices(resourceIdList, QueryConstants.IN, " AND ")
                .setCriteriaForBusinessStoreId(businessStoreId, QueryConstants.EQUAL, " AND ")
                .addSelectColumnInMdVppUser("VPP_USER_ID")
                .addSelectColumnInMdVppUser("VPP_CLIENT_USER_ID")
                .addSelectColumnInMdVppUser("MANAGED_APPLE_ID")
                .build();
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows("MdVppUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Only the client user id and the Managed Apple ID go into the model; email is not set
            // here.
            models.add(new VPPV2RequestUserModel.RequestUserModelBuilder()
                    .setClientUserId((String) row.get("VPP_CLIENT_USER_ID"))
                    .setManagedAppleId((String) row.get("MANAGED_APPLE_ID"))
                    .build());
        }
        return models;
    }

    /** A new client user id for a VPP user. */
    protected String getUniqueId() {
        // A random UUID in its string form, for example of the shape
        // xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, 36 characters.
        return UUID.randomUUID().toString();
    }
}
