/*
 * Lifecycle service that wires the endpoint intelligence add-on into the server. On create it
 * registers the add-on's Jersey controllers. On synchronous start it registers eight event
 * listeners and updates in-progress workflow events, then calls the API's generateNginxEAProxy.
 * Listener registration happens only on a DC, non-MSP setup, so in other setups the listeners
 * receive no events through this service. Stop and destroy only log and do not unregister the
 * listeners.
 */
package com.me.intelligence.core.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.remoteoffice.RemoteOfficeListenerUtil;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.authorization.RoleListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.intelligence.core.listener.EICustomGroupListener;
import com.me.intelligence.core.listener.EICustomerListener;
import com.me.intelligence.core.listener.EIDomainListener;
import com.me.intelligence.core.listener.EILicenseListener;
import com.me.intelligence.core.listener.EIRemoteOfficeListener;
import com.me.intelligence.core.listener.EIRoleListener;
import com.me.intelligence.core.listener.EISoMListener;
import com.me.intelligence.core.listener.EIUserListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointIntelligenceService extends AbstractServiceImpl implements ServiceHandlerAPI{

	private static final Logger EA_LOGGER = Logger
			.getLogger("EAServerLogger");

	public EndpointIntelligenceService(){

	}

	/**
	 * initialize is empty, so only the Jersey registration does work here; an exception from it
	 * propagates to the caller.
	 */
	@Override
	public void synchronousCreate(DataObject dataObject) throws Exception {
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		EA_LOGGER.log(Level.INFO, "Creating Endpoint Intelligence Service...");
		this.initialize();
		DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().registerJerseyControllers();
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
	}

	@Override
	public void initialize() {
		
	}

	/**
	 * synchronousInitiate runs first, so the listeners are registered before the proxy step. An
	 * exception thrown while registering listeners propagates and skips proxy generation. A
	 * workflow update failure is caught inside and does not.
	 */
	@Override
	public void synchronousStart() throws Exception {
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		EA_LOGGER.log(Level.INFO, "Starting Endpoint Intelligence Service...");
		this.synchronousInitiate();
		DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().generateNginxEAProxy();
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
	}
	
	/**
	 * asynchronousInitiate only logs, so the asynchronous start does no add-on work.
	 */
	@Override
	public void asynchronousStart() throws Exception {
		EA_LOGGER.log(Level.INFO, "Inside asynchronousStart of EndpointIntelligenceService");
		this.asynchronousInitiate();
	}

	/**
	 * Registers listeners only when CustomerInfoUtil reports DC and not MSP; otherwise it returns
	 * without registering anything or updating workflow events. Each call builds new listener
	 * instances and adds them, with no check for an earlier registration.
	 */
	@Override
	public void synchronousInitiate() {
		//addeventlistenerforAction
		if((CustomerInfoUtil.isDC()) && !(CustomerInfoUtil.getInstance().isMSP())){
			// Receives computer add, delete, manage and unmanage events, which it forwards to the
			// add-on API while the add-on is enabled.
			EISoMListener eiSoMListener= new EISoMListener();
			SoMHandler.getInstance().addSoMListener(eiSoMListener);

			EICustomGroupListener eiCustomGroupListener=
					new EICustomGroupListener();
			CustomGroupUtil.getInstance();
			CustomGroupUtil.addCustomGroupListener(eiCustomGroupListener);

			EIRemoteOfficeListener eiRemoteOfficeListener
			=new EIRemoteOfficeListener();
			RemoteOfficeListenerUtil.addRemoteOfficeListener(eiRemoteOfficeListener);
			
			EIDomainListener eiDomainListener
			= new EIDomainListener();
			DomainHandler.getInstance().addDomainListener(eiDomainListener);
			
			EILicenseListener eiLicenseListener= new EILicenseListener();
			LicenseListenerHandler.getInstance().addLicenseListener(eiLicenseListener);
			
			EICustomerListener eiCustomerListener = new EICustomerListener();
			CustomerHandler.getInstance().addCustomerListener(eiCustomerListener);
			
			// Forwards user, admin-user and scope changes to the add-on.
			EIUserListener eiUserListener = new EIUserListener();
			UserListenerHandler.getInstance().addUserListener(eiUserListener);
			
			EIRoleListener eiRoleListener = new EIRoleListener();
			RoleListenerHandler.getInstance().addRoleListener(eiRoleListener);
			
			// Wrapped separately, so a failure here is logged as SEVERE without undoing the
			// registrations above or failing synchronousStart.
			try {
				DCApiFactoryProvider.getWorkflowAPI().updateInProgressEvents();
			} catch (Exception e) {
				EA_LOGGER.log(Level.SEVERE, "Exception in synchronousInitiate - addEventListenerForAction", e);
			}
			
		}

	}
	
	@Override
	public void asynchronousInitiate() {
		EA_LOGGER.log(Level.INFO, "Inside asynchronousInitiate of EndpointIntelligenceService");
	}

	@Override
	public void synchronousStop() throws Exception {
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		EA_LOGGER.log(Level.INFO, "Stopping Endpoint Intelligence Service...");
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		
	}

	@Override
	public void synchronousDestroy() {
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		EA_LOGGER.log(Level.INFO, "Destroying Endpoint Intelligence Service...");
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		
	}

	/**
	 * Logs the same banner as synchronousDestroy and does nothing else.
	 */
	@Override
	public void destroy() {
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		EA_LOGGER.log(Level.INFO, "Destroying Endpoint Intelligence Service...");
		EA_LOGGER.log(Level.INFO, "_______________________________________________________________________________________");
		
	}
	
}
