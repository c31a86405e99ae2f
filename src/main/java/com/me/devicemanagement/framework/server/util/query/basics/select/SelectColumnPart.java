/*
 * Adds columns to an EcSelectQuery. These can be plain or count columns, optionally skipped when
 * one with the same table and column alias is already selected. It also adds wildcard selections
 * and primary-key columns read from table metadata for the base table and each joined table.
 * Methods that end a chain return the stored object, so wrappers such as SelectColumnOnly can keep
 * chaining.
 */
package com.me.devicemanagement.framework.server.util.query.basics.select;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectColumnMethods;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

/**
 * RETURN_TYPE has been kept to support method overloading with different return type for same method name. RETURN_TYPE enables us to have the same method with different return types
 */
public class SelectColumnPart<RETURN_TYPE> {

	private final EcSelectQuery query;
	private final RETURN_TYPE returnObject;

	public SelectColumnPart(EcSelectQuery query, RETURN_TYPE returnObject){
		this.query = query;
		this.returnObject = returnObject;
	}

	/**
	 * When ifNotSelected is false, the column is appended without checking the current selection.
	 */
	public void select(String tableName, String columnName, boolean ifNotSelected){
		if(!ifNotSelected){
			query.select(Column.getColumn(tableName, columnName));
		}
		else{
			selectIfNotSelected(tableName, columnName);
		}
	}

	public void select(Column column, boolean ifNotSelected){
		if(!ifNotSelected){
			query.select(column);
		}
		else{
			selectIfNotSelected(column);
		}
	}

	public void selectIfNotSelected(Column column){
		for(Column selectColumn : query.getSelectedColumns()){
			// A column counts as already selected only if both its column alias and its table
			// alias match.
			if(selectColumn.getColumnAlias().equals(column.getColumnAlias()) && selectColumn.getTableAlias().equals(column.getTableAlias())){
				return;
			}
		}
		query.select(column);
	}

	public void selectIfNotSelected(String tableName, String columnName){
		boolean isSelected = false;
		for(Column selectColumn : query.getSelectedColumns()){
			// The given names are compared against aliases, so a column selected under another
			// alias is not matched and is added again.
			if(selectColumn.getColumnAlias().equals(columnName) && selectColumn.getTableAlias().equals(tableName)){
				isSelected = true;
				break;
			}
		}
		if(!isSelected){
			select(tableName, columnName, false);
		}
	}

	public void selectCount(String tableName, String columnName, String aliasName, boolean ifNotSelected){
		Column column = Column.getColumn(tableName, columnName);
		// The column returned by count() is kept before the alias is set. The duplicate check then
		// compares that alias.
		column = column.count();
		column.setColumnAlias(aliasName);

		if(!ifNotSelected){
			query.select(column);
		}
		else{
			selectIfNotSelected(column);
		}
	}

	public void selectPks(String tableName) throws MetaDataException {
		// The lookup can throw MetaDataException, and a table with no primary key selects nothing.
		PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();

		if(null != pkd) {
			// Selects every key column through the table name stored in the key definition, so a
			// two-column key adds two selected columns.
			selectFrom(pkd.getTableName()).columns((String[]) pkd.getColumnList().toArray(new String[0]));
		}
	}

	/**
	 * Returns the column selection methods for the given table; they hand back the generic return object for chaining.
	 */
	public EcSelectColumnMethods<RETURN_TYPE> selectFrom(String tableName) {
		return new EcSelectColumnMethods<>(query, tableName, returnObject);
	}

	public void selectAll(String tableName) {
		// Adds "*" for the named table; the overload below passes a null table name instead.
		select(tableName, "*", false);
	}

	public RETURN_TYPE selectAll(){
		select(null, "*", false);
		return returnObject;
	}

	public RETURN_TYPE selectAllPKs() throws MetaDataException {
		// Base table first, then each joined table in join order. A null join list means only the
		// base table's keys are selected.
		selectPks(query.getBaseTable().getTableAlias());

		if(null != query.getJoins()){
			for(Join join : query.getJoins()){
				selectPks(join.getReferencedTable().getTableAlias());
			}
		}
		return returnObject;
	}

}
