/*
 * Reads and changes MDM custom groups for the consoles and services. The query methods share one
 * CustomGroup-to-Resource join (getGroupQuery) and read rows from the DataObject it returns.
 * getAssociatedGroupsForResList and moveDevices hand the work to MDMGroupHandler. Loosely typed
 * inputs are parsed by getGroupTypes (request filters) and toLongList (id lists). The class keeps
 * no state besides its logger, so its calls need no order.
 */
package com.me.mdm.server.customgroup;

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
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MDM groups (custom groups of type 6, device groups, and 7, user groups) as the consoles and
 * the services use them: the groups of devices, the groups of a customer, and moving devices
 * from one group to others.
 */
public class GroupFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * For each given device that is a member of MDM groups, the names of those groups.
     */
    public HashMap<Long, List<String>> getAssociatedGroupsForResList(List resourceIds) throws DataAccessException {
        // Merges the per-type maps from MDMGroupHandler into one; a device missing from every
        // per-type map is missing here too, and is not mapped to an empty list.
        HashMap<Long, List<String>> groupNames = new HashMap<>();
        // Names of earlier types come first, so a device in group "A" of the first type and "B" of
        // the second gets ["A", "B"].
        for (Integer groupType : MDMGroupHandler.getMDMGroupType()) {
            HashMap<Long, List<String>> namesOfType = MDMGroupHandler.getInstance().getGroupNamesOfDevice(resourceIds, groupType);
            for (Long resourceId : namesOfType.keySet()) {
                List<String> names = groupNames.get(resourceId);
                if (names == null) {
                    // Copies the handler's list so that the later addAll grows only this map's
                    // list.
                    groupNames.put(resourceId, new ArrayList<>(namesOfType.get(resourceId)));
                } else {
                    names.addAll(namesOfType.get(resourceId));
                }
            }
        }
        return groupNames;
    }

    /**
     * The ids of the customer's device groups (type 6), the groups devices can be placed in.
     */
    public List<Long> getEligibleGroupIdsForCustomer(Long customerId) throws DataAccessException {
        // The inner join keeps only groups with a Resource row, which holds the customer id
        // filtered on here.
        SelectQuery query = getGroupQuery();
        // Only type 6 matches, so the customer's groups of type 7 are left out.
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 6, QueryConstants.EQUAL)));
        DataObject groupDO = DataAccess.get(query);
        List<Long> groupIds = new ArrayList<>();
        Iterator<Row> rows = groupDO.getRows("CustomGroup");
        while (rows.hasNext()) {
            groupIds.add((Long) rows.next().get("RESOURCE_ID"));
        }
        return groupIds;
    }

    /**
     * The groups the request's filters select: msg_header.filters.group_type (one type, a comma
     * separated list or an array; all MDM group types when absent) and customer_id (-1 or absent
     * for every customer). Answers {"groups": [{group_id, name, group_type, group_category,
     * customer_id, member_count}]}, ordered by name.
     */
    public JSONObject getGroups(JSONObject request) throws Exception {
        // Either msg_header or its filters may be missing; both cases end as an empty filter
        // object, which selects every MDM group type of every customer.
        JSONObject filters = request.optJSONObject("msg_header") == null ? new JSONObject()
                : request.getJSONObject("msg_header").optJSONObject("filters");
        if (filters == null) {
            filters = new JSONObject();
        }
        // For example, group_type "6,7" gives GROUP_TYPE IN (6, 7).
        List<Integer> groupTypes = getGroupTypes(filters.opt("group_type"));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypes.toArray(), QueryConstants.IN);
        // -1 means no customer filter, so only a real customer id narrows Resource.CUSTOMER_ID.
        long customerId = filters.optLong("customer_id", -1L);
        if (customerId != -1L) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        SelectQuery query = getGroupQuery();
        query.setCriteria(criteria);
        DataObject groupDO = DataAccess.get(query);
        List<Long> groupIds = new ArrayList<>();
        Iterator<Row> groupRows = groupDO.getRows("CustomGroup");
        while (groupRows.hasNext()) {
            groupIds.add((Long) groupRows.next().get("RESOURCE_ID"));
        }
        // With no groups the member query is skipped, so an IN over an empty array is never built.
        // Otherwise all member rows of the found groups come in one query and are counted per
        // group below.
        DataObject memberDO = groupIds.isEmpty() ? DataAccess.constructDataObject()
                : DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN));

        List<JSONObject> groups = new ArrayList<>();
        // Walks the Resource rows, one per group through the inner join, and looks up that group's
        // CustomGroup row in the same DataObject for its type and category.
        Iterator<Row> rows = groupDO.getRows("Resource");
        while (rows.hasNext()) {
            Row resourceRow = rows.next();
            Long groupId = (Long) resourceRow.get("RESOURCE_ID");
            Row groupRow = groupDO.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL));
            JSONObject group = new JSONObject();
            group.put("group_id", groupId);
            group.put("name", resourceRow.get("NAME"));
            group.put("customer_id", resourceRow.get("CUSTOMER_ID"));
            group.put("group_type", groupRow.get("GROUP_TYPE"));
            group.put("group_category", groupRow.get("GROUP_CATEGORY"));
            // Counts this group's rows in memberDO. For example, three CustomGroupMemberRel rows
            // with its id give member_count 3, and a group without members gives 0.
            group.put("member_count", memberDO.isEmpty() ? 0
                    : count(memberDO.getRows("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL))));
            groups.add(group);
        }
        // The sort ignores case; a missing name sorts as the text "null".
        groups.sort((a, b) -> String.valueOf(a.opt("name")).compareToIgnoreCase(String.valueOf(b.opt("name"))));
        JSONObject response = new JSONObject();
        response.put("groups", new JSONArray(groups));
        return response;
    }

    /**
     * Moves the devices "resource_list" (array of ids) from the group "sourceGroupId" into each
     * group of "targetGroupList": they are added to the targets first and then leave the source.
     * Answers {"success": true} once moved; devices or targets missing give success false.
     */
    public JSONObject moveDevices(Properties properties) throws Exception {
        // The cast expects a Long. When sourceGroupId is absent, devices are only added to the
        // targets.
        Long sourceGroupId = (Long) properties.get("sourceGroupId");
        List<Long> resourceIds = toLongList(properties.get("resource_list"));
        List<Long> targetGroupIds = toLongList(properties.get("targetGroupList"));
        JSONObject response = new JSONObject();
        // toLongList gives an empty list for absent or unsupported values, so those answer success
        // false and change nothing.
        if (resourceIds.isEmpty() || targetGroupIds.isEmpty()) {
            response.put("success", false);
            return response;
        }
        // Makes one addMembertoGroup call per target with the whole device list, carrying the
        // customer and user ids taken from the properties.
        for (Long targetGroupId : targetGroupIds) {
            JSONObject memberJSON = new JSONObject();
            memberJSON.put("groupId", targetGroupId);
            memberJSON.put("resourceId", new JSONArray(resourceIds));
            memberJSON.put("customerId", properties.get("customer_id"));
            memberJSON.put("userId", properties.get("user_id"));
            MDMGroupHandler.getInstance().addMembertoGroup(memberJSON);
        }
        // Removal from the source runs only after every target add has returned. It is skipped
        // when no source is given, and when the source is also a target, since removing would undo
        // that add.
        if (sourceGroupId != null && !targetGroupIds.contains(sourceGroupId)) {
            JSONObject memberJSON = new JSONObject();
            memberJSON.put("groupId", sourceGroupId);
            memberJSON.put("resourceId", new JSONArray(resourceIds));
            memberJSON.put("isMove", true);
            MDMGroupHandler.getInstance().removeMemberfromGroup(memberJSON);
        }
        LOGGER.log(Level.INFO, "Moved devices {0} from group {1} to groups {2} by {3}",
                new Object[]{resourceIds, sourceGroupId, targetGroupIds, properties.get("user_name")});
        response.put("success", true);
        return response;
    }

    /**
     * The inner join drops CustomGroup rows without a Resource row; the selected Resource columns
     * supply the name and customer that callers read and filter on.
     */
    private SelectQuery getGroupQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        return query;
    }

    /**
     * Null, JSON null or blank text gives every MDM group type, and a JSONArray is read as ints.
     * Anything else is turned into text and split on commas, so "6, 7" gives [6, 7] and the number
     * 6 gives [6]. A part that is not a number throws NumberFormatException.
     */
    private List<Integer> getGroupTypes(Object groupType) {
        List<Integer> groupTypes = new ArrayList<>();
        if (groupType == null || JSONObject.NULL.equals(groupType) || String.valueOf(groupType).trim().isEmpty()) {
            groupTypes.addAll(MDMGroupHandler.getMDMGroupType());
        } else if (groupType instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) groupType).length(); i++) {
                groupTypes.add(((JSONArray) groupType).getInt(i));
            }
        } else {
            for (String type : String.valueOf(groupType).split(",")) {
                groupTypes.add(Integer.valueOf(type.trim()));
            }
        }
        return groupTypes;
    }

    /**
     * Reads ids from an Object[], a Collection or a JSONArray. Collection elements go through
     * their text, so "12" and 12L both give 12. Any other value, including null or a single Long,
     * gives an empty list.
     */
    private List<Long> toLongList(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            for (Object id : (Collection) value) {
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                ids.add(((JSONArray) value).getLong(i));
            }
        }
        return ids;
    }

    /**
     * Consumes the iterator while counting its rows.
     */
    private int count(Iterator<Row> rows) {
        int count = 0;
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        return count;
    }
}
