/*
 * Creates, updates, reads and deletes the families, applications and patches that are declined for
 * a custom group, and removes items from such a group. The two public update methods share
 * createOrUpdateDeclinePatchGroup, and the three item-removal methods share removeDeclined. These
 * paths first check scope and customer access, then persist through PatchDeclineHandler,
 * regenerate the declined XML and customer metadata, and refresh patch status for the patches
 * whose declined state changed. The mutating shared paths set the decline_patch_inprogress
 * parameter to true while they run and back to false in a finally block. Unexpected exceptions are
 * logged and rethrown as an internal-error DCAPIException.
 */
package com.me.uems.patch_mgmt.decline_patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.decline_patch.api.v1.model.DeclinePatch;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.decline_patch.util.PatchDeclineDataProvider;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless between calls apart from its helper instances, so one instance can serve repeated
 * requests; all per-request data travels through method arguments and local collections.
 */
public class DeclinePatchService {

    private static Logger logger = Logger.getLogger(DeclinePatchService.class.getName());
    /**
     * Receives the human-readable trail of decline and undecline actions, separate from the
     * general diagnostic logger above.
     */
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Used only when a patch summary regeneration is started after declined state changes.
     */
    private static Logger reportLogger = Logger.getLogger("PatchReportsLogger"); 

    /**
     * Performs the persistence of declined group rows, declined item rows and the generated XML;
     * most mutating steps below delegate to it.
     */
    private final PatchDeclineHandler patchDeclineHandler = new PatchDeclineHandler();
    private final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
    private final PatchDeclineDataProvider patchDeclineDataProvider = PatchDeclineDataProvider.getInstance();
    private final PatchUtil patchUtil = PatchUtil.getInstance();
    /**
     * A single prebuilt exception instance, rethrown by every authorization failure in this class
     * instead of a new exception each time.
     */
    private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized"); 

    /**
     * Adds a creation status message on top of the shared create/update result, which already
     * holds the resolved customGroupResID.
     */
    public HashMap<String, Object> createDeclinePatchGroup(DCUser dcUser, DeclinePatch declinePatch) throws DCAPIException {
        HashMap<String, Object> response = this.createOrUpdateDeclinePatchGroup(dcUser, declinePatch);
        response.put("status", "Successfully created declined patches to the custom group id - " + declinePatch.getCustomGroupResID());
        return response;
    }

    /**
     * Same pipeline as creation; only the status text differs, so create and update behave
     * identically for an existing group.
     */
    public HashMap updateDeclinePatchGroup(DCUser dcUser, DeclinePatch declinePatch) throws DCAPIException{
        HashMap<String, Object> response = this.createOrUpdateDeclinePatchGroup(dcUser, declinePatch);
        response.put("status", "Successfully updated declined patches to the custom group id - " + declinePatch.getCustomGroupResID());
        return response;
    }

    /**
     * Passes only the family list to removeDeclined; the application and patch arguments are null,
     * which removeDeclined treats as nothing to remove.
     */
    public HashMap removeDeclinedFamilies(Long customerID, DCUser dcUser, Long customGroupResID, List<Integer> familyList) throws DCAPIException {
        HashMap<String, Object> response = this.removeDeclined(customerID, dcUser, customGroupResID, familyList, null, null);
        response.put("status", "Families " + familyList + " have been removed from the declined families in the customer group id - " + customGroupResID);
        return response;
    }

    public HashMap removeDeclinedApplications(Long customerID, DCUser dcUser, Long customGroupResID, List<Integer> applicationList) throws DCAPIException {
        HashMap<String, Object> response = this.removeDeclined(customerID, dcUser, customGroupResID, null, applicationList, null);
        response.put("status", "Applications " + applicationList + " have been removed from the declined applications in the customer group id - " + customGroupResID);
        return response;
    }

    public HashMap removeDeclinedPatches(Long customerID, DCUser dcUser, Long customGroupResID, List<Long> patchList) throws DCAPIException {
        HashMap<String, Object> response = this.removeDeclined(customerID, dcUser, customGroupResID, null, null, patchList);
        response.put("status", "Patches " + patchList + " have been removed from the declined patches in the customer group id - " + customGroupResID);
        return response;
    }

