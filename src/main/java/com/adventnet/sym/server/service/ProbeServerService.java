/*
 * Lifecycle hooks for the probe server service. Create instantiates the on-premise or cloud
 * handler by class name depending on the SAS flag and initializes it. Synchronous start makes a
 * fresh instance and initiates it, and asynchronous start replaces it with the factory handler.
 * Stop destroys the handler if one is set, while destroy does nothing.
 */
package com.adventnet.sym.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeServerService extends AbstractServiceImpl {

    private static final Logger LOGGER = Logger.getLogger(ProbeServerService.class.getName());

    /**
     * Static, so every instance of this service shares it; each create or start call overwrites
     * it, and stop destroys only the latest one.
     */
    private static ServiceHandlerAPI handlerObj = null;
    
    private static final String onPremiseHandler= "com.me.galderel.server.service.summaryserver.probe.ProbeServerServiceHandler";
    private static final String cloudHandler = "com.me.dccloud.summaryserver.server.service.ProbeServerServiceHandler";

    @Override
    public void synchronousCreate(DataObject dobj) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        LOGGER.log(Level.INFO,
                "_____________________________________________________________________________________________");
        LOGGER.log(Level.INFO, "Creating Probe Server Service...");
        LOGGER.log(Level.INFO,
                "_____________________________________________________________________________________________");
        
		// A non-SAS install gets the on-premise handler and a SAS install the cloud one, and here
		// the new handler receives initialize rather than synchronousInitiate.
		if (!CustomerInfoUtil.isSAS()) {
			 handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
			 handlerObj.initialize();
		} else {
			handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
			handlerObj.initialize();
		}
    }

	@Override
	public void synchronousDestroy() {

	}

    public void asynchronousStart() throws Exception {
    	LOGGER.log(Level.INFO,
                "Inside asynchronousStart of Probe Server Service...");
    	handlerObj = DCApiFactoryProvider.getProbeServerServiceHandler();
    	handlerObj.asynchronousInitiate();
    }
    
	@Override
	public void synchronousStart() throws Exception {
		LOGGER.log(Level.INFO,
                "Starting Probe Server Service...");
		// A new handler instance is created rather than reusing the one from create, so the
		// initialized instance is replaced by this one.
		if (!CustomerInfoUtil.isSAS()) {
			 handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
			 handlerObj.synchronousInitiate();
		} else {
			handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
			handlerObj.synchronousInitiate();
		}
	}
    		
	@Override
	public void synchronousStop() throws Exception {
		// The null check means stop does nothing when no handler was ever set.
		if(handlerObj!=null){
			LOGGER.log(Level.INFO,
	                "Stopping Probe Server Service...");
			handlerObj.destroy();
			LOGGER.log(Level.INFO,
	                "Stopping Probe Server Service...");
		}
	}


}
