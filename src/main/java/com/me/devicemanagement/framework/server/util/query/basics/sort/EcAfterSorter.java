/*
 * Final step of a fluent sort. It holds the table and column chosen earlier, and ascending or
 * descending adds a SortColumn to the query and returns the stored object. asc and desc only
 * delegate to those two.
 */
package com.me.devicemanagement.framework.server.util.query.basics.sort;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;

public class EcAfterSorter<QUERY_TYPE extends EcSort<QUERY_TYPE, ?>, RETURN_TYPE> {

	private final RETURN_TYPE returnObject;
	private final QUERY_TYPE query;
	private final String tableName;
	private final String columnName;
	/**
	 * When false, both directions add nothing and just return the stored object, so the chain
	 * stays valid either way.
	 */
	private final boolean doSort;

	public EcAfterSorter(RETURN_TYPE returnObject, QUERY_TYPE query, String tableName, String columnName, boolean doSort) {
		this.returnObject = returnObject;
		this.query = query;
		this.tableName = tableName;
		this.columnName = columnName;
		this.doSort = doSort;
	}

	public RETURN_TYPE asc() {
		return ascending();
	}

	public RETURN_TYPE ascending() {
		if(doSort) {
			query.sort(new SortColumn(Column.getColumn(tableName, columnName), true));
		}
		return returnObject;
	}

	public RETURN_TYPE desc() {
		return descending();
	}

	public RETURN_TYPE descending() {
		if(doSort) {
			query.sort(new SortColumn(Column.getColumn(tableName, columnName), false));
		}
		return returnObject;
	}


}
