/*
 * Receives events for newly managed computers and passes each event array unchanged to the OSD API
 * from the DC API factory.
 */
package com.me.dc.integration.osd.listeners;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

public class OSDSoMListenerImpl extends AbstractSoMListenerImpl {

	@Override
	public void computersManaged(SoMEvent[] somEvents) {
		DCApiFactoryProvider.getDCOSDApi().handleComputersManagedEvent(somEvents);
	}

}
