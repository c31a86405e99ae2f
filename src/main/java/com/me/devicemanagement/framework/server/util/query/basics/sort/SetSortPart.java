package com.me.devicemanagement.framework.server.util.query.basics.sort;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;

/**
 * RETURN_TYPE has been kept to support method overloading with different return type for same method name. RETURN_TYPE enables us to have the same method with different return types
 */
public class SetSortPart<QUERY_TYPE extends EcSort<QUERY_TYPE, ?>, RETURN_TYPE> {

	private final QUERY_TYPE query;
	private final RETURN_TYPE returnObject;
	/**
	 * Not final because if_MSSQL can switch sorting off. Every later sort call on this part then
	 * does nothing.
	 */
	private boolean doSort;

	public SetSortPart(QUERY_TYPE query, RETURN_TYPE returnObject) {
		this.query = query;
		this.returnObject = returnObject;
		this.doSort = true;
	}

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public EcAfterSorter<QUERY_TYPE, RETURN_TYPE> sort(String tableName, String columnName) {
		// doSort is copied here, so a later if_MSSQL call does not affect a sorter already
		// returned.
		return new EcAfterSorter<>(returnObject, query, tableName, columnName, doSort);
	}

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public RETURN_TYPE sort(String tableName, String columnName, boolean isAscending) {
		return sort(new SortColumn(Column.getColumn(tableName, columnName), isAscending));
	}

	/**
	 * Used to add an order by column
	 * NOTE: MAKE SURE THE SORT COLUMN IS SPELLED CORRECTLY OR SELECTED. OTHERWISE THE QUERY WILL FAIL WITH RUNTIME ERROR
	 */
	public RETURN_TYPE sort(SortColumn sortColumn) {
		if(doSort) {
			query.sort(sortColumn);
		}
		return returnObject;
	}

	/**
	 * Adds sort by primary key, ascending
	 */
	public RETURN_TYPE autoSort() throws MetaDataException, DataAccessException {
		if(doSort) {
			// The metadata lookup uses the base table's name, but the sort column uses its alias.
			// Only the first key column is sorted, even for a composite key.
			PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(query.getBaseTable().getTableName()).getPrimaryKey();
			if(pkd == null) {
				throw new DataAccessException("No primary key for table ["+query.getBaseTable().getTableName()+"]. So can't add sort column");
			}
			sort(query.getBaseTable().getTableAlias(), (String) pkd.getColumnList().get(0)).ascending();
		}
		return returnObject;
	}

	/**
	 * Sorting is turned off when the query is Postgres and on otherwise. This overwrites any
	 * earlier setting.
	 */
	public SetSortPart<QUERY_TYPE, RETURN_TYPE> if_MSSQL(){
		doSort = !query.isPostgres();
		return this;
	}

}
