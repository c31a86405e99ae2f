/*
 * Contract for update queries that collect column assignments, either directly through set or
 * through a column updater handed to a consumer.
 */
package com.me.devicemanagement.framework.server.util.query.basics.update;

import java.util.function.Consumer;

public interface EcUpdate<QUERY_TYPE extends EcUpdate<QUERY_TYPE>> {
	public QUERY_TYPE acceptColumnUpdater(Consumer<UpdateColumnOnly<QUERY_TYPE>> queryBodyAcceptor);

	public UpdateColumnOnly<QUERY_TYPE> getColumnUpdater();

	public QUERY_TYPE set(String column, Object value);
}
