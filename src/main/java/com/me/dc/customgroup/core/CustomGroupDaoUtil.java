package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Custom groups as they are stored: CustomGroup rows over their Resource rows.
 */
public class CustomGroupDaoUtil {

    /** True when the custom group exists and belongs to the customer; false for a null id. */
    public static boolean isCGExist(Long customGroupID, Long customerID) throws DataAccessException {
        if (customGroupID == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, 0)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0)));
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }
}
