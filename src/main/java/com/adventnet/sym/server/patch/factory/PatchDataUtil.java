package com.adventnet.sym.server.patch.factory;

import com.adventnet.ds.query.SelectQuery;

/**
 * Implementations change the given query in place; nothing is returned.
 */
public interface PatchDataUtil 
{	
	/**
	 * Using this method Installed Applications table Criteria is set up on the given query
	 * 
	 * @param selectQuery
	 * 					The Query on which criteria needs to be modified
	 */
	
	void setInstalledApplicationsCriteria(SelectQuery selectQuery);
}
