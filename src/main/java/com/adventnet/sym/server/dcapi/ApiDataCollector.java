package com.adventnet.sym.server.dcapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;

/**
 * Query helpers of the API data collectors: reading a view's stored query and limiting a query to
 * the computers the login manages.
 */
public class ApiDataCollector {

    /** The query reading the stored query of that id (its SelectQuery row, for QueryUtil.getSelectQueryFromDO). */
    public SelectQuery getSelectQueryForSelectQueryRetrieval(Long queryID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SelectQuery"));
        query.addSelectColumn(Column.getColumn("SelectQuery", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
        return query;
    }

    /**
     * Limits the query (its Resource rows) to the computers mapped to the login
     * (UserResourceMapping), unless the login manages all computers ("All_Managed_Computer").
     */
    public SelectQuery setRBCACriteria(SelectQuery selectQuery, Long loginID) {
        if (!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
            selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria rbcaCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            Criteria criteria = selectQuery.getCriteria();
            selectQuery.setCriteria(criteria == null ? rbcaCriteria : criteria.and(rbcaCriteria));
        }
        return selectQuery;
    }
}
