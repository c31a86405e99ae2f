/*
 * Turns a stored filter definition into target resource IDs and keeps the CollnToResources rows
 * that tie resources to a collection. getTargetResourceIdList passes the filter DataObject to
 * getTargetsForCategory. That method sorts scope and refine values into maps by filter class id,
 * hands each map to a resolver that queries inventory tables or the AD access API, and combines
 * the scope, include and exclude sets. The three-argument deleteTargetsForCollection copies the
 * rows it removes into CollnToRemovedResources, stamped with the collection's MODIFIED_TIME.
 * addTargetsToCollection restores such rows only while that time still matches, and inserts all
 * other IDs fresh.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.activedir.ADDataUpdator;
import com.me.dc.reports.core.ADUpdateScopeProvider;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.status.StatusUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.adventnet.sym.winaccess.ADObjectsConvertor;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.NetUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods, and keeps no state between calls apart from the shared logger, so
 * every method works only from its arguments and the database.
 */
public class TargetsUpdateUtilNew {

    /**
     * Records from this class are logged under the name of TargetsUpdateUtil, so log configuration
     * or filtering by that name covers these messages too; getCollnModifiedTime alone logs under
     * this class's own name.
     */
    private static Logger logger = Logger.getLogger(TargetsUpdateUtil.class.getName());

    /**
     * Private so the class is reached only through its static methods.
     */
    private TargetsUpdateUtilNew() {

    }

