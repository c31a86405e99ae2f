/*
 * Acts as a service hook: after the parent's system handling, it installs listeners when
 * CustomerInfoUtil reports a RAP setup. The domain listener is set on every handleSystem call,
 * while the SOM listener is set only when checkIfRAPSOMListenerExists reports none. The other
 * lifecycle callbacks only log or do nothing.
 */
package com.adventnet.sym.server.tools.util;

import com.adventnet.sym.server.service.RemoteAccessPlusService;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPServiceHandler extends RemoteAccessPlusService implements ServiceHandlerAPI {

    /**
     * Each handler instance holds one helper, used only in handleSystem.
     */
    private RAPServiceUtil rapServiceUtil = new RAPServiceUtil();
    protected static Logger logger = Logger.getLogger("ToolsLogger");

    @Override
    public void initialize() {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void synchronousInitiate() {
        logger.log(Level.INFO, "Inside synchronousInitiate of RAPServiceHandler");
    }

    @Override
    public void asynchronousInitiate() {
        logger.log(Level.INFO, "Inside asynchronousInitiate of RAPServiceHandler");
    }

    @Override
    public void handleSystem() {
        // The parent's handling always runs first, before either listener is set.
        super.handleSystem();
        if (CustomerInfoUtil.getInstance().isRAP()) {
            rapServiceUtil.setRAPDomainListener();
            if (!rapServiceUtil.checkIfRAPSOMListenerExists()) {
                logger.log(Level.INFO, "Going to set RAPSOMListener");
                rapServiceUtil.setRAPSoMListener();
            }
        }
    }

    @Override
    public void handleOrg() {
        super.handleOrg();
    }

}
