package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsConvertor;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class InvAlertsHandler implements SdpRequestConstants
{
	private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    
    private Long prevTaskCompletionTime = null;

    /**
     * Key shared by all instances and passed to FairLockInvocationHandler to serialize alert
     * generation.
     */
    public static final Integer ALERTS_GENERATION_LOCK = new Integer(1); 
    
    public static final int ADDED = 1;
    public static final int REMOVED = 3;
    
    public ArrayList<Long> alertsEnabledList;
    public ArrayList<Long> alertsSentListForEmail = new ArrayList<>();
    public ArrayList<Long> alertsSentListForPhoneNO = new ArrayList<>();
    public ArrayList<Long> sdpAlertsSentList = new ArrayList<>();
    public ArrayList<Long> sdpAlertList = new ArrayList<>();
    public boolean isNewAlertsFlow;
    public HashMap<Long, ArrayList> alertSentEmailID = new HashMap<>();
    public HashMap<Long, ArrayList> alertSentPhoneNO = new HashMap<>();
    
    private HashMap hwAddedTypeMap;
    private HashMap hwRemovedTypeMap;
    
    public static ArrayList globallyExcludedList = new ArrayList();
    
    /**
     * hwTypetoTable, hwTypetoColumn, hwTypetoWMIProperty, hwTypetoAlertText and stateChangeHWTypes
     * all use the keys 4, 13 and 27. A type added to one of them must be added to all.
     */
    public static HashMap<Integer, String> hwTypetoTable = new HashMap<Integer, String>()
    		{
	    		{
	    			put(4, "InvLogicalDisk");
	    			put(13, "InvDiskDrive");
	    			put(27, "InvPhysicalMemory");
	    		}
    		};

    public static final HashMap<Integer, String> hwTypetoColumn = new HashMap<Integer, String>()
    		{
	    		{
	    			put(4,"SIZE");
	    			put(13,"TOTAL_SIZE");
	    			put(27,"CAPACITY");
	    		}
    		};

    public static final HashMap<Integer, Integer> hwTypetoWMIProperty = new HashMap<Integer, Integer>()
    		{
	    		{
	    			put(4, 406);
	    			put(13, 1306);
	    			put(27, 2702);
	    		}
    		};
    public static final HashMap<Integer, String> hwTypetoAlertText = new HashMap<Integer, String>()
    		{
	    		{
	    			put(4,"Logical Partition Disk");
	    			put(13,"Hard disk");
	    			put(27,"Memory");
	    		}
    		};
    		
    public static final List<Integer> stateChangeHWTypes = Arrays.asList(4, 13, 27);   
    
    /**
     * The technician ID is first mapped to a user ID before enabled events are fetched.
     */
    public ArrayList getAlertsEnabledList(Long technicianID,Long customerId) throws Exception {
        Long userID = DMUserHandler.getUserID(technicianID);
        ArrayList alertsEnabledList = new TemplatesUtil().getAlertsEnabledEventList(customerId,userID);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertsEnabledList;
    }
    /**
     * The ID passed here is a target ID, used directly without a user lookup.
     */
    public ArrayList<Long> getAlertsEnabledListForTarget(Long targetID, Long customerId) throws Exception {
        ArrayList<Long> alertsEnabledTargetList = new TemplatesUtil().getAlertsEnabledEventListForTarget(customerId,targetID);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertsEnabledTargetList;
    }

    /**
     * Both branches map the same hardware type codes to an alert constant. Any alert type other
     * than HARDWARE_ADDED gets the removed map.
     */
    public HashMap getHWTypeMap( Long alerType ) {
        HashMap map = new HashMap();

        if (alerType == InvAlertConstants.HARDWARE_ADDED) {
            map.put(17, InvAlertConstants.MONITOR_ADDED);
            map.put(5, InvAlertConstants.KEYBOARD_ADDED);
            map.put(6, InvAlertConstants.SOUND_DEVICE_ADDED);
            map.put(8, InvAlertConstants.POINTING_DEVICE_ADDED);
            map.put(14, InvAlertConstants.USB_CONTROLLER_ADDED);
            map.put(15, InvAlertConstants.USB_HUB_ADDED);
            map.put(25, InvAlertConstants.PRINTER_ADDED);
            map.put(4, InvAlertConstants.LOGICAL_PARTITION_ADDED);
            map.put(37, InvAlertConstants.MAPPED_LOG_ADDED);
            map.put(27, InvAlertConstants.PHYSICAL_MEM_ADDED);
            map.put(7, InvAlertConstants.VIDEO_CONTROLLER_ADDED);
            map.put(10, InvAlertConstants.IDE_CONTROLLER_ADDED);
            map.put(11, InvAlertConstants.PCMCIA_CONTROLLER_ADDED);
            map.put(22, InvAlertConstants.NETWORK_ADAPTER_ADDED);
            map.put(9, InvAlertConstants.MODEM_ADDED);
            map.put(16, InvAlertConstants.SERIAL_PORT_ADDED);
            map.put(34, InvAlertConstants.PARALLEL_PORT_ADDED);
            map.put(28, InvAlertConstants.MEMORY_SLOT_ADDED);
            map.put(26, InvAlertConstants.BATTERY_ADDED);
            map.put(12, InvAlertConstants.CDROM_ADDED);
            map.put(13, InvAlertConstants.HARD_DRIVE_ADDED);
            map.put(2, InvAlertConstants.BIOS_ADDED);
            map.put(3, InvAlertConstants.PROCESSOR_ADDED);
            map.put(36,InvAlertConstants.MOTHERBOARD_ADDED);
        } else {
            map.put(17, InvAlertConstants.MONITOR_REMOVED);
            map.put(5, InvAlertConstants.KEYBOARD_REMOVED);
            map.put(6, InvAlertConstants.SOUND_DEVICE_REMOVED);
            map.put(8, InvAlertConstants.POINTING_DEVICE_REMOVED);
            map.put(14, InvAlertConstants.USB_CONTROLLER_REMOVED);
            map.put(15, InvAlertConstants.USB_HUB_REMOVED);
            map.put(25, InvAlertConstants.PRINTER_REMOVED);
            map.put(4, InvAlertConstants.LOGICAL_PARTITION_REMOVED);
            map.put(37, InvAlertConstants.MAPPED_LOG_REMOVED);
            map.put(27, InvAlertConstants.PHYSICAL_MEM_REMOVED);
            map.put(7, InvAlertConstants.VIDEO_CONTROLLER_REMOVED);
            map.put(10, InvAlertConstants.IDE_CONTROLLER_REMOVED);
            map.put(11, InvAlertConstants.PCMCIA_CONTROLLER_REMOVED);
            map.put(22, InvAlertConstants.NETWORK_ADAPTER_REMOVED);
            map.put(9, InvAlertConstants.MODEM_REMOVED);
            map.put(16, InvAlertConstants.SERIAL_PORT_REMOVED);
            map.put(34, InvAlertConstants.PARALLEL_PORT_REMOVED);
            map.put(28, InvAlertConstants.MEMORY_SLOT_REMOVED);
            map.put(26, InvAlertConstants.BATTERY_REMOVED);
            map.put(12, InvAlertConstants.CDROM_REMOVED);
            map.put(13, InvAlertConstants.HARD_DRIVE_REMOVED);
            map.put(2, InvAlertConstants.BIOS_REMOVED);
            map.put(3, InvAlertConstants.PROCESSOR_REMOVED);
            map.put(36,InvAlertConstants.MOTHERBOARD_REMOVED);
        }
        return map;
    }

	/**
	 * Requires alertsEnabledList to be filled by generateInventoryAlerts first, since it is null
	 * until then. The ID is converted to an event code before the lookup, so callers pass the
	 * inventory alert type.
	 */
	public boolean isAlertEnabled(Long alertTypeID) {
		alertTypeID = InvAlertsConvertor.newInstance().getEventCode(alertTypeID);
		if(alertsEnabledList.contains(alertTypeID)){
			return true;
		}		
		return false;
	}
	public void generateInvAlerts(List lisClientResIDs,Long taskID){

	}
    /**
     * Loads the enabled alert list and then either summary alerts (scheduled task) or per-computer
     * email alerts. Any failure is logged and rethrown as SyMException 1001.
     */
    public void generateInventoryAlerts(Long taskID, Long auditID,String computerName,Long resID,Long technicianID,Long customerID,boolean scheduledTask, String loggedOnUser) throws SyMException{
    	String sourceMethod = "generateInventoryAlerts";
    	try{
            SyMLogger.debug(logger, sourceClass, sourceMethod,"customerID :"+customerID);
            if(isNewAlertsFlow){
                SyMLogger.debug(logger, sourceClass, sourceMethod,"targetID :"+technicianID);
            }
            else {
                SyMLogger.debug(logger, sourceClass, sourceMethod,"technicianID :"+technicianID);
            }

            DeviceMgmtTaskUtil taskUtil = DeviceMgmtTaskUtil.getInstance();
            DataObject taskDetailsDO = taskUtil.getTaskDetailsRelDO(taskID);
            SyMLogger.debug(logger, sourceClass, sourceMethod,"taskDetailsDO :"+taskDetailsDO);
            // A customer linked to the task in TaskToCustomerRel overrides the customerID passed
            // in.
            if(taskDetailsDO.containsTable("TaskToCustomerRel") ){
                Row taskToCustRelRow = taskDetailsDO.getRow("TaskToCustomerRel");
                if(taskToCustRelRow != null){
                    customerID = (Long) taskToCustRelRow.get("CUSTOMER_ID");
                }
            }
             // customerID may be reassigned above, so the lambda needs this final copy to capture
             // it.
             final Long finalcustomerID = customerID;
             // Alert generation runs under ALERTS_GENERATION_LOCK, so only one run at a time
             // rebuilds the shared fields alertsEnabledList, hwAddedTypeMap and hwRemovedTypeMap.
             FairLockImpAPI fairLockImpAPI = (customer) -> {
             // In the new-alerts flow a non-scheduled run treats technicianID as a target ID, as
             // the log line above states. Scheduled runs always use the technician-based list.
             if(!scheduledTask && isNewAlertsFlow){
              alertsEnabledList =  getAlertsEnabledListForTarget(technicianID,finalcustomerID);
            }
            else{
              alertsEnabledList =  getAlertsEnabledList(technicianID,finalcustomerID);
            }

			hwAddedTypeMap = getHWTypeMap(InvAlertConstants.HARDWARE_ADDED);
			hwRemovedTypeMap = getHWTypeMap(InvAlertConstants.HARDWARE_REMOVED);
			
			if(scheduledTask){
	    		generateInvSummaryAlerts(taskID,auditID,computerName,resID,finalcustomerID,technicianID,loggedOnUser);
				// The audit entry is updated after summary alerts and before missed software is
				// grouped.
				InvAuditPopulator.updateInvAuditEntry(auditID);
	    		autoGroupMissedSoftware(finalcustomerID);
	    	}
	    	else if(!scheduledTask ){
	    		generateInvEmailAlerts(taskID,auditID,computerName,resID,finalcustomerID,technicianID,loggedOnUser);
                // On this path the audit entry is updated only when the audit is not a scheduled
                // scan.
                if(!InvDataPopulator.isScheduledScan(auditID)) {
                    InvAuditPopulator.updateInvAuditEntry(auditID);
                }
			}
	    	else{
	    		SyMLogger.info(logger, sourceClass, sourceMethod,"Skipping alerts generation as audit is not completed or audit is already completed");
	    	}

            return null;
        };
        FairLockInvocationHandler.execute(ALERTS_GENERATION_LOCK, fairLockImpAPI);
    	}
    	catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw new SyMException(1001, ex);
    	}
    }
    /**
     * Uses two timestamps. LAST_ALERT_GEN_TIME bounds newly detected items, and
     * LAST_MAIL_ALERT_GEN_TIME bounds the summary mail. Both are advanced only after the work
     * using them succeeds.
     */
    public void generateInvSummaryAlerts(Long taskID, Long auditID,String computerName,Long resID,Long customerID,Long technicianID,String loggedOnUser) throws SyMException{
    	String sourceMethod = "generateInvSummaryAlerts";
    	Long mailAlertTime =0L ;
		Long updatedMailAlertTime =0L ;
		boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
    	try{
			SyMLogger.debug(logger, sourceClass, sourceMethod,"Last Alert Generation Time for customer :"+customerID+" and technician : "+technicianID);
			String magt = null;
			magt = InvDBUtil.getInvParameter(technicianID, "LAST_ALERT_GEN_TIME_"+customerID);
			// On the first run there is no stored time, so it starts at now and is saved
			// immediately. Nothing detected before the first run is reported as new.
			if(magt == null){
				updatedMailAlertTime=System.currentTimeMillis(); 
				// Non-admins store a per-technician value. Admins write the global value and copy
				// it to every admin so they share one window.
				if(!isAdmin){
					InvDBUtil.updateInvTechnicianParameter(technicianID,"LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
			  	}else{
			  	InvDBUtil.updateInvParameter("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
          		InvDBUtil.copyParamsToAllAdmins("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
			  	}
			  	mailAlertTime = updatedMailAlertTime;
			}else{
				mailAlertTime = Long.valueOf(magt);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,"Last Alert Generation Time (LAST_ALERT_GEN_TIME_"+customerID+") received from InvParams :"+mailAlertTime);
    		Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
			Criteria crit = new Criteria(col, auditID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			// Existing summary alerts are cleared before this run regenerates them.
			clearSummaryAlerts(customerID,technicianID);
			DataObject dobj = SyMUtil.getPersistence().get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject : {0} ", new Object[]{dobj});
			Row auditRow = dobj.getRow("InvAuditEntry");
			generateNetworkLevelAlerts(taskID,mailAlertTime,resID,customerID,technicianID);
			
			generateExpiredLicenseAlert(resID,taskID,customerID,technicianID);
			generateUnderLicenseAlert(resID,taskID,customerID,technicianID);
			generateOverLicenseAlert(resID,taskID,customerID,technicianID);

			populateAuditInterval(auditID,customerID,technicianID);//update the audit interval

			List lisDomains = getDomainsInCurrAudit(auditID,customerID,technicianID);
			int size = lisDomains.size();
			boolean isNotify = false;
    		// Notifications are sent only for a named computer whose audit is not a scheduled
    		// scan.
    		if(computerName!=null && !InvDataPopulator.isScheduledScan(auditID)){
    			isNotify = true;
    		}
    		// magt and mailAlertTime are reused here, so from this point mailAlertTime holds the
    		// summary mail time. If none is stored, the audit start time is used, and auditRow is
    		// read only in that case.
    		magt = InvDBUtil.getInvParameter(technicianID, "LAST_MAIL_ALERT_GEN_TIME_"+customerID);
			if(magt == null){
				magt = auditRow.get("AUDIT_START_TIME")+"";
			}
			mailAlertTime = Long.valueOf(magt);
    		for(int i =0 ;i < size;i++){
    			String domainName = (String)lisDomains.get(i);
    			SyMLogger.info(logger, sourceClass, sourceMethod,"********************************************************");
    			SyMLogger.info(logger, sourceClass, sourceMethod,"SUMMARY ALERTS GENERATED FOR DOMAIN : "+domainName);
    			SyMLogger.info(logger, sourceClass, sourceMethod,"********************************************************");
    			summarizeAlerts( taskID,domainName,auditRow,isNotify,customerID,technicianID,mailAlertTime);
    		}
    		// Taken after all domains are summarized. If any step above throws, the old value
    		// stays and the next run covers the same window again.
    		Long updatedSummaryMailAlertTime = System.currentTimeMillis();
    		SyMLogger.info(logger, sourceClass, sourceMethod,"Updated Last Sumary Mail Alert Generation Time (LAST_MAIL_ALERT_GEN_TIME):" + updatedSummaryMailAlertTime);
			if(!isAdmin){
			 	InvDBUtil.updateInvTechnicianParameter(technicianID,"LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 	}else{
		 		InvDBUtil.updateInvParameter("LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 		InvDBUtil.copyParamsToAllAdmins("LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 	}
		 	refreshInvLicHistory(customerID);
		 	if (InvDataPopulator.isScheduledScan(auditID)) {
				InvMailManager mail = new InvMailManager();
				mail.sendInvSummaryMail(auditID,customerID,technicianID);
			}

			// Advanced only after every step succeeds. A failure leaves the previous value, so the
			// next run repeats the same window.
			updatedMailAlertTime = System.currentTimeMillis();
			if(!isAdmin){
				InvDBUtil.updateInvTechnicianParameter(technicianID,"LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
		  	}
			else{
				InvDBUtil.updateInvParameter("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
				InvDBUtil.copyParamsToAllAdmins("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,"Updated Last Alert Generation Time (LAST_ALERT_GEN_TIME):" + updatedMailAlertTime);
    	}
    	catch (SyMException ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw ex;
    	}
    	catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw new SyMException(1001, ex);
    	}
    }
    /**
     * Per-computer alerts for a non-scheduled run: computer-level alerts, then two disk space
     * checks, then certificate alerts.
     */
    public void generateInvEmailAlerts(Long taskID, Long auditID,String computerName,Long resID,Long customerID,Long technicianID,String loggedOnUser) throws SyMException{
    	String sourceMethod = "generateInvEmailAlerts";
    	try{
    		Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
			Criteria crit = new Criteria(col, auditID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dobj = SyMUtil.getPersistence().get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject : {0} ", new Object[]{dobj});
			Row auditRow = dobj.getRow("InvAuditEntry");
	    	generateComputerLevelAlerts(taskID,auditRow,customerID,technicianID,loggedOnUser,resID);
			// The same check runs twice, once for each disk space alert type.
			generateDiskSpaceAlert(resID,taskID,customerID,technicianID,InvAlertConstants.DISK_SPACE_ALERT);
			generateDiskSpaceAlert(resID,taskID,customerID,technicianID,InvAlertConstants.PARTITION_DISK_SPACE_ALERT);
			generateComputerCertificateAlert(resID,taskID,customerID,technicianID,InvAlertConstants.CERTIFICATE_ALERT);
    	}
    	catch (SyMException ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw ex;
    	}
    	catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw new SyMException(1001, ex);
    	}
    }
    public void generateNetworkLevelAlerts(Long taskID, Long mailAlertTime,Long resID,Long customerID,Long technicianID)throws SyMException{
		String sourceMethod = "generateNetworkLevelAlerts";
    	try{
       		try {
           		// This first call covers hardware and the second covers software, as their log
           		// messages state. A hardware failure skips the software pass, and both are wrapped
           		// as SyMException 1001.
           		generateNewlyDetectedAlert(0, taskID, mailAlertTime, resID, customerID, technicianID);
       		}
       		catch (Exception ex) { 
           		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating newly detected HW alerts.", ex);
           		throw ex;
       		}

       		try {
           		generateNewlyDetectedAlert(18, taskID, mailAlertTime, resID, customerID, technicianID);
       		}
       		catch (Exception ex) { 
           		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating newly detected SW alerts.", ex);
           		throw ex;
       		}
       	}
       	catch (Exception ex) { 
       		throw new SyMException(1001, ex);
       	}
    }
    /**
     * Returns hardware components of resId for the customer, with DETECTED_TIME compared against
     * auditStartTime. Returns null on DataAccessException, so callers must handle null.
     */
    public DataObject getHardWareDO(Long resId,Long auditStartTime,Long customerID,Long technicianID){
    	DataObject hardWareDO = null;
    	try{
    		SelectQuery hardware = new SelectQueryImpl(Table.getTable("InvHWComponent"));
			hardware.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID"}, new String[] { "HW_ID"}, 2));
			hardware.addSelectColumn(Column.getColumn(null, "*"));
			Column col = Column.getColumn("InvHW", "DETECTED_TIME");
			Criteria crit1 =  new Criteria(col, auditStartTime, 4);
			crit1 = crit1.and(new Criteria(Column.getColumn("InvHW", "CUSTOMER_ID"),customerID,0));
			boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
			// Only non-admin technicians are limited to computers mapped to their login. A null
			// technicianID applies no such limit.
			if (technicianID != null && !isAdmin){
				hardware.addJoin(new Join("InvHWComponent", "UserResourceMapping", new String[] { "COMPUTER_ID"},new String[] { "RESOURCE_ID" }, 2));
				crit1 = crit1.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID,0));
  			}   
			Column resIdCol = Column.getColumn("InvHWComponent", "COMPUTER_ID");
    		Criteria resIdCrit = new Criteria(resIdCol, resId,0);
			hardware.setCriteria(crit1.and(resIdCrit));
			hardWareDO = SyMUtil.getPersistence().get(hardware);

    	}catch(DataAccessException ex){
    		SyMLogger.error(logger, sourceClass, "getHardWareDO", "Exception while generating dataobject for newly detected hardware : ",ex);
    	}
    	return hardWareDO;
    }

}
