/*
 * Runs as a scheduler task that reacts to wake-on-LAN changes, branching on the Integer
 * "operationType" in the properties it is given. For type 8000, a deployment template update, it
 * compares the template's old WOL flag with enableWOL. When WOL is on, it moves existing WOL tasks
 * to the next time zone and schedules WOL config tasks for the template's collections. When WOL is
 * now off, it removes their schedules and the CollnToWOLTaskRel rows. For type 301 it schedules a
 * WOL config task for one collection, and any Exception is printed and swallowed.
 */
package com.adventnet.sym.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.tools.WolTaskExecutor;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no state besides the logger, so each run depends only on the properties passed to
 * executeTask.
 */
public class AsynWOLTask implements SchedulerExecutionInterface {

    /**
     * Looked up by a fixed name rather than the class name, so these messages go to the same
     * logger as other code using that name.
     */
    private Logger logger = Logger.getLogger("WakeonLanLogger");
    
    public AsynWOLTask() {
    }
    
    /**
     * Values are cast to Integer or Long as they are read, so a value of another type throws
     * ClassCastException; the catch below prints it and the run ends with only the final log line.
     */
    public void executeTask(Properties templateProps) {
        try {
            // A missing operationType makes the whole run a no-op apart from the finishing log
            // line.
            if (templateProps.get("operationType") != null) {
                int operationType = ((Integer)templateProps.get("operationType")).intValue();
                if (operationType == 8000) {
                    logger.log(Level.INFO,"**********************Executing AsynWOLTask ************************** Operation type : Deployment POlicy update ");
                   // Without templateId nothing happens for type 8000. oldWolCheck and enableWOL
                   // are unboxed in the comparisons below, so a missing one throws a
                   // NullPointerException that the outer catch swallows.
                   if(templateProps.get("templateId") != null) {
                        Integer oldWolCheck = ((Integer)templateProps.get("oldWolCheck"));
                        Integer newOldCheck = ((Integer)templateProps.get("newWolCheck"));
                        Long templateId = (Long)templateProps.get("templateId");
                        Integer enableWOL =  ((Integer) templateProps.get("enableWOL"));
                        DeploymentTemplateHandler.getInstance();
                        // Each element is a Properties holding TASK_ID and COLLECTION_ID as
                        // strings, parsed with Long.parseLong below; a non-numeric value throws
                        // NumberFormatException and stops the rest of the run.
                        ArrayList wolDetails = DeploymentTemplateHandler.getWOLConfigDetails(templateId);
                        int listSize = wolDetails.size();
                        if(enableWOL == 1){       //new wol check    
                            // Tasks are moved only when WOL was already on before and the template
                            // has WOL tasks. For each task, the list from
                            // getWOLNotScheduledComputers is passed with its collection and task
                            // ids to reConfigureScheduleForNextTZ.
                            if(listSize != 0 && oldWolCheck == 1) { //old WOL check
                                for(int i = 0; i < listSize; i++)  {
                                    Properties taskDetails = (Properties)wolDetails.get(i);
                                    long taskId = Long.parseLong((String)taskDetails.get("TASK_ID"));
                                    long collectionId = Long.parseLong((String)taskDetails.get("COLLECTION_ID"));
                                    WakeOnLanDataUpdator.getInstance();
                                    ArrayList nextTimezoneResList = WakeOnLanDataUpdator.getWOLNotScheduledComputers(taskId);
                                    WakeOnLanDataUpdator.getInstance();  
                                    WakeOnLanDataUpdator.reConfigureScheduleForNextTZ(nextTimezoneResList,collectionId,taskId);
                                    logger.log(Level.INFO,"updateWOLConfigDetaiks method : WOl task  time updated,  task Id :" + taskId + ", Collection ID :" + collectionId);
                                }
                            }
                           // Finds each collection of this template that has a TaskToCollection
                           // row and whose status is neither 75 nor 5. It removes that
                           // collection's scheduled task if one exists, then schedules a fresh WOL
                           // config task under the resolved user name and the collection's own
                           // customer.
                           if(oldWolCheck == 1)
                            {  
                                SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                                query.addJoin(new Join("TaskToCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                                query.addJoin(new Join("Collection","CollnToDeployTemplate",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                                query.addJoin(new Join("Collection","CollectionStatus",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                                Criteria criteria = new Criteria(Column.getColumn("CollectionStatus","STATUS"), new Integer[] {Integer.valueOf(75), Integer.valueOf(5)}, QueryConstants.NOT_IN);
                                criteria = criteria.and(new Criteria(Column.getColumn("CollnToDeployTemplate","TEMPLATE_ID"),templateId,QueryConstants.EQUAL));
                                query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
                                query.setCriteria(criteria);
                                // Rows are read from the Collection table of the result, and each
                                // carries only the selected COLLECTION_ID.
                                DataObject dataObject = SyMUtil.getPersistence().get(query);
                                if (!dataObject.isEmpty()) {
                                    Iterator itr = dataObject.getRows("Collection");
                                    while (itr.hasNext()) {
                                        Row r = (Row) itr.next();
                                        Long collectionId = (Long) r.get("COLLECTION_ID");
                                        Long scheduleWOLTaskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId); 
                                        // A null id means no schedule exists for this collection,
                                        // so only the new task is created below.
                                        if(scheduleWOLTaskId != null)
                                        {
                                            SchedulerInfo.getInstance().removeScheduleForTask(scheduleWOLTaskId);
                                        }
                                        // Stays 0 unless the auth API or the signed-in login gives a user.
                                        long userId=0;
                                        if(null !=ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()){
                                            userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                                        }else{
                                            // Example: if the auth API gives null and
                                            // getUserIdForLoginId also returns null,
                                            // requireNonNullElse yields 0L and the user name is
                                            // looked up for id 0.
                                            userId = Objects.requireNonNullElse(DCCoreUserHandler.getUserIdForLoginId(DCCoreUserHandler.getLoginId()), 0L);
                                        }
                                        String userName = SYMClientUtil.getUserNameforUserID(userId);
                                        // The customer is resolved per collection here. The
                                        // oldWolCheck == 0 branch instead passes the customerID
                                        // taken from the properties to its first loop.
                                        Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
                                        com.adventnet.sym.server.tools.WolTaskExecutor.scheduleWOLConfigTask(collectionId, customerId, userName);
                                    }
                                }
                            } 
                            // WOL was off before and is on now. First, collections of the template
                            // whose ConfigData has CONFIG_ID 151, 124 or 153 and whose status is 2
                            // each get a WOL config task owned by the collection's user. Then the
                            // same task-collection query as in the branch above schedules tasks
                            // again, here without removing existing schedules first.
                            if(oldWolCheck == 0)                       //new WOL check - no wol manually added
                            {  
                                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToDeployTemplate"));
                                Join Join2 = new Join("CollnToDeployTemplate", "CfgDataToCollection", new String[] { "COLLECTION_ID" },new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
                                Join Join3 =  new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN);
                                Join Join4 =  new Join("CollnToDeployTemplate", "CollectionStatus", new String[] {"COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
                                // LEFT_JOIN keeps collections that have no CollnToWOLTaskRel row;
                                // no criterion below refers to that table.
                                Join Join5 =  new Join("CollnToDeployTemplate", "CollnToWOLTaskRel", new String[] {"COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN); 
                                selectQuery.addJoin(Join2);
                                selectQuery.addJoin(Join3);
                                selectQuery.addJoin(Join4);
                                selectQuery.addJoin(Join5);
                                Criteria crit = new Criteria(Column.getColumn("CollnToDeployTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
                                Criteria configTypeCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),new Integer[] {151, 124, 153},QueryConstants.IN);
                                Criteria configStatusCri = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
                                selectQuery.addSelectColumn(new Column("CollnToDeployTemplate", "*"));
                                selectQuery.setCriteria(crit.and(configTypeCri).and(configStatusCri));
                                Persistence persistence = SyMUtil.getPersistence();
                                DataObject collectionDO = persistence.get(selectQuery);
                                // Ids are stored as strings and checked with contains, so a
                                // collection joined to several matching config rows is scheduled
                                // once. For example, rows for collection 7 with CONFIG_ID 151 and
                                // 124 leave a single "7" entry.
                                ArrayList collectionList = new ArrayList();
                                if (!collectionDO.isEmpty()) {
                                   Iterator iterator = collectionDO.getRows("CollnToDeployTemplate");
                                   while (iterator.hasNext()) {
                                   Row row = (Row)iterator.next();
                                   long collectionId = ((Long) row.get("COLLECTION_ID")).longValue();
                                   if(!collectionList.contains(String.valueOf(collectionId))){
                                    collectionList.add(String.valueOf(collectionId));
                                   }
                                 }
                               }
                                // Read once and used for every collection in this loop; a missing
                                // key leaves it null, and null is passed to the scheduler call.
                                Long customerID = (Long)templateProps.get("customerID");
                                int size = collectionList.size();
                                for(int i=0;i<size;i++)
                                {
                                    long collectionId = Long.parseLong((String)collectionList.get(i));
                                    // The owner comes from the collection itself, not from the
                                    // signed-in user used in the loop that follows.
                                    Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
                                    String userName = SYMClientUtil.getUserNameforUserID(userId);
                                    com.adventnet.sym.server.tools.WolTaskExecutor.scheduleWOLConfigTask(collectionId, customerID, userName);
                                } 
                                SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                                query.addJoin(new Join("TaskToCollection", "Collection", new String[] { "COLLECTION_ID" },new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                                query.addJoin(new Join("Collection", "CollnToDeployTemplate", new String[] { "COLLECTION_ID" },new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                                query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                                Criteria criteria = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new Integer[] {Integer.valueOf(75), Integer.valueOf(5)},QueryConstants.NOT_IN);
                                criteria = criteria.and(new Criteria(Column.getColumn("CollnToDeployTemplate", "TEMPLATE_ID"),templateId,QueryConstants.EQUAL));
                                query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
                                query.setCriteria(criteria);
                                DataObject dataObject = SyMUtil.getPersistence().get(query);
                                if (!dataObject.isEmpty()) {
                                   Iterator itr = dataObject.getRows("Collection");
                                   while (itr.hasNext()) {
                                   Row r = (Row)itr.next();
                                   Long collectionId = (Long)r.get("COLLECTION_ID");
                                   // Same user resolution as the earlier loop: the auth API's user
                                   // id first, then the login's user id, else 0.
                                   long userId=0;
                                     if(null !=ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()){
                                        userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                                     }else{
                                       userId = Objects.requireNonNullElse(DCCoreUserHandler.getUserIdForLoginId(DCCoreUserHandler.getLoginId()), 0L);
                                     }
                                     String userName = SYMClientUtil.getUserNameforUserID(userId);
                                     Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
                                     com.adventnet.sym.server.tools.WolTaskExecutor.scheduleWOLConfigTask(collectionId, customerId, userName);
                                  }
                                }
                            }                            
                        }else{                 //old wol checked , disabled now
                            // WOL is now disabled, and only a template that previously had WOL is
                            // acted on. Each listed WOL task is unscheduled and its collection's
                            // CollnToWOLTaskRel rows are deleted. Then every collection of the
                            // template with a TaskToCollection row loses both its WOL task
                            // schedule and its configuration schedule task.
                            if(oldWolCheck == 1){
                                for(int i = 0; i < listSize; i++)  {
                                    Properties taskDetails = (Properties)wolDetails.get(i);
                                    long taskId= Long.parseLong((String)taskDetails.get("TASK_ID"));
                                    long collectionId=Long.parseLong((String)taskDetails.get("COLLECTION_ID"));
                                    SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                                    Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                                    // Deletes every CollnToWOLTaskRel row whose COLLECTION_ID
                                    // matches, so a later WOL config step would have to create the
                                    // relation again.
                                    DataAccess.delete(crit);
                                    logger.log(Level.INFO,"updateWOLConfigDetaiks method : WOl task suspended, task Id :" + taskId + ", Collection ID :" + collectionId);
                                }
                                SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                                query.addJoin(new Join("TaskToCollection","CollnToDeployTemplate",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                                // Unlike the enable branch, no status filter is applied here, so
                                // collections of every status are unscheduled.
                                query.setCriteria(new Criteria(Column.getColumn("CollnToDeployTemplate","TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                                query.addSelectColumn(Column.getColumn("TaskToCollection","*"));
                                DataObject dataObject = SyMUtil.getPersistence().get(query);
                                if (!dataObject.isEmpty()) {
                                    Iterator itr = dataObject.getRows("TaskToCollection");
                                    while (itr.hasNext()) {
                                        Row r = (Row) itr.next();
                                        Long collectionId = (Long) r.get("COLLECTION_ID");
                                        // The WOL task schedule is removed only if gettaskID finds
                                        // an id. The configuration schedule task found below is
                                        // removed in any case.
                                        if(com.adventnet.sym.server.tools.WolTaskExecutor.gettaskID(collectionId) != null) 
                                        {
                                            Long taskId = com.adventnet.sym.server.tools.WolTaskExecutor.gettaskID(collectionId); 
                                            SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                                        }
                                        Long scheduleTaskId = new ConfigurationUtil().getScheduleTaskIdFromCollectionId(collectionId); 
                                        SchedulerInfo.getInstance().removeScheduleForTask(scheduleTaskId); 
                                    }
                                }
                           }
                       }
                    }
                } else if (operationType == 301) {
                        logger.log(Level.INFO,"**********************Executing AsynWOLTask ************************** Operation type : CONFIG_RES_WOL_INTEG");
                        // Type 301 schedules a WOL config task for a single collection, owned by
                        // the user tied to that collection; with no such user it only logs and
                        // schedules nothing.
                        Long collectionId = (Long)templateProps.get("collectionId");
                        Long customerID = (Long)templateProps.get("customerID");
                        Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
                    if (userId != null) {
                        String userName = SYMClientUtil.getUserNameforUserID(userId);
                       com.adventnet.sym.server.tools.WolTaskExecutor.scheduleWOLConfigTask(collectionId, customerID, userName);
                    } else {
                        logger.log(Level.INFO,"updateWOLConfigDetaiks method : WOl task not configured, because User Id is null for the collectionId, collectionId => "+collectionId);
                    }
                }
            }
        } catch (Exception e) {
            // The trace goes to standard error rather than the WOL logger, and nothing is
            // rethrown, so the scheduler sees a normal return.
            e.printStackTrace();
        }
	// Placed after the try/catch, so it is logged whether the work finished, was skipped or threw
	// an Exception.
	logger.log(Level.INFO,"**********************Finished Executing AsynWOLTask **************************");
    }
}