    /**
     * Adds managed computers as targets for the given collection.
     *
     * @param collectionId ID of the collection
     * @param resourceIds  List of managed computers (Resource IDs)
     * @throws SyMException
     */
    public static void addTargetsToCollection(Long collectionId, List resourceIds) throws SyMException {
        try {
            // The collection's default status is read once and stamped on every freshly inserted
            // row; rows restored from the archive keep their saved STATUS instead.
            int status = ConfigUtil.getDefaultStatus(collectionId);
            // Nothing is written for a null or empty list. The caller's resourceIds is changed in
            // place: IDs restored from CollnToRemovedResources are removed from it, so afterwards
            // the caller sees the list without them.
            if (resourceIds != null && resourceIds.size() > 0) {
                // Fetches the archived rows for these resources that were saved under the
                // collection's current MODIFIED_TIME; that call also deletes those rows from
                // CollnToRemovedResources, so they are consumed whether or not they end up
                // restored below.
                DataObject resultDO = TargetsUpdateUtilNew.getCollnToRemovedResources(collectionId, resourceIds);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
                Column col = Column.getColumn("CollnToResources", "COLLECTION_ID");
                Criteria criteria = new Criteria(col, collectionId, QueryConstants.EQUAL);
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(criteria);

                // All current CollnToResources rows of the collection are loaded so each restored
                // row can be checked against them in memory and the additions written with a
                // single update call.
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!resultDO.isEmpty()) {
                    Iterator resRows = resultDO.getRows("CollnToRemovedResources");
                    while (resRows.hasNext()) {
                        Row currRow = (Row) resRows.next();
                        Long resId = (Long) currRow.get("RESOURCE_ID");
                        // Only archived resources that the caller is adding again are restored;
                        // removing the ID here keeps the batch insert below from trying to add the
                        // same resource again with the default status and '--' remarks.
                        if (resourceIds.contains(resId)) {
                            resourceIds.remove(resId);
                            // The restored row copies status, both applied times and the three
                            // remark columns from the archive, so the resource keeps its earlier
                            // deployment state instead of starting over from the default status.
                            Row row = new Row("CollnToResources");
                            row.set("COLLECTION_ID", currRow.get("COLLECTION_ID"));
                            row.set("RESOURCE_ID", resId);
                            row.set("STATUS", currRow.get("STATUS"));
                            row.set("APPLIED_TIME", currRow.get("APPLIED_TIME"));
                            row.set("AGENT_APPLIED_TIME", currRow.get("AGENT_APPLIED_TIME"));
                            row.set("REMARKS", currRow.get("REMARKS"));
                            row.set("REMARKS_EN", currRow.get("REMARKS_EN"));
                            row.set("REMARKS_ARGS", currRow.get("REMARKS_ARGS"));
                            Criteria resCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
                            Criteria collCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                            // An existing live row for the same collection and resource is left
                            // untouched and only logged, so the restore never overwrites a target
                            // row that is already present.
                            Row existRow = dataObject.getRow("CollnToResources", collCriteria.and(resCriteria));
                            if (existRow == null) {
                                dataObject.addRow(row);
                                logger.log(Level.INFO, "Entry in COLLNTOREMOVEDRESOURCES is added to CollnToResources. CollectionId: {0}\t resourceId: {1}", new Object[]{collectionId, resId});

                            } else {
                                logger.log(Level.INFO, "Entry in COLLNTOREMOVEDRESOURCES is already present in CollnToResources table . CollectionId: {0}\t resourceId: {1}", new Object[]{collectionId, resId});
                            }
                        }
                    }
                    // Restored rows are written in one update before the fresh inserts run, and
                    // only when the archive query returned something.
                    SyMUtil.getPersistence().update(dataObject);
                }

                // Batch loop over the remaining IDs, 200 at a time. With 450 remaining IDs the
                // windows are [0,200), [200,400) and [400,450), and s jumps to maxLimit after each
                // batch; resSize is taken after the restored IDs were removed.
                int resSize = resourceIds.size();
                int s = 0;
                int limit = 200;
                while (s < resourceIds.size()) {
                    int maxLimit = Math.min(s + limit, resSize);

                    // Each batch is a bulk insert built with ON_DUPLICATE_PK_IGNORE, asking that
                    // rows whose primary key already exists be ignored instead of failing the
                    // batch; limit is also passed to the query.
                    InsertQueryImpl insertQuery = new InsertQueryImpl("CollnToResources", limit, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
                    for (int i = s; i < maxLimit; i++) {
                        Long resId = (Long) resourceIds.get(i);
                        // Null entries are skipped, so a batch can hold fewer rows than its
                        // window.
                        if (resId != null) {
                            Row row = new Row("CollnToResources");
                            row.set("COLLECTION_ID", collectionId);
                            row.set("RESOURCE_ID", resId);
                            // Fresh rows carry '--' as both remarks and the collection's default
                            // status; applied times and REMARKS_ARGS are left unset.
                            row.set("REMARKS", "--");
                            row.set("REMARKS_EN", "--");
                            row.set("STATUS", status);
                            insertQuery.addRow(row);

                        }
                    }
                    // A failing batch is only logged at INFO; later batches still run and the
                    // method returns normally, so the caller is not told about a partial insert.
                    try {
                        DataAccess.add(insertQuery);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception : {0},  CollectionId:{1} )", new Object[]{e, collectionId});
                    }

                    s = maxLimit;
                }
            }
        } catch (Exception ex) {
            // Any other failure, including one while reading or restoring archived rows, surfaces
            // as SyMException 1001 wrapping the cause.
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Deletes target resources for the given collection Id.
     *
     * @param collectionId
     * @throws SyMException
     */
    public static void deleteTargetsForCollection(Long collectionId, boolean deleteStatusHistory) throws SyMException {
        try {
            Column col = Column.getColumn("CollnToResources", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionId, QueryConstants.EQUAL);
            // Deletes every CollnToResources row of the collection directly. No copy goes into
            // CollnToRemovedResources, so addTargetsToCollection cannot later bring back their
            // state; the three-argument overload is the one that archives.
            DataAccess.delete(criteria);
            // History goes after the target rows and only when asked; removeHistoryEntries keeps
            // entries applied at or after the collection's MODIFIED_TIME.
            if (deleteStatusHistory) {
                removeHistoryEntries(collectionId);
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Deletes target resources for the given collection Id and appliedStatusCondition.
     *
     * @param collectionId
     * @param resourceIds
     * @throws SyMException
     */
    public static void deleteTargetsForCollection(Long collectionId, List resourceIds, Integer appliedStatusCondition) throws SyMException {
        try {
            Column col = Column.getColumn("CollnToResources", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionId, QueryConstants.EQUAL);
            // A null status means rows of any status match; otherwise only rows whose STATUS
            // equals the given value are archived and removed.
            if (appliedStatusCondition != null) {
                Column statusCol = Column.getColumn("CollnToResources", "STATUS");
                Criteria statusCri = new Criteria(statusCol, appliedStatusCondition, QueryConstants.EQUAL);
                criteria = criteria.and(statusCri);
            }

            // A null list means every resource of the collection; otherwise the rows are limited
            // to those resources through an IN criteria on RESOURCE_ID.
            if (resourceIds != null) {
                Column resIdCol = Column.getColumn("CollnToResources", "RESOURCE_ID");
                Criteria resIdCri = new Criteria(resIdCol, resourceIds.toArray(), QueryConstants.IN);
                criteria = criteria.and(resIdCri);
            }
            // The copy must run before the delete: addToCollnToRemovedResourcestable reads the
            // matching CollnToResources rows with the same criteria, and after the delete there
            // would be nothing left to archive.
            TargetsUpdateUtilNew.addToCollnToRemovedResourcestable(collectionId, criteria);
            DataAccess.delete(criteria);
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Archives the CollnToResources rows matching the caller's criteria into
     * CollnToRemovedResources. Each row is stamped with the collection's MODIFIED_TIME, so
     * getCollnToRemovedResources can find it again as long as that time is unchanged. The criteria
     * must be built on CollnToResources columns, as deleteTargetsForCollection builds it.
     */
    public static void addToCollnToRemovedResourcestable(Long collectionId, Criteria criteria) throws SyMException, DataAccessException {
        try {
            // CollectionUtil.getCollection supplies the Collection row, and its MODIFIED_TIME
            // becomes the archive stamp. Without that row the get call fails on null and the
            // failure surfaces as SyMException 1001.
            DataObject colObject = CollectionUtil.getCollection(collectionId);
            Row collRow = colObject.getRow("Collection");
            Long modifiedTime = (Long) collRow.get("MODIFIED_TIME");

            SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
            // The joins to CfgDataToCollection and ConfigData let rows be filtered by CONFIG_ID.
            // Rows whose configuration id is in the ModernConfigurationHandler list, or which have
            // no CfgDataToCollection link, are not archived, although the caller still deletes
            // them.
            query.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            Criteria removeModernConfigIDs = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), ModernConfigurationHandler.getInstance().getModernConfigList().toArray(), QueryConstants.NOT_IN);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria.and(removeModernConfigIDs));
            DataObject ctrDO = SyMUtil.getPersistence().get(query);

            // The whole CollnToRemovedResources table is read, with no criteria, and used only to
            // decide per row whether to add a new archive entry or update an existing one.
            SelectQuery existQuery = new SelectQueryImpl(Table.getTable("CollnToRemovedResources"));
            existQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(existQuery);

            if (!ctrDO.isEmpty()) {
                Iterator resultRows = ctrDO.getRows("CollnToResources");
                while (resultRows.hasNext()) {
                    Row currRow = (Row) resultRows.next();
                    Long resId = (Long) currRow.get("RESOURCE_ID");
                    Row row = new Row("CollnToRemovedResources");
                    row.set("COLLECTION_ID", currRow.get("COLLECTION_ID"));
                    row.set("RESOURCE_ID", resId);
                    row.set("STATUS", currRow.get("STATUS"));
                    row.set("APPLIED_TIME", currRow.get("APPLIED_TIME"));
                    row.set("AGENT_APPLIED_TIME", currRow.get("AGENT_APPLIED_TIME"));
                    row.set("REMARKS", currRow.get("REMARKS"));
                    row.set("REMARKS_EN", currRow.get("REMARKS_EN"));
                    row.set("REMARKS_ARGS", currRow.get("REMARKS_ARGS"));
                    // The stamp is the collection's current MODIFIED_TIME, not the time of the
                    // copy, so an archived pair of collection and resource stays restorable only
                    // until the collection is modified again.
                    row.set("MODIFIED_TIME", modifiedTime);
                    Criteria resCriteria = new Criteria(Column.getColumn("CollnToRemovedResources", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
                    Criteria collCriteria = new Criteria(Column.getColumn("CollnToRemovedResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                    // An existing archive entry for the same collection and resource is replaced
                    // with the new values and stamp, so repeated removals keep only the most
                    // recent state.
                    Row existRow = dataObject.getRow("CollnToRemovedResources", collCriteria.and(resCriteria));
                    if (existRow == null) {
                        dataObject.addRow(row);
                    } else {
                        dataObject.updateRow(row);
                        logger.log(Level.INFO, "Entry in CollnToRemovedResources table already present. CollectionId: {0}\t resourceId: {1}\t updated with new values Modified_time: {2}", new Object[]{collectionId, resId, modifiedTime});
                    }
                }
                // Persisted only when at least one CollnToResources row matched; with no match
                // nothing is written.
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns the archived rows of this collection, for the given resources, that carry the
     * collection's current MODIFIED_TIME, and deletes those same rows before returning, so each
     * archive entry is handed out once. resIds must not be null; archived rows stamped with an
     * older time are neither returned nor deleted.
     */
    public static DataObject getCollnToRemovedResources(Long collectionId, List resIds) throws SyMException {
        try {
            DataObject dataObject = CollectionUtil.getCollection(collectionId);
            Row collRow = dataObject.getRow("Collection");
            Long modifiedTime = (Long) collRow.get("MODIFIED_TIME");

            SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToRemovedResources"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Column collnColumn = Column.getColumn("CollnToRemovedResources", "COLLECTION_ID");
            Criteria criteria = new Criteria(collnColumn, collectionId, QueryConstants.EQUAL);
            Column resColumn = Column.getColumn("CollnToRemovedResources", "RESOURCE_ID");
            Criteria resCriteria = new Criteria(resColumn, resIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(resCriteria);
            Column modifiedColumn = Column.getColumn("CollnToRemovedResources", "MODIFIED_TIME");
            Criteria modCriteria = new Criteria(modifiedColumn, modifiedTime, QueryConstants.EQUAL);
            criteria = criteria.and(modCriteria);
            query.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            // The delete reuses the select's criteria, so exactly the rows just returned are
            // removed from the archive.
            DataAccess.delete(criteria);
            return resultDO;
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Filters the given list of resource ids using the branch office from the given filter
     *
     * @param filterDO
     * @param resourceIds List of Resource Ids to be filtered
     * @return List of filtered Resource Ids
     * @throws SyMException
     */
    public static List filterResourceIdsWithBranchComputers(DataObject filterDO, List resourceIds, int targetType, Long customerID) throws SyMException {
        try {
            // The input IDs become an IN criteria on ManagedComputer.RESOURCE_ID, which is passed
            // to SoMUtil together with the branch office id, domain name and target type.
            Column resIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
            Criteria criteria = new Criteria(resIdCol, resourceIds.toArray(), QueryConstants.IN);

            Row filterRow = filterDO.getRow("Filter");
            String filterTypeValStr = (String) filterRow.get("FILTER_TYPE_VALUE");
            // FILTER_TYPE_VALUE holds the branch office id as text; a non-numeric value throws
            // NumberFormatException, which is wrapped as SyMException 1001.
            Long branchOfficeID = new Long(filterTypeValStr);
            String domainNBName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
            resourceIds = SoMUtil.getInstance().getBranchComputerResourceIDs(branchOfficeID, domainNBName, targetType, criteria);
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        // The returned list is the one SoMUtil built, not the caller's list.
        return resourceIds;
    }

    /**
     * Deletes AppliedConfigHistory rows of each configuration in the collection whose APPLIED_TIME
     * is earlier than the collection's MODIFIED_TIME. With MODIFIED_TIME 5000, an entry applied at
     * 4999 is deleted, while entries at 5000 or later stay. One delete runs per configuration id.
     */
    private static void removeHistoryEntries(Long collectionId) throws SyMException {
        try {
            List cfgDataIds = ConfigUtil.getConfigurationIds(collectionId);
            // getCollnModifiedTime returns the current time when the Collection row is missing or
            // cannot be read, which makes every earlier history entry eligible for deletion.
            Long modifiedTime = TargetsUpdateUtilNew.getCollnModifiedTime(collectionId);

            logger.log(Level.INFO, "Going to remove history rows for the collection: {0} configuration ids: {1}", new Object[]{collectionId, cfgDataIds});
            int size = cfgDataIds.size();
            for (int i = 0; i < size; i++) {
                Long cfgDataId = (Long) cfgDataIds.get(i);
                Column col = Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID");
                Column col1 = Column.getColumn("AppliedConfigHistory", "APPLIED_TIME");
                Criteria criteria = new Criteria(col, cfgDataId, QueryConstants.EQUAL);
                Criteria criteria1 = new Criteria(col1, modifiedTime, QueryConstants.LESS_THAN);
                criteria = criteria.and(criteria1);
                DataAccess.delete(criteria);
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Filters the given list of resource ids using the managed computers
     *
     * @param resourceIds List of Resource Ids to be filtered
     * @return List of filtered Resource Ids
     * @throws SyMException
     */
    public static List filterResourceIdsWithManagedComputers(List resourceIds) throws SyMException {
        try {

            logger.log(Level.INFO, "Get GUID for managed computers from AD objects list");

            Column resIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
            // SoMUtil receives an IN criteria on ManagedComputer.RESOURCE_ID built from the input
            // IDs; its result replaces only the local reference, and the array copy leaves the
            // caller's list as it was.
            Criteria criteria = new Criteria(resIdCol, resourceIds.toArray(), QueryConstants.IN);
            resourceIds = SoMUtil.getInstance().getManagedComputerResourceIDs(criteria);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while fetching GUID for managed computers from AD objects list");
            throw new SyMException(1001, ex);
        }

        logger.log(Level.INFO, "Successfully fetched GUID for managed computers from AD objects list");
        return resourceIds;
    }

    /**
     * Returns the target resource ids for the given filter
     *
     * @param filterDO
     * @param targetType  Target Type - 1 - Computer 2 - User
     * @param customerID  the Id of customer under which target is to be created
     * @param platformID  Platform type
     * @return List of target resource ids
     * @throws SyMException
     */
    public static List getTargetResourceIdList(DataObject filterDO, Integer targetType, Long customerID, int platformID) throws SyMException {
        List resourceIdList = new ArrayList();
        try {

            // Each category's list is appended as is, with no de-duplication across categories;
            // the array lists only the value 100.
            int[] categories = {100};
            for (int category : categories) {
                List includeList = TargetsUpdateUtilNew.getTargetsForCategory(filterDO, category, targetType, customerID, platformID);
                resourceIdList.addAll(includeList);
            }

            logger.log(Level.FINEST, "getTargetResourceIdList : resourceIdList : {0}", resourceIdList);
        } catch (Exception ex) {
            // Failures from any resolver surface as SyMException 1002 carrying the cause's
            // message.
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return resourceIdList;
    }

    /**
     * Files one filter value under domain name, then component ID, so the map becomes domainName
     * -> (id -> targetValue). A repeated id in the same domain replaces the earlier value. A null
     * domainName is a valid HashMap key, so values without a domain are grouped together.
     */
    private static void addTargetValueToDomainHash(String id, String value, String domainName, HashMap<String, HashMap<String, String>> scopeTargetValuesForDomain) throws Exception {
        HashMap domainValues;
        if (scopeTargetValuesForDomain.containsKey(domainName)) {
            domainValues = scopeTargetValuesForDomain.get(domainName);
        } else {
            domainValues = new HashMap();

        }
        domainValues.put(id, value);
        // Putting the inner map back matters only when it was just created; for a domain already
        // present it re-puts the same object.
        scopeTargetValuesForDomain.put(domainName, domainValues);
    }

    /**
     * Builds domainName -> (id -> (targetValue -> isExcludeSubOU)) for OU components. A fresh
     * one-entry inner map is made on each call, so a second value with the same id in the same
     * domain replaces the first instead of being added beside it.
     */
    private static void addTargetValueToOUHash(String id, String value, String domainName, HashMap<String, HashMap<String, HashMap<String, String>>> scopeTargetValuesForOU, boolean isExcludeSubOU) throws Exception {
        HashMap domainValues;
        HashMap ouValues = new HashMap();
        if (scopeTargetValuesForOU.containsKey(domainName)) {
            domainValues = scopeTargetValuesForOU.get(domainName);
            ouValues.put(value, isExcludeSubOU);
        } else {
            domainValues = new HashMap();
            ouValues.put(value, isExcludeSubOU);
        }
        domainValues.put(id, ouValues);
        scopeTargetValuesForOU.put(domainName, domainValues);
    }

    /**
     * Resolves OU components. For every domain, each triple of OU id, value and exclude-sub-OU
     * flag goes to getGUIDListForFilterCompExpr with the id as the container GUID. All GUIDs of
     * that domain are then turned into resource IDs with one getResourceIdsForGUIDs call. Because
     * ridList is a set, IDs found under overlapping OUs appear once.
     */
    private static void getOUBasedRidTargetList(Set ridList, HashMap<String, HashMap<String, HashMap<String, Boolean>>> scopeTargetValuesForDomain, int fcExprClassId, int targetType, Long customerID) throws Exception {
        for (Map.Entry<String, HashMap<String, HashMap<String, Boolean>>> e : scopeTargetValuesForDomain.entrySet()) {
            List domainTargetsGUIDList = new ArrayList();
            String domainName = e.getKey();
            HashMap<String, HashMap<String, Boolean>> valueList = e.getValue();
            for (Map.Entry<String, HashMap<String, Boolean>> values : valueList.entrySet()) {
                String ouGuid = values.getKey();
                HashMap<String, Boolean> filterValueMap = values.getValue();
                for (Map.Entry<String, Boolean> subOUValue : filterValueMap.entrySet()) {
                    String filterValue = subOUValue.getKey();
                    Boolean isExcludeSubOU = subOUValue.getValue();
                    List guidIdList = TargetsUpdateUtilNew.getGUIDListForFilterCompExpr(domainName, fcExprClassId, filterValue, ouGuid, targetType, null, isExcludeSubOU, customerID);
                    domainTargetsGUIDList.addAll(guidIdList);
                }

            }

            // GUIDs are gathered per domain before conversion because getResourceIdsForGUIDs looks
            // them up within a single domain NetBIOS name.
            ridList.addAll(TargetsUpdateUtilNew.getResourceIdsForGUIDs(domainTargetsGUIDList, domainName, targetType, customerID));
        }

    }

    /**
     * Resolves components kept in the per-domain map. Classes 9 and 7 name single objects, which
     * are looked up directly per value with getResourceIdListForFilterCompExpr. Every other class
     * goes through the AD GUID lookup for each entry, followed by one GUID-to-resource conversion
     * per domain.
     */
    private static void getDomainBasedRidTargetList(Set ridList, HashMap<String, HashMap<String, String>> scopeTargetValuesForDomain, int fcExprClassId, int targetType, Long customerID) throws Exception {
        if (fcExprClassId != 9 && fcExprClassId != 7) {
            for (Map.Entry<String, HashMap<String, String>> e : scopeTargetValuesForDomain.entrySet()) {
                List domainTargetsGUIDList = new ArrayList();
                String domainName = e.getKey();
                HashMap<String, String> valueList = e.getValue();
                for (Map.Entry<String, String> values : valueList.entrySet()) {
                    String value = values.getKey();
                    String filterValue = values.getValue();
                    // The entry key, the component id, is passed as the container GUID and the
                    // entry value as the filter value; the sub-OU flag is always false on this
                    // path.
                    List guidIdList = TargetsUpdateUtilNew.getGUIDListForFilterCompExpr(domainName, fcExprClassId, filterValue, value, targetType, null, false, customerID);
                    domainTargetsGUIDList.addAll(guidIdList);
                }

                ridList.addAll(TargetsUpdateUtilNew.getResourceIdsForGUIDs(domainTargetsGUIDList, domainName, targetType, customerID));
            }

        } else {
            for (Map.Entry<String, HashMap<String, String>> e : scopeTargetValuesForDomain.entrySet()) {
                String domain = e.getKey();
                HashMap<String, String> valueList = e.getValue();
                for (Map.Entry<String, String> values : valueList.entrySet()) {
                    // Only the entry value is passed on. For targetType 2 this lookup can add a
                    // Resource row for a name that is not yet stored.
                    List resIdList = TargetsUpdateUtilNew.getResourceIdListForFilterCompExpr(domain, values.getValue(), targetType, customerID);
                    ridList.addAll(resIdList);
                }
            }
        }
    }

    /**
     * Overload with no domain set; resolvers that accept one then skip their domain filter and
     * match every domain.
     */
    private static void getTargets(Set scopeRIDList, HashMap<String, String> scopeTargetValues, int fcExprClassId, int targetType, Long customerID, int platformID) throws Exception {
        TargetsUpdateUtilNew.getTargets(scopeRIDList, scopeTargetValues, fcExprClassId, targetType, customerID, platformID, null);
    }

    /**
     * Resolves component classes kept in a flat id -> value map. Classes 52, 16 and 11 pass the
     * map keys as branch ids, group ids and OS names. Class 20 reads the values, while 26 and 14
     * read the keys. Classes 25, 18, 8, 1 and 53 work entry by entry. A class id not listed adds
     * nothing. domainNBNames narrows the queries of classes 52, 16, 11, 20, 26 and 14 only.
     */
    private static void getTargets(Set scopeRIDList, HashMap<String, String> scopeTargetValues, int fcExprClassId, int targetType, Long customerID, int platformID, Set domainNBNames) throws Exception {

        if (fcExprClassId == 52) {
            List resIdList = TargetsUpdateUtilNew.getBranchMemberResourceIdList(domainNBNames, scopeTargetValues.keySet(), targetType);
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 16) {
            List resIdList = TargetsUpdateUtilNew.getMemberResourceIdList(domainNBNames, scopeTargetValues.keySet());
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 25) {
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                // For class 25 the key is parsed as a group id, so a non-numeric key throws
                // NumberFormatException; the customer id narrows the dynamic group's criteria
                // query, and no domain limit is applied.
                Long cgId = Long.parseLong(e.getKey());
                List resIdList = TargetsUpdateUtilNew.getConfigCriteriaResourceList(customerID, null, cgId);
                scopeRIDList.addAll(resIdList);
                String cgName = e.getValue().toString();
                logger.log(Level.INFO, "getConfigCriteriaResourceList for the dynamic cg: {0} Size: {1}", new Object[]{cgName, resIdList.size()});

            }
        } else if (fcExprClassId == 18) {
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                String ipRange = e.getKey();
                String[] ipRangeArr = ipRange.split("-", 2);
                List resIdList = TargetsUpdateUtilNew.getComputerResourceIdsForIPRange(null, ipRangeArr[0], ipRangeArr[1]);
                scopeRIDList.addAll(resIdList);
            }
        } else if (fcExprClassId == 8) {
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                String ipaddress = e.getKey();
                // A single address is queried as the range from itself to itself, so one lookup
                // serves both the range class and the single-address class.
                List resIdList = TargetsUpdateUtilNew.getComputerResourceIdsForIPRange(null, ipaddress, ipaddress);
                scopeRIDList.addAll(resIdList);
            }
        } else if (fcExprClassId == 11) {
            List resIdList = TargetsUpdateUtilNew.getOperatingSystemResourceIdList(domainNBNames, scopeTargetValues.keySet(), targetType);
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 20) {
            ArrayList osArchList = new ArrayList();
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                // For class 20 the architecture string comes from the map value, unlike classes 26
                // and 14 below, which read their types from the key.
                String osArch = e.getValue();
                osArchList.add(osArch);
            }
            List resIdList = TargetsUpdateUtilNew.getSystemTypeResourceIdList(domainNBNames, osArchList, targetType);
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 26) {
            ArrayList osArchList = new ArrayList();
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                String osArch = e.getKey();
                osArchList.add(osArch);
            }
            List resIdList = TargetsUpdateUtilNew.getProcessorTypeResourceIdList(domainNBNames, osArchList, targetType);
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 14) {
            ArrayList chassisTypeList = new ArrayList();
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                String chassisType = e.getKey();
                chassisTypeList.add(chassisType);
            }
            List resIdList = TargetsUpdateUtilNew.getChassisTypeResourceIdList(domainNBNames, chassisTypeList, targetType);
            scopeRIDList.addAll(resIdList);
        } else if (fcExprClassId == 1) {
            for (Map.Entry<String, String> e : scopeTargetValues.entrySet()) {
                String domainFQDN = e.getKey();
                String domainName = e.getValue();
                // Only the value is used for the lookup. An AD domain is resolved through the GUID
                // lookup with no container unless platformID is 3; other domains, and every domain
                // when platformID is 3, are matched by name in the Resource table.
                if (TargetGenerationUtil.getInstance().isADDomain(domainName) && platformID != 3) {
                    List guidIdList = TargetsUpdateUtilNew.getGUIDListForFilterCompExpr(domainName, fcExprClassId, domainName, null, targetType, null, false, customerID);
                    List resIdList = TargetsUpdateUtilNew.getResourceIdsForGUIDs(guidIdList, domainName, targetType, customerID);
                    scopeRIDList.addAll(resIdList);
                } else {
                    List resIdList = TargetsUpdateUtilNew.getResourceIdListForWGFilterCompExpr(domainName, targetType, customerID);
                    scopeRIDList.addAll(resIdList);
                }

            }
        } else if (fcExprClassId == 53) {
            List resIdList = new ArrayList();
            // Class 53 keys are already resource IDs and are added without any query; a
            // non-numeric key throws NumberFormatException.
            for (Object s : scopeTargetValues.keySet()) {
                resIdList.add(new Long(s.toString()));
            }
            scopeRIDList.addAll(resIdList);
        }
    }

    /**
     * Resolves class 1 components kept in a MultiHashMap, where one id can carry several domain
     * names; any other class id adds nothing. Unlike the class 1 branch of getTargets, the AD path
     * here is skipped for platformID 2 as well as 3.
     */
    private static void getTargetsNew(Set scopeRIDList, MultiHashMap scopeTargetMultiValues, int fcExprClassId, int targetType, Long customerID, int platformID, Set domainNBNames) throws Exception {

        if (fcExprClassId == 1) {
            Iterator scopeValuesIterator = scopeTargetMultiValues.entrySet().iterator();
            List domainNameList = null;
            while (scopeValuesIterator.hasNext()) {

                Map.Entry mapEntry = (Map.Entry) scopeValuesIterator.next();
                String domainFQDN = (String) mapEntry.getKey();
                // MultiHashMap.get returns the collection of all values put under the key, so each
                // domain name stored for this id is resolved in turn.
                domainNameList = (List) scopeTargetMultiValues.get(domainFQDN);
                for (Object domainObject : domainNameList) {
                    String domainName = (String) domainObject;

                    if (TargetGenerationUtil.getInstance().isADDomain(domainName) && platformID != 2 && platformID != 3) {
                        List guidIdList = TargetsUpdateUtilNew.getGUIDListForFilterCompExpr(domainName, fcExprClassId, domainName, null, targetType, null, false, customerID);
                        List resIdList = TargetsUpdateUtilNew.getResourceIdsForGUIDs(guidIdList, domainName, targetType, customerID);
                        scopeRIDList.addAll(resIdList);
                    } else {
                        List resIdList = TargetsUpdateUtilNew.getResourceIdListForWGFilterCompExpr(domainName, targetType, customerID);
                        scopeRIDList.addAll(resIdList);
                    }
                }
            }
        }
    }

    /**
     * Core of target resolution. Scope expressions (FILTER_EXPRESSION_TYPE 1) fill the scope maps,
     * and refine expressions (type 0) are resolved component by component into include and exclude
     * sets. The result is the scope set narrowed to the includes, or the include set alone, minus
     * the excludes. Example: a branch scope of class 52, an OS include of class 11 and an IP
     * exclude of class 8 give the branch computers running that OS, less those at that address.
     */
    private static List getTargetsForCategory(DataObject filterDO, int filterCategory, int targetType, Long customerID, int platformID) throws Exception {
        List targetRIdList = new ArrayList();
        try {
            // Sets collapse IDs returned by more than one resolver call; the final result is
            // copied into a list before exclusions are removed.
            Set scopeRIDList = new HashSet();
            Set incRIDList = new HashSet();
            Set excRIDList = new HashSet();
            int mainFilterClassID = 0;
            HashMap scopeTargetValues = new HashMap();
            MultiHashMap scopeTargetMultiHashValues = new MultiHashMap();
            HashMap scopeTargetValuesForDomain = new HashMap();
            HashMap scopeTargetValuesForOU = new HashMap();
            ArrayList filterValues = new ArrayList();

            // Scope FilterExpression
            Column scopeFilExprCol = Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE");
            Criteria scopeFilExprCri = new Criteria(scopeFilExprCol, Integer.valueOf(1), QueryConstants.EQUAL);
            Iterator scopeFilExprRows = filterDO.getRows("FilterExpression", scopeFilExprCri);

            // Scope FilterComponentExpression
            while (scopeFilExprRows.hasNext()) {
                Row scopeFilExprRow = (Row) scopeFilExprRows.next();
                Column scopeFCExprCol = Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID");
                Criteria scopeFCExprCri = new Criteria(scopeFCExprCol, scopeFilExprRow.get("FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);
                Iterator scopeFCExprRows = filterDO.getRows("FilterComponentExpr", scopeFCExprCri);

                // Scope FilterComponentValue
                while (scopeFCExprRows.hasNext()) {
                    Row scopeFCExprRow = (Row) scopeFCExprRows.next();
                    // FILTER_CLASS_ID chooses both the map a value is filed in and the resolver
                    // that later reads that map.
                    int fcExprClassId = (int) scopeFCExprRow.get("FILTER_CLASS_ID");
                    Column scopeFCValueCol = Column.getColumn("FilterComponentValue", "FILTER_COMP_EXPR_ID");
                    Criteria scopeFCValueCri = new Criteria(scopeFCValueCol, scopeFCExprRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                    Iterator scopeFCValueRows = filterDO.getRows("FilterComponentValue", scopeFCValueCri);
                    // mainFilterClassID is overwritten for each scope component, so with several
                    // scope components the class of the last one decides how all scope maps are
                    // resolved below.
                    mainFilterClassID = fcExprClassId;

                    // Scope Target Value
                    while (scopeFCValueRows.hasNext()) {
                        Row scopeFCValueRow = (Row) scopeFCValueRows.next();
                        String targetValue = (String) scopeFCValueRow.get("FILTER_COMP_VALUE");
                        String id = (String) scopeFCValueRow.get("ID");
                        String domainName = (String) scopeFCValueRow.get("DOMAIN_NAME");
                        filterValues.add(id);
                        // Routing by class: the listed classes use the flat id -> value map, class
                        // 1 uses the MultiHashMap, class 3 the OU map, and everything else the
                        // per-domain map. Class 30 joins the flat map only when targetType is 2.
                        if (fcExprClassId == 52 || fcExprClassId == 16
                                || fcExprClassId == 25 || fcExprClassId == 8
                                || fcExprClassId == 18 || fcExprClassId == 11
                                || fcExprClassId == 26 || fcExprClassId == 20
                                || fcExprClassId == 14 || (targetType == 2 && fcExprClassId == 30)
                                || fcExprClassId == 53) {
                            scopeTargetValues.put(id, targetValue);
                        } else if (fcExprClassId == 1) {
                            // MultiHashMap keeps every value put under the same id, so one id can
                            // hold several domain names.
                            scopeTargetMultiHashValues.put(id, targetValue);
                        } else if (fcExprClassId == 3) {
                            Column scopeFCParamsCol = Column.getColumn("FilterCompValueParams", "FILTER_COMP_VALUE_ID");
                            Criteria scopeFCParamsCri = new Criteria(scopeFCParamsCol, scopeFCValueRow.get("FILTER_COMP_VALUE_ID"), QueryConstants.EQUAL);
                            Iterator scopeFCParamsRows = filterDO.getRows("FilterCompValueParams", scopeFCParamsCri);
                            // EXCLUDE_SUB_OU is found among the value's FilterCompValueParams by a
                            // case-insensitive key match; without that parameter the flag stays
                            // false. Boolean.valueOf turns anything but a case-insensitive "true"
                            // into false.
                            boolean isExcludeSubOU = Boolean.FALSE;
                            while (scopeFCParamsRows.hasNext()) {
                                Row scopeFCParamsRow = (Row) scopeFCParamsRows.next();
                                String paramName = (String) scopeFCParamsRow.get("FILTER_VALUE_PARAM_KEY");
                                if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
                                    isExcludeSubOU = Boolean.valueOf((String) scopeFCParamsRow.get("FILTER_VALUE_PARAM_VALUE"));
                                }
                            }
                            addTargetValueToOUHash(id, targetValue, domainName, scopeTargetValuesForOU, isExcludeSubOU);

                        } else {

                            addTargetValueToDomainHash(id, targetValue, domainName, scopeTargetValuesForDomain);

                        }
                    }
                }
            }

            // Refine FilterExpression
            Criteria refineFilExprCri = new Criteria(scopeFilExprCol, Integer.valueOf(0), QueryConstants.EQUAL);
            Iterator refineFilExprRows = filterDO.getRows("FilterExpression", refineFilExprCri);

            // Refine FilterComponentExpression & FilterComponentValue
            Boolean isIncludeAvailable = Boolean.FALSE;
            Boolean isMainFilterPopulationNeeded = Boolean.FALSE;
            Boolean isIncludeFilterPopulationWithDomainCriteriaRequired = Boolean.FALSE;

            while (refineFilExprRows.hasNext()) {

                //Initialising refine values for every FilterExpression
                HashMap refineTargetValues = new HashMap();
                MultiHashMap refineTargetMultiHashValues = new MultiHashMap();
                HashMap refineTargetValuesForDomain = new HashMap();
                HashMap refineTargetValuesForOU = new HashMap();

                Row refineFilExprRow = (Row) refineFilExprRows.next();
                Column refineFCExprCol = Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID");
                Criteria refineFCExprCri = new Criteria(refineFCExprCol, refineFilExprRow.get("FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);
                Iterator refineFCExprRows = filterDO.getRows("FilterComponentExpr", refineFCExprCri);
                while (refineFCExprRows.hasNext()) {
                    Row refineFCExprRow = (Row) refineFCExprRows.next();
                    int fcExprClassId = (int) refineFCExprRow.get("FILTER_CLASS_ID");
                    // IS_EXCLUDE is unboxed further down, so a null value throws
                    // NullPointerException; the flag sends the component's IDs to the exclusion
                    // set instead of the inclusion set.
                    Boolean isExclude = (Boolean) refineFCExprRow.get("IS_EXCLUDE");
                    Column refineFCValueCol = Column.getColumn("FilterComponentValue", "FILTER_COMP_EXPR_ID");
                    Criteria refineFCValueCri = new Criteria(refineFCValueCol, refineFCExprRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                    Iterator refineFCValueRows = filterDO.getRows("FilterComponentValue", refineFCValueCri);
                    while (refineFCValueRows.hasNext()) {
                        Row refineFCValueRow = (Row) refineFCValueRows.next();
                        String targetValue = (String) refineFCValueRow.get("FILTER_COMP_VALUE");
                        String id = (String) refineFCValueRow.get("ID");
                        String domainName = (String) refineFCValueRow.get("DOMAIN_NAME");
                        filterValues.add(id);
                        if (fcExprClassId == 52 || fcExprClassId == 16
                                || fcExprClassId == 25 || fcExprClassId == 8
                                || fcExprClassId == 18 || fcExprClassId == 11
                                || fcExprClassId == 26 || fcExprClassId == 20
                                || fcExprClassId == 14 || fcExprClassId == 53) {
                            refineTargetValues.put(id, targetValue);
                        } else if (fcExprClassId == 1) {
                            refineTargetMultiHashValues.put(id, targetValue);
                        } else if (fcExprClassId == 3) {
                            Column scopeFCParamsCol = Column.getColumn("FilterCompValueParams", "FILTER_COMP_VALUE_ID");
                            Criteria refineFCParamsCri = new Criteria(scopeFCParamsCol, refineFCValueRow.get("FILTER_COMP_VALUE_ID"), QueryConstants.EQUAL);
                            Iterator refineFCParamsRows = filterDO.getRows("FilterCompValueParams", refineFCParamsCri);
                            boolean isExcludeSubOU = Boolean.FALSE;
                            while (refineFCParamsRows.hasNext()) {
                                Row refineFCParamsRow = (Row) refineFCParamsRows.next();
                                String paramName = (String) refineFCParamsRow.get("FILTER_VALUE_PARAM_KEY");
                                if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
                                    isExcludeSubOU = Boolean.valueOf((String) refineFCParamsRow.get("FILTER_VALUE_PARAM_VALUE"));
                                }
                            }
                            // An OU value is filed in both the OU map and the per-domain map; when
                            // class 3 is resolved here only the OU map is read.
                            addTargetValueToOUHash(id, targetValue, domainName, refineTargetValuesForOU, isExcludeSubOU);
                            addTargetValueToDomainHash(id, targetValue, domainName, refineTargetValuesForDomain);

                        } else {
                            addTargetValueToDomainHash(id, targetValue, domainName, refineTargetValuesForDomain);

                        }
                    }
                    // Exclusions are resolved with no domain limit and gathered in excRIDList,
                    // which is subtracted from the result at the end.
                    if (isExclude) {
                        if (fcExprClassId == 52 || fcExprClassId == 16
                                || fcExprClassId == 25 || fcExprClassId == 8
                                || fcExprClassId == 18 || fcExprClassId == 11
                                || fcExprClassId == 26 || fcExprClassId == 20
                                || fcExprClassId == 14 || fcExprClassId == 53) {
                            TargetsUpdateUtilNew.getTargets(excRIDList, refineTargetValues, fcExprClassId, targetType, customerID, platformID);
                        } else if (fcExprClassId == 1) {
                            TargetsUpdateUtilNew.getTargetsNew(excRIDList, refineTargetMultiHashValues, fcExprClassId, targetType, customerID, platformID, null);
                        } else if (fcExprClassId == 3) {
                            TargetsUpdateUtilNew.getOUBasedRidTargetList(excRIDList, refineTargetValuesForOU, fcExprClassId, targetType, customerID);
                        } else {
                            TargetsUpdateUtilNew.getDomainBasedRidTargetList(excRIDList, refineTargetValuesForDomain, fcExprClassId, targetType, customerID);
                        }

                    } else {
                        //updating flag to check whether include population is available or not
                        if (((mainFilterClassID == 1) && (fcExprClassId == 16))
                                || ((targetType == 2) && (fcExprClassId == 16)
                                && ((mainFilterClassID == 30) || (mainFilterClassID == 52)))) {
                            isMainFilterPopulationNeeded = Boolean.FALSE;
                            isIncludeFilterPopulationWithDomainCriteriaRequired = Boolean.TRUE;

                        } else if (fcExprClassId != 9 && fcExprClassId != 7 && fcExprClassId != 53
                                && ((fcExprClassId != 3 && fcExprClassId != 4 && fcExprClassId != 2) || mainFilterClassID != 1)) {
                            isMainFilterPopulationNeeded = Boolean.TRUE;

                        }
                        isIncludeAvailable = Boolean.TRUE;

                        if (isIncludeFilterPopulationWithDomainCriteriaRequired == Boolean.TRUE) {
                            Set domainsSet = new HashSet();
                            // For a class 1 scope the domain names are the MultiHashMap values
                            // flattened across all ids; for class 52, or class 30 with user
                            // targets, ConfigHandler derives the NetBIOS names from the filter
                            // itself.
                            if (mainFilterClassID == 1) {
                                domainsSet = new HashSet(scopeTargetMultiHashValues.values());
                            } else if (mainFilterClassID == 52 || ((targetType == 2) && (mainFilterClassID == 30))) {
                                List filterDOList = new ArrayList();
                                filterDOList.add(filterDO);
                                List domainList = ConfigHandler.getInstance().getDomainNetBIOSNames(filterDOList);
                                domainsSet.addAll(domainList);
                            }
                            // getTargets handles only the classes in its own list, so an include
                            // of any other class on this path adds nothing to incRIDList.
                            TargetsUpdateUtilNew.getTargets(incRIDList, refineTargetValues, fcExprClassId, targetType, customerID, platformID, domainsSet);

                        } else {
                            if (fcExprClassId == 52 || fcExprClassId == 16
                                    || fcExprClassId == 25 || fcExprClassId == 8
                                    || fcExprClassId == 18 || fcExprClassId == 11
                                    || fcExprClassId == 26 || fcExprClassId == 20
                                    || fcExprClassId == 14 || fcExprClassId == 53) {
                                TargetsUpdateUtilNew.getTargets(incRIDList, refineTargetValues, fcExprClassId, targetType, customerID, platformID);
                            } else if (fcExprClassId == 1) {
                                TargetsUpdateUtilNew.getTargetsNew(incRIDList, refineTargetMultiHashValues, fcExprClassId, targetType, customerID, platformID, null);

                            } else if (fcExprClassId == 3) {
                                TargetsUpdateUtilNew.getOUBasedRidTargetList(incRIDList, refineTargetValuesForOU, fcExprClassId, targetType, customerID);
                            } else {
                                TargetsUpdateUtilNew.getDomainBasedRidTargetList(incRIDList, refineTargetValuesForDomain, fcExprClassId, targetType, customerID);
                            }

                        }
                    }
                }
            }
            // The scope is computed when no include exists at all, or when some include asked for
            // intersection.
            if (isIncludeAvailable == Boolean.FALSE || isMainFilterPopulationNeeded == Boolean.TRUE) {

                if (mainFilterClassID == 52 || mainFilterClassID == 16
                        || mainFilterClassID == 25 || mainFilterClassID == 8
                        || mainFilterClassID == 18 || mainFilterClassID == 11
                        || mainFilterClassID == 26 || mainFilterClassID == 20
                        || mainFilterClassID == 14 || mainFilterClassID == 53) {

                    TargetsUpdateUtilNew.getTargets(scopeRIDList, scopeTargetValues, mainFilterClassID, targetType, customerID, platformID);
                } else if (mainFilterClassID == 1) {
                    TargetsUpdateUtilNew.getTargetsNew(scopeRIDList, scopeTargetMultiHashValues, mainFilterClassID, targetType, customerID, platformID, null);
                } else if (mainFilterClassID == 3) {
                    TargetsUpdateUtilNew.getOUBasedRidTargetList(scopeRIDList, scopeTargetValuesForOU, mainFilterClassID, targetType, customerID);
                } else {

                    TargetsUpdateUtilNew.getDomainBasedRidTargetList(scopeRIDList, scopeTargetValuesForDomain, mainFilterClassID, targetType, customerID);
                }

                if (scopeRIDList.size() > 0) {
                    logger.log(Level.INFO, "getTargetsForCategory - Scope target resource ids -> {0}", scopeRIDList);
                }

                if (isIncludeAvailable == Boolean.TRUE) {
                    // Keeps only the scope IDs that the includes also found; a scope of {1,2,3}
                    // with includes {2,3,4} leaves {2,3}.
                    scopeRIDList.retainAll(incRIDList);

                }
                targetRIdList = new ArrayList(scopeRIDList);

            } else {
                // No include asked for intersection, so the included IDs alone form the result and
                // the scope is never queried.
                targetRIdList = new ArrayList(incRIDList);

            }
            if (incRIDList.size() > 0) {
                logger.log(Level.INFO, "getTargetsForCategory - Included target resource ids -> {0}", incRIDList);
            }
            // Exclusions apply on both paths; removeAll drops every occurrence of each excluded ID
            // from the list.
            if (excRIDList.size() > 0) {
                List excludeResourceIDList = new ArrayList(excRIDList);
                targetRIdList.removeAll(excludeResourceIDList);
                logger.log(Level.INFO, "getTargetsForCategory - Excluded target resource ids -> {0}", excludeResourceIDList);
            }
        } catch (Exception ex) {
            // Rethrown unchanged; getTargetResourceIdList wraps it as SyMException 1002.
            throw ex;
        }
        return targetRIdList;
    }

    /**
     * Returns resource IDs whose ResourceIPRel address, stored as a long, lies between the two
     * ends; BETWEEN includes both ends. A resource with two addresses in range is listed twice,
     * and the callers' sets collapse the repeat. A non-null domainNBName adds a domain match.
     */
    private static List getComputerResourceIdsForIPRange(String domainNBName, String startIP, String endIP) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "Resource";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "ResourceIPRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Both ends are trimmed and converted with NetUtilities.getAddrLong so the comparison
            // is numeric; a start greater than the end matches nothing under BETWEEN.
            Long refinedStartIp = NetUtilities.getAddrLong(startIP.trim());
            Long refinedEndIp = NetUtilities.getAddrLong(endIP.trim());

            Column ipCol = Column.getColumn("ResourceIPRel", "IPADDR_LONG");
            Criteria criteria = new Criteria(ipCol, new Long[]{refinedStartIp, refinedEndIp}, QueryConstants.BETWEEN);

            Column dnNameCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            if (domainNBName != null) {
                Criteria dnNameCri = new Criteria(dnNameCol, domainNBName, QueryConstants.EQUAL, false);
                criteria = criteria.and(dnNameCri);
            }

            query.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);

            if (!resultDO.isEmpty()) {
                Iterator iprows = resultDO.getRows("ResourceIPRel");

                while (iprows.hasNext()) {
                    Row resToIpRow = (Row) iprows.next();
                    resIdList.add(resToIpRow.get("RESOURCE_ID"));
                }
            }
            logger.log(Level.INFO, "getComputerResourceIdsForIPRange() invoked with Domain: {0} StartIP: {1} EndIP: {2} List size: {3}", new Object[]{domainNBName, startIP, endIP, resIdList.size()});
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    private static String[] getIPArray(String startIP, String endIP) {
        String[] ipArray = null;
        List ipList = new ArrayList();
        try {
            String networkStr = startIP.substring(0, startIP.lastIndexOf("."));
            String startRangeStr = startIP.substring(startIP.lastIndexOf(".") + 1);
            int startRange = Integer.parseInt(startRangeStr);
            String endRangeStr = endIP.substring(endIP.lastIndexOf(".") + 1);
            int endRange = Integer.parseInt(endRangeStr);

            if (startRange > endRange) {
                int temp = startRange;
                startRange = endRange;
                endRange = temp;
            }

            for (int i = startRange; i <= endRange; i++) {
                ipList.add(networkStr + "." + i);
            }

            int ipsize = ipList.size();
            ipArray = new String[ipsize];
            for (int i = 0; i < ipsize; i++) {
                ipArray[i] = (String) ipList.get(i);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while find the IP list for given IP range. StartIP: " + startIP + " endIP: " + endIP, ex);
        }
        return ipArray;
    }

    /**
     * Returns members of the given groups. CustomGroupUtil.getAllMappedCGIds expands the group ids
     * first. The query walks from Resource (the group) through CustomGroup and
     * CustomGroupMemberRel to a second Resource aliased res (the member), and the domain filter
     * applies to the member through that alias. A member of several groups is listed once per
     * group.
     */
    private static List getMemberResourceIdList(Set domainNBNames, Set groupIds) throws Exception {
        List resIdList = new ArrayList();
        try {
            Long[] cgArr = CustomGroupUtil.getAllMappedCGIds(groupIds.toArray());
            String baseTableName = "Resource";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("CustomGroupMemberRel"), Table.getTable("Resource", "res"), new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Column nameCol = Column.getColumn("Resource", "RESOURCE_ID");
            Criteria criteria = new Criteria(nameCol, cgArr, QueryConstants.IN, false);

            if (domainNBNames != null && domainNBNames.size() > 0) {
                Column dnNameCol = Column.getColumn("res", "DOMAIN_NETBIOS_NAME");
                Criteria dnNameCri = new Criteria(dnNameCol, domainNBNames.toArray(), QueryConstants.IN, false);
                criteria = criteria.and(dnNameCri);
            }

            query.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("CustomGroupMemberRel");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("MEMBER_RESOURCE_ID"));
                }
            }
            logger.log(Level.INFO, "getMemberResourceIdList invoked for domains {0} and the group ids {1} List Size: {2}", new Object[]{domainNBNames, groupIds, resIdList.size()});
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Returns resources listed in BranchMemberResourceRel for the given branch office ids, limited
     * to RESOURCE_TYPE equal to targetType and, when domain names are given, to those domains. The
     * inner join to BranchOfficeDetails means only branches present there can match.
     */
    private static List getBranchMemberResourceIdList(Set domainNBNames, Set branchIds, int targetType) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "BranchMemberResourceRel";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTableName, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Add the branch office IDs condition
            Criteria bnameCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchIds.toArray(), QueryConstants.IN, false);
            // Add the domain net BIOS name condition
            if (domainNBNames != null && domainNBNames.size() > 0) {
                Criteria dnNameCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBNames.toArray(), QueryConstants.IN, false);
                bnameCri = bnameCri.and(dnNameCri);
            }
            // Add the target type condition
            Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
            bnameCri = bnameCri.and(resTypeCri);

            // Set the criteria to the query
            query.setCriteria(bnameCri);

            DataObject resultDO = SyMUtil.getPersistence().get(query);

            logger.log(Level.FINEST, "Branch member details retrieved: {0}", resultDO);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("BranchMemberResourceRel");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("RESOURCE_ID"));
                }
            }
            logger.log(Level.INFO, "getBranchMemberResourceIdList() invoked with domainName: {0} branchId: {1} targetType: {2} List Size: {3}", new Object[]{domainNBNames, branchIds, targetType, resIdList.size()});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception in getBranchMemberResourceIdList() while retrieving branch member details with domainName: " + domainNBNames + " branchName: " + branchIds + " targetType: " + targetType);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Builds one criteria per OS name, ORs them, ANDs the optional domain list and the resource
     * type, and returns PatchMgmtOSInfo resource IDs. At least one OS name is needed: with none,
     * the combined criteria stays null and the call ends in SyMException 1002.
     */
    private static List getOperatingSystemResourceIdList(Set domainNBNames, Set osNames, int targetType) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "PatchMgmtOSInfo";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Add the os name condition
            ArrayList osNameList = new ArrayList(osNames);
            Criteria osListCri = null;
            for (int i = 0; i < osNameList.size(); i++) {
                String osName = (String) osNameList.get(i);
                Criteria osCri = null;
                Criteria osCri1 = null;
                // Names are tested in order and the first branch whose substring check passes
                // wins, so order matters where one name contains another; the not-R2 and not-8.1
                // checks keep R2 and 8.1 names out of the broader branches ahead of them.
                if (osName.contains("Windows 2000")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 2000*", QueryConstants.LIKE, false);
                } else if (osName.contains("Windows XP")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows XP*", QueryConstants.LIKE, false);
                } else if (osName.contains("Vista")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Vista*", QueryConstants.LIKE, false);
                } else if (osName.contains("2003")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*2003*", QueryConstants.LIKE, false);
                } else if (osName.contains("2008") && !osName.contains("R2")) {
                    // Plain server 2008 matches names containing that text and drops any
                    // containing r2 through NOT_CONTAINS; the 2012, 2016, 2019 and 2022 branches
                    // follow the same pattern.
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2008*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*r2*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("2008 R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2008 r2*", QueryConstants.LIKE, false);
                } else if (osName.contains("Windows 7")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 7*", QueryConstants.LIKE, false);
                } else if (osName.contains("Windows 8") && !osName.contains("8.1")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 8*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*8.1*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("Windows 8.1")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 8.1*", QueryConstants.LIKE, false);
                } else if (osName.contains("Windows 10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Windows 11")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Windows 11*", QueryConstants.LIKE, false);
                } else if (osName.contains("2012") && !osName.contains("R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2012*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*r2*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("2012 R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2012 r2*", QueryConstants.LIKE, false);
                } else if (osName.contains("2016") && !osName.contains("R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2016*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*r2*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("2019") && !osName.contains("R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2019*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*r2*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("2022") && !osName.contains("R2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*server 2022*", QueryConstants.LIKE, false);
                    Criteria notr2Cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*r2*", QueryConstants.NOT_CONTAINS, false);
                    osCri = osCri.and(notr2Cri);
                } else if (osName.contains("Mac OS X - Snow Leopard")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Snow Leopard*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Yosemite")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Yosemite*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X Server - Snow Leopard")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X Server - Snow*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Lion")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Lion*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X Server - Lion")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X Server - Lion*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Mountain Lion")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Mountain Lion*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X Server - Mountain Lion")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X Server - Mountain*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Mavericks")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Mavericks*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - El Capitan")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - El Capitan*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Sierra")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*OS X - Sierra*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - High Sierra")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Mac OS X - High Sierra*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Mojave")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Mac OS X - Mojave*", QueryConstants.LIKE, false);
                } else if (osName.contains("Mac OS X - Catalina")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Mac OS X - Catalina*", QueryConstants.LIKE, false);
                } else if (osName.contains("macOS Big Sur")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*macOS - Big Sur*", QueryConstants.LIKE, false);
                } else if (osName.contains("macOS - Monterey")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*macOS - Monterey*", QueryConstants.LIKE, false);
                } else if (osName.contains("macOS - Ventura")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*macOS - Ventura*", QueryConstants.LIKE, false);
                } else if (osName.contains("macOS - Sonoma")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*macOS - Sonoma*", QueryConstants.LIKE, false);
                } else if (osName.contains("macOS - Sequoia")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*macOS - Sequoia*", QueryConstants.LIKE, false);
                }else if (osName.contains("Ubuntu 12.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 12.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 14.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 14.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 15.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 15.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 16.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 16.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 17.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 17.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 18.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 18.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 18.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 18.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 19.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 19.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 19.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 19.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 20.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 20.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 20.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 20.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 21.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 21.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 21.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 21.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 22.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 22.04*", QueryConstants.LIKE, false);
                }  else if (osName.contains("Ubuntu 22.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 22.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 23.04")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 23.04*", QueryConstants.LIKE, false);
                } else if (osName.contains("Ubuntu 23.10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Ubuntu 23.10*", QueryConstants.LIKE, false);
                } else if (osName.contains("Debian GNU/Linux 8")) {
                    // Linux distributions are matched by a family pattern ANDed with a space
                    // followed by the version, so Debian GNU/Linux 8 requires both *Debian * and *
                    // 8* in the stored name.
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                } else if (osName.contains("Debian GNU/Linux 7")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 7*", QueryConstants.LIKE, false));
                } else if (osName.contains("Debian GNU/Linux 9")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 9*", QueryConstants.LIKE, false));
                } else if (osName.contains("Debian GNU/Linux 10")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 10*", QueryConstants.LIKE, false));
                } else if (osName.contains("Debian GNU/Linux 11")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 11*", QueryConstants.LIKE, false));
                } else if (osName.contains("Debian GNU/Linux 12")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Debian *", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 12*", QueryConstants.LIKE, false));
                } else if (osName.contains("CentOS 6")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*CentOS*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 6*", QueryConstants.LIKE, false));
                } else if (osName.contains("CentOS 7")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*CentOS*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 7*", QueryConstants.LIKE, false));
                } else if (osName.contains("CentOS 8") && !osName.contains("stream")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*CentOS*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                } else if (osName.contains("CentOS 8-stream")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*CentOS*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* Stream*", QueryConstants.LIKE, false));
                } else if (osName.contains("CentOS 9-stream")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*CentOS*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 9*", QueryConstants.LIKE, false));
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* Stream*", QueryConstants.LIKE, false));
                }else if (osName.contains("Rocky 8")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Rocky*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                } else if (osName.contains("Rocky 9")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Rocky*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 9*", QueryConstants.LIKE, false));
                } else if (osName.contains("Amazon Linux 2")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Amazon Linux*", QueryConstants.LIKE, false);
                    // Amazon Linux 2023 adds * 2023*; any other Amazon Linux 2 name uses * 2 with
                    // no trailing wildcard, so the stored name must end with a space and 2.
                    if (osName.contains("2023")) {
                        osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 2023*", QueryConstants.LIKE, false));
                    } else {
                        osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 2", QueryConstants.LIKE, false));
                    }
                } else if (osName.contains("Pardus 17")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Pardus*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 17*", QueryConstants.LIKE, false));
                } else if (osName.contains("Pardus 19")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Pardus*", QueryConstants.LIKE, false);
                    // Pardus 19 accepts either * 19* or * Ondokuz* after the family pattern; the
                    // two are ORed first so the OR sits inside the AND.
                    osCri1 = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 19*", QueryConstants.LIKE, false);
                    osCri1 = osCri1.or(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* Ondokuz*", QueryConstants.LIKE, false));
                    osCri = osCri.and(osCri1);
                } else if (osName.contains("Pardus 21")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Pardus*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 21*", QueryConstants.LIKE, false));
                } else if (osName.contains("Oracle Linux Server 6")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Oracle Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 6*", QueryConstants.LIKE, false));
                } else if (osName.contains("Oracle Linux Server 7")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Oracle Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 7*", QueryConstants.LIKE, false));
                } else if (osName.contains("Oracle Linux Server 8")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Oracle Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                } else if (osName.contains("Oracle Linux Server 9")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Oracle Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 9*", QueryConstants.LIKE, false));
                } else if (osName.contains("Linux Mint 17")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Linux Mint*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 17*", QueryConstants.LIKE, false));
                } else if (osName.contains("Linux Mint 18")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Linux Mint*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 18*", QueryConstants.LIKE, false));
                } else if (osName.contains("Linux Mint 19")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Linux Mint*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 19*", QueryConstants.LIKE, false));
                } else if (osName.contains("Linux Mint 20")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Linux Mint*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 20*", QueryConstants.LIKE, false));
                } else if (osName.contains("Linux Mint 21")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Linux Mint*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 21*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 23")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 23*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 24")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 24*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 25")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 25*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 26")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 26*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 27")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 27*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 28")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 28*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 29")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 29*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 30")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 30*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 31")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 31*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 32")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 32*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 33")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 33*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 34")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 34*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 35")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 35*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 36")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 36*", QueryConstants.LIKE, false));
                } else if (osName.contains("Fedora 37")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 37*", QueryConstants.LIKE, false));
                }else if (osName.contains("Fedora 38")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Fedora*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 38*", QueryConstants.LIKE, false));
                } else if (osName.contains("Red Hat Enterprise Linux 6")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Red Hat Enterprise Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 6*", QueryConstants.LIKE, false));
                } else if (osName.contains("Red Hat Enterprise Linux 7")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Red Hat Enterprise Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 7*", QueryConstants.LIKE, false));
                } else if (osName.contains("Red Hat Enterprise Linux 8")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Red Hat Enterprise Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 8*", QueryConstants.LIKE, false));
                } else if (osName.contains("Red Hat Enterprise Linux 9")) {
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*Red Hat Enterprise Linux*", QueryConstants.LIKE, false);
                    osCri = osCri.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "* 9*", QueryConstants.LIKE, false));
                } else {
                    // Any other name is matched as a substring pattern built around the given
                    // text.
                    osCri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "*" + osName + "*", QueryConstants.LIKE, false);
                }
                // The first criteria built starts the list and each later one is ORed onto it.
                if (osCri != null && osListCri != null) {
                    osListCri = osListCri.or(osCri);
                } else if (osCri != null) {
                    osListCri = osCri;
                }
            }
            if (domainNBNames != null && domainNBNames.size() > 0) {
                Criteria dnNameCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBNames.toArray(), QueryConstants.IN, false);
                osListCri = osListCri.and(dnNameCri);
            }

            // Add the target type condition
            Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
            osListCri = osListCri.and(resTypeCri);

            // Set the criteria to the query
            query.setCriteria(osListCri);

            DataObject resultDO = SyMUtil.getPersistence().get(query);

            logger.log(Level.FINEST, "OS info details retrieved: {0}", resultDO);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("PatchMgmtOSInfo");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("RESOURCE_ID"));
                }
            }
            logger.log(Level.INFO, "getOperatingSystemResourceIdList() invoked with domainName: {0} Os list: {1} targetType: {2} List size: {3}", new Object[]{domainNBNames, osNames, targetType, resIdList.size()});
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception in getOperatingSystemResourceIdList() while retrieving branch member details with domainName: " + domainNBNames + " osNames: " + osNames + " targetType: " + targetType);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Returns InvComputer COMPUTER_IDs whose SYSTEM_TYPE starts with any of the given strings,
     * ORed together and limited by optional domains and by RESOURCE_TYPE. The join maps
     * COMPUTER_ID to Resource.RESOURCE_ID, so the returned values serve as resource IDs. An empty
     * list leaves the criteria null and ends in SyMException 1002.
     */
    private static List getSystemTypeResourceIdList(Set domainNBNames, ArrayList systemTypesList, int targetType) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "InvComputer";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Add the system type condition
            Criteria systemTypeCri = null;
            for (int i = 0; i < systemTypesList.size(); i++) {
                if (systemTypeCri == null) {
                    systemTypeCri = new Criteria(Column.getColumn("InvComputer", "SYSTEM_TYPE"), systemTypesList.get(i), QueryConstants.STARTS_WITH, false);
                } else {
                    systemTypeCri = systemTypeCri.or(new Criteria(Column.getColumn("InvComputer", "SYSTEM_TYPE"), systemTypesList.get(i), QueryConstants.STARTS_WITH, false));
                }
            }

            if (domainNBNames != null && domainNBNames.size() > 0) {
                Criteria dnNameCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBNames.toArray(), QueryConstants.IN, false);
                systemTypeCri = systemTypeCri.and(dnNameCri);
            }
            // Add the target type condition
            Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
            systemTypeCri = systemTypeCri.and(resTypeCri);

            // Set the criteria to the query
            query.setCriteria(systemTypeCri);

            DataObject resultDO = SyMUtil.getPersistence().get(query);

            logger.log(Level.FINEST, "Architecture details retrieved: {0}", resultDO);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("InvComputer");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("COMPUTER_ID"));
                }
            }
            logger.log(Level.INFO, "getSystemTypeResourceIdList() invoked with domainName: {0} systemTypes: {1} targetType: {2} List Size: {3}", new Object[]{domainNBNames, systemTypesList, targetType, resIdList.size()});
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception in getSystemTypeResourceIdList() while retrieving system type details with domainName: " + domainNBNames + " systemTypes: " + systemTypesList + " targetType: " + targetType);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Works like the system type lookup but matches InvProcessor.FAMILY with CONTAINS, reached
     * through InvHWComponent; the IDs are read from the InvComputer rows of the result, and an
     * empty list ends in SyMException 1002.
     */
    private static List getProcessorTypeResourceIdList(Set domainNBNames, ArrayList processorTypesList, int targetType) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "InvComputer";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTableName, "InvHWComponent", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWComponent", "InvProcessor", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Add the processor family condition
            Criteria processorTypeCri = null;
            for (int i = 0; i < processorTypesList.size(); i++) {
                if (processorTypeCri == null) {
                    processorTypeCri = new Criteria(Column.getColumn("InvProcessor", "FAMILY"), processorTypesList.get(i), QueryConstants.CONTAINS, false);
                } else {
                    processorTypeCri = processorTypeCri.or(new Criteria(Column.getColumn("InvProcessor", "FAMILY"), processorTypesList.get(i), QueryConstants.CONTAINS, false));
                }
            }

            if (domainNBNames != null && domainNBNames.size() > 0) {
                Criteria dnNameCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBNames.toArray(), QueryConstants.IN, false);
                processorTypeCri = processorTypeCri.and(dnNameCri);
            }
            // Add the target type condition
            Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
            processorTypeCri = processorTypeCri.and(resTypeCri);

            // Set the criteria to the query
            query.setCriteria(processorTypeCri);

            DataObject resultDO = SyMUtil.getPersistence().get(query);

            logger.log(Level.FINEST, "Architecture details retrieved: {0}", resultDO);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("InvComputer");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("COMPUTER_ID"));
                }
            }
            logger.log(Level.INFO, "getProcessorTypeResourceIdList() invoked with domainName: {0}  systemTypes: {1} targetType: {2} List Size: {3}", new Object[]{domainNBNames, processorTypesList, targetType, resIdList.size()});
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception in getSystemTypeResourceIdList() while retrieving system type details with domainName: " + domainNBNames + " systemTypes: " + processorTypesList + " targetType: " + targetType);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Matches computers whose InvComputer.COMPUTER_TYPE joins to a ComputerType row whose
     * COMPUTER_TYPE equals one of the given values exactly, and returns their COMPUTER_ID values
     * as resource IDs; an empty list ends in SyMException 1002.
     */
    private static List getChassisTypeResourceIdList(Set domainNBNames, ArrayList chassisTypeList, int targetType) throws Exception {
        List resIdList = new ArrayList();
        try {
            String baseTableName = "InvComputer";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTableName, "ComputerType", new String[]{"COMPUTER_TYPE"}, new String[]{"COMPUTER_TYPE_ID"}, Join.INNER_JOIN));

            query.addSelectColumn(Column.getColumn(null, "*"));

            // Add the chassis condition
            Criteria chassisTypeCri = null;
            for (int i = 0; i < chassisTypeList.size(); i++) {
                if (chassisTypeCri == null) {
                    chassisTypeCri = new Criteria(Column.getColumn("ComputerType", "COMPUTER_TYPE"), chassisTypeList.get(i), QueryConstants.EQUAL, false);
                } else {
                    chassisTypeCri = chassisTypeCri.or(new Criteria(Column.getColumn("ComputerType", "COMPUTER_TYPE"), chassisTypeList.get(i), QueryConstants.EQUAL, false));
                }
            }

            if (domainNBNames != null && domainNBNames.size() > 0) {
                Criteria dnNameCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainNBNames.toArray(), QueryConstants.IN, false);
                chassisTypeCri = chassisTypeCri.and(dnNameCri);
            }

            // Add the target type condition
            Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
            chassisTypeCri = chassisTypeCri.and(resTypeCri);

            // Set the criteria to the query
            query.setCriteria(chassisTypeCri);

            DataObject resultDO = SyMUtil.getPersistence().get(query);

            logger.log(Level.FINEST, "ChassisType details retrieved: {0}", resultDO);

            if (!resultDO.isEmpty()) {
                Iterator memberRows = resultDO.getRows("InvComputer");

                while (memberRows.hasNext()) {
                    Row memRow = (Row) memberRows.next();
                    resIdList.add(memRow.get("COMPUTER_ID"));
                }
            }
            logger.log(Level.INFO, "getChassisTypeResourceIdList() invoked with domainName: {0} chassisType: {1} targetType: {2} List Size {3}", new Object[]{domainNBNames, chassisTypeList, targetType, resIdList.size()});
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception in getChassisTypeResourceIdList() while retrieving chassis details with domainName: " + domainNBNames + " chassisType: " + chassisTypeList + " targetType: " + targetType);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resIdList;
    }

    /**
     * Returns true for filter classes 1, 2, 3, 4 and 7 and false for every other class.
     */
    private static boolean isADFilterClass(int filterClass) {
        boolean isADFilter = false;
        switch (filterClass) {
            case 1:
                isADFilter = true;
                break;
            case 2:
                isADFilter = true;
                break;
            case 3:
                isADFilter = true;
                break;
            case 4:
                isADFilter = true;
                break;
            case 7:
                isADFilter = true;
                break;
            default:
                break;
        }
        return isADFilter;
    }

    /**
     * Collects FC_PARAM_NAME -> FC_PARAM_VALUE pairs of one component from rows already held in
     * filterDO, without a database query. Properties is a Hashtable, so a null name or value
     * throws NullPointerException, and a repeated name keeps the last value read.
     */
    private static Properties getFilterComponentParams(DataObject filterDO, Long filterCompExprId) throws Exception {
        Properties props = new Properties();

        Column fcIdCol = Column.getColumn("FilterComponentParams", "FILTER_COMP_EXPR_ID");
        Criteria criteria = new Criteria(fcIdCol, filterCompExprId, QueryConstants.EQUAL, false);

        Iterator fparamRows = filterDO.getRows("FilterComponentParams", criteria);
        while (fparamRows.hasNext()) {
            Row fcrow = (Row) fparamRows.next();
            props.put(fcrow.get("FC_PARAM_NAME"), fcrow.get("FC_PARAM_VALUE"));
        }

        return props;
    }

    /**
     * Matches resources by DOMAIN_NETBIOS_NAME, RESOURCE_TYPE and CUSTOMER_ID in the Resource
     * table alone, with no directory lookup; domains that are not AD, and every domain when
     * platform 3 is selected, are resolved this way.
     */
    private static List getResourceIdListForWGFilterCompExpr(String workGroupName, int targetType, Long customerID) throws Exception {
        List resultList = new ArrayList();
        Column domainNBCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
        Criteria criteria = new Criteria(domainNBCol, workGroupName, QueryConstants.EQUAL, false);

        Column resTypeCol = Column.getColumn("Resource", "RESOURCE_TYPE");
        Criteria resTypeCri = new Criteria(resTypeCol, new Integer(targetType), QueryConstants.EQUAL);
        criteria = criteria.and(resTypeCri);

        Column custIDCol = Column.getColumn("Resource", "CUSTOMER_ID");
        Criteria custIDCri = new Criteria(custIDCol, customerID, QueryConstants.EQUAL);
        criteria = criteria.and(custIDCri);

        DataObject resultDO = SyMUtil.getPersistence().get("Resource", criteria);
        if (!resultDO.isEmpty()) {
            Iterator resRows = resultDO.getRows("Resource");

            while (resRows.hasNext()) {
                Row resRow = (Row) resRows.next();
                resultList.add(resRow.get("RESOURCE_ID"));
            }
        }

        logger.log(Level.INFO, "getResourceIdListForWGFilterCompExpr for Workgroup: {0} - List size: {1}", new Object[]{workGroupName, resultList.size()});
        return resultList;
    }

    /**
     * Looks up one named object. Computers (targetType 1) are returned only when SoMUtil's managed
     * computer check finds them. Users (targetType 2) are found in Resource, or a Resource row is
     * added for them. Any other target type returns an empty list.
     */
    private static List getResourceIdListForFilterCompExpr(String domainNetBIOSName, String resourceName, int targetType, Long customerID) throws Exception {
        List resultList = new ArrayList();
        if (targetType == 1) {
            DataObject resultDO = SoMUtil.getInstance().checkForManagedComputerInfoInDB(new Computer(resourceName, domainNetBIOSName, customerID, null));
            logger.log(Level.FINEST, "Result DO : {0} \t for domainNetBIOSName: {1}\t computerName: {2}\t targetType: {3}", new Object[]{resultDO, domainNetBIOSName, resourceName, targetType});
            if (resultDO != null && !resultDO.isEmpty()) {
                Iterator resRows = resultDO.getRows("Resource");

                while (resRows.hasNext()) {
                    Row resRow = (Row) resRows.next();
                    resultList.add(resRow.get("RESOURCE_ID"));
                }
            }

        } else if (targetType == 2) {
            DataObject resultDO = ResourceDataProvider.getResourceDetails(resourceName, domainNetBIOSName, targetType);
            if (resultDO.isEmpty()) {
                // Resolving a user name that is not stored yet adds its Resource row, so
                // evaluating a filter can create resources.
                Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(resourceName, domainNetBIOSName, new Integer(targetType), customerID, null);
                resultList.add(resRow.get("RESOURCE_ID"));
            } else {
                Row resRow = resultDO.getRow("Resource");
                resultList.add(resRow.get("RESOURCE_ID"));
            }
        }
        return resultList;
    }

    /**
     * Asks the AD access layer for the GUIDs matching one filter value; resourceType carries the
     * filter class id. Class 4 lists group members; 9 and 7 look up one object by name with type
     * argument 1 and 2; 3 reads objects under containerGUID honouring isExcludeSubOU; 2 reads with
     * a null container; other classes read under containerGUID with scope 2. GUIDs that are null
     * or '--' are dropped.
     */
    private static List getGUIDListForFilterCompExpr(String domainNetBIOSName, int resourceType, String filterValue, String containerGUID, int targetType, String adDomainName, boolean isExcludeSubOU, Long customerId) throws SyMException {
        List guidList = new ArrayList();
        try {
            List resultGUIDList = null;
            Properties props = null;
            String guid = null;
            int lsize = 0;
            int memSize = 0;
            if (resourceType == 4) {
                List members = DCApiFactoryProvider.getDCADAccessAPI().getGroupMemberDetails(domainNetBIOSName, filterValue, targetType, customerId);
                memSize = members.size();
                // Group member entries come in two shapes: MSP or SAS setups return Properties
                // keyed objectGUID, others return Rows with a GUID column, so each branch casts
                // accordingly.
                if (CustomerInfoUtil.getInstance().isMSPorSAS()) {
                    for (int k = 0; k < memSize; k++) {
                        Properties memRow = (Properties) members.get(k);
                        guid = (String) memRow.get("objectGUID");
                        if (guid != null && !guid.equalsIgnoreCase("--")) {
                            guidList.add(memRow.get("objectGUID"));
                        }
                    }

                } else {
                    for (int k = 0; k < memSize; k++) {
                        Row memRow = (Row) members.get(k);
                        guid = (String) memRow.get("GUID");
                        if (guid != null && !guid.equalsIgnoreCase("--")) {
                            guidList.add(guid);
                        }
                    }
                }

            } else if (resourceType == 9) {
                logger.log(Level.INFO, "getGUIDListForFilterCompExpr : this is computer filter");

                List attribList = new ArrayList();
                attribList.add("objectGUID");
                // The DNS-name lookup is tried first only when adDomainName holds something other
                // than empty or '--'; otherwise, or when it finds nothing, the lookup by name is
                // used.
                if (adDomainName != null && !adDomainName.equals("") && !adDomainName.equals("--")) {
                    String dnsName = filterValue + "." + adDomainName;
                    props = ADAccessProvider.getInstance().getComputerByDNSName(domainNetBIOSName, dnsName, attribList);
                }
                if (props == null) {
                    props = DCApiFactoryProvider.getDCADAccessAPI().getThisADObjectByName(domainNetBIOSName, filterValue, 1, attribList);
                }
                logger.log(Level.INFO, "getGUIDListForFilterCompExpr : props : " + props);
                if (props != null) {
                    guid = (String) props.get("objectGUID");
                    if (guid != null && !guid.equalsIgnoreCase("--")) {
                        guidList.add(guid);
                    }
                }
                logger.log(Level.INFO, "getGUIDListForFilterCompExpr : guidList : " + guidList);
            } else if (resourceType == 7) {
                List attribList = new ArrayList();
                attribList.add("objectGUID");
                props = DCApiFactoryProvider.getDCADAccessAPI().getThisADObjectByName(domainNetBIOSName, filterValue, 2, attribList);
                if (props != null) {
                    guid = (String) props.get("objectGUID");
                    if (guid != null && !guid.equalsIgnoreCase("--")) {
                        guidList.add(guid);
                    }
                }
            } else {
                List attribList = new ArrayList();
                attribList.add("objectGUID");
                attribList.add("name");
                if (resourceType == 3) {
                    resultGUIDList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainNetBIOSName, targetType, containerGUID, attribList, isExcludeSubOU);
                } else if (resourceType == 2) {
                    resultGUIDList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainNetBIOSName, targetType, null, attribList, isExcludeSubOU);
                } else {
                    // Other classes, such as class 1 reached from getTargets with a null
                    // container, use the overload taking an int scope of 2 instead of the sub-OU
                    // flag.
                    int containerScope = 2;
                    resultGUIDList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainNetBIOSName, targetType, containerGUID, attribList, containerScope);
                }
                if (resultGUIDList != null) {
                    lsize = resultGUIDList.size();
                    for (int s = 0; s < lsize; s++) {
                        props = (Properties) resultGUIDList.get(s);
                        if (props != null) {
                            guid = (String) props.get("objectGUID");
                            if (guid != null && !guid.equalsIgnoreCase("--")) {
                                guidList.add(guid);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "getGUIDListForFilterCompExpr filterValue : {0} returning guidList count : {1} ", new Object[]{filterValue, guidList.size()});
        logger.log(Level.FINEST, "getGUIDListForFilterCompExpr returning guidList : {0} ", guidList);

        return guidList;
    }

    /**
     * Maps GUIDs of one domain to resource IDs. Outside MSP or SAS setups, each GUID is looked up
     * in Resource joined with ADResource and, when absent, fetched from AD and stored so it gets
     * an ID. Callers pass the target type as resourceType. customerID is a primitive long, so a
     * null Long from the caller fails on unboxing.
     */
    private static List getResourceIdsForGUIDs(List guidList, String domainNBName, int resourceType, long customerID) throws SyMException {

        List ridList = new ArrayList();
        try {
            logger.log(Level.INFO, "Into getResourceIdsForGUIDs method Total Guid: {0} Domain Name: {1} Resource Type: {2} Customer Id: {3}", new Object[]{guidList.size(), domainNBName, resourceType, customerID});
            // MSP or SAS setups return early through the bulk method, so the update-scope
            // registration and the per-GUID path below apply only to other setups.
            if (CustomerInfoUtil.getInstance().isMSPorSAS()) {
                return getResourceIdsForGUIDsForMSP(guidList, domainNBName, resourceType, customerID);
            }
            int size = guidList.size();
            if (size > 0) {
                // The domain is registered with ADUpdateScopeProvider before any lookup, but only
                // when there is at least one GUID.
                ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainNBName, null);
            }
            for (int s = 0; s < size; s++) {
                String guid = "";
                try {
                    guid = (String) guidList.get(s);
                    Long resId = getResIdFromDBForGUID(guid, domainNBName);
                    if (resId == null) {
                        logger.log(Level.INFO, "The Resource id is null for the guid:{0} ", new Object[]{guid});
                        Properties resProps = ADAccessProvider.getInstance().getThisADObjectByGUID(domainNBName, guid, resourceType, null);
                        // A GUID that AD no longer returns is skipped, so the result can be
                        // shorter than the input list.
                        if (resProps == null) {
                            continue;
                        }

                        List resList = new ArrayList();
                        resList.add(resProps);

                        ADObjectsConvertor obj = new ADObjectsConvertor();
                        // ADObjectsConvertor yields a list of row lists, and only the first one,
                        // for this single object, is used; its Resource row is stamped with the
                        // caller's customer id and moved to the end of the list.
                        List lisADObjects = obj.convertToListOfRows(domainNBName, resourceType, resList);
                        resList = (List) lisADObjects.get(0);
                        for (int i = 0; i < resList.size(); i++) {
                            Row resRow = (Row) resList.get(i);
                            if (resRow.getTableName().equals("Resource")) {
                                resRow.set("CUSTOMER_ID", customerID);
                                resList.remove(i);
                                resList.add(resRow);
                            }
                        }
                        // For target type 2 only the Resource and ADResource rows are kept before
                        // storing; any other rows from the conversion are dropped.
                        if (resourceType == 2) {
                            List rList = new ArrayList();
                            Row resRow = DBUtil.getRowForTable(resList, "Resource");
                            if (resRow != null) {
                                rList.add(resRow);
                            }
                            Row adResRow = DBUtil.getRowForTable(resList, "ADResource");
                            if (adResRow != null) {
                                rList.add(adResRow);
                            }
                            resList = rList;

                        }
                        // ResourceDataPopulator stores the rows, and the new RESOURCE_ID is read
                        // back from the DataObject it returns.
                        DataObject resultDO = ResourceDataPopulator.addOrUpdateResource(resList, resourceType);
                        resId = (Long) resultDO.getFirstValue("Resource", "RESOURCE_ID");

                    }
                    ridList.add(resId);
                } catch (Exception e) {
                    String errorMessage = "Exception occurred for the Guid: " + guid;
                    logger.log(Level.WARNING, errorMessage, e);
                    // A failure on one GUID is logged with that GUID and rethrown, ending the
                    // whole conversion with SyMException 1002.
                    throw e;

                }
            }
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        logger.log(Level.INFO, "getResourceIdsForGUIDs - Domain: {0} - resourceidslist count {1}", new Object[]{domainNBName, ridList.size()});

        return ridList;
    }

    /**
     * Bulk conversion for MSP or SAS setups. Computers (type 1) are matched by
     * ManagedComputer.GUID within the customer, with no domain filter and no creation. Other types
     * are matched through ADResource; GUIDs not found are added from ContainerADObjectRel and
     * matched again. guidList is modified: GUIDs that were found are removed from it.
     */
    private static List getResourceIdsForGUIDsForMSP(List guidList, String domainNBName, int resourceType, long customerID) throws SyMException {
        List ridList = new ArrayList();
        try {
            if (resourceType == 1) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria resourceCriteria = new Criteria(new Column("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL);
                Criteria customerCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                Criteria guidCriteria = new Criteria(new Column("ManagedComputer", "GUID"), guidList.toArray(), QueryConstants.IN);
                query.setCriteria(guidCriteria.and(customerCriteria).and(resourceCriteria));
                query.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
                DataObject resultDO = SyMUtil.getPersistence().get(query);
                if (resultDO != null) {
                    Iterator iterator = resultDO.getRows("ManagedComputer");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long resourceId = (Long) row.get("RESOURCE_ID");
                        ridList.add(resourceId);
                    }
                }

            } else {
                // The first pass collects known IDs and strips their GUIDs, leaving exactly those
                // that need rows created; the second pass then picks up the IDs created for them.
                getResIdsFromMap(guidList, domainNBName, ridList);
                if (guidList.size() > 0) {
                    addADUserToDBForMSP(guidList, resourceType, domainNBName, customerID, false);
                    getResIdsFromMap(guidList, domainNBName, ridList);
                }
            }
            logger.log(Level.INFO, "getResourceIdsForGUIDsForMSP - resourcelist count {0}", ridList.size());
            return ridList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting resource id for MSP", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Builds Resource, ADResource and ADUser rows for each ContainerADObjectRel entry matching the
     * GUIDs and type, and the domain when it is not blank. The rows go to ADDataUpdator:
     * populateResourceDetails when isUpdate is true, addUserResourceDetails otherwise. With no
     * matching entries an empty list is still passed on.
     */
    public static void addADUserToDBForMSP(List guidList, int resourceType, String domainNBName, long customerID, boolean isUpdate) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
            query.addJoin(new Join("ContainerADObjectRel", "Container", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
            Criteria resourceCriteria = new Criteria(new Column("ContainerADObjectRel", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL);
            Criteria domainCriteria = null;
            if (StringUtils.isNotBlank(domainNBName)) {
                domainCriteria = new Criteria(new Column("Container", "DOMAIN_NETBIOS_NAME"), domainNBName, QueryConstants.EQUAL, Boolean.FALSE);
            }
            Criteria guidCriteria = new Criteria(new Column("ContainerADObjectRel", "GUID"), guidList.toArray(), QueryConstants.IN);

            query.addSelectColumn(new Column("ContainerADObjectRel", "ADOBJECT_ID"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "CONTAINER_ID"));
            query.addSelectColumn(new Column("Container", "CONTAINER_ID"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "NAME"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "GUID"));
            query.addSelectColumn(new Column("Container", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "AD_CREATED_TIME"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "UPDATED_TIME"));
            query.addSelectColumn(new Column("ContainerADObjectRel", "DN"));
            query.addSelectColumn(new Column("Container", "GUID"));
            query.setCriteria(guidCriteria.and(resourceCriteria).and(domainCriteria));
            DataObject resultDo = SyMUtil.getPersistence().get(query);
            List adAllUserDetails = new ArrayList();
            if (!resultDo.isEmpty()) {
                Iterator rows = resultDo.getRows("ContainerADObjectRel");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    List adPerUser = new ArrayList();
                    Row resRow = new Row("Resource");
                    resRow.set("NAME", row.get("NAME"));
                    resRow.set("RESOURCE_TYPE", resourceType);
                    // The parent Container row, already in the same result, supplies the domain
                    // name and the PARENT_GUID of the AD row.
                    Row containerRow = resultDo.getRow("Container", new Criteria(new Column("Container", "CONTAINER_ID"), row.get("CONTAINER_ID"), QueryConstants.EQUAL));
                    resRow.set("DOMAIN_NETBIOS_NAME", containerRow.get("DOMAIN_NETBIOS_NAME"));
                    resRow.set("CUSTOMER_ID", customerID);
                    // DB_ADDED_TIME is the current time in epoch milliseconds; fields with no
                    // source value are filled with '--'.
                    resRow.set("DB_ADDED_TIME", System.currentTimeMillis());
                    Row adResRow = new Row("ADResource");
                    adResRow.set("GUID", row.get("GUID"));
                    adResRow.set("DOMAIN_NAME", containerRow.get("DOMAIN_NETBIOS_NAME"));
                    adResRow.set("CREATION_TIME", row.get("AD_CREATED_TIME"));
                    adResRow.set("MODIFIED_TIME", row.get("UPDATED_TIME"));
                    adResRow.set("DN", row.get("DN"));
                    adResRow.set("DESCRIPTION", "--");
                    adResRow.set("PARENT_GUID", containerRow.get("GUID"));
                    Row adUserRow = new Row("ADUser");
                    adUserRow.set("DISPLAY_NAME", row.get("NAME"));
                    adUserRow.set("NOTES", "--");
                    adPerUser.add(resRow);
                    adPerUser.add(adResRow);
                    adUserRow.set("MANAGER", "--");
                    adPerUser.add(adUserRow);
                    adAllUserDetails.add(adPerUser);
                }
            }
            if (isUpdate) {
                ADDataUpdator.getInstance().populateResourceDetails(adAllUserDetails, resourceType);
            } else {
                ADDataUpdator.getInstance().addUserResourceDetails(adAllUserDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while adding user to AD tables", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Appends the resource IDs found for the GUIDs to ridList and removes those GUIDs from
     * guidList, so afterwards guidList holds only GUIDs with no stored resource in the domain.
     */
    private static void getResIdsFromMap(List guidList, String domainNBName, List ridList) throws Exception {
        {
            try {
                Map<String, Long> resIdsFromDBForGuids = getResIdsFromDBForGuids(guidList, domainNBName);
                Iterator<Map.Entry<String, Long>> iterator = resIdsFromDBForGuids.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> next = iterator.next();
                    ridList.add(next.getValue());

                }
                // removeAll uses the map's String keys, so a GUID is stripped only when its list
                // entry equals the stored GUID text.
                guidList.removeAll(resIdsFromDBForGuids.keySet());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Caught exception while getting resource id for MSP user configuration", e);
                throw new SyMException(1002, e.getMessage(), e);

            }
        }
    }

    /**
     * Returns the RESOURCE_ID of the first Resource row in the domain whose ADResource GUID equals
     * guid, or null when none matches; a database error becomes SyMException 1002.
     */
    private static Long getResIdFromDBForGUID(String guid, String domainName) throws Exception {
        Long resId = null;

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Column resDnNameCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
        Criteria criteria = new Criteria(resDnNameCol, domainName, QueryConstants.EQUAL, false);
        Column guidCol = Column.getColumn("ADResource", "GUID");
        Criteria guidCri = new Criteria(guidCol, guid, QueryConstants.EQUAL, false);

        criteria = criteria.and(guidCri);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(null, "*"));

        DataObject resultDO = null;

        try {
            resultDO = SyMUtil.getPersistence().get(query);

            if (!resultDO.isEmpty()) {
                resId = (Long) resultDO.getFirstValue("Resource", "RESOURCE_ID");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving GUID details from DB for given GUID: " + guid + "   domainName: " + domainName, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return resId;
    }

    /**
     * Bulk form of the GUID lookup: returns GUID -> RESOURCE_ID for the GUIDs stored in the
     * domain, keyed by each GUID's string form. GUIDs with no stored resource are absent from the
     * map, and when one GUID maps to several rows the last one read wins.
     */
    private static Map getResIdsFromDBForGuids(List guids, String domainName) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria domainCriteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, Boolean.FALSE);
        Criteria guidCriteria = new Criteria(new Column("ADResource", "GUID"), guids.toArray(), QueryConstants.IN);
        query.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("ADResource", "GUID"));
        query.setCriteria(guidCriteria.and(domainCriteria));
        HashMap<String, Long> resIdGuidMap = new HashMap<String, Long>();
        try {
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator rows = resultDO.getRows("ADResource");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    resIdGuidMap.put(row.get("GUID").toString(), Long.parseLong(row.get("RESOURCE_ID").toString()));
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Caught exception while retrieving Resource id details from DB for given domainName: " + domainName, e);
            throw new SyMException(1002, e.getMessage(), e);
        }
        return resIdGuidMap;
    }

    /**
     * Removes one occurrence of each element of subList from sourceList, in place, and returns the
     * same list; [1,2,2,3] with subList [2,4] becomes [1,2,3].
     */
    private static List removeSubList(List sourceList, List subList) throws Exception {

        for (int i = 0; i < subList.size(); i++) {
            sourceList.remove(subList.get(i));

        }

        return sourceList;
    }

    /**
     * Returns the elements common to both lists. It walks the shorter list (sourceList when the
     * sizes are equal) and checks membership in a copy of the longer one. For [1,2,3] and
     * [3,2,5,6] it walks [1,2,3] and returns [2,3], keeping that list's order and duplicates. Each
     * check is linear, so cost grows with the product of the sizes.
     */
    private static List refineSubList(List sourceList, List subList) throws Exception {
        List scopeResourceIDList = null;
        List refineResourceIDList = null;
        List includeResourceList = new ArrayList();
        if (sourceList.size() > subList.size()) {
            scopeResourceIDList = new ArrayList(sourceList);
            refineResourceIDList = new ArrayList(subList);

        } else {
            scopeResourceIDList = new ArrayList(subList);
            refineResourceIDList = new ArrayList(sourceList);
        }

        for (int i = 0; i < refineResourceIDList.size(); i++) {
            if (scopeResourceIDList.contains(refineResourceIDList.get(i))) {
                includeResourceList.add(refineResourceIDList.get(i));

            }
        }

        return includeResourceList;
    }

    /**
     * Maps filter classes 1, 3, 4, 7 and 9 to 5, 6, 7, 2 and 1; every other class gets 111.
     */
    private static int getResourceTypeForFilterClass(int filterClass) {
        int resourceType = 111;
        switch (filterClass) {
            case 1:
                resourceType = 5;
                break;
            case 3:
                resourceType = 6;
                break;
            case 4:
                resourceType = 7;
                break;
            case 7:
                resourceType = 2;
                break;
            case 9:
                resourceType = 1;
                break;
            default:
                break;
        }
        return resourceType;
    }

    /**
     * Updates targets status summary of all configurations present under the given collection.
     *
     * @param collectionId Collection ID
     * @throws SyMException
     */
    public static void updateCollectionTargetSummary(Long collectionId) throws SyMException {
        // Rebuilds the summary row of each configuration in the collection one at a time; an
        // exception on one configuration stops the loop and leaves the later ones as they were.
        List configIds = ConfigUtil.getConfigurationIds(collectionId);
        int size = configIds.size();
        for (int i = 0; i < size; i++) {
            Long configDataId = (Long) configIds.get(i);
            TargetsUpdateUtilNew.updateConfigTargetSummary(configDataId);
        }
    }

    /**
     * Updates targets status summary of configuration with the given config ID.
     *
     * @param configDataId Configuration ID
     * @throws SyMException
     */
    public static void updateConfigTargetSummary(Long configDataId) throws SyMException {
        try {
            // Six counts come from StatusUtil, three of them applied counts for status values 6, 7
            // and 8; all are gathered before the summary row is read.
            int totalTgt = StatusUtil.getTargetResourcesCount(configDataId);
            int successTgt = StatusUtil.getAppliedResourcesCount(configDataId, new Integer(6));
            int failureTgt = StatusUtil.getAppliedResourcesCount(configDataId, new Integer(7));
            int unmatchedTgt = StatusUtil.getAppliedResourcesCount(configDataId, new Integer(8));
            int inactiveTgt = StatusUtil.getInactiveResourcesCount(configDataId);
            int pendingTgt = StatusUtil.getPendingResourcesCount(configDataId);

            String targetTblName = "TargetStatusSummary";
            Column col = Column.getColumn(targetTblName, "CONFIG_DATA_ID");
            Criteria criteria = new Criteria(col, configDataId, QueryConstants.EQUAL);
            DataObject configTargetDO = SyMUtil.getPersistence().get(targetTblName, criteria);

            // An existing summary row is overwritten with the fresh counts; otherwise a new row is
            // built and added.
            if (!configTargetDO.isEmpty()) {
                Row configTargetRow = configTargetDO.getFirstRow(targetTblName);
                configTargetRow.set("TOTAL_TARGET", new Integer(totalTgt));
                configTargetRow.set("SUCCESS_TARGET", new Integer(successTgt));
                configTargetRow.set("FAILURE_TARGET", new Integer(failureTgt));
                configTargetRow.set("UNMATCHED_TARGET", new Integer(unmatchedTgt));
                configTargetRow.set("INACTIVE_TARGET", new Integer(inactiveTgt));
                configTargetRow.set("PENDING_TARGET", new Integer(pendingTgt));
                configTargetDO.updateRow(configTargetRow);
                SyMUtil.getPersistence().update(configTargetDO);
            } else {
                // constructDataObject gives an empty DataObject to carry the single new row into
                // add.
                configTargetDO = SyMUtil.getPersistence().constructDataObject();
                Row configTargetRow = new Row(targetTblName);
                configTargetRow.set("CONFIG_DATA_ID", configDataId);
                configTargetRow.set("TOTAL_TARGET", new Integer(totalTgt));
                configTargetRow.set("SUCCESS_TARGET", new Integer(successTgt));
                configTargetRow.set("FAILURE_TARGET", new Integer(failureTgt));
                configTargetRow.set("UNMATCHED_TARGET", new Integer(unmatchedTgt));
                configTargetRow.set("INACTIVE_TARGET", new Integer(inactiveTgt));
                configTargetRow.set("PENDING_TARGET", new Integer(pendingTgt));
                configTargetDO.addRow(configTargetRow);
                SyMUtil.getPersistence().add(configTargetDO);
            }
        } catch (Exception ex) {
            String errMsg = "Caught exception while updating target summary for config data id: " + configDataId;
            // Failures carry the config id in the message and code 1001.
            throw new SyMException(1001, errMsg, ex);
        }
    }

    /**
     * Returns the RESOURCE_IDs matched by a dynamic custom group's stored criteria, optionally
     * limited to a domain and a customer. The stored criteria maps are renamed into the keys
     * iterateCriteriaList reads before the query is built, and a null query from that call yields
     * an empty list.
     */
    public static ArrayList getConfigCriteriaResourceList(Long customerId, String domainName, Long cgId) throws SyMException {

        ArrayList resourceList = new ArrayList();
        try {

            ArrayList criteriaList = SoMDynamicCustomGroupUtil.getCGFilterCriteria(cgId);

            Iterator itr = criteriaList.iterator();

            ArrayList convCriteriaList = new ArrayList();

            while (itr.hasNext()) {
                HashMap newHash = new HashMap();
                HashMap criteriaHash = (HashMap) itr.next();
                // Key renaming: logicalOperator becomes andOr, columnId becomes columnName,
                // comparator becomes criteriaType, and the criteriaValue list is joined with
                // commas, so [a, b] becomes a,b. A null value list throws NullPointerException and
                // ends as SyMException 1001.
                newHash.put("andOr", criteriaHash.get("logicalOperator"));
                newHash.put("columnName", criteriaHash.get("columnId"));
                newHash.put("criteriaType", criteriaHash.get("comparator"));
                List<String> criteriaValueList = (List<String>) criteriaHash.get("criteriaValue");
                newHash.put("criteriaValue", String.join(",", criteriaValueList));
                convCriteriaList.add(newHash);
            }

            // No resource IDs are supplied to iterateCriteriaList; only the converted criteria
            // shape the query.
            Long[] resIds = new Long[0];

            SelectQuery cgCriteriaQuery = SoMDynamicCustomGroupUtil.iterateCriteriaList(convCriteriaList, resIds);
            if (cgCriteriaQuery != null) {
                Criteria cri;
                // Domain and customer limits are ANDed onto the query's own criteria only when the
                // corresponding argument is not null.
                if (domainName != null) {
                    Criteria domainCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, Boolean.FALSE);
                    cri = cgCriteriaQuery.getCriteria().and(domainCri);
                } else {
                    cri = cgCriteriaQuery.getCriteria();
                }
                if (customerId != null) {
                    Criteria customerCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                    cri = cri.and(customerCri);
                }
                cgCriteriaQuery.setCriteria(cri);
                DataObject criDobj = SyMUtil.getPersistence().get(cgCriteriaQuery);
                // DataObject.get(table, column) iterates the RESOURCE_ID values of all Resource
                // rows in the result.
                Iterator itrRes = criDobj.get("Resource", "RESOURCE_ID");
                while (itrRes.hasNext()) {
                    resourceList.add(itrRes.next());
                }

            } else {
                logger.log(Level.INFO, "iteratecriteriaList returns null Query");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getConfigCriteriaResourceList ", e);
            String errMsg = "Caught exception while fetching targets in dynamic custom group";
            throw new SyMException(1001, errMsg, e);
        }
        return resourceList;
    }

    /**
     * Returns the collection's MODIFIED_TIME. When the row is missing or the read fails, the
     * current time is returned instead, and a read failure is only logged at SEVERE.
     */
    public static Long getCollnModifiedTime(Long collectionID) {
        Long modifiedTime = System.currentTimeMillis();
        Column col = Column.getColumn("Collection", "COLLECTION_ID");
        Criteria criteria = new Criteria(col, collectionID, QueryConstants.EQUAL);
        try {
            DataObject collectionDO = SyMUtil.getPersistence().get("Collection", criteria);
            if (!collectionDO.isEmpty()) {
                Row configTargetRow = collectionDO.getFirstRow("Collection");
                modifiedTime = (Long) configTargetRow.get("MODIFIED_TIME");
            }
        } catch (DataAccessException ex) {
            Logger.getLogger(TargetsUpdateUtilNew.class.getName()).log(Level.SEVERE, null, ex);
        }
        return modifiedTime;
    }
}
