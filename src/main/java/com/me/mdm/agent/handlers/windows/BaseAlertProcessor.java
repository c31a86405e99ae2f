/*
 * Turns the alerts in an incoming Windows SyncML request into handling for each alert. The message
 * is parsed into a JSON array and converted into WindowsSyncMLAlert objects, and each alert's meta
 * string picks a ProcessAlertResponse implementation that handles it. Alerts whose meta matches no
 * known value are skipped silently.
 */
package com.me.mdm.agent.handlers.windows;

import com.me.mdm.core.windows.SyncMLMessageParser;
import com.me.mdm.framework.syncml.core.SyncMLMessage;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class BaseAlertProcessor {
    private Logger logger = Logger.getLogger("MDMLogger");
    
    public void processWindowsAlertRequest(SyncMLMessage requestSyncML, String deviceUDID, Long customerID){
        try {
             SyncMLMessageParser messageParser = new SyncMLMessageParser();
             JSONArray alertValues = messageParser.parseSyncMLAlertRequest(requestSyncML, deviceUDID, customerID);
             logger.log(Level.INFO, "Processing Windows Device Alerts -> {0}", alertValues);
             List<WindowsSyncMLAlert> windowsSyncMLAlertList = new WindowsSyncMLAlert().getSyncMLAlertList(alertValues);
             // A new processor instance is created for each alert, so no handler state carries
             // over between alerts in the same request.
             for (int i = 0; i < windowsSyncMLAlertList.size(); i++) {                
                ProcessAlertResponse alertResponse = getAlertInstance(windowsSyncMLAlertList.get(i).getAlertItemMeta());
                if (alertResponse != null) {
                    logger.log(Level.INFO, "Processing Alert Response for Windows Device {0}", windowsSyncMLAlertList.get(i).getAlertItemMeta());
                    alertResponse.handleAlert(windowsSyncMLAlertList.get(i));
                }
             }
                         
        } catch (Exception e) {
            // An exception from parsing or dispatch ends the loop early, leaving later alerts
            // unhandled, and is only logged, so the caller is never told.
            logger.log(Level.INFO, "Exception Occurred whiling Processing Windows Alerts", e);
        }
        
    }

    /**
     * Compares the meta case-insensitively against four fixed strings; a null meta or any other
     * value returns null, which the loop above treats as having no handler.
     */
    public ProcessAlertResponse getAlertInstance(String alertMeta){
        if (alertMeta != null && alertMeta.equalsIgnoreCase("Reversed-Domain-Name:com.microsoft.mdm.EnterpriseHostedAppInstall.result")) {
            return new WindowsModernAppAlertRequestProcessor();
        } else if (alertMeta != null && alertMeta.equalsIgnoreCase("com.microsoft:mdm.pushchannelrenew")) {
            return new WindowsPushChannelRenewalAlertProcessor();
         }else if(alertMeta !=null && alertMeta.equalsIgnoreCase("com.microsoft:mdm.SCEPcertinstall.result")){
            return  new WindowsScepAlertProcessor();
         } else if (alertMeta != null && alertMeta.equalsIgnoreCase("com.microsoft/MDM/LoginStatus")) {
             return  new WindowsLoginStatusAlertProcessor();
        }else{
            return null;
        }
    }


}
