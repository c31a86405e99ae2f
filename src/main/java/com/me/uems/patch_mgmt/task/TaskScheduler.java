/*
 * Starts an immediate patch scan for a list of devices. It resolves the initiating user from API
 * session attributes or the login, marks the devices' PatchClientScanStatus rows as scan
 * initiated, and creates a task record. The properties, with the new task ID added, then go to
 * PatchGeneralTaskExecutor to run asynchronously.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.util.PatchRemoteResourceUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskScheduler {
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    
    /**
     * This api is for scanning the systems almost immediately
     * @param deviceList resource IDs of the devices to scan
     * @param request request used to resolve the initiating user
     * @return the created task ID, or null if nothing was scheduled
     */
    public Long scheduleSystemScanNow(final ArrayList deviceList, HttpServletRequest request) {
        Long taskID = null;
        try {
            String userName;
            // API sessions carry the user name in the session; other requests use the current
            // login name.
            if(request.getSession() != null && request.getSession().getAttribute("isAPI") != null && request.getSession().getAttribute("isAPI").equals("true")){
                userName = (String) request.getSession().getAttribute("username");
            }else{
                userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            }
            
            // Checked after the user is resolved, but before any update, so an empty list changes
            // nothing.
            if (deviceList == null || deviceList.isEmpty()) {
                return null;
            }
            actionLogger.log(Level.INFO, 
                       "Patch Scan Manually initiated for :: " + deviceList + "  by ::" + userName);
            
            //Updating Patch Scan Status for Devices
            Criteria deviceCriteria =
                new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), deviceList.toArray(new Long[deviceList.size()]), QueryConstants.IN);
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
            // The status rows are updated before the task is created, so if a later step fails
            // these devices keep the initiated status while null is returned.
            updateQuery.setUpdateColumn("SCAN_STATUS_ID", 227);
            updateQuery.setUpdateColumn("REMARKS", "dc.common.SCANNING_INITIATED");
            updateQuery.setUpdateColumn("REMARKS_ARGS", null);
            updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            updateQuery.setCriteria(deviceCriteria);
            SyMUtil.getPersistence().update(updateQuery);

            PatchRemoteResourceUtil.getInstance().setPatchScanStatus(Boolean.FALSE);
            
            //Creating Scan Task
            Properties properties = new Properties();
            properties.put("devices", deviceList);
            // COUNTER carries the number of devices in the request.
            properties.put("COUNTER", deviceList.size());
            properties.put("operationType", 4);
            properties.put("isAgentInstall", Boolean.FALSE);
            properties.put("userName", userName);
            Long loginID = DMUserHandler.getLoginIdForUser(userName);
            properties.put("techId", loginID);
            DataObject taskDetailsDO =
                DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(properties);
            Row taskRow = taskDetailsDO.getRow("TaskDetails");
            taskID = (Long)taskRow.get("TASK_ID");
            // The task ID is added before async execution so the executor receives it with the
            // rest of the properties.
            properties.put("taskId", taskID);
            // Runs asynchronously; the task ID is returned without waiting for the scan.
            new PatchGeneralTaskExecutor().executeAsync(properties);
            return taskID;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
}