    /**
     * Deletes the whole decline group after three independent checks: scope, customer assignment
     * of the group and per-customer access. Any failure throws the shared unauthorized exception.
     * The remarks recorded in logData are written to the security log in the finally block whether
     * the call succeeds or fails.
     */
    public HashMap removeDeclinePatchGroup(Long customerID, DCUser dcUser, Long customGroupResID) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        try {
            // Category and details are read before the checks because the category is needed by
            // the removal call and the group name is wanted in the security log even when access
            // is denied.
            int groupCategory = CustomGroupingHandler.getCustomGroupCategory(customGroupResID);
            Hashtable declineGroupDetails = patchDeclineHandler.getDeclinedGroupDetails(customGroupResID);
            // If the details have no groupName entry, String.valueOf yields the text "null", which
            // is then logged and used in the event.
            String groupName = String.valueOf(declineGroupDetails.get("groupName"));
            logData.put("groupName", groupName);

            // A user whose scope does not cover this group is rejected before any customer-level
            // check is made.
            if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())) {
                logData.put("remarks", "user don't have access to delete decline patch group");
                throw notAuthorizedAPIException;
            }
            // On a non-MSP setup both isCustomerAccessible and isAccessible return true at once,
            // so only the scope check above applies.
            boolean isCustomerAccessible = isCustomerAccessible(Collections.singletonList(customerID), dcUser.getUserID(), customGroupResID);
            if (!isCustomerAccessible) {
                logData.put("remarks", "user don't have access for deleting decline patch group");
                throw notAuthorizedAPIException;
            }
            boolean accessible = isAccessible(Collections.singletonList(customerID), dcUser, customGroupResID);
            if (!accessible) {
                logData.put("remarks", "user don't have access for deleting decline patch group");
                throw notAuthorizedAPIException;
            }
            // The event message arguments join the group id and name with "@@@", the separator
            // used for every remark argument in this class.
            patchDeclineHandler.removeDeclinedGroupDetails(customGroupResID, customerID, groupCategory, dcUser.getName());
            DCEventLogUtil.getInstance().addEvent(3100, dcUser.getName(), null, "dc.patch.declinePatch.deleted_decline_group", customGroupResID + "@@@" + groupName, false, customerID);
            actionLogger.log(Level.INFO, "Deleted Declined Group with id :: {0} and name :: {1} by {2}",new Object[] {customGroupResID, groupName, dcUser.getName()});
            HashMap<String, Object> response = new HashMap<>();
            response.put("status", "declined patch group id - " + customGroupResID + " has been removed successfully");
            logData.put("remarks", "decline patch group removed successfully");
            return response;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Decline Patch", logData.toString(), Level.INFO);
        }
    }

    /**
     * Builds a DeclinePatch describing the group. The access check comes first and rejects the
     * call, whereas scope only sets isActionApplicable, so a user outside scope can still read the
     * group but is told that no action applies. The customer assignment check then rejects the
     * call if it fails.
     */
    public DeclinePatch getDeclinePatchGroupDetails(Long customerID, DCUser dcUser, Long customGroupResID) throws DCAPIException {
        boolean accessible = isAccessible(Collections.singletonList(customerID), dcUser, customGroupResID);
        if (!accessible) {
            throw notAuthorizedAPIException;
        }

        DeclinePatch declinePatch = null;

        declinePatch = new DeclinePatch();
        boolean isCGInScope = DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID());
        if (isCGInScope) {
            declinePatch.setIsActionApplicable(true);
        } else {
            declinePatch.setIsActionApplicable(false);
        }
        boolean isCustomerAccessible = isCustomerAccessible(Collections.singletonList(customerID), dcUser.getUserID(), customGroupResID);
        if (!isCustomerAccessible) {
            throw notAuthorizedAPIException;
        }

        try {
            Hashtable declineGroupDetails = patchDeclineHandler.getDeclinedGroupDetails(customGroupResID);
            // A null or empty details table means no decline group exists for this id and is
            // reported as NOT_FOUND rather than as an internal error.
            if (declineGroupDetails == null || declineGroupDetails.keySet().isEmpty()) {
                actionLogger.log(Level.INFO, "Custom Group not exists!", customGroupResID);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.CG_INVALID_DETAILS_TO_UPDATE, "dc.rest.api.admin.invalid_cg_update");
            }

            declinePatch.setCustomGroupName(String.valueOf(declineGroupDetails.get("groupName")));
            declinePatch.setLastModifiedUser(String.valueOf(declineGroupDetails.get("modifiedBy")));
            declinePatch.setLasModifiedTime(String.valueOf(declineGroupDetails.get("modifiedTime")));
            declinePatch.setCustomGroupResID(customGroupResID);
            // The cast assumes groupCategoryId holds an Integer; any other type throws
            // ClassCastException, which the generic catch turns into an internal error.
            declinePatch.setCustomGroupCategory((Integer)declineGroupDetails.get("groupCategoryId"));
            declinePatch.setDescription(String.valueOf(declineGroupDetails.get("description")));

            // Each declined id list is enriched with its platform before it is set on the
            // response, so callers receive maps with "id" and "platform" keys.
            List<HashMap<String, Object>> families = getFamiliesWithPlatformId(patchDeclineHandler.getDeclinedFamilyForCG(customGroupResID));
            declinePatch.setFamilies(families);

            List<HashMap<String, Object>> applications = getApplicationsWithPlatformId(patchDeclineHandler.getDeclinedAppsForCG(customGroupResID));
            declinePatch.setApplications(applications);

            List<HashMap<String, Object>> patches = getPatchesWithPlatformId(PatchDeclineHandler.getDeclinedPatchesList(customGroupResID));
            declinePatch.setPatches(patches);
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

        return declinePatch;
    }

    /**
     * Maps each declined family to a platform by querying ProductDetails for all products of those
     * families. If a family has products on several platforms, the last row read wins. Families
     * with no product row still appear, with platform 1. On any exception the error is logged and
     * the entries built so far are returned; a failure before the loop yields an empty list.
     */
    private static List<HashMap<String, Object>> getFamiliesWithPlatformId(@NotNull List<Object> familyList) {
        List<HashMap<String, Object>> platformDetails =  new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "FAMILYID"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PRODUCTID"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PLATFORMID"));
            selectQuery.setDistinct(true);
            // toArray into Integer[] requires every element to be an Integer; any other element
            // type throws ArrayStoreException, which the catch below logs.
            Integer[] families = familyList.toArray(new Integer[0]);
            selectQuery.setCriteria(new Criteria(Column.getColumn("ProductDetails", "FAMILYID"), families, QueryConstants.IN));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("ProductDetails");
            HashMap<Integer, Integer> familyToPlatformMap = new HashMap<>();
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                familyToPlatformMap.put((Integer) row.get("FAMILYID"),(Integer) row.get("PLATFORMID"));
            }
            // Iterating the requested ids rather than the query rows keeps one entry per requested
            // family, in request order, even when ProductDetails has several rows for it.
            for(Integer familyId : families) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", familyId);
                map.put("platform", familyToPlatformMap.getOrDefault(familyId, 1));
                platformDetails.add(map);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return platformDetails;
    }

    /**
     * Unlike families, only products found in ProductDetails appear in the result, so an unknown
     * application id is silently dropped, and the output order follows the query rows.
     */
    private static List<HashMap<String, Object>> getApplicationsWithPlatformId(@NotNull List<Object> applicationList) {
        List<HashMap<String, Object>> platformDetails =  new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PRODUCTID"));
            selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PLATFORMID"));
            selectQuery.setDistinct(true);
            Integer[] applications = applicationList.toArray(new Integer[0]);
            selectQuery.setCriteria(new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"), applications, QueryConstants.IN));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("ProductDetails");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", (Long)row.get("PRODUCTID"));
                map.put("platform", (Integer)row.get("PLATFORMID"));
                platformDetails.add(map);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return platformDetails;
    }

    /**
     * Same shape as the application lookup but against PMPatchType; patches without a PMPatchType
     * row are omitted and exceptions leave an empty or partial list.
     */
    private static List<HashMap<String, Object>> getPatchesWithPlatformId(@NotNull List<Object> patchList) {
        List<HashMap<String, Object>> platformDetails =  new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"));
            selectQuery.setDistinct(true);
            Long[] patches = patchList.toArray(new Long[0]);
            selectQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patches, QueryConstants.IN));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rowItr = dataObject.getRows("PMPatchType");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", (Long)row.get("PATCHID"));
                map.put("platform", (Integer)row.get("PLATFORM_ID"));
                platformDetails.add(map);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return platformDetails;
    }

    /**
     * Existence is judged the same way as in getDeclinePatchGroupDetails: a non-null details table
     * with at least one key.
     */
    public boolean isDeclinePatchGroupExist(Long customGroupResID) {
        Hashtable declineGroupDetails = patchDeclineHandler.getDeclinedGroupDetails(customGroupResID);
        return (declineGroupDetails != null && !declineGroupDetails.keySet().isEmpty());
    }

    /**
     * Reconciles the group's stored declined families, applications and patches with the lists in
     * the request, once per customer in declinePatch.getCustomers(). For each kind, stored ids
     * missing from the request are undeclined and requested ids not yet stored are declined; XML,
     * metadata, test group data and patch status are then refreshed only for the kinds that
     * changed. Returns the group id actually written, which may be the customer's all-managed
     * group for category 10.
     */
    private HashMap<String, Object> createOrUpdateDeclinePatchGroup(DCUser dcUser, DeclinePatch declinePatch) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        try {
            // The group name is resolved first so that even a validation failure is logged with
            // it.
            logData.put("groupName", ResourceDataProvider.getResourceName(declinePatch.getCustomGroupResID()));
            if (!declinePatch.isValid()) {
                logData.put("remarks", "invalid data for decline patch group creation/modification");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "invalid data");
            }
            List<Long> customers = declinePatch.getCustomers();
            long customGroupResID = declinePatch.getCustomGroupResID();
            // Unlike removeDeclinePatchGroup, a scope failure here sets no remarks, so the
            // security log records only the group name.
            if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())){
                throw notAuthorizedAPIException;
            }
            // Access is checked once for all requested customers before any of them is modified,
            // so a denial for one customer leaves every customer untouched.
            boolean accessible = isAccessible(customers, dcUser, customGroupResID);
            if (!accessible) {
                logData.put("remarks", "user don't have access for create/modify group");
                throw notAuthorizedAPIException;
            }

            // Set only after validation and authorization pass; the finally block resets it to
            // false on every exit from the try, including the early rejections.
            SyMUtil.updateSyMParameter("decline_patch_inprogress","true");
            logger.log(Level.INFO, "create or update decline patch group invoked");

            Iterator<Long> customerIterator = customers.iterator();
            while (customerIterator.hasNext()) {
                Long customerID = customerIterator.next();
                PatchReportHandler reportHandler = new PatchReportHandler();
                // Properties and category are read inside the loop, on the id current at that
                // point, and are passed to every decline and undecline helper below.
                Hashtable customGroupProps = CustomGroupingHandler.getResourceProperties(customGroupResID);
                int groupCategory = CustomGroupingHandler.getCustomGroupCategory(customGroupResID);
                // For category 10 the work is redirected to the id returned by
                // getAllManagedGroupResourceId for this customer; both the local id and
                // declinePatch are updated, so the response carries the redirected id. A null
                // result keeps the original id.
                if(groupCategory == 10){
                 Long newCustomGroupResID = CustomGroupingHandler.getAllManagedGroupResourceId(customerID,1);
                    if(newCustomGroupResID != null){
                        declinePatch.setCustomGroupResID(newCustomGroupResID);
                        customGroupResID = newCustomGroupResID;
                    }
                }

                // A missing description becomes "--" so that the trim below and the description id
                // lookup never see null.
                if(declinePatch.getDescription() == null){
                    declinePatch.setDescription("--");
                }
                List<Long> declinedPatches = new ArrayList<>();
                List<Integer> declinedApps = new ArrayList<>();
                List<Integer> declinedFamilies = new ArrayList<>();
                List<HashMap<String, Object>> patches = declinePatch.getPatches();
                // Ids arrive as map values of unknown type; String.valueOf then parse accepts
                // numbers or numeric strings. An entry that fails to parse is logged and skipped,
                // so the rest of the request still applies.
                if(patches != null) {
                    patches.forEach(patch -> {
                        try {
                            String id = String.valueOf(patch.get("id"));
                            declinedPatches.add(Long.parseLong(id));
                        } catch(Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred when adding patches - {0}", ex.getMessage());
                        }
                    });
                }
                List<HashMap<String, Object>> applications = declinePatch.getApplications();
                if(applications != null) {
                    applications.forEach(application -> {
                        try {
                            String id = String.valueOf(application.get("id"));
                            declinedApps.add(Integer.parseInt(id));
                        } catch(Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred when adding applications - {0}", ex.getMessage());
                        }
                    });
                }
                List<HashMap<String, Object>> families = declinePatch.getFamilies();
                if(families != null) {
                    families.forEach(family -> {
                        try {
                            String id = String.valueOf(family.get("id"));
                            declinedFamilies.add(Integer.parseInt(id));
                        } catch(Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred when adding families - {0}", ex.getMessage());
                        }
                    });
                }
                // The trimmed text is both stored on the group and used to obtain the description
                // id attached to newly declined items.
                declinePatch.setDescription(declinePatch.getDescription().trim()); 
                patchDeclineHandler.addOrUpDateDeclinedPatchGroup(customGroupResID, dcUser.getUserID(), declinePatch.getDescription());
                long descriptionId = patchDeclineHandler.setDecsIdForDeclinedPatches(declinePatch.getDescription());

                Set<Long> allUnDeclineRequiredPatches = new HashSet<>();
                // Computed before the removeAll calls below, so it uses the full requested family
                // and application lists, not just the newly added ones.
                Set<Long> allDeclineRequiredPatches = getNotDeclinedPatchesInFamAndApp(customerID, customGroupResID, customGroupProps, declinedFamilies, declinedApps);

                List<Integer> existingDeclinedFamilies = patchDeclineHandler.getDeclinedFamilyForCG(customGroupResID);
                // Set difference in both directions. Example: stored families [1, 2, 3] and
                // requested [2, 4] give unDeclineRequiredFamilies [1, 3], and declinedFamilies
                // becomes [4]. After this step declinedFamilies holds only newly added ids, which
                // the XML checks further down rely on.
                List<Integer> unDeclineRequiredFamilies = new ArrayList<>(existingDeclinedFamilies);
                unDeclineRequiredFamilies.removeAll(declinedFamilies);
                declinedFamilies.removeAll(existingDeclinedFamilies);
                if (!unDeclineRequiredFamilies.isEmpty()) {
                    unDeclineFamilies(customerID, dcUser, customGroupResID, customGroupProps, unDeclineRequiredFamilies);
                    // The patches of undeclined families are collected so their status can be
                    // recomputed later; passing null as the second argument applies no exclusion
                    // array.
                    allUnDeclineRequiredPatches.addAll(patchDeclineDataProvider.getFamilyPatchesToDecline(unDeclineRequiredFamilies.toArray(new Integer[0]), null));
                }
                if (!declinedFamilies.isEmpty()) {
                    declineFamilies(customerID, dcUser, customGroupResID, customGroupProps, descriptionId, declinedFamilies);
                }

                List<Integer> existingDeclinedApps = patchDeclineHandler.getDeclinedAppsForCG(customGroupResID);
                List<Integer> unDeclineRequiredApplications = new ArrayList<>(existingDeclinedApps);
                unDeclineRequiredApplications.removeAll(declinedApps);
                declinedApps.removeAll(existingDeclinedApps);
                if (!unDeclineRequiredApplications.isEmpty()) {
                    unDeclineApplications(customerID, dcUser, customGroupResID, customGroupProps, unDeclineRequiredApplications);
                    allUnDeclineRequiredPatches.addAll(patchDeclineDataProvider.getProductPatchesToDecline(unDeclineRequiredApplications.toArray(new Integer[0]), null));
                }
                if (!declinedApps.isEmpty()) {
                    declineApplications(customerID, dcUser, customGroupResID, customGroupProps, descriptionId, declinedApps);
                }

                // Patches are reconciled the same way, but the newly declined ids are also added
                // directly to the set used for the declined patch list and status updates.
                List<Long> existingDeclinedPatches = patchDeclineHandler.getDeclinedPatchesForCG(customGroupResID);
                List<Long> unDeclineRequiredPatches = new ArrayList<>(existingDeclinedPatches);
                unDeclineRequiredPatches.removeAll(declinedPatches);
                declinedPatches.removeAll(existingDeclinedPatches);
                if (!unDeclineRequiredPatches.isEmpty()) {
                    unDeclinePatches(customerID, dcUser, customGroupResID, customGroupProps, unDeclineRequiredPatches);
                    allUnDeclineRequiredPatches.addAll(unDeclineRequiredPatches);
                }
                if (!declinedPatches.isEmpty()) {
                    declinePatches(customerID, dcUser, customGroupResID, customGroupProps, descriptionId, declinedPatches);
                    allDeclineRequiredPatches.addAll(declinedPatches);
                }

                // For category 10, all patches to decline are also written to the customer-wide
                // declined patch list in chunks of 1000. Example: 2500 ids give splitTurns 2, so
                // ranges 0–1000 and 1000–2000 are sent in the loop and 2000–2500 after it.
                // Failures here are logged at INFO and do not abort the request.
                if(groupCategory == 10 ) {
                    // add to the declined patch list in batches of 1000
                    try {
                        Long[] patchList = allDeclineRequiredPatches.toArray(new Long[0]);
                        int size = patchList.length;
                        int splitTurns = size/1000;
                        int start = 0;
                        int end = 1000;
                        for(int i=0; i<splitTurns; i++){
                            Long[] splitPatchList = Arrays.copyOfRange(patchList,start, end);
                            patchDeclineHandler.addToDeclinedPatchList(splitPatchList,customerID,dcUser.getUserID()); 
                            start = end;
                            end+=1000;
                        }
                        end = size;
                        Long[] splitPatchList = Arrays.copyOfRange(patchList,start, end);
                        patchDeclineHandler.addToDeclinedPatchList(splitPatchList,customerID,dcUser.getUserID()); 
                    }	catch(Exception e){
                         logger.log(Level.INFO, "Exception occurred while adding to declinedPatchList", e);
                    }
                }

                // Each kind's XML is regenerated only when that kind gained or lost ids; the
                // combined XML and customer metadata follow when any kind changed.
                if (!unDeclineRequiredFamilies.isEmpty() || !declinedFamilies.isEmpty()) {
                    patchDeclineHandler.generateDeclinedFamilyXML(customerID, false);
                }
                if (!unDeclineRequiredApplications.isEmpty() || !declinedApps.isEmpty()) {
                    patchDeclineHandler.generateDeclinedApplicationesXML(customerID, false);
                }
                if (!unDeclineRequiredPatches.isEmpty() || !declinedPatches.isEmpty()) {
                    patchDeclineHandler.generateDeclinedPatchesXML(customerID, false);
                }
                if (!unDeclineRequiredFamilies.isEmpty() || !declinedFamilies.isEmpty() || !unDeclineRequiredApplications.isEmpty() || !declinedApps.isEmpty() || !unDeclineRequiredPatches.isEmpty() || !declinedPatches.isEmpty()) {
                    patchDeclineHandler.generateXMLforAllComputersGroup(customerID, false);
                    DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
                }

                // When patch approval is enabled for category 10, the declined patches are taken
                // out of the test group and the cps XML is regenerated so it reflects the new
                // declined set.
                boolean isManualPatchApproveEnabled = patchUtil.isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");

                if (isManualPatchApproveEnabled && (groupCategory == 10)) {
                    TestGroupUtil.removeDeclinedPatchesFromTestGroup(allDeclineRequiredPatches.toArray(), customerID);
                    List<Long> temp = new ArrayList<>();
                    logger.log(Level.INFO, "Modifying test group collection version after modifying declined patch group");
                    temp.addAll(allDeclineRequiredPatches);
                    temp.addAll(allUnDeclineRequiredPatches);
                    patchUtil.generateCpsXml(customerID);
                }
                
                ArrayList clonedDecAffectedPatches = new ArrayList();
                ArrayList decAffectedResources = new ArrayList();
                ArrayList clonedAffectedPatches = new ArrayList();
                ArrayList affectedResources = new ArrayList();
                // Category 2 groups skip the affected-status refresh entirely. Undeclined patches
                // are added back into affected status, and the patch and resource lists this
                // returns are collected for the summary step below.
                if(!allUnDeclineRequiredPatches.isEmpty() && (groupCategory != 2)){
                    JSONObject patchAndResJson = patchDeclineHandler.includeDeclinedPatchInAffectedPatchStatus(new ArrayList(allUnDeclineRequiredPatches), customerID, Long.valueOf(customGroupResID), groupCategory, true);
                    if(patchAndResJson.has("cloneddecaffectedPatches")) {
                        JSONArray js1 = (JSONArray) patchAndResJson.get("cloneddecaffectedPatches");
                        clonedDecAffectedPatches = PatchDeclineHandler.getListFromJsonArray(js1);
                    }
                    if(patchAndResJson.has("decaffectedResources")) {
                        JSONArray js2 = (JSONArray) patchAndResJson.get("decaffectedResources");
                        decAffectedResources = PatchDeclineHandler.getListFromJsonArray(js2);
                    }
                }
                // Newly declined patches are removed from affected status; the same JSON keys
                // without the "dec" prefix carry the results.
                if(!allDeclineRequiredPatches.isEmpty() && (groupCategory != 2)){
                    JSONObject patchAndResJson = patchDeclineHandler.declinePatchFromAffectedPatchStatus(new ArrayList<>(allDeclineRequiredPatches), customerID, customGroupResID, groupCategory);
                    if(patchAndResJson.has("clonedaffectedPatches")) {
                        JSONArray js1 = (JSONArray) patchAndResJson.get("clonedaffectedPatches");
                        clonedAffectedPatches = PatchDeclineHandler.getListFromJsonArray(js1);
                    }
                    if(patchAndResJson.has("affectedResources")) {
                        JSONArray js2 = (JSONArray) patchAndResJson.get("affectedResources");
                        affectedResources = PatchDeclineHandler.getListFromJsonArray(js2);
                    }
                }
                if (!clonedAffectedPatches.isEmpty()) {
                    Long[] clonedAffectedPatchesArray = (Long[]) clonedAffectedPatches.toArray(new Long[0]);
                    
                    ArrayList approvedNewPatches = clonedAffectedPatches;
                    
                    if(groupCategory != 10) {
                       approvedNewPatches = new PatchConfigUtil().getApprovedPatchListOnlyPatches(customerID, clonedAffectedPatchesArray);
                    }
                }
                
                // Both directions are merged into one PATCH_LIST and one RESOURCE_LIST, and the
                // summary is updated synchronously within this request.
                if (!clonedDecAffectedPatches.isEmpty() || !clonedAffectedPatches.isEmpty()) {
                    Properties prop = new Properties();
                    prop.put("userName", dcUser.getName());
                    prop.put("customerId", customerID);
                    prop.put("IS_PATCH_SUMMARY", "true");
                    clonedDecAffectedPatches.addAll(clonedAffectedPatches);
                    prop.put("PATCH_LIST",clonedDecAffectedPatches);
                    decAffectedResources.addAll(affectedResources);
                    prop.put("RESOURCE_LIST",decAffectedResources);
                    reportLogger.log(Level.INFO, "Generating patch summary after removing already declined patches");
                    reportHandler.updatePatchStatus(prop);
                }
            }
            logData.put("remarks", "decline patch group updated successfully"); 
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logData.put("remarks", "error occurred while decline patch group creation/modification");
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Decline Patch", logData.toString(), Level.INFO);
            MessageProvider.getInstance().hideMessage("EXCLUDE_PATCH_NOT_CONFIGURED");
            SyMUtil.updateSyMParameter("decline_patch_inprogress","false");
        }
        // Built only after the try completes without an exception, so a failure never returns a
        // partial response.
        HashMap<String, Object> response = new HashMap<>();
        response.put("customGroupResID", declinePatch.getCustomGroupResID());

        return response;
    }

    /**
     * Undeclines the given items from one group for one customer without declining anything. A
     * null or empty list leaves that kind untouched. The patch summary is then regenerated through
     * a scheduled asynchronous task, and synchronously as well when the fallback setting is true.
     */
    private HashMap<String, Object> removeDeclined(Long customerID, DCUser dcUser, Long customGroupResID, List<Integer> familyList, List<Integer> applicationList, List<Long> patchList) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        // The details are read outside the try block, so an exception here is not converted to a
        // DCAPIException and skips the security log in the finally block.
        Hashtable declineGroupDetails = patchDeclineHandler.getDeclinedGroupDetails(customGroupResID);
        String groupName = String.valueOf(declineGroupDetails.get("groupName"));
        logData.put("groupName", groupName);
        try {
            if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(customGroupResID), dcUser.getLoginID())){
                logData.put("remarks", "user not in scope, so he couldn't remove patches/applications/families from group");
                throw notAuthorizedAPIException;
            }
            boolean accessible = isAccessible(Collections.singletonList(customerID), dcUser, customGroupResID);
            if (!accessible) {
                logData.put("remarks", "user doesn't have access for removing patches/applications/families from group");
                throw notAuthorizedAPIException;
            }

            SyMUtil.updateSyMParameter("decline_patch_inprogress","true");
            logger.log(Level.INFO, "removeDecline method invoked");
            PatchReportHandler reportHandler = new PatchReportHandler();
            Hashtable customGroupProps = CustomGroupingHandler.getResourceProperties(customGroupResID);
            int groupCategory = CustomGroupingHandler.getCustomGroupCategory(customGroupResID);
            // As in createOrUpdateDeclinePatchGroup, category 10 redirects to the customer's
            // all-managed group; the category and properties read above still describe the
            // original id.
            if(groupCategory == 10){
                Long newCustomGroupResID = CustomGroupingHandler.getAllManagedGroupResourceId(customerID,1);
                if(newCustomGroupResID != null){
                    customGroupResID = newCustomGroupResID;
                }
            }

            // A null description is passed because only the group row, with its modifying user,
            // needs refreshing here.
            patchDeclineHandler.addOrUpDateDeclinedPatchGroup(customGroupResID, dcUser.getUserID(), null);
            Set<Long> allUnDeclineRequiredPatches = new HashSet<>();
            if (familyList != null && !familyList.isEmpty()) {
                logData.put("familyList", familyList.toString());
                // Remarks are overwritten by each kind processed, so when several kinds are
                // removed only the last one's remark reaches the security log.
                logData.put("remarks", "families are removed successfully from declined group");
                unDeclineFamilies(customerID, dcUser, customGroupResID, customGroupProps, familyList);
                allUnDeclineRequiredPatches.addAll(patchDeclineDataProvider.getFamilyPatchesToDecline(familyList.toArray(new Integer[0]), null));
                patchDeclineHandler.generateDeclinedFamilyXML(customerID, false);
            }
            if (applicationList != null && !applicationList.isEmpty()) {
                logData.put("applicationList", applicationList.toString());
                logData.put("remarks", "applications are removed successfully from declined group");
                unDeclineApplications(customerID, dcUser, customGroupResID, customGroupProps, applicationList);
                allUnDeclineRequiredPatches.addAll(patchDeclineDataProvider.getProductPatchesToDecline(applicationList.toArray(new Integer[0]), null));
                patchDeclineHandler.generateDeclinedApplicationesXML(customerID, false);
            }
            if (patchList != null && !patchList.isEmpty()) {
                logData.put("patchList", patchList.toString());
                logData.put("remarks", "patches are removed successfully from declined group");
                unDeclinePatches(customerID, dcUser, customGroupResID, customGroupProps, patchList);
                allUnDeclineRequiredPatches.addAll(patchList);
                patchDeclineHandler.generateDeclinedPatchesXML(customerID, false);
                // Unlike the create/update path, the cps XML is regenerated here whenever patch
                // approval is enabled, for any group category, and only when patches are removed.
                boolean isManualPatchApproveEnabled = patchUtil.isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                if (isManualPatchApproveEnabled) {
                    patchUtil.generateCpsXml(customerID);
                }
            }
            // Same condition as the three blocks above combined: the combined XML and metadata are
            // rebuilt when any kind was processed.
            if ((familyList != null && !familyList.isEmpty()) || (applicationList != null && !applicationList.isEmpty()) || (patchList != null && !patchList.isEmpty())) {
                patchDeclineHandler.generateXMLforAllComputersGroup(customerID, false);
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
            }

            ArrayList clonedDecAffectedPatches = new ArrayList();
            ArrayList decAffectedResources = new ArrayList();
            // Category 2 skips the status refresh, as in the create/update path.
            if(allUnDeclineRequiredPatches.size() > 0 && (groupCategory != 2)){
                JSONObject patchAndResJson = patchDeclineHandler.includeDeclinedPatchInAffectedPatchStatus(new ArrayList(allUnDeclineRequiredPatches), customerID, customGroupResID, groupCategory, true);
                if(patchAndResJson.has("cloneddecaffectedPatches")) {
                    JSONArray js1 = (JSONArray) patchAndResJson.get("cloneddecaffectedPatches");
                    clonedDecAffectedPatches = PatchDeclineHandler.getListFromJsonArray(js1);
                }
                if(patchAndResJson.has("decaffectedResources")) {
                    JSONArray js2 = (JSONArray) patchAndResJson.get("decaffectedResources");
                    decAffectedResources = PatchDeclineHandler.getListFromJsonArray(js2);
                }
            }
            if (!clonedDecAffectedPatches.isEmpty()) {
                String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
                // A missing fallBackResSummary setting counts as false.
                Boolean fallBackFlag = (fallBack == null)? Boolean.FALSE:Boolean.parseBoolean(fallBack);
                Properties prop = new Properties();
                prop.put("userName", dcUser.getName());
                prop.put("customerId", customerID);
                prop.put("IS_PATCH_SUMMARY", "true");
                prop.put("PATCH_LIST",clonedDecAffectedPatches);
                prop.put("RESOURCE_LIST",decAffectedResources);
                prop.put("resourceIdList",decAffectedResources);
                prop.put("METHOD_EXECUTOR","initiateResourceAndDeploymentSummaryGenByRes");
                prop.put("isScan",Boolean.FALSE);
                reportLogger.log(Level.INFO, "Generating patch summary after removing already declined patches");
                // Without braces the condition governs only the synchronous updatePatchStatus
                // call; the task map and asynchronous scheduling below run whenever affected
                // patches exist.
                if(fallBackFlag)
                reportHandler.updatePatchStatus(prop);
                
                HashMap taskMapInfo = new HashMap();
                taskMapInfo.put("taskName","PatchSummaryTrigger");
                taskMapInfo.put("poolName", "patchPool");
                taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
                patchSummarylogger.log(Level.INFO,"Initiating RDS for Patch ID: {0} :: TriggerPoint: Deletion in Decline Patches",new Object[] {clonedDecAffectedPatches.toString()});
                // The same Properties are handed to the scheduled task, with METHOD_EXECUTOR
                // naming the summary routine it should run.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");

            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logData.put("remarks", "error occurred while removing patches/applications/families from group");
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Decline Patch", logData.toString(), Level.INFO);
            MessageProvider.getInstance().hideMessage("EXCLUDE_PATCH_NOT_CONFIGURED");
            SyMUtil.updateSyMParameter("decline_patch_inprogress","false");
        }
        HashMap<String, Object> response = new HashMap<>();
        // Returns the possibly redirected id, not necessarily the id the caller passed.
        response.put("customGroupResID", customGroupResID);

        return response;
    }

    /**
     * Records newly declined families for the group with the given description id and logs event
     * 3103. For category 10, partially declined data for these families is removed first, before
     * the families are added.
     */
    private void declineFamilies(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, Long descriptionId, List<Integer> familyList) {
        int len = familyList.size();
        // customGroupProps must contain GROUP_CATEGORY as an Integer; a missing value throws
        // NullPointerException when unboxed.
        int groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        String groupName = (String) customGroupProps.get("NAME");
        Integer[] declinedFamilies = familyList.toArray(new Integer[0]);
        actionLogger.log(Level.INFO, "Number of declined families for customer :: {0} is :: {1} for customGroup Id :: {2} and List is :: {3}", new Object[]{customerID, len, customGroupResID, Arrays.toString(declinedFamilies)});
        if(groupCategory==10){
            PatchDeclineHandler.removePartiallyDeclinedFamily(customerID, customGroupResID, declinedFamilies);
        }
        patchDeclineHandler.addToDeclinedFamily(declinedFamilies, customerID, dcUser.getUserID(), customGroupResID, descriptionId);
        String familyNames = patchDeclineDataProvider.getFamilyNames(declinedFamilies);
        String remarkArgs = familyNames + "@@@" + groupName;
        // Family names and the group name are joined with "@@@" as the event's remark arguments.
        DCEventLogUtil.getInstance().addEvent(3103, dcUser.getName(), null, "dc.patch.declinepatch.declined_fam_success", remarkArgs, false, customerID);
    }

    private void declineApplications(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, Long descriptionId, List<Integer> applicationList) {
        int len = applicationList.size();
        int groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        String groupName = (String) customGroupProps.get("NAME");
        Integer[] declinedApps = applicationList.toArray(new Integer[0]);
        actionLogger.log(Level.INFO, "Number of declined applications for customer :: {0} is :: {1} for customGroup Id :: {2} and List is :: {3}", new Object[]{customerID, len, customGroupResID, Arrays.toString(declinedApps)});
        if(groupCategory == 10){
            PatchDeclineHandler.removePartiallyDeclinedApplications(customerID, customGroupResID, declinedApps);
        }
        patchDeclineHandler.addToDeclinedApps(declinedApps, customerID, dcUser.getUserID(), customGroupResID, descriptionId);
        String applicationNames = patchDeclineDataProvider.getProductNames(declinedApps);
        String remarkArgs = applicationNames + "@@@" + groupName;
        DCEventLogUtil.getInstance().addEvent(3101, dcUser.getName(), null, "dc.patch.declinepatch.declined_app_success", remarkArgs, false, customerID);
    }

    /**
     * Same order as declineFamilies: category 10 clears partially declined patches before adding.
     * The event gets the raw patch list rather than resolved names.
     */
    private void declinePatches(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, Long descriptionId, List<Long> patchList) {
        int len = patchList.size();
        int groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        Long[] declinedPatches = patchList.toArray(new Long[0]);
        actionLogger.log(Level.INFO, "Number of declined patches for customer :: {0} is :: {1} for customGroup Id :: {2} and List is :: {3}", new Object[]{customerID, len, customGroupResID, patchList});
        if(groupCategory==10){
            PatchDeclineHandler.removePartiallyDeclinedPatches(customerID, customGroupResID, declinedPatches);
        }
        patchDeclineHandler.addToDeclinedPatches(declinedPatches, customerID, dcUser.getUserID(), customGroupResID, descriptionId);
        DCEventLogUtil.getInstance().addEvent(3100, dcUser.getName(), null, "dc.patch.declinepatch.declined_patch_success", patchList, false, customerID);
    }

    /**
     * Removes families from the group's declined families and logs event 3103. For category 10
     * their patches are also removed from the customer-wide declined patch list, tagged "Family";
     * an empty or null patch lookup skips that call.
     */
    private void unDeclineFamilies(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, List<Integer> familyList) {
        int len = familyList.size();
        int groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        Integer[] declinedRemovedFamilies = familyList.toArray(new Integer[0]);
        patchDeclineHandler.removeFromDeclinedFamily(declinedRemovedFamilies, customerID, customGroupResID);
        String familyNames = patchDeclineDataProvider.getFamilyNames(declinedRemovedFamilies);
        DCEventLogUtil.getInstance().addEvent(3103, dcUser.getName(), null, "dc.patch.declinepatch.remove_declined_fam_success", familyNames, false, customerID);
        actionLogger.log(Level.INFO, "Number of family list that already got declined and now getting included in DB is :: {0} for customer :: {1} with custom group id :: {2} and familyList is :: {3}", new Object[]{declinedRemovedFamilies.length, customerID, customGroupResID, Arrays.toString(declinedRemovedFamilies)});
        if(groupCategory==10){
            List<Long> yetToUnDeclinePatches = patchDeclineDataProvider.getFamilyPatchesToDecline(declinedRemovedFamilies, null);
            if(yetToUnDeclinePatches != null && !yetToUnDeclinePatches.isEmpty()){
                patchDeclineHandler.removeFromDeclinedPatchesList(yetToUnDeclinePatches.toArray(new Long[0]), customerID, "Family");
            }
        }
    }

    /**
     * Mirror of unDeclineFamilies for applications, using event 3101 and the "App" tag for the
     * category 10 list removal.
     */
    private void unDeclineApplications(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, List<Integer> applicationList) {
        int len = applicationList.size();
        Integer groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        Integer[] declineRemovedApps = applicationList.toArray(new Integer[0]);
        patchDeclineHandler.removeFromDeclinedApps(declineRemovedApps, customerID, customGroupResID);
        String productNames = patchDeclineDataProvider.getProductNames(declineRemovedApps);
        DCEventLogUtil.getInstance().addEvent(3101, dcUser.getName(), null, "dc.patch.declinepatch.remove_declined_app_success", productNames, false, customerID);
        actionLogger.log(Level.INFO, "Number of Application list that already got declined and now getting included in DB is :: {0} for customer :: {1} with custom group id :: {2} and productList is :: {3}", new Object[]{declineRemovedApps.length, customerID, customGroupResID, Arrays.toString(declineRemovedApps)});
        if(groupCategory.intValue() == 10){
            List<Long> yetToUnDeclinePatches = patchDeclineDataProvider.getProductPatchesToDecline(declineRemovedApps, null);
            if(yetToUnDeclinePatches != null && !yetToUnDeclinePatches.isEmpty()){
                patchDeclineHandler.removeFromDeclinedPatchesList(yetToUnDeclinePatches.toArray(new Long[0]), customerID, "App");
            }
        }
    }

    /**
     * For category 10 the patches leave the customer-wide declined list before they are removed
     * from the group, the reverse of the family and application order.
     */
    private void unDeclinePatches(Long customerID, DCUser dcUser, Long customGroupResID, Hashtable customGroupProps, List<Long> patchList) {
        Integer groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        Long[] declineRemovedPatches = patchList.toArray(new Long[0]);
        if(groupCategory.intValue() == 10){
            patchDeclineHandler.removeFromDeclinedPatchesList(declineRemovedPatches, customerID, "Patch");
        }
        patchDeclineHandler.removeFromDeclinedPatches(declineRemovedPatches, customerID, customGroupResID);
        DCEventLogUtil.getInstance().addEvent(3100, dcUser.getName(), null, "dc.patch.declinepatch.remove_declined_patch_success", patchList, false, customerID);
        actionLogger.log(Level.INFO, "Number of Patch list that already got declined and now getting included in DB is :: {0} for customer :: {1} with custom group id : {2} and patchList is :: {3}", new Object[]{patchList.size(), customerID, customGroupResID, patchList});
    }

    /**
     * Collects patches of the given families and applications through PatchDeclineDataProvider,
     * passing an already-declined array as the second argument: the customer-wide array for
     * category 10, the group's own list otherwise. Only categories 10, 1 and 5 are handled; any
     * other category returns an empty set.
     */
    private Set<Long> getNotDeclinedPatchesInFamAndApp(Long customerID, Long customGroupResID, Hashtable customGroupProps, List<Integer> declinedFamilyList, List<Integer> declinedApplicationList) {
        Set<Long> notDeclinedPatches = new HashSet<>();
        Integer groupCategory = (Integer) customGroupProps.get("GROUP_CATEGORY");
        if (groupCategory.intValue() == 10 || groupCategory.intValue() == 1 || groupCategory.intValue() == 5) {
            Long[] globalDeclinedPatches = patchDeclineHandler.getDeclinedPatchArray(customerID);
            Long[] declinedPatchesForCG = patchDeclineHandler.getDeclinedPatchListForCG(customGroupResID);
            // Null arrays are replaced by empty ones so the provider and Arrays.asList below never
            // receive null.
            globalDeclinedPatches = globalDeclinedPatches == null ? new Long[0] : globalDeclinedPatches;
            declinedPatchesForCG = declinedPatchesForCG == null ? new Long[0] : declinedPatchesForCG;
            if (declinedFamilyList != null && !declinedFamilyList.isEmpty()) {
                Integer[] declinedFamilies = declinedFamilyList.toArray(new Integer[0]);
                if (groupCategory == 10) {
                    notDeclinedPatches.addAll(patchDeclineDataProvider.getFamilyPatchesToDecline(declinedFamilies, globalDeclinedPatches));
                } else {
                    notDeclinedPatches.addAll(patchDeclineDataProvider.getFamilyPatchesToDecline(declinedFamilies, declinedPatchesForCG));
                }
            }
            if (declinedApplicationList != null && !declinedApplicationList.isEmpty()) {
                Integer[] declinedApplications = declinedApplicationList.toArray(new Integer[0]);
                // Only category 10 applications also add getApplicablePatches; families and other
                // categories do not.
                if (groupCategory == 10) {
                    notDeclinedPatches.addAll(patchDeclineDataProvider.getProductPatchesToDecline(declinedApplications, globalDeclinedPatches));
                    List<Long> list = Arrays.asList(globalDeclinedPatches);
                    notDeclinedPatches.addAll(patchDeclineDataProvider.getApplicablePatches(declinedApplications, list));
                } else {
                    notDeclinedPatches.addAll(patchDeclineDataProvider.getProductPatchesToDecline(declinedApplications, declinedPatchesForCG));
                }
            }
        }
        return notDeclinedPatches;
    }

    /**
     * Returns true at once when isMSP() is false. For category 10 the whole customer list is
     * checked in one call with the customer filter skipped; for other categories each customer is
     * checked against the group with argument 11, and the first failure returns false.
     */
    private static boolean isAccessible(List<Long> customers, DCUser dcUser, Long customGroupId) {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            int groupCategory = CustomGroupingHandler.getCustomGroupCategory(customGroupId);

            if (groupCategory == 10) {
                // The thread-local skip is switched on only around the list check and set back to
                // "false" right after it.
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                List<String> customerIdList = new ArrayList<>();
                customers.forEach(customerId -> customerIdList.add(String.valueOf(customerId)));
                boolean accessible = MSPAuthorizationUtil.getInstance().isCustomerListAccessible(customerIdList, dcUser.getUserID());
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");

                return accessible;
            } else {
                for (Long customerId : customers) {
                    boolean accessible = MSPAuthorizationUtil.getInstance().isAccessible(customGroupId, customerId, dcUser.getUserID(), 11);
                    if (!accessible) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Returns true at once when isMSP() is false. Otherwise the group's Resource row is joined to
     * LoginUserCustomerMapping on CUSTOMER_ID and filtered by this user and resource id; the
     * result is false unless such a row exists.
     */
    private static boolean isCustomerAccessible(List<Long> customers, Long userID, Long customGroupResID) {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            List<String> customerIdList = new ArrayList<>();
            customers.forEach(customerId -> customerIdList.add(String.valueOf(customerId)));
            try {
                HashSet assignedCustomerSet = new HashSet();
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Join customerJoin = new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
                selectQuery.addJoin(customerJoin);
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                Criteria userCrit = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
                Criteria resourceCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupResID, QueryConstants.EQUAL);
                selectQuery.setCriteria(userCrit.and(resourceCrit));
                DataObject dataObject = DataAccess.get(selectQuery);
                // Only the first Resource row is read; it suffices because the resource id
                // criterion fixes the value compared below.
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getRow("Resource");
                    assignedCustomerSet.add(row.get("RESOURCE_ID").toString());
                }
                if (!assignedCustomerSet.contains(String.valueOf(customGroupResID))) {
                    return Boolean.FALSE;
                }
                
            }catch (DataAccessException e) {
                // A DataAccessException is logged with the customer ids and user and then falls
                // through to the true return below.
                logger.log(Level.SEVERE,"Error occurred while authorizing customer Ids " + customerIdList + " with logged in user " + userID, e);
            }
        }
        return Boolean.TRUE;
    }
}
