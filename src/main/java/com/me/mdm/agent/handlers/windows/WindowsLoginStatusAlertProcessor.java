/*
 * Handles login-status alerts by comparing the alert data with three session values. Only "user"
 * can trigger work: it queues a user-profile re-association job built from the alert's JSON form
 * when the retryFailedWindowsUserProfiles feature flag is on. Empty data, "others", "none" and any
 * other value produce no action.
 */
package com.me.mdm.agent.handlers.windows;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.mdm.uem.queue.ModernMgmtQueueOperation;
import com.me.mdm.uem.queue.ModernMgmtWindowsReassociateUserProfiles;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsLoginStatusAlertProcessor implements ProcessAlertResponse {

    private static Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * Session values are compared with equalsIgnoreCase, so "USER" and "user" take the same
     * branch.
     */
    private final String USER_SESSION         = "user";
    private final String OTHER_SESSION        = "others";
    private final String NONE_SESSION         = "none";   
    
    @Override
    public void handleAlert(WindowsSyncMLAlert windowsSyncMLAlert) {
        try {
            String alertValue = windowsSyncMLAlert.getAlertItemData();
            if(!MDMStringUtils.isEmpty(alertValue)){
                logger.log(Level.INFO, "Received Login Status Alert with the Value {0}", alertValue);
                if(alertValue.equalsIgnoreCase(USER_SESSION)){
                    Boolean isRetryEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("retryFailedWindowsUserProfiles");
                    logger.log(Level.INFO,"The Feature param retryFailedWindowsUserProfiles value is {0}", isRetryEnabled);
                    if(isRetryEnabled){
                        // The queued job receives the alert in the JSON form returned by
                        // getSyncMLAlertJSON, not the alert object itself.
                        new ModernMgmtQueueOperation(5, new ModernMgmtWindowsReassociateUserProfiles(new WindowsSyncMLAlert().getSyncMLAlertJSON(windowsSyncMLAlert))).addToModernMgmtOperationQueue();
                    }
                }else if(alertValue.equalsIgnoreCase(OTHER_SESSION)|| alertValue.equalsIgnoreCase(NONE_SESSION)){
                // No action for other or no sessions
                 
                } 
            }
        } catch (Exception e) {
            // Failures, including those from the flag lookup or the queueing, are logged and not
            // rethrown, so the dispatcher goes on with the remaining alerts.
            logger.log(Level.INFO,"Exception Occurred While Processing Alert for Login Status",e);
        }
        
    }
    
}
