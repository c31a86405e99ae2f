/*
 * Refreshes home-page alert messages on each scheduled run. executeTask first sets the
 * free-edition messages, then the legacy-OS message, then hands the remaining home-page messages
 * to the DC util API. Each helper both shows and hides its messages, so every run brings them in
 * line with the current state rather than only adding alerts.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomePageMessageTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger(HomePageMessageTask.class.getName());

    public HomePageMessageTask() {
        logger.log(Level.INFO, "HomePageMessageTask() instance created.");
    }
    
    /**
     * @see SchedulerExecutionInterface#executeTask(Properties)
     */
    @Override
    public void executeTask(Properties taskProps) {
        setFreeEditionComputerMessages();
        setLegacyOSMessages(); 
        DCApiFactoryProvider.getDCUtilAccessAPI().setHomePageMsgs();  
    }

    private void setLegacyOSMessages() {
       // Hidden as well as shown, so the message disappears once legacy machines are no longer
       // managed.
       if(SoMUtil.isWinXPMachinesManaged()){
          MessageProvider.getInstance().unhideMessage("LEGACY_MACHINE_MANAGED_MESSAGE_HOME");
       }else{
          MessageProvider.getInstance().hideMessage("LEGACY_MACHINE_MANAGED_MESSAGE_HOME");
       }
        
    }

    private void setFreeEditionComputerMessages() {
        // Outside the free edition both free-edition messages are left exactly as they were.
        if (FreeEditionHandler.getInstance().isFreeEdition()) {
            try {
                Boolean isFreeEdnMsg = Boolean.FALSE;
                Boolean isFreeEdnLimitMsg = Boolean.FALSE;
                int managedCompCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(null);
                int freeEdnComputers = FreeEditionHandler.getInstance().getFreeEditionComputers();
                logger.log(Level.FINEST, "Managed computers count :" + managedCompCount);
                // With a limit of 25, for example, 10 managed computers shows DC_FREE_EDITION_MSG
                // and hides the limit message, 25 shows only the limit message, and 30 hides both.
                if (managedCompCount < freeEdnComputers) {
                    isFreeEdnMsg = Boolean.TRUE;
                } else if (managedCompCount == freeEdnComputers) {
                    isFreeEdnLimitMsg = Boolean.TRUE;
                }
                
                if (isFreeEdnMsg) {
                    MessageProvider.getInstance().unhideMessage("DC_FREE_EDITION_MSG");
                }
                else {
                    MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_MSG");
                }
                
                if (isFreeEdnLimitMsg) {
                    MessageProvider.getInstance().unhideMessage("DC_FREE_EDITION_LIMIT_REACHED");
                }
                else {
                    MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_LIMIT_REACHED");
                }
            }
            catch (Exception e) {
                // A failure, such as in the count lookups, leaves both messages as the previous
                // run set them.
                logger.log(Level.WARNING, "Exception in DCHomePageAction setFreeEditionComputerMessages()", e);
            }
        }
    }
}
