package com.me.dc.inventory.core.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

/**
 * To avoid modify/save of a dataobject, this exposes data object with read-only rows.
 * Any Class using this has only read access.
 *
 */
public class ReadOnlyDO {
	
	private final WritableDataObject dataObject;
	
	public ReadOnlyDO(final WritableDataObject dataObject) {
		// makeImmutable applies to the clone only, so the caller's object stays writable and later
		// changes to it do not show through here.
		this.dataObject = (WritableDataObject) dataObject.clone();
		this.dataObject.makeImmutable();
	}

	public Iterator getRows(String table) throws DataAccessException {
		return dataObject.getRows(table);
	}

	public Iterator getRows(String table, Criteria criteria) throws DataAccessException {
		return dataObject.getRows(table, criteria);
	}
	
	public Row getRow(String table, Criteria crit) throws DataAccessException {
		return dataObject.getRow(table, crit);
	}
}
