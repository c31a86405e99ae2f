/*
 * Limits a select query to the selectFrom entry point, forwarding to a SelectColumnPart whose
 * chained column methods return this wrapper.
 */
package com.me.devicemanagement.framework.server.util.query.basics.select;

import com.me.devicemanagement.framework.server.util.query.select.EcSelectColumnMethods;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

public class SelectColumnOnly {

	private final SelectColumnPart<SelectColumnOnly> selectColumnPart;

	public SelectColumnOnly(EcSelectQuery query) {
		this.selectColumnPart = new SelectColumnPart<SelectColumnOnly>(query, this);
	}

	/**
	 * Starts column selection for the named table on the shared query.
	 */
	public EcSelectColumnMethods<SelectColumnOnly> selectFrom(String tableName) {
		return selectColumnPart.selectFrom(tableName);
	}

}
