/*
 * Middle step of a fluent join, after the join type and reference table are chosen. It offers
 * one-column, multi-column or Criteria-based continuations. Each is a new object carrying the same
 * query, join type and return object, so nothing reaches the query until that next step completes.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

public class EcJoinOn<QUERY_TYPE extends EcJoin<QUERY_TYPE>, RETURN_TYPE> {

	private final RETURN_TYPE returnObject;
	private final QUERY_TYPE query;
	private final int joinType;
	private final String referenceTableName;

	public EcJoinOn(RETURN_TYPE returnObject, QUERY_TYPE query, int joinType, String referenceTableName) {
		this.returnObject = returnObject;
		this.query = query;
		this.joinType = joinType;
		this.referenceTableName = referenceTableName;
	}

	/**
	 * For a single reference column; the matching base column is supplied later through
	 * EcJoinAfterOn.equals.
	 */
	public EcJoinAfterOn<QUERY_TYPE, RETURN_TYPE> on(String referenceColumnName){
		return new EcJoinAfterOn<>(returnObject, query, joinType, referenceTableName, referenceColumnName);
	}

	public EcJoinAfterMultiOn<QUERY_TYPE, RETURN_TYPE> on(String referenceColumnName1, String referenceColumnName2, String... otherReferenceColumns){

		// Same packing as in EcJoinAfterMultiOn: on("X","Y") gives [X,Y], and an empty varargs
		// adds nothing.
		String referenceColumnNames[] = new String[2 + otherReferenceColumns.length];
		referenceColumnNames[0] = referenceColumnName1;
		referenceColumnNames[1] = referenceColumnName2;
		System.arraycopy(otherReferenceColumns, 0, referenceColumnNames, 2, otherReferenceColumns.length);

		return new EcJoinAfterMultiOn<>(returnObject, query, joinType, referenceTableName, referenceColumnNames);
	}

	/**
	 * Here the base table is named first, and the join condition comes later as a Criteria through
	 * EcJoinAfterWith.on.
	 */
	public EcJoinAfterWith<QUERY_TYPE, RETURN_TYPE> with(String baseTableName){
		return new EcJoinAfterWith<>(returnObject, query, joinType, referenceTableName, baseTableName);
	}

}
