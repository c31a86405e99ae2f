/*
 * Criteria contract that the query wrappers implement. where replaces the stored criteria, while
 * and/or combine with it. The String overloads return an EcCriteriaComparator, which applies the
 * comparison only when one of its methods is called.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;

import java.util.function.Consumer;

public interface EcCriteria<QUERY_TYPE extends EcCriteria<QUERY_TYPE>> extends EcQuery<QUERY_TYPE> {

    /**
     * Overwrites the whole stored criteria; SetCriteriaPart and EcCriteriaComparator end every
     * change in this call, so implementations must keep the value for getCriteria.
     */
    QUERY_TYPE setCriteria(Criteria criteria);

    QUERY_TYPE where(Criteria criteria);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> where(String tableName, String columnName);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> where(String columnName);

    QUERY_TYPE and(Criteria criteria);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> and(String tableName, String columnName);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> and(String columnName);

    QUERY_TYPE or(Criteria criteria);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> or(String tableName, String columnName);

    EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> or(String columnName);

    /**
     * May be null before any criteria is set; in that case SetCriteriaPart uses a new and/or
     * criteria on its own.
     */
    Criteria getCriteria();

    AndOrAlone<QUERY_TYPE, QUERY_TYPE> prevCriteria();

    @SuppressWarnings("unused")
    CriteriaModifier<QUERY_TYPE> getCriteriaModifier();

    @SuppressWarnings("unused")
    CriteriaCreator<QUERY_TYPE> getCriteriaCreator();

    @SuppressWarnings("unused")
    void acceptCriteriaModifier(Consumer<CriteriaModifier<QUERY_TYPE>> criteriaModifier);

    void acceptCriteriaCreator(Consumer<CriteriaCreator<QUERY_TYPE>> criteriaCreator);
}
