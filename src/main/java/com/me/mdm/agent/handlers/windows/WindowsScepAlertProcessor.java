/*
 * Handles SCEP certificate-install result alerts by parsing the alert data as an integer and
 * logging it; no other action is taken, and non-numeric data is caught and logged.
 */
package com.me.mdm.agent.handlers.windows;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsScepAlertProcessor implements ProcessAlertResponse {
    private Logger logger = Logger.getLogger("MDMLogger");
    @Override
    public void handleAlert(WindowsSyncMLAlert windowsSyncMLAlert) {
        try {
            Integer alertValue = Integer.valueOf(windowsSyncMLAlert.getAlertItemData());
            logger.log(Level.INFO,"Received SCEP Status Alert with Value {0}",alertValue);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in While Processing SCEP Alert Response",e);
        }
    }
    
}
