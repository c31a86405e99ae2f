/*
 * A join builder bound to one query that returns itself after each completed join chain, so
 * several joins can be chained in a row. Every call is forwarded to a JoinTablePart.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Join;

public class JoinTableOnly<QUERY_TYPE extends EcJoin<QUERY_TYPE>> {

	private final JoinTablePart<QUERY_TYPE, JoinTableOnly<QUERY_TYPE>> joinTablePart;

	public JoinTableOnly(QUERY_TYPE query){
		// Passing this as the return object is what makes finished chains come back to this
		// wrapper.
		joinTablePart = new JoinTablePart<>(query, this);
	}

	public JoinTableOnly<QUERY_TYPE> join(Join join) {
		return joinTablePart.join(join);
	}

	public EcJoinOn<QUERY_TYPE, JoinTableOnly<QUERY_TYPE>> leftJoin(String referenceTableName) {
		return joinTablePart.leftJoin(referenceTableName);
	}

	public EcJoinOn<QUERY_TYPE, JoinTableOnly<QUERY_TYPE>> innerJoin(String referenceTableName) {
		return joinTablePart.innerJoin(referenceTableName);
	}
}
