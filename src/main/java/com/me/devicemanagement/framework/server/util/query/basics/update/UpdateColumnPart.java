package com.me.devicemanagement.framework.server.util.query.basics.update;

/**
 * Common class to represent the parts of a Update Query that only consist of setting column values.
 * @param <QUERY_TYPE> The Update query type this part belongs to.
 * @param <RETURN_TYPE> The type of the object returned after setting a column.
 */
public class UpdateColumnPart<QUERY_TYPE extends EcUpdate<QUERY_TYPE>,RETURN_TYPE> {
 private final QUERY_TYPE query;
 private final RETURN_TYPE returnObject;

 /**
  * Constructor for the Update Command Part of a Update Query.
  * @param query         The Update query for which this part belongs to.
  * @param returnObject  The returnObject of this part.
  */
 public UpdateColumnPart(QUERY_TYPE query, RETURN_TYPE returnObject) {
this.query= query;
this.returnObject= returnObject;
 }

 /**
  * Sets the value of this column in the Set Part of the Query and returns the Return type Object that is passed on the constructor.
  * @param column The column of the query to be included for set clause.
  * @param value  The value corresponding to the column 
  * @return The return Object of the constructor.
  */
 public RETURN_TYPE set(String column, Object value) {
  // The value is written straight to the owning query; this part keeps no columns of its own.
  query.set(column, value);
  // Returns the object given at construction, which lets a wrapper such as UpdateColumnOnly chain
  // its own set calls.
  return returnObject;
 }

}
