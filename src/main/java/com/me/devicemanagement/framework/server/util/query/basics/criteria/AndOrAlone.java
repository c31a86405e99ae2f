/*
 * Offers and/or continuations over a SetCriteriaPart, so each new condition is combined with
 * whatever the query already holds, and each call returns RETURN_TYPE. if_ lets a caller apply
 * such steps only when a runtime condition holds, while keeping the chain intact.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

import com.adventnet.ds.query.Criteria;

import java.util.function.Consumer;

public class AndOrAlone<QUERY_TYPE extends EcCriteria<QUERY_TYPE>, RETURN_TYPE> {
    private final SetCriteriaPart<QUERY_TYPE, RETURN_TYPE> setCriteriaPart;


    public AndOrAlone(QUERY_TYPE query) {
        // Takes this object as RETURN_TYPE; CriteriaModifier relies on this constructor so that
        // its and/or calls return the modifier itself.
        setCriteriaPart = new SetCriteriaPart<>(query, (RETURN_TYPE) this);
    }

    public AndOrAlone(QUERY_TYPE query, RETURN_TYPE returnObject) {
        setCriteriaPart = new SetCriteriaPart<>(query, returnObject);
    }

    /**
     * Reusing an existing part keeps its query and its return object; prevCriteria uses this so
     * the chain returns the query itself.
     */
    public AndOrAlone(SetCriteriaPart<QUERY_TYPE, RETURN_TYPE> setCriteriaPart) {
        this.setCriteriaPart = setCriteriaPart;
    }

    public RETURN_TYPE and(Criteria criteria) {
        return setCriteriaPart.and(criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> and(String tableName, String columnName) {
        return setCriteriaPart.and(tableName, columnName);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> and(String columnName) {
        return setCriteriaPart.and(columnName);
    }

    public RETURN_TYPE or(Criteria criteria) {
        return setCriteriaPart.or(criteria);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> or(String tableName, String columnName) {
        return setCriteriaPart.or(tableName, columnName);
    }

    public EcCriteriaComparator<QUERY_TYPE, RETURN_TYPE> or(String columnName) {
        return setCriteriaPart.or(columnName);
    }

    public class IfThen {

        private final boolean condition;

        private IfThen(boolean condition) {
            this.condition = condition;
        }

        /**
         * The consumer receives the enclosing AndOrAlone only when the condition is true. Either
         * way the same bound return object comes back, so a false condition leaves the criteria
         * untouched without breaking the chain.
         */
        public RETURN_TYPE modifyCriteria(Consumer<AndOrAlone<QUERY_TYPE, RETURN_TYPE>> consumer) {
            if (condition) {
                consumer.accept(AndOrAlone.this);
            }
            return setCriteriaPart.getReturnObject();
        }
    }

    public IfThen if_(boolean condition) {
        return new IfThen(condition);
    }
}
