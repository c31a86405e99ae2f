/*
 * Defines the self-typed join side of a query builder. Implementations record Join objects, start
 * fluent left or inner joins, and expose the list of joins they have recorded.
 */
package com.me.devicemanagement.framework.server.util.query.basics.join;

import com.adventnet.ds.query.Join;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;

import java.util.List;
import java.util.function.Consumer;

public interface EcJoin<QUERY_TYPE extends EcJoin<QUERY_TYPE>> extends EcQuery<QUERY_TYPE>{

	QUERY_TYPE join(Join join);

	/**
	 * The second type argument makes the finished join chain hand back QUERY_TYPE, so query calls
	 * can continue.
	 */
	EcJoinOn<QUERY_TYPE, QUERY_TYPE> leftJoin(String referenceTableName);

	EcJoinOn<QUERY_TYPE, QUERY_TYPE> innerJoin(String referenceTableName);

	void acceptJoinAdder(Consumer<JoinTableOnly<QUERY_TYPE>> joinAdder);

	JoinTableOnly<QUERY_TYPE> getJoinAdder();

	List<Join> getJoins();
}
