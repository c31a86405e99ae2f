package com.me.devicemanagement.framework.server.util.query.basics.sort;

import com.adventnet.ds.query.SortColumn;

/**
 * Sort-only view with no chain object. The null return object makes every sort step end in Void.
 */
public class SortOnly<QUERY_TYPE extends EcSort<QUERY_TYPE, ?>> {

	private final SetSortPart<QUERY_TYPE, Void> setSortPart;

	public SortOnly(QUERY_TYPE query) {
		this.setSortPart = new SetSortPart<>(query, null);
	}

	public void sort(String tableName, String columnName, boolean isAscending) {
		setSortPart.sort(tableName, columnName, isAscending);
	}

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public EcAfterSorter<QUERY_TYPE, Void> sort(String tableName, String columnName) {
		return setSortPart.sort(tableName, columnName);
	}

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public void sort(SortColumn sortColumn) {
		setSortPart.sort(sortColumn);
	}

	/**
	 * This changes the shared part, so it affects sort calls made after it, not sorters already
	 * handed out.
	 */
	public SortOnly<QUERY_TYPE> if_MSSQL() {
		setSortPart.if_MSSQL();
		return this;
	}

}
