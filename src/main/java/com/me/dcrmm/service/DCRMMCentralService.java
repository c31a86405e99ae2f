/*
 * Lifecycle hook for the RMM service. Creation only logs. Synchronous start loads the handler
 * class by name and runs its synchronous initiation, while the remaining lifecycle steps do no
 * work.
 */
package com.me.dcrmm.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCRMMCentralService  extends AbstractServiceImpl{
    private Logger logger =
            Logger.getLogger("RMMLogger");
    /**
     * The field is static, so it holds the handler created by the most recent start on any
     * instance.
     */
    private static ServiceHandlerAPI handlerObj = null;
    private static String onPremiseHandler = "com.me.dcrmm.service.DCRMMHandler";
    @Override
    public void synchronousCreate(DataObject d) throws Exception {
        logger.log(Level.INFO, "Creating DCRMM Service...");
    }

    @Override
    public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "Starting DCRMM Service...");
        // Reflection needs a public no-argument constructor, and any failure to load or
        // instantiate the class propagates out of start as the thrown exception.
        handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
        handlerObj.synchronousInitiate();
    }

    @Override
    public void asynchronousStart() throws Exception {

    }

    @Override
    public void synchronousStop() throws Exception {

    }

    @Override
    public void synchronousDestroy() throws Exception {

    }
}
