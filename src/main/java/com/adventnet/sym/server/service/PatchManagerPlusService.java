/*
 * Lifecycle hooks for the Patch Manager Plus service. Synchronous start picks an on-premise or
 * cloud handler class by the SAS flag and initiates it. Asynchronous start replaces it with the
 * handler from DCApiFactoryProvider, and destroy calls destroy on whichever handler was stored
 * last. Create and stop only log banners, and handleSystem does nothing. handleOrg adjusts
 * features for non-MSP setups: it turns off user logon tracking and, unless the RAP addon is both
 * applicable and enabled, restricts user modules, advanced search parameters and roles.
 */
package com.adventnet.sym.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PMPServiceUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchManagerPlusService extends AbstractServiceImpl {

	/** The logger. */
	private Logger logger = null;
	
	/** The service handler object. */
	private ServiceHandlerAPI handlerObj = null;

	/** The on premise handler. */
	private String onPremiseHandler = "com.me.galderel.server.service.PMPServiceHandler";
	
	/** The cloud handler. */
	private String cloudHandler = "com.me.dccloud.server.service.PMPServiceHandler";
	
	/**
	 * Instantiates a new patch manager plus service.
	 */
	public PatchManagerPlusService() {
		logger = Logger.getLogger(PatchManagerPlusService.class.getName());
	}

	/* (non-Javadoc)
	 * @see com.me.devicemanagement.framework.server.service.AbstractServiceImpl#synchronousCreate(com.adventnet.persistence.DataObject)
	 */
	@Override
	public void synchronousCreate(DataObject dobj) throws Exception {
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
		logger.log(Level.INFO, "Creating PatchManagerPlusService Service...");
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
	}

	/* (non-Javadoc)
	 * @see com.me.devicemanagement.framework.server.service.AbstractServiceImpl#synchronousStart()
	 */
	@Override
	public void synchronousStart() throws Exception {
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
		logger.log(Level.INFO,
				"Starting PatchManagerPlusService Service...");
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
        // Non-SAS installs instantiate the on-premise class and SAS installs the cloud class; both
        // need a public no-argument constructor and must implement ServiceHandlerAPI.
        if (!CustomerInfoUtil.getInstance().isSAS()) {
            handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
            handlerObj.synchronousInitiate();
        } else {
            handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
            handlerObj.synchronousInitiate();
        }
	}

	/* (non-Javadoc)
	 * @see com.me.devicemanagement.framework.server.service.AbstractServiceImpl#asynchronousStart()
	 */
	public void asynchronousStart() throws Exception {
		logger.log(Level.INFO,"Inside asynchronousStart method of PatchManagerPlusService");
		// Overwrites the handler set in synchronousStart, so synchronousDestroy later destroys
		// this factory-provided instance.
		handlerObj = DCApiFactoryProvider.getPMPServiceHandler();
		handlerObj.asynchronousInitiate();
	}
	
	/* (non-Javadoc)
	 * @see com.me.devicemanagement.framework.server.service.AbstractServiceImpl#synchronousStop()
	 */
	@Override
	public void synchronousStop() throws Exception {
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
		logger.log(Level.INFO,
				"Stoping PatchManagerPlusService Service...");
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
	}
	
	/* (non-Javadoc)
	 * @see com.me.devicemanagement.framework.server.service.AbstractServiceImpl#synchronousDestroy()
	 */
	@Override
	public void synchronousDestroy() throws Exception {
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
		logger.log(Level.INFO,
				"Destroying PatchManagerPlusService Service...");
		logger.log(Level.INFO,
				"_____________________________________________________________________________________________");
		// There is no null check on handlerObj, so one of the start methods must have run before
		// destroy.
		handlerObj.destroy();
	}
	
	/**
	 * No system-level setup is performed for this service.
	 */
	public void handleSystem() {
		
	}
	
	public void handleOrg() {
		logger.log(Level.INFO, "Disabling the schedulers of Inventory, RDS, ChatHistory, ToolsLog, MDMSchedules, ADScheduler, CleanULH");
        // MSP setups skip every step below.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        RAPAddonUtil rapAddonUtil = RAPAddonUtil.getInstance();
		
        if (!isMSP) {
        	// Logon tracking is turned off only for the default customer.
        	Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        	UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
        	// The customer property mirrors the addon state as the string true or false; the RAP
        	// scheduler is switched on only when the addon is enabled, and nothing here switches
        	// it off.
        	CustomerInfoUtil.getInstance().setIsRAPEnabledProperty(rapAddonUtil.isRAPAddonEnabled() ? "true" : "false");
        	if(rapAddonUtil.isRAPAddonEnabled()) {
        		rapAddonUtil.enableOrDisableRAPScheduler(true);
        	}
        	// If the addon is not applicable or not enabled, keep only the PMP user modules
        	if(!rapAddonUtil.isRAPAddonApplicable() || !rapAddonUtil.isRAPAddonEnabled()) {
        		// Module list, search parameters and user-module roles are adjusted together, with
        		// roles handled last after the other two changes.
        		PMPServiceUtil.retainOnlyPMPUserModules();
        		PMPServiceUtil.hideAdvSearchParams();
        		RoleHandlerImpl.getInstance().handleUserModuleRoles();
        	}
        }
	}
}
