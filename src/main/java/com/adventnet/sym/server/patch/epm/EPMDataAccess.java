package com.adventnet.sym.server.patch.epm;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The bean (BeanUtil.lookup("EPMDataAccess")) through which the patch code reads and removes
 * patch catalogue rows, in the product database.
 */
public class EPMDataAccess {

	public DataObject get(SelectQuery selectQuery) throws DataAccessException {
		return DataAccess.get(selectQuery);
	}

	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}
}
