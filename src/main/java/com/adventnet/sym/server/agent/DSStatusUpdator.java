package com.adventnet.sym.server.agent;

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
 * The distribution servers of the branch offices (DisServerDetails: the DS computer, its office,
 * its state).
 */
public class DSStatusUpdator {

    private static DSStatusUpdator dsStatusUpdator = null;

    public static synchronized DSStatusUpdator getInstance() {
        if (dsStatusUpdator == null) {
            dsStatusUpdator = new DSStatusUpdator();
        }
        return dsStatusUpdator;
    }

    /** The branch offices under the criteria that have a distribution server, with its DisServerDetails rows. */
    public DataObject getDSDataObject(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
        query.addSelectColumn(Column.getColumn("DisServerDetails", "*"));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }
}
