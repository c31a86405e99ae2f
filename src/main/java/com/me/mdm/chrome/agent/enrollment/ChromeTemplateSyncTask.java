/*
 * Scheduled task that reads a customer's Chrome-management settings as JSON, initializes a
 * templates sync handler with them, then runs its sync; failures are logged and rethrown as
 * APIHTTPException with code COM0004.
 */
package com.me.mdm.chrome.agent.enrollment;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.templatesSync.ChromeTemplatesSyncHandler;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChromeTemplateSyncTask implements SchedulerExecutionInterface {

    protected Logger logger = Logger.getLogger("MDMChromeAgentLogger");

    private JSONObject getGoogleESAJson(Long customerID){
        try {
            JSONObject googleESAJSON = GoogleForWorkSettings.getGoogleForWorkSettings(customerID, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
            return googleESAJSON;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in getGoogleESAJson {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }
        
    @Override
    public void executeTask(Properties taskProps) {
        try {
            // CUSTOMER_ID must hold a Long; any other type fails this cast and ends in the catch
            // below.
            Long customerID = (Long) taskProps.get("CUSTOMER_ID");
            JSONObject googleESAJson = getGoogleESAJson(customerID);
            new ChromeTemplatesSyncHandler().initialize(googleESAJson).sync();
        } catch (Exception ex) {
           // This also catches the APIHTTPException from getGoogleESAJson, so that failure is
           // logged twice.
           logger.log(Level.SEVERE, "Error in updateTemplateJSON {0}", ex);
           throw new APIHTTPException("COM0004");
        }
    }
}
