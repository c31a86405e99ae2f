/*
 * Records which patches, applications and patch families are declined, both for each custom group
 * and as a customer-wide patch status. Rows go into DeclinedPatches, DCDeclinedApplications,
 * DCDeclinedFamily, DeclinedPatchGroups and CustomerPatchStatus, and shared description text is
 * stored once in DCDeclinedDescriptions and linked by DESCRIPTION_ID. Add methods insert
 * deduplicated rows stamped with one timestamp, and list-based removals delete in chunks of 1500
 * ids. Declining or lifting a decline passes batches of 250 ids to numbered SQLProvider templates
 * that move per-resource patch status rows, as the action log records. Generators then export the
 * tables to per-customer XML files and register them with DCMetaDataUtil.
 */
package com.me.uems.patch_mgmt.decline_patch.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCustomGroupingHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.util.ApprovePatchesUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.decline_patch.util.PatchDeclineDataProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no instance fields, so the static methods and the fresh instances created inside
 * them (new PatchDeclineHandler()) behave exactly like calls on any other instance.
 */
public class PatchDeclineHandler {

    private static final String SOURCE_CLASS = PatchDeclineHandler.class.getName();

    /**
     * Receives the SEVERE entries that almost every catch block in this class writes before
     * swallowing or rethrowing the failure.
     */
    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");

    private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");

    /**
     * Action trail: counts and lists of patches declined or moved per batch, XML generation steps,
     * and warnings from XML writing, superseded-patch cleanup and description handling.
     */
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Relative folder for the declined XML files; the generators append it after
     * "client-data/<customerId>", and generateDeclineXML appends it after DCMetaDataUtil's client
     * data directory when creating the folder.
     */
    public static final String PATCH_FOLDER_NAME = "patch" + File.separator + "declined-patches";

    /**
     * The three group-level file names are written by generateDeclinedFamilyXML,
     * generateDeclinedApplicationesXML and generateDeclinedPatchesXML, each from its own table
     * joined with CustomGroup.
     */
    public static final String DECLINED_FAMILY_XML_NAME = "declined-family.xml";

    public static final String DECLINED_APP_XML_NAME = "declined-applications.xml";

    public static final String DECLINED_PATCH_XML_NAME = "declined-patches.xml";

    /**
     * Unlike the group-level files, this one is built from CustomerPatchStatus rows by
     * generateXMLforAllComputersGroup and is registered in the master repository instead of the
     * customer meta.
     */
    public static final String CUSTOMER_DECLINED_PATCH_XML_NAME = "customer-declined-patches.xml";

