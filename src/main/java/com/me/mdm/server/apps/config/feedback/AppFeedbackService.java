/*
 * Dispatches the app feedback API's actions to AppFeedbackHandler; sync and settings are the only
 * action names accepted, both for changing state and for reading it. Errors leave as
 * APIHTTPException, and handler exceptions of any other type become COM0004 after logging.
 */
package com.me.mdm.server.apps.config.feedback;

import com.me.mdm.api.error.APIHTTPException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppFeedbackService {

    private static Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * The action string is switched on directly, so a null action throws inside the try and ends
     * up as COM0004.
     */
    public void executeAppFeedbackAction(Long packageId, String action, Long customerId, String userName, Map reqParams) {
        try {
            logger.log(Level.INFO, "Executing app feedback action {0} for given package id {1} - {2}",
                    new Object[]{action, packageId, reqParams});
            JSONObject requestParams = new JSONObject(reqParams);
            AppFeedbackHandler appFeedbackHandler = new AppFeedbackHandler();
            switch (action) {
                case "sync":
                    appFeedbackHandler.syncFeedbackSummary(packageId,customerId, userName);
                    break;
                case "settings":
                    if (!requestParams.has("enable_feedback")) {
                        logger.log(Level.SEVERE, "Mandatory request param is not found - {0}", reqParams);
                        throw new APIHTTPException("COM0005", new Object[]{"enable_feedback"});
                    }
                    // optBoolean gives true for a boolean true or the text "true" in any case. Any
                    // other value that is present, such as "yes", is read as false and disables
                    // feedback.
                    Boolean enableFeedback = requestParams.optBoolean("enable_feedback");
                    if (enableFeedback) {
                       appFeedbackHandler.enableAppFeedbackSettings(packageId,customerId);
                    } else {
                        appFeedbackHandler.disableAppFeedbackSettings(packageId,customerId);
                    }
                    break;
                default:
                    logger.log(Level.SEVERE, "App feedback action not found - {0}", reqParams);
                    throw new APIHTTPException("COM0005", new Object[]{"Invalid app feedback action"});
            }
        } catch (Exception ex) {
            // An APIHTTPException from the handler, such as COM0015 from the sync check or COM0005
            // above, is logged and rethrown unchanged; any other exception becomes a generic
            // COM0004.
            if(ex instanceof APIHTTPException) {
                logger.log(Level.SEVERE, "Exception in executeAppFeedbackAction", ex);
                throw (APIHTTPException) ex;
            } else {
                logger.log(Level.SEVERE, "Exception in executeAppFeedbackAction", ex);
                throw new APIHTTPException("COM0004");
            }

        }
    }

    /**
     * Returns a different model for each action: the sync status model for sync and the settings
     * model for settings. Other actions fail with COM0005, and other exceptions become COM0004
     * after logging.
     */
    public Object getAppFeedbackActionResponse(Long packageId, String action, Long customerId) {
        try {
            AppFeedbackHandler appFeedbackHandler = new AppFeedbackHandler();
            switch (action) {
                case "sync":
                    return appFeedbackHandler.getFeedbackSummarySyncStatus(packageId, customerId);
                case "settings":
                    return appFeedbackHandler.getAppFeedbackSettings(packageId, customerId);

                default:
                    throw new APIHTTPException("COM0005");
            }
        } catch (Exception ex) {
            if(ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            } else {
                logger.log(Level.SEVERE, "Exception in getAppFeedbackActionResponse", ex);
                throw new APIHTTPException("COM0004");
            }
        }
    }
}
