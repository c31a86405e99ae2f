package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

/**
 * Role-based computer access of the security modules' queries for a given login: a login that
 * does not manage all computers gets only the computers mapped to it (UserResourceMapping). The
 * computer is the Resource table's RESOURCE_ID when the query joins Resource, else the RESOURCE_ID
 * of the query's base table. The query is changed in place and returned.
 */
public class RBCAQueryProvider {

    public static SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        if (loginId == null || DMUserHandler.isUserManagingAllComputers(loginId)) {
            return selectQuery;
        }
        String resourceTable = selectQuery.getTableList().get(0).getTableAlias();
        for (Table table : selectQuery.getTableList()) {
            if ("Resource".equals(table.getTableAlias())) {
                resourceTable = "Resource";
            }
        }
        selectQuery.addJoin(new Join(resourceTable, "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria loginCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        Criteria criteria = selectQuery.getCriteria();
        selectQuery.setCriteria(criteria == null ? loginCriteria : criteria.and(loginCriteria));
        return selectQuery;
    }

    /** The same scoping for the group views, whose rows are the groups' computers. */
    public static SelectQuery getRBCGQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        return getRBCAQueryUsingCG(selectQuery, loginId);
    }
}
