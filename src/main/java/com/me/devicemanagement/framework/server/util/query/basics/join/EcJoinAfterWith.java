/*
 * Final step of a join whose condition is a Criteria rather than column pairs. The base table is
 * fixed by the earlier with call, and on adds a Join of the stored type to the query.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

public class EcJoinAfterWith<QUERY_TYPE extends EcJoin<QUERY_TYPE>, RETURN_TYPE> {

	private final RETURN_TYPE returnObject;
	private final QUERY_TYPE query;
	private final int joinType;
	private final String referenceTableName;
	private final String baseTableName;

	public EcJoinAfterWith(RETURN_TYPE returnObject, QUERY_TYPE query, int joinType, String referenceTableName, String baseTableName) {
		this.returnObject = returnObject;
		this.query = query;
		this.joinType = joinType;
		this.referenceTableName = referenceTableName;
		this.baseTableName = baseTableName;
	}

	/**
	 * Returns whatever object started the chain: the query for EcJoin methods, or the wrapper for
	 * JoinTableOnly.
	 */
	public RETURN_TYPE on(Criteria extraJoinCriteria){
		query.join(new Join(baseTableName, referenceTableName, extraJoinCriteria, joinType));
		return returnObject;
	}

}
