package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom groups: a CustomGroup row (GROUP_TYPE, GROUP_CATEGORY) on a Resource (its name and
 * customer). The group of a customer's whole scope has GROUP_CATEGORY 10.
 */
public class CustomGroupingHandler {

    private static Logger logger = Logger.getLogger("CustomGroupLogger");

    /** GROUP_CATEGORY of the group holding all of a customer's managed resources of a type. */
    static final int ALL_MANAGED_CATEGORY = 10;

    private static DataObject groups(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    /** CustomGroup.GROUP_CATEGORY of the group; -1 when there is none. */
    public static int getCustomGroupCategory(Long groupID) {
        Object category = getResourceProperties(groupID).get("GROUP_CATEGORY");
        return category == null ? -1 : ((Number) category).intValue();
    }

    /** The group's Resource and CustomGroup columns (NAME, CUSTOMER_ID, GROUP_TYPE, GROUP_CATEGORY, ...); empty when there is none. */
    public static Hashtable getResourceProperties(Long groupID) {
        Hashtable props = new Hashtable();
        try {
            DataObject dataObject = groups(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, 0));
            for (String table : new String[]{"Resource", "CustomGroup"}) {
                Row row = dataObject.getRow(table);
                if (row != null) {
                    for (Object column : row.getColumns()) {
                        if (row.get((String) column) != null) {
                            props.put(column, row.get((String) column));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading custom group " + groupID, ex);
        }
        return props;
    }

    /** The customer's group of all managed resources of the type (1 computers); null when there is none. */
    public static Long getAllManagedGroupResourceId(Long customerID, int groupType) {
        try {
            DataObject dataObject = groups(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), ALL_MANAGED_CATEGORY, 0)
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, 0))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0)));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the all-managed group of customer " + customerID, ex);
        }
        return null;
    }

    /** The current customer's group with the name; null when there is none. */
    public static Long getCustomGroupID(String groupName) {
        Hashtable props = byName(groupName);
        return (Long) props.get("RESOURCE_ID");
    }

    /** CustomGroup.GROUP_TYPE of the current customer's group with the name; -1 when there is none. */
    public static int getCustomGroupType(String groupName) {
        Object type = byName(groupName).get("GROUP_TYPE");
        return type == null ? -1 : ((Number) type).intValue();
    }

    private static Hashtable byName(String groupName) {
        Hashtable props = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), groupName, 0, false);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            }
            DataObject dataObject = groups(criteria);
            Row row = dataObject.getRow("CustomGroup");
            if (row != null) {
                props.put("RESOURCE_ID", row.get("RESOURCE_ID"));
                props.put("GROUP_TYPE", row.get("GROUP_TYPE"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding custom group " + groupName, ex);
        }
        return props;
    }
}
