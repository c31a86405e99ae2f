/*
 * Records Task Scheduler actions taken on a computer. addActionLogEntry turns a status code into
 * an event-log entry with a remark key and its arguments, and incrementMETrackValues raises a
 * usage counter for each request code. The two methods share only the logger. Each one logs and
 * swallows its own exceptions.
 */
package com.adventnet.sym.server.tools.taskscheduler;

import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskSchedulerHandler
{
    Logger logger = Logger.getLogger("SystemManagerLogger");  // NO OI18N
    private static final String TS_SUCCESS_INIT = "dc.tools.taskScheduler.success_init";
    private static final String TS_SUCCESS_RUN = "dc.tools.taskScheduler.success_run";
    private static final String TS_SUCCESS_END = "dc.tools.taskScheduler.success_end";
    private static final String TS_SUCCESS_DELETE = "dc.tools.taskScheduler.success_delete";
    private static final String TS_SUCCESS_ENABLE = "dc.tools.taskScheduler.success_enable";
    private static final String TS_SUCCESS_DISABLE = "dc.tools.taskScheduler.success_disable";

    public void addActionLogEntry(Long resID, String usrName, Long cusID,int statusCode,JSONObject taskSchedulerjson) {
        try {

            HashMap resMap = LiveConnectUtil.getInstance().getComputerDetails(resID);
            String compName = (String) resMap.get("computerName");
            String remarks;
            String remarkArgs;
            if(statusCode == 21301)
            {
                remarks = TS_SUCCESS_INIT;
                remarkArgs = compName+"@@@"+usrName;
            }
            else
            {
                // taskSchedulerjson is read only on this branch, so it may be null for 21301. A
                // null JSON object or a missing key throws here, and the method ends in the catch
                // below without logging an event.
                JSONObject responseMessage = (JSONObject) taskSchedulerjson.get("responseMessage");
                JSONObject responseData = (JSONObject) responseMessage.get("responseData");
                String taskName =(String) responseData.get("TASK_NAME");
                switch(statusCode){
                    case 21302:
                        remarkArgs = taskName + "@@@" +compName+"@@@"+usrName;
                        remarks = TS_SUCCESS_RUN;
                        break;
                    case 21303:
                        remarkArgs = taskName + "@@@" +compName+"@@@"+usrName;
                        remarks = TS_SUCCESS_END;
                        break;
                    case 21304:
                        remarkArgs = taskName + "@@@" +compName+"@@@"+usrName;
                        remarks = TS_SUCCESS_DISABLE;
                        break;
                    case 21305:
                        remarkArgs = taskName + "@@@" +compName+"@@@"+usrName;
                        remarks = TS_SUCCESS_ENABLE;
                        break;
                    case 21306:
                        remarkArgs = taskName + "@@@" +compName+"@@@"+usrName;
                        remarks = TS_SUCCESS_DELETE;
                        break;
                    default:
                        return;
                }
            }
            DCEventLogUtil.getInstance().addEvent(1306, usrName, resMap, remarks, remarkArgs, true, cusID);
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while TaskSchedulerHandler: addActionLogEntry - ",ex);  // NO OI18N
        }
    }

    /**
     * Maps request codes 21002 to 21006 onto the run, end, disable, enable and delete counters;
     * other codes change nothing. A null requestCode fails on unboxing in the switch, and the
     * catch below logs it.
     */
    public void incrementMETrackValues(Integer requestCode) {

        try {

            switch (requestCode) {

                case 21002 :
                    METrackParamManager.incrementMETrackParams("RunTaskCount");  // NO OI18N
                    break;

                case 21003 :
                    METrackParamManager.incrementMETrackParams("EndTaskCount");  // NO OI18N
                    break;

                case 21004 :
                    METrackParamManager.incrementMETrackParams("DisableTaskCount");  // NO OI18N
                    break;

                case 21005 :
                    METrackParamManager.incrementMETrackParams("EnableTaskCount");  // NO OI18N
                    break;

                case 21006 :
                    METrackParamManager.incrementMETrackParams("DeleteTaskCount");  // NO OI18N
                    break;

            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while incrementMETrackValues - ",ex);  // NO OI18N
        }
    }
}
