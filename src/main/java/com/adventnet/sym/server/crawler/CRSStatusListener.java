package com.adventnet.sym.server.crawler;

import java.util.Properties;

public interface CRSStatusListener {

	/**
	 * Called with the status properties of a sync run each time DBSyncHandler reports one.
	 */
	public void executionStatus(Properties statusProps);

}
