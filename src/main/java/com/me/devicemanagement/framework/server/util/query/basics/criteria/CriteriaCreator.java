/*
 * Starts a fresh criteria on a query. Each where call replaces the query's stored criteria and
 * yields a CriteriaModifier on the same query, so and/or steps can follow.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

import com.adventnet.ds.query.Criteria;

public class CriteriaCreator<QUERY_TYPE extends EcCriteria<QUERY_TYPE>> {

    private final SetCriteriaPart<QUERY_TYPE, CriteriaModifier<QUERY_TYPE>> setCriteriaPart;


    public CriteriaCreator(QUERY_TYPE query) {
        // The modifier is built once here, so every where call on this creator returns that same
        // instance.
        setCriteriaPart = new SetCriteriaPart<>(query, new CriteriaModifier<>(query));
    }


    public CriteriaModifier<QUERY_TYPE> where(Criteria criteria) {
        return setCriteriaPart.where(criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, CriteriaModifier<QUERY_TYPE>> where(String tableName, String columnName) {
        return setCriteriaPart.where(tableName, columnName);
    }

    public EcCriteriaComparator<QUERY_TYPE, CriteriaModifier<QUERY_TYPE>> where(String columnName) {
        return setCriteriaPart.where(columnName);
    }
}
