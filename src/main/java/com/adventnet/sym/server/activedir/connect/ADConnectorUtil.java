package com.adventnet.sym.server.activedir.connect;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Reads the AD connectors of the customers (ADConnectorResourceRel): the computers, with their
 * Resource rows, through which each customer's Active Directory is reached.
 */
public class ADConnectorUtil {

    /** The connectors under the criteria (all for a null criteria), with their Resource rows. */
    public static DataObject getADConnectorDO(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADConnectorResourceRel"));
        query.addJoin(new Join("ADConnectorResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADConnectorResourceRel", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }
}
