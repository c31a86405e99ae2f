package com.me.devicemanagement.framework.server.util.query.delete;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Runs an EcDeleteQuery through one of the persistence paths. Every call reads the wrapped query
 * again, so edits made to the EcDeleteQuery after build still apply.
 */
public class EcDeleteDBOperation {
 private final EcDeleteQuery deleteQuery;

 /**
  * Package-private, so outside this package an operation is obtained through
  * EcDeleteQuery.build().
  */
 EcDeleteDBOperation(EcDeleteQuery deleteQuery) {
this.deleteQuery= deleteQuery;
 }

 /**
  * Returns the Delete Query corresponding to this Operations.
  *
  * @return The DeleteQuery of this operation.
  */
 public DeleteQuery getDeleteQuery() {
  return this.deleteQuery.getDeleteQuery();
 }

 /**
  * Delete Operation executed through DataAccess.
  * @return The count of rows deleted by the delete query.
  * @throws DataAccessException
  */
 public int deleteThroughDataAccess() throws DataAccessException{
  return DataAccess.delete(getDeleteQuery());
 }

 /**
  * Delete Operation through persistence method.
  * @param persistence Persistence object through which the delete query should be executed.
  * @return  The count of rows deleted by the delete query.
  * @throws DataAccessException
  */
 public int deleteThroughPersistence(Persistence persistence) throws DataAccessException{
  return persistence.delete(getDeleteQuery());
 }

 /**
  * Delete Operation through persistence method.
  * @return  The count of rows deleted by the delete query.
  * @throws DataAccessException
  */
 public int deleteThroughPersistence() throws DataAccessException{
  // Uses the persistence returned by SyMUtil.getPersistence().
  return deleteThroughPersistence(SyMUtil.getPersistence());
 }

 /**
  * Delete Operation through the lite persistence method.
  * @return  The count of rows deleted by the delete query.
  * @throws DataAccessException
  */
 public int deleteThroughPersistenceLite() throws DataAccessException{
  // Same as above, but runs through the lite persistence from SyMUtil.
  return deleteThroughPersistence(SyMUtil.getPersistenceLite());
 }
}
