/*
 * Implements the DBHandler operations by forwarding each call unchanged to the static persistence
 * API in DataAccess, except dependent-data deletion, which goes to DeletionFramework. No state is
 * kept and no exception is caught here, so DataAccessException and the deletion framework's
 * exceptions reach the caller as thrown.
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.deletionfw.DeletionFramework;
import com.me.devicemanagement.framework.server.deletionfw.DeletionQueueFailedException;
import com.me.devicemanagement.framework.server.deletionfw.DependentDeletionFailedException;
import com.me.devicemanagement.framework.server.factory.DBHandler;

public class DataAccessDBHandler implements DBHandler {

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	/**
	 * Unlike the DataObject overload, this returns the int that DataAccess gives back for a
	 * query-based update.
	 */
	@Override
	public int update(UpdateQuery updateQuery) throws DataAccessException {
		return DataAccess.update(updateQuery);
	}

	/**
	 * The Criteria and Row forms return nothing, while the DeleteQuery form passes back the int
	 * result from DataAccess.
	 */
	@Override
	public void delete(Criteria criteria) throws DataAccessException {
		DataAccess.delete(criteria);
		
	}

	@Override
	public void delete(Row row) throws DataAccessException {
		DataAccess.delete(row);
	}

	@Override
	public int delete(DeleteQuery deleteQuery) throws DataAccessException {
		return DataAccess.delete(deleteQuery);
	}

	/**
	 * Hands the table name and criteria to DeletionFramework and returns its long result; the two
	 * deletion-framework exceptions come from that call.
	 */
	@Override
	public long asyncDependentDataDeletion(String tableName, Criteria criteria) 
	        throws DataAccessException, DependentDeletionFailedException, DeletionQueueFailedException {
		return DeletionFramework.asyncDependentDataDeletion(tableName, criteria);
	}

}
