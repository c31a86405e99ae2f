/*
 * Runs the update held by an EcUpdateQuery builder through one of three routes: DataAccess, a
 * Persistence instance (given by the caller, or the default or lite one from SyMUtil), or
 * RelationalAPI on a JDBC statement. Each route returns the int that its underlying call reports.
 */
package com.me.devicemanagement.framework.server.util.query.update;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EcUpdateDBOperation {
	
	/**
	 * The builder itself is kept, not a copy of its query, so changes made to the builder after
	 * build() still reach the update that runs.
	 */
	private final EcUpdateQuery updateQuery;
	
	EcUpdateDBOperation(final EcUpdateQuery updateQuery){
		this.updateQuery = updateQuery;
	}
	
	public UpdateQuery getUpdateQuery() {
		return updateQuery.getUpdateQuery();
	}

	public int updateThroughDataAccess() throws DataAccessException {
		return DataAccess.update(getUpdateQuery());
	}

	public int updateThroughPersistence(final Persistence persistence) throws DataAccessException {
		return persistence.update(getUpdateQuery());
	}
	
	public int updateThroughPersistence() throws DataAccessException {
		return updateThroughPersistence(SyMUtil.getPersistence());
	}

	public int updateThroughPersistenceLite() throws DataAccessException {
		return updateThroughPersistence(SyMUtil.getPersistenceLite());
	}

	public int updateThroughRelationalAPI() throws SQLException, QueryConstructionException, MetaDataException {
		final RelationalAPI relationalAPI = RelationalAPI.getInstance();
		// Takes its own connection. Try-with-resources closes the statement first and then the
		// connection, even when executeUpdate throws.
		try (final Connection con = relationalAPI.getConnection()) {
			try (final PreparedStatement ps = relationalAPI.createUpdateStatement(getUpdateQuery(), con)) {
				return relationalAPI.executeUpdate(ps);
			}
		}
	}

}
