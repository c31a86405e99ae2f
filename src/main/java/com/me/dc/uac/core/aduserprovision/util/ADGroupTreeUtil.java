/*
 * Builds a map from each requested directory group resource id to the member resource ids recorded
 * for it, read from DirObjArrLngVal rows joined to DirResRel. The public static getGroupMembers
 * creates a fresh instance, fills its adGroupTreeMap through constructCGTree from one query built
 * by getGroupMembersDataSet, then reads each group back. That query keeps only rows modified after
 * the earliest domain sync time from getLastSyncTime. The exception is when sync settings exist:
 * groups that getGroupsResIDConfiguredInADUserSyncSettings does not find in ADSecurityGroup are
 * then fetched without that limit.
 */
package com.me.dc.uac.core.aduserprovision.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.uac.core.aduserprovision.model.ADGroupDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADGroupTreeUtil {

    /**
     * Keyed by group resource id; each entry holds the plain member ids and child group ids seen
     * in the query rows. It lives only for one static getGroupMembers call.
     */
    private final Map<Long, ADGroupDetails> adGroupTreeMap = new HashMap<>();

    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");


    private DMDataSetWrapper getGroupMembersDataSet(Set<Long> groupResId, ADUserSyncSettings adUserSyncSettings, Long dmDomainID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjArrLngVal"));
        Join join = new Join("DirObjArrLngVal", "DirResRel", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN);
        ADUserProvisionAPI adUserProvisionAPI = ApiFactoryProvider.getAdUserProvisioningAPI();
        // Whether settings exist is decided by this lookup; the adUserSyncSettings parameter is
        // used only in the log line below.
        Optional<ADUserSyncSettings> adUserSyncSettingsOptional = adUserProvisionAPI.getAdUserSyncSettings();
        Criteria criteria = null;
        if (adUserSyncSettingsOptional.isPresent()) {
            //Collect Groups ResIDs which are configured in ADUserSyncSettings
            Set<Long> groupsAvailableInADSecurityGroup = getGroupsResIDConfiguredInADUserSyncSettings(groupResId);
            criteria = new Criteria(Column.getColumn("DirObjArrLngVal", "VALUE_RESOURCE_ID"), groupsAvailableInADSecurityGroup.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("DirObjArrLngVal", "DIR_RESOURCE_TYPE"), new Object[]{2, 7}, QueryConstants.IN));


            //Fetch details only for modified after last sync time for first sync fetch all data
            Long lastSyncTime = getLastSyncTime(groupResId, dmDomainID);
            // A null time becomes -1, so the greater-than filter keeps every row with a
            // non-negative MODIFIED_AT, which gives the full fetch of a first sync.
            lastSyncTime = lastSyncTime == null ? -1 : lastSyncTime;
            criteria = criteria.and(new Criteria(Column.getColumn("DirResRel", "MODIFIED_AT"), lastSyncTime, QueryConstants.GREATER_THAN));
            Set<Long> groupResIDCpy = new HashSet<>(groupResId);
            //Fetch details for groups who are not configured in ADUserSyncSettings
            groupResIDCpy.removeAll(groupsAvailableInADSecurityGroup);
            // Example: for input {10, 20} with only 10 configured and a last sync time of 500, the
            // filter becomes (VALUE_RESOURCE_ID in {10} and type in {2, 7} and MODIFIED_AT > 500)
            // or VALUE_RESOURCE_ID in {20}. The or branch carries neither the type nor the time
            // condition, so group 20 gets all its rows.
            if (!groupResIDCpy.isEmpty()) {
                criteria = criteria.or(new Criteria(Column.getColumn("DirObjArrLngVal", "VALUE_RESOURCE_ID"), groupResIDCpy.toArray(), QueryConstants.IN));
            }
        } else {
            // Without sync settings, every input group is filtered by type and time alike.
            criteria = new Criteria(Column.getColumn("DirObjArrLngVal", "VALUE_RESOURCE_ID"), groupResId.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("DirObjArrLngVal", "DIR_RESOURCE_TYPE"), new Object[]{2, 7}, QueryConstants.IN));
            Long lastSyncTime = getLastSyncTime(groupResId, dmDomainID);
            lastSyncTime = lastSyncTime == null ? -1 : lastSyncTime;
            criteria = criteria.and(new Criteria(Column.getColumn("DirResRel", "MODIFIED_AT"), lastSyncTime, QueryConstants.GREATER_THAN));
        }

        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);

        // constructCGTree reads VALUE_RESOURCE_ID, RESOURCE_ID and DIR_RESOURCE_TYPE by name, so
        // these selected columns must stay.
        selectQuery.addSelectColumn(new Column("DirObjArrLngVal", "VALUE_RESOURCE_ID")); //Group ResID
        selectQuery.addSelectColumn(new Column("DirObjArrLngVal", "RESOURCE_ID")); //Group Member's ResID
        selectQuery.addSelectColumn(new Column("DirObjArrLngVal", "DIR_RESOURCE_TYPE"));
        selectQuery.addSelectColumn(new Column("DirObjArrLngVal", "OBJ_ID"));
        
        selectQuery.addSelectColumn(new Column("DirResRel", "OBJ_ID"));

        LOGGER.log(Level.INFO, "*** SYNCING DATA FOR SPECIFIC GROUPS ALONE *** ; Last SuccessFul Sync Time : " + adUserSyncSettings.getLastSuccessfullySyncTime());
        return DMDataSetWrapper.executeQuery(selectQuery);
    }


    /**
     * Need to collect all groups which are configured in ADUserSyncSettings
     */
    private Set<Long> getGroupsResIDConfiguredInADUserSyncSettings(Set<Long> groupResIDs) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
            // The inner join keeps only groups whose GUID also appears in ADSecurityGroup; those
            // are the groups counted as configured.
            Join join = new Join("DirResRel", "ADSecurityGroup", new String[]{"GUID"}, new String[]{"GUID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("DirResRel", "RESOURCE_ID"), groupResIDs.toArray(), QueryConstants.IN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column("DirResRel", "OBJ_ID"));
            selectQuery.addSelectColumn(new Column("DirResRel", "RESOURCE_ID")); //Group ResID
            selectQuery.addSelectColumn(new Column("ADSecurityGroup", "GROUP_ID"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!SyMUtil.dataObjectHasValues(dataObject, "DirResRel")) {
                // With no matching rows, no input group counts as configured, so the caller
                // fetches every group in full through the or clause.
                return new HashSet<>();
            }
            Set<Long> groupResId = new HashSet<>();
            // Collecting into a set means a group matched by several ADSecurityGroup rows is added
            // once.
            Iterator it = dataObject.getRows("DirResRel");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long resID = (Long) row.get("RESOURCE_ID");
                groupResId.add(resID);

            }
            return groupResId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"*** Exception in getGroupsResIDConfiguredInADUserSyncSettings *** : ", e);
        }
        // On failure every input group counts as configured.
        return groupResIDs;
    }

    /**
     * Returns the earliest LAST_SYNC_INITIATED among the sync-detail rows of the domains that the
     * input groups' rows point to, or -1 when the query fails.
     */
    private Long getLastSyncTime(Set<Long> groupResId, Long dmDomainID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjArrLngVal"));
            Join join = new Join("DirObjArrLngVal", "DMDomainSyncDetails", new String[]{"DM_DOMAIN_ID"}, new String[]{"DM_DOMAIN_ID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("DirObjArrLngVal", "VALUE_RESOURCE_ID"), groupResId.toArray(), QueryConstants.IN);
            selectQuery.addJoin(join);

            if (dmDomainID != null) {
                // With a domain id, the rows are narrowed to that one domain; with null, every
                // joined domain counts.
                selectQuery.setCriteria(criteria.and(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"), dmDomainID, 0));
            } else {
                selectQuery.setCriteria(criteria);
            }

            selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "LAST_SYNC_INITIATED"));
            // The ascending sort makes the first value the earliest initiation time, so the
            // caller's MODIFIED_AT filter gets the widest window across the matched domains.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("DMDomainSyncDetails", "LAST_SYNC_INITIATED"), true));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return (Long) dataObject.getFirstValue("DMDomainSyncDetails", "LAST_SYNC_INITIATED");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"*** Exception in getLastSyncTime *** : ", e);
        }
        // Returning -1 on failure lets the caller's MODIFIED_AT filter pass every non-negative
        // timestamp.
        return -1L;
    }

    /**
     * Fills adGroupTreeMap from a single query of direct membership rows. It does not query again
     * for the child groups it discovers, so their own members are not loaded. A null or empty
     * input leaves the map empty.
     */
    private void constructCGTree(Set<Long> groupResIds, ADUserSyncSettings adUserSyncSettings,Long dmDomainID) throws Exception {
        if ((groupResIds == null) || groupResIds.isEmpty()) {
            return;
        }
        
        DMDataSetWrapper cgMembersDao = getGroupMembersDataSet(groupResIds, adUserSyncSettings,dmDomainID);
        Set<Long> newMemberResIds = new HashSet<>();
        //populate adGroupTreeMap with group ids and their members
        while (cgMembersDao.next()) {
            Long memberResourceId = (Long) cgMembersDao.getValue("RESOURCE_ID");
            Integer memberResourceType = (Integer) cgMembersDao.getValue("DIR_RESOURCE_TYPE");
            Long groupResId = (Long) cgMembersDao.getValue("VALUE_RESOURCE_ID");

            // A row of type 7 is recorded as a child group: it is added to the parent's
            // memberCgIds and gets its own, possibly empty, map entry. Any other type goes to
            // memberResIds, including rows from the unfiltered or branch.
            if (memberResourceType == 7) {
                if(!this.adGroupTreeMap.containsKey(groupResId)){
                    this.adGroupTreeMap.put(groupResId, new ADGroupDetails(groupResId));
                }
                this.adGroupTreeMap.get(groupResId).addMemberCgIds(memberResourceId);
                if(!this.adGroupTreeMap.containsKey(memberResourceId)){
                    this.adGroupTreeMap.put(memberResourceId, new ADGroupDetails(memberResourceId));
                    newMemberResIds.add(memberResourceId);
                }else{
                    this.adGroupTreeMap.get(groupResId).addMemberCgIds(memberResourceId);
                }
            }
            else {
                // A group's entry is created on its first plain member if no earlier row made it.
                if (this.adGroupTreeMap.containsKey(groupResId)) {
                    this.adGroupTreeMap.get(groupResId).addMemberResIds(memberResourceId);
                } else {
                    ADGroupDetails adGroupDetails = new ADGroupDetails(groupResId);
                    this.adGroupTreeMap.put(groupResId, adGroupDetails);
                    adGroupDetails.addMemberResIds(memberResourceId);
                }
            }
        }
    }

    /**
     * Returns only the group's direct plain members; child group ids are not included. The group
     * is marked in excludeCgs, and a group already marked or absent from the map yields an empty
     * set.
     */
    private Set<Long> getGroupMembers(Long groupResId, Set<Long> excludeCgs) {
        if (excludeCgs.contains(groupResId) || !this.adGroupTreeMap.containsKey(groupResId)) {
            return new HashSet<>();
        }
        excludeCgs.add(groupResId);
        ADGroupDetails adGroupDetails = this.adGroupTreeMap.get(groupResId);
        if(adGroupDetails.getMemberResIds()!=null){
            // The result is a new set, so changes made by the caller do not reach the set returned
            // by getMemberResIds.
            return new HashSet<>(adGroupDetails.getMemberResIds());
        }
        return new HashSet<>();
    }

    public static Map<Long, Set<Long>> getGroupMembers(Set<Long> groupResIds, ADUserSyncSettings adUserSyncSettings,Long dmDomainID) throws Exception {
        // A new instance per call keeps adGroupTreeMap from carrying data between calls.
        ADGroupTreeUtil groupTreeUtil = new ADGroupTreeUtil();
        groupTreeUtil.constructCGTree(groupResIds, adUserSyncSettings,dmDomainID);

        var result = new HashMap<Long, Set<Long>>();
        for (var cgResId : groupResIds) {
            // Every input id gets an entry, which is empty when no rows matched it. A fresh
            // exclude set per group means one group's lookup never hides another's.
            result.put(cgResId, groupTreeUtil.getGroupMembers(cgResId, new HashSet<>()));
        }
        return result;
    }
}