    /**
     * Returns the given ids whose CustomGroup row has a GROUP_CATEGORY other than groupCategory.
     * Ids with no CustomGroup row are dropped too, and the result follows the row order of the
     * query, not the input order. A database failure is rethrown unchecked, so callers cannot
     * treat a failure as an empty result.
     */
    public static List<Long> removeDynamicCustomGroup(List<Long> customGroupIds, int groupCategory) {
        List<Long> nonDynamicCgIds = new ArrayList<>();
        try {
            Long[] customGroupIdArray = customGroupIds.toArray(new Long[] {});
            // The list is turned into an array because the IN criteria takes the values as an
            // array.
            Criteria customGrpIdCrit = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupIdArray, QueryConstants.IN);
            Criteria groupCategoryCrit = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategory, QueryConstants.NOT_EQUAL);
            Criteria criteria = customGrpIdCrit.and(groupCategoryCrit);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomGroup", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("CustomGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long customGroupId = row.getLong("RESOURCE_ID");
                    nonDynamicCgIds.add(customGroupId);
                }
            }
        } catch (DataAccessException e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING DYNAMIC CUSTOM GROUPS", e);
            throw new RuntimeException(e);
        }
        return nonDynamicCgIds;
    }

    /**
     * Inserts one DCDeclinedFamily row per distinct family id for the given customer, group and
     * description. Nothing happens when familyList is null, and any failure is logged and
     * swallowed, so the caller gets no signal that the rows were not added.
     */
    public void addToDeclinedFamily(Integer[] familyList, Long customerId, Long userId, Long customGroupId, long description_id) {
        /*
         * Insert into decline family table
         */
        DataObject decFamilyDO = null;
        try {
            // One timestamp is taken before the loop, so every row added by this call carries the
            // same UPDATED_TIME.
            long time = System.currentTimeMillis();
            if (familyList != null) {
                decFamilyDO = SyMUtil.getPersistence().constructDataObject();
                Set<Integer> added = new HashSet<>();
                for (int i = 0; i < familyList.length; i++) {
                    Row declinedFamilyRow = new Row("DCDeclinedFamily");
                    // Nulls and repeats are skipped, so {7, null, 7, 9} yields rows for 7 and 9
                    // only; a Row object is still built for skipped entries but never added.
                    if (familyList[i] != null && !added.contains(familyList[i])) {
                        declinedFamilyRow.set("FAMILY_ID", familyList[i]);
                        declinedFamilyRow.set("CUSTOMER_ID", customerId);
                        declinedFamilyRow.set("UPDATED_TIME", time);
                        declinedFamilyRow.set("USER_ID", userId);
                        declinedFamilyRow.set("GROUP_RESOURCE_ID", customGroupId);
                        declinedFamilyRow.set("DESCRIPTION_ID", description_id);
                        decFamilyDO.addRow(declinedFamilyRow);
                        added.add(familyList[i]);
                    }
                }
                // All rows go to the database in a single add call, so a failure on any row means
                // none of them from this call are stored.
                SyMUtil.getPersistence().add(decFamilyDO);
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED FAMILIES", ee);
        }
    }

    /**
     * Same steps as addToDeclinedFamily, but each distinct non-null id is written as PRODUCT_ID
     * into DCDeclinedApplications.
     */
    public void addToDeclinedApps(Integer[] appList, Long customerId, Long userId, Long customGroupId, long description_id) {
        /*
         * Insert into decline applications table
         */
        DataObject decAppsDO = null;
        try {
            long time = System.currentTimeMillis();
            if (appList != null) {
                decAppsDO = SyMUtil.getPersistence().constructDataObject();
                Set<Integer> added = new HashSet<>();
                for (int i = 0; i < appList.length; i++) {
                    Row declinedappsRow = new Row("DCDeclinedApplications");
                    if (appList[i] != null && !added.contains(appList[i])) {
                        declinedappsRow.set("PRODUCT_ID", appList[i]);
                        declinedappsRow.set("CUSTOMER_ID", customerId);
                        declinedappsRow.set("UPDATED_TIME", time);
                        declinedappsRow.set("USER_ID", userId);
                        declinedappsRow.set("GROUP_RESOURCE_ID", customGroupId);
                        declinedappsRow.set("DESCRIPTION_ID", description_id);
                        decAppsDO.addRow(declinedappsRow);
                        added.add(appList[i]);
                    }
                }
                SyMUtil.getPersistence().add(decAppsDO);
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED APPLICATIONS", ee);
        }
    }

    /**
     * Same steps as addToDeclinedFamily for DeclinedPatches: one row per distinct non-null patch
     * id, all sharing one timestamp and the given group and description id.
     */
    public void addToDeclinedPatches(Long[] patchList, Long customerId, Long userId, Long customGroupId, long description_id) {
        /*
         * Insert into declined patches table
         */
        DataObject decPatchesDO = null;
        try {
            long time = System.currentTimeMillis();
            if (patchList != null) {
                decPatchesDO = SyMUtil.getPersistence().constructDataObject();
                Set<Long> added = new HashSet<>();
                for (int i = 0; i < patchList.length; i++) {
                    Row decPatchesRow = new Row("DeclinedPatches");
                    if (patchList[i] != null && !added.contains(patchList[i])) {
                        decPatchesRow.set("PATCH_ID", patchList[i]);
                        decPatchesRow.set("CUSTOMER_ID", customerId);
                        decPatchesRow.set("UPDATED_TIME", time);
                        decPatchesRow.set("USER_ID", userId);
                        decPatchesRow.set("GROUP_RESOURCE_ID", customGroupId);
                        decPatchesRow.set("DESCRIPTION_ID", description_id);
                        decPatchesDO.addRow(decPatchesRow);
                        added.add(patchList[i]);
                    }
                }
                SyMUtil.getPersistence().add(decPatchesDO);
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED PATCHES", ee);
        }
    }

    /**
     * Marks patches as declined for the whole customer by inserting CustomerPatchStatus rows. The
     * existing unapproval call comes first and receives the raw array, nulls and duplicates
     * included, because filtering happens only in the loop below. No row is written when patchList
     * is null, and failures are logged and swallowed.
     */
    public void addToDeclinedPatchList(Long[] patchList, Long customerId, Long userId) {
        /*
         * Insert into declined patch list table
         */
        DataObject decPatchesDO = null;
        try {
            long time = System.currentTimeMillis();
            if (patchList != null) {
                //Unapproving the declined patch if it has been approved.
                ApprovePatchesUtil.getInstance().unApprovePatches(patchList, customerId);

                decPatchesDO = SyMUtil.getPersistence().constructDataObject();
                Set<Long> added = new HashSet<>();
                for (int i = 0; i < patchList.length; i++) {
                    Row decPatchesRow = new Row("CustomerPatchStatus");
                    if (patchList[i] != null && !added.contains(patchList[i])) {
                        decPatchesRow.set("PATCH_ID", patchList[i]);
                        decPatchesRow.set("CUSTOMER_ID", customerId);
                        decPatchesRow.set("STATUS", "Declined");
                        // STATUS_ID 212 is the value every CustomerPatchStatus read in this class
                        // filters on, so only rows written this way come back from
                        // getDeclinedPatchArray, getDeclinedPatchList, getToBeDeclinedPatchList
                        // and generateXMLforAllComputersGroup.
                        decPatchesRow.set("STATUS_ID", 212);
                        decPatchesRow.set("UPDATED_TIME", time);
                        decPatchesRow.set("USER_ID", userId);
                        decPatchesDO.addRow(decPatchesRow);
                        added.add(patchList[i]);
                    }
                }
                SyMUtil.getPersistence().add(decPatchesDO);
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED PATCH LIST", ee);
        }
    }

    /**
     * Returns the customer's patch ids whose CustomerPatchStatus has STATUS_ID 212. Returns null,
     * not an empty array, when there are none or the query fails, so callers must check for null.
     */
    public Long[] getDeclinedPatchArray(Long customerId) {
        List patchList = null;
        Long[] decpatches = null;
        ArrayList<Long> decpatchesLongList = null;
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria declinedPatchCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", customerIdCriteria.and(declinedPatchCriteria));
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("CustomerPatchStatus");
                patchList = new ArrayList();
                while (it.hasNext()) {
                    Row decPatchListRow = (Row) it.next();
                    Long patchId = (Long) decPatchListRow.get("PATCH_ID");
                    patchList.add(patchId);
                }
                // The raw list is copied element by element into a typed list only to produce a
                // Long[]; the order is the DataObject's row order.
                int size = patchList.size();
                decpatchesLongList = new ArrayList();
                for (int i = 0; i < size; i++) {
                    decpatchesLongList.add((Long) patchList.get(i));
                }
                decpatches = decpatchesLongList.toArray(new Long[] {});
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING ALL DECLINED PATCHES", e);
        }
        return decpatches;
    }

    /**
     * Narrows patchList to the ids already at STATUS_ID 212 for the customer. Returns null when
     * none match or on failure, so an empty result and an error look the same to the caller.
     */
    public List getDeclinedPatchListInGivenPatches(Long customerId, Long[] patchList) {
        List declinedPatchList = null;
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria declinedPatchCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
            Criteria patchIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList, QueryConstants.IN);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", customerIdCriteria.and(declinedPatchCriteria).and(patchIdCriteria));
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("CustomerPatchStatus");
                declinedPatchList = new ArrayList();
                while (it.hasNext()) {
                    Row decPatchListRow = (Row) it.next();
                    Long patchId = (Long) decPatchListRow.get("PATCH_ID");
                    declinedPatchList.add(patchId);
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCHES IN A GIVEN PATCH LIST", e);
        }
        return declinedPatchList;
    }

    /**
     * Same query as getDeclinedPatchArray, returned as a raw List; null when the customer has no
     * declined rows or the query fails.
     */
    public List getDeclinedPatchList(Long customerId) {
        List patchList = null;
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria declinedPatchCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", customerIdCriteria.and(declinedPatchCriteria));
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("CustomerPatchStatus");
                patchList = new ArrayList();
                while (it.hasNext()) {
                    Row decPatchListRow = (Row) it.next();
                    Long patchId = (Long) decPatchListRow.get("PATCH_ID");
                    patchList.add(patchId);
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCH LIST", e);
        }
        return patchList;
    }

    /**
     * Intersects patchIdList with the customer's STATUS_ID 212 patches. Unlike the neighbouring
     * getters it always returns a list, empty when nothing matches or on failure, so callers can
     * iterate it without a null check.
     */
    public ArrayList<Long> getAlreadyDeclinedLatestPatches(ArrayList<Long> patchIdList, Long customerId) {
        ArrayList<Long> patchList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchIdList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerPatchStatus", criteria);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("CustomerPatchStatus");
                while (it.hasNext()) {
                    Row newPatchRow = (Row) it.next();
                    Long patchId = (Long) newPatchRow.get("PATCH_ID");
                    patchList.add(patchId);
                }
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING ALREADY DECLINED LATEST PATCHES ", ee);
        }
        return patchList;
    }

    /**
     * Array form of getDeclinedFamilyForCG. An empty result becomes null here, so callers such as
     * getDeclinedNewPatches use the null check to skip family handling entirely.
     */
    public Integer[] getDeclinedFamilyListForCG(Long groupResourceId) {
        Integer[] decFamilies = null;
        try {
            ArrayList declinedFamilyList = getDeclinedFamilyForCG(groupResourceId);
            if (!declinedFamilyList.isEmpty()) {
                decFamilies = (Integer[]) declinedFamilyList.toArray(new Integer[] {});
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED FAMILY LIST FOR CUSTOM GROUP ", e);
        }
        return decFamilies;
    }

    /**
     * Lists FAMILY_ID values declined for one group. Only GROUP_RESOURCE_ID is matched, with no
     * customer filter, and the list is empty rather than null when none exist or the query fails.
     */
    public ArrayList getDeclinedFamilyForCG(Long groupResourceId) {
        ArrayList declinedFamilyList = new ArrayList();
        try {
            Criteria groupCrit = new Criteria(Column.getColumn("DCDeclinedFamily", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            DataObject declinedFamilyDO = SyMUtil.getPersistence().get("DCDeclinedFamily", groupCrit);
            if (!declinedFamilyDO.isEmpty()) {
                Iterator it = declinedFamilyDO.getRows("DCDeclinedFamily");
                while (it.hasNext()) {
                    Row declinedFamilyRow = (Row) it.next();
                    Integer familyId = (Integer) declinedFamilyRow.get("FAMILY_ID");
                    declinedFamilyList.add(familyId);
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED FAMILY FOR CUSTOM GROUP ", e);
        }
        return declinedFamilyList;
    }

    /**
     * Array form of getDeclinedAppsForCG, turning an empty list into null in the same way as
     * getDeclinedFamilyListForCG.
     */
    public Integer[] getDeclinedAppListForCG(Long groupResourceId) {
        Integer[] decapps = null;
        try {
            ArrayList declinedappList = getDeclinedAppsForCG(groupResourceId);
            if (!declinedappList.isEmpty()) {
                decapps = (Integer[]) declinedappList.toArray(new Integer[] {});
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED APPLICATION LIST FOR CUSTOM GROUP", e);
        }
        return decapps;
    }

    /**
     * Lists PRODUCT_ID values from DCDeclinedApplications for one group, matched on
     * GROUP_RESOURCE_ID alone; empty on no rows or on failure.
     */
    public ArrayList getDeclinedAppsForCG(Long groupResourceId) {
        ArrayList declinedProdList = new ArrayList();
        try {
            Criteria groupCrit = new Criteria(Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            DataObject declinedAppDO = SyMUtil.getPersistence().get("DCDeclinedApplications", groupCrit);
            if (!declinedAppDO.isEmpty()) {
                Iterator it = declinedAppDO.getRows("DCDeclinedApplications");
                while (it.hasNext()) {
                    Row declinedAppRow = (Row) it.next();
                    Integer productId = (Integer) declinedAppRow.get("PRODUCT_ID");
                    declinedProdList.add(productId);
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED APPLICATION FOR CUSTOM GROUP", e);
        }
        return declinedProdList;
    }

    /**
     * Lists PATCH_ID values from DeclinedPatches for one group; empty rather than null, which lets
     * removeDeclinedGroupDetails call size() on it directly.
     */
    public ArrayList getDeclinedPatchesForCG(Long groupResourceId) {
        ArrayList declinedPatchList = new ArrayList();
        try {
            Criteria groupCrit = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            DataObject declinedAppDO = SyMUtil.getPersistence().get("DeclinedPatches", groupCrit);
            if (!declinedAppDO.isEmpty()) {
                Iterator it = declinedAppDO.getRows("DeclinedPatches");
                while (it.hasNext()) {
                    Row declinedAppRow = (Row) it.next();
                    Long productId = (Long) declinedAppRow.get("PATCH_ID");
                    declinedPatchList.add(productId);
                }
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCHES FOR CUSTOM GROUP", e);
        }
        return declinedPatchList;
    }

    /**
     * Array form of getDeclinedPatchesForCG; null when the group has no declined patches, which
     * removeFromDeclinedPatchesList relies on to skip its NOT_IN exclusion.
     */
    public Long[] getDeclinedPatchListForCG(Long groupResourceId) {
        Long[] decPatches = null;
        try {
            ArrayList declinedPatchList = getDeclinedPatchesForCG(groupResourceId);
            if (!declinedPatchList.isEmpty()) {
                decPatches = (Long[]) declinedPatchList.toArray(new Long[] {});
            }
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCH LIST FOR CUSTOM GROUP", e);
        }
        return decPatches;
    }

    /**
     * Deletes this customer's DCDeclinedFamily rows for the given family ids, limited to one group
     * when customGroupId is non-null.
     */
    public void removeFromDeclinedFamily(Integer[] familyList, Long customerId, Long customGroupId) {
        splitRemoveProcess(familyList, customerId, customGroupId, "DCDeclinedFamily", "FAMILY_ID");
    }

    public void removeFromDeclinedApps(Integer[] appList, Long customerId, Long customGroupId) {
        splitRemoveProcess(appList, customerId, customGroupId, "DCDeclinedApplications", "PRODUCT_ID");
    }

    /**
     * Deletes rows of tableName whose columnName value is in appList, in IN-lists of at most 1500
     * ids, scoped to the customer and, when given, to one group. Each chunk is a separate delete,
     * so a failure midway leaves earlier chunks deleted and later ones untouched; the exception is
     * logged, not rethrown. A null appList fails at length before the try block and propagates.
     */
    private void splitRemoveProcess(Integer[] appList, Long customerId, Long customGroupId, String tableName, String columnName) {
        int size = appList.length;
        int splitLimit = 1500;
        int splitStart = 0;
        int splitEnd = splitLimit;
        // For 3200 ids, splitSize is 2: the loop deletes [0,1500) and [1500,3000), then the
        // trailing step covers [3000,3200). For fewer than 1500 ids the loop never runs and the
        // trailing step takes the whole array.
        int splitSize = (size / splitLimit);
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            for (int iterator = 0; iterator < splitSize; iterator++) {
                Integer[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
                Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN);
                criteria = criteria.and(customerIdCriteria);
                // With no group id, matching rows are deleted across every group of the customer,
                // not just one.
                if (customGroupId != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
                }
                DataAccess.delete(criteria);
                splitStart = splitEnd;
                // The end index is not advanced after the last full chunk because the trailing
                // step below resets it to the array length anyway.
                if (iterator < splitSize - 1) {
                    splitEnd = splitEnd + splitLimit;
                }
            }
            splitEnd = size;
            Integer[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN);
            criteria = criteria.and(customerIdCriteria);
            if (customGroupId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
            }
            DataAccess.delete(criteria);
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED DURING SPLIT REMOVE PROCESS", e);
        }
    }

    /**
     * Long-id version of the chunked delete, fixed to DeclinedPatches.PATCH_ID; chunking, group
     * scoping and error handling match the Integer overload.
     */
    private void splitRemoveProcess(Long[] appList, Long customerId, Long customGroupId) {
        int size = appList.length;
        int splitLimit = 1500;
        int splitStart = 0;
        int splitEnd = splitLimit;
        int splitSize = (size / splitLimit);
        try {
            Criteria customerIdCriteria = new Criteria(Column.getColumn("DeclinedPatches", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            for (int iterator = 0; iterator < splitSize; iterator++) {
                Long[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
                Criteria criteria = new Criteria(Column.getColumn("DeclinedPatches", "PATCH_ID"), splitPatchList, QueryConstants.IN);
                criteria = criteria.and(customerIdCriteria);
                if (customGroupId != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
                }
                DataAccess.delete(criteria);
                splitStart = splitEnd;
                if (iterator < splitSize - 1) {
                    splitEnd = splitEnd + splitLimit;
                }
            }
            splitEnd = size;
            Long[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
            Criteria criteria = new Criteria(Column.getColumn("DeclinedPatches", "PATCH_ID"), splitPatchList, QueryConstants.IN);
            criteria = criteria.and(customerIdCriteria);
            if (customGroupId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
            }
            DataAccess.delete(criteria);
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED DURING SPLIT REMOVE PROCESS", e);
        }
    }

    /**
     * Chunked delete of the customer's rows in tableName whose id is in appList, in every group
     * except groupId. The removePartiallyDeclined* methods pass the all-managed group here, so
     * that group's declines survive and only the per-group copies are removed. Failures are logged
     * and not rethrown.
     */
    private static void splitPartialRemoveProcess(Long[] appList, Long customerId, Long groupId, String tableName, String columnName) {
        int size = appList.length;
        int splitLimit = 1500;
        int splitStart = 0;
        int splitEnd = splitLimit;
        int splitSize = (size / splitLimit);
        try {
            for (int iterator = 0; iterator < splitSize; iterator++) {
                Long[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
                Criteria criteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // NOT_EQUAL on GROUP_RESOURCE_ID is what keeps groupId's own rows out of the
                // delete.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), groupId, QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN));
                DataAccess.delete(criteria);
                splitStart = splitEnd;
                if (iterator < splitSize - 1) {
                    splitEnd = splitEnd + splitLimit;
                }
            }
            splitEnd = size;
            Long[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), groupId, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN));
            DataAccess.delete(criteria);
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED DURING SPLIT PARTIAL REMOVE PROCESS", e);
        }
    }

    /**
     * Delegates to the Long splitRemoveProcess; a null customGroupId deletes the patches from
     * every group of the customer.
     */
    public void removeFromDeclinedPatches(Long[] patchList, Long customerId, Long customGroupId) {
        splitRemoveProcess(patchList, customerId, customGroupId);
    }

    /**
     * Deletes customer-wide STATUS_ID 212 rows for the given patches, in chunks of 1500 ids. Any
     * type other than the exact string "Patch" (null included) adds the exclusion below. A null
     * patchList fails before the try block and propagates.
     */
    public void removeFromDeclinedPatchesList(Long[] patchList, Long customerId, String type) {
        int size = patchList.length;
        int splitLimit = 1500;
        int splitStart = 0;
        int splitEnd = splitLimit;
        int splitSize = (size / splitLimit);
        try {
            for (int iterator = 0; iterator < splitSize; iterator++) {
                Long[] splitPatchList = Arrays.copyOfRange(patchList, splitStart, splitEnd);
                Criteria crt = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), splitPatchList, QueryConstants.IN);
                crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL));

                // For types other than Patch, keep patches that are still declined for the all computers group.
                if (!"Patch".equals(type)) {
                    // The all-managed group id and its declined patches are looked up again for
                    // every chunk; for the trailing chunk the same lookup is repeated below.
                    Long allComputerGroupId = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
                    Long[] prevDeclined = getDeclinedPatchListForCG(allComputerGroupId);
                    // A group with no declined patches gives null from getDeclinedPatchListForCG,
                    // and then no NOT_IN condition is added, so every listed patch is removed.
                    if (prevDeclined != null) {
                        crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), prevDeclined, QueryConstants.NOT_IN));
                    }
                }
                DataAccess.delete(crt);
                splitStart = splitEnd;
                if (iterator < splitSize - 1) {
                    splitEnd = splitEnd + splitLimit;
                }
            }
            splitEnd = size;
            Long[] splitPatchList = Arrays.copyOfRange(patchList, splitStart, splitEnd);
            Criteria crt = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), splitPatchList, QueryConstants.IN);
            crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL));
            // For types other than Patch, keep patches that are still declined for the all computers group.
            if (!"Patch".equals(type)) {
                Long allComputerGroupId = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
                Long[] prevDeclined = getDeclinedPatchListForCG(allComputerGroupId);
                if (prevDeclined != null) {
                    crt = crt.and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), prevDeclined, QueryConstants.NOT_IN));
                }
            }
            DataAccess.delete(crt);
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING FROM DECLINED PATCHES LIST ", e);
        }
    }

    /**
     * Works out which of newPatchList should become customer-wide declined because their family or
     * application is declined in the all-managed group. Patches already at STATUS_ID 212 are
     * dropped from each part. Returns null when neither families nor applications are declined for
     * that group, or when the application part yields nothing and no family is declined.
     */
    public Long[] getDeclinedNewPatches(Long customerId, ArrayList newPatchList) {
        String sourceMethod = "getDeclinedNewPatches";
        Long[] decNewPatches = null;
        try {
            Long allComputerGroupId = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
            Integer[] declinedFamily = getDeclinedFamilyListForCG(allComputerGroupId);
            Integer[] declinedApp = getDeclinedAppListForCG(allComputerGroupId);
            List overallApplicableExcludedPatchList = new ArrayList<>();
            if (declinedFamily != null) {
                ArrayList decPatchForFamilyList = new ArrayList<>();
                // The provider returns PatchApplicableDetails rows, and a patch can appear in
                // several of them, hence the contains check before adding.
                DataObject newPatchesDO = PatchDeclineDataProvider.getInstance().filterPatchesMappedToDeclinedFamilies(declinedFamily, newPatchList);
                Iterator itr = newPatchesDO.getRows("PatchApplicableDetails");
                while (itr.hasNext()) {
                    Row newPatchRow = (Row) itr.next();
                    Long patchId = (Long) newPatchRow.get("PATCHID");
                    if (!decPatchForFamilyList.contains(patchId)) {
                        decPatchForFamilyList.add(patchId);
                    }
                }
                // Patches already declined for the customer are removed; since patchId is typed
                // Object, remove(Object) is called and the value, not an index, is removed.
                ArrayList indvPatchList = getAlreadyDeclinedLatestPatches(decPatchForFamilyList, customerId);
                for (Object patchId : indvPatchList) {
                    if (decPatchForFamilyList.contains(patchId)) {
                        decPatchForFamilyList.remove(patchId);
                    }
                }
                overallApplicableExcludedPatchList = decPatchForFamilyList;

                // When families are declined but none of the new patches match, this yields an
                // empty array rather than null.
                decNewPatches = (Long[]) overallApplicableExcludedPatchList.toArray(new Long[] {});
            }
            if (declinedApp != null) {
                ArrayList decPatchForAppList = new ArrayList<>();
                // The application part repeats the family filtering, then getApplicablePatches
                // narrows the survivors further before they are appended.
                DataObject newPatchesDO = PatchDeclineDataProvider.getInstance().filterPatchesMappedToDeclinedApp(declinedApp, newPatchList);
                Iterator itr = newPatchesDO.getRows("PatchApplicableDetails");
                while (itr.hasNext()) {
                    Row newPatchRow = (Row) itr.next();
                    Long patchId = (Long) newPatchRow.get("PATCHID");
                    if (!decPatchForAppList.contains(patchId)) {
                        decPatchForAppList.add(patchId);
                    }
                }
                ArrayList indvPatchList = getAlreadyDeclinedLatestPatches(decPatchForAppList, customerId);
                for (Object patchId : indvPatchList) {
                    if (decPatchForAppList.contains(patchId)) {
                        decPatchForAppList.remove(patchId);
                    }
                }
                if (decPatchForAppList.size() > 0) {
                    // The result is appended to the same list that holds the family patches, so
                    // the final array lists family patches first, then application patches.
                    overallApplicableExcludedPatchList.addAll(PatchDeclineDataProvider.getInstance().getApplicablePatches(declinedApp, decPatchForAppList));
                    if (overallApplicableExcludedPatchList != null && overallApplicableExcludedPatchList.size() > 0) {
                        decNewPatches = (Long[]) overallApplicableExcludedPatchList.toArray(new Long[] {});
                    }
                }
            }
        } catch (Exception ee) {
            // Only the exception's string form is logged; whatever decNewPatches held before the
            // failure is still returned.
            PM_LOGGER.severe("Error while getDeclinedNewPatches " + ee);
        }
        return decNewPatches;
    }

    /**
     * Declines the newly arrived patches that fall under declined families or applications,
     * attributing the change to the user id found for "DC-SYSTEM-USER". No XML is regenerated
     * here.
     */
    public void addToDeclinedPatch(Long custId, ArrayList newPatchIdList) {
        PatchDeclineHandler patchHandler = new PatchDeclineHandler();
        try {
            Long[] decNewPatches = patchHandler.getDeclinedNewPatches(custId, newPatchIdList);
            // A non-null but empty array still reaches addToDeclinedPatchList, which then stores
            // nothing.
            if (decNewPatches != null) {
                patchHandler.addToDeclinedPatchList(decNewPatches, custId, DMUserHandler.getUserID("DC-SYSTEM-USER"));
                actionLogger.log(Level.INFO, decNewPatches.length + " patches got declined and declined patch list is ::" + Arrays.asList(decNewPatches) + " for customer ::" + custId + " as applications got declined");
            }
        } catch (Exception e) {
            PM_LOGGER.severe("Error while decline the patches " + e);
        }
    }

    /**
     * Same as the two-argument form with customer metadata regenerated immediately.
     */
    public void generateDeclinedPatchesXML(Long customerId) {
        generateDeclinedPatchesXML(customerId, Boolean.TRUE);
    }

    /**
     * Exports this customer's DeclinedPatches rows, joined to their CustomGroup, to
     * declined-patches.xml, then registers "declined-patches" in the customer meta. Callers
     * updating several files pass false and regenerate the customer metadata once themselves, as
     * removeDeclinedGroupDetails does.
     */
    public void generateDeclinedPatchesXML(Long customerId, boolean isCustomerMetaRegenerate) {
        try {
            String directory = "client-data" + File.separator + customerId + File.separator + PATCH_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + DECLINED_PATCH_XML_NAME;
            final Persistence persistence = (Persistence) SyMUtil.getPersistence();

            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CustomGroup"));
            // The inner join drops any DeclinedPatches row whose group has no CustomGroup row, so
            // such rows never reach the XML.
            final Join join = new Join("CustomGroup", "DeclinedPatches",
                new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            final Column cgResIdCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
            final Column cgCategoryCol = Column.getColumn("CustomGroup", "GROUP_CATEGORY");
            final Column patchIdCol = Column.getColumn("DeclinedPatches", "PATCH_ID");
            final Column custCol = Column.getColumn("DeclinedPatches", "CUSTOMER_ID");
            final Column groupResIdCol = Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID");
            selectQuery.addSelectColumn(cgResIdCol);
            selectQuery.addSelectColumn(cgCategoryCol);
            selectQuery.addSelectColumn(patchIdCol);
            selectQuery.addSelectColumn(custCol);
            selectQuery.addSelectColumn(groupResIdCol);
            final Column criteriaColumn = Column.getColumn("DeclinedPatches", "CUSTOMER_ID");
            final Criteria criteria = new Criteria(criteriaColumn, customerId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            final DataObject declinePatchDO = persistence.get(selectQuery);
            actionLogger.log(Level.INFO, "generate Decline XML");
            // The file is written even when the query finds no rows, so a customer with no
            // remaining declines gets a file from the empty DataObject.
            generateDeclineXML(declinePatchDO, metaDataXMLFile, customerId, "declined-patch");
            actionLogger.log(Level.INFO, "generateMetaDataXMLs");
            // generateDeclineXML swallows its own errors, so the meta entry is registered even if
            // the file could not be written.
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("declined-patches", customerId.longValue());
            if (isCustomerMetaRegenerate) {
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
            }
        } catch (Exception ex) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GENERATING DECLINED PATCHES XML ", ex);
        }
    }

    public void generateDeclinedApplicationesXML(Long customerId) {
        generateDeclinedApplicationesXML(customerId, Boolean.TRUE);
    }

    /**
     * Application counterpart of generateDeclinedPatchesXML: same join and flow over
     * DCDeclinedApplications, writing declined-applications.xml and registering
     * "declined-applications".
     */
    public void generateDeclinedApplicationesXML(Long customerId, boolean isCustomerMetaRegenerate) {
        try {
            String directory = "client-data" + File.separator + customerId + File.separator + PATCH_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + DECLINED_APP_XML_NAME;
            final Persistence persistence = (Persistence) SyMUtil.getPersistence();

            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CustomGroup"));
            final Join join = new Join("CustomGroup", "DCDeclinedApplications",
                new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            final Column cgResIdCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
            final Column cgCategoryCol = Column.getColumn("CustomGroup", "GROUP_CATEGORY");
            final Column prIdCol = Column.getColumn("DCDeclinedApplications", "PRODUCT_ID");
            final Column custCol = Column.getColumn("DCDeclinedApplications", "CUSTOMER_ID");
            final Column groupResIdCol = Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID");            
            selectQuery.addSelectColumn(cgResIdCol);
            selectQuery.addSelectColumn(cgCategoryCol);
            selectQuery.addSelectColumn(prIdCol);
            selectQuery.addSelectColumn(custCol);
            selectQuery.addSelectColumn(groupResIdCol);
            final Column criteriaColumn = Column.getColumn("DCDeclinedApplications", "CUSTOMER_ID");
            final Criteria criteria = new Criteria(criteriaColumn, customerId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            final DataObject declineAppDO = persistence.get(selectQuery);
            generateDeclineXML(declineAppDO, metaDataXMLFile, customerId, "declined-applcation");
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("declined-applications", customerId.longValue());
            if (isCustomerMetaRegenerate) {
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
            }
        } catch (Exception ex) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GENERATING DECLINED APPLICATIONS XML ", ex);
        }
    }

    public void generateDeclinedFamilyXML(Long customerId) {
        generateDeclinedFamilyXML(customerId, Boolean.TRUE);
    }

    /**
     * Family counterpart of generateDeclinedPatchesXML over DCDeclinedFamily, writing
     * declined-family.xml and registering "declined-family".
     */
    public void generateDeclinedFamilyXML(Long customerId, boolean isCustomerMetaRegenerate) {
        try {
            String directory = "client-data" + File.separator + customerId + File.separator + PATCH_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + DECLINED_FAMILY_XML_NAME;
            final Persistence persistence = (Persistence) SyMUtil.getPersistence();

            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CustomGroup"));
            final Join join = new Join("CustomGroup", "DCDeclinedFamily",
                new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            final Column cgResIdCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
            final Column cgCategoryCol = Column.getColumn("CustomGroup", "GROUP_CATEGORY");
            final Column fyIdCol = Column.getColumn("DCDeclinedFamily", "FAMILY_ID");
            final Column custCol = Column.getColumn("DCDeclinedFamily", "CUSTOMER_ID");
            final Column groupResIdCol = Column.getColumn("DCDeclinedFamily", "GROUP_RESOURCE_ID");            
            selectQuery.addSelectColumn(cgResIdCol);
            selectQuery.addSelectColumn(cgCategoryCol);
            selectQuery.addSelectColumn(fyIdCol);
            selectQuery.addSelectColumn(custCol);
            selectQuery.addSelectColumn(groupResIdCol);
            final Column criteriaColumn = Column.getColumn("DCDeclinedFamily", "CUSTOMER_ID");
            final Criteria criteria = new Criteria(criteriaColumn, customerId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            final DataObject declineFamilyDO = persistence.get(selectQuery);
            generateDeclineXML(declineFamilyDO, metaDataXMLFile, customerId, "declined-family");
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("declined-family", customerId.longValue());
            if (isCustomerMetaRegenerate) {
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
            }
        } catch (Exception ex) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GENERATING DECLINED FAMILY XML ", ex);
        }
    }

    /**
     * Writes a DataObject as XML with the given root element, creating the customer's
     * declined-patches folder first if it is missing. xmlFilePath is relative to the client data
     * parent directory. Failures are logged as warnings and not rethrown, and the stream is closed
     * in the finally block whether or not the transform succeeded.
     */
    private void generateDeclineXML(DataObject templateDetailsDO, String xmlFilePath, Long customerID, String root) {
        OutputStream os = null;
        try {
            String serverXMLPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + xmlFilePath;
            String serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + PATCH_FOLDER_NAME;
            boolean exists = ApiFactoryProvider.getFileAccessAPI().isFileExists(serverXMLDir);
            // A failed directory creation is not treated as an error; the following writeFile call
            // is still attempted and would fail into the catch block.
            if (!exists) {
                boolean success = ApiFactoryProvider.getFileAccessAPI().createDirectory(serverXMLDir);
                if (success) {
                    PM_LOGGER.log(Level.INFO, "{0} directory created", serverXMLDir.replace("\\", "\\\\"));
                }
            }
            os = ApiFactoryProvider.getFileAccessAPI().writeFile(serverXMLPath);
            Do2XmlConverter.transform(templateDetailsDO, os, root, true);
        } catch (Exception exp) {
            actionLogger.log(Level.WARNING, "Exception creating xml file under webapps...", exp);
        } finally {
            if (os != null) {
                try {
                    // A failure while closing is ignored so it cannot mask the outcome of the
                    // write.
                    os.close();
                } catch (Exception exp) {
                }
            }
        }
    }

    private void updateMetaData(String mode, Long customerID) {
        String sourceMethod = "updateMetaData";
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria crit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
        query.setCriteria(crit);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                String domain = (String) ds.getValue(1);
                DCMetaDataUtil.getInstance().addOrUpdateMetaData(mode, customerID.longValue(), domain);
            }
            ds.close();
        } catch (Exception ex) {
            actionLogger.log(Level.WARNING, "Exception while setting meta data params", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                DCMetaDataUtil.getInstance().generateMetaData(customerID, true, new String[] { mode }, "PATCH");
            } catch (Exception ex) {
                PM_LOGGER.log(Level.SEVERE, "EXCEPTION WHILE CLOSING CONNECTION", ex);
            }
        }
    }

    /**
     * Upserts the DeclinedPatchGroups row for one group. An existing row keeps its description
     * when description is null; a new row gets "--" instead. Errors are logged and swallowed.
     */
    public void addOrUpDateDeclinedPatchGroup(Long customGroupId, Long userId, String description) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            Persistence persistence = ((Persistence) SyMUtil.getPersistence());
            long currentTime = System.currentTimeMillis();
            DataObject dataObject = persistence.get("DeclinedPatchGroups", criteria);
            if(!dataObject.isEmpty()) {
            	// getRow takes the first matching row; only that row is updated when several
            	// exist.
            	Row declinePatchGroupRow = dataObject.getRow("DeclinedPatchGroups");
                declinePatchGroupRow.set("LAST_MODIFIED_BY", userId);
                declinePatchGroupRow.set("UPDATED_TIME", currentTime);
                if(description != null){
                	declinePatchGroupRow.set("DESCRIPTION", description);
                }
                dataObject.updateRow(declinePatchGroupRow);
                persistence.update(dataObject);
            }
            else {
            	// The insert path goes through SyMUtil's persistence instead of the Persistence
            	// reference above, which is only used for the read and the update.
            	dataObject = SyMUtil.getPersistence().constructDataObject();
            	Row declinePatchGroupRow = new Row("DeclinedPatchGroups");
                declinePatchGroupRow.set("GROUP_RESOURCE_ID", customGroupId);
                declinePatchGroupRow.set("LAST_MODIFIED_BY", userId);
                declinePatchGroupRow.set("UPDATED_TIME", currentTime);
                if(description == null){
                	description = "--";
                }
                declinePatchGroupRow.set("DESCRIPTION", description);
                dataObject.addRow(declinePatchGroupRow);
                SyMUtil.getPersistence().add(dataObject);
            	
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING OR UPDATING A DECLINE PATCH GROUP ", ee);
        }
    }

    /**
     * Builds display details for a declined group: name, category, formatted modified time, first
     * name of the last modifier, and description. Returns an empty table when the group is not
     * declined, belongs to another customer, or the query fails.
     */
    public Hashtable getDeclinedGroupDetails(Long groupResourceId) {
        Hashtable groupDetails = new Hashtable();
        try {
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID().longValue();
            Persistence persistence = ((Persistence) SyMUtil.getPersistence());
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DeclinedPatchGroups"));

            Join customGroupJoin = new Join("DeclinedPatchGroups", "CustomGroup",
                    new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(customGroupJoin);

            Criteria resIdJoinCri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria customerIdCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            // The customer filter sits inside the Resource join, so a group of another customer
            // yields no row instead of a row with blank resource columns.
            Join resourceJoin = new Join("CustomGroup", "Resource", resIdJoinCri.and(customerIdCri), Join.INNER_JOIN);
            selectQuery.addJoin(resourceJoin);

            // An inner join on LAST_MODIFIED_BY means a group whose modifying user has no AaaUser
            // row is reported as if it did not exist.
            Join userJoin = new Join("DeclinedPatchGroups", "AaaUser", new String[] { "LAST_MODIFIED_BY" }, new String[] { "USER_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(userJoin);

            Criteria criteria = new Criteria(Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            List<Integer> groupCategories = new ArrayList();
            groupCategories.addAll(Arrays.asList(new Integer[] { 1, 5, 2, 10 }));
            Column declinedGroupCols = Column.getColumn("DeclinedPatchGroups", "*");

            if(selectQuery.getCriteria() != null) {
            	selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
            }
            else {
            	selectQuery.setCriteria(criteria);
            }
            selectQuery.addSelectColumn(declinedGroupCols);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));

            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));

            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            DataObject groupDO = persistence.get(selectQuery);

            if (!groupDO.isEmpty()) {
                // Only the first row of each table is read; multiple DeclinedPatchGroups rows for
                // one group would not be merged.
                Row declinedGroupRow = groupDO.getFirstRow("DeclinedPatchGroups");
                Row customGroupRow = groupDO.getFirstRow("CustomGroup");
                Row resRow = groupDO.getFirstRow("Resource");
                Row userRow = groupDO.getFirstRow("AaaUser");

                // Hashtable rejects null values, so a null NAME, FIRST_NAME or DESCRIPTION throws
                // inside the try; the error is logged and the keys set so far are returned.
                groupDetails.put("groupName", (String) resRow.get("NAME"));
                int groupCategoryId = (Integer) customGroupRow.get("GROUP_CATEGORY");
                groupDetails.put("groupCategoryId", groupCategoryId);

                Long modifiedTime = (Long) declinedGroupRow.get("UPDATED_TIME");
                groupDetails.put("modifiedTime", Utils.getEventTime(modifiedTime));
                groupDetails.put("modifiedBy", (String) userRow.get("FIRST_NAME"));
                groupDetails.put("description", (String) declinedGroupRow.get("DESCRIPTION"));
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED GROUP DETAILS ", ee);
        }
        return groupDetails;
    }

    /**
     * Removes the group's DeclinedPatchGroups row. Like the three removals after it, it matches
     * only GROUP_RESOURCE_ID, with no customer filter, and lets the exception propagate to the
     * caller.
     */
    public static void removeDeclinedGroup(Long groupResourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
        DataAccess.delete(crit);
    }

    /**
     * Deletes every DeclinedPatches row for the group without touching DCDeclinedDescriptions;
     * removeDeclinedGroupDetails cleans up descriptions separately.
     */
    public static void removeDeclinedPatchesForCG(Long groupResourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
        DataAccess.delete(crit);
    }

    public static void removeDeclinedApplicationsForCG(Long groupResourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
        DataAccess.delete(crit);
    }

    public static void removeDeclinedFamilyForCG(Long groupResourceId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DCDeclinedFamily", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
        DataAccess.delete(crit);
    }

    /**
     * Removes per-group patch declines that duplicate the all-managed group's. Description ids are
     * gathered before the delete, and cleanup runs after it, because cleanup only removes
     * descriptions no row refers to any more. The lookup matches PATCH_ID alone across all
     * customers and groups, so it may collect ids still in use, and cleanup keeps those.
     */
    public static void removePartiallyDeclinedPatches(Long customerId, Long allComputerGroupId, Long[] patches) {
    	HashSet deleteDesId = new PatchDeclineHandler().getDescIdsForDeclinedpatches("DeclinedPatches", "PATCH_ID", patches);
        splitPartialRemoveProcess(patches, customerId, allComputerGroupId, "DeclinedPatches", "PATCH_ID");
        new PatchDeclineHandler().deleteDecsIdsinDCDeclinedDescriptions(deleteDesId);
    }

    /**
     * Application version of removePartiallyDeclinedPatches. The ids are widened to Long only for
     * the description lookup, while the original Integer array goes to the Integer overload of the
     * chunked delete. A null element throws inside the try and nothing is deleted.
     */
    public static void removePartiallyDeclinedApplications(Long customerId, Long allComputerGroupId, Integer[] apps) {
        try {
            Long[] decAppLongArray = null;
            ArrayList<Long> decAppLongArrayList = new ArrayList<>();
            for (int i = 0; i < apps.length; i++) {
                decAppLongArrayList.add(Long.valueOf(apps[i].intValue()));
            }
            decAppLongArray = decAppLongArrayList.toArray(new Long[] {});
            HashSet deleteDesId = new PatchDeclineHandler().getDescIdsForDeclinedpatches("DCDeclinedApplications", "PRODUCT_ID", decAppLongArray);
            splitPartialRemoveProcess(apps, customerId, allComputerGroupId, "DCDeclinedApplications", "PRODUCT_ID");
            new PatchDeclineHandler().deleteDecsIdsinDCDeclinedDescriptions(deleteDesId);
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING PARTIALLY DECLINED APPLICATIONS ", ee);
        }
    }

    /**
     * Family version; the stream unboxes each Integer into a long and boxes it back as Long for
     * the description lookup.
     */
    public static void removePartiallyDeclinedFamily(Long customerId, Long allComputerGroupId, Integer[] families) {
        try {
            Long[] decFamLongArray = Arrays.stream(families).mapToLong(i -> i).boxed().toArray(Long[]::new);
            HashSet deleteDesId = new PatchDeclineHandler().getDescIdsForDeclinedpatches("DCDeclinedFamily", "FAMILY_ID", decFamLongArray);
            splitPartialRemoveProcess(families, customerId, allComputerGroupId, "DCDeclinedFamily", "FAMILY_ID");
            new PatchDeclineHandler().deleteDecsIdsinDCDeclinedDescriptions(deleteDesId);
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING PARTIALLY DECLINED FAMILY ", ee);
        }
    }

    /**
     * Integer-id copy of the partial delete: same 1500-id chunks, same NOT_EQUAL exclusion of
     * groupId, and errors logged rather than rethrown.
     */
    private static void splitPartialRemoveProcess(Integer[] appList, Long customerId, Long groupId, String tableName, String columnName) {
        int size = appList.length;
        int splitLimit = 1500;
        int splitStart = 0;
        int splitEnd = splitLimit;
        int splitSize = (size / splitLimit);
        try {
            for (int iterator = 0; iterator < splitSize; iterator++) {
                Integer[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
                Criteria crit = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), groupId, QueryConstants.NOT_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN));
                DataAccess.delete(crit);
                splitStart = splitEnd;
                if (iterator < splitSize - 1) {
                    splitEnd = splitEnd + splitLimit;
                }
            }
            splitEnd = size;
            Integer[] splitPatchList = Arrays.copyOfRange(appList, splitStart, splitEnd);
            Criteria crit = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "GROUP_RESOURCE_ID"), groupId, QueryConstants.NOT_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), splitPatchList, QueryConstants.IN));
            DataAccess.delete(crit);
        } catch (Exception e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED DURING SPLIT PARTIAL REMOVE PROCESS ", e);
        }
    }

    /**
     * Static form of getDeclinedPatchesForCG: PATCH_ID values for the group, empty on no rows or
     * failure.
     */
    public static ArrayList getDeclinedPatchesList(Long customGroupID) {
        ArrayList patchesList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
            Persistence persistence = (Persistence) SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("DeclinedPatches", criteria);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("DeclinedPatches");
                while (it.hasNext()) {
                    Row declinePatchRow = (Row) it.next();
                    Long patchidID = (Long) declinePatchRow.get("PATCH_ID");
                    patchesList.add(patchidID);
                }
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING DECLINED PATCHES LIST ", ee);
        }
        return patchesList;
    }

    /**
     * True only when a DeclinedPatchGroups row exists for the group; a failed query is logged and
     * reported as false.
     */
    public static boolean isCustomGroupDeclined(Long groupResourceId) {
        boolean isGroupDeclined = Boolean.FALSE;
        try{
        	DataObject dataObject = SyMUtil.getPersistence().get("DeclinedPatchGroups", new Criteria(Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL));
        	if (!dataObject.isEmpty()) {
        		isGroupDeclined = Boolean.TRUE;
        	}
        }
        catch(Exception e){
        	PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE CHECKING IF CUSTOM GROUP IS DECLINED ", e);
        }
        return isGroupDeclined;
    }

    /**
     * Lifts every decline held by one group. The row deletions and description cleanup run in one
     * user transaction. After commit, the affected XML files are regenerated, and for categories
     * other than 2 the group's formerly declined patches are put back into the affected status
     * tables and patch summary reports are refreshed.
     */
    public void removeDeclinedGroupDetails(Long groupResourceId, Long customerId, int groupCategory, String owner) {
        try {
            SyMUtil.getUserTransaction().begin();
            removeDeclinedGroup(groupResourceId);
            // The group's patches, apps and families are read before their rows are deleted; these
            // lists drive both the description cleanup and everything done after commit.
            ArrayList decPatches = getDeclinedPatchesForCG(groupResourceId);
            ArrayList decApps = getDeclinedAppsForCG(groupResourceId);
            ArrayList decFamilies = getDeclinedFamilyForCG(groupResourceId);
            // Description ids are collected from all three tables before deletion and merged into
            // one set.
            HashSet deleteDesId = getDescIdsForDeclinedpatches("DeclinedPatches", "PATCH_ID", (Long[]) decPatches.toArray(new Long[] {}));
            
            Integer[] decFamiliesId = (Integer[]) decFamilies.toArray(new Integer[] {});
            Long[] decFamLongArray = Arrays.stream(decFamiliesId).map(Long::valueOf).toArray(Long[]::new);
            deleteDesId.addAll(getDescIdsForDeclinedpatches("DCDeclinedFamily", "FAMILY_ID", decFamLongArray));
            
            Integer[] decAppiliesId = (Integer[]) decApps.toArray(new Integer[] {});
            Long[] decAppLongArray = Arrays.stream(decAppiliesId).map(Long::valueOf).toArray(Long[]::new);
            
            deleteDesId.addAll(getDescIdsForDeclinedpatches("DCDeclinedApplications", "PRODUCT_ID", decAppLongArray));
            removeDeclinedPatchesForCG(groupResourceId);
            removeDeclinedApplicationsForCG(groupResourceId);
            removeDeclinedFamilyForCG(groupResourceId);
            // Runs after the three deletes, so descriptions used only by this group no longer have
            // referencing rows and are removed.
            deleteDecsIdsinDCDeclinedDescriptions(deleteDesId);
            SyMUtil.getUserTransaction().commit();
            // Each file is regenerated with meta regeneration off, and the single
            // generateCustomerMetaData call below runs once if any of the three lists was
            // non-empty.
            if (decFamilies.size() > 0) {
                generateDeclinedFamilyXML(customerId, false);
            }
            if (decApps.size() > 0) {
                generateDeclinedApplicationesXML(customerId, false);
            }
            if (decPatches.size() > 0) {
                generateDeclinedPatchesXML(customerId, false);
            }
            if (!decFamilies.isEmpty() || !decApps.isEmpty() || !decPatches.isEmpty()) {
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
            }
            if (groupCategory != 2) {
                List overallIncludedPatchList = new ArrayList();
                if (decFamilies.size() > 0) {
                    Integer[] includedFamiliesArray = (Integer[]) decFamilies.toArray(new Integer[] {});
                    // Family and application declines are expanded into concrete patch ids by the
                    // provider, then the group's own declined patches are appended, giving the
                    // full set whose decline is being lifted.
                    overallIncludedPatchList = PatchDeclineDataProvider.getInstance().getFamilyPatchesToDecline(includedFamiliesArray, null);
                }
                if (decApps.size() > 0) {
                    Integer[] includedAppsArray = (Integer[]) decApps.toArray(new Integer[] {});
                    overallIncludedPatchList.addAll(PatchDeclineDataProvider.getInstance().getProductPatchesToDecline(includedAppsArray, null));
                }
                if (decPatches.size() > 0) {
                    overallIncludedPatchList.addAll(decPatches);
                }
                if (overallIncludedPatchList.size() > 0) {
                    Long[] decPatchList = (Long[]) overallIncludedPatchList.toArray(new Long[] {});

                    // For category 10 the customer-wide STATUS_ID 212 rows are also removed, in
                    // slices of 1000. For 2500 ids: [0,1000) and [1000,2000) in the loop, then
                    // [2000,2500). Each slice is chunked again at 1500 inside
                    // removeFromDeclinedPatchesList.
                    if (groupCategory == 10) {
                        try {
                            int size = decPatchList.length;
                            int splitTurns = (size / 1000);
                            int start = 0;
                            int end = 1000;
                            for (int i = 0; i < splitTurns; i++) {
                                Long[] splitPatchList = Arrays.copyOfRange(decPatchList, start, end);
                                // Passing "Patch" skips the all-managed-group exclusion, so every
                                // listed patch loses its customer-wide declined status.
                                removeFromDeclinedPatchesList(splitPatchList, customerId, "Patch");

                                start = end;
                                end = end + 1000;
                            }
                            end = size;
                            Long[] splitPatchList = Arrays.copyOfRange(decPatchList, start, end);
                            removeFromDeclinedPatchesList(splitPatchList, customerId, "Patch");
                            // The customer-declined XML is rebuilt only when at least one patch
                            // was processed.
                            if (size > 0) {
                                generateXMLforAllComputersGroup(customerId);
                            }
                        } catch (Exception e) {
                            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING FROM DECLINED PATCHES LIST", e);
                        }
                    }

                    // The CPS XML is regenerated only when the customer's PATCH_APPROVAL general
                    // setting is on.
                    boolean isManualPatchApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                    if (isManualPatchApprovalEnabled) {
                        PatchUtil.getInstance().generateCpsXml(customerId);
                    }
                    ArrayList cloneddecaffectedPatches = new ArrayList();
                    ArrayList decaffectedResources = new ArrayList();

                    /* Once patch is removed from decline list, get decline affected patches
                    and send them to report generation
                     */
                    JSONArray js = null;
                    // The true flag makes the inclusion drop patches still declined in a parent
                    // group, so lifting this group's decline does not undo a parent's.
                    JSONObject patchAndResJson = includeDeclinedPatchInAffectedPatchStatus(overallIncludedPatchList, customerId, groupResourceId, groupCategory, true);
                    if (patchAndResJson.has("cloneddecaffectedPatches")) {
                        js = (JSONArray) patchAndResJson.get("cloneddecaffectedPatches");
                        cloneddecaffectedPatches = getListFromJsonArray(js);
                    }
                    if (patchAndResJson.has("decaffectedResources")) {
                        js = (JSONArray) patchAndResJson.get("decaffectedResources");
                        decaffectedResources = getListFromJsonArray(js);
                    }

                    // A report update runs only when some resource was affected; the patch and
                    // resource lists come from the JSON that the inclusion step built before it
                    // consumed its working lists.
                    if (decaffectedResources.size() > 0) {
                        Properties prop = new Properties();
                        prop.put("userName", owner);
                        prop.put("customerId", customerId);
                        prop.put("IS_PATCH_SUMMARY", "true");
                        prop.put("PATCH_LIST", cloneddecaffectedPatches);
                        prop.put("RESOURCE_LIST", decaffectedResources);
                        reportlogger.log(Level.INFO, "Generating patch summary after removing already declined patches");
                        PatchReportHandler reportHandler = new PatchReportHandler();
                        reportHandler.updatePatchStatus(prop);
                    }
                }

            }

        } catch (Exception ee) {
            // Any exception, including one raised after commit, reaches this rollback attempt; a
            // rollback failure is logged separately from the original error.
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception rollbackEx) {
            	actionLogger.log(Level.WARNING, "Caught exception while rollback Remove Declined GRoup: ", rollbackEx);
            }
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE REMOVING DECLINED GROUP DETAILS", ee);
        }
    }

    /**
     * Applies declines to per-resource status: finds the affected patches for the customer, or
     * only within the group when groupCategory is not 10, then runs numbered SQL templates in
     * batches of 250 patch ids. Returns JSON with the full patch and resource lists under
     * "clonedaffectedPatches" and "affectedResources"; the JSON is empty when no patch is affected
     * or on failure.
     */
    public JSONObject declinePatchFromAffectedPatchStatus(List overallExcludedPatchList, Long customerId, Long customGroupId, Integer groupCategory) {
        JSONObject patchAndResJson = new JSONObject();
        try {
            ArrayList affectedPatchesToDecline;
            if (groupCategory == 10) {
                affectedPatchesToDecline = PatchUtil.getInstance().getAffectedPatches(overallExcludedPatchList, new Long[] { customerId }, null);
            } else {
                affectedPatchesToDecline = PatchUtil.getInstance().getAffectedPatches(overallExcludedPatchList, new Long[] { customerId }, null, customGroupId);
            }
            if (affectedPatchesToDecline.size() > 0) {

                // The JSON array is built before the loop below drains affectedPatchesToDecline
                // with remove(0), so the returned list is complete.
                patchAndResJson.put("clonedaffectedPatches", new JSONArray(affectedPatchesToDecline));

                ArrayList affectedResources;
                if (groupCategory == 10) {
                    affectedResources = PatchUtil.getInstance().getAffectedResources(affectedPatchesToDecline, customerId);
                } else {
                    affectedResources = PatchUtil.getInstance().getAffectedResources(affectedPatchesToDecline, customerId, customGroupId);
                }
                patchAndResJson.put("affectedResources", new JSONArray(affectedResources));
                // Takes up to 250 ids from the head of the list per pass. For 600 patches the
                // passes hold 250, 250 and 100 ids, and the do-while ends once the list is empty.
                do {
                    int size = affectedPatchesToDecline.size();
                    if (size > 250) {
                        size = 250;
                    }
                    Long[] patches = null;
                    ArrayList<Long> patchesList = new ArrayList<>();
                    Long patchID = null;
                    StringBuilder patchStrBuilder = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        patchID = (Long) affectedPatchesToDecline.get(0);
                        affectedPatchesToDecline.remove(0);
                        patchesList.add(patchID);
                        patchStrBuilder.append(patchID.toString());
                        if (i != size - 1) {
                            patchStrBuilder.append(",");
                        }
                    }
                    patches = patchesList.toArray(new Long[] {});

                    String patchStr = patchStrBuilder.toString();

                    RelationalAPI relapi = RelationalAPI.getInstance();
                    Properties variableProps = new Properties();
                    variableProps.setProperty("%PATCH_LIST%", patchStr);
                    variableProps.setProperty("%CUSTOMER_ID%", String.valueOf(customerId));
                    // For category 10 the templates take only the patch list and customer id; the
                    // statement in insertSQL always runs before the one in deleteSQL.
                    if (groupCategory == 10) {
                        String insertSQL = SQLProvider.getInstance().getSQLString(6004, variableProps);
                        relapi.execute(insertSQL);
                        String deleteSQL = SQLProvider.getInstance().getSQLString(6001, variableProps);
                        relapi.execute(deleteSQL);
                    } else {
                        // The resource list is cloned afresh for every patch batch, so each patch
                        // batch meets each resource batch: 600 patches and 300 resources give 3 x
                        // 2 = 6 insert/delete pairs.
                        ArrayList resourceList = (ArrayList) affectedResources.clone();
                        do {
                            int resSize = resourceList.size();
                            actionLogger.log(Level.INFO, "The CG resource list size for remaining : " + resSize);
                            if (resSize > 250) {
                                resSize = 250;
                            }
                            actionLogger.log(Level.INFO, "The cg resource list size for sub query : " + resSize);
                            Long resourceID = null;
                            StringBuilder resourceStrBuilder = new StringBuilder();
                            for (int i = 0; i < resSize; i++) {
                                resourceID = (Long) resourceList.get(0);
                                resourceList.remove(0);
                                if (i == 0) {
                                    resourceStrBuilder.append(resourceID);
                                } else {
                                    resourceStrBuilder.append(",").append(resourceID);
                                }
                            }
                            String resourceStr = resourceStrBuilder.toString();
                            // With no affected resources the first pass yields an empty string and
                            // no SQL runs; the do-while still runs once and then stops.
                            if (!resourceStr.equalsIgnoreCase("")) {
                                variableProps.setProperty("%RESOURCE_ID%", resourceStr);
                                String insertSQL = SQLProvider.getInstance().getSQLString(6014, variableProps);
                                relapi.execute(insertSQL);
                                String deleteSQL = SQLProvider.getInstance().getSQLString(6015, variableProps);
                                relapi.execute(deleteSQL);
                                actionLogger.log(Level.INFO, "Moved Declined patches from affectedpatchstatus to declinedaffectedpatchstatus");
                            }
                        } while (resourceList.size() > 0);
                    }
                    actionLogger.log(Level.INFO, patches.length + " patches got removed from affectedpatchstatus and list is ::" + patchStr + " for customer ::" + customerId);
                } while (affectedPatchesToDecline.size() > 0);

            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE DECLINING PATCHES FROM AFFECTED STATUS ", ee);
        }
        return patchAndResJson;
    }

    /**
     * Same as the five-argument form with callFromRemoveDecline false, so patches still declined
     * in parent groups are not filtered out.
     */
    public JSONObject includeDeclinedPatchInAffectedPatchStatus(List overallIncludedPatchList, Long customerId, Long customGroupId, Integer groupCategory) {
        return includeDeclinedPatchInAffectedPatchStatus(overallIncludedPatchList, customerId, customGroupId, groupCategory, false);
    }

    /**
     * Reverses a decline for per-resource status: finds which of the included patches have
     * declined-affected entries (customer-wide for category 10, otherwise within the group), finds
     * their resources in slices of 1000, then runs SQL templates in batches of 250 patches and,
     * outside category 10, 250 resources. Returns JSON with "cloneddecaffectedPatches" and
     * "decaffectedResources", or empty JSON when nothing qualifies.
     */
    public JSONObject includeDeclinedPatchInAffectedPatchStatus(List overallIncludedPatchList, Long customerId, Long customGroupId, Integer groupCategory, boolean callFromRemoveDecline) {
        JSONObject patchAndResJson = new JSONObject();
        try {
            ArrayList declinedAffPatches = new ArrayList<>();
            ArrayList declinedAffPatchesClone = new ArrayList<>();
            boolean isCurrentGrpOnly = false;
            if (groupCategory == 10) {
                try {
                    int size = overallIncludedPatchList.size();
                    // Slices of 1000 via subList: for 2300 ids the loop covers [0,1000) and
                    // [1000,2000), and the tail [2000,2300). A failure inside this block is
                    // logged, and processing continues with whatever was collected.
                    int splitTurns = (size / 1000);
                    int start = 0;
                    int end = 1000;
                    for (int i = 0; i < splitTurns; i++) {
                        List splitPatchList = overallIncludedPatchList.subList(start, end);
                        declinedAffPatches.addAll(PatchUtil.getInstance().getDeclinedAffectedPatches(splitPatchList, customerId));

                        start = end;
                        end = end + 1000;
                    }
                    end = size;
                    List splitPatchList = overallIncludedPatchList.subList(start, end);
                    declinedAffPatches.addAll(PatchUtil.getInstance().getDeclinedAffectedPatches(splitPatchList, customerId));
                    declinedAffPatchesClone = (ArrayList) declinedAffPatches.clone();

                } catch (Exception e) {
                    PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED AFFECTED PATCHES LIST ", e);
                }
            } else {
                try {
                    int size = overallIncludedPatchList.size();
                    int splitTurns = (size / 1000);
                    int start = 0;
                    int end = 1000;
                    for (int i = 0; i < splitTurns; i++) {
                        List splitPatchList = overallIncludedPatchList.subList(start, end);
                        declinedAffPatches.addAll(PatchUtil.getInstance().getDeclinedAffectedPatches(splitPatchList, customerId, customGroupId, callFromRemoveDecline));

                        start = end;
                        end = end + 1000;
                    }
                    end = size;
                    List splitPatchList = overallIncludedPatchList.subList(start, end);
                    // Patch ids declined in this group's parent groups; a non-empty set sets
                    // isCurrentGrpOnly, which is passed with the trailing slice.
                    Set patchIdSet = getParentGrpDeclinedPatches(customGroupId, customerId);
                    isCurrentGrpOnly = patchIdSet!=null && !patchIdSet.isEmpty();
                    declinedAffPatches.addAll(PatchUtil.getInstance().getDeclinedAffectedPatches(splitPatchList, customerId, customGroupId, isCurrentGrpOnly));
                    
                    // When lifting a decline, patches a parent group still declines are dropped,
                    // so they stay in the declined status tables.
                    if(callFromRemoveDecline) {
                    	declinedAffPatches.removeAll(patchIdSet);
                    }
                    // The clone is taken before the batching loop empties declinedAffPatches, so
                    // the JSON holds every patch processed.
                    declinedAffPatchesClone = (java.util.ArrayList) declinedAffPatches.clone();
                } catch (Exception e) {
                    PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED AFFECTED PATCHES LIST ", e);
                }
            }
            ArrayList decaffectedResources = new ArrayList();
            if (declinedAffPatches.size() > 0) {
                patchAndResJson.put("cloneddecaffectedPatches", new JSONArray(declinedAffPatchesClone));

                // For category 10 resources are looked up from the filtered declinedAffPatches; in
                // the group branch below, the lookup uses the full overallIncludedPatchList
                // instead.
                if (groupCategory == 10) {
                    try {
                        int size = declinedAffPatches.size();
                        int splitTurns = (size / 1000);
                        int start = 0;
                        int end = 1000;
                        for (int i = 0; i < splitTurns; i++) {
                            List splitPatchList = declinedAffPatches.subList(start, end);
                            decaffectedResources.addAll(PatchUtil.getInstance().getDecAffectedResources(splitPatchList, customerId));

                            start = end;
                            end = end + 1000;
                        }
                        end = size;
                        List splitPatchList = declinedAffPatches.subList(start, end);
                        decaffectedResources.addAll(PatchUtil.getInstance().getDecAffectedResources(splitPatchList, customerId));
                    } catch (Exception e) {
                        PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED AFFECTED RESOURCES LIST ", e);
                    }

                } else {
                    try {
                        int size = overallIncludedPatchList.size();
                        int splitTurns = (size / 1000);
                        int start = 0;
                        int end = 1000;
                        for (int i = 0; i < splitTurns; i++) {
                            List splitPatchList = overallIncludedPatchList.subList(start, end);
                            decaffectedResources.addAll(PatchUtil.getInstance().getDecAffectedResources(splitPatchList, customerId, customGroupId, callFromRemoveDecline));

                            start = end;
                            end = end + 1000;
                        }
                        end = size;
                        List splitPatchList = overallIncludedPatchList.subList(start, end);
                        decaffectedResources.addAll(PatchUtil.getInstance().getDecAffectedResources(splitPatchList, customerId, customGroupId, isCurrentGrpOnly));
                    } catch (Exception e) {
                        PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING TO DECLINED AFFECTED RESOURCES LIST ", e);
                    }
                }

                patchAndResJson.put("decaffectedResources", new JSONArray(decaffectedResources));
                // Read once before batching; when superseded patches are disabled, each batch is
                // followed by a cleanup of superseded patches from the missing list.
                boolean isSupersededPatchesEnabled = PatchDBHandler.isSupersededPatchesEnabled();
                // Drains declinedAffPatches 250 ids at a time, as in
                // declinePatchFromAffectedPatchStatus; patchList holds the same ids as a List for
                // removeSupersededPatchesFromMissing.
                do {
                    int size = declinedAffPatches.size();
                    if (size > 250) {
                        size = 250;
                    }
                    Long[] patches = null;
                    ArrayList<Long> patchesList = new ArrayList<>();
                    Long patchID = null;
                    StringBuilder patchStrBuilder = new StringBuilder();
                    List<Long> patchList = new ArrayList<Long>();
                    for (int i = 0; i < size; i++) {
                        patchID = (Long) declinedAffPatches.get(0);
                        declinedAffPatches.remove(0);
                        patchesList.add(patchID);
                        patchStrBuilder.append(patchID.toString());
                        if (i != size - 1) {
                            patchStrBuilder.append(",");
                        }
                        patchList.add(patchID);
                    }
                    String patchStr = patchStrBuilder.toString();
                    patches = patchesList.toArray(new Long[] {});

                    RelationalAPI relapi = RelationalAPI.getInstance();
                    Properties variableProps = new Properties();
                    variableProps.setProperty("%PATCH_LIST%", patchStr);
                    variableProps.setProperty("%CUSTOMER_ID%", String.valueOf(customerId));
                    if (groupCategory == 10) {
                        String insertSQL = SQLProvider.getInstance().getSQLString(6003, variableProps);
                        relapi.execute(insertSQL);
                        String deleteSQL = SQLProvider.getInstance().getSQLString(6002, variableProps);
                        relapi.execute(deleteSQL);
                        // Customer-wide cleanup: resourceList is null, so superseded rows are
                        // removed for every resource of the customer.
                        if(!isSupersededPatchesEnabled) {
                            removeSupersededPatchesFromMissing(customerId, patchList,null);
                        }

                    } else {
                        // Fresh clone per patch batch, so every patch batch is crossed with every
                        // resource batch; tempResourceList limits the superseded cleanup to the
                        // current resource batch.
                        ArrayList resourceList = (ArrayList) decaffectedResources.clone();
                        do {
                            int resSize = resourceList.size();
                            actionLogger.log(Level.INFO, "The CG resource list size for remaining : " + resSize);
                            if (resSize > 250) {
                                resSize = 250;
                            }
                            actionLogger.log(Level.INFO, "The cg resource list size for sub query : " + resSize);
                            Long resourceID = null;
                            StringBuilder resourceStrBuilder = new StringBuilder();
                            List<Long> tempResourceList = new ArrayList<Long>();
                            for (int i = 0; i < resSize; i++) {
                                resourceID = (Long) resourceList.get(0);
                                resourceList.remove(0);
                                if (i == 0) {
                                    resourceStrBuilder.append(resourceID);
                                } else {
                                    resourceStrBuilder.append(",").append(resourceID);
                                }
                                tempResourceList.add(resourceID);
                            }
                            String resourceStr = resourceStrBuilder.toString();
                            if (!resourceStr.equalsIgnoreCase("")) {
                                variableProps.setProperty("%RESOURCE_ID%", resourceStr);
                                String insertSQL = SQLProvider.getInstance().getSQLString(6013, variableProps);
                                relapi.execute(insertSQL);
                                String deleteSQL = SQLProvider.getInstance().getSQLString(6016, variableProps);
                                relapi.execute(deleteSQL);
                                if(!isSupersededPatchesEnabled) {
                                    removeSupersededPatchesFromMissing(customerId, patchList,tempResourceList);
                                }
                                actionLogger.log(Level.INFO, "Moved Declined patches from declinedaffectedpatchstatus to affectedpatchstatus");
                            }
                        } while (resourceList.size() > 0);
                    }
                    actionLogger.log(Level.INFO, patches.length + " already declined patches included in affectedpatchstatus and patch list is ::" + patchStr + " for customer ::" + customerId);
                } while (declinedAffPatches.size() > 0);

            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE INCLUDING DECLINED PATCHES IN AFFECTED PATCH STATUS ", ee);
        }
        return patchAndResJson;
    }
    
    /**
     * Collects patch ids declined in any group in grpId's parent tree. The join through
     * CustomGroupMemberRel into DeclinedAffPatchStatus keeps only patches of parent groups that
     * have at least one member resource with a DeclinedAffPatchStatus row; that row's patch is not
     * matched. Returns an empty set when there are no parents, and lets query errors propagate.
     */
    public Set getParentGrpDeclinedPatches(Long grpId, Long customerId) throws Exception{
    	
    	Set patchIdSet = new HashSet();
    	List parentCgid = CustomGroupUtil.getAllMappedCGParentTree(grpId);
    	if(!parentCgid.isEmpty()) {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("DeclinedPatches"));
        	query.addJoin(new Join("DeclinedPatches", "CustomGroupMemberRel",
        			new String[] {"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        	query.addJoin(new Join("CustomGroupMemberRel", "DeclinedAffPatchStatus",
        			new String[] {"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        	Criteria crit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), parentCgid.toArray(), QueryConstants.IN);
        	Criteria customerIdCrit = new Criteria(Column.getColumn("DeclinedPatches", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        	query.setCriteria(crit.and(customerIdCrit));
        	query.addSelectColumn(Column.getColumn("DeclinedPatches", "PATCH_ID"));
        	query.addSelectColumn(Column.getColumn("DeclinedPatches", "CUSTOMER_ID"));
        	query.addSelectColumn(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"));
        	DataObject dataObject = DataAccess.get(query);
        	// Collecting into a Set removes repeats, since the joins yield one row per member
        	// resource.
        	patchIdSet = (Set) dataObject.getRowsAsStream("DeclinedPatches").map(row -> row.get("PATCH_ID")).collect(Collectors.toSet());
    	}
    	return patchIdSet;
    }

    /**
     * Converts each element with getLong; the first element that cannot be read as a long stops
     * the loop, and the values converted so far are returned.
     */
    public static ArrayList getListFromJsonArray(JSONArray jArray) {
        ArrayList listArray = new ArrayList();
        try {
            /*
             * convert jsonArray to List
             */
            for (int i = 0; i < jArray.length(); i++) {
                Long val = jArray.getLong(i);
                listArray.add(val);
            }
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING LIST FROM JSON ARRAY ", ee);
        }
        return listArray;
    }

    /**
     * Same as the two-argument form with master metadata regenerated immediately.
     */
    public void generateXMLforAllComputersGroup(Long customerId) {
        generateXMLforAllComputersGroup(customerId, Boolean.TRUE);
    }

    /**
     * Exports every STATUS_ID 212 CustomerPatchStatus row of the customer to
     * customer-declined-patches.xml and registers it in the master repository as global data.
     * Master metadata is regenerated only when the flag is set. Errors are logged and swallowed.
     */
    public void generateXMLforAllComputersGroup(Long customerId, boolean isMasterMetaRegenerate) {
        try {
            DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
            String directory = "client-data" + File.separator + customerId + File.separator + PATCH_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + CUSTOMER_DECLINED_PATCH_XML_NAME;
            SelectQuery query = new SelectQueryImpl(new Table("CustomerPatchStatus"));
            Criteria criteria = new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
            Criteria custcriteria = new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(custcriteria));
            // All CustomerPatchStatus columns are selected, so the XML carries status, user and
            // time along with the patch id.
            query.addSelectColumn(new Column("CustomerPatchStatus", "*"));
            DataObject declineallpatchDO = SyMUtil.getPersistence().get(query);
            generateDeclineXML(declineallpatchDO, metaDataXMLFile, customerId, "customer-declined-patches");
            actionLogger.log(Level.INFO, "generateXMLforAllComputersGroup, generateCustomerMetaDataXMLs");
            dcMetaDataUtil.addOrUpdateMasterRepository("customer-declined-patches", directory, CUSTOMER_DECLINED_PATCH_XML_NAME, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            if (isMasterMetaRegenerate) {
                dcMetaDataUtil.generateMasterMetaData(customerId);
                actionLogger.log(Level.INFO, "generateXMLforAllComputersGroup, generateMasterMetaData");
            }
        } catch (Exception ex) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GENERATING XML FOR ALL COMPUTERS GROUP ", ex);
        }
    }

    /**
     * Returns the DESCRIPTION_ID for a description text, inserting a DCDeclinedDescriptions row
     * when none matches, so repeated texts share one id. Null or "" is stored as "--". Returns 0
     * when the lookup or insert fails, and callers then write 0 as the description id.
     */
    public long setDecsIdForDeclinedPatches(String description) {
        if (description == null || description.equalsIgnoreCase("")) {
            description = "--";
        }
        long description_id = 0l;
        DataObject declinedDescDO = null;
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("DCDeclinedDescriptions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria descCriteria = new Criteria(Column.getColumn("DCDeclinedDescriptions", "DESCRIPTION_MSG"), description, QueryConstants.EQUAL, false);
            query.setCriteria(descCriteria);
            DataObject apdDO = SyMUtil.getPersistence().get(query);
            if (!apdDO.isEmpty()) {
                Iterator itr = apdDO.getRows("DCDeclinedDescriptions");
                while (itr.hasNext()) {
                    Row descRow = (Row) itr.next();
                    // If several rows match, the loop ends with the id of the last one.
                    description_id = (Long) descRow.get("DESCRIPTION_ID");
                }
            } else {
                declinedDescDO = SyMUtil.getPersistence().constructDataObject();
                Row declinedDescRow = new Row("DCDeclinedDescriptions");
                declinedDescRow.set("DESCRIPTION_MSG", description);
                declinedDescDO.addRow(declinedDescRow);
                SyMUtil.getPersistence().add(declinedDescDO);
                // The id is read from the same Row object after add, so it is the value held there
                // once the insert completes.
                description_id = (Long) declinedDescRow.get("DESCRIPTION_ID");
            }
        } catch (Exception ex) {
            actionLogger.log(Level.INFO, "Exception occurred while adding descriptions to patch : " + ex);
        }
        return description_id;
    }

    /**
     * Deletes the given description ids that no DeclinedPatches, DCDeclinedFamily or
     * DCDeclinedApplications row references any more. The left joins leave those table columns
     * null for unreferenced descriptions, and only those match. Ids still in use survive, so
     * callers may pass a generous set. Errors are logged at INFO and swallowed.
     */
    public void deleteDecsIdsinDCDeclinedDescriptions(HashSet deletedDesIds) {
        DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("DCDeclinedDescriptions");
        Join patchjoin = new Join("DCDeclinedDescriptions", "DeclinedPatches", new String[] {  "DESCRIPTION_ID" }, new String[] {  "DESCRIPTION_ID" }, Join.LEFT_JOIN);
        Join familyjoin = new Join("DCDeclinedDescriptions", "DCDeclinedFamily", new String[] {  "DESCRIPTION_ID" }, new String[] {  "DESCRIPTION_ID" }, Join.LEFT_JOIN);
        Join appjoin = new Join("DCDeclinedDescriptions", "DCDeclinedApplications", new String[] {  "DESCRIPTION_ID" }, new String[] {  "DESCRIPTION_ID" }, Join.LEFT_JOIN);
        deleteQuery.addJoin(patchjoin);
        deleteQuery.addJoin(familyjoin);
        deleteQuery.addJoin(appjoin);
        Criteria deleteDesIdCri = new Criteria(Column.getColumn("DCDeclinedDescriptions", "DESCRIPTION_ID"), deletedDesIds.toArray(), QueryConstants.IN);
        Criteria deletePatchCri = new Criteria(Column.getColumn("DeclinedPatches", "DESCRIPTION_ID"), null, QueryConstants.EQUAL);
        Criteria deleteFamilyCri = new Criteria(Column.getColumn("DCDeclinedFamily", "DESCRIPTION_ID"), null, QueryConstants.EQUAL);
        Criteria deleteAppCri = new Criteria(Column.getColumn("DCDeclinedApplications", "DESCRIPTION_ID"), null, QueryConstants.EQUAL);
        deleteQuery.setCriteria(deleteDesIdCri.and(deletePatchCri.and(deleteFamilyCri.and(deleteAppCri))));
        try {
            SyMUtil.getPersistenceLite().delete(deleteQuery);
        } catch (Exception ex) {
            actionLogger.log(Level.INFO, "Exception occurred while removing unusable descriptions  : " + ex);
        }

    }

    /**
     * Returns the distinct DESCRIPTION_ID values of rows in tablename whose columnName value is in
     * declinedlist. There is no customer or group filter, so ids used by other groups are
     * included; deleteDecsIdsinDCDeclinedDescriptions keeps those. On failure the set holds the
     * ids read so far.
     */
    public HashSet getDescIdsForDeclinedpatches(String tablename, String columnName, Long[] declinedlist) {
        HashSet descIds = new HashSet();
        long descid = 0l;
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(tablename));
            Criteria desIdCri = new Criteria(Column.getColumn(tablename, columnName), declinedlist, QueryConstants.IN);
            query.setCriteria(desIdCri);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setDistinct(true);
            DataObject apdDO = SyMUtil.getPersistence().get(query);
            if (!apdDO.isEmpty()) {
                Iterator itr = apdDO.getRows(tablename);
                while (itr.hasNext()) {
                    Row descRow = (Row) itr.next();
                    descid = (Long) descRow.get("DESCRIPTION_ID");
                    descIds.add(descid);
                }
            }
        } catch (Exception ex) {
            actionLogger.log(Level.INFO, "Exception occurred while descriptions ids : " + ex);
        }
        return descIds;
    }

    /**
     * Deletes AffectedPatchStatus rows with STATUS_ID 202 for the customer whose patch is
     * superseded by one of latestPatches. The search runs over 250-id partitions of both lists. A
     * null resourceList means every resource of the customer; otherwise only those resources are
     * touched. Each delete failure is logged and the next partition still runs.
     */
    public void removeSupersededPatchesFromMissing(Long customerId, List<Long> latestPatches, List<Long> resourceList) {
        final int PARTITION_SIZE = 250;
        List<Long> supersededPatches = new ArrayList<>();
        List<List<Long>> latestPatchesArray = partition(latestPatches, PARTITION_SIZE);
        List<List<Long>> resourcesArray = resourceList != null ? partition(resourceList, PARTITION_SIZE) : null;
        for (List<Long> patches : latestPatchesArray) {
            if (resourcesArray != null) {
                // Every patch partition is crossed with every resource partition: 600 patches and
                // 300 resources give 3 x 2 = 6 lookups.
                for (List<Long> resources : resourcesArray) {
                    supersededPatches.addAll(getSupersededPatches(customerId, patches, resources));
                }
            } else {
                supersededPatches.addAll(getSupersededPatches(customerId, patches, null));
            }
        }
        if (!supersededPatches.isEmpty()) {
            // A patch can be superseded within several trees or found for several resources, so
            // duplicates are removed before the delete lists are built.
            supersededPatches = supersededPatches.stream().distinct().collect(Collectors.toList());
            List<List<Long>> supersededPatchesArray = partition(supersededPatches, PARTITION_SIZE);
            // One DeleteQuery is reused, with its criteria replaced before each delete call.
            DeleteQuery deleteQuery = new DeleteQueryImpl("AffectedPatchStatus");
            deleteQuery.addJoin(new Join("AffectedPatchStatus", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria mainCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL)
                    .and(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            for (List<Long> patches : supersededPatchesArray) {
                // Criteria.and builds a new criteria here, so mainCriteria stays unchanged for the
                // next partition.
                Criteria deleteCriteria = mainCriteria.and(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patches.toArray(), QueryConstants.IN);
                if (resourceList == null) {
                    deleteQuery.setCriteria(deleteCriteria);
                    try {
                        SyMUtil.getPersistence().delete(deleteQuery);
                    } catch (Exception ex) {
                        actionLogger.log(Level.SEVERE, "Exception occurred when deleting superseded patches from AffectedPatchStatus table", ex);
                    }
                } else if (resourcesArray != null) {
                    for (List<Long> resources : resourcesArray) {
                        Criteria finalCriteria = deleteCriteria.and(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resources.toArray(), QueryConstants.IN);
                        deleteQuery.setCriteria(finalCriteria);
                        try {
                            SyMUtil.getPersistence().delete(deleteQuery);
                        } catch (Exception ex) {
                            actionLogger.log(Level.SEVERE, "Exception occurred when deleting superseded patches from AffectedPatchStatus table", ex);
                        }
                    }
                }
            }
            actionLogger.log(Level.INFO, "Deleted superseded patches {0} from missing list", supersededPatches);
        }
    }

    /**
     * Finds superseded patch ids still at STATUS_ID 202 in AffectedPatchStatus for the customer
     * whose supersede entry has TREEID or PATCHID among latestPatches, with PMPatchType STATUS
     * equal to 6 for the superseded patch. A non-null resourceList restricts the lookup to those
     * resources. Duplicates are kept, and on failure the ids read so far are returned.
     */
    private List<Long> getSupersededPatches(Long customerId, List<Long> latestPatches, List<Long> resourceList) {
        List<Long> supersededPatches = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SupersedeInfo"));
            selectQuery.addSelectColumn(Column.getColumn("SupersedeInfo", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("SupersedeInfo", "SUPERSEDEDPATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("SupersedeInfo", "TREEID"));
            selectQuery.addJoin(new Join("SupersedeInfo", "PMPatchType", new String[] {"SUPERSEDEDPATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            // The join is on the superseded patch id, so only superseded patches that still have
            // an affected-status row are found.
            selectQuery.addJoin(new Join("SupersedeInfo", "AffectedPatchStatus", new String[] {"SUPERSEDEDPATCHID"}, new String[] {"PATCH_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 6, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            if (resourceList != null) {
                criteria = criteria.and(Column.getColumn("Resource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            }
            Long[] array = latestPatches.toArray(new Long[0]);
            Criteria latestPatchesCriteria = new Criteria(Column.getColumn("SupersedeInfo", "TREEID"), array, QueryConstants.IN);
            latestPatchesCriteria = latestPatchesCriteria.or(Column.getColumn("SupersedeInfo", "PATCHID"), array, QueryConstants.IN);
            selectQuery.setCriteria(criteria.and(latestPatchesCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("SupersedeInfo");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    supersededPatches.add((Long)row.get("SUPERSEDEDPATCHID"));
                }
            }
        } catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Exception occurred when getting superseded patches", ex);
        }
        return supersededPatches;
    }

    /**
     * Splits a list into consecutive views of at most size elements: 600 items with size 250 give
     * [0,250), [250,500) and [500,600). The parts are subList views backed by the original, so the
     * original must not be structurally changed while they are in use. Empty input gives an empty
     * result.
     */
    public <T> List<List<T>> partition(List<T> list, int size) {
        if (list == null) {
         throw new NullPointerException("List must not be null");
        }
        if (size <= 0) {
         throw new IllegalArgumentException("Size must be greater than 0");
        }
        List<List<T>> result = new ArrayList<List<T>>();
        for (int st = 0; st < list.size(); st += size) {
         result.add(list.subList(st, Math.min(st + size, list.size())));
        }
        return result;
       }

    /**
     * Maps each selected group to the new patches it has not declined yet. Rows already in
     * DeclinedPatches are read sorted by group, and each group starts from a copy of newPatchList.
     * Groups with no such rows get newPatchList itself. Database errors are rethrown unchecked.
     */
    public HashMap<Long, List<Long>> getDeclinedPatchToMultipleCG(List<Long> selectedCGList, List<Long> newPatchList,Long customerId) {
        HashMap<Long, List<Long>> cgToNewDeclinePatchMap = new HashMap<Long, List<Long>>();
        Long[] customGroupArray = selectedCGList.toArray(new Long[] {});
        Long[] patchIDArray = newPatchList.toArray(new Long[] {});
        DataObject dobj = null;
        try {
            Criteria customGroupCrit = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), customGroupArray, QueryConstants.IN);
            Criteria declinedPatchIDCrit = new Criteria(Column.getColumn("DeclinedPatches", "PATCH_ID"), patchIDArray, QueryConstants.IN);
            Criteria customerIdCriteria = new Criteria(Column.getColumn("DeclinedPatches", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DeclinedPatches"));

            Column customGroupIDColumn = new Column("DeclinedPatches", "GROUP_RESOURCE_ID");
            Column patchIDColumn = new Column("DeclinedPatches", "PATCH_ID");
            Column customerIdColumn = new Column("DeclinedPatches", "CUSTOMER_ID");
            selectQuery.addSelectColumn(customGroupIDColumn);
            selectQuery.addSelectColumn(patchIDColumn);
            selectQuery.addSelectColumn(customerIdColumn);
            selectQuery.setCriteria(customGroupCrit.and(declinedPatchIDCrit).and(customerIdCriteria));
            // Sorting by group id lets the loop detect group boundaries by comparing each row's
            // group with the previous one.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), true));
            
            dobj = SyMUtil.getPersistence().get(selectQuery);
            Iterator<Row> rowIterator = dobj.getRows("DeclinedPatches");
            Long currentCustGrpID = null;
            // customGroupList tracks groups not yet seen in the result rows; whatever remains
            // after the loop gets the full newPatchList.
            List<Long> customGroupList = new ArrayList<Long>(selectedCGList);
            List<Long> currentPatchIDList = new ArrayList<Long>(newPatchList);
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long customGroupID = row.getLong("GROUP_RESOURCE_ID");
                Long patchID = row.getLong("PATCH_ID");
                if (currentCustGrpID == null) {
                    currentCustGrpID = customGroupID;
                }
                // Example: groups 5 and 9, patches [100,101,102], rows (5,100), (5,101), (9,102).
                // Group 5 ends as [102]; on reaching 9 it is stored, then 9 starts from
                // [100,101,102], loses 102, and is stored as [100,101] at the last row.
                if (!customGroupID.equals(currentCustGrpID)) {
                    cgToNewDeclinePatchMap.put(currentCustGrpID, currentPatchIDList);
                    customGroupList.remove(currentCustGrpID);
                    currentCustGrpID = customGroupID;
                    currentPatchIDList = new ArrayList<Long>(newPatchList);
                    // patchID is a Long, so List.remove(Object) removes the value, not the element
                    // at that index.
                    currentPatchIDList.remove(patchID);
                } else  {
                    currentPatchIDList.remove(patchID);
                }
                // The last row ends the final group, so it is stored here; no row after it will
                // trigger the boundary branch.
                if(!rowIterator.hasNext()){
                    cgToNewDeclinePatchMap.put(currentCustGrpID, currentPatchIDList);
                    customGroupList.remove(currentCustGrpID);
                }
            }
            if (!customGroupList.isEmpty()) {
                for(Long customGroupID : customGroupList) {
                    // These groups share the caller's newPatchList instance instead of receiving a
                    // copy.
                    cgToNewDeclinePatchMap.put(customGroupID, newPatchList);
                }
            }
            return cgToNewDeclinePatchMap;
        } catch (DataAccessException e) {
            PM_LOGGER.log(Level.SEVERE, "Exception occurred when getting declined Patch for Multiple CG", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts DeclinedPatchGroups rows for many groups in one DataObject. Existing rows get the
     * new modifier and time, and their description only when one is given. Groups without a row
     * get new rows with "--" in place of a null description. A single DataAccess.update stores
     * both kinds, and failures are rethrown unchecked.
     */
    public void addOrUpdateMultipleDeclinedGroups(List<Long> customGroupIds, Long userId, String description) {
        try {
        	Long[] customerGroupIdArray = customGroupIds.toArray(new Long[] {});
        	List<Long> selectedCGList = new ArrayList<Long>(customGroupIds);
            Criteria criteria = new Criteria(Column.getColumn("DeclinedPatchGroups", "GROUP_RESOURCE_ID"), customerGroupIdArray, QueryConstants.IN);
            Persistence persistence = ((Persistence) SyMUtil.getPersistence());
            long currentTime = System.currentTimeMillis();
            DataObject dataObject = persistence.get("DeclinedPatchGroups", criteria);
            if(!dataObject.isEmpty()) {
            	Iterator iterator = dataObject.getRows("DeclinedPatchGroups");
            		while(iterator.hasNext()){
            			Row declinePatchGroupRow = (Row)iterator.next();
            			Long customGroupIdVal = declinePatchGroupRow.getLong("GROUP_RESOURCE_ID");
            			// getLong returns a Long, so remove(Object) drops that group id from the
            			// list of groups still needing an insert.
            			selectedCGList.remove(customGroupIdVal);
            			declinePatchGroupRow.set("LAST_MODIFIED_BY", userId);
            			declinePatchGroupRow.set("UPDATED_TIME", currentTime);
            			if(description != null){
            				declinePatchGroupRow.set("DESCRIPTION", description);
            			}
            			dataObject.updateRow(declinePatchGroupRow);
            		}
            }
            for(Long newDeclinedGroup : selectedCGList){
            	Row declinePatchGroupRow = new Row("DeclinedPatchGroups");
        		declinePatchGroupRow.set("GROUP_RESOURCE_ID", newDeclinedGroup);
        		declinePatchGroupRow.set("LAST_MODIFIED_BY", userId);
        		declinePatchGroupRow.set("UPDATED_TIME", currentTime);
        		// Once set to "--" for the first new row, description stays "--" for the rest of
        		// the loop.
        		if(description == null){
            		description = "--";
            	}
        		declinePatchGroupRow.set("DESCRIPTION", description);
            	dataObject.addRow(declinePatchGroupRow);
            }
            DataAccess.update(dataObject);
        } catch (Exception ee) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE ADDING OR UPDATING A DECLINE PATCH GROUP ", ee);
            throw new RuntimeException(ee);
        }
    }

    /**
     * Returns false when any of the given groups has GROUP_CATEGORY 10, or when the query fails;
     * otherwise true, including for ids with no CustomGroup row.
     */
    public boolean isValidMultipleCGList(Long[] customGroups){
    	Criteria groupCategoryCrit = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10, QueryConstants.EQUAL);
    	Criteria resourceIdCrit = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroups, QueryConstants.IN);
    	Criteria criteria = resourceIdCrit.and(groupCategoryCrit);
    	try {
    		DataObject dObj = SyMUtil.getPersistence().get("CustomGroup", criteria);
    		if(!dObj.isEmpty()){
    			return false;
    		}
    		else {
    			return true;
    		}
    	} catch (DataAccessException e) {
    		PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE VALIDATING CUSTOM GROUP LIST ", e);
    		return false;
    	}
    	
    }
    
    /**
     * Returns the given patch ids minus those already at STATUS_ID 212 for the customer. Each
     * element is parsed from its toString, so String and numeric ids both work. A value that is
     * not a number throws NumberFormatException out of the method, since only DataAccessException
     * is caught.
     */
    public List<Long> getToBeDeclinedPatchList(Long customerID, List patchIdList){
    	List<Long> declinedPatchIdList = new ArrayList<Long>();
    	try {
    		declinedPatchIdList.addAll(patchIdList.stream().mapToLong(id -> Long.parseLong(id.toString())).boxed().collect(Collectors.toList()));
    		Long[] patchIds = declinedPatchIdList.toArray(new Long[] {});
    		Criteria customerCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    		Criteria patchesCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchIds, QueryConstants.IN);
    		Criteria approvedCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
    		Criteria criteria = customerCrit.and(patchesCrit.and(approvedCrit));
    		DataObject dObj = SyMUtil.getPersistence().get("CustomerPatchStatus", criteria);
    		if(!dObj.isEmpty()){
    			Iterator rowItr = dObj.getRows("CustomerPatchStatus");
    			while(rowItr.hasNext()){
    				Row row = (Row) rowItr.next();
    				Long patchId = (Long) row.get("PATCH_ID");
    				// Removal is by value (remove(Object) with a Long), and only the first
    				// occurrence goes, so an id repeated in the input stays once.
    				declinedPatchIdList.remove(patchId);
    			}
    		}
    	} catch (DataAccessException e) {
    		PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING THE NEWLY DECLINED PATCHES", e);
    	}
    	return declinedPatchIdList;
    }
    
    /**
     * Inserts DeclinedPatches rows for every group-to-patches entry, such as the map from
     * getDeclinedPatchToMultipleCG, all with one timestamp and description id. Duplicates and
     * nulls are skipped within each group, but the same patch may be added for different groups.
     * One add call stores every row, and failures are rethrown unchecked.
     */
    public void addDeclinePatchForMultipleGroup(HashMap<Long, List<Long>> cgToDeclinePatchMap, Long customerId, Long userId, long description_id) {
    	try {
            long time = System.currentTimeMillis();
            List<Long> customGroupIdList = new ArrayList<>(cgToDeclinePatchMap.keySet());
            DataObject decPatchesDO = SyMUtil.getPersistence().constructDataObject();
            for (Long customGroupId : customGroupIdList) {
                Set<Long> patchIdSet = new HashSet<>();
                List<Long> patchIdList = cgToDeclinePatchMap.get(customGroupId);
                Long[] patchList = patchIdList.toArray(new Long[] {});
                for (int i = 0; i < patchList.length; i++) {
                    Row decPatchesRow = new Row("DeclinedPatches");
                    if (patchList[i] != null && !patchIdSet.contains(patchList[i])) {
                        decPatchesRow.set("PATCH_ID", patchList[i]);
                        decPatchesRow.set("CUSTOMER_ID", customerId);
                        decPatchesRow.set("UPDATED_TIME", time);
                        decPatchesRow.set("USER_ID", userId);
                        decPatchesRow.set("GROUP_RESOURCE_ID", customGroupId);
                        decPatchesRow.set("DESCRIPTION_ID", description_id);
                        decPatchesDO.addRow(decPatchesRow);
                        patchIdSet.add(patchList[i]);
                    }
                }
            }
            SyMUtil.getPersistence().add(decPatchesDO);
        } catch (DataAccessException e) {
            PM_LOGGER.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE DECLINING PATCH FOR MULTIPLE CG", e);
            throw new RuntimeException(e);
        }
    }

}
