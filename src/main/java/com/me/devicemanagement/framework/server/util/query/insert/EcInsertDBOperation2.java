/*
 * Executes the SQL insert statements of an EcRelationalInsertQuery through RelationalAPI.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.SQLException;
import java.util.List;

public class EcInsertDBOperation2 {
  private final EcRelationalInsertQuery insertQuery;
 public EcInsertDBOperation2(EcRelationalInsertQuery insertQuery) {
this.insertQuery= insertQuery;
 }
 public void insertThroughRelationalApi() throws QueryConstructionException, SQLException {
  // Statements run one at a time in row order; the first exception ends the loop, and statements
  // already executed are not undone here.
  for(String query: insertQuery.getInsertQueries())
  RelationalAPI.getInstance().execute(query);
 }

 public List<String> getInsertQueries() throws QueryConstructionException {
 return insertQuery.getInsertQueries();
 }
}
