/*
 * Fills one new row of an insert query: the constructor asks the query for a fresh row, and each
 * set writes a column value into that row through the query.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

public class EcInsertAddRow<ACTUAL_TYPE extends EcInsertQueryBase<ACTUAL_TYPE, ROW_TYPE ,BUILD_TYPE>,ROW_TYPE,BUILD_TYPE >   {
 private final ACTUAL_TYPE insertQuery;
 private final ROW_TYPE row;
 public EcInsertAddRow(ACTUAL_TYPE insertQuery) {
  this.insertQuery= insertQuery;
  // In both subclasses newRow also registers the row with the query, so the row is inserted even
  // if set is never called.
  this.row=this.insertQuery.newRow();
 }


 public EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE> set(String column, Object value) {
  this.insertQuery.set(row, column, value);
return this;
 }

 /**
  * Sets the column values of the row only if the condition is true.
  */
 public class IfThen  {
  private final boolean condition;

  private IfThen(boolean condition) {this.condition= condition;}

  public EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE> set(String column, Object value){
   if (condition) {
    EcInsertAddRow.this.set(column, value);
   }
   return EcInsertAddRow.this;
  }

 }

 /**
  * Used for providing the condition.
  */
 public IfThen if_(boolean condition){
  return new IfThen(condition);
 }
}
