/*
 * Receives computer-deletion events from the admin listener framework and passes the whole event
 * array, unchanged, to the shared IntegratedAssetHandler instance.
 */
package com.me.dc.integration.core.listener;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.dc.integration.factory.IntegratedAssetHandler;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

public class IntegratedSoMListener extends AbstractSoMListenerImpl {
	@Override
	public void computersDeleted(SoMEvent[] somEvents) {
		IntegratedAssetHandler.getInstance().handleAssetDeletion(somEvents);
	}
}
