package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Join;

/**
 * RETURN_TYPE has been kept to support method overloading with different return type for same method name. RETURN_TYPE enables us to have the same method with different return types
 */
public class JoinTablePart<QUERY_TYPE extends EcJoin<QUERY_TYPE>, RETURN_TYPE> {

	private final QUERY_TYPE query;
	private final RETURN_TYPE returnObject;

	/**
	 * returnObject is handed to every chain started here and returned when a join completes, so
	 * the caller decides what the chain ends on.
	 */
	public JoinTablePart(QUERY_TYPE query, RETURN_TYPE returnObject){
		this.query = query;
		this.returnObject = returnObject;
	}

	/**
	 * Adds a ready-made Join directly, with no column or criteria step.
	 */
	public RETURN_TYPE join(Join join) {
		query.join(join);
		return returnObject;
	}

	public EcJoinOn<QUERY_TYPE, RETURN_TYPE> leftJoin(String referenceTableName) {
		// 1: left join type
		return new EcJoinOn<>(returnObject, query, 1, referenceTableName);
	}

	public EcJoinOn<QUERY_TYPE, RETURN_TYPE> innerJoin(String referenceTableName) {
		// 2: inner join type
		return new EcJoinOn<>(returnObject, query, 2, referenceTableName);
	}

}
