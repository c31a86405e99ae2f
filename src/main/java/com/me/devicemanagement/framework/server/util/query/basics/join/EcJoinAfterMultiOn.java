/*
 * Final step of a multi-column join. It holds the join type, the reference table and its column
 * names. When equals names the base table and columns, it adds one Join to the query and returns
 * the stored object for chaining.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Join;

public class EcJoinAfterMultiOn<QUERY_TYPE extends EcJoin<QUERY_TYPE>, RETURN_TYPE> {

	private final RETURN_TYPE returnObject;
	private final QUERY_TYPE query;
	private final int joinType;
	private final String referenceTableName;
	private final String[] referenceColumnNames;

	public EcJoinAfterMultiOn(RETURN_TYPE returnObject, QUERY_TYPE query, int joinType, String referenceTableName, String[] referenceColumnNames) {
		this.returnObject = returnObject;
		this.query = query;
		this.joinType = joinType;
		this.referenceTableName = referenceTableName;
		this.referenceColumnNames = referenceColumnNames;
	}

	public RETURN_TYPE equals(String baseTableName, String baseColumnName1, String baseColumnName2, String... otherBaseColumns) {

		// Packs the two required names and any extras in order, so ("A","B","C") gives [A,B,C].
		// Position i is paired with reference column i from EcJoinOn.
		String baseColumnNames[] = new String[2 + otherBaseColumns.length];
		baseColumnNames[0] = baseColumnName1;
		baseColumnNames[1] = baseColumnName2;
		System.arraycopy(otherBaseColumns, 0, baseColumnNames, 2, otherBaseColumns.length);

		query.join(new Join(baseTableName, referenceTableName, baseColumnNames, referenceColumnNames, joinType));
		return returnObject;
	}
}
