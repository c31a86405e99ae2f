/*
 * Extends the RAP service handler for on-premise use. synchronousInitiate runs the superclass
 * version and then handleSystem and handleOrg in that order. On each org handling it runs the
 * superclass step, runs one-time setup only when the uptime history shows a first startup, then
 * starts the discovery task and removes the nmap zip.
 */
package com.me.galderel.server.service;

import com.adventnet.sym.server.tools.util.RAPRoleHandler;
import com.adventnet.sym.server.tools.util.RAPServiceHandler;
import com.adventnet.sym.server.tools.util.RAPServiceUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPOnPremiseServiceHandler extends RAPServiceHandler {
    
    private Logger logger = Logger.getLogger("ToolsLogger"); //NO I18N
    /**
     * Used to build log prefixes such as "RAPOnPremiseServiceHandler::isFirstStartup - ".
     */
    private static String sourceClass = RAPOnPremiseServiceHandler.class.getSimpleName();
    private RAPServiceUtil rapServiceUtil = new RAPServiceUtil();
    private RAPRoleHandler rapRoleHandler = new RAPRoleHandler();
    
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void synchronousInitiate() {
        super.synchronousInitiate();
        handleSystem();
        handleOrg();
    }

    @Override
    public void asynchronousInitiate() {
    }
    
    @Override
    public void handleSystem() {
        super.handleSystem();
    }

    @Override
    public void handleOrg() {
        super.handleOrg();
        // The discovery task and zip removal below run whether or not this branch is taken.
        if(isFirstStartup()) {
            performFirstStartupHandling();
        }
        rapServiceUtil.startDiscoveryTask();
        NetworkDevicesUtil.getInstance().removeNmapZip();
    }

    /**
     * Applies agent, filter, role and Linux agent settings in a fixed order. It is public, so it
     * can also be called apart from handleOrg.
     */
    public void performFirstStartupHandling() {
        String sourceMethod = String.format("%s::%s - ",sourceClass,"performFirstStartupHandling");
        logger.log(Level.INFO, "{0}Performing tasks for the first time startup", new Object[]{sourceMethod}); //NO I18N
        rapServiceUtil.modifyAgentSettings("startup"); //No I18N
        rapServiceUtil.removeROFromAdvFilter("SoMManagedComputers"); //No I18N
        rapServiceUtil.mapRAPRolesToExistingUsers();
        rapServiceUtil.applyLinuxAgentSettings();
        rapRoleHandler.customizeDefaultRolesForRAP();
    }
    
    /**
     * Counts records in DCServerUptimeHistory. A count of 0 or 1 means first startup and 2 or more
     * does not; for example, 1 gives true and 3 gives false. If the count fails, the result stays
     * true, so first-start tasks run rather than being skipped.
     */
    private boolean isFirstStartup() {
        String sourceMethod = String.format("%s::%s - ",sourceClass,"isFirstStartup");
        boolean isFirstStartup = true;
        try {
            int recordCount = DBUtil.getRecordActualCount("DCServerUptimeHistory", "DC_UPTIME_RECORD_ID", null); //No I18N
            if(recordCount > 1 ) {
                isFirstStartup = false;
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, sourceMethod+"Exception while checking for first time startup",ex);
            
        }
        return isFirstStartup;
    }
}
