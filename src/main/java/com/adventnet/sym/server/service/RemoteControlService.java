/*
 * Runs the start-up steps of the Remote Control service only when DMApplicationHandler reports the
 * desktop module state as true. Otherwise synchronousStart just logs that it was bypassed, and
 * asynchronousStart does nothing. synchronousStart picks the on-premise or cloud handler class by
 * reflection from CustomerInfoUtil.isSAS() and calls synchronousInitiate. asynchronousStart then
 * replaces it with the factory handler and calls asynchronousInitiate. Stop and destroy only log;
 * neither calls the handler.
 */
package com.adventnet.sym.server.service;

import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteControlService extends AbstractServiceImpl{
	private Logger logger = Logger.getLogger("RDSLogger");
	/**
	 * This is static and shared across instances. It stays null when the desktop module state is
	 * false.
	 */
	private static ServiceHandlerAPI handlerObj = null;
	private static String onPremiseHandler = "com.me.galderel.server.service.RemoteControlServiceHandler";
	private static String cloudHandler = "com.me.dccloud.server.service.RemoteControlServiceHandler";
	
	@Override
	public void synchronousCreate(DataObject dobj) {
		logger.log(Level.INFO, "_____________________________________________________________________________________________");
		logger.log(Level.INFO, "Creating Remote Control Service...");
		logger.log(Level.INFO, "_____________________________________________________________________________________________");
	}
	
	@Override
	public void synchronousDestroy() {
		logger.log(Level.INFO, "Destroying Remote Control Service...");
	}
	
	@Override
	public void asynchronousStart() throws Exception {
		// This uses the same gate as synchronousStart, so when the desktop module is off, no
		// handler is created or started.
		if(DMApplicationHandler.getInstance().getDesktopModuleState()) {

			logger.log(Level.INFO, "Inside asynchronousStart method of RemoteControlService");
			handlerObj = DCApiFactoryProvider.getRCServiceHandler();
			handlerObj.asynchronousInitiate();
		}		
	}	
	
	@Override
	public void synchronousStart() throws Exception {
		if(DMApplicationHandler.getInstance().getDesktopModuleState()) {
			
			logger.log(Level.INFO, "Starting Remote Control Service...");
			CustomerInfoUtil.getInstance();
	        // When isSAS is true the cloud handler class is loaded; otherwise the on-premise one
	        // is. A failure to load or instantiate either class propagates as an exception.
	        if(!CustomerInfoUtil.isSAS()) {
				handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
				handlerObj.synchronousInitiate();
			}
			else {
				handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
				handlerObj.synchronousInitiate();
			}
		}
		else {
			// This is the branch taken when the desktop module state is false.
			logger.log(Level.INFO, "Not needed for mdm_product hence, bypassed");
		}
	}
	
	@Override
	public void synchronousStop() throws Exception{
		logger.log(Level.INFO, "Stopping Remote Control Service...");
	}
}
