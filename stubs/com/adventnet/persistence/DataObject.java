// Stand-in for the maker's persistence framework (rows of several tables, with pending changes); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Rows of one or more tables, as read from the database or added, and the changes made to them
 * (rows added, updated, deleted) that DataAccess.add / update write back.
 */
public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    /** Marks the row as updated without checking that it is held here. */
    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The column's value in the first row of the table that agrees with the given row on the columns both have. */
    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    /** Iterator over the values of the column in the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    /** Number of rows of the table; -1 when the table is not in the data object. */
    int size(String tableName);

    List getTableNames() throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    /** The changes that turn this data object into the other: rows added, updated, deleted. */
    DataObject diff(DataObject other) throws DataAccessException;

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    /** The rows of the table that meet the criteria (all rows for null), with their pending changes. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    Iterator<Row> getAddedRows(String tableName) throws DataAccessException;

    Iterator<Row> getUpdatedRows(String tableName) throws DataAccessException;

    Iterator<Row> getDeletedRows(String tableName) throws DataAccessException;

    /** The pending changes, in the order made. */
    List getOperations();

    void addJoin(Join join);

    Object clone();
}
