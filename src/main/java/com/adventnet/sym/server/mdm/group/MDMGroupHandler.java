/*
 * Keeps MDM groups and their members in the persistence tables. The read methods return a group's
 * members by resource type, the group names of devices, and the groups assigned to a console
 * login, and build the select queries that list or count custom groups. The write methods add and
 * remove members in CustomGroupMemberRel, keep the temp-group picks, trim a technician's groups to
 * their scope, and create or delete groups. Listeners are kept in two static lists, so they are
 * shared by every caller. Member listeners hear of member changes; group listeners hear of a
 * group's creation, and of its deletion both before and after the rows go.
 */
package com.adventnet.sym.server.mdm.group;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Membership of MDM groups: CustomGroup (RESOURCE_ID, GROUP_TYPE) whose name is the group's Resource NAME,
 * with its members in CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID).
 */
public class MDMGroupHandler
{
    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Made lazily by the synchronized getInstance, so only one instance is ever built. It holds no
     * fields of its own, so all instance state is the shared persistence.
     */
    private static MDMGroupHandler handler = null;

    public static synchronized MDMGroupHandler getInstance()
    {
        if (handler == null) {
            handler = new MDMGroupHandler();
        }
        return handler;
    }

    /**
     * Each list is guarded by synchronizing on the list itself. Listeners are notified in the
     * order they registered.
     */
    private static final List<MDMGroupMemberListener> MEMBER_LISTENERS = new ArrayList<MDMGroupMemberListener>();
    private static final List<MDMCustomGroupListner> GROUP_LISTENERS = new ArrayList<MDMCustomGroupListner>();

    /** Registers a module's listener of group membership changes (added once). */
    public static void addGroupMemberListener(MDMGroupMemberListener listener)
    {
        synchronized (MEMBER_LISTENERS) {
            // contains goes by equals, so registering the same listener a second time is a no-op.
            if (!MEMBER_LISTENERS.contains(listener)) {
                MEMBER_LISTENERS.add(listener);
            }
        }
    }

    /** Registers a module's listener of MDM custom group changes (added once). */
    public static void addCustomGroupListener(MDMCustomGroupListner listener)
    {
        // Same once-only rule as the member listeners, checked under the list's own lock.
        synchronized (GROUP_LISTENERS) {
            if (!GROUP_LISTENERS.contains(listener)) {
                GROUP_LISTENERS.add(listener);
            }
        }
    }

