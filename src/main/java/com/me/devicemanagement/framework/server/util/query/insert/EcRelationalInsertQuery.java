/*
 * Insert query whose rows are maps from Column to value, each turned into one SQL insert statement
 * by RelationalAPI.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Table;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EcRelationalInsertQuery extends EcInsertQueryBase<EcRelationalInsertQuery,HashMap<Column,Object> ,EcInsertDBOperation2 > {
 private List<String> queries;
 private EcRelationalInsertQuery(Table baseTable,HashMap<Column,Object>  row) {
  super(baseTable,row);
 }

 public static EcRelationalInsertQuery into(String table) {
   return into(Table.getTable(table));
 }

 public static EcRelationalInsertQuery into(Table table) {
  return new EcRelationalInsertQuery(table, new HashMap<>());
 }

 @Override
 HashMap<Column,Object>  newRow() {
  final HashMap<Column,Object>  row= new HashMap<>();
  includeRow(row);
  return row;
 }

 @Override
 void set(HashMap<Column,Object> near, String column, Object value) {
   // Column names are resolved against the base table; setting the same column twice keeps only
   // the last value.
   near.put(Column.getColumn(this.baseTable.getTableName(),column),value);
 }
 List<String> getInsertQueries() throws QueryConstructionException {
  // Statements are generated only on the first call and then cached, so rows added later produce
  // no SQL.
  if (!isBuild) {
   this.isBuild=true;
   this.queries = new LinkedList<>();
   for (HashMap<Column,Object> row : this.rows) {
    // Each map is passed with the table name to getInsertSQL, in row insertion order.
    queries.add(RelationalAPI.getInstance().getInsertSQL(this.baseTable.getTableName(),row));
   }
  }
  return this.queries;
 }


 @Override
 public EcInsertDBOperation2 build() {
  return new EcInsertDBOperation2(this);
 }
}
