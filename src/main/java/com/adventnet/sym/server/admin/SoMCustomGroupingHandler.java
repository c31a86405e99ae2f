package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scope of management's custom groups: the group of all of a customer's managed resources.
 */
public class SoMCustomGroupingHandler {

    private static Logger logger = Logger.getLogger("CustomGroupLogger");

    /** GROUP_CATEGORY of the group holding all of a customer's managed resources of a type. */
    static final int ALL_MANAGED_CATEGORY = 10;

    /** The custom groups (CustomGroup with their Resource rows) that meet the criteria. */
    static DataObject groups(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    /** The customer's group of all managed resources of the type (1 computers); null when there is none. */
    public static Long getAllManagedGroupResourceId(Long customerID, int groupType) {
        try {
            DataObject dataObject = groups(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), ALL_MANAGED_CATEGORY, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("CustomGroup", "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while finding the all-managed group of customer " + customerID, ex);
        }
        return null;
    }
}