    /**
     * Tells every member listener of the members added (true) or removed (false); the event takes
     * customerId, userId, newGroup and isSwitchWorkMode of the member JSON. A failing listener does
     * not stop the others.
     */
    private static void invokeGroupMemberListeners(JSONObject memberJSON, Long groupId, List<Long> memberIds, boolean isAdded)
    {
        List<MDMGroupMemberListener> listeners;
        synchronized (MEMBER_LISTENERS) {
            // The listeners are called on a snapshot, outside the lock. A listener may therefore
            // register another listener while being notified without a
            // ConcurrentModificationException, and a slow listener does not block registration.
            listeners = new ArrayList<MDMGroupMemberListener>(MEMBER_LISTENERS);
        }
        // No event goes out when nothing changed: for example, addMembertoGroup passes an empty
        // list when every id was already a member.
        if (listeners.isEmpty() || memberIds.isEmpty()) {
            return;
        }
        // customerId and userId become null when their keys are absent; the member ids are handed
        // over as an array copy.
        MDMGroupMemberEvent event = new MDMGroupMemberEvent(groupId, memberJSON.has("customerId") ? memberJSON.getLong("customerId") : null,
                memberIds.toArray(new Long[0]), memberJSON.has("userId") ? memberJSON.getLong("userId") : null);
        // optBoolean gives false for a missing or non-boolean value, so both flags default off.
        event.isNewGroup = memberJSON.optBoolean("newGroup", false);
        event.isSwitchMode = memberJSON.optBoolean("isSwitchWorkMode", false);
        // Every listener receives the same event object, so a change one listener makes to its
        // public fields is seen by the listeners after it.
        for (MDMGroupMemberListener listener : listeners) {
            try {
                if (isAdded) {
                    listener.groupMemberAdded(event);
                } else {
                    listener.groupMemberRemoved(event);
                }
            } catch (Exception ex) {
                // The exception is logged and the loop goes on, so the caller's membership change
                // stands even when a listener fails.
                LOGGER.log(Level.WARNING, "Group member listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /** Tells every custom group listener of the change (added, preDelete, deleted); a failing listener does not stop the others. */
    private static void invokeCustomGroupListeners(GroupEvent event, String change)
    {
        List<MDMCustomGroupListner> listeners;
        synchronized (GROUP_LISTENERS) {
            // Snapshot taken as in the member listeners, so listeners run without the lock held.
            listeners = new ArrayList<MDMCustomGroupListner>(GROUP_LISTENERS);
        }
        for (MDMCustomGroupListner listener : listeners) {
            try {
                if (change.equals("added")) {
                    listener.customGroupAdded(event);
                } else if (change.equals("preDelete")) {
                    listener.customGroupPreDelete(event);
                } else {
                    listener.customGroupDeleted(event);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Custom group listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /**
     * The groups a self-enrolled device of the customer, platform and ownership joins by default
     * (MDMSelfEnrollDefaultGroup); empty while none is set for them. Nothing in this tree sets them yet,
     * so the table stays empty until a settings page or API writes it.
     */
    public List<Long> getDefaultMDMSelfEnrollGroupId(Long customerId, Integer platformType, Integer ownedBy) throws Exception
    {
        // All three of customer, platform and ownership must match; a row that fits the customer
        // alone is not returned.
        DataObject groupDO = DataAccess.get("MDMSelfEnrollDefaultGroup", new Criteria(Column.getColumn("MDMSelfEnrollDefaultGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MDMSelfEnrollDefaultGroup", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MDMSelfEnrollDefaultGroup", "OWNED_BY"), ownedBy, QueryConstants.EQUAL)));
        List<Long> groupIds = new ArrayList<Long>();
        Iterator rows = groupDO.getRows("MDMSelfEnrollDefaultGroup");
        while (rows.hasNext()) {
            groupIds.add((Long) ((Row) rows.next()).get("GROUP_RESOURCE_ID"));
        }
        return groupIds;
    }

    /** The members of the given groups whose Resource is of the given type (2 users, 120 devices). */
    public static List<Long> getMemberIdListForGroups(List groupIds, int memberResourceType) throws DataAccessException
    {
        List<Long> memberIds = new ArrayList<Long>();
        // Null or empty input returns an empty list without querying, so no IN criterion with no
        // values is ever built.
        if (groupIds == null || groupIds.isEmpty()) {
            return memberIds;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        // The inner join to Resource is what lets the RESOURCE_TYPE filter apply. Members without
        // a Resource row are dropped.
        query.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), memberResourceType, QueryConstants.EQUAL)));
        DataObject memberDO = DataAccess.get(query);
        Iterator rows = memberDO.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Long memberId = (Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID");
            // A member found in several of the groups is listed once: groups 10 and 11 that both
            // hold device 5 give [5], in first-seen order.
            if (!memberIds.contains(memberId)) {
                memberIds.add(memberId);
            }
        }
        return memberIds;
    }

    /** For each given device that is a member of groups of this type, the names of those groups. */
    public HashMap<Long, List<String>> getGroupNamesOfDevice(List deviceIds, int groupType) throws DataAccessException
    {
        HashMap<Long, List<String>> groupNamesOfDevice = new HashMap<Long, List<String>>();
        if (deviceIds == null || deviceIds.isEmpty()) {
            return groupNamesOfDevice;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        // CustomGroup supplies GROUP_TYPE for the filter, and Resource supplies the group's NAME.
        query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, QueryConstants.EQUAL)));
        DataObject groupDO = DataAccess.get(query);
        Iterator rows = groupDO.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Row memberRow = (Row) rows.next();
            Long deviceId = (Long) memberRow.get("MEMBER_RESOURCE_ID");
            // The group's name is looked up in the fetched data object by the group id. A
            // membership row with no matching Resource row is skipped.
            Row groupRow = groupDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), memberRow.get("GROUP_RESOURCE_ID"), QueryConstants.EQUAL));
            if (groupRow == null) {
                continue;
            }
            // A device in two groups of the type gets both names. Devices in no such group are
            // left out of the map, not mapped to an empty list.
            List<String> names = groupNamesOfDevice.get(deviceId);
            if (names == null) {
                names = new ArrayList<String>();
                groupNamesOfDevice.put(deviceId, names);
            }
            names.add((String) groupRow.get("NAME"));
        }
        return groupNamesOfDevice;
    }

    /** Removes the members "resourceId" (array of ids) from the group "groupId"; true once removed. */
    public boolean removeMemberfromGroup(JSONObject memberJSON) throws Exception
    {
        Long groupId = memberJSON.getLong("groupId");
        Object resourceIdValue = memberJSON.get("resourceId");
        JSONArray resourceIds = resourceIdValue instanceof JSONArray ? (JSONArray) resourceIdValue : new JSONArray(resourceIdValue);
        List<Long> memberIds = new ArrayList<Long>();
        // getLong throws for an element that is not a number, so one bad id fails the whole call
        // before anything is deleted.
        for (int i = 0; i < resourceIds.length(); i++) {
            memberIds.add(resourceIds.getLong(i));
        }
        if (memberIds.isEmpty()) {
            // False only when no ids were given; nothing is deleted and no listener runs.
            return false;
        }
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), memberIds.toArray(), QueryConstants.IN));
        // Ids that are not members match no row. Listeners are still given every requested id, not
        // only the rows that existed.
        DataAccess.delete(criteria);
        LOGGER.log(Level.INFO, "Removed members {0} from group {1}", new Object[] { memberIds, groupId });
        invokeGroupMemberListeners(memberJSON, groupId, memberIds, false);
        return true;
    }

    /** Adds the members "resourceId" (array of ids) to the group "groupId", skipping those already in it. */
    public boolean addMembertoGroup(JSONObject memberJSON) throws Exception
    {
        Long groupId = memberJSON.getLong("groupId");
        Object resourceIdValue = memberJSON.get("resourceId");
        // Same input rule as removeMemberfromGroup: resourceId may be an array or another value
        // turned into one.
        JSONArray resourceIds = resourceIdValue instanceof JSONArray ? (JSONArray) resourceIdValue : new JSONArray(resourceIdValue);
        DataObject memberDO = DataAccess.constructDataObject();
        List<Long> addedIds = new ArrayList<Long>();
        for (int i = 0; i < resourceIds.length(); i++) {
            Long memberId = resourceIds.getLong(i);
            Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), memberId, QueryConstants.EQUAL));
            // One lookup per id skips both input duplicates and existing members. For example, [5,
            // 5, 7] with 7 already in the group adds only 5.
            if (addedIds.contains(memberId) || !DataAccess.get("CustomGroupMemberRel", criteria).isEmpty()) {
                continue;
            }
            Row memberRow = new Row("CustomGroupMemberRel");
            memberRow.set("GROUP_RESOURCE_ID", groupId);
            memberRow.set("MEMBER_RESOURCE_ID", memberId);
            memberDO.addRow(memberRow);
            addedIds.add(memberId);
        }
        if (!addedIds.isEmpty()) {
            // All new rows go in one add. The add is skipped when there are none.
            DataAccess.add(memberDO);
        }
        LOGGER.log(Level.INFO, "Added members {0} to group {1}", new Object[] { addedIds, groupId });
        // True is returned even when nothing was added. Listeners see only the newly added ids, so
        // an empty list sends no event.
        invokeGroupMemberListeners(memberJSON, groupId, addedIds, true);
        return true;
    }

    /** The GROUP_TYPE of the group; null when there is no such group. */
    public Integer getGroupType(Long groupId) throws DataAccessException
    {
        DataObject groupDO = DataAccess.get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
        // The type is read from the group's first CustomGroup row.
        return groupDO.isEmpty() ? null : (Integer) groupDO.getFirstValue("CustomGroup", "GROUP_TYPE");
    }
    /** Group types of the MDM groups: 6 device groups and 7 user groups. */
    public static List<Integer> getMDMGroupType()
    {
        // A fresh list is built on each call, so a caller that changes it does not affect other
        // callers.
        List<Integer> groupTypes = new ArrayList<Integer>();
        groupTypes.add(6);
        groupTypes.add(7);
        return groupTypes;
    }

    /**
     * The MDM groups the console user (login) is assigned to (UserCustomGroupMapping): for each,
     * CUSTOM_GP_ID, CUSTOM_GP_NAME, CUSTOM_GP_TYPE, CUSTOM_GP_MEMBER_COUNT, CUSTOM_GP_CATEGORY (1, a
     * static group, when unset) and CUSTOMER_ID.
     */
    public static List<java.util.Hashtable> getAssignedCustomGroupsForUser(Long loginId) throws DataAccessException
    {
        List<java.util.Hashtable> groups = new ArrayList<java.util.Hashtable>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
        query.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        // Only groups of the MDM types reach the result. The inner joins drop mappings whose group
        // has no CustomGroup or Resource row.
        query.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), getMDMGroupType().toArray(), QueryConstants.IN)));
        DataObject groupDO = DataAccess.get(query);
        Iterator rows = groupDO.getRows("CustomGroup");
        while (rows.hasNext()) {
            Row group = (Row) rows.next();
            Long groupId = (Long) group.get("RESOURCE_ID");
            // Always found, because the inner join to Resource already required the row.
            Row resource = groupDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            java.util.Hashtable details = new java.util.Hashtable();
            details.put("CUSTOM_GP_ID", groupId);
            details.put("CUSTOM_GP_NAME", resource.get("NAME"));
            details.put("CUSTOM_GP_TYPE", group.get("GROUP_TYPE"));
            // Groups with no GROUP_CATEGORY are reported as category 1, a static group.
            details.put("CUSTOM_GP_CATEGORY", group.get("GROUP_CATEGORY") == null ? Integer.valueOf(1) : group.get("GROUP_CATEGORY"));
            // The count is the group's device members (type 120) plus its user members (type 2),
            // fetched by two separate queries per group. Members of any other resource type are
            // not counted.
            details.put("CUSTOM_GP_MEMBER_COUNT", getMemberIdListForGroups(java.util.Collections.singletonList(groupId), 120).size()
                    + getMemberIdListForGroups(java.util.Collections.singletonList(groupId), 2).size());
            // A Hashtable throws on null values, so CUSTOMER_ID is only put when the Resource row
            // has one.
            if (resource.get("CUSTOMER_ID") != null) {
                details.put("CUSTOMER_ID", resource.get("CUSTOMER_ID"));
            }
            groups.add(details);
        }
        return groups;
    }

    /**
     * After a technician's scope changes to the given device groups, the MDM groups the technician
     * created (CustomGroupExtn.CREATED_BY) keep only the devices that are still in the scope: any
     * device member outside the scope groups is removed from them.
     */
    public void reassignDevicesToTechnicianCreatedGroupsOnScopeModification(Long loginId, ArrayList scopeGroupIds, Long userId) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
        query.addJoin(new Join("CustomGroupExtn", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        // Groups are chosen by their creator, userId; loginId only appears in the log.
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), getMDMGroupType().toArray(), QueryConstants.IN)));
        List<Long> technicianGroups = new ArrayList<Long>();
        Iterator rows = DataAccess.get(query).getRows("CustomGroupExtn");
        while (rows.hasNext()) {
            Long groupId = (Long) ((Row) rows.next()).get("RESOURCE_ID");
            // A technician group that is itself one of the scope groups is never trimmed.
            if (!scopeGroupIds.contains(groupId)) {
                technicianGroups.add(groupId);
            }
        }
        if (technicianGroups.isEmpty()) {
            // Nothing to trim, so the member queries are skipped.
            return;
        }
        List<Long> devicesInScope = getMemberIdListForGroups(scopeGroupIds, 120);
        List<Long> devicesToRemove = new ArrayList<Long>();
        // For example, if the scope groups hold devices {1, 2} and the technician's other groups
        // hold {2, 3}, only device 3 is removed.
        for (Long device : getMemberIdListForGroups(technicianGroups, 120)) {
            if (!devicesInScope.contains(device)) {
                devicesToRemove.add(device);
            }
        }
        if (!devicesToRemove.isEmpty()) {
            // One delete removes each out-of-scope device from every trimmed group at once. Member
            // listeners are not told of this removal.
            DataAccess.delete(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), technicianGroups.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), devicesToRemove.toArray(), QueryConstants.IN)));
            LOGGER.log(Level.INFO, "Devices {0} outside the scope of login {1} removed from its groups {2}", new Object[] { devicesToRemove, loginId, technicianGroups });
        }
    }


    /**
     * The query of the custom groups of the types, CustomGroup joined to its Resource row, selecting
     * both (as CustomGroupingHandler.getCustomGroupDetailsList reads them). With joinGroupExtn the
     * groups' CustomGroupExtn rows (creator, owner) are left joined and selected too; with
     * editableOnly only editable groups (IS_EDITABLE) are joined. Callers add their own criteria,
     * range and sort.
     */
    public static SelectQuery getCustomGroupsQueryForAppUpdatePolicy(List<Integer> groupTypes, boolean joinGroupExtn, boolean editableOnly)
    {
        // Starts from the shared joins and criterion, then selects whole rows, so readers get
        // every column of the group and its Resource.
        SelectQuery query = getCustomGroupsBaseQuery(groupTypes, joinGroupExtn, editableOnly);
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        if (joinGroupExtn) {
            query.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        }
        return query;
    }

    /**
     * The query that counts (MDMDBUtil.getRecordCount) the custom groups of the types: the joins of
     * getCustomGroupsQueryForAppUpdatePolicy, selecting only the groups' ids.
     */
    public static SelectQuery getCustomGroupsCountQuery(List<Integer> groupTypes, boolean joinGroupExtn)
    {
        // editableOnly is always false here, so the count includes groups that are not editable.
        SelectQuery query = getCustomGroupsBaseQuery(groupTypes, joinGroupExtn, false);
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        return query;
    }

    private static SelectQuery getCustomGroupsBaseQuery(List<Integer> groupTypes, boolean joinGroupExtn, boolean editableOnly)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        Criteria resourceJoin = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        if (editableOnly) {
            // The editable condition sits in the inner join's own criteria. A group whose
            // IS_EDITABLE is not true has no joined Resource row, so it is left out.
            resourceJoin = resourceJoin.and(new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), true, QueryConstants.EQUAL));
        }
        query.addJoin(new Join("CustomGroup", "Resource", resourceJoin, Join.INNER_JOIN));
        if (joinGroupExtn) {
            // A left join keeps groups that have no CustomGroupExtn row; their extension columns
            // come back null.
            query.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        }
        // The group types go through toArray, so a null list throws here.
        query.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypes.toArray(), QueryConstants.IN));
        return query;
    }

    /** All MDM group types (those of getMDMGroupType), as an array. */
    public static Integer[] getAllMDMGroupTypes()
    {
        // A new array is built from a fresh list, so callers may change it freely.
        return getMDMGroupType().toArray(new Integer[0]);
    }

    /** The group types profiles and apps are distributed to (those of getMDMGroupType). */
    public static List<Integer> getDistributionGroupType()
    {
        // Shares getMDMGroupType's values and its fresh-list rule.
        return getMDMGroupType();
    }

    /** Deletes the groups on behalf of the user: their members and their CustomGroupExtn, CustomGroup and Resource rows. */
    public void deleteGroup(Long[] groupIds, Long userId) throws DataAccessException
    {
        LOGGER.log(Level.INFO, "User {0} deletes groups {1}", new Object[] { userId, java.util.Arrays.toString(groupIds) });
        Object[] ids = groupIds;
        List<GroupEvent> events = new ArrayList<GroupEvent>();
        // Events are made only for ids that have a Resource row; an id without one still goes
        // through the deletes but gets no event.
        for (Iterator rows = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids, QueryConstants.IN)).getRows("Resource"); rows.hasNext();) {
            Row resourceRow = (Row) rows.next();
            GroupEvent event = new GroupEvent((Long) resourceRow.get("RESOURCE_ID"), (Long) resourceRow.get("CUSTOMER_ID"));
            // preDelete runs before any row is removed, so a listener can still read the group's
            // members.
            invokeCustomGroupListeners(event, "preDelete");
            events.add(event);
        }
        // Membership, extension and CustomGroup rows, which refer to the group by its id, are
        // deleted before the Resource row itself.
        DataAccess.delete(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), ids, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), ids, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), ids, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids, QueryConstants.IN));
        // deleted listeners run only after all four deletes have returned without an exception.
        for (GroupEvent event : events) {
            invokeCustomGroupListeners(event, "deleted");
        }
    }

    /**
     * Stores the members picked for a group still being built (MdTempGroupMember), under the temp
     * group type; ids already stored stay once.
     */
    public void addorUpdateTempGroupMemberIds(Long[] memberIds, int tempGroupType) throws Exception
    {
        DataObject memberDO = DataAccess.constructDataObject();
        List<Long> added = new ArrayList<Long>();
        for (Long memberId : memberIds) {
            Criteria criteria = new Criteria(Column.getColumn("MdTempGroupMember", "TEMP_GROUP_TYPE"), tempGroupType, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdTempGroupMember", "MEMBER_RESOURCE_ID"), memberId, QueryConstants.EQUAL));
            // Null ids, input duplicates and ids already stored under this temp type are skipped.
            // The same member may still be stored under another temp type.
            if (memberId == null || added.contains(memberId) || !DataAccess.get("MdTempGroupMember", criteria).isEmpty()) {
                continue;
            }
            Row row = new Row("MdTempGroupMember");
            row.set("TEMP_GROUP_TYPE", tempGroupType);
            row.set("MEMBER_RESOURCE_ID", memberId);
            memberDO.addRow(row);
            added.add(memberId);
        }
        if (!added.isEmpty()) {
            // One add for all new rows; none is made when nothing new was picked.
            DataAccess.add(memberDO);
        }
    }
    /**
     * Creates the MDM group of the details, or, when the customer has one of that name and type,
     * stamps its update time. The creating user is kept as CustomGroupExtn.CREATED_BY. Returns the
     * group's id; null when it cannot be stored.
     */
    public Long addOrUpdateMDMGroup(com.me.mdm.server.customgroup.MDMCustomGroupDetails details)
    {
        try {
            return storeMDMGroup(details);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot store the MDM group " + details.groupName, ex);
            return null;
        }
    }

    private Long storeMDMGroup(com.me.mdm.server.customgroup.MDMCustomGroupDetails details) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        // An existing group matches on name, customer and type together; the same name under
        // another type gets a new group.
        query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), details.groupName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), details.customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), details.groupType, QueryConstants.EQUAL)));
        DataObject groupDO = DataAccess.get(query);
        // Without a given update time, the current time is used for both the update stamp and,
        // below, the added time.
        Long updatedTime = details.lastUpdatedTime != null ? details.lastUpdatedTime : System.currentTimeMillis();
        if (!groupDO.isEmpty()) {
            // Only the update time of the first matching Resource row changes. Category,
            // editability, description and creator stay as stored, and no listener is called.
            Row resourceRow = groupDO.getRow("Resource");
            resourceRow.set("DB_UPDATED_TIME", updatedTime);
            groupDO.updateRow(resourceRow);
            DataAccess.update(groupDO);
            return (Long) resourceRow.get("RESOURCE_ID");
        }
        DataObject newGroupDO = DataAccess.constructDataObject();
        Row resourceRow = new Row("Resource");
        resourceRow.set("NAME", details.groupName);
        // A missing domain is stored as "--" rather than null.
        resourceRow.set("DOMAIN_NETBIOS_NAME", details.domainName == null ? "--" : details.domainName);
        resourceRow.set("RESOURCE_TYPE", 101);
        resourceRow.set("CUSTOMER_ID", details.customerId);
        // createdTime is kept when given; otherwise the added time equals the update time.
        resourceRow.set("DB_ADDED_TIME", details.createdTime != null ? details.createdTime : updatedTime);
        resourceRow.set("DB_UPDATED_TIME", updatedTime);
        newGroupDO.addRow(resourceRow);
        Row groupRow = new Row("CustomGroup");
        // The CustomGroup and extension rows take their RESOURCE_ID from the new Resource row, so
        // all three rows share it. The stored id is read back from the data object that add
        // returns.
        groupRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
        groupRow.set("GROUP_TYPE", details.groupType);
        groupRow.set("GROUP_CATEGORY", details.groupCategory);
        groupRow.set("IS_EDITABLE", details.isEditable);
        newGroupDO.addRow(groupRow);
        Row extnRow = new Row("CustomGroupExtn");
        extnRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
        extnRow.set("CREATED_BY", details.userId);
        // groupDescription wins when set; description is used only when it is null.
        extnRow.set("GROUP_DESCRIPTION", details.groupDescription != null ? details.groupDescription : details.description);
        newGroupDO.addRow(extnRow);
        newGroupDO = DataAccess.add(newGroupDO);
        Long groupId = (Long) newGroupDO.getFirstValue("CustomGroup", "RESOURCE_ID");
        LOGGER.log(Level.INFO, "Created MDM group {0} ({1}) of customer {2}", new Object[] { details.groupName, groupId, details.customerId });
        // added listeners run only for newly created groups, after the rows are stored.
        invokeCustomGroupListeners(new GroupEvent(groupId, details.customerId), "added");
        return groupId;
    }
}
