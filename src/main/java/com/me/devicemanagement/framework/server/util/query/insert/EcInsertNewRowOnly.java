/*
 * Adds rows to an insert query, either as a ready row object or as a new row filled by a consumer
 * through EcInsertAddRow.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.me.devicemanagement.framework.server.util.query.functional.ThrowableConsumer;

import java.util.function.Consumer;

public class EcInsertNewRowOnly<ACTUAL_TYPE extends EcInsertQueryBase<ACTUAL_TYPE, ROW_TYPE ,BUILD_TYPE>,ROW_TYPE,BUILD_TYPE > {
 private final ACTUAL_TYPE insertQuery;
 public EcInsertNewRowOnly(ACTUAL_TYPE insertQuery) {
this.insertQuery= insertQuery;
 }

 public void addRow(ROW_TYPE rowType) {
  // Rows are kept in a LinkedHashSet, so a row equal to one already held is not added again.
  insertQuery.includeRow(rowType);
 }
 public EcInsertNewRowOnly<ACTUAL_TYPE, ROW_TYPE ,BUILD_TYPE> newRow(Consumer<EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE>> consumer) {
   consumer.accept(new EcInsertAddRow<>(insertQuery));
   return this;

 }

 /**
  * Like newRow, but the consumer may throw the checked exception X, which passes to the caller.
  */
 public <X extends Exception>EcInsertNewRowOnly<ACTUAL_TYPE, ROW_TYPE ,BUILD_TYPE> newRowx(ThrowableConsumer<EcInsertAddRow<ACTUAL_TYPE,ROW_TYPE,BUILD_TYPE>, X> updateValue) throws X {
  updateValue.accept(new EcInsertAddRow<>( insertQuery));
  return this;
 }

}
