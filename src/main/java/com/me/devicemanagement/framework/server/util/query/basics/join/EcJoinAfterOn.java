/*
 * Final step of a single-column join. It keeps what the earlier steps chose, and equals adds a
 * one-column Join of that type from the named base column to the reference column. It then returns
 * the stored object.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Join;

public class EcJoinAfterOn<QUERY_TYPE extends EcJoin<QUERY_TYPE>, RETURN_TYPE> {

	private final RETURN_TYPE returnObject;
	private final QUERY_TYPE query;
	private final int joinType;
	private final String referenceTableName;
	private final String referenceColumnName;

	public EcJoinAfterOn(RETURN_TYPE returnObject, QUERY_TYPE query, int joinType, String referenceTableName, String referenceColumnName) {
		this.returnObject = returnObject;
		this.query = query;
		this.joinType = joinType;
		this.referenceTableName = referenceTableName;
		this.referenceColumnName = referenceColumnName;
	}

	public RETURN_TYPE equals(String baseTableName, String baseColumnName){
		// Each column is wrapped in a one-element array, so the same array-based Join constructor
		// serves both the single-column and multi-column paths.
		query.join(new Join(baseTableName, referenceTableName, new String[] { baseColumnName }, new String[] { referenceColumnName }, joinType));
		return returnObject;
	}

}
