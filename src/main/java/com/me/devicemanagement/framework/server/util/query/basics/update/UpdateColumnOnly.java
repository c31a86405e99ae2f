package com.me.devicemanagement.framework.server.util.query.basics.update;

/**
 *  Part of a Update query ( with the only part being Updating the columns of the table in the query).
 * @param <QUERY_TYPE> The Query type of this part. This could be any of the class that implements the interface {@link EcUpdate} 
 */
public class UpdateColumnOnly<QUERY_TYPE extends EcUpdate<QUERY_TYPE>> {
 /**
  * This part writes columns through the shared set logic, with this object as the value returned
  * from each call.
  */
 private final UpdateColumnPart<QUERY_TYPE, UpdateColumnOnly<QUERY_TYPE>>updateColumnPart;
 
 /**
  * Constructor for creating a Part of a Update Query.
  * @param query The UpdateQuery of this part.
  */
 public UpdateColumnOnly(QUERY_TYPE query) {
  // Passing this as the return object makes each set call return this part, so setters chain while
  // values go to the query.
  this.updateColumnPart=new UpdateColumnPart<>(query, this);
 }

 public UpdateColumnOnly<QUERY_TYPE> set(String column, Object value) {
  return updateColumnPart.set(column, value);
 }
}
