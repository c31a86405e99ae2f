/*
 * Runs the start-up and shutdown steps for the Remote Access Plus service and sets up its
 * organisation-level defaults. synchronousStart loads either an on-premise or a cloud handler
 * class by reflection, depending on CustomerInfoUtil.isSAS(), and calls synchronousInitiate on it.
 * asynchronousStart then replaces that handler with the one from DCApiFactoryProvider and calls
 * asynchronousInitiate. synchronousDestroy calls destroy on whichever handler was stored last.
 * handleOrg sets the free-edition computer limit and the remote-control service name, and for
 * non-MSP setups it also trims user modules, search parameters and roles.
 */
package com.adventnet.sym.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.util.RAPServiceUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteAccessPlusService extends AbstractServiceImpl {
	private static final String ONPREMISE_HANDLER = "com.me.galderel.server.service.RAPOnPremiseServiceHandler";
	private static final String CLOUD_HANDLER = "com.me.dccloud.server.service.RAPCloudServiceHandler";
	private static final int FREE_EDITION_COMPUTER_COUNT = 10;
	private static final String RC_SERVICE = "ManageEngine Remote Access Plus - Remote Control";
	private Logger logger = Logger.getLogger("ToolsLogger");
	private RAPServiceUtil rapServiceUtil = null;
	/**
	 * This is static, so every instance shares it. synchronousStart sets it, asynchronousStart
	 * overwrites it, and synchronousDestroy uses it. If destroy runs before either start method,
	 * this is still null.
	 */
	private static ServiceHandlerAPI handlerObj = null;

	public RemoteAccessPlusService() {
		rapServiceUtil = new RAPServiceUtil();
	}

	@Override
	public void synchronousCreate(DataObject dataObject) throws Exception {
		logger.log(Level.INFO, "_____________________________________________________________________________________________");
	    logger.log(Level.INFO, "Creating RemoteAccessPlus Service...");
	    logger.log(Level.INFO, "_____________________________________________________________________________________________");
	}

	@Override
	public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Starting RemoteAccessPlus Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        // The returned instance is not kept, and isSAS on the next line is called statically.
        CustomerInfoUtil.getInstance();
		if(!CustomerInfoUtil.isSAS()) {
			// The handler class needs a public no-argument constructor. A ClassNotFoundException
			// or an instantiation failure propagates out of synchronousStart.
			handlerObj = (ServiceHandlerAPI) Class.forName(ONPREMISE_HANDLER).newInstance();
			handlerObj.synchronousInitiate();
		}
		else {
			handlerObj = (ServiceHandlerAPI) Class.forName(CLOUD_HANDLER).newInstance();
			handlerObj.synchronousInitiate();
		}
	}
	@Override
	public void asynchronousStart() throws Exception {
		logger.log(Level.INFO, "Inside asynchronousStart of RemoteAccessPlus service");
		// This replaces the handler that synchronousStart built by reflection, so destroy acts on
		// this factory handler.
		handlerObj = DCApiFactoryProvider.getRAPServiceHandler();
		handlerObj.asynchronousInitiate();
	}

	@Override
	public void synchronousStop() throws Exception {
		logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Stopping RemoteAccessPlus Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
	}

	@Override
	public void synchronousDestroy() throws Exception {
		logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Destroying RemoteAccessPlus Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        // This throws a NullPointerException if neither start method has assigned handlerObj.
        handlerObj.destroy();
	}

	public void handleSystem(){}
	
	public void handleOrg(){
		// This sets the free-edition limit to FREE_EDITION_COMPUTER_COUNT, which is 10 computers.
		FreeEditionHandler.getInstance().setFreeEditionComputers(FREE_EDITION_COMPUTER_COUNT);
		ServiceUtil.getInstance().setRCServiceName(RC_SERVICE);
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// For MSP setups, only the two settings above are applied and nothing below runs.
		if(!isMSP){
			Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer(); 
            // User logon tracking is turned off for the default customer only when the tools
            // large-customer check passes. The module, search and role steps below run either way.
            if(ToolsCommonUtil.getInstance().isToolsLargeCustomer())
            {
                UserLogonUtil.getInstance().disableUserLogonTracking(customerId);
            }
			rapServiceUtil.retainOnlyRAPUserModules();
			rapServiceUtil.hideAdvSearchParams();
			RoleHandlerImpl.getInstance().handleUserModuleRoles();		
		}
	}
}
