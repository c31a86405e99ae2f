package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedUserHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupMemberEvent;
import com.adventnet.sym.server.mdm.group.MDMGroupMemberListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a group's profiles of one type (getProfileType, configuration profiles here) on to the
 * devices that join or leave the group: the profiles recorded for the group (RecentProfileForGroup,
 * not marked for delete) are associated with the new member devices (and the devices of new member
 * users) with getCommandName(true), and removed from the devices that leave with
 * getCommandName(false). Plainest working form: a device that still gets the profile through
 * another group is not looked for on removal.
 */
public class ProfileDistributionCGMemberListener implements MDMGroupMemberListener {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** The Profile.PROFILE_TYPE this listener distributes: 1, configuration profiles. */
    public int getProfileType() {
        return 1;
    }

    /** The command that installs (members added) or removes the profiles. */
    public String getCommandName(Boolean isMemberAdded) {
        return ProfileUtil.getInstance().getProfileCommand(getProfileType(), isMemberAdded ? 1 : 2);
    }

    @Override
    public void groupMemberAdded(MDMGroupMemberEvent groupMemberEvent) {
        distribute(groupMemberEvent, true);
    }

    @Override
    public void groupMemberRemoved(MDMGroupMemberEvent groupMemberEvent) {
        distribute(groupMemberEvent, false);
    }

    private void distribute(MDMGroupMemberEvent event, boolean isMemberAdded) {
        try {
            Map<Long, Long> profileCollectionMap = getGroupProfileCollections(event.groupID);
            List<Long> devices = getMemberDevices(event.memberIds);
            if (profileCollectionMap.isEmpty() || devices.isEmpty()) {
                return;
            }
            Properties properties = new Properties();
            properties.put("profileCollectionMap", profileCollectionMap);
            properties.put("resourceList", devices);
            properties.put("commandName", getCommandName(isMemberAdded));
            if (event.customerId != null) {
                properties.put("customerId", event.customerId);
            }
            if (event.userId != null) {
                properties.put("loggedOnUser", event.userId);
            }
            if (isMemberAdded) {
                ProfileAssociateHandler.associateCollectionForResource(properties);
            } else {
                ProfileAssociateHandler.disassociateCollectionForResource(properties);
            }
            LOGGER.log(Level.INFO, "Profiles {0} of group {1} handed on to its {2} devices {3}",
                    new Object[]{profileCollectionMap, event.groupID, isMemberAdded ? "new" : "former", devices});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while handing on the profiles of group " + event.groupID, ex);
        }
    }

    /** Profile id to collection id of the group's profiles of this listener's type. */
    private Map<Long, Long> getGroupProfileCollections(Long groupId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        query.addJoin(new Join("RecentProfileForGroup", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RecentProfileForGroup", "*"));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), getProfileType(), QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Map<Long, Long> profileCollectionMap = new HashMap<Long, Long>();
        for (Iterator rows = dataObject.getRows("RecentProfileForGroup"); rows.hasNext();) {
            Row row = (Row) rows.next();
            profileCollectionMap.put((Long) row.get("PROFILE_ID"), (Long) row.get("COLLECTION_ID"));
        }
        return profileCollectionMap;
    }

    /** The member devices (Resource type 120) and the devices of the member users (type 2). */
    private List<Long> getMemberDevices(Long[] memberIds) throws Exception {
        Set<Long> devices = new LinkedHashSet<Long>();
        if (memberIds == null || memberIds.length == 0) {
            return new ArrayList<Long>();
        }
        List<Long> users = new ArrayList<Long>();
        DataObject resourceDO = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Arrays.asList(memberIds).toArray(), QueryConstants.IN));
        for (Iterator rows = resourceDO.getRows("Resource"); rows.hasNext();) {
            Row row = (Row) rows.next();
            Integer resourceType = (Integer) row.get("RESOURCE_TYPE");
            if (resourceType != null && resourceType == 120) {
                devices.add((Long) row.get("RESOURCE_ID"));
            } else if (resourceType != null && resourceType == 2) {
                users.add((Long) row.get("RESOURCE_ID"));
            }
        }
        if (!users.isEmpty()) {
            devices.addAll(ManagedUserHandler.getInstance().getManagedDevicesListForManagedUsers(users));
        }
        return new ArrayList<Long>(devices);
    }
}
