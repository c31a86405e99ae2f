/*
 * Reads event log entries from the local event log controller and posts them in batches to the ELA
 * server, which is configured through the "ELA" server settings. executeTask runs a loop that
 * calls getEventLogData for each batch. getEventLogData sets the instance fields lastEventId,
 * lastSyncTime and breakNextPage, and the loop reads them. Each batch is posted, and its cursor
 * values are saved as integration parameters only after a 202 response. Any failure sends a mail
 * and ends the loop.
 */
package com.me.dc.integration.core.siem.dccore;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.siem.fw.SIEMIntegrationFWUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.framework.common.siem.api.v1.eventlog.controller.EventLogAPIController;
import com.me.ems.framework.common.siem.api.v1.eventlog.model.ActionLogAPIModel;
import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class SIEMEventLogExport implements SchedulerExecutionInterface {

    private static final UEMSIntegrationLoggerUtil LOGGER = UEMSIntegrationLoggerUtil.getLogger(SIEMEventLogExport.class.getName(), UEMSIntegLoggerConstants.SIEM_DATA_SYNC_TASK);
    /**
     * Starts at 1 and goes up only after a batch is accepted with 202; the loop stops once it
     * passes maximumPageToBePosted.
     */
    int currentPage = 1;
    /**
     * True means another batch should be fetched. getEventLogData sets it, and every failure path
     * sets it back to false, which ends the do-while loop.
     */
    boolean breakNextPage = false;
    /**
     * Holds the eventTime of the last entry in the most recently fetched batch; it is saved only
     * after that batch posts successfully.
     */
    long lastSyncTime = 0;

    private final int maximumPageToBePosted = 30;
    /**
     * Works as the fetch cursor. executeTask seeds it from the stored value, getEventLogData moves
     * it to the last entry's eventLogId, and it is passed to the controller as the eventLogId
     * request attribute.
     */
    String lastEventId;
    @Override
    public void executeTask(Properties props) {
        LOGGER.log(Level.INFO, "ELA Data Sync Schedular started.....");
        lastEventId = SIEMIntegrationCoreUtil.getLastEventLogId();
        try {
            // Continues while breakNextPage is true and currentPage is at most 30. For example,
            // once page 30 is posted, currentPage becomes 31 and the loop stops; getEventLogData
            // also sets breakNextPage to false for page 30.
            do {
                try {
                    LOGGER.log(Level.INFO, "default locale "+Locale.getDefault());//No I18N
                    // Makes the I18N.getMsg lookups below use English; the finally block resets
                    // the request locale even if the loop throws.
                    I18N.setRequestLocale(new Locale("en"));
                    LOGGER.log(Level.INFO, "request locale "+I18N.getRequestLocale());//No I18N
                    JSONObject resultJson = getEventLogData(currentPage); // get result json
                    // There is no "data" key when the fetch found nothing or threw, so the loop
                    // exits without posting or sending mail.
                    if(resultJson.optJSONArray("data") == null) {
                        LOGGER.log(Level.INFO, "no event log data available"); // No I18N
                        break;
                    }
                    Properties properties = SolutionUtil.getInstance().getServerSettings("ELA"); // get ela server's details
                    LOGGER.log(Level.INFO, "Going to post ELA ActionLog Data"); // No I18N
                    JSONObject output = SIEMIntegrationFWUtil.callEventLogAnalyzer(resultJson, "POST", properties,"process"); // NO I18N
                    // Only a 202 response counts as success. Any other code, a null output or an
                    // exception leaves the stored cursor parameters unchanged.
                    if (output != null && String.valueOf(output.get("responseCode")).equals("202")) { // No I18N
                        LOGGER.log(Level.INFO, "Data posted successfully to ELA Server..");
                        SolutionUtil.getInstance().updateIntegrationParameter("ELA_lastEventId",String.valueOf(lastEventId));//No I18N
                        SolutionUtil.getInstance().updateIntegrationParameter("ELA_lastSyncTime",String.valueOf(lastSyncTime));//No I18N
                        // A successful post clears the mail retry flag.
                        SolutionUtil.getInstance().updateIntegrationParameter("ELA_mailRetry", "false");// No I18N
                        // Moving to next page as the current page data has been posted successfully
                        currentPage++;
                    } else {
                        if(output != null ){
                            // If responseData is not JSON, this throws, and the outer catch sends
                            // a generic mail instead.
                            JSONObject json = new JSONObject(output.get("responseData").toString()); // No I18N
                            String errorCode = "";//No I18N
                            String errorMessage = "";//No I18N
                            // Sets the mail text by error shape: ERROR_CODE means connectivity,
                            // status 1003002 or 400 means disabled, and ERROR "AT001" means token.
                            // For any other body, the code and message stay empty but a mail is
                            // still sent.
                            if(json.has("ERROR_CODE")){//No I18N
                                LOGGER.log(Level.SEVERE,"ELA server down.. {0}",json.get("ERROR_CODE")); // No I18N
                                errorCode = json.get("ERROR_CODE").toString();//No I18N
                                errorMessage = I18N.getMsg("dc.admin.ela_post_failed.connectivity.issues"); //No I18N
                            } else if (json.has("status") && (json.get("status").equals(1003002) || json.get("status").equals(400))){//No I18N
                                errorCode = String.valueOf(json.get("status"));//No I18N
                                // "Application" is used only for status 400 with a message
                                // containing "Application". For example, status 1003002 always
                                // gives "device".
                                errorMessage = (json.has("message") && json.getString("message").contains("Application") && json.get("status").equals(400)) ? I18N.getMsg("dc.admin.ela_post_failed.disabled.issues",new Object[]{"Application"}) : I18N.getMsg("dc.admin.ela_post_failed.disabled.issues",new Object[]{"device"}); //No I18N
                            } else if (json.has("ERROR") && json.get("ERROR").equals("AT001")){//No I18N
                                errorCode = json.get("ERROR").toString();//No I18N
                                errorMessage = I18N.getMsg("dc.admin.ela_post_failed.token.issues");//No I18N
                            }
                            // Retrying to post the same page again so no need to send the next page.
                            LOGGER.log(Level.SEVERE,"Data not posted  to ELA Server.. got {0} and the response code {1}", new Object[]{errorMessage, errorCode});
                            SIEMIntegrationCoreUtil.sendMailForELAIntegration(errorMessage); //Send foe all server error message other than 202.
                            // Ends the loop after this pass, so the same batch is not retried in
                            // this run.
                            breakNextPage = false;
                        } else {
                            LOGGER.log(Level.INFO, "Data Not posted to ELA Server..");
                            SIEMIntegrationCoreUtil.sendMailForELAIntegration("Internal Server Error"); //Send foe all server error message other than 202.
                            breakNextPage = false;
                        }
                    }
                } catch (Exception e) {
                    // Catches any failure during one pass, including a JSON parse error or a
                    // failed mail send inside the try, and stops the loop.
                    LOGGER.log(Level.WARNING, "ELA posting failed", new Object[]{e.getMessage()});//No I18N
                    SIEMIntegrationCoreUtil.sendMailForELAIntegration("Internal server error"); //Send foe all server error message other than 202.
                    breakNextPage = false;
                }
            } while (breakNextPage && maximumPageToBePosted >= currentPage);
        } finally {
            I18N.resetRequestLocale();
        }
        LOGGER.log(Level.INFO, "ELA Data Sync Task Ended..");
    }

    /**
     * Fetches one batch. If both the message list and the metadata are present, it returns
     * {"data", "applicationKey"}. Otherwise it returns the controller's errorMessage and errorCode
     * without a "data" key. On an exception it returns an empty object. The page argument only
     * drives the 30-batch cap.
     */
    public JSONObject getEventLogData(int page) {
        LOGGER.log(Level.INFO, "getting eventlogs"); // No I18N
        JSONObject data = new JSONObject();
        List<HashMap<String, Object>> messagedata = null;
        try {
            // The request path is built from the contextDIR system property, for example "/" plus
            // its value.
            HttpReqWrapper request = new HttpReqWrapper("/"+System.getProperty("contextDIR")); // No I18N
            request.setParameter("format", "json"); // No I18N
            request.setAttribute("eventLogId",lastEventId); // No I18N
            EventLogAPIController eventLogAPIController = new EventLogAPIController();
            ActionLogAPIModel actionLogAPIModel = eventLogAPIController.getEventLog(request);
            LOGGER.log(Level.INFO, actionLogAPIModel.toString());

            if (actionLogAPIModel.getMessageResponse() != null && actionLogAPIModel.getMetadata() != null) {
                LOGGER.log(Level.INFO, "eventlogs found"); // No I18N
                messagedata = actionLogAPIModel.getMessageResponse();
                // Uses the last entry of the list. An empty list (index -1) or a non-numeric
                // eventTime throws before anything is put in data, so the caller gets an empty
                // object.
                lastSyncTime = Long.parseLong((String) messagedata.get(messagedata.size()-1).get("eventTime"));
                lastEventId = (String) messagedata.get(messagedata.size() - 1).get("eventLogId");
                data.put("data", messagedata);
                data.put("applicationKey",SolutionUtil.getInstance().getIntegrationParamsValue("ELA_appKey"));
                // Pages 1 to 29 allow another batch and page 30 stops it, which matches
                // maximumPageToBePosted.
                if (page < 30){
                    breakNextPage = true;
                }else {
                    breakNextPage = false;
                }
            } else {
                LOGGER.log(Level.INFO, "no eventlogs found"); // No I18N
                String errorMessage = actionLogAPIModel.getErrormsg();
                String errorCode =  actionLogAPIModel.getErrorcode();
                // Only error keys are put in the result, so executeTask's "data" check ends the
                // loop.
                data.put("errorMessage",errorMessage); // No I18N
                data.put("errorCode", errorCode);
                breakNextPage = false;
            }

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, " Exception while getting from getting auditlogs - {0}", ex);//No I18N
            breakNextPage = false;
        }
        return data;
    }
}
