/*
 * Runs one Wake-on-LAN pass for a task and reports wake-up-now progress. initiateWOL narrows the
 * task's computers to the current timezone batch when the schedule carries an offset, marks
 * computers already live as running, groups the rest by branch office and broadcast address with
 * constructResourceMap, and for each subnet writes a parameter XML built by constructWolARP. That
 * file is then pushed to a live agent picked by getResIdForSubnet, or broadcastFromServer sends
 * the magic packets from the server. Status rows sit in one DataObject that is edited in memory
 * and saved after each stage. When nothing is left to wait for, the task is finished, leftover
 * sent rows are marked failed and the schedule is moved on or removed; otherwise a group event
 * with a timeout takes over the waiting.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemoteWakeOnLan {

    private static Logger logger = Logger.getLogger("WakeonLanLogger");
    public boolean wolFlag = true;
    /**
     * Task whose resources are processed. initiateWOL uses it as the key for the scheduler
     * lookups, the CollnToWOLTaskRel and WakeOnTaskResourceRel queries, the wol file folder and
     * the group event, so it has to be set through the Long constructor before that call.
     */
    public Long taskId = null;
    /**
     * Relative path of the last parameter XML written. initiateWOL overwrites it for every subnet,
     * so after the call it names only the final file.
     */
    public String xmlName = null;
    /**
     * Looked up from the bean registry inside initiateWOL before the status rows are read. The
     * later saves of the status DataObject and of the file cleanup rows go through it.
     */
    private Persistence pers = null;
    /**
     * Number of target computers still without a result. It is set to the target count, lowered
     * once per computer found live and once per row turned to WAKE_UP_FAILED in the finally block,
     * then forced to 0. A positive value after the live check is what triggers sending and the
     * group event.
     */
    public int inProgress = 0;
    public int successCount = 0;
    public int failureCount = 0;
    /**
     * Target count captured before any decrement, so the group event and the completion log report
     * the original size. For example, 5 targets with 2 live leave totComputers at 5 while
     * inProgress drops to 3.
     */
    public int totComputers = 0;
    public static String sourceClass = "RemoteWakeOnLan : ";
    /**
     * Resource IDs found live before any packet was sent. increaseSuccessCount keeps each ID once,
     * and the list is handed to the group event as successList.
     */
    public ArrayList successList = new ArrayList();
    private static RemoteWakeOnLan remoteWOL = null;
    /**
     * WOL_STATUS codes written to the status tables. getWolRemarksForStatus maps the same numbers
     * to remark keys, so a new code also needs an entry there.
     */
    private static final int RUNNING = 4;
    static final int WAKE_UP_SUCCESS = 7;
    static final int WAKE_UP_FAILED = 10;
    static final int MAGIC_PACKET_MULTICAST_SUCCESS = 9;
    private static final int MAGIC_PACKET_SEND_FAILED = 6;
    /**
     * Name of the schedule-specific input that holds the timezone offset read in initiateWOL.
     */
    public static String timezoneOffset = "TIMEZONE_OFFSET";

    /**
     * Leaves taskId null. This is the instance getInstance creates, while a task run uses the Long
     * constructor.
     */
    public RemoteWakeOnLan() {
        successCount = 0;
        failureCount = 0;
        totComputers = 0;
    }

    public RemoteWakeOnLan(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards; that
     * instance has no task id.
     */
    public static RemoteWakeOnLan getInstance() {
        if (remoteWOL == null) {
            remoteWOL = new RemoteWakeOnLan();
        }
        return remoteWOL;
    }

    /**
     * Sends wake-up requests for the given resources and decides whether results must still be
     * awaited. wolResource must hold WakeOnResource and BranchMemberResourceRel rows in matching
     * order. settingMap must supply tableName, port, WakeUpType, waitingTime and customerID, with
     * schedulerClassID optional. Returns true only when a group event was registered to collect
     * the results later; false means the task was already finished here, including after any
     * exception.
     */
    public boolean initiateWOL(DataObject wolResource, Long[] resIdList, HashMap settingMap) {

        String sourceMethod = "initiateWOL : ";
        DataObject statusObj = null;
        String tableName = null;
        long collectionId = 0;
        // "--" stands for no offset. It stays so when the task has no collection link or no
        // scheduler class; then the whole target list is processed at once and the schedule is
        // removed at the end.
        String offSetTime = "--";
        boolean waitForGroupEvent = true;
        // Set only when the task has an offset but no computer falls in the current timezone. Then
        // nothing is sent and the finally block moves on to the next timezone.
        boolean currentOffSetListIsEmpty = Boolean.FALSE;
        try {
            logger.log(Level.INFO, "{0}{1}Wake-On-Lan task called",new Object[]{sourceClass, sourceMethod});
            // Empty unless the task is linked to a collection. A non-zero collectionId is also
            // what lets the finally block reschedule or remove the task's schedule.
            Properties wolCofg = getCollnToWOLTaskRelValues(taskId);
            if (!wolCofg.isEmpty()) {
                logger.log(Level.INFO, "{0}{1} COllection to WOL relation details => {2}",new Object[]{sourceClass, sourceMethod,wolCofg});
                collectionId = Long.parseLong(wolCofg.getProperty("COLLECTION_ID"));
                Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
                if (schedulerClassID != null) {
                    offSetTime = ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID, timezoneOffset);
                }
                if (!offSetTime.equals("--")) {
                    WakeOnLanDataUpdator.getInstance();
                    // Picks from resIdList the computers whose timezone matches this run's offset.
                    // The returned list is reduced further below before it becomes the send list.
                    ArrayList affResourceList = WakeOnLanDataUpdator.getCurrentTimezoneComputers(resIdList, offSetTime, taskId, collectionId);
                    if (!affResourceList.isEmpty()) {
                        resIdList = (Long[]) affResourceList.toArray(new Long[affResourceList.size()]);
                        logger.log(Level.INFO, "{0}{1} follwing computers are affected for this timezone offset, time zone offset => {2}",new Object[]{sourceClass, sourceMethod,offSetTime});
                        Criteria yetToAppyCri = null;
                        Criteria allStatusCri = null;
                        // The two kinds of collection use different status filters on
                        // CollnToResources: one excludes a single status, the other excludes four.
                        // The rows that pass are the ones taken out of this batch.
                        boolean isAPDCollection = new ConfigurationUtil().isAPDCollection(collectionId);
                        if (!isAPDCollection) {
                            yetToAppyCri = new Criteria(new Column("CollnToResources", "STATUS"), 12, QueryConstants.NOT_EQUAL);
                        }else {
                            allStatusCri = new Criteria(new Column("CollnToResources", "STATUS"), new Integer[]{12, 6, 3, 16}, QueryConstants.NOT_IN);
                        }
                        Criteria collnCri = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                        Criteria resCri = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), resIdList, QueryConstants.IN);
                        DataObject dObj = null;
                        if(!isAPDCollection) {
                            dObj = SyMUtil.getPersistence().get("CollnToResources", yetToAppyCri.and(collnCri).and(resCri));
                        }else {
                            dObj = SyMUtil.getPersistence().get("CollnToResources", collnCri.and(resCri).and(allStatusCri));
                        }
                        ArrayList alreadyApplyedList = new ArrayList();
                        // Each matched computer is removed from the send list, and its
                        // WakeOnTaskResourceRel row for this task is set to RUNNING instead of
                        // receiving a packet. For example, batch {101,102,103} with 102 matched
                        // sends only to 101 and 103.
                        if (!dObj.isEmpty()) {
                            Iterator iterator = dObj.getRows("CollnToResources");
                            while (iterator.hasNext()) {
                                Row resRow = (Row) iterator.next();
                                Long resId = (Long) resRow.get("RESOURCE_ID");
                                alreadyApplyedList.add(resId);
                                affResourceList.remove(resId);
                            }
                            logger.log(Level.INFO, "{0}{1} Configuration alreay applyed for follwing computers => {2}, computers list size => {3}",new Object[]{sourceClass, sourceMethod, offSetTime, alreadyApplyedList.size()});
                            Long[] alreadyApplyedRes = (Long[]) alreadyApplyedList.toArray(new Long[alreadyApplyedList.size()]);
                            Criteria applyedResCri = new Criteria(new Column("WakeOnTaskResourceRel", "RESOURCE_ID"), alreadyApplyedRes, QueryConstants.IN);
                            UpdateQuery updateQuery = new UpdateQueryImpl("WakeOnTaskResourceRel");
                            updateQuery.setCriteria(applyedResCri.and(new Criteria(new Column("WakeOnTaskResourceRel", "TASK_ID"), taskId, QueryConstants.EQUAL)));
                            updateQuery.setUpdateColumn("WOL_STATUS", RUNNING);
                            SyMUtil.getPersistence().update(updateQuery);
                            // Rebuilt from the reduced list, so it can end up empty; inProgress
                            // then starts at 0 and nothing is sent.
                            resIdList = (Long[]) affResourceList.toArray(new Long[affResourceList.size()]);
                        }
                        logger.log(Level.INFO, "{0}{1} follwing computers are affected for this timezone offset: computers count => {2}",new Object[]{sourceClass, sourceMethod, resIdList.length});
                        // Rows of this task still at WOL_STATUS 8 but outside the current batch
                        // are set back to 1. With task rows 101, 102 and 103 at 8 and batch
                        // {101,102}, only 103 changes.
                        Criteria taskCrit = new Criteria(new Column("WakeOnTaskResourceRel", "TASK_ID"), taskId, QueryConstants.EQUAL);
                        Criteria statusCrit = new Criteria(new Column("WakeOnTaskResourceRel", "WOL_STATUS"), Integer.valueOf(8), QueryConstants.EQUAL);
                        Criteria resCrit = new Criteria(new Column("WakeOnTaskResourceRel", "RESOURCE_ID"), resIdList, QueryConstants.NOT_IN);
                        UpdateQuery updateQuery = new UpdateQueryImpl("WakeOnTaskResourceRel");
                        updateQuery.setCriteria(taskCrit.and(statusCrit).and(resCrit));
                        updateQuery.setUpdateColumn("WOL_STATUS", Integer.valueOf(1));
                        SyMUtil.getPersistence().update(updateQuery);
                    }else {
                        currentOffSetListIsEmpty = Boolean.TRUE;
                        logger.log(Level.INFO, "{0}{1} No computers are available for this timezone offset, time zone offset => {2}",new Object[]{sourceClass, sourceMethod, offSetTime});
                    }
                }else {
                    logger.log(Level.INFO, "{0}{1} Install after and Deployment Window disabled for this taskid : {2} , collectionId : {3}",new Object[]{sourceClass, sourceMethod, taskId,collectionId});
                }
            }
            // Sending stage; it runs both for an offset batch and for a task with no offset.
            if (!currentOffSetListIsEmpty) {
                inProgress = resIdList.length;
                totComputers = inProgress;
                // Stores true in the userWOLHash cache under the task id.
                updateWolFlag(taskId, true);
                pers = (Persistence) BeanUtil.lookup("Persistence");
                tableName = (String) settingMap.get("tableName");
                logger.log(Level.INFO, "{0} {1}Wake-On-Lan table Name : {2}",new Object[]{sourceClass, sourceMethod, tableName});
                // Read through toString, so an Integer or a String both work. A missing port or
                // waitingTime key throws and lands in the catch, which finishes the task without
                // waiting.
                String port = settingMap.get("port").toString();
                logger.log(Level.INFO, "{0}{1}Wake-On-Lan Port : {2}",new Object[]{sourceClass, sourceMethod, port});
                String wakeUpType = (String) settingMap.get("WakeUpType");
                logger.log(Level.INFO, "{0}{1}wakeupType : {2}",new Object[]{sourceClass, sourceMethod, wakeUpType});
                long waitingTime = Long.parseLong(settingMap.get("waitingTime").toString());
                logger.log(Level.INFO, "{0}{1}Ns request waitingTime : {2}",new Object[]{sourceClass, sourceMethod, waitingTime});
                // Live status is refreshed first so the running check below matches the agents'
                // current state.
                DCApiFactoryProvider.getNotificationServiceAPI().syncLiveStatus();
                ArrayList<Long> liveResourceList = DCApiFactoryProvider.getNotificationServiceAPI().getLiveResourceList();
                // Targets already live. The result is null, not empty, when none are, which is why
                // the block below checks for null.
                ArrayList<Long> runningResList = getExistingRunningList(liveResourceList, Arrays.asList(resIdList));
                Criteria resourceCrit = null;
                logger.log(Level.INFO,"{0}{1}Already running resource list in selected resource list : {2}",new Object[]{sourceClass, sourceMethod,runningResList});
                // Scheduled runs match rows by task and resource, since the table holds rows per
                // task; wake-up-now runs match by resource alone.
                if (wakeUpType.equalsIgnoreCase("ScheduleWakeUp")) {
                    Criteria scheduleResourceCrit = new Criteria(new Column(tableName, "TASK_ID"), taskId, QueryConstants.EQUAL);
                    resourceCrit = scheduleResourceCrit.and(new Criteria(new Column(tableName, "RESOURCE_ID"), resIdList, QueryConstants.IN));
                } else {
                    resourceCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), resIdList, QueryConstants.IN);
                }
                // Loaded once. Every later status change edits these rows in memory and is saved
                // with pers.update.
                statusObj = pers.get(tableName, resourceCrit);
                Criteria runningCrit = null;
                Criteria pingCrit = null;
                // Live targets get RUNNING straight away, are added to successList and leave the
                // in-progress count. With 5 targets of which 2 are live, inProgress goes from 5 to
                // 3 and only 3 computers get packets.
                if(runningResList != null) {
                    logger.log(Level.INFO, "{0}{1}Update the status of resource before broadcasting...",new Object[]{sourceClass, sourceMethod});
                    runningCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), runningResList.toArray(), QueryConstants.IN);
                    pingCrit = new Criteria(new Column("WakeOnResource", "RESOURCE_ID"), runningResList.toArray(), QueryConstants.NOT_IN);
                    Iterator it = statusObj.getRows(tableName, runningCrit);
                    while (it.hasNext()) {
                        Row updRow = (Row) it.next();
                        Long currentTime = System.currentTimeMillis();
                        updRow.set("WOL_STATUS", RUNNING);
                        updRow.set("USED_OR_NOT", Integer.valueOf(0));
                        updRow.set("STATUS_UPDATE_TIME", currentTime);
                        statusObj.updateRow(updRow);
                        Long resourceId = (Long) updRow.get("RESOURCE_ID");
                        // The computer's tools action status is set to 5 with the same timestamp
                        // as its row; every WOL_STATUS change in this class does the same.
                        ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5, currentTime);
                        increaseSuccessCount(successList, Long.valueOf(updRow.get("RESOURCE_ID").toString()));
                        inProgress--;
                    }
                    pers.update(statusObj);
                    logger.log(Level.INFO, "{0} {1}RUNNING status updated successfully count - {2}",new Object[]{sourceClass, sourceMethod,runningResList.size()});
                }
                logger.log(Level.INFO, "In PROGRESS count : {0}", inProgress);
                Long customerID = (Long) settingMap.get("customerID");
                String xmlDir;
                // Wake-up-now files go under <client data>/<customerID>/wol, and scheduled ones
                // one level deeper under the task id, so each scheduled task gets its own folder.
                if (wakeUpType.equalsIgnoreCase("WakeUpNow")) {
                    xmlDir = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator + customerID + File.separator + "wol";
                }else {
                    xmlDir = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator + customerID + File.separator + "wol" + File.separator + taskId;
                }
                
                // Only computers still without a result go through grouping and sending. When
                // every target was live, the else branch ends the run instead.
                if (inProgress > 0) {
                    // Maps branch office ID to a map from broadcast address to WolResourceDetails,
                    // leaving out computers already live. One XML and one send attempt are made
                    // per entry of the inner map.
                    HashMap remoteResourceMap = constructResourceMap(wolResource,pingCrit,runningResList);
                    Set<Long> remOffIdKeys = remoteResourceMap.keySet();
                    Long[] remOffIdList = remOffIdKeys.toArray(new Long[0]);
                    
                    if (liveResourceList != null) {
                        logger.log(Level.INFO, "Live list count : {0}", liveResourceList.size());
                        logger.log(Level.INFO, "{0}{1}Live computers List :{2}",new Object[]{sourceClass, sourceMethod, liveResourceList});
                    }else {
                        logger.log(Level.INFO, "{0}{1}Live computer list is Empty",new Object[]{sourceClass, sourceMethod});
                    }
                    logger.log(Level.INFO, "Remote Office List taken for the task - {0}",new Object[]{Arrays.toString(remOffIdList)});
                    for (Long remOffId : remOffIdList) {
                        HashMap resourceMap = (HashMap) remoteResourceMap.get(remOffId);
                        Set<String> keys = resourceMap.keySet();
                        String[] broadcastList = keys.toArray(new String[0]);
                        // Loads the IP rows of this office's computers on these subnets;
                        // getResIdForSubnet picks the relaying agent from them.
                        DataObject resIpDo = getResForSubnetFromDB(remOffId, broadcastList);
                        String remOffName = BranchOfficeUtil.getBranchNameFromBranchId(remOffId);
                        logger.log(Level.INFO, "Remote Office ID - {0} Remote Office Name - {1} Subnet keys (BROADCAST LIST) - {2} ",new Object[]{remOffId,remOffName,Arrays.toString(broadcastList)});
                        
                        // mapSize and skipCount let the pause below run between subnets of an
                        // office but not after its last one.
                        int mapSize = keys.size();
                        int skipCount = 0;
                        for (String key : keys) {
                            WolResourceDetails resourceDo = (WolResourceDetails) resourceMap.get(key);
                            logger.log(Level.INFO, "{0}{1}subnet Broadcast Address: {2}",new Object[]{sourceClass, sourceMethod, key});
                            logger.log(Level.INFO, "{0}{1}Resources to wakeup : {2}",new Object[]{sourceClass, sourceMethod,resourceDo.getResourceId()});
                            // The details hold resource IDs as comma-separated text. The parsed
                            // IDs select which status rows are updated after the send.
                            String[] resIds = resourceDo.getResourceId().split(",");
                            int resCount = resIds.length;
                            long resIdForWakeUp[] = new long[resIds.length];
                            for (int k = 0; k < resCount; k++) {
                                resIdForWakeUp[k] = Long.parseLong(resIds[k]);
                            }
                            DataObject arpDO = constructWolARP(resourceDo, port);
                            logger.log(Level.INFO, "{0}{1}Creating xml file for download...",new Object[]{sourceClass, sourceMethod});
                            // The file name ends in the current milliseconds, as wol<millis>.xml
                            // under <xmlDir>/<officeId>. The relative path is what the agent
                            // request carries as WOLTASK_FILENAME and what WolXmlFileCleanUp
                            // stores; the absolute path is built only for writing the file.
                            xmlName = (xmlDir + File.separator + remOffId + File.separator + "wol" + System.currentTimeMillis() + ".xml");
                            String fileName = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + xmlName;
                            DCMetaDataUtil.getInstance().generateXML(arpDO, fileName);
                            logger.log(Level.INFO, "{0}{1}Successfully created the xml file. Path :: {2}",new Object[]{sourceClass, sourceMethod,xmlName});
                            logger.log(Level.FINE, "{0}{1}Update the db entry for above file....",new Object[]{sourceClass, sourceMethod});
                            // Each generated file is recorded with its creation time in
                            // WolXmlFileCleanUp, so its path is kept in the database as well as on
                            // disk.
                            DataObject xmlDo = SyMUtil.getPersistence().constructDataObject();
                            Row xmlFileRow = new Row("WolXmlFileCleanUp");
                            xmlFileRow.set("CREATION_TIME", System.currentTimeMillis());
                            xmlFileRow.set("XML_PATH", xmlName);
                            xmlDo.addRow(xmlFileRow);
                            pers.update(xmlDo);
                            logger.log(Level.INFO, "{0}{1}Db entry added successfully for the xml file..",new Object[]{sourceClass, sourceMethod});
                            // Agents already tried for this subnet. Adding each one before the
                            // push makes getResIdForSubnet return a different live agent if the
                            // push throws.
                            ArrayList filterList = new ArrayList();
                            boolean resIterFlag = true;
                            // Try live agents of the subnet one by one until a request is pushed; otherwise broadcast from the server.
                            while (resIterFlag) {
                                Long resourceId = getResIdForSubnet(key, resIpDo, liveResourceList, filterList);
                                String broadCastType = WakeOnLANCoreUtil.getWOLParamsValue("CASTING_TYPE");
                                // CASTING_TYPE missing or "1" allows relaying through an agent.
                                // Any other value goes to the else branch even when a live agent
                                // exists.
                                if (resourceId.longValue() != -1 && (broadCastType == null || broadCastType.equals("1"))) {
                                    filterList.add(resourceId);
                                    String resNameInDB = ResourceDataProvider.getResourceName(resourceId);
                                    logger.log(Level.INFO, "{0}{1}Source machine to Boot up ID:{2} and NAME: {3}",new Object[]{sourceClass, sourceMethod,resourceId,resNameInDB});
                                    DataObject agentParamDO = SyMUtil.getPersistence().constructDataObject();
                                    Row wolXmlRow = new Row("AgentRequestParams");
                                    wolXmlRow.set("PARAM_NAME", "WOLTASK_FILENAME");
                                    wolXmlRow.set("PARAM_VALUE", xmlName);
                                    agentParamDO.addRow(wolXmlRow);
                                    int status;
                                    // When the notification service is disabled, the server sends
                                    // the packets itself once and the loop ends without pushing to
                                    // the chosen agent.
                                    if (!DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled()) {
                                        logger.log(Level.SEVERE, "{0}{1}Exception in send request through NS",new Object[]{sourceClass, sourceMethod});
                                        logger.log(Level.INFO, "{0}{1}Broadcasting from server...",new Object[]{sourceClass, sourceMethod});
                                        if (broadcastFromServer(arpDO)) {
                                            status = MAGIC_PACKET_MULTICAST_SUCCESS;
                                            logger.log(Level.INFO, "{0}{1}Broadcasting success from server",new Object[]{sourceClass, sourceMethod});
                                        }else {
                                            status = MAGIC_PACKET_SEND_FAILED;
                                            logger.log(Level.INFO, "{0}{1}Broadcasting failed from server",new Object[]{sourceClass, sourceMethod});
                                        }
                                        resIterFlag = false;
                                        break;
                                    }
                                    // Assumed successful unless the push throws. On an exception
                                    // the loop runs again with the next live agent; when none is
                                    // left, getResIdForSubnet returns -1 and the else branch takes
                                    // over. For example, with agents A and B where A fails, B is
                                    // tried next.
                                    status = MAGIC_PACKET_MULTICAST_SUCCESS;
                                    try {
                                        SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceId, "WOL_TASK", agentParamDO);
                                        logger.log(Level.INFO, "{0}{1}Broadcasting the magic packet through NS is Initiated successfully",new Object[]{sourceClass, sourceMethod});
                                        resIterFlag = false;
                                    }catch (Exception e) {
                                        logger.log(Level.SEVERE, "{0}{1}Exception while push the NS for Broadcasting : {2}",new Object[]{sourceClass, sourceMethod,e});
                                        status = MAGIC_PACKET_SEND_FAILED;
                                    }
                                }else {
                                    logger.log(Level.SEVERE, "{0}{1}No computers live in this subnet :::{2}",new Object[]{sourceClass, sourceMethod,key});
                                    // In the isSAS setup no server broadcast is made, and the
                                    // subnet's rows are still updated below.
                                    if (!CustomerInfoUtil.isSAS) {
                                        logger.log(Level.INFO, "{0}{1}Broadcasting from server...",new Object[]{sourceClass, sourceMethod});
                                        if (broadcastFromServer(arpDO)) {
                                            int status = MAGIC_PACKET_MULTICAST_SUCCESS;
                                            logger.log(Level.INFO, "{0}{1}Broadcasting success from server...",new Object[]{sourceClass, sourceMethod});
                                        }else {
                                            int status = MAGIC_PACKET_SEND_FAILED;
                                            logger.log(Level.INFO, "{0}{1}Broadcasting failed from server...",new Object[]{sourceClass, sourceMethod});
                                        }
                                    } else {
                                        logger.log(Level.INFO, "{0}{1}Broadcasting cannot be initiated from cloud server since it will not be in the same subnet as agent...",new Object[]{sourceClass, sourceMethod});
                                    }
                                    resIterFlag = false;
                                }
                            }
                            // All rows for this subnet's resources are set to
                            // MAGIC_PACKET_MULTICAST_SUCCESS, whichever path ran. If the task
                            // later ends without waiting, the finally block turns rows still at
                            // this status into WAKE_UP_FAILED.
                            Criteria broadCastFailCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), resIdForWakeUp, QueryConstants.IN);
                            Iterator broadcastIt = statusObj.getRows(tableName, broadCastFailCrit);
                            while (broadcastIt.hasNext()) {
                                Row updRow = (Row) broadcastIt.next();
                                Long currentTime = System.currentTimeMillis();
                                updRow.set("WOL_STATUS", MAGIC_PACKET_MULTICAST_SUCCESS);
                                updRow.set("USED_OR_NOT", Integer.valueOf(0));
                                updRow.set("STATUS_UPDATE_TIME", currentTime);
                                statusObj.updateRow(updRow);
                                Long resourceId = (Long) updRow.get("RESOURCE_ID");
                                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5,currentTime);
                            }
                            pers.update(statusObj);                            
                            // The pause between subnets scales with the number of computers just
                            // sent to: resCount times wol_sleep_sec seconds, or 1 second per
                            // computer by default. For example, 3 computers with wol_sleep_sec "2"
                            // sleep 6000 ms. It is skipped after an office's last subnet and in
                            // the isSAS setup.
                            skipCount++;
                            if (skipCount != mapSize) {
                                String wolSleepSec = SyMUtil.getSyMParameter("wol_sleep_sec");
                                long sleepMilliSec = 1000;
                                if (wolSleepSec != null) {
                                    sleepMilliSec = (Integer.parseInt(wolSleepSec) * 1000);
                                }
                                logger.log(Level.INFO, "{0}Given WOL config sleep sec is => {1}, resource count is => {2}",new Object[]{sourceClass, sleepMilliSec, resCount});
                                if (!CustomerInfoUtil.isSAS) {
                                    Thread.sleep(resCount * sleepMilliSec);
                                }
                            }
                        }
                    }
                    // No branch office grouping could be built, so there is nothing to wait for.
                    // inProgress is cleared so the finally block marks no rows failed.
                    if (remoteResourceMap.isEmpty()) {
                        inProgress = 0;
                        waitForGroupEvent = false;
                        logger.log(Level.SEVERE, "Cannot construct the Resource map for selected resources");
                    }
                    if (inProgress > 0) {
                        logger.log(Level.INFO, "{0}{1}Waiting for Query the NS..... Time : {2}",new Object[]{sourceClass,  sourceMethod, waitingTime});
                            // The action chosen by wake-up type and these custom properties are
                            // what the group event handler gets back when it resumes; waitingTime
                            // is the event's timeout.
                            Integer groupEventAction = wakeUpType.equalsIgnoreCase("WakeUpNow") ? GroupEventNotifierConstants.WOL_STATUS_UPDATE_ONDEMAND : GroupEventNotifierConstants.WOL_STATUS_UPDATE_SCHED;
                            Properties customProp = new Properties();
                            customProp.put("taskID",taskId);
                            customProp.put("resourceIDs", Arrays.toString(resIdList));
                            customProp.put("tableName", tableName);
                            customProp.put("inProgressCount", inProgress);
                            customProp.put("totalCount", totComputers);
                            customProp.put("WakeUpType", wakeUpType);
                            customProp.put("successList", successList);
                            customProp.put("collectionID", collectionId);
                            customProp.put("offsetTime", offSetTime);
                            Object schedulerClassID = settingMap.get("schedulerClassID");
                            if (schedulerClassID != null) {
                                customProp.put("schedulerClassID", schedulerClassID);
                            }
                            GroupEventProperties groupEventProps = new GroupEventProperties();
                            groupEventProps.setCustomProperties(customProp);
                            groupEventProps.setTimeOut(waitingTime);
                            GroupEventNotifier.getInstance().addGroupIdsForNotification(new ArrayList<>(Collections.singletonList(taskId)),groupEventAction, groupEventProps);
                    }
                } else {
                    // Every target was already live, so the task can finish now.
                    logger.log(Level.INFO, "{0}{1}All the computers are already running...",new Object[]{sourceClass, sourceMethod});
                    waitForGroupEvent = false;
                }
            }else {
                logger.log(Level.INFO, "{0}{1}NO computers are available for this time zone offset : => {2}",new Object[]{sourceClass,sourceMethod,offSetTime});
                waitForGroupEvent = false;
            }
                // Saves the status rows once more after the send stage.
                pers.update(statusObj);
        }catch (Exception e) {
            logger.log(Level.SEVERE, "{0}Exception in InitiateWol : {1}",new Object[]{sourceClass, e});
            e.printStackTrace();
            waitForGroupEvent = false;
        }
        finally {
            // Runs only when no group event will take over. The task is marked finished, and if
            // computers were still in progress, every row still at MAGIC_PACKET_MULTICAST_SUCCESS
            // becomes WAKE_UP_FAILED and inProgress drops by one per row.
            if (!waitForGroupEvent) {
                logger.log(Level.INFO, "{0}{1}WakeOnLan process completed TotalComputers : {2} Success : {3} Failure : {4}",new Object[]{sourceClass, sourceMethod, totComputers, successCount, totComputers - successCount});
                ToolsCommonUtil.getInstance().updateTaskToFinished(taskId);
                try {
                    if (inProgress > 0) {
                        Criteria finalCrit = new Criteria(new Column(tableName, "WOL_STATUS"), MAGIC_PACKET_MULTICAST_SUCCESS, QueryConstants.EQUAL);
                        logger.log(Level.INFO, "{0}{1}Updating the failure status....",new Object[]{sourceClass, sourceMethod});
                        Iterator it = statusObj.getRows(tableName, finalCrit);
                        while (it.hasNext()) {
                            Row updRow = (Row) it.next();
                            Long currentTime = System.currentTimeMillis();
                            updRow.set("WOL_STATUS", new Integer(WAKE_UP_FAILED));
                            updRow.set("USED_OR_NOT", new Integer(0));
                            updRow.set("STATUS_UPDATE_TIME", currentTime);
                            statusObj.updateRow(updRow);
                            Long resourceId =  (Long) updRow.get("RESOURCE_ID");
                            ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 5,currentTime);
                            inProgress--;
                        }
                        logger.log(Level.INFO, "{0}{1}failure status updated successfully",new Object[]{sourceClass, sourceMethod});
                        pers.update(statusObj);
                    }
                }catch (Exception e) {
                    logger.log(Level.INFO, "Exception while waiting in finally block : {0}", e);
                }
            }
            // Counters are zeroed on every exit, so the next call on a shared instance starts from
            // zero.
            inProgress = 0;
            successCount = 0;
            failureCount = 0;
            logger.log(Level.INFO, "{0}{1}Status count cleaned successfully",new Object[]{sourceClass, sourceMethod});
            // Schedule follow-up for collection-linked tasks that are not waiting. With an offset,
            // the schedule is reconfigured for computers in later timezones, and it is removed
            // only when none remain; without an offset it is removed at once.
            if (!waitForGroupEvent && collectionId != 0) {
                if (!offSetTime.equals("--")) {
                    logger.log(Level.INFO, "{0}{1} Checking next timezone computers",new Object[]{sourceClass, sourceMethod});
                    WakeOnLanDataUpdator.getInstance();
                    ArrayList nextTimezoneResList = WakeOnLanDataUpdator.getWOLNotScheduledComputers(taskId);
                    if (!nextTimezoneResList.isEmpty() && nextTimezoneResList.size() > 0) {
                        logger.log(Level.INFO, "{0}{1} Following are next timezone computers count => {2}",new Object[]{sourceClass, sourceMethod, nextTimezoneResList});
                        WakeOnLanDataUpdator.getInstance();
                        WakeOnLanDataUpdator.reConfigureScheduleForNextTZ(nextTimezoneResList, collectionId, taskId);
                    }else {
                        SchedulerInfo.getInstance().removeScheduleOnlyForTask(taskId);
                        logger.log(Level.INFO, "{0}{1}WOL task is completed, task id => {2}, so we removed this Schedule of the task",new Object[]{sourceClass, sourceMethod, taskId});
                    }
                }else {
                    SchedulerInfo.getInstance().removeScheduleOnlyForTask(taskId);
                    logger.log(Level.INFO, "{0}{1}WOL task is completed, task id => {2}, so we removed this Schedule  of the task",new Object[]{sourceClass,  sourceMethod, taskId});
                }
            }      
        }
        return waitForGroupEvent;
    }
    
    /**
     * Splits resIdArr into computers whose ResourceLiveStatus STATUS is 1 or 2 and all others,
     * appending to the two caller-supplied lists. An ID with a null status, any other status or no
     * row at all goes to unknownAgents. For example, IDs [1,2,3] with statuses 1, 5 and no row
     * give resourceWithAgents [1] and unknownAgents [2,3]. On a query failure the lists keep only
     * what was added so far.
     */
    public static void categorizeResourceBasedOnLiveStatus(Long[] resIdArr,List<Long> resourceWithAgents, List<Long> unknownAgents) {
        Connection conn = null;
        DataSet resDataSet = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceLiveStatus"));
            sq.addSelectColumn(Column.getColumn("ResourceLiveStatus","RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("ResourceLiveStatus","STATUS"));
            Criteria crit = new Criteria(Column.getColumn("ResourceLiveStatus", "RESOURCE_ID"), resIdArr, QueryConstants.IN);
            sq.setCriteria(crit);
            // Mutable copy. Each ID returned by the query is removed from it, so the leftovers are
            // the IDs without any row.
            List<Long> resIdList = new LinkedList<>(Arrays.asList(resIdArr));
            logger.log(Level.INFO, "Resource ID list length : {0}", resIdList.size());
            conn = RelationalAPI.getInstance().getConnection();
            resDataSet = RelationalAPI.getInstance().executeQuery(sq,conn);
            while (resDataSet.next()) {
                Long resourceId = (Long) resDataSet.getValue("RESOURCE_ID");
                Integer resLiveStatus = (Integer) resDataSet.getValue("STATUS");
                if (resLiveStatus == null || (resLiveStatus.intValue() != 1 && resLiveStatus.intValue() != 2)) {
                    unknownAgents.add(resourceId);
                    resIdList.remove(resourceId);
                } else {
                    resourceWithAgents.add(resourceId);
                    resIdList.remove(resourceId);
                }
            }
            logger.log(Level.INFO, "Resource with Agents : {0}", resourceWithAgents.size());
            logger.log(Level.INFO, "UnKnown Agents : {0}", unknownAgents.size());
            
            for (Long resId : resIdList) {
                unknownAgents.add(resId);
            }
            logger.log(Level.INFO, "UnKnown Agents list : {0}", Arrays.toString(unknownAgents.toArray()));
        } catch (SQLException | QueryConstructionException ex) {
            logger.log(Level.SEVERE, "Exception while categorizing resources based on live status", ex);
        } finally {
            // The result set is closed before the connection, and each is closed only if it was
            // opened.
            try {
                if (resDataSet != null) {
                    resDataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "Exception while closing resDataSet and DB connection", ex);
            }
        }
    }

    /**
     * Builds branch office ID -> (broadcast address -> WolResourceDetails) for computers not in
     * runningResList. WakeOnResource and BranchMemberResourceRel rows are read in step and paired
     * by position, so totalTargetAddressDO must list them in the same resource order, and the walk
     * stops at the shorter of the two. Any exception is logged and the map built so far is
     * returned.
     */
    public HashMap constructResourceMap(DataObject totalTargetAddressDO,Criteria wakeUpTargetCrit,ArrayList runningResList) throws Exception {
        String sourceMethod = "constructResourceMap : ";
        HashMap resourceMap = new HashMap();
        logger.log(Level.FINE, "{0}{1}Constructing Resource map for selected resources..",new Object[]{sourceClass, sourceMethod});
        try {
            Iterator wakeOnResIterator = totalTargetAddressDO.getRows("WakeOnResource");
            Iterator branchOfficeIterator = totalTargetAddressDO.getRows("BranchMemberResourceRel");
            while (wakeOnResIterator.hasNext() && branchOfficeIterator.hasNext()) {
                Row wolrow = (Row) wakeOnResIterator.next();
                Row remOffRow = (Row) branchOfficeIterator.next();
                String resourceId = wolrow.get("RESOURCE_ID").toString();
                if (runningResList != null && runningResList.contains(Long.parseLong(resourceId))) {
                    logger.log(Level.FINE, "Skipping already live resource - {0}",resourceId);
                    continue;
                }
                String[] ipArray = wolrow.get("IP_ADDRESS").toString().split(",");
                String[] macArray = wolrow.get("MAC_ADDRESS").toString().split(",");
                String[] subnetArray = wolrow.get("SUBNET_ADDRESS").toString().split(",");
                String[] bcAddressArray = wolrow.get("BROADCAST_ADDRESS").toString().split(",");
                HashMap bc_map = new HashMap();
                Long remOffId = Long.valueOf(remOffRow.get("BRANCH_OFFICE_ID").toString());
                logger.log(Level.FINE, "{0}{1}Remote Office ID - {2} Resource ID - {3}",new Object[]{sourceClass,sourceMethod,remOffId,resourceId});
                // The first computer of an office starts a new inner map; later ones reuse it, so
                // computers on the same subnet share one entry.
                if(resourceMap.get(remOffId) == null){
                for (int i = 0; i < subnetArray.length && i < macArray.length && i < bcAddressArray.length && i < ipArray.length; i++) {
                    if (bc_map.get(bcAddressArray[i]) == null) {
                        WolResourceDetails wolData = new WolResourceDetails();
                        wolData.setResourceId(resourceId);
                        wolData.setIpAddress(ipArray[i]);
                        wolData.setMacAddress(macArray[i]);
                        wolData.setBcAddress(bcAddressArray[i]);
                        wolData.setSubnetMask(subnetArray[i]);
                        bc_map.put(bcAddressArray[i], wolData);
                    }else {
                        WolResourceDetails wolData = (WolResourceDetails) bc_map.get(bcAddressArray[i]);
                        wolData.setResourceId(resourceId);
                        wolData.setIpAddress(ipArray[i]);
                        wolData.setMacAddress(macArray[i]);
                        wolData.setSubnetMask(subnetArray[i]);
                        wolData.setBcAddress(bcAddressArray[i]);
                        bc_map.remove(bcAddressArray[i]);
                        bc_map.put(bcAddressArray[i], wolData);
                    }
                }
            resourceMap.put(remOffId, bc_map);
            }else {
                // Same merging as above, on the office's existing map, which is then stored again
                // under the same key.
                bc_map = (HashMap) resourceMap.get(remOffId);
                for (int i = 0; i < subnetArray.length && i < macArray.length && i < bcAddressArray.length && i < ipArray.length; i++) {
                    if(bc_map.get(bcAddressArray[i]) == null) {
                        WolResourceDetails wolData = new WolResourceDetails();
                        wolData.setResourceId(resourceId);
                        wolData.setIpAddress(ipArray[i]);
                        wolData.setMacAddress(macArray[i]);
                        wolData.setBcAddress(bcAddressArray[i]);
                        wolData.setSubnetMask(subnetArray[i]);
                        bc_map.put(bcAddressArray[i], wolData);
                    }else {
                        WolResourceDetails wolData = (WolResourceDetails) bc_map.get(bcAddressArray[i]);
                        wolData.setResourceId(resourceId);
                        wolData.setIpAddress(ipArray[i]);
                        wolData.setMacAddress(macArray[i]);
                        wolData.setSubnetMask(subnetArray[i]);
                        wolData.setBcAddress(bcAddressArray[i]);
                        bc_map.remove(bcAddressArray[i]);
                        bc_map.put(bcAddressArray[i], wolData);
                    }
                }
                resourceMap.remove(remOffId);
                resourceMap.put(remOffId, bc_map);
            }
            }
            logger.log(Level.INFO, "{0}{1}Resource Hash successfully constructed for selected resources..",new Object[]{sourceClass, sourceMethod});
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while constructing resource MAP ", e);
        }
        return resourceMap;
    }

    /**
     * Turns one subnet entry into AgentRequestParams rows, all with AGENT_REQUEST_PARAM_ID 1.
     * These rows feed both the XML for agents and broadcastFromServer. MAC, broadcast, port and IP
     * rows are added only when non-null, while SUBNET_MASK is always added.
     */
    public DataObject constructWolARP(WolResourceDetails resourceDo,String port) throws Exception {

        String sourceMethod = "constructWolARP : ";
        DataObject agentParamDO = SyMUtil.getPersistence().constructDataObject();
        logger.log(Level.FINE, "{0}{1}Constructing the ARP for Wol",new Object[]{sourceClass,sourceMethod});
        String macList = resourceDo.getMacAddress();
        String broadcastAddress = resourceDo.getBcAddress();
        String subnetMask = resourceDo.getSubnetMask();
        String ipList = resourceDo.getIpAddress();
        if (macList != null) {
            Row wolMacRow = new Row("AgentRequestParams");
            wolMacRow.set("PARAM_NAME", "MAC_LIST");
            // broadcastFromServer strips exactly these two prefix characters with substring(2)
            // before splitting the MAC list.
            wolMacRow.set("PARAM_VALUE", "::" + macList);
            wolMacRow.set("AGENT_REQUEST_PARAM_ID", new Integer(1));
            agentParamDO.addRow(wolMacRow);
        }
        if (broadcastAddress != null) {
            Row wolBcRow = new Row("AgentRequestParams");
            wolBcRow.set("PARAM_NAME", "BROADCAST_ADDRESS");
            wolBcRow.set("PARAM_VALUE", broadcastAddress);
            wolBcRow.set("AGENT_REQUEST_PARAM_ID", new Integer(1));
            agentParamDO.addRow(wolBcRow);
        }
        if (port != null) {
            Row wolPortRow = new Row("AgentRequestParams");
            wolPortRow.set("PARAM_NAME", "PORT");
            wolPortRow.set("PARAM_VALUE", port);
            wolPortRow.set("AGENT_REQUEST_PARAM_ID", new Integer(1));
            agentParamDO.addRow(wolPortRow);
        }
        if (ipList != null) {
            Row wolIpRow = new Row("AgentRequestParams");
            wolIpRow.set("PARAM_NAME", "IP_LIST");
            wolIpRow.set("PARAM_VALUE", ipList);
            wolIpRow.set("AGENT_REQUEST_PARAM_ID", new Integer(1));
            agentParamDO.addRow(wolIpRow);
        }
        Row wolMaskRow = new Row("AgentRequestParams");
        wolMaskRow.set("PARAM_NAME", "SUBNET_MASK");
        wolMaskRow.set("PARAM_VALUE", subnetMask);
        wolMaskRow.set("AGENT_REQUEST_PARAM_ID", new Integer(1));
        agentParamDO.addRow(wolMaskRow);
        logger.log(Level.INFO, "{0}{1}ARP constructed successfully",new Object[]{sourceClass,sourceMethod});
        return agentParamDO;
    }

    /**
     * Returns the first resource in resIpDo whose broadcast address equals the subnet, that is in
     * the live list, whose operating system type is not 2 and that is not in filterList; otherwise
     * it returns -1. Row order in resIpDo decides which agent is chosen. A null or empty live list
     * gives -1 at once, which sends the caller to the server-broadcast branch.
     */
    public Long getResIdForSubnet(String broadcastAddress,DataObject resIpDo,ArrayList liveResourceList,ArrayList filterList) throws Exception {
        String sourceMethod = "getResIdForSubnet : ";
        logger.log(Level.INFO, "{0}{1}Selecting the live resource for the subnet : {2}",new Object[]{sourceClass, sourceMethod, broadcastAddress});
    	    Criteria Crit = new Criteria(new Column("ResourceIPRel","BROADCAST_ADDRESS"),broadcastAddress,QueryConstants.EQUAL);
    	    Long noResourceId = new Long(-1);
    	    
    	    if(liveResourceList == null || liveResourceList.isEmpty()) {
    	    	return noResourceId;
    	    }
    	    
    	    if(!resIpDo.isEmpty())
    	    {
    	    	Iterator iter = resIpDo.getRows("ResourceIPRel",Crit);
    	    	while (iter.hasNext())
    	    	{
    	    		Row resourceRow = (Row)iter.next();
    	    		Long resourceId = (Long)resourceRow.get("RESOURCE_ID");
    	    		if(liveResourceList.contains(resourceId)){
                                if(CoreDBUtil.getOperatingSystemType(resourceId) != 2) {
                                    if(!filterList.contains(resourceId)){
    	    			return resourceId;
                                    }
    	    		}
    	    	}
    	    }
    	    }
    	    return noResourceId;
    	}

	/**
	 * Sends magic packets from the server using the parameter rows from constructWolARP. The i-th
	 * MAC is sent by UDP to the i-th broadcast address and then to the i-th IP when there is one,
	 * on the PORT row's port or 7 if that row is absent. Returns false when MAC_LIST or
	 * BROADCAST_ADDRESS is missing or on an outer exception. A failure for one MAC is only logged
	 * and the others still go out, so true does not mean every send worked.
	 */
	public boolean broadcastFromServer(DataObject wolResDO)
	{
		String sourceMethod = "broadcastFromServer : ";
		try
		{
		String macAddress = null;
		String macList[] = null;
			String ipList[] = null;
			String bcAddress[] = null;
		int port = 7;
		if(wolResDO != null)
		{
			Iterator it = wolResDO.getRows("AgentRequestParams");
			while(it.hasNext())
			{
				Row resourceRow = (Row)it.next();
				String paramName = resourceRow.get("PARAM_NAME").toString();
				if(paramName.equalsIgnoreCase("MAC_LIST"))
				{
					macAddress = resourceRow.get("PARAM_VALUE").toString();
					macList = macAddress.substring(2).split(",");
				}
					else if (paramName.equalsIgnoreCase("IP_LIST"))
					{
						ipList = resourceRow.get("PARAM_VALUE").toString().split(",");
					}
					else if (paramName.equalsIgnoreCase("PORT"))
					{
						port = Integer.parseInt(resourceRow.get("PARAM_VALUE").toString());
					}
					else if(paramName.equalsIgnoreCase("BROADCAST_ADDRESS"))
					{
						bcAddress = resourceRow.get("PARAM_VALUE").toString().split(",");
					}
				}
				if(macList != null && bcAddress != null)
				{
					// Pairs by index and stops at the shorter list; a MAC without a broadcast
					// address at the same index is not sent.
					for(int k=0;k<macList.length && k< bcAddress.length;k++)
					{
					    try{
                            logger.log(Level.INFO, "{0}{1}Constructing magicpacket for : {2}",new Object[]{sourceClass, sourceMethod,macList[k]});
                            // An invalid MAC throws IllegalArgumentException, which the per-entry
                            // catch handles, so the remaining MACs are still sent.
                            byte[] macBytes = getMacBytes(macList[k]);
                            // Magic packet layout: six 0xFF bytes, then the MAC repeated 16 times,
                            // 6 + 16 × 6 = 102 bytes. The copy loop writes at offsets 6, 12 and so
                            // on up to 96.
                            byte[] bytes = new byte[6 + 16 * macBytes.length];
                            for (int i = 0; i < 6; i++) {
                                bytes[i] = (byte) 0xff;
                            }
                            for (int i = 6; i < bytes.length; i += macBytes.length) {
                                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
                            }
                            logger.log(Level.FINE, "{0}{1}Magic packet successfully constructed...",new Object[]{sourceClass, sourceMethod});
                            logger.log(Level.FINE, "{0}{1}Broadcasting the magicepacket...",new Object[]{sourceClass, sourceMethod});
                            InetSocketAddress address = new InetSocketAddress(bcAddress[k], port);
                            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address);
                            // A fresh socket is used per packet and closed in finally.
                            // setBroadcast is needed to send to a broadcast address, and the 100
                            // ms sleep spaces consecutive sends.
                            DatagramSocket socket = new DatagramSocket();
                            try {
                                socket.setBroadcast(true);
                                socket.send(packet);
                                Thread.sleep(100);
                            } finally {
                                socket.close();
                            }
                            logger.log(Level.INFO, "{0}{1}Magic packet broadcasted successfully...",new Object[]{sourceClass, sourceMethod});
                            if(k < ipList.length){
                                logger.log(Level.FINE, "{0}{1}Unicasting the magicepacket...",new Object[]{sourceClass, sourceMethod});
                                InetSocketAddress unicastaddress = new InetSocketAddress(ipList[k], port);
                                DatagramPacket unicastPacket = new DatagramPacket(bytes, bytes.length, unicastaddress);
                                DatagramSocket unicastSocket = new DatagramSocket();
                                try {
                                    unicastSocket.setBroadcast(true);
                                    unicastSocket.send(unicastPacket);
                                    Thread.sleep(100);
                                } finally {
                                    unicastSocket.close();
                                }
                                logger.log(Level.INFO, "{0}{1}Magic packet Unicasted successfully...",new Object[]{sourceClass, sourceMethod});
                            }
                        }catch(Exception e){
                            logger.log(Level.SEVERE, "{0}{1}Exeption while broadcasting from server : {2}",new Object[]{sourceClass, sourceMethod,e});
                        }
                    }
				}else {
				    logger.log(Level.INFO, "{0}{1}Data not available while broadcast from server ",new Object[]{sourceClass, sourceMethod});
				    return false;
                }
			}
			return true;
	           }catch(Exception e)
	           {
			 logger.log(Level.SEVERE, "{0}{1}Exception in broadcastFromServer : {2}",new Object[]{sourceClass, sourceMethod,e});
			 return false;
	    	}
	   }
        
 /**
  * Parses a MAC written with ':' or '-' separators into six bytes. Anything but exactly six
  * groups, or a non-hex group, throws IllegalArgumentException. For example, "00-1A-2B-3C-4D-5E"
  * gives 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E.
  */
 private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        }catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
 
    /**
     * Returns the IDs of resIdList that appear in liveResourceList, in resIdList order; for
     * example, live [5,9] and targets [9,7,5] give [9,5]. The result is null rather than empty
     * when there is no overlap or the live list is null or empty, so callers test for null.
     */
    public static ArrayList getExistingRunningList(ArrayList liveResourceList, List<Long> resIdList) {
        String sourceMethod = "getLiveResourceList : ";
        logger.log(Level.FINE, "{0}{1}Entered into getLiveResourceList()",new Object[]{sourceClass, sourceMethod});
        ArrayList<Long> runningList = null;
        try {
            if(liveResourceList != null && !liveResourceList.isEmpty()) {
                for(Long resId : resIdList) {
                    if(liveResourceList.contains(resId)) {
                        if(runningList == null){
                            runningList = new ArrayList<>();
                        }
                        runningList.add(resId);
                    }
                }
            }
            logger.log(Level.INFO, "{0}{1}Live resource list for given resource list is constructed successfully",new Object[]{sourceClass, sourceMethod});
        }catch(Exception ex) {
        logger.log(Level.INFO, "{0}{1}Exception while getting Live list from given List::{2}",new Object[]{sourceClass, sourceMethod,ex});
        }
        logger.log(Level.INFO, "{0}{1}Exited from getLiveResourceList()",new Object[]{sourceClass,sourceMethod});
        return runningList;
    }
    
    /**
     * Selects ResourceIPRel rows joined with BranchMemberResourceRel on RESOURCE_ID, for one
     * branch office and the given broadcast addresses. On a query failure an empty
     * WritableDataObject is returned, which makes getResIdForSubnet find no agent.
     */
    public DataObject getResForSubnetFromDB(Long remOffId, String[] broadcastList)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceIPRel"));
        query.addJoin(new Join("ResourceIPRel", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria subnetCrit = new Criteria(new Column("ResourceIPRel","BROADCAST_ADDRESS"),broadcastList,QueryConstants.IN);
        Criteria remOffCrit = new Criteria(new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID"),remOffId,QueryConstants.EQUAL);
        query.setCriteria(subnetCrit.and(remOffCrit));
        Column Col1 = new Column("ResourceIPRel", "*");
        Column Col2 = new Column("BranchMemberResourceRel", "*");
        ArrayList selColList = new ArrayList();
        selColList.add(Col1);
        selColList.add(Col2);
        query.addSelectColumns(selColList);
        DataObject resourceIpDO = new WritableDataObject();
        try {
        Persistence persist = (Persistence) SyMUtil.getPersistence();
        resourceIpDO = persist.get(query);
        logger.log(Level.INFO, "Resources for given subnet and Branch office is retrieved successfully");
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating resource DO for given subnet and branch office",ex);
        }
        return resourceIpDO;
    }
    
	/**
	 * Reads the per-id flag from the userWOLHash cache and returns false when the cache map or the
	 * entry is absent. The stored value is parsed through its text, so a Boolean or a "true"
	 * string both work.
	 */
	public boolean getWolFlag(Long userId)
	{
		HashMap userHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("userWOLHash",2);
		if(userHash != null && userHash.get(userId) != null)
			return Boolean.valueOf(userHash.get(userId).toString());
		else
			return false;
	}

	/**
	 * Read-modify-write of the whole userWOLHash map: it is created when absent, the entry is set,
	 * and the map is put back into the cache.
	 */
	public void updateWolFlag(Long loginID,boolean flag)
	{
	    HashMap userHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("userWOLHash",2);
	    if(userHash == null)
		userHash = new HashMap();
	    userHash.put(loginID,flag);
	    ApiFactoryProvider.getCacheAccessAPI().putCache("userWOLHash",userHash,2);
	}
	
       /**
        * Adds resId only if it is absent, so repeated calls for one computer keep one entry.
        */
       public static void increaseSuccessCount(ArrayList successList,Long resId)
	{
	      if(!successList.contains(resId))
	      {
		successList.add(resId);
	      }
	}
	
	/**
	 * Returns COLLECTION_ID and TASK_ID as strings from the first CollnToWOLTaskRel row for the
	 * task. The Properties stays empty when there is no row or the lookup fails, and initiateWOL
	 * treats that as a task with no collection link.
	 */
	public  Properties getCollnToWOLTaskRelValues(long taskId) {
		Properties prop = new Properties();
		try{
			Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel", "TASK_ID"),Long.valueOf(taskId),QueryConstants.EQUAL);
			DataObject wolDobj = SyMUtil.getPersistence().get("CollnToWOLTaskRel",crit);
			if(!wolDobj.isEmpty())
			{
				Row wolRow = wolDobj.getFirstRow("CollnToWOLTaskRel");
				long collectionId = (Long)wolRow.get("COLLECTION_ID");
				prop.put("COLLECTION_ID", String.valueOf(collectionId));
				prop.put("TASK_ID", String.valueOf(taskId));
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"getCollnToWOLTaskRelValues method throws exception : {0}",ex);
		}
		return prop;
	}
	
	/**
	 * Builds the wake-up-now progress counts for the requesting user; non-admin users see only
	 * rows of resources mapped to their login through UserResourceMapping. Rows in status 5, 2, 8
	 * or 9 count as in progress, and those whose STATUS_UPDATE_TIME is at least TIME_INTERVAL
	 * minutes old are switched to WAKE_UP_FAILED and saved. Returns an empty map when nothing is
	 * left in progress or on any exception.
	 */
	public HashMap checkWakeUpNowisInProgress(HttpServletRequest request)
	{
		HashMap wolCountHash = new HashMap();
		int newInProgressCount = 0;
		try{
			Long loginID = SYMClientUtil.getLoginId(request);
			SelectQuery query = new SelectQueryImpl(new Table("WakeOnNowResource"));
			query.addSelectColumn(new Column("WakeOnNowResource","*"));
			if(loginID != null && !SYMClientUtil.isUserInAdminRole(request))
			{
				Join join2 = new Join("WakeOnNowResource","UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
				query.addJoin(join2);
				query.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),loginID,QueryConstants.EQUAL));
			}
			DataObject dobj = SyMUtil.getPersistence().get(query);
			Criteria inProgressResCrit = new Criteria(Column.getColumn("WakeOnNowResource", "WOL_STATUS"),new Integer[]{5,2,8,9},QueryConstants.IN);
			int inProgressCount = DBUtil.getDOSize(dobj,"WakeOnNowResource",inProgressResCrit);
			if(inProgressCount > 0)
			{
				// The settings come from the user's WakeUpNowSettings row, and TIME_INTERVAL is in
				// minutes, so 5 becomes 60 × 5 × 1000 = 300000 ms. Without that row the interval
				// is null, and the method drops into the catch and returns an empty map.
				HashMap wakeupNowSetHash = getWakeUPNowSettingsHash(loginID);
				Integer wakeUpTime = (Integer)wakeupNowSetHash.get("TIME_INTERVAL");
				Long wakeUpTimeIntervalMillis = (long)60 * (wakeUpTime) * (1000);
				Iterator rowIterator = dobj.getRows("WakeOnNowResource", inProgressResCrit);
				while(rowIterator.hasNext())
				{
					Row row = (Row)rowIterator.next();
					Long lastUpdateTime = (Long)row.get("STATUS_UPDATE_TIME");
					Long resourceID = (Long)row.get("RESOURCE_ID");
					Long currentTime = System.currentTimeMillis();
					// A row updated at time T with a 300000 ms interval times out once now reaches
					// T + 300000.
					if(currentTime >= (lastUpdateTime + wakeUpTimeIntervalMillis))
					{
						newInProgressCount++;
						row.set("WOL_STATUS", WAKE_UP_FAILED);
						dobj.updateRow(row);
						ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID,5,currentTime);
						logger.log(Level.INFO,"Updating Status for more than Waiting Time - {0}",resourceID);
					}
				}
				SyMUtil.getPersistence().update(dobj);
			}
			// Counts are returned only while some rows remain in progress. For example, 4 in
			// progress with 1 timed out gives INPROGRESS_COUNT 3, while 4 with 4 timed out returns
			// an empty map.
			if(newInProgressCount < inProgressCount)
			{
				Criteria successCrit = new Criteria(Column.getColumn("WakeOnNowResource", "WOL_STATUS"),new Integer[]{7,4},QueryConstants.IN);
				int sucessCount = DBUtil.getDOSize(dobj,"WakeOnNowResource",successCrit);
				Criteria failCrit = new Criteria(Column.getColumn("WakeOnNowResource", "WOL_STATUS"),new Integer[]{3,6,10},QueryConstants.IN);
				int failCount = DBUtil.getDOSize(dobj,"WakeOnNowResource",failCrit);
				int totalCount = DBUtil.getDOSize(dobj,"WakeOnNowResource");
				wolCountHash.put("SUCCESS_COUNT",sucessCount);
				wolCountHash.put("FAILED_COUNT",failCount);
				wolCountHash.put("TOTAL_COUNT",totalCount);
				wolCountHash.put("INPROGRESS_COUNT",inProgressCount - newInProgressCount);
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"checkWakeUpNowisInProgress method throws exception : {0}",ex);
		}
		return wolCountHash;
	}

	/**
	 * Returns the resource's WOL_STATUS as text with its remark, plus a kbURL entry for
	 * WAKE_UP_FAILED and MAGIC_PACKET_SEND_FAILED. The map is empty when the resource has no
	 * WakeOnNowResource row or the lookup fails.
	 */
	public HashMap getWakeUpNowStatusForResourceId(Long resourceId) {

		String sourceMethod = "ToolsCommonUtil::checkWakeUpNowStatusForResourceId - ";
		HashMap wolStatusHash = new HashMap();
		try {

			Criteria criteria = new Criteria(Column.getColumn("WakeOnNowResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			DataObject dObj = SyMUtil.getPersistence().get("WakeOnNowResource", criteria);
			Row wolRow = dObj.getRow("WakeOnNowResource");

			if (wolRow != null) {
				int wolStatus = (Integer) wolRow.get("WOL_STATUS");
				String wolRemarks = getWolRemarksForStatus(wolStatus);
				wolStatusHash.put("wolStatus", String.valueOf(wolStatus));
				wolStatusHash.put("wolRemarks", wolRemarks);
				
				if (wolStatus == WAKE_UP_FAILED || wolStatus == MAGIC_PACKET_SEND_FAILED) {
					wolStatusHash.put("kbURL","http://www.vendor.example/kb/wake-on-lan-failed.html");
				}
			}

			logger.log(Level.FINE, "{0}Wake-on-LAN remarks for resource ID: {1} -> {2}", new Object[] {sourceMethod,resourceId,wolStatusHash});
		} catch (Exception ex) {
			logger.log(Level.INFO, sourceMethod + "Exception while checking wake-up-now status: ", ex);
		}
		return wolStatusHash;
	}

	/**
	 * Maps a WOL_STATUS code to its localized remark. Codes 6 and 10 share one message, and 1 or
	 * any unlisted code gives "--".
	 */
	public String getWolRemarksForStatus(int wolStatus) throws Exception {

		String wolRemarks = null;
		
		switch (wolStatus) {
		case 1:		wolRemarks = "--";
												break;
		case 2:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.processUnicast");
												break;
		case 3:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.ipNotValid");
												break;
		case 4:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.sysAlreadyrun");
												break;
		case 5:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.unicastReqsend");
												break;
		case 6:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootUpFailed");
												break;
		case 7:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootSucess");
												break;
		case 8:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.processwakebymulti");
												break;
		case 9:
												wolRemarks = I18N.getMsg("dc.wol.wolTrans.multicastreq");
												break;
		case 10:		wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootUpFailed");
												break;
		default:
			wolRemarks = "--";
		}
		return wolRemarks;
	}

	/**
	 * Returns TIME_INTERVAL and PORT from the first WakeUpNowSettings row of the login. The map is
	 * empty when the login has no row or the lookup fails.
	 */
	public HashMap getWakeUPNowSettingsHash(Long loginID) {
		HashMap wakeUpSettingHash = new HashMap();
		try {
			Criteria loginCrit = new Criteria(Column.getColumn("WakeUpNowSettings", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("WakeUpNowSettings", loginCrit);
			if(!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("WakeUpNowSettings");
				Integer timeInterval = (Integer) row.get("TIME_INTERVAL");
				Integer portNumber = (Integer) row.get("PORT");
				wakeUpSettingHash.put("TIME_INTERVAL", timeInterval);
				wakeUpSettingHash.put("PORT", portNumber);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"getWakeUPNowSettingsHash method throws exception : {0}", ex);
		}
		return wakeUpSettingHash;
	}
}
