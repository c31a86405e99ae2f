/*
 * Backs the patch-scan REST calls: reading scan progress, starting and stopping scans, summarizing
 * one computer and refreshing patch report summaries. scanSystems parses the requested IDs and
 * returns early if checkWANResource finds a remote machine. It then narrows the list to computers
 * this login can see and applies the scan client limit. Next it marks their scan-status rows with
 * status 227 and hands the work to an asynchronous task; stopPatchScan later finds rows still at
 * 227 and fails them. Start and stop also flip a shared remote-resource scan flag, false and true
 * respectively.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.patch.util.Utils;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.common.util.PatchRemoteResourceUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class PatchSystemsService {
    /**
     * Shared diagnostic log for read paths and WAN checks; start and stop actions go to
     * actionLogger below instead.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Pure delegation; the compatibility map is returned as PatchUtils builds it.
     */
    public HashMap getBuildScanCompatibility() throws DCAPIException {
        return PatchUtils.getInstance().getBuildScanCompatibility();
    }

    /**
     * Reports only whether any scan is running, not how many. A null or empty resourceID passes an
     * empty list to getScanResult, while one ID passes a one-element list. Any failure, such as a
     * non-numeric ID or a missing INPROGRESS_COUNT entry, is logged and rethrown as a generic
     * internal error.
     */
    public HashMap getScanStatus(Long loginId, String resourceID) throws DCAPIException {
        HashMap hashMap = new HashMap();
        String sourceMethod = "getScanStatus";
        try {
            logger.log(Level.INFO, sourceMethod+" resourceID :: " + resourceID);
            List<Long> resourceList = new ArrayList<Long>();

            if (resourceID != null && !resourceID.equals("")) {
                resourceList.add(Long.parseLong(resourceID));
            }
            Hashtable scanInfoHash = PatchUtil.getInstance().getScanResult(resourceList, loginId);
            // Example: an INPROGRESS_COUNT of 3 yields inProgress true, and 0 yields false.
            int inProgCount = (int) scanInfoHash.get("INPROGRESS_COUNT");
            hashMap.put("inProgress", inProgCount > 0);
            hashMap.put("scanall_enabled", PatchAPIFactoryProvider.getPatchScanUtilAPI().isScanAllEnabled());
        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod+" Exception occured while retrieving scan Progress ", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return hashMap;
    }

    /**
     * Ordinary outcomes come back as a map rather than an exception: isRemoteMachines "true" when
     * a WAN computer is involved, the preset failure pair when no visible computer remains, or
     * inProgress once the task is queued. Limit violations and other errors are thrown.
     */
    public HashMap scanSystems(Long loginId, Long customerID,Map selectedDevicesList, String userName) throws DCAPIException {
        HashMap hashMap = new HashMap();
        HashMap LogData = new HashMap();
        actionLogger.log(Level.INFO, "Patch Scan Manually initiated for :: " +selectedDevicesList +"  by ::"+userName);
        List<Long> deviceList = new ArrayList<Long>();
        try {
            // Without a systems key deviceList stays empty, and the later branches treat the
            // request as a scan of the whole customer. An unparsable ID is rejected with
            // INSUFFICIENT_DATA before anything else runs.
            if (selectedDevicesList != null && selectedDevicesList.containsKey("systems")) {
                List<String> selectedDevicesStr = (List<String>) selectedDevicesList.get("systems");
                deviceList = Arrays.asList(Utils.convertStringArrayToLongArray(selectedDevicesStr.toArray()));
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Patch Management : Exception occured while converting device list", ex);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Resource list is not valid");
        }
        // Checked before any scope filtering or status update, so a request touching a remote
        // machine changes nothing and only returns the flag.
        if(checkWANResource(deviceList,userName,customerID)){
            hashMap.put("isRemoteMachines","true");
            SecurityOneLineLogger.log("Patch Management", "Patch Scan", hashMap.toString(), Level.INFO);
            return hashMap;
        }
        // Preset failure answer; it is returned unchanged if the scope filter below leaves no
        // computers.
        hashMap.put("status","failed");
        hashMap.put("message", "Scan initiation failed");

        try {
            // Either branch replaces deviceList with what getDeviceList returns for this login, so
            // IDs outside the caller's scope drop out here.
            if (deviceList != null && !deviceList.isEmpty()) {
                Criteria custCri = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), deviceList.toArray(new Long[0]), QueryConstants.IN);
                deviceList = PatchUtil.getInstance().getDeviceList(custCri, loginId);
            } else {
                Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                deviceList = PatchUtil.getInstance().getDeviceList(custCri, loginId);

            }

            if (deviceList == null || deviceList.isEmpty()) {
                SecurityOneLineLogger.log("Patch Management", "Patch Scan", hashMap.toString(), Level.INFO);
                return hashMap;
            }
            // block scan if limit reached
            if (PatchAPIFactoryProvider.getPatchScanUtilAPI().isTimeoutBlockEnabled(2)){
                int maxClients = PatchAPIFactoryProvider.getPatchScanUtilAPI().getMaxClientsForScan(2);
                if (maxClients != -1) { // block enabled
                    int timeOut = PatchAPIFactoryProvider.getPatchScanUtilAPI().getClientTimeout(2);
                    // Example: with maxClients 50 and timeout T, a request for 60 computers fails
                    // here. A request for 30 passes on to isMaxClientsReached, which may still
                    // reject it; both errors carry 50 and T as message arguments.
                    if (deviceList.size() > maxClients) {
                       throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                    }
                    if (PatchAPIFactoryProvider.getPatchScanUtilAPI().isMaxClientsReached(2, deviceList.size())) {
                        throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SCAN_CLIENTS_LIMIT_EXCEEDED, "dc.common.scan.clients.limit.exceeded", new String[]{maxClients + "", timeOut + ""});
                    }

                    // Recorded only after both checks pass, so a rejected request never adds a
                    // cache entry.
                    PatchAPIFactoryProvider.getPatchScanUtilAPI().addCacheEntry(2, deviceList.size(), timeOut);
                }
            }

            //update PatchClientScanStatus Table
            Criteria deviceCriteria = new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), deviceList.toArray(new Long[0]), QueryConstants.IN);
            // Rows are matched on the filtered device list. stopPatchScan selects rows by this
            // same status 227, so both methods must keep the value in step.
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
            updateQuery.setUpdateColumn("SCAN_STATUS_ID", 227);
            updateQuery.setUpdateColumn("REMARKS", "dc.common.SCANNING_IN_PROGRESS");
            updateQuery.setUpdateColumn("REMARKS_ARGS", null);
            updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            updateQuery.setCriteria(deviceCriteria);
            SyMUtil.getPersistence().update(updateQuery);
            // stopPatchScan sets this flag back to TRUE.
            PatchRemoteResourceUtil.getInstance().setPatchScanStatus(Boolean.FALSE);
            Properties properties = new Properties();
            properties.put("devices", deviceList);
            properties.put("COUNTER", deviceList.size());
            properties.put("operationType", 4);
            properties.put("isAgentInstall", false);
            properties.put("userName", userName);
            properties.put("techId", loginId);
            // The task-details record is created first because its generated TASK_ID must be in
            // the properties before the executor receives them.
            DataObject taskDetailsDO = DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(properties);
            Row taskRow = taskDetailsDO.getRow("TaskDetails");
            Long taskID = (Long) taskRow.get("TASK_ID");
            properties.put("taskId", taskID);
            PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
            // Runs asynchronously, so the inProgress answer means the task was handed off, not
            // that any computer has begun scanning.
            taskScheduler.executeAsync(properties);
            hashMap.put("status", "inProgress");
            hashMap.put("message", "Scan initiated successfully");
            LogData.putAll(hashMap);
            LogData.put("scan inititated by",loginId);
            LogData.put("resources",selectedDevicesList);
        } catch (Exception e) {
            LogData.put("message", "Error while initiating patch scan");
            LogData.put("status", "failure");
            LogData.put("scan inititated by",loginId);
            LogData.put("resources",selectedDevicesList);
            actionLogger.log(Level.WARNING, "Patch Management :: Exception while processing scan systems ", e);
            // DCAPIException is rethrown unchanged so the client-limit errors keep their
            // PRECONDITION_FAILED status; anything else becomes a generic internal error.
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        finally {
            // Runs on every exit of the second try block, including the no-device return, which
            // also logs its own line just before.
            SecurityOneLineLogger.log("Patch Management", "Patch Scan", LogData.toString(), Level.INFO);
        }
        return hashMap;

    }

    /**
     * resourceID is parsed before the flag is set, so a non-numeric ID fails without touching the
     * flag. With no ID, every row still at status 227 is affected; with one ID, only that
     * computer's row.
     */
    public HashMap stopPatchScan(String resourceID, Long loginId,String userName) throws DCAPIException{
        actionLogger.log(Level.INFO, "going to stop patch scan for " + resourceID);
        HashMap hashMap = new HashMap();
        HashMap logData = new HashMap();
        try {
            List<Long> resourceList = new ArrayList<Long>();
            if (resourceID != null && !resourceID.isEmpty()) {
                resourceList.add(Long.parseLong(resourceID));
            }
            PatchRemoteResourceUtil.getInstance().setPatchScanStatus(Boolean.TRUE);
            Criteria scanStatusCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 227, QueryConstants.EQUAL);
            if (!resourceList.isEmpty()) {
                Criteria resourceCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
                scanStatusCriteria = scanStatusCriteria.and(resourceCriteria);
            }
            // When no row matches, nothing else changes and the call reports "Scan not in
            // progress" as a failure without throwing, although the flag above is already set.
            if (!SyMUtil.getPersistence().get("PatchClientScanStatus", scanStatusCriteria).isEmpty()) {
                PatchUtils.getInstance().updateScanStatusToFail(loginId, scanStatusCriteria);
                actionLogger.log(Level.INFO, "invoking clearResourceOperations in stopPatchScan");
                // WAN resource operations are cleared only when the NIO agent path is off. The
                // pending on-demand scan action is cleared only when the scan cache setting is on.
                if (!AgentRequestHandler.getInstance().isNIOEnabled()) {
                    WANHandler.getInstance().clearResourceOperations(1);
                }
                actionLogger.log(Level.INFO, "Patch Scan Manually Stopped by :" + userName);
                if (PatchAPIFactoryProvider.getPatchDBSyncApi().isGENFWCacheEnabledForPatchScan()) {

                    GroupEventNotifier.getInstance().clearAction(GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND);
                }
                hashMap.put("status", "success");
                hashMap.put("message", "Stop scan success");
            } else {
                hashMap.put("status", "failure");
                hashMap.put("message", "Scan not in progress");
            }
            logData.putAll(hashMap);
        }
        catch(Exception exp){
           // logData is filled from hashMap only at the end of the try, so this failure entry is
           // what the finally block logs.
           logData.put("status", "failure");
           logData.put("message", "Error occurred while retrieving scan progress");
           actionLogger.log(Level.WARNING, "Exception occured while retrieving scan Progress ", exp);
           throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        finally {
           SecurityOneLineLogger.log("Patch Management", "Patch Scan", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
    /**
     * Returns true when the selected computers include a WAN resource; with no selection it checks
     * all of the customer's computers. It also records a manual-scan-started event. MSP setups and
     * NIO-enabled agents skip both the check and the event and always get false.
     */
    private boolean checkWANResource(List<Long> selectedDevicesList, String userName,Long customerID) throws DCAPIException {
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
            boolean isNSEnabled=AgentRequestHandler.getInstance().isNIOEnabled();
            if(isMSP || isNSEnabled){
               return false;
            }
            List clientsList= selectedDevicesList;
            if (clientsList != null && !clientsList.isEmpty()) {
                // customerID here only labels the event. Example: two IDs with customer 5 log the
                // event with no customer. One ID logs it with the customer looked up for that ID.
                // So does a multi-ID list when customerID was null.
                if (customerID != null && clientsList.size() > 1) {
                    customerID = null;
                } else {
                    // single resource scan
                    customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID((Long) clientsList.get(0));
                }
                dcEventLogUtil.addEvent(123, userName, null, "desktopcentral.webclient.patch.manual_scan_started", clientsList.size(), false, customerID);
            } else {
                // With no selection, the device list is loaded with the login ID for PatchMgmt,
                // not the caller's login.
                Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                Long loginId = DCCoreUserHandler.getLoginId("PatchMgmt");

                clientsList = PatchUtil.getInstance().getDeviceList(custCri, loginId);
                dcEventLogUtil.addEvent(123, userName, null, "desktopcentral.webclient.patch.manual_scan_started_for_all_resources", null, false);

            }
            logger.log(Level.INFO, "Patch Management : List of resources to check " + clientsList);
            // The result drives the early return in scanSystems. Exceptions here are wrapped into
            // an internal error, which scanSystems lets propagate.
            return WANHandler.getInstance().containsWANResource(clientsList);

        }
        catch(Exception exp){
            logger.log(Level.WARNING, "Patch Management : Exception occured while checking for WAN resources", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");

        }
    }


    /**
     * A null taskId is passed on as -1. The scan flag comes from getScanStatus for this one
     * computer, and a DCAPIException from either call reaches the client unchanged rather than
     * rewrapped.
     */
    public HashMap getSystemSummary(Long resourceId, Long taskId, Long loginId) throws DCAPIException {
        try {
            taskId = taskId==null?-1 : taskId;
            HashMap summaryData = PatchUtils.getInstance().getSystemSummary(resourceId, taskId, loginId);
            summaryData.put("isScanInProgress", getScanStatus(loginId, String.valueOf(resourceId)).get("inProgress"));
            return summaryData;
        }
        catch (DCAPIException ex){
            throw ex;
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occured getting SystemSummary ", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    /**
     * Refreshes patch report summaries for one customer, or for every customer from the database
     * when customerID is null. Each customer gets its own properties, and isTechSummaryRequired
     * chooses the tech-summary or resource-summary flag. status becomes updated only after at
     * least one customer is processed, so an empty customer list returns failed beside the Tech
     * summary updated message. Any failure stops the loop and becomes an internal error.
     */
    public HashMap generateTechSummary(Long customerID, Long loginID, String userName) throws DCAPIException {
        HashMap status = new HashMap();
        String responseMsg = "failed";
        logger.log(Level.INFO, "Going to update patch report...");

        try {
            PatchReportHandler reportHandler = new PatchReportHandler();
            Long [] customerArray = null;
            if (customerID == null) {
                customerArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            } else {
                customerArray = new Long[]{customerID};
            }
            for (int i = 0; i < customerArray.length; i++) {
                Properties prop = new Properties();
                prop.put("userName", userName);
                prop.put("customerId", customerArray[i]);
                prop.put("TECH_ID", loginID);
                boolean isTechSummaryReq = PatchUtil.getInstance().isTechSummaryRequired(loginID, customerArray[i]);
                if (isTechSummaryReq) {
                    prop.put("IS_TECH_SUMMARY", "true");
                } else {
                    prop.put("IS_RES_SUMMARY", "true");
                }
                reportHandler.updatePatchStatus(prop);
                responseMsg = "updated";
            }
            status.put("message", "Tech summary updated");

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Caught exception while updating patch report.......", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        status.put("status", responseMsg);
        return status;
    }

}
