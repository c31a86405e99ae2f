/*
 * Shared engine behind the criteria helpers: it binds one query, whose stored criteria it reads
 * and replaces, to a return object that every call hands back. Calls that take a Criteria act at
 * once. Calls that take column names return an EcCriteriaComparator that acts later, and the
 * column-only overloads use the base table's alias.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

import com.adventnet.ds.query.Criteria;

public class SetCriteriaPart<QUERY_TYPE extends EcCriteria<QUERY_TYPE>, RETURN_TYPE> {

    private final RETURN_TYPE returnObject;
    private final QUERY_TYPE query;

    public SetCriteriaPart(QUERY_TYPE query, RETURN_TYPE returnObject) {
        this.returnObject = returnObject;
        this.query = query;
    }

    /**
     * Every immediate change ends here, so the query receives a complete replacement criteria
     * rather than a fragment.
     */
    private RETURN_TYPE setCriteria(Criteria criteria) {
        query.setCriteria(criteria);
        return returnObject;
    }

    public RETURN_TYPE where(Criteria criteria) {
        return setCriteria(criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> where(String tableName, String columnName) {
        return new EcCriteriaComparator<>(returnObject, query, tableName, columnName, true, null);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> where(String columnName) {
        // Takes the table alias from the query's base table, so the query needs a base table
        // before a column-only call is made.
        return where(query.getBaseTable().getTableAlias(), columnName);
    }

    public RETURN_TYPE and(Criteria criteria) {
        // If stored criteria A exists and B is added, the query ends up holding A.and(B); if
        // nothing is stored, B alone becomes the criteria. or below follows the same pattern.
        return setCriteria(query.getCriteria() != null ? query.getCriteria().and(criteria) : criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> and(String tableName, String columnName) {
        return new EcCriteriaComparator<>(returnObject, query, tableName, columnName, false, " AND ");
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> and(String columnName) {
        return and(query.getBaseTable().getTableAlias(), columnName);
    }

    public RETURN_TYPE or(Criteria criteria) {
        return setCriteria(query.getCriteria() != null ? query.getCriteria().or(criteria) : criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> or(String tableName, String columnName) {
        return new EcCriteriaComparator<>(returnObject, query, tableName, columnName, false, " OR ");
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> or(String columnName) {
        return or(query.getBaseTable().getTableAlias(), columnName);
    }

    /**
     * Package-private so that AndOrAlone.IfThen can return the bound object without keeping its
     * own copy.
     */
    RETURN_TYPE getReturnObject() {
        return returnObject;
    }
}
