/*
 * Scheduler task that sends the vulnerability database update alert. It copies the task ID, email,
 * supported times and force-sync flag from the properties into a JSON object. When isSas is "true"
 * it builds a PDF report and a fixed HTML body and sends the mail through PatchUtils. Otherwise it
 * hands the JSON to the "update-db-alert" template of DCEMailAlertsHandler. Errors are logged, not
 * rethrown.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.patch.alerts.UpdateDBEMailAlerts;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateDBMailAlert implements SchedulerExecutionInterface {
    
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    
    @Override
    public void executeTask(Properties mailProps) {
        try{
            logger.log(Level.INFO, "UpdateDBMailAlert:executeTask:START: "+mailProps);
            JSONObject jsonObj = new JSONObject();
            // Absent properties give null values, which org.json put treats as removing the key,
            // so they are simply left out of the JSON.
            jsonObj.put("TaskID", mailProps.get("taskID"));
            jsonObj.put("Email",   mailProps.get("email"));
            jsonObj.put("lastappsupportedtime",mailProps.get("lastappsupportedtime"));
            jsonObj.put("lastpatchsupportedtime", mailProps.get("lastpatchsupportedtime"));
            jsonObj.put("forcesync", mailProps.get("forcesync"));
            if(mailProps.get("isSas") != null && "true".equalsIgnoreCase(mailProps.get("isSas").toString())){
                Object canSendMail = DBUtil.getValueFromDB("EMailAddr", "MODULE", "AutoUpdateDBTask", "SEND_MAIL");
                logger.log(Level.INFO, "UpdateDBMailAlert:executeTask:"+canSendMail);
                if(canSendMail != null && "true".equalsIgnoreCase(canSendMail.toString())){
                }
                // In this branch latestdbupdatedtime is required and must parse as a long; a
                // missing or non-numeric value throws, and no mail is sent.
                String lastUpdateTime = mailProps.get("latestdbupdatedtime").toString();
                String upTime = Utils.getEventTime(Long.valueOf(lastUpdateTime));
                String bodyContent = "Greetings!<br><br>The last successful vulnerability database update occurred on <b>"+upTime+"</b>.  For detailed information regarding the status and summary of the vulnerability database update tasks, please refer to the attached document.<br><br>Best regards,<br>Admin Team.";
                jsonObj.put("latestdbupdatedtime", mailProps.get("latestdbupdatedtime"));
                jsonObj.put("module", "AutoUpdateDBTask");
                jsonObj.put("bodyContent",bodyContent);
                jsonObj.put("subject", "Patch Database Update details");
                // The PDF is generated from the JSON built so far, so body, subject and module
                // must be set before this call; the returned file name is then attached for
                // sendMail.
                String fileName = new UpdateDBEMailAlerts().generatePatchPDF(jsonObj);
                jsonObj.put("pdf", fileName);
                PatchUtils.getInstance().sendMail(jsonObj);
            }else{
                DCEMailAlertsHandler.getInstance().sendEMailAlerts("update-db-alert","AutoUpdateDBTask",jsonObj);
            }
            logger.log(Level.INFO, "UpdateDBMailAlert:executeTask:END"+jsonObj);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error while executing the UpdateDBMailAlert task",e);
        }
    }

}
