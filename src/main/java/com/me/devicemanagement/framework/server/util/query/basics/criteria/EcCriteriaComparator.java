/*
 * Pending comparison on one table column, returned by the where/and/or calls that name a column;
 * nothing reaches the query until one of its comparison methods runs. Each such method builds a
 * Criteria with the comparator code for its operation. It then either replaces the query's
 * criteria or combines the new one through AND or OR, and returns the object the caller should
 * keep chaining on.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;

public class EcCriteriaComparator<QUERY_TYPE extends EcCriteria<QUERY_TYPE> & EcQuery<QUERY_TYPE>, RETURN_TYPE> {

    /**
     * The object handed back after the comparison: the query itself or a helper such as
     * CriteriaModifier, depending on which SetCriteriaPart created this comparator.
     */
    private final RETURN_TYPE returnObject;
    private final QUERY_TYPE query;
    private final String tableName;
    private final String columnName;
    /**
     * True for where calls, meaning the new criteria replaces any existing one; type is then null
     * and is never read.
     */
    private final boolean isFirst;
    private final String type;

    public EcCriteriaComparator(RETURN_TYPE returnObject, QUERY_TYPE query, String tableName, String columnName, boolean isFirst, String type) {
        this.returnObject = returnObject;
        this.query = query;
        this.tableName = tableName;
        this.columnName = columnName;
        this.isFirst = isFirst;
        this.type = type;
    }

    private RETURN_TYPE criteria(Object obj, int comparator) {
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), obj, comparator);
        // isFirst must be checked before type, because where calls pass a null type and calling
        // equals on it would throw NullPointerException.
        if (isFirst) {
            query.setCriteria(criteria);
        } else {
            // Only the exact strings " AND " and " OR " select a combination, and SetCriteriaPart
            // passes only these. query.and and query.or combine with the stored criteria, or use
            // this one alone when none is stored.
            if (type.equals(" AND ")) {
                query.and(criteria);
            } else if (type.equals(" OR ")) {
                query.or(criteria);
            }
        }
        return returnObject;
    }

    private RETURN_TYPE criteria(Object obj, int comparator, boolean caseSensitive) {
        // Same routing as the method above, with the case-sensitivity flag also passed to
        // Criteria; the _IgnoreCase methods pass false.
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), obj, comparator, caseSensitive);
        if (isFirst) {
            query.setCriteria(criteria);
        } else {
            if (type.equals(" AND ")) {
                query.and(criteria);
            } else if (type.equals(" OR ")) {
                query.or(criteria);
            }
        }
        return returnObject;
    }

    public RETURN_TYPE equal(Object obj) {
        return criteria(obj, 0);
    }

    public RETURN_TYPE equal_IgnoreCase(Object obj) {
        return criteria(obj, 0, false);
    }

    public RETURN_TYPE notEqual(Object obj) {
        return criteria(obj, 1);
    }

    public RETURN_TYPE notEqual_IgnoreCase(Object obj) {
        return criteria(obj, 1, false);
    }

    /**
     * Separate overloads for primitive arrays are needed because T[] matches only arrays of
     * objects; every overload passes the array to Criteria unchanged.
     */
    public <T> RETURN_TYPE in(T[] objArray) {
        return criteria(objArray, 8);
    }

    public RETURN_TYPE in(short[] objArray) {
        return criteria(objArray, 8);
    }

    public RETURN_TYPE in(int[] objArray) {
        return criteria(objArray, 8);
    }

    public RETURN_TYPE in(long[] objArray) {
        return criteria(objArray, 8);
    }

    public RETURN_TYPE in(float[] objArray) {
        return criteria(objArray, 8);
    }

    public RETURN_TYPE in(double[] objArray) {
        return criteria(objArray, 8);
    }

    @SuppressWarnings("unused")
    public  RETURN_TYPE in_IgnoreCase(Object obj) {
        return criteria(obj, 8, false);
    }

    public RETURN_TYPE notIn(Object obj) {
        return criteria(obj, 9);
    }

    public RETURN_TYPE notIn_IgnoreCase(Object obj) {
        return criteria(obj, 9, false);
    }

    /**
     * The ordering comparisons accept only Number values, so a non-numeric argument is rejected at
     * compile time.
     */
    public RETURN_TYPE lessThan(Number obj) {
        return criteria(obj, 7);
    }

    public RETURN_TYPE lessThanOrEqual(Number obj) {
        return criteria(obj, 6);
    }

    public RETURN_TYPE greaterThan(Number obj) {
        return criteria(obj, 5);
    }

    public RETURN_TYPE greaterThanOrEqual(Number obj) {
        return criteria(obj, 4);
    }

    /**
     * Passes a comparator code chosen by the caller straight to Criteria, for operations that have
     * no named method here.
     */
    public RETURN_TYPE is(int comparator, Object obj) {
        return criteria(obj, comparator);
    }

    @SuppressWarnings("unused")
    public RETURN_TYPE is(int comparator, Object obj, boolean caseSensitive) {
        return criteria(obj, comparator, caseSensitive);
    }
}
