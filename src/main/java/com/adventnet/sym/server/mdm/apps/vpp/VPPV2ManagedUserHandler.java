/*
 * Keeps the local VPP user tables for user-based enrollment in step with the VPP v2 service, one
 * business store at a time. processVPPUsers fetches the store's active remote users and runs a
 * batched query of enrolled managed users through BaseQueryBatchProcessor, which hands each batch
 * to processDOData. processDOData gathers three results in a shared params map: remote users to
 * retire, local users to re-create, and managed Apple IDs that lack a correctly linked local VPP
 * user. The sync then retires users, inserts the missing MdVppUser and MdManagedUserToVppUserRel
 * rows, and registers the new users. registerUsersInAllBusinessStore does the same linking for a
 * single managed user across every store.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.ios.IOSAppUtils;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler;
import com.me.mdm.server.apps.blacklist.batchprocessor.BaseQueryBatchProcessor;
import com.me.mdm.server.apps.blacklist.batchprocessor.BatchProcessorInterface;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2APIRequestHandler;
import com.me.mdm.server.util.MDMSecurityLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPPV2ManagedUserHandler extends VPPManagedUserHandler implements BatchProcessorInterface {
    private final String UPDATE_USERS = "updateUsers";
    /**
     * This constant and the next three hold the same text as the keys that processVPPUsers and
     * processDOData put into and read from the shared params map. Those methods write the keys as
     * literals, so a renamed key has to change in every place it is spelled.
     */
    private final String EXISTING_VPP_USERS = "existingVppUsers";
    private final String TO_BE_CREATED_MDM_VPP_USERS = "toBeCreatedVppUsers";
    private final String TO_BE_RETIRED_MDM_VPP_USERS = "toBeRetiredVppUsers";
    private final String MANAGED_APPLE_ID_TO_MANAGED_USER_WITHOUT_VPP_USERS = "managedAppleIDsToManagedUserSetMap";

    /**
     * Links one managed user to a VPP user in every business store of the customer. Everything is
     * read by one query into dataObject and then filtered in memory. Rel rows that reuse an
     * existing VPP user are gathered in newEntriesDo and added in one call at the end. Stores that
     * need a brand-new VPP user create and persist it at once through
     * createVppUserAndAddOrUpdateMdUserToVppUserRel, then register it with the service through
     * createMDMVppUser.
     */
    @Override
    public void registerUsersInAllBusinessStore(long managedUserId, long customerId) throws Exception {
        String managedAppleId = new AppleAccountDrivenUserEnrollmentHandler().getManagedAppleIdForManagedUser(managedUserId);
        Criteria customerIdCriteria = new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        SelectQuery selectQuery = IOSAppUtils.getVppUserMetaDataQuery(customerIdCriteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        DataObject newEntriesDo = SyMUtil.getPersistence().constructDataObject();

        // BUSINESSSTORE_ID values come back as strings, hence the Long.valueOf mapping. Each store
        // is handled on its own, so one user can end up with a VPP user on each store's token.
        List<Long> vppBusinessStoreIds = MDMDBUtil.getColumnValueAsListFromDataObject(dataObject, "ManagedBusinessStore", "BUSINESSSTORE_ID").stream().map(Long::valueOf).collect(Collectors.toList());
        for (long businessStoreId : vppBusinessStoreIds) {
            Row businessStoreToTokenId = dataObject.getRow("MdBusinessStoreToVppRel", new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL));
            long tokenId = (long) businessStoreToTokenId.get("TOKEN_ID");
            boolean shouldCreateVppUser = false;
            // A TOKEN_ID of -1 skips the store entirely: no rel row is added and no VPP user is
            // created for it.
            if (tokenId != -1) {
                // VPP users are shared by Apple ID, not by managed user. The chain below goes from
                // this user's managed Apple ID to its directory record, then to every managed user
                // on that record, then to their VPP users, and keeps only the VPP users on this
                // store's token.
                Criteria appleIdCriteria = new Criteria(Column.getColumn("AppleDirectoryUserDetails", "MANAGED_APPLE_ID"), managedAppleId, QueryConstants.EQUAL);
                Row appleDirectoryDetailsRow = dataObject.getRow("AppleDirectoryUserDetails", appleIdCriteria);
                if (appleDirectoryDetailsRow != null) {
                    long appleDirectoryUserDetailsId = (long) appleDirectoryDetailsRow.get("APPLE_DIRECTORY_USER_DETAILS_ID");
                    Criteria appleDirectoryUserDetailsIdCriteria = new Criteria(Column.getColumn("ManagedUserToAppleDirectoryUserDetails", "APPLE_DIRECTORY_USER_DETAILS_ID"), appleDirectoryUserDetailsId, QueryConstants.EQUAL);

                    Iterator managedUserToAppleDirectoryUserDetails = dataObject.getRows("ManagedUserToAppleDirectoryUserDetails", appleDirectoryUserDetailsIdCriteria);
                    List managedUserIds = MDMDBUtil.getColumnValuesAsList(managedUserToAppleDirectoryUserDetails, "MANAGED_USER_ID");
                    if (!managedUserIds.isEmpty()) {
                        Criteria managedUserIdsCriteria = new Criteria(Column.getColumn("MdManagedUserToVppUserRel", "MANAGED_USER_ID"), managedUserIds.toArray(), QueryConstants.IN);
                        List<String> vppUserIds = MDMDBUtil.getColumnValueAsListFromDataObject(dataObject, "MdManagedUserToVppUserRel", "VPP_USER_ID", managedUserIdsCriteria);
                        if (!vppUserIds.isEmpty()) {
                            Criteria tokenIdCriteria = new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), tokenId, QueryConstants.EQUAL);
                            Criteria vppUserIdsCriteria = new Criteria(Column.getColumn("MdVppUser", "VPP_USER_ID"), vppUserIds.toArray(), QueryConstants.IN);
                            List vppUsersInThisToken = MDMDBUtil.getColumnValueAsListFromDataObject(dataObject, "MdVppUser", "VPP_USER_ID", tokenIdCriteria.and(vppUserIdsCriteria));
                            if (!vppUsersInThisToken.isEmpty()) {
                                // Only the first VPP user found on this token is used; the list
                                // holds string values, so the ID is parsed back to Long.
                                Long mdVppUserId = Long.valueOf((String) vppUsersInThisToken.get(0));
                                Criteria managedUserIdCriteria = new Criteria(Column.getColumn("MdManagedUserToVppUserRel", "MANAGED_USER_ID"), Long.valueOf(managedUserId), QueryConstants.EQUAL);
                                Criteria vppUserIdCriteria = new Criteria(Column.getColumn("MdManagedUserToVppUserRel", "VPP_USER_ID"), mdVppUserId, QueryConstants.EQUAL);
                                Iterator mdmanagedUserToVppUserIter = dataObject.getRows("MdManagedUserToVppUserRel", managedUserIdCriteria.and(vppUserIdCriteria));
                                // The rel row is queued only when this exact managed user and VPP
                                // user pair is not already in the loaded data, so a repeated call
                                // adds nothing for this store.
                                if (!mdmanagedUserToVppUserIter.hasNext()) {
                                    Row newManagedUserToVppUserRow = new Row("MdManagedUserToVppUserRel");
                                    newManagedUserToVppUserRow.set("VPP_USER_ID", mdVppUserId);
                                    newManagedUserToVppUserRow.set("MANAGED_USER_ID", Long.valueOf(managedUserId));
                                    newEntriesDo.addRow(newManagedUserToVppUserRow);
                                }
                            } else {
                                shouldCreateVppUser = true;
                            }
                        } else {
                            shouldCreateVppUser = true;
                        }
                    } else {
                        shouldCreateVppUser = true;
                    }
                } else {
                    shouldCreateVppUser = true;
                }
            }
            // Any break in the chain sets shouldCreateVppUser: no directory record, no linked
            // managed users, no rel rows, or none on this token. The single-entry map then feeds
            // the same creation path that processVPPUsers uses. For example, managed user 42 with
            // Apple ID A1 on token 3 becomes {A1: {42}}. That yields an MdVppUser row on token 3
            // if none exists for A1, a rel row to 42, and a registration request for the new row.
            if (shouldCreateVppUser) {
                Map<String, Set<Long>> managedAppleIdMap = new HashMap<>();
                Set<Long> managedUserIdSet = new HashSet<>();
                managedUserIdSet.add(managedUserId);
                managedAppleIdMap.put(managedAppleId, managedUserIdSet);
                Set<VPPV2RequestUserModel> toBeCreatedVppUsers = new HashSet<>();
                toBeCreatedVppUsers = createVppUserAndAddOrUpdateMdUserToVppUserRel(managedAppleIdMap, toBeCreatedVppUsers, tokenId, customerId);
                createMDMVppUser(toBeCreatedVppUsers, businessStoreId, customerId);
            }
        }
        // This stays empty unless some store reached the reuse branch with a missing link; rows
        // from the creation path are persisted separately.
        if (!newEntriesDo.isEmpty()) {
            SyMUtil.getPersistence().add(newEntriesDo);
        }
    }

    /**
     * Fetches only active users for the store's token through the paginated getUsers call.
     * processVPPUsers reads the result's "Associated" and "Registered" entries as lists of user
     * objects, which are read later for clientUserId, status and idHash.
     */
    @Override
    public Map<String, List<JSONObject>> getVppUsers(Long businessStoreId) throws Exception {
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreId);
        JSONObject queryParams = new JSONObject();
        queryParams.put("activeOnly", true);
        JSONArray response = VPPV2APIRequestHandler.processAndGetResponseForPaginatedGetRequest("getUsers",
                sToken, "GET",
                queryParams);
        return (Map<String, List<JSONObject>>) VPPV2ResponseProcessor.processResponse(response, "getUsers");
    }

    /**
     * Sends the request models to the createUsers call with the store's token. The request helper
     * reports results split into SUCCESS_MAP and FAILURE_MAP, and the log refers to them as
     * chunks. The returned list is the SUCCESS_MAP list itself with the failure entries appended
     * to it, so callers receive both kinds together.
     */
    @Override
    public List registerUserList(Set<VPPV2RequestUserModel> requestUserModelsSet, Long customerId, Long businessStoreID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        // The models are serialized with Jackson only to log the outgoing data; the service call
        // takes the set itself.
        JSONArray jsonArray = new JSONArray(new ObjectMapper().writeValueAsString(requestUserModelsSet));
        jsonObject.put("data", jsonArray);
        MDMSecurityLogger.info(logger, getClass().toString(), "registerUserList", "Going to Register VPP Users With Data --> ", jsonObject);
        new VPPV2ServiceConfigHandler().checkAndFetchServiceUrl();
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);

        HashMap<String, List<JSONObject>> vppRegisterUsersResponse = VPPV2APIRequestHandler.processVPPUsersRequestAndGetResponse(requestUserModelsSet,
                sToken, "createUsers", "maxUsers", "POST");
        if (vppRegisterUsersResponse.containsKey("FAILURE_MAP") && vppRegisterUsersResponse.get("FAILURE_MAP").size() > 0) {
            logger.log(Level.SEVERE, "Some Chunks used to Register User Has Ended in Failure ; {0}", new Object[]{Arrays.toString(vppRegisterUsersResponse.get("FAILURE_MAP").toArray())});
        }
        List<JSONObject> response = vppRegisterUsersResponse.get("SUCCESS_MAP");
        response.addAll(vppRegisterUsersResponse.get("FAILURE_MAP"));
        return response;
    }

    /**
     * Retires the given client user IDs from the store's token through the retireUsers call. Only
     * when ifNeedToDeleteVppUsers is true does it then delete the matching local MdVppUser rows.
     * That deletion is keyed by client user ID and runs whether or not FAILURE_MAP is empty.
     * processVPPUsers passes false, so local rows survive and can be re-created under the same ID;
     * the resource-list overload passes true.
     */
    @Override
    public List<JSONObject> retireUsersToVPP(Set<VPPV2RequestUserModel> requestUserModelsList, long businessStoreId, long customerId, boolean ifNeedToDeleteVppUsers) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray(new ObjectMapper().writeValueAsString(requestUserModelsList));
        jsonObject.put("data", jsonArray);
        MDMSecurityLogger.info(logger, getClass().toString(), "registerUserList", "Going to Retire VPP Users", jsonObject);
        new VPPV2ServiceConfigHandler().checkAndFetchServiceUrl();
        String sToken = VPPTokenDataHandler.getVppToken(businessStoreId);
        HashMap<String, List<JSONObject>> vppRetireUserResponse = VPPV2APIRequestHandler.processVPPUsersRequestAndGetResponse(requestUserModelsList, sToken, "retireUsers", "maxUsers", "POST");
        if (vppRetireUserResponse.containsKey("FAILURE_MAP") && vppRetireUserResponse.get("FAILURE_MAP").size() > 0) {
            logger.log(Level.SEVERE, "Some Chunks used to Retire User Has Ended in Failure ; {0}", new Object[]{Arrays.toString(vppRetireUserResponse.get("FAILURE_MAP").toArray())});
        }
        Set<String> clientUserIds = requestUserModelsList.stream().map(VPPV2RequestUserModel::getClientUserId).collect(Collectors.toSet());
        if (ifNeedToDeleteVppUsers) {
            deleteVppUsersInBusinessStore(clientUserIds, businessStoreId, customerId);
        }
        List<JSONObject> response = vppRetireUserResponse.get("SUCCESS_MAP");
        response.addAll(vppRetireUserResponse.get("FAILURE_MAP"));
        return response;
    }

    /**
     * Executes a delete query on the DB table MdVppUser to delete all the
     * VPP users with the given VPP client user IDs under a specific business store.
     *
     * @param clientUserIds
     * @param businessStoreId
     * @param customerId
     * @throws Exception
     */
    private void deleteVppUsersInBusinessStore(Set<String> clientUserIds, long businessStoreId, long customerId) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("MdVppUser");
        // The joins through the token and the business-store link limit the delete to VPP users on
        // the token tied to this store and owned by this customer. The same client user ID under
        // another store's token is left alone.
        deleteQuery.addJoin(new Join("MdVppUser",
                "MdVPPTokenDetails", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("MdVPPTokenDetails",
                "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.INNER_JOIN));
        Criteria businessStoreCriteria = new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreId, QueryConstants.EQUAL);
        Criteria customerIdCriteria = new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria clientUserIdsCriteria = new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), clientUserIds.toArray(), QueryConstants.IN);
        deleteQuery.setCriteria(businessStoreCriteria.and(customerIdCriteria).and(clientUserIdsCriteria));
        int deletedCount = SyMUtil.getPersistence().delete(deleteQuery);
        // A count below the set size means some IDs had no local row on this store's token.
        logger.log(Level.INFO, "Deleted {0} rows from DB expected deletion size {1}", new Object[]{deletedCount, clientUserIds.size()});
    }

    /**
     * Builds request models from managed device resource IDs with the inherited
     * getRequestUserModelForManagedDevices, then retires them with local deletion turned on.
     */
    @Override
    public List<JSONObject> retireUsersToVPP(List<Long> resourceIdList, long businessStoreId, long customerId) throws Exception {
        Set<VPPV2RequestUserModel> requestUserModelsList = getRequestUserModelForManagedDevices(resourceIdList, businessStoreId);
        return retireUsersToVPP(requestUserModelsList, businessStoreId, customerId, true);
    }

    /**
     * Runs a full sync for one business store in this order: read the store's token, fetch the
     * remote users, let the batch pass classify local data, retire what is left to retire, then
     * create and register what is missing. Every exception is caught and logged here. A failure at
     * any step therefore ends the sync without reaching the caller and without running the later
     * steps.
     */
    @Override
    public void processVPPUsers(Long businessStoreID, Long customerID) {
        try {
            Long startTime = MDMUtil.getCurrentTimeInMillis();
            Row vppToBsRow = DBUtil.getRowFromDB("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID", businessStoreID);
            Long tokenID = (Long) vppToBsRow.get("TOKEN_ID");
            Long vppUserGetStart = MDMUtil.getCurrentTimeInMillis();
            Map<String, List<JSONObject>> vppUsers = new VPPFactory().getVPPManagedUserHandler().getVppUsers(businessStoreID);
            logger.log(Level.INFO, "Time taken to fetch :{0} is {1}", new Object[]{vppUsers.size(), MDMUtil.getCurrentTimeInMillis() - vppUserGetStart});
            Map<String, JSONObject> associatedClientUserIDsMap = new HashMap<>();

            // Associated and Registered users are merged into one map keyed by clientUserId. If an
            // ID appears under both, the Registered entry wins because it is written second.
            List<String> userTypes = Arrays.asList(new String[]{"Associated", "Registered"});
            for (String userType : userTypes) {
                List<JSONObject> users = vppUsers.get(userType);
                if (users != null) {
                    for (JSONObject user : users) {
                        String clientUserID = user.getString("clientUserId");
                        associatedClientUserIDsMap.put(clientUserID, user);
                    }
                }
            }
            logger.log(Level.INFO, "Associated VPP users for businessStore: {0} => {1}", new Object[]{businessStoreID, associatedClientUserIDsMap});
            // The retire map starts as a copy of every remote user. processDOData removes each
            // user backed by an associated local row with an idHash, and whatever remains is
            // retired. A remote user with no MdVppUser row on this token among the queried managed
            // users therefore stays in the map and is retired.
            Map<String, JSONObject> toBeRetiredClientUserIDsMap = new HashMap<>(associatedClientUserIDsMap);

            SelectQuery batchProcessingQuery = getManagedUserToVppUserRelQueryForUBE(customerID);
            // The business-store link is left-joined on both the token and the store ID. Its
            // columns therefore appear only for rows whose VPP user is on this store's token.
            // processDOData reads the token from that row, and a batch without it is treated as
            // having no VPP users.
            Criteria businessStoreJoinCri = new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), Column.getColumn("MdBusinessStoreToVppRel", "TOKEN_ID"), QueryConstants.EQUAL);
            businessStoreJoinCri = businessStoreJoinCri.and(new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            batchProcessingQuery.addJoin(new Join("MdVppUser", "MdBusinessStoreToVppRel", businessStoreJoinCri, Join.LEFT_JOIN));
            BaseQueryBatchProcessor baseQueryBatchProcessor = new BaseQueryBatchProcessor(this);
            // All columns of these tables are selected so that each batch DataObject holds full
            // rows, which processDOData can update and persist.
            batchProcessingQuery.addSelectColumn(Column.getColumn("MdVppUser", "*"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("MdManagedUserToVppUserRel", "*"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("ManagedUserToAppleDirectoryUserDetails", "*"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("ManagedUser", "*"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("AppleDirectoryUserDetails", "APPLE_DIRECTORY_USER_DETAILS_ID"));
            batchProcessingQuery.addSelectColumn(Column.getColumn("AppleDirectoryUserDetails", "MANAGED_APPLE_ID"));
            HashMap params = new HashMap<>();
            params.put("existingVppUsers", associatedClientUserIDsMap);
            params.put("toBeRetiredVppUsers", toBeRetiredClientUserIDsMap);
            params.put("BUSINESSSTORE_ID", businessStoreID);

            // Batches are cut on ManagedUser.MANAGED_USER_ID. This instance was given to the
            // processor as its BatchProcessorInterface, and params carries state into and out of
            // processDOData across batches.
            baseQueryBatchProcessor.setSelectQuery(batchProcessingQuery, Column.getColumn("ManagedUser", "MANAGED_USER_ID"));
            baseQueryBatchProcessor.performBatchProcessing(1, 1000, params);

            // The maps are read back from params because processDOData stores its working maps
            // there after each non-empty batch.
            toBeRetiredClientUserIDsMap = (Map) params.get("toBeRetiredVppUsers");
            logger.log(Level.INFO, "VPP users which are to be retired for businessStore: {0} => {1}", new Object[]{businessStoreID, toBeRetiredClientUserIDsMap});
            // Retiring comes before creating. A Registered user stays in the retire map and is
            // also queued for creation with the same client user ID, so it is retired first and
            // then registered again.
            retireUsersFromVPP(toBeRetiredClientUserIDsMap, businessStoreID, customerID);

            // The Apple ID map and the create set are put into params together. They are therefore
            // either both null, when no batch had data, or both present. The two methods called
            // below handle null.
            Map<String, Set<Long>> managedAppleIDsToManagedUserSetMap = (Map) params.get("managedAppleIDsToManagedUserSetMap");
            logger.log(Level.INFO, "Managed Apple IDs for which VPP users is not available in MDM for businessStore: {0} +> {1}", new Object[]{businessStoreID, managedAppleIDsToManagedUserSetMap});
            Set<VPPV2RequestUserModel> toBeCreatedUsers = (Set) params.get("toBeCreatedVppUsers");
            logger.log(Level.INFO, "VPP users which has entries in MDM but are not present in businessStore: {0} => {1}", new Object[]{businessStoreID, toBeCreatedUsers});

            // Missing MdVppUser and rel rows are written first. The returned set adds the newly
            // generated client user IDs to those already queued, so one registration call covers
            // both.
            toBeCreatedUsers = createVppUserAndAddOrUpdateMdUserToVppUserRel(managedAppleIDsToManagedUserSetMap, toBeCreatedUsers, tokenID, customerID);
            createMDMVppUser(toBeCreatedUsers, businessStoreID, customerID);

            Long endTime = MDMUtil.getCurrentTimeInMillis();
            logger.log(Level.INFO, "Timetaken to complete VPP Users Sync: {0}", endTime - startTime);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in processVPPUsers", e);
        }
    }

    /**
     * Makes sure each managed Apple ID in the map has an MdVppUser row on tokenID linked to all of
     * its managed users. It returns toBeCreatedUsers with a request model added for each row it
     * had to create; a null map returns the set untouched. Apple IDs are handled in sublists of
     * 1000, and each sublist is queried and saved by its own update call. An exception stops the
     * remaining sublists after earlier ones have gone through their update, and it is logged
     * rather than thrown.
     */
    private Set<VPPV2RequestUserModel> createVppUserAndAddOrUpdateMdUserToVppUserRel(Map<String, Set<Long>> mdAppleIDsToMdUsersWithoutVppUser, Set<VPPV2RequestUserModel> toBeCreatedUsers, Long tokenID, Long customerId) {
        if (mdAppleIDsToMdUsersWithoutVppUser != null) {
            try {
                List<String> mdAppleIDListWithoutVppUser = new ArrayList<>();
                mdAppleIDListWithoutVppUser.addAll(mdAppleIDsToMdUsersWithoutVppUser.keySet());

                List<List> managedAppleIDSplitList = MDMUtil.getInstance().splitListIntoSubLists(mdAppleIDListWithoutVppUser, 1000);
                for (List managedAppleSubList : managedAppleIDSplitList) {
                    SelectQuery vppUserRelQueryForUBE = getVPPUserQueryForUserBasedEnrollment(tokenID, managedAppleSubList);
                    DataObject vppUserRelDO = MDMUtil.getPersistence().get(vppUserRelQueryForUBE);

                    // Maps each existing VPP user on this token to its Apple ID. Several VPP users
                    // may share one Apple ID, and each of them then gets rel rows below.
                    HashMap<Long, String> vppUserIDtoMdAppleID = new HashMap<>();

                    boolean isDBEmpty = vppUserRelDO.isEmpty();
                    if (!isDBEmpty) {
                        Iterator vppUserItr = vppUserRelDO.getRows("MdVppUser");
                        while (vppUserItr.hasNext()) {
                            Row vppUserRow = (Row) vppUserItr.next();
                            String managedAppleID = (String) vppUserRow.get("MANAGED_APPLE_ID");
                            Long vppUserID = (Long) vppUserRow.get("VPP_USER_ID");
                            vppUserIDtoMdAppleID.put(vppUserID, managedAppleID);
                        }
                    }
                    Set<String> managedAppleIDsWithoutVppUser = new HashSet<String>(managedAppleSubList);
                    // Keeping only the managed Apple IDs of this batch that have no MdVppUser entry for the token
                    managedAppleIDsWithoutVppUser.removeAll(vppUserIDtoMdAppleID.values());
                    for (String managedAppleID : managedAppleIDsWithoutVppUser) {
                        // A new client user ID comes from the inherited getUniqueId. The same
                        // value goes into both the row and the request model, which ties the later
                        // registration to this row.
                        String clientUserID = getUniqueId();
                        Row vppUserRow = new Row("MdVppUser");
                        vppUserRow.set("MANAGED_APPLE_ID", managedAppleID);
                        vppUserRow.set("EMAIL_ID", null);
                        vppUserRow.set("TOKEN_ID", tokenID);
                        vppUserRow.set("VPP_CLIENT_USER_ID", clientUserID);
                        vppUserRow.set("UPDATED_TIME", MDMUtil.getCurrentTimeInMillis());
                        vppUserRow.set("MANAGED_STATUS", 0);
                        vppUserRelDO.addRow(vppUserRow);

                        VPPV2RequestUserModel vppv2RequestUserModel = new VPPV2RequestUserModel.RequestUserModelBuilder().setClientUserId(clientUserID).setManagedAppleId(managedAppleID).build();
                        toBeCreatedUsers.add(vppv2RequestUserModel);
                        Set<Long> managedUsers = mdAppleIDsToMdUsersWithoutVppUser.get(managedAppleID);
                        // Every managed user listed under the Apple ID gets a rel row to the new
                        // VPP user, so users who share an Apple ID share one VPP user.
                        for (Long managedUserID : managedUsers) {
                            Row mdUserToVppUserRow = new Row("MdManagedUserToVppUserRel");
                            mdUserToVppUserRow.set("VPP_USER_ID", vppUserRow.get("VPP_USER_ID"));
                            mdUserToVppUserRow.set("MANAGED_USER_ID", managedUserID);
                            vppUserRelDO.addRow(mdUserToVppUserRow);
                        }
                    }

                    // Adding MDManagedUserToVPPUserRel entries if there are only VPPUsers but not mapped to Manageduser
                    if (!vppUserIDtoMdAppleID.isEmpty()) {
                        logger.log(Level.INFO, "Vpp User entries are present for managedUsers that doesn't have MDMANAGEDUSERTOVPPUSERREL. Hence, populating the rel");
                        // Example: the map is {A1: {5, 7}, A2: {9}} and VPP user 11 already exists
                        // for A1. A2 gets a new MdVppUser row, a rel row to 9 and a request model.
                        // A1 only gets rel rows 11 to 5 and 11 to 7, and is not sent for
                        // registration.
                        for (Long vppUserID : vppUserIDtoMdAppleID.keySet()) {
                            String managedAppleID = vppUserIDtoMdAppleID.get(vppUserID);
                            Set<Long> mdUsersListWithoutVppUsers = mdAppleIDsToMdUsersWithoutVppUser.get(managedAppleID);
                            for (Long managedUserID : mdUsersListWithoutVppUsers) {
                                Row mdUserToVppUserRow = new Row("MdManagedUserToVppUserRel");
                                mdUserToVppUserRow.set("VPP_USER_ID", vppUserID);
                                mdUserToVppUserRow.set("MANAGED_USER_ID", managedUserID);
                                vppUserRelDO.addRow(mdUserToVppUserRow);
                            }
                        }
                    }
                    // One update writes this sublist's new MdVppUser rows, their rel rows, and the
                    // rel rows for existing VPP users.
                    MDMUtil.getPersistence().update(vppUserRelDO);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating vppUser", e);
            }
        }
        return toBeCreatedUsers;
    }

    /**
     * Selects every column of MdVppUser and of any rel rows for the token and Apple IDs. The left
     * join keeps VPP users that have no rel row, so they are found and reused instead of
     * duplicated.
     */
    private SelectQuery getVPPUserQueryForUserBasedEnrollment(Long tokenID, List<String> managedAppIDList) {
        SelectQuery vppUserRelQueryForUBE = new SelectQueryImpl(Table.getTable("MdVppUser"));
        vppUserRelQueryForUBE.addJoin(new Join("MdVppUser", "MdManagedUserToVppUserRel", new String[]{"VPP_USER_ID"}, new String[]{"VPP_USER_ID"}, Join.LEFT_JOIN));
        Criteria vppTokenCriteria = new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), tokenID, QueryConstants.EQUAL);
        Criteria managedAppleIDCriteria = new Criteria(Column.getColumn("MdVppUser", "MANAGED_APPLE_ID"), managedAppIDList.toArray(), QueryConstants.IN);
        vppUserRelQueryForUBE.setCriteria(vppTokenCriteria.and(managedAppleIDCriteria));
        vppUserRelQueryForUBE.addSelectColumn(Column.getColumn(null, "*"));
        return vppUserRelQueryForUBE;
    }

    /**
     * Handles one batch of managed users. It reads the shared maps from params and creates empty
     * ones when they are absent. It then updates local VPP users on this store's token and puts
     * the maps back so the next batch and processVPPUsers see them. An empty batch changes nothing
     * and puts nothing back.
     */
    @Override
    public void processDOData(DataObject vppUserDO, HashMap params) throws Exception {
        Map<String, JSONObject> associatedClientUserIDsMap = (Map) params.get("existingVppUsers");
        Map<String, JSONObject> toBeRetiredClientUserIDMap = (Map) params.get("toBeRetiredVppUsers");
        Map<String, Set<Long>> managedAppleIDsToManagedUserSetMapWithoutVppUsers = (Map) params.get("managedAppleIDsToManagedUserSetMap");
        Set<VPPV2RequestUserModel> toBeCreatedUSerIDSet = (Set) params.get("toBeCreatedVppUsers");
        if (toBeRetiredClientUserIDMap == null) {
            // When the caller passed no retire map, one is rebuilt from every remote user, the
            // same way processVPPUsers seeds it.
            toBeRetiredClientUserIDMap = new HashMap<>(associatedClientUserIDsMap);
        }
        if (managedAppleIDsToManagedUserSetMapWithoutVppUsers == null) managedAppleIDsToManagedUserSetMapWithoutVppUsers = new HashMap<>();
        if (toBeCreatedUSerIDSet == null) toBeCreatedUSerIDSet = new HashSet<>();
        Long businessStoreID = (Long) params.get("BUSINESSSTORE_ID");
        Long tokenID = null;
        if (!vppUserDO.isEmpty()) {
            // The link row is present only when some VPP user in the batch is on this store's
            // token, because of the left-join condition that processVPPUsers adds.
            if (vppUserDO.containsTable("MdBusinessStoreToVppRel")) {
                Row bsToVppRelRow = vppUserDO.getRow("MdBusinessStoreToVppRel", new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
                tokenID = (Long) bsToVppRelRow.get("TOKEN_ID");
            }
            List<Long> managedUsersWithCorrectVppUserRel = new ArrayList<>();
            // Without a token, no user in the batch counts as correctly linked. Every managed user
            // of the batch then goes to the Apple ID map below, and nothing is removed from the
            // retire map.
            if (tokenID != null) {
                managedUsersWithCorrectVppUserRel = getManagedUsersWithoutCorrectVppUsers(vppUserDO, managedUsersWithCorrectVppUserRel, tokenID);
                setToBeRetiredAndCreatedUsersList(vppUserDO, tokenID, associatedClientUserIDsMap, toBeRetiredClientUserIDMap, toBeCreatedUSerIDSet);
                // Persists the ITS_ID_HASH values set while classifying this batch.
                MDMUtil.getPersistence().update(vppUserDO);
            }
            setMDAppleIDToManagedUsersMapWithoutVppUsers(vppUserDO, managedUsersWithCorrectVppUserRel, managedAppleIDsToManagedUserSetMapWithoutVppUsers);
            params.put("toBeRetiredVppUsers", toBeRetiredClientUserIDMap);
            params.put("toBeCreatedVppUsers", toBeCreatedUSerIDSet);
            params.put("managedAppleIDsToManagedUserSetMap", managedAppleIDsToManagedUserSetMapWithoutVppUsers);
        }
    }

    /**
     * Walks each rel row whose VPP user is on tokenID and compares the managed user's directory
     * Apple ID with the VPP user's Apple ID. On a match it adds the managed user to the given list
     * and returns that list. A mismatched user is only logged, so it later lands in the Apple ID
     * map and gets linked to a VPP user for its own Apple ID.
     */
    private List<Long> getManagedUsersWithoutCorrectVppUsers(DataObject vppUserDO, List<Long> managedUsersWithCorrectVppUserRel, Long tokenID) throws DataAccessException {
        Iterator mdUserItr = vppUserDO.getRows("MdManagedUserToVppUserRel", new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), tokenID, QueryConstants.EQUAL), new Join("MdManagedUserToVppUserRel", "MdVppUser", new String[]{"VPP_USER_ID"}, new String[]{"VPP_USER_ID"}, Join.INNER_JOIN));

        while (mdUserItr.hasNext()) {
            Row managedUserRow = (Row) mdUserItr.next();
            Long managedUserID = (Long) managedUserRow.get("MANAGED_USER_ID");
            Long vppUserID = (Long) managedUserRow.get("VPP_USER_ID");
            Row managedAppleIDRow = vppUserDO.getRow("AppleDirectoryUserDetails", new Criteria(Column.getColumn("ManagedUserToAppleDirectoryUserDetails", "MANAGED_USER_ID"), managedUserID, QueryConstants.EQUAL), new Join("ManagedUserToAppleDirectoryUserDetails", "AppleDirectoryUserDetails", new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, Join.INNER_JOIN));
            Row vppUserRow = vppUserDO.getRow("MdVppUser", new Criteria(Column.getColumn("MdVppUser", "VPP_USER_ID"), vppUserID, QueryConstants.EQUAL));
            String dirManagedAppleID = (String) managedAppleIDRow.get("MANAGED_APPLE_ID");
            String vppManagedAppleID = (String) vppUserRow.get("MANAGED_APPLE_ID");
            if (dirManagedAppleID.equals(vppManagedAppleID)) {
                managedUsersWithCorrectVppUserRel.add(managedUserID);
            } else {
                logger.log(Level.INFO, "Apple Directory Manage Apple ID and VPP User Managed Apple ID doesn't match to their assigned ManagedUser: managedUserId: {0}, vppUserId: {1}", new Object[]{managedUserID, vppUserID});
            }
        }
        return managedUsersWithCorrectVppUserRel;
    }

    /**
     * Compares each local VPP user on tokenID with the remote users by client user ID. Not found
     * remotely, or found as an empty object: queued for creation under its existing ID. Associated
     * with an idHash: the hash is stored and the ID leaves the retire map, so the user is kept.
     * Associated without an idHash: only logged, so it stays in the retire map and is retired.
     * Registered: queued for creation and left in the retire map, so it is retired and then
     * registered again. A null remote map skips every row.
     */
    private void setToBeRetiredAndCreatedUsersList(DataObject vppUserDO, Long tokenID, Map<String, JSONObject> associatedClientUserIDsMap, Map<String, JSONObject> toBeRetiredClientUserIDMap, Set<VPPV2RequestUserModel> toBeCreatedUSerIDSet) throws DataAccessException {
        Iterator userItr = vppUserDO.getRows("MdVppUser", new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), tokenID, QueryConstants.EQUAL));
        while (userItr.hasNext()) {
            Row mdVppUser = (Row) userItr.next();
            String clientUserID = (String) mdVppUser.get("VPP_CLIENT_USER_ID");
            String managedAppleID = (String) mdVppUser.get("MANAGED_APPLE_ID");
            if (associatedClientUserIDsMap == null) continue;
            JSONObject userObject = associatedClientUserIDsMap.get(clientUserID);
            if (userObject == null || userObject.length() <= 0) {
                addVppUserToCreate(clientUserID, managedAppleID, toBeCreatedUSerIDSet);
                logger.log(Level.INFO, "User no found in VPP Users for clientUserID: {0}. Hence, need to recreate the user", new Object[]{clientUserID});
                continue;
            }
            String status = userObject.getString("status");
            if (status.equals("Associated")) {
                if (userObject.has("idHash")) {
                    // Stores the idHash Apple returned in vppUserDO, which processDOData then
                    // persists. MANAGED_STATUS is an integer column, so the status text is not kept.
                    mdVppUser.set("ITS_ID_HASH", userObject.get("idHash"));
                    vppUserDO.updateRow(mdVppUser);
                    toBeRetiredClientUserIDMap.remove(clientUserID);
                } else {
                    logger.log(Level.INFO, "VPPUBAIMPROPERCASE: The userObject must have a ID Hash for a managedAppleID");
                }
                continue;
            }
            if (status.equals("Registered")) {
                logger.log(Level.INFO, "The vppClientUserID - {0}  is registered. Hence, adding it to retire and create calls to retire existing user and create as new user", clientUserID);
                addVppUserToCreate(clientUserID, managedAppleID, toBeCreatedUSerIDSet);
            }
        }
    }

    /**
     * Groups every managed user of the batch that is not in the correctly linked list by its
     * directory Apple ID. It adds to sets already in the shared map, so users from different
     * batches with the same Apple ID end up together. For example, users 5 and 7 on A1 give {A1:
     * {5, 7}}.
     */
    private void setMDAppleIDToManagedUsersMapWithoutVppUsers(DataObject vppUserDO, List<Long> managedUsersWithCorrectVppUserRel, Map<String, Set<Long>> managedAppleIDsToManagedUserSetMapWithoutVppUsers) throws DataAccessException {
        Iterator mdUsersWithoutMdVppUsersItr = vppUserDO.getRows("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), managedUsersWithCorrectVppUserRel.toArray(), QueryConstants.NOT_IN));
        while (mdUsersWithoutMdVppUsersItr.hasNext()) {
            Row managedUserRow = (Row) mdUsersWithoutMdVppUsersItr.next();
            Long managedUserID = (Long) managedUserRow.get("MANAGED_USER_ID");
            Row managedAppleIDRow = vppUserDO.getRow("AppleDirectoryUserDetails", new Criteria(Column.getColumn("ManagedUserToAppleDirectoryUserDetails", "MANAGED_USER_ID"), managedUserID, QueryConstants.EQUAL), new Join("ManagedUserToAppleDirectoryUserDetails", "AppleDirectoryUserDetails", new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, Join.INNER_JOIN));
            String managedAppleID = (String) managedAppleIDRow.get("MANAGED_APPLE_ID");
            Set<Long> managedUserList = managedAppleIDsToManagedUserSetMapWithoutVppUsers.get(managedAppleID);
            if (managedUserList == null) managedUserList = new HashSet<>();
            managedUserList.add(managedUserID);
            managedAppleIDsToManagedUserSetMapWithoutVppUsers.put(managedAppleID, managedUserList);
        }
    }

    /**
     * The model carries only the client user ID and the managed Apple ID.
     */
    private void addVppUserToCreate(String clientUserID, String managedAppleID, Set<VPPV2RequestUserModel> toBeCreatedUSerIDSet) {
        VPPV2RequestUserModel vppv2RequestUserModel = new VPPV2RequestUserModel.RequestUserModelBuilder().setClientUserId(clientUserID).setManagedAppleId(managedAppleID).build();
        toBeCreatedUSerIDSet.add(vppv2RequestUserModel);
    }

    /**
     * The batch work of this class runs through processDOData; this DataSet callback returns 0
     * without reading its arguments.
     */
    @Override
    public int processDSData(DMDataSetWrapper dataSet, HashMap params) throws Exception {
        return 0;
    }

    /**
     * Builds models that carry only the client user ID and retires them with local deletion turned
     * off, so the MdVppUser rows keep their IDs for any re-creation that follows. A null or empty
     * map makes no call, and errors are logged, not thrown.
     */
    private void retireUsersFromVPP(Map<String, JSONObject> toBeRetiredClientUserIDMap, Long businessStoreID, Long customerID) {
        try {
            logger.log(Level.INFO, "Retiring Users: {0}", new Object[]{toBeRetiredClientUserIDMap});
            if (toBeRetiredClientUserIDMap != null && !toBeRetiredClientUserIDMap.isEmpty()) {
                Set<VPPV2RequestUserModel> toBeRetiredUsers = toBeRetiredClientUserIDMap.keySet().stream()
                        .map(clientUserId -> new VPPV2RequestUserModel.RequestUserModelBuilder()
                                .setClientUserId(clientUserId)
                                .build())
                        .collect(Collectors.toSet());
                retireUsersToVPP(toBeRetiredUsers, businessStoreID, customerID, false);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in retireUsersFromVPP", e);
        }
    }

    /**
     * Registers the set with the service only when it has entries. Errors are logged, not thrown,
     * so local rows written before the call remain, and registerUsersInAllBusinessStore goes on to
     * its remaining stores.
     */
    private void createMDMVppUser(Set<VPPV2RequestUserModel> toBeCreatedUsers, Long businessStoreID, Long customerID) {
        try {
            logger.log(Level.INFO, "Creating Users: {0}", String.valueOf(toBeCreatedUsers));
            if (toBeCreatedUsers != null && !toBeCreatedUsers.isEmpty()) {
                registerUserList(toBeCreatedUsers, customerID, businessStoreID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in retireUsersFromVPP", e);
        }
    }

    /**
     * Builds the base query for the sync. It returns the customer's managed users that have a
     * directory Apple ID record, a device whose MANAGED_STATUS is 2, and an enrollment request
     * whose template has TEMPLATE_TYPE 13. Rel and VPP user rows are joined with left joins, so
     * users without a VPP user are still returned. No select columns are added here;
     * processVPPUsers adds them along with the business-store join.
     */
    public SelectQuery getManagedUserToVppUserRelQueryForUBE(Long customerID) {
        Criteria managedDeviceJoinCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), Column.getColumn("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL);
        managedDeviceJoinCriteria = managedDeviceJoinCriteria.and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));

        Criteria managedUserToResJoinCri = new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        // The customer filter sits in the inner join to Resource, which drops managed users of
        // other customers.
        managedUserToResJoinCri = managedUserToResJoinCri.and(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

        Criteria enrollmentTemplateJoinCriteria = new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "TEMPLATE_ID"), Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), QueryConstants.EQUAL);
        enrollmentTemplateJoinCriteria = enrollmentTemplateJoinCriteria.and(new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), Integer.valueOf(13), QueryConstants.EQUAL));

        SelectQuery managedUserRelQuery = new SelectQueryImpl(Table.getTable("ManagedUserToAppleDirectoryUserDetails"));
        managedUserRelQuery.addJoin(new Join("ManagedUserToAppleDirectoryUserDetails", "AppleDirectoryUserDetails", new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, new String[]{"APPLE_DIRECTORY_USER_DETAILS_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedUserToAppleDirectoryUserDetails", "ManagedUserToDevice", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedUserToDevice", "ManagedDevice", managedDeviceJoinCriteria, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("EnrollmentRequestToDevice", "DeviceEnrollmentRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", enrollmentTemplateJoinCriteria, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedUser", "Resource", managedUserToResJoinCri, Join.INNER_JOIN));
        managedUserRelQuery.addJoin(new Join("ManagedUser", "MdManagedUserToVppUserRel", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        managedUserRelQuery.addJoin(new Join("MdManagedUserToVppUserRel", "MdVppUser", new String[]{"VPP_USER_ID"}, new String[]{"VPP_USER_ID"}, Join.LEFT_JOIN));
        return managedUserRelQuery;
    }
}
