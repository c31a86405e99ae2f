package com.me.devicemanagement.framework.server.util.query.basics.sort;

import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;

/**
 * Self-typed so sort calls work on the concrete query. RETURN_TYPE is what the one-step sort hands
 * back.
 */
public interface EcSort<QUERY_TYPE extends EcSort<QUERY_TYPE, RETURN_TYPE>, RETURN_TYPE>  extends EcQuery<QUERY_TYPE>{

	/**
	 * Used to set an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public EcAfterSorter<QUERY_TYPE, RETURN_TYPE> sort(String tableName, String columnName);

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public RETURN_TYPE sort(SortColumn sortColumn);

}
