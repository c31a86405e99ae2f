/*
 * Runs one patch-management task described by a Properties map. executeNow reads the operation
 * type, adds dependency patches and a COUNTER to the map, creates or reuses a task-details row and
 * marks it RUNNING. It then hands off to scanning, patch download (optionally followed by
 * configuration deployment), database sync or configuration deployment. The same Properties object
 * is changed in place and passed down, so keys written early (taskId, customerId, COUNTER,
 * mainPatches) are visible to later steps and to the caller. Scanning and vulnerability-database
 * updates are queued through platform services rather than done inline; onScanTimeout and
 * onScanComplete take their device list as arguments instead of reading taskProps.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.crawler.CRSStatusListener;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.PackageCRSStatusListenerImp;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.DCTaskListener;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.common.util.PatchRemoteResourceUtil;
import com.me.uems.patch_mgmt.deployment.manual_deployment.core.PatchConfigHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PatchTaskExecutor {

  /**
   * Each logger writes to its own named channel, so messages from this class appear under several
   * log categories depending on which workflow emitted them.
   */
  private Logger logger = Logger.getLogger("PatchManagementLogger");
  private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
  private Logger reportlogger = Logger.getLogger("PatchReportsLogger");
  private Logger actionLogger = Logger.getLogger("PatchActionLogger");
  private Logger configActionLog = Logger.getLogger("ConfigActionLogger");

  private DCEventLogUtil eventutil = null;
  private PatchUtil patchutil = null;
  private EPMPatchUtil epmPatchUtil = null;
  private MessageUtil messageutil = null;
  /**
   * Held by reference, not copied: executeNow writes taskId, customerId, COUNTER and mainPatches
   * straight into the caller's map.
   */
  private Properties taskProps = null;
  /**
   * Shared with the anonymous scan listener; scanDevice resets it to false and it turns true when
   * every device reports, when a pending scan-status flag aborts the loop, or when the device list
   * is empty.
   */
  private boolean task_complete = false;
  private SchedulerUtil schUtil = null;
  private AlertsUtil alertUtil = null;

  private static final Integer DEPLOY_COLLECTION_LOCK = new Integer(1);

  /**
   * Only captures the properties and helper instances; no task work starts until executeNow is
   * called.
   */
  public PatchTaskExecutor(Properties props) {
    this.taskProps = props;
    eventutil = DCEventLogUtil.getInstance();
    patchutil = PatchUtil.getInstance();
    epmPatchUtil = EPMPatchUtil.getInstance();
    messageutil = new MessageUtil();
    schUtil = new SchedulerUtil();
    alertUtil = new AlertsUtil();
    logger.log(Level.FINE, "PatchTaskExecutor constructor called with properties : {0}", new Object[]{props});
    apdlogger.log(Level.FINE, "PatchTaskExecutor constructor called with properties : {0}", new Object[]{props});
  }

  /**
   * Returns the task id used for this run, or null when operationType is absent or neither a
   * String nor an Integer. Any exception from the workflow is logged and rethrown, and in that
   * case the task row is not moved to COMPLETED.
   */
  public Long executeNow() throws Exception {
    Properties prop = this.taskProps;
    String userName = (String) prop.get("userName");
    int operationType = -1;
    Object opType = prop.get("operationType");
    String tempString = "";
    String i18n = null;
    PatchConfigUtil patchConfig = new PatchConfigUtil();
    // A String value goes through Integer.parseInt, so a non-numeric value throws
    // NumberFormatException out of this method before any task row is touched.
    if (opType != null && opType instanceof String) {
      tempString = (String) prop.get("operationType");
      operationType = Integer.parseInt(tempString);
    } else if (opType != null && opType instanceof Integer) {
      operationType = (Integer) prop.get("operationType");
    } else {
      return null;
    }
    logger.log(Level.INFO, "PatchTaskExecutor constructor called with operationType : " + operationType);
    apdlogger.log(Level.INFO, "PatchTaskExecutor constructor called with operationType : " + operationType);
    Long taskId = (Long) prop.get("taskId");
    Long collectionID = (Long) prop.get("collectionID");
    // The customer is looked up from the incoming taskId; when none is found, customerId is simply
    // not written into the map.
    Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
    Long taskIDTemp = null;
    if (customerID != null) {
      prop.put("customerId", customerID);
    }
    Long techId = (Long) prop.get("techId");
    if (techId != null) {
      prop.put("techId", techId);
    }
    try {
      ArrayList deviceArray = (ArrayList) prop.get("devices");
      ArrayList patchesArrayFinal = (ArrayList) prop.get("patches");

      if (patchesArrayFinal != null && !patchesArrayFinal.isEmpty()) {
        // The copy is taken before dependency IDs are appended below, so mainPatches holds only
        // the originally requested patches while patches grows. It is a shallow ArrayList clone.
        prop.put("mainPatches", patchesArrayFinal.clone());
      }
      boolean isDepPatchAvailable = false;
      int counter = 0;
      // COUNTER starts as the device count and is overwritten with the patch count for
      // download-type operations.
      if (deviceArray != null && deviceArray.size() > 0) {
        counter = deviceArray.size(); 
        prop.put("COUNTER", counter);
      }
      // Operation types 3 and 6 append dependency patch IDs for the collection to the same list
      // stored under patches. Example: 2 devices and 3 requested patches with 1 dependency give
      // COUNTER 2 first, then 4.
      if (patchesArrayFinal != null && patchesArrayFinal.size() > 0 && (operationType == 3 || operationType == 6)) {
        if (collectionID != null) {
          DataObject dependenciesPatchDo = patchConfig.getDependenciesPatchDO(collectionID);
          if (!dependenciesPatchDo.isEmpty()) {
            ArrayList dependentList = EPMPatchUtil.getInstance().getColumnValuesAsList(dependenciesPatchDo, "PatchDependencies", "DEPENDENCYPATCHID");
            patchesArrayFinal.addAll(dependentList);
          }
        } 
        counter = patchesArrayFinal.size(); 
        prop.put("COUNTER", counter);
      }
      
      // Reuses the caller's task id when present; otherwise a new task-details row is built from
      // the whole property map and its TASK_ID is taken.
      if (prop.get("taskId") != null) {
        taskIDTemp = (Long) prop.get("taskId");
      } else {
        DataObject pmTaskDetailsDO = DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(prop);
        taskIDTemp = (Long) pmTaskDetailsDO.getFirstRow("TaskDetails").get("TASK_ID");
      }
      prop.put("taskId", taskIDTemp);
      // The start event is logged only when isFromScheduler is present and false; scheduled runs
      // and maps without the key log nothing here. Arguments are joined with @@@ to match the i18n
      // key chosen for each operation type.
      if (prop.get("isFromScheduler") != null && !(Boolean) prop.get("isFromScheduler")) {
          Object remarksArgs;
          if (operationType == 5) {
              i18n = "desktopcentral.server.taskengine.task_going_to_initiate";
              remarksArgs = DeviceMgmtTaskUtil.getInstance().getTaskName(operationType);
          }
          else if (operationType == 4) {
              i18n = "desktopcentral.server.taskengine.patch_scan_initiate_computers";
              remarksArgs = (DeviceMgmtTaskUtil.getInstance().getTaskName(operationType) + "@@@" + deviceArray.size());
          }
          else if (operationType == 3) {
              i18n = "desktopcentral.server.taskengine.patch_download_task_initiate";
              remarksArgs = (DeviceMgmtTaskUtil.getInstance().getTaskName(operationType) + "@@@" + patchesArrayFinal);
          }
          else {
              // For the remaining types the message distinguishes a modified configuration from a
              // fresh start, using isModified only when it is present and true.
              Boolean isModified = (Boolean)prop.get("isModified");
              if (isModified != null && isModified) {
                  i18n = "desktopcentral.server.taskengine.task_going_to_modified";
              }
              else {
                  i18n = "desktopcentral.server.taskengine.task_going_to_start";
              }
              remarksArgs = (DeviceMgmtTaskUtil.getInstance().getTaskName(operationType) + "@@@" + (String) this.taskProps.get("collectionName"));
          }
          this.eventutil.addEvent(3122, userName, null, i18n, remarksArgs, false, customerID);
      }
      Long tempLogTaskID = taskIDTemp;
      Properties taskProperties = new Properties();
      taskProperties.put("STATUS", "RUNNING");
      taskProperties.put("STARTTIME", System.currentTimeMillis());
      // The RUNNING status and start time are written only when a task-details row exists for this
      // id.
      DataObject taskDO = DeviceMgmtTaskUtil.getInstance().getTaskDetailsDO(tempLogTaskID);
      if (!taskDO.isEmpty()) {
        DeviceMgmtTaskUtil.getInstance().updateTaskDetails(tempLogTaskID, taskProperties);
      }
      if (operationType == 4) {
         scanDevice(prop);
      } else if (operationType == 3 || operationType == 6) {
        // The download API result gates everything after it: for type 6, deployment runs only if
        // initiateDownload returned true.
        if (PatchAPIFactoryProvider.getDownloadAPI().initiateDownload(prop)) {
          if (operationType == 6) {
            deployConfig(prop);
            Object isDeployImmediately=prop.get("isDeployImmediately");
            // toString plus parseBoolean accepts either a Boolean or a String such as "true",
            // case-insensitive.
            if(isDeployImmediately != null && Boolean.parseBoolean(isDeployImmediately.toString())) {
              // Uses collectionID read at the top of executeNow, whereas deployConfig reads its
              // collection from the key collectionId.
              initiateDeployConfig(collectionID);
            }
          }
        }
      } else if (operationType == 5) {
        DBSyncUtil dbSyncUtil = new DBSyncUtil();
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
        // A normal sync is one where the ForceSync parameter reads "false", which is also the
        // default when it is unset.
        boolean isNormalSync = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("ForceSync", "false").equalsIgnoreCase("false");
        int downloadResult = patchDBSyncApi.downloadSyncStopFile(true);
        // Any non-zero result records a failure status and the failing URL, clears the in-progress
        // crawler flag, and throws; the outer catch logs and rethrows, so the task row stays
        // RUNNING.
        if(downloadResult != 0){
          logger.log(Level.INFO, "Download of file dbsync-details.json failed. Sync is skipped.");
          DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
          PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
          UtilAccessAPI utilAccessAPI = ApiFactoryProvider.getUtilAccessAPI();
          String baseUrl = utilAccessAPI.getCrsBaseUrl();
          PatchUtil.getInstance().updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", baseUrl+"/crs/dbsync-details.json");
          throw new Exception("DB Sync Details File failed to download.");
        }
        else if(isNormalSync) {
          // A non-zero ChangesOccuredInSync value is moved into deployment_stop_time and reset to
          // "0" before the local database update runs.
          String updateTime = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("ChangesOccuredInSync", "0");
          if(!updateTime.equalsIgnoreCase("0")) {
            PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("deployment_stop_time", updateTime);
            PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("ChangesOccuredInSync", "0");
        }
          dbSyncUtil.updateDatabase(false);
        }
        // Unless sync has been stopped, the vulnerability database update is queued; when stopped,
        // syncInitiated is recorded and the in-progress flag is cleared only if the force-sync
        // details also report dbsyncstop as true.
        if (patchDBSyncApi.getForceSyncParams("dbsyncstop", "false").equalsIgnoreCase("false")) {
          updateVulnerabilityDataBase(prop);
        }
        else {
          patchDBSyncApi.addForceSyncParams("syncInitiated","true");
          logger.log(Level.INFO, "DB Sync has been Stopped at " + patchDBSyncApi.getForceSyncParams("stop_sync_time",""));
          if(prop.get("isScheduled") != null && (boolean) prop.get("isScheduled")) {
            logger.log(Level.INFO, "Scheduled Sync was skipped for Customer as sync has been stopped at:" + Utils.getEventTime(System.currentTimeMillis()));
          }
          if(patchDBSyncApi.getForceSyncDetailsParam("dbsyncstop").equalsIgnoreCase("true"))
            DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
        }
      } else if (operationType == 7) {
        deployConfig(prop);
      } else {
        // Unknown operation types are left without a completion status
        return taskIDTemp;
      }
      // Operation type 5 is excluded here, so this method never writes a COMPLETED status for
      // database sync tasks.
      if (operationType != 5) {
        Properties taskStatusProps = new Properties();
        taskStatusProps.put("STATUS", "COMPLETED");
        taskStatusProps.put("COMPLETIONTIME", System.currentTimeMillis());
        String taskRemarks = this.patchutil.generateTaskRemarks(tempLogTaskID);
        // A null or empty generated remark falls back to a fixed success message.
        if (taskRemarks == null || taskRemarks.equals("")) {
          taskRemarks = "Task is successfully completed";
        }
        taskStatusProps.put("REMARKS", taskRemarks);
        DataObject taskDetailsDO = DeviceMgmtTaskUtil.getInstance().getTaskDetailsDO(tempLogTaskID);
        if (!taskDetailsDO.isEmpty()) {
          DeviceMgmtTaskUtil.getInstance().updateTaskDetails(tempLogTaskID, taskStatusProps);
        }
      } 
      return taskIDTemp;
    } catch (Exception ex) {
      logger.log(Level.INFO, "Unable to execute the task ", ex);
      throw ex;
    } 
  }

  /**
   * Deploys a modified collection configuration and returns true on success or false when
   * preconditions fail. isModified only needs to be present (even false) and collectionId
   * non-null. Any exception is wrapped in a RuntimeException rather than a SyMException. The
   * operationType key in the caller's map is overwritten with 7 before any check.
   */
  public boolean deployConfig(Properties properties) throws SyMException {
    properties.put("operationType",Integer.valueOf(7));
    Long taskID = (Long) properties.get("taskId");
    Long collectionId = (Long) properties.get("collectionId");

    try {
      if (properties.get("isModified") != null && (collectionId != null)) {
        String userName = (String) properties.get("userName");
        List oldFilterDOList = (List) properties.get("oldFilterDOList");
        
        Boolean oldRWType = (Boolean) properties.get("OLD_REPWINDOW_TYPE");
        Boolean newRWType = (Boolean) properties.get("IS_REPWINDOW_ENABLED");
        // Missing repair-window flags default to false so deployCollection always receives
        // non-null Booleans.
        if(oldRWType == null ) {
          oldRWType = Boolean.FALSE;
        }
        if(newRWType == null ) {
          newRWType = Boolean.FALSE;
        }
          PatchConfigHandler patchConfigHandler = new PatchConfigHandler();
          patchConfigHandler.deployCollection(collectionId, Integer.valueOf(7), oldFilterDOList, userName,oldRWType,newRWType);  
      } else {
        this.configActionLog.log(Level.INFO,"isModified or collectionID properties are null while invoking the deployConfig method in DCTaskExecutor. Hence the configuration is not deployed");
        return false;
      }
    } catch (Exception ee) {
      ee.printStackTrace();
      throw new RuntimeException(ee);
    } 
    return true;
  }

  /**
   * Starts a scan request for each device and returns true unless an exception escapes, for
   * example a non-numeric SCAN_TYPE string, which throws NumberFormatException and yields false.
   * Per-device failures are logged and the loop moves on.
   */
  public boolean scanDevice(Properties properties) {
    try {
      int operationType = 1;
      Long taskID = (Long) properties.get("taskId");
      Boolean isAgentInstall = (Boolean) properties.get("isAgentInstall");
      Boolean isPatchScan = (Boolean) properties.get("isPatchScan");
      String userName = (String) properties.get("userName");
      Long customerId = (Long) properties.get("customerId");
      Long techId = (Long) properties.get("techId");
      Integer scanType = null;
      boolean waitForTimeout = true;
      // Only the exact string "false", in any case, turns waiting off; a missing key or any other
      // value keeps the default of true.
      if (properties.get("WAIT_SCAN_TIMEOUT") != null
        && "false".equalsIgnoreCase((String) properties.get("WAIT_SCAN_TIMEOUT")))
      {
        waitForTimeout = false;
      }
      if (properties.get("SCAN_TYPE") != null)
      {
        scanType = Integer.valueOf((String) properties.get("SCAN_TYPE"));
      }
      long actualTimer = -1L;
      // The event timeout is returned in minutes and converted to milliseconds: a value of 30
      // gives 30 × 60 × 1000 = 1,800,000 ms for the group event below.
      long timeout = PatchAPIFactoryProvider.getPatchScanUtilAPI().getEventTimeout(2) * 60L * 1000L;
      String i18n = null;
      this.task_complete = false;

      if (isAgentInstall == null)
      {
        isAgentInstall = Boolean.FALSE;
      }
      if (isPatchScan == null)
      {
        isPatchScan = Boolean.FALSE;
      }
      ArrayList deviceArray = (ArrayList) properties.get("devices");
      if (deviceArray != null && deviceArray.size() > 0) {
        int size = deviceArray.size();
        if (size > 1) {
          patchutil.generateTaskRemarks(taskID);
        }
        // One listener is shared by every per-device request; each taskCompleted call increments
        // the counter, and the call that makes it equal the device count, such as the third for
        // three devices, sets task_complete.
        DCTaskListener listener = new DCTaskListener() {
            private int noOfDevices = size;
            private int counter = 0;
            private boolean taskStopped = false;

            public void taskCompleted() {
              counter++;
              if (this.noOfDevices == this.counter) {
                PatchTaskExecutor.this.task_complete = true;
              }
            }

            public boolean getTaskStopped(){
                return taskStopped;
            }

            public void setTaskStopped(boolean stopped){
                taskStopped=stopped;
            }
          };
        for (int i = 0; i < size; ++i) {
          try {
            // Checked before every device: if the remote scan-status flag is set, rows matching
            // status 227 are marked failed, the scan is treated as complete and no further devices
            // are requested.
            if(PatchRemoteResourceUtil.getInstance().getPatchScanStatus()) {
              Column scanCol = Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID");
              Criteria scanCrit = new Criteria(scanCol, Integer.valueOf(227), QueryConstants.EQUAL);
              PatchUtil util = PatchUtil.getInstance();
              util.updateScanStatusToFail(scanCrit);
              this.task_complete = true;
              break;
            }
            Long deviceId = (Long) deviceArray.get(i);
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ScanDevice");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties userProps = new Properties();
            userProps.put("deviceId", deviceId);
            userProps.put("taskId", taskID);
            // Each per-device request carries operationType 1, not the executeNow operation type
            // that led here.
            userProps.put("operationType", Integer.valueOf(operationType));
            userProps.put("isAgentInstall", isAgentInstall);
            userProps.put("isPatchScan", isPatchScan);
            if (scanType != null) {
              userProps.put("SCAN_TYPE", scanType);
            }
            userProps.put("listener", listener);
            if (userName != null) {
              userProps.put("userName", userName);
            }
            if (!isPatchScan) {
              logger.log(Level.INFO, "Started to scan resource " + deviceId + " for identifying the patch status.");
            }

            // The notification service receives the device, its request properties (including the
            // shared listener) and scheduling info; a failure for one device does not stop the
            // others.
            SoMApiFactoryProvider.getNotificationServiceAPI()
            .initiatePatchScan(deviceId, userProps, taskInfoMap);
          }
          catch (Exception ex) {
            logger.log(Level.INFO, "Error executing the task ", ex);
          }
          
        }
      } else {
        logger.log(Level.INFO, "Device List for Inventory and Scanning is empty or null");
        this.task_complete = true;
      } 
      // The scan-status flag is cleared after the loop in every path, whether it ran fully, broke
      // early or had no devices.
      PatchRemoteResourceUtil.getInstance().setPatchScanStatus(Boolean.FALSE);
      Column scanStatusCol = Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID");
      Criteria statusCriteria = new Criteria(scanStatusCol, Integer.valueOf(227), QueryConstants.EQUAL);
      
      Properties cprop = new Properties();
      cprop.put("deviceArray",deviceArray);
      cprop.put("customerId",customerId);
      cprop.put("taskID",taskID);
      cprop.put("userName",userName);
      cprop.put("techId",techId);
      cprop.put("event", "DEVICE_EVENT");

      // The group event carries the device list and task context with the computed timeout, and it
      // is registered only when the platform cache is enabled for patch scans.
      GroupEventProperties gEventProps=new GroupEventProperties();
      gEventProps.setCustomProperties(cprop);
      gEventProps.setTimeOut( timeout );
      if(PatchAPIFactoryProvider.getPatchDBSyncApi().isGENFWCacheEnabledForPatchScan()){
        GroupEventNotifier.getInstance().addGroupIdsForNotification(deviceArray,GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND,gEventProps);
      }
      return true;
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception occured while executing the inventory and scanning workflow " + e.getMessage());

      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the PatchClientScanStatus rows whose SCAN_STATUS_ID is 227, the same criterion
   * scanDevice uses when marking scans as failed.
   */
  public DataObject getScanStatusDO() throws DataAccessException {
    Column scanStatusCol = Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID");
    Criteria statusCriteria = new Criteria(scanStatusCol, Integer.valueOf(227), QueryConstants.EQUAL);
    return SyMUtil.getPersistence().get("PatchClientScanStatus", statusCriteria);
  }

  /**
   * Marks only resources that appear both in the status rows and in deviceArray with status 226,
   * the timeout message and error code 5104; other resources are left unchanged. contains makes
   * this a linear search per row.
   */
  public void onScanTimeout(DataObject resourceStatusDO, ArrayList deviceArray) throws DataAccessException {
    Iterator iterator = resourceStatusDO.get("PatchClientScanStatus", "RESOURCE_ID");
    while (iterator.hasNext()) {
      Long resourceId = (Long) iterator.next();
      if (deviceArray.contains(resourceId)) {
        patchutil.updateClientScanStatus(resourceId, 0, 226, "dc.patch.server.task.scanning_time_out");
        PatchUtil.updatePatchScanFailedErrorCode(resourceId, Integer.valueOf(5104));
      }
    }
  }

  /**
   * For WAN resources, pending operations of type 1 are cleared unless the agent request handler
   * uses NIO. That check runs outside the try, so its exceptions propagate, while failures in
   * building or saving the remark are only printed.
   */
  public void onScanComplete(ArrayList deviceArray, Long taskID, String userName, Long customerId, Long techId) throws Exception {
    WANHandler wanHandler = WANHandler.getInstance();
    if (wanHandler.containsWANResource(deviceArray)) {
      if (!AgentRequestHandler.getInstance().isNIOEnabled()) {
        wanHandler.clearResourceOperations(1, deviceArray);
      }
    }
    try {
      Properties remarkProps = new Properties();
      // The scan remark is generated for operation type 1 and wrapped in the
      // dc.patch.util.scanremarks message before being stored on the task.
      String scanRemarks = this.patchutil.generateTaskRemarks(taskID, Integer.valueOf(1), true);
      remarkProps.put("REMARKS", I18N.getMsg("dc.patch.util.scanremarks", new Object[]{scanRemarks}));
      DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskID, remarkProps);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
   
    /**
     * Does nothing when CustomerInfoUtil.isSAS is set. Otherwise it hides earlier sync failure
     * messages, sets dbupdate_inprogress to true, shows the progress message and queues
     * UpdateDBTask on syncPool. Exceptions are logged, not thrown.
     */
    public void updateVulnerabilityDataBase(Properties properties) {
      if (CustomerInfoUtil.isSAS) {
        logger.log(Level.INFO, "Sync is not applicable");
        return;
      } 
      try {
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_DOWNLOAD_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_CHECKSUM_MISMATCH");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_NOW");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SQL_DUMB_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SQL_SYNC_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_ZIP_SYNC_FAILED");
        MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
        DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "true");
        MessageProvider.getInstance().unhideMessage("VUL_DB_UPDATE_PROGRESS");
        Long taskID = (Long) properties.get("taskId");
        String userName = (String) properties.get("userName");
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "UpdateDB");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "syncPool");
        Properties userProps = new Properties();
        if (userName != null) {
          userProps.put("userName", userName);
        }
        // isScheduled is passed under the different name isScheduledMode, while any value of
        // isLocalDBUpdate is passed as the string "true".
        if (properties.get("isScheduled") != null) {
          userProps.put("isScheduledMode", properties.get("isScheduled"));
        } 
        if (properties.get("isLocalDBUpdate") != null) {
          userProps.put("isLocalDBUpdate", "true");
        }
        if (properties.get("scheduleName") != null) {
          userProps.put("scheduleName", properties.get("scheduleName"));
        }
        // The status listener is bound to this task id, so progress from the queued task can be
        // tied back to the same task row.
        CRSStatusListener msgListner = new PackageCRSStatusListenerImp(taskID);
        userProps.put("msgListner", msgListner);
        userProps.put("taskId", taskID);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.UpdateDBTask", taskInfoMap, userProps);
        logger.log(Level.INFO, "executing for update db " + taskID);
      } catch (Exception e) {
        logger.log(Level.INFO, "Exception occured while executing the updateVulnerability workflow due to : " + e.getMessage(), e);
      } 
    }
    
    
	/**
	 * Acts only when the collection status is 2, reading the resource IDs cached under the
	 * collection id followed by _ApplyNowResList; for collection 101 the key is
	 * 101_ApplyNowResList. An empty or missing list skips the request, and every exception is
	 * logged as a warning, never thrown.
	 */
	public void initiateDeployConfig(Long collectionId) {
		try {
			int collStatus = CollectionUtil.getCollectionStatus(collectionId);
			if (collStatus == 2) {
				ConfigHandler configHand = new ConfigHandler();
				List<String> resoutIDList = CacheAccess.getListImpl().OrgCache.key(collectionId + "_ApplyNowResList").get();
				logger.log(Level.INFO, "Agent Request Processing ResourceList : {0}", resoutIDList);
				if (resoutIDList != null && !resoutIDList.isEmpty()) {
					logger.log(Level.INFO, "DeployNow Action Request Processing Started!");
					DataObject agentParamDO = configHand.getAgentParamDO(collectionId);
					HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI()
							.getCache("COLLECTION_MASTER_DATA_VERSION", 2);
					// The master data version and platform of the collection are looked up so the
					// agent request can be built for the current data and the right platform.
					Long masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
					Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
					// Cached IDs are strings and are converted to Long before a request of type 9
					// is queued with the label Collection:<id>, for example Collection:101.
					AgentRequestHandler.getInstance().createAndAddAgentRequest(9, agentParamDO,
							resoutIDList.stream().map(Long::valueOf).collect(Collectors.toList()),
							new StringBuilder().append("Collection:").append(collectionId).toString(), masterMetaDataVersion, platFormID);
				} else {
					logger.log(Level.INFO, "DeployNow action for the collection ID: {0} was skipped in the PatchTaskExecutor, and will instead be processed in the  initiateOnDemandTaskForDeploymentConfig method", new Object[] { collectionId });
				}
			}
		} catch (
		Exception e) {
			logger.log(Level.WARNING, e, () -> "Caught Exception Agent Request Processing : " + collectionId);
		}
	}
}
