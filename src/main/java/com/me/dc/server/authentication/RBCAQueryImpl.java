package com.me.dc.server.authentication;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.authorization.RBCAQueryAPI;

import javax.servlet.http.HttpServletRequest;

/**
 * Role-based computer access of the product's views: a signed-in user who does not manage all computers sees only
 * the computers mapped to the login in UserResourceMapping; without a signed-in user, or for one who manages all
 * computers, the query stays as it is. The computer is the Resource table's RESOURCE_ID when the query joins
 * Resource, else the RESOURCE_ID of the query's base table; a query with neither (a view of tasks, offices ...) stays
 * as it is, its controller scoping it.
 */
public class RBCAQueryImpl implements RBCAQueryAPI {

    @Override
    public SelectQuery getQuery(SelectQuery selectQuery, HttpServletRequest request) throws Exception {
        Long loginID = DMUserHandler.getLoginId();
        if (loginID == null || DMUserHandler.isUserManagingAllComputers(loginID)) {
            return selectQuery;
        }
        String resourceTable = selectQuery.getTableList().get(0).getTableAlias();
        for (Table table : selectQuery.getTableList()) {
            if ("Resource".equals(table.getTableAlias())) {
                resourceTable = "Resource";
            }
        }
        if (!"Resource".equals(resourceTable)) {
            TableDefinition base = MetaDataUtil.getTableDefinitionByName(selectQuery.getTableList().get(0).getTableName());
            if (base == null || base.getColumnDefinitionByName("RESOURCE_ID") == null) {
                return selectQuery;
            }
        }
        selectQuery.addJoin(new Join(resourceTable, "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria loginCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        Criteria criteria = selectQuery.getCriteria();
        selectQuery.setCriteria(criteria == null ? loginCriteria : criteria.and(loginCriteria));
        return selectQuery;
    }
    /**
     * Like getQuery, but the computers a user who does not manage all computers sees are the members of the
     * custom groups mapped to the login (UserCustomGroupMapping, CustomGroupMemberRel); each row stays once. The
     * computer is ManagedComputer's RESOURCE_ID when the query joins it, else Resource's, else the base table's.
     */
    public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, HttpServletRequest request) throws Exception {
        Long loginID = DMUserHandler.getLoginId();
        if (loginID == null || DMUserHandler.isUserManagingAllComputers(loginID)) {
            return selectQuery;
        }
        String resourceTable = selectQuery.getTableList().get(0).getTableAlias();
        for (Table table : selectQuery.getTableList()) {
            if ("ManagedComputer".equals(table.getTableAlias()) || ("Resource".equals(table.getTableAlias()) && !"ManagedComputer".equals(resourceTable))) {
                resourceTable = table.getTableAlias();
            }
        }
        if (!"ManagedComputer".equals(resourceTable) && !"Resource".equals(resourceTable)) {
            TableDefinition base = MetaDataUtil.getTableDefinitionByName(selectQuery.getTableList().get(0).getTableName());
            if (base == null || base.getColumnDefinitionByName("RESOURCE_ID") == null) {
                return selectQuery;
            }
        }
        SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        memberQuery.addJoin(new Join("CustomGroupMemberRel", "UserCustomGroupMapping", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        memberQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        memberQuery.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        Criteria cgCriteria = new Criteria(Column.getColumn(resourceTable, "RESOURCE_ID"), memberQuery, QueryConstants.IN);
        Criteria criteria = selectQuery.getCriteria();
        selectQuery.setCriteria(criteria == null ? cgCriteria : criteria.and(cgCriteria));
        return selectQuery;
    }
}
