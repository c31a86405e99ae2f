package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom groups as the framework reads them: a CustomGroup row on its Resource, with its members in
 * CustomGroupMemberRel.
 */
public class CustomGroupingHandler {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    /** The current customer's group with the name; null when there is none. */
    public static Long getCustomGroupID(String groupName) {
        return com.adventnet.sym.server.admin.CustomGroupingHandler.getCustomGroupID(groupName);
    }

    /** The resource ids of the group's members. */
    public static List<Long> getGroupMemberIdList(Long groupID) {
        List<Long> members = new ArrayList<>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get("CustomGroupMemberRel",
                    new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            Iterator rows = dobj.getRows("CustomGroupMemberRel");
            while (rows.hasNext()) {
                members.add((Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the members of group " + groupID, ex);
        }
        return members;
    }

    /**
     * The groups the query (on CustomGroup and Resource) selects, each as a table of CUSTOM_GP_ID,
     * CUSTOM_GP_NAME, CUSTOM_GP_TYPE and CUSTOM_GP_MEMBER_COUNT.
     */
    public static List<Hashtable> getCustomGroupDetailsList(SelectQuery groupQuery) {
        List<Hashtable> groups = new ArrayList<>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get(groupQuery);
            Iterator rows = dobj.getRows("CustomGroup");
            while (rows.hasNext()) {
                Row group = (Row) rows.next();
                Long groupID = (Long) group.get("RESOURCE_ID");
                Row resource = dobj.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupID, QueryConstants.EQUAL));
                Hashtable details = new Hashtable();
                details.put("CUSTOM_GP_ID", groupID);
                if (resource != null && resource.get("NAME") != null) {
                    details.put("CUSTOM_GP_NAME", resource.get("NAME"));
                }
                if (group.get("GROUP_TYPE") != null) {
                    details.put("CUSTOM_GP_TYPE", group.get("GROUP_TYPE"));
                }
                details.put("CUSTOM_GP_MEMBER_COUNT", getGroupMemberIdList(groupID).size());
                groups.add(details);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the custom groups", ex);
        }
        return groups;
    }

    /** Adds the count to the usage counter kept under the parameter name. */
    public static synchronized void incrementCGUsageInCount(String paramName, Long count) {
        String value = SyMUtil.getSyMParameterFromDB(paramName);
        long current = value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
        SyMUtil.updateSyMParameter(paramName, String.valueOf(current + count));
    }
}
