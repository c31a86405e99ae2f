/*
 * Runs the scheduled inventory scan for one technician and customer, then schedules a one-time
 * summary task to follow it. executeTask reads the customer and user from the schedule's task
 * details and decides whether the technician manages all computers. It then picks the computer
 * list and opens an audit entry. Admins publish the audit ID as metadata, while other technicians
 * get one inventory configuration per platform. A summary schedule is then created with a delay
 * that grows with the computer count. Its task ID, the audit ID and the scan time are stored as
 * inventory parameters. Exceptions are logged, not rethrown.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvScanTaskScheduler implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger("InventoryLog");
        /**
         * This second logger receives only the closing line of a successful run.
         */
        private Logger log = Logger.getLogger("InvSummaryLog");
	private String sourceClass = "InvScanTaskScheduler";

	@Override
	public void executeTask(Properties taskProps) {
		final String sourceMethod = "executeTask";
		SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory Scan Scheduled Task Starts********************");
		DeviceMgmtTaskUtil taskUtil=null;
		// InvLastScanTime is stored in seconds, while scanTime stays in milliseconds for the
		// LAST_SCHEDULED_SCAN_TIME parameters.
		Long startTime = new Long( System.currentTimeMillis() / 1000); //in seconds
                Long scanTime = new Long( System.currentTimeMillis());
		SyMLogger.info(logger, sourceClass, sourceMethod, "executeTask() invoked at "+startTime);
		try{
                    // schedulerClassID must be a numeric String; a missing or bad value throws and
                    // ends the run in the catch below.
                    Long schedulerClassID =  Long.valueOf((String)taskProps.get("schedulerClassID")).longValue();
                    Long customerID = null;
                    Long technicianID = null;
                    Long userID = null;
                    taskUtil=DeviceMgmtTaskUtil.getInstance();
                    DataObject taskDetailsDO=taskUtil.getSchTaskDetailsDO(schedulerClassID);
                    // customerID stays null when the task details have no TaskToCustomerRel row.
                    if(taskDetailsDO.containsTable("TaskToCustomerRel")){
                       Row taskToCustRelRow = taskDetailsDO.getRow("TaskToCustomerRel");
                       if(taskToCustRelRow!=null){
                            customerID = (Long)taskToCustRelRow.get("CUSTOMER_ID");
                       }
                    }
                    // The schedule stores a user ID, but the rest of the method needs the login
                    // ID, so it is converted here.
                    if(taskDetailsDO.containsTable("TaskToUserRel")){
                       Row row = taskDetailsDO.getRow("TaskToUserRel");
                       if(row!=null){
                            userID = (Long)row.get("USER_ID");
                            technicianID = DMUserHandler.getLoginIdForUserId(userID);
                       }
                    }

                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
                    boolean isIntegratedSDPAE = SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode();
                    
                    if(isAdmin){
                        String mdParamName = "InvLastScanTime";
                        String mdParamValue = startTime.toString();
                        DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue, customerID);
		    }
                    //checking non admin role users
                    List lisSoMComps = null;
                    ArrayList resourceIDList = new ArrayList();
                    // Non-admins are limited to computers mapped to their login in
                    // UserResourceMapping.
                    if(!isAdmin) {
                        Criteria technicianCriteria = new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), technicianID, QueryConstants.EQUAL);
                        DataObject dataObject = SyMUtil.getPersistence().get("UserResourceMapping", technicianCriteria);
                        if(!dataObject.isEmpty()) {
                            for(Iterator iterator=dataObject.getRows("UserResourceMapping");iterator.hasNext();){
                                resourceIDList.add(((Row) iterator.next()).get("RESOURCE_ID"));
                            }
                        }
                    }
                    // A non-admin with mappings uses exactly those IDs. An integrated-mode admin
                    // gets the list from SolutionUtil. Everyone else, including a non-admin with
                    // no mappings, goes through SoMUtil by technician.
                    if(!resourceIDList.isEmpty()){
                        lisSoMComps = SoMUtil.getInstance().getManagedComputerResourceIDs(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),  resourceIDList.toArray(), QueryConstants.IN));
                    }else if(isIntegratedSDPAE && isAdmin){
                    	lisSoMComps = SolutionUtil.getInstance().getDCSDPManagedComputers(technicianID,customerID); 
                    }else{
			lisSoMComps = SoMUtil.getInstance().getManagedComputerResourceIDsByTech(technicianID,customerID);
                    }			

		    SyMLogger.info(logger, sourceClass, sourceMethod, "Going to process "+lisSoMComps.size()+" computers for the technician "+DMUserHandler.getDCUser(technicianID)+" for the customer "+CustomerInfoUtil.getInstance().getCustomerName(customerID));
		    SyMLogger.debug(logger, sourceClass, sourceMethod, "Computers list : "+lisSoMComps);
                    Long auditID = InvAuditPopulator.populateInvAuditEntry(lisSoMComps, 2);
                    
                    Long collectionID = null;
                    // Non-admin scans are delivered as inventory configurations built from the
                    // task's properties plus customer, technician and audit IDs.
                    if(!isAdmin){
			Row taskDetailsRow= (Row)taskDetailsDO.getRow("TaskDetails");
			Long taskID = (Long)taskDetailsRow.get("TASK_ID");
			Properties prop =  taskUtil.getTaskProperties(taskID);
			prop.put("customerID",customerID);
			prop.put("technicianID",technicianID);
			prop.put("auditID",auditID);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "prop for technician scan task : "+prop);
			int platform = 1;
			// The loop runs for platforms 1, 2 and 3. Where a new collection is created, the older
			// one for that platform and technician is deleted.
			do{
				String Platform_id = Integer.toString(platform);
				if (InvUtil.isConfigNeeded(platform,technicianID,customerID)){
					collectionID=InventoryConfigurationUtil.getInstance().addInventoryScanAsConfiguration(prop,Platform_id);
					if(collectionID!=null){
						InvUtil.deleteOldCollection(platform,technicianID,collectionID);
                                        }
			        }
                        } while(++platform<=3);
                    }else{
				// For admins the audit ID is written as the AuditID metadata parameter and the
				// INVENTORY metadata is regenerated.
				DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("AuditID",auditID.toString(), customerID);
				DCMetaDataUtil.getInstance().generateMetaData(new String[]{"AuditID"}, "INVENTORY");
		    }
 
                    String operationTypeStr= String.valueOf(98);
                    String workflowName = "InvSummaryGenerationTask";
                    String workEngineId = "DesktopCentral";
                    int computersCount = 0;
                    if(lisSoMComps != null){
                        computersCount = lisSoMComps.size();
                    }
                    // The summary is timed after the expected population time. For example, 100
                    // computers at the default 6 gives a run about 101 minutes from now.
                    Hashtable dateAndTimeHash = getDateAndTime(computersCount);
                    String time = (String)dateAndTimeHash.get("TIME");
                    String date = (String)dateAndTimeHash.get("DATE");
                    String scheduleName = InvUtil.getScheduleNameForInvTechnician(Integer.valueOf(operationTypeStr),customerID,technicianID);
                    HashMap schedulerProps = new HashMap();
                    schedulerProps.put("workEngineId",workEngineId);
                    schedulerProps.put("operationType", operationTypeStr);
                    schedulerProps.put("workflowName", workflowName);
                    schedulerProps.put("schedulerName",scheduleName);
                    schedulerProps.put("taskName","inv_schedule_summary");
                    schedulerProps.put("className","com.adventnet.sym.server.inventory.InvSummaryGenerationTask");
                    schedulerProps.put("description","Inventory Summary Generation");
                    schedulerProps.put("customerID", customerID);
                    schedulerProps.put("schType","Once");
                    schedulerProps.put("time", time);
                    schedulerProps.put("date", date);
                    schedulerProps.put("userID",userID);



                    // Any existing schedule with the same name is removed first, so only one
                    // summary schedule per name stays pending.
                    if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(scheduleName)) {
                        ApiFactoryProvider.getSchedulerAPI().removeScheduler(scheduleName);
                    }
                    Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);

                    SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully added InvSummaryGenerationTask at time "+time+" on date "+date+" with operationType "+operationTypeStr+" and task_id "+taskId+" , customerID "+customerID);
                    boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                    // Non-admin results go to technician parameters. Admin results go to
                    // customer-suffixed global parameters and are then copied to admins.
                    if(!isAdmin){
                        InvDBUtil.updateInvTechnicianParameter(technicianID, "SCHEDULED_TASK_ID", taskId.toString());
                        InvDBUtil.updateInvTechnicianParameter(technicianID, "SCHEDULED_AUDIT_ID", auditID.toString());
                        InvDBUtil.updateInvTechnicianParameter(technicianID,  "LAST_SCHEDULED_SCAN_TIME_"+customerID, scanTime.toString());
                    }else{
                        InvDBUtil.updateInvParameter("SCHEDULED_TASK_ID_"+customerID, taskId.toString());
                        InvDBUtil.updateInvParameter("SCHEDULED_AUDIT_ID_"+customerID, auditID.toString());
                        InvDBUtil.updateInvParameter("LAST_SCHEDULED_SCAN_TIME_"+customerID, scanTime.toString());
                        // In MSP mode only the customer's admins get the copies; otherwise all
                        // admins do.
                        if(isMSP){
                            InvDBUtil.copyParamsToCustomerAdmins("SCHEDULED_TASK_ID_"+customerID, taskId.toString(),customerID);
                            InvDBUtil.copyParamsToCustomerAdmins("SCHEDULED_AUDIT_ID_"+customerID, auditID.toString(),customerID);
                            InvDBUtil.copyParamsToCustomerAdmins("LAST_SCHEDULED_SCAN_TIME_"+customerID, scanTime.toString(),customerID);
                        }else{
                            InvDBUtil.copyParamsToAllAdmins("SCHEDULED_TASK_ID_"+customerID, taskId.toString());
                            InvDBUtil.copyParamsToAllAdmins("SCHEDULED_AUDIT_ID_"+customerID, auditID.toString());
                            InvDBUtil.copyParamsToAllAdmins("LAST_SCHEDULED_SCAN_TIME_"+customerID, scanTime.toString());
                        }
                    }            
                    configureFeatureParam("INV_ALLOW_SCHEDULE_USER");
                    SyMLogger.info(logger, sourceClass, sourceMethod,"********************Inventory Scan Scheduled Task Ends********************");
                    SyMLogger.info(log, sourceClass, sourceMethod,"Inventory Scan Task Scheduled.");
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod,"Caught exception  while executing task: InvScanTaskScheduler",ex);
                }
		SyMLogger.info(logger, sourceClass, sourceMethod, "Completed execution of task InvScanTaskScheduler.");
	}
        
        /**
         * Builds the summary's start as a 24-hour "HH:mm:ss" time and an "MM/dd/yyyy" date, that
         * many minutes from now in the JVM's default time zone.
         */
        private Hashtable getDateAndTime(int computersCount){
            InvDBUtil.getInvParameter("ALERTS_INTERVAL");
            Integer interval = new Integer(calculateTimeToGenerateSummary(computersCount));
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, interval.intValue());
            String hh = getNumber(c.get(c.HOUR_OF_DAY));
            String mm = getNumber(c.get(c.MINUTE));
            String ss = getNumber(c.get(c.SECOND));
            String time = hh+":"+mm+":"+ss;
            logger.log(Level.FINE,"Time for patch deploy task "+time);
            String dd = getNumber(c.get(c.DAY_OF_MONTH));
            // Calendar.MONTH counts from 0, so 1 is added to get the usual 1 to 12 month.
            String mn = getNumber(c.get(c.MONTH)+1);
            int yyyy = c.get(c.YEAR);
            String date = mn+"/"+dd+"/"+yyyy;
            logger.log(Level.FINE,"Date for patch deploy task "+date);
            Hashtable dateHash = new Hashtable();
            dateHash.put("TIME", time);
            dateHash.put("DATE", date);
            return dateHash;
        }
        /**
         * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
         */
        public String getNumber(int num){      
            String number = "00";
            if(num < 10){
               number = "0" + num;
            }else{
                number = String.valueOf(num);
            }
            return number;
        }
        /**
         * Returns minutes as (perComputer × count + 5400) / 60 + 1 with integer division. With the
         * default 6 and 10 computers that is (60 + 5400) / 60 + 1 = 92; with 0 computers it is 91.
         */
        private int calculateTimeToGenerateSummary(int computersCount) {
            int interval =0;
            int defaultTime = 5400;
            String timeInterval=InvDBUtil.getInvParameter("POPULATION_TIME_PER_COMP");
            // When POPULATION_TIME_PER_COMP is unset, the default 6 is saved so later runs read
            // the same value.
            if(timeInterval==null) {
                timeInterval =  String.valueOf(6); //Default population time per computer
                InvDBUtil.updateInvParameter("POPULATION_TIME_PER_COMP", timeInterval);
            }
            interval = Integer.parseInt(timeInterval);
            interval = interval*computersCount;
            interval = interval+defaultTime;
            interval=(interval/60)+1; //converting into minutes
            logger.log(Level.INFO, "Calculated time to generate summary : "+interval+" minutes..");
            return interval;
        }
        
        /**
         * The flag is true only when the stored value is exactly "true"; a missing or other value
         * caches false.
         */
        public void configureFeatureParam(String paramName) {
            boolean isEnabled = false;
            String paramValue=InvDBUtil.getInvParameter(paramName);
            if(paramValue != null) {
                isEnabled = paramValue.equals("true");
            }
            CacheAccess.getBooleanImpl().OrgCache.key(paramName).set(isEnabled);
        }
}
