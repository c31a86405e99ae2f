/*
 * An AndOrAlone whose and/or calls write to the query but return this modifier for further
 * chaining.
 */
package com.me.devicemanagement.framework.server.util.query.basics.criteria;

@SuppressWarnings("unused")
public class CriteriaModifier<QUERY_TYPE extends EcCriteria<QUERY_TYPE>> extends AndOrAlone<QUERY_TYPE, CriteriaModifier<QUERY_TYPE>> {

    public CriteriaModifier(QUERY_TYPE query) {
        super(query);
    }
}
