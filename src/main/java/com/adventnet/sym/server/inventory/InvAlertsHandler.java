/*
 * Generates inventory alerts after an audit and keeps the summary tables that the alert mails are
 * built from. generateInventoryAlerts runs under a fair lock keyed by ALERTS_GENERATION_LOCK and
 * loads the enabled event list and the hardware type maps into instance fields. Scheduled tasks
 * then take the summary path: network-level new hardware and software, license checks, audit
 * interval and per-domain summary rows. Other tasks take the per-computer path: hardware and
 * software changes, disk space and certificates. Alert records are added through
 * InvAlertsUtil.addAlert, while notifications pass through sendAlert, which follows either the
 * target-based flow or the per-technician flow, skips repeats using sent-status tables and the
 * in-memory sent-recipient maps, and queues the alert or raises a help desk request. An instance
 * is stateful: many generators read isNewAlertsFlow and alertsEnabledList, and the sent lists grow
 * across calls on the same instance.
 */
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.logging.Level;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.AlertsAPIFactory;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.me.emsalerts.notifications.core.AlertsUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URLDecoder;
import org.json.JSONObject;
import com.adventnet.i18n.I18N;

/**
 * Implements SdpRequestConstants so its constants are in scope; the per-run state kept in the
 * public lists and maps below persists across calls on the same instance.
 */
public class InvAlertsHandler implements SdpRequestConstants
{
	/**
	 * Shared by all instances and used for most messages in the class; sendAlert,
	 * doMailAccessLogEntries and the software log methods also write to their own named loggers.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    
    private Long prevTaskCompletionTime = null;

    /**
     * The single Integer object passed to FairLockInvocationHandler.execute as the lock key, so
     * every call through generateInventoryAlerts uses the same key; being created with new
     * Integer, it is a distinct object from the cached Integer 1.
     */
    public static final Integer ALERTS_GENERATION_LOCK = new Integer(1); 
    
    /**
     * Public constants holding the same values as the operation types 1 and 3 that the audit
     * history queries filter on; the queries in this class pass the literals.
     */
    public static final int ADDED = 1;
    public static final int REMOVED = 3;
    
    /**
     * Event codes enabled for the current technician or target, null until generateInventoryAlerts
     * or a generator loads it. isAlertEnabled converts an alert type to its event code before
     * searching this list, and generateSWAlert, generateDiskSpaceAlert and
     * generateComputerCertificateAlert reload it when it is null or empty.
     */
    public ArrayList<Long> alertsEnabledList = null;
    /**
     * Event codes for which at least one email recipient was queued in the target flow of
     * sendAlert; getAlertSentRecipients walks it to record who has been alerted for each event.
     */
    public ArrayList<Long> alertsSentListForEmail = new ArrayList<>();
    /**
     * Event codes for which at least one SMS recipient was queued in the target flow of sendAlert;
     * getAlertSentRecipients walks it for the SMS medium.
     */
    public ArrayList<Long> alertsSentListForPhoneNO = new ArrayList<>();
    /**
     * Alert types checked in the target flow of sendAlert before a help desk request is raised; a
     * type present here gets no request.
     */
    public ArrayList<Long> sdpAlertsSentList = new ArrayList<>();
    /**
     * Alert types recorded by the target flow of sendAlert after it raises a help desk request; a
     * type is added only once.
     */
    public ArrayList<Long> sdpAlertList = new ArrayList<>();
    /**
     * Selects the target-based flow. When true, the technicianID arguments of the generators are
     * treated as target IDs: they go to getAlertsEnabledListForTarget and are turned into login
     * IDs through getUserIDForTarget and InvDBUtil.getLoginID, and invDetails carries
     * $isNewFlowEnabled$ true so sendAlert takes the target branch.
     */
    public boolean isNewAlertsFlow = false;
    /**
     * Event code to the email recipients already alerted for it. In the target flow sendAlert
     * removes these from the target's recipients; in the technician flow any overlap skips
     * queuing. getAlertSentRecipients adds to it.
     */
    public HashMap<Long, ArrayList> alertSentEmailID = new HashMap<>();
    /**
     * Event code to the phone numbers already alerted for it; only the target flow of sendAlert
     * subtracts these, and getAlertSentRecipients adds to it.
     */
    public HashMap<Long, ArrayList> alertSentPhoneNO = new HashMap<>();
    
    /**
     * Component type to per-type added-alert constant, built by getHWTypeMap inside
     * generateInventoryAlerts; populateAndRelateHWAlert reads it, so that method relies on
     * generateInventoryAlerts having run on this instance.
     */
    private HashMap hwAddedTypeMap;
    /**
     * Component type to per-type removed-alert constant, built and read the same way as
     * hwAddedTypeMap.
     */
    private HashMap hwRemovedTypeMap;
    
    public static ArrayList globallyExcludedList = new ArrayList();
    
    /**
     * Hardware types 4, 13 and 27, the same set as stateChangeHWTypes, mapped to the inventory
     * table that holds each one; hwTypetoColumn gives the size column within that table.
     */
    public static HashMap<Integer, String> hwTypetoTable = new HashMap<Integer, String>()
    		{
	    		{
	    			put(4, "InvLogicalDisk");
	    			put(13, "InvDiskDrive");
	    			put(27, "InvPhysicalMemory");
	    		}
    		};

    /**
     * Size column for each table named in hwTypetoTable, keyed by the same hardware types.
     */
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
    /**
     * Display labels for the size-tracked hardware types; getSpecificationChanges passes the label
     * for the type as the first argument of its I18N message.
     */
    public static final HashMap<Integer, String> hwTypetoAlertText = new HashMap<Integer, String>() {{
        put(4, "Logical Partition Disk");
        put(13,"Hard disk"); /* No I18N */
        put(27,"Memory"); /* No I18N */
    }};
    		
    /**
     * Hardware types whose audit rows getHWAlertData folds into one entry per type and whose size
     * change getSpecificationChanges reports. The list from Arrays.asList is fixed-size, and its
     * order is the order in which folded entries are appended.
     */
    public static final List<Integer> stateChangeHWTypes = Arrays.asList(4, 13, 27);
    
    /**
     * Converts the login ID to a user ID through DMUserHandler, then asks TemplatesUtil for the
     * event codes that user enabled for the customer; this is the list the per-technician flow
     * uses.
     */
    public ArrayList getAlertsEnabledList(Long technicianID,Long customerId) throws Exception {
        Long userID = DMUserHandler.getUserID(technicianID);
        ArrayList alertsEnabledList = new TemplatesUtil().getAlertsEnabledEventList(customerId,userID);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertsEnabledList;
    }
    /**
     * Target-flow counterpart of getAlertsEnabledList: the list comes straight from TemplatesUtil
     * for the target, with no user lookup.
     */
    public ArrayList<Long> getAlertsEnabledListForTarget(Long targetID, Long customerId) throws Exception {
        ArrayList<Long> alertsEnabledTargetList = new TemplatesUtil().getAlertsEnabledEventListForTarget(customerId,targetID);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertsEnabledTargetList;
    }

    /**
     * Builds a fresh map on every call from component type to the per-type alert constant.
     * HARDWARE_ADDED gives the added constants and any other value gives the removed ones; both
     * maps share the same 24 component types, and a type outside them yields null from get.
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
	 * Converts the alert type to its event code and searches alertsEnabledList, so the list must
	 * be loaded first; a null list makes contains throw NullPointerException.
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
     * Entry point for one audited computer. The customer linked to the task overrides customerID,
     * and the rest runs inside a FairLockImpAPI lambda executed with ALERTS_GENERATION_LOCK, so
     * the fields it sets (alertsEnabledList and both hardware maps) are filled before any
     * generator reads them. Any exception reaching the outer catch is logged and rethrown as
     * SyMException 1001.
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
            // Loads the task's relation rows; when TaskToCustomerRel holds a row, its CUSTOMER_ID
            // replaces the customerID argument for every later step.
            if(taskDetailsDO.containsTable("TaskToCustomerRel") ){
                Row taskToCustRelRow = taskDetailsDO.getRow("TaskToCustomerRel");
                if(taskToCustRelRow != null){
                    customerID = (Long) taskToCustRelRow.get("CUSTOMER_ID");
                }
            }
             // The lambda can only capture effectively final locals, and customerID may have been
             // reassigned above, so a final copy is captured instead.
             final Long finalcustomerID = customerID;
             FairLockImpAPI fairLockImpAPI = (customer) -> {
             // Only manual runs in the new flow load the target list; scheduled runs always load
             // the per-technician list, even when isNewAlertsFlow is true.
             if(!scheduledTask && isNewAlertsFlow){
              alertsEnabledList =  getAlertsEnabledListForTarget(technicianID,finalcustomerID);
            }
            else{
              alertsEnabledList =  getAlertsEnabledList(technicianID,finalcustomerID);
            }

			// Rebuilt on every run so populateAndRelateHWAlert always finds both maps filled.
			hwAddedTypeMap = getHWTypeMap(InvAlertConstants.HARDWARE_ADDED);
			hwRemovedTypeMap = getHWTypeMap(InvAlertConstants.HARDWARE_REMOVED);
			
			// Scheduled runs build the summaries first, then mark the audit entry and regroup
			// software for the customer, in that order.
			if(scheduledTask){
	    		generateInvSummaryAlerts(taskID,auditID,computerName,resID,finalcustomerID,technicianID,loggedOnUser);
				InvAuditPopulator.updateInvAuditEntry(auditID);
	    		autoGroupMissedSoftware(finalcustomerID);
	    	}
	    	else if(!scheduledTask ){
	    		// Manual runs send per-computer alerts; the audit entry is updated here only when
	    		// the audit is not a scheduled scan.
	    		generateInvEmailAlerts(taskID,auditID,computerName,resID,finalcustomerID,technicianID,loggedOnUser);
                if(!InvDataPopulator.isScheduledScan(auditID)) {
                    InvAuditPopulator.updateInvAuditEntry(auditID);
                }
			}
	    	else{
	    		SyMLogger.info(logger, sourceClass, sourceMethod,"Skipping alerts generation as audit is not completed or audit is already completed");
	    	}

            return null;
        };
        // Runs the lambda through FairLockInvocationHandler with ALERTS_GENERATION_LOCK as the
        // lock key.
        FairLockInvocationHandler.execute(ALERTS_GENERATION_LOCK, fairLockImpAPI);
    	}
    	catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	// 1001 is the error code used for every wrapped failure in this class.
        	throw new SyMException(1001, ex);
    	}
    }
    /**
     * Summary path for a scheduled audit. The last alert time is read or initialized, the summary
     * tables are cleared, network-level, license and audit-interval data are written, and every
     * domain in the audit is summarized; only then are LAST_MAIL_ALERT_GEN_TIME advanced, license
     * history refreshed, the summary mail sent for scheduled scans and LAST_ALERT_GEN_TIME
     * advanced last. A timestamp not yet reached when a step throws keeps its old value, so the
     * next run looks back to the same point.
     */
    public void generateInvSummaryAlerts(Long taskID, Long auditID,String computerName,Long resID,Long customerID,Long technicianID,String loggedOnUser) throws SyMException{
    	String sourceMethod = "generateInvSummaryAlerts";
    	Long mailAlertTime =0L ;
		Long updatedMailAlertTime =0L ;
		// Technicians managing all computers store the timestamps globally and copy them to every
		// admin; other technicians store them per technician.
		boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
    	try{
			SyMLogger.debug(logger, sourceClass, sourceMethod,"Last Alert Generation Time for customer :"+customerID+" and technician : "+technicianID);
			String magt = null;
			// The parameter is keyed per customer, for example LAST_ALERT_GEN_TIME_5 for customer
			// 5. When no value exists yet, the current time is saved and used as the cutoff.
			magt = InvDBUtil.getInvParameter(technicianID, "LAST_ALERT_GEN_TIME_"+customerID);
			if(magt == null){
				updatedMailAlertTime=System.currentTimeMillis(); 
				if(!isAdmin){
					InvDBUtil.updateInvTechnicianParameter(technicianID,"LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
			  	}else{
			  	InvDBUtil.updateInvParameter("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
          		InvDBUtil.copyParamsToAllAdmins("LAST_ALERT_GEN_TIME_"+customerID,updatedMailAlertTime +"");
			  	}
			  	mailAlertTime = updatedMailAlertTime;
			}else{
				// A stored value that is not a number makes Long.valueOf throw; the exception is
				// wrapped as SyMException 1001 by the catch below.
				mailAlertTime = Long.valueOf(magt);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,"Last Alert Generation Time (LAST_ALERT_GEN_TIME_"+customerID+") received from InvParams :"+mailAlertTime);
    		Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
			Criteria crit = new Criteria(col, auditID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			// Removes earlier summary rows for the customer and technician before any summarize
			// step adds new ones; moving this after them would delete this run's rows.
			clearSummaryAlerts(customerID,technicianID);
			DataObject dobj = SyMUtil.getPersistence().get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject : {0} ", new Object[]{dobj});
			Row auditRow = dobj.getRow("InvAuditEntry");
			// Network-level new hardware and software pass the last alert generation time as the
			// value compared with DETECTED_TIME, so the cutoff moves each time LAST_ALERT_GEN_TIME
			// is advanced at the end.
			generateNetworkLevelAlerts(taskID,mailAlertTime,resID,customerID,technicianID);
			
			// The three license checks each log and swallow their own errors, so a failure in one
			// does not stop the others or the summary.
			generateExpiredLicenseAlert(resID,taskID,customerID,technicianID);
			generateUnderLicenseAlert(resID,taskID,customerID,technicianID);
			generateOverLicenseAlert(resID,taskID,customerID,technicianID);

			// Records this audit's time for the technician, or for every admin, before the domains
			// are summarized.
			populateAuditInterval(auditID,customerID,technicianID);//update the audit interval

			// One summarizeAlerts pass runs for each distinct domain of the audited computers the
			// technician can see.
			List lisDomains = getDomainsInCurrAudit(auditID,customerID,technicianID);
			int size = lisDomains.size();
			boolean isNotify = false;
    		// isNotify is true only for a named computer in a non-scheduled scan; it is handed to
    		// summarizeAlerts.
    		if(computerName!=null && !InvDataPopulator.isScheduledScan(auditID)){
    			isNotify = true;
    		}
    		// The mail time comes from a second parameter; before it exists the audit's start time
    		// is used. Example: with no LAST_MAIL_ALERT_GEN_TIME_1 stored and AUDIT_START_TIME
    		// 1000, mailAlertTime becomes 1000.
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
    		// Taken after every domain is summarized, so the next summary starts from this point.
    		Long updatedSummaryMailAlertTime = System.currentTimeMillis();
    		SyMLogger.info(logger, sourceClass, sourceMethod,"Updated Last Sumary Mail Alert Generation Time (LAST_MAIL_ALERT_GEN_TIME):" + updatedSummaryMailAlertTime);
			if(!isAdmin){
			 	InvDBUtil.updateInvTechnicianParameter(technicianID,"LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 	}else{
		 		InvDBUtil.updateInvParameter("LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 		InvDBUtil.copyParamsToAllAdmins("LAST_MAIL_ALERT_GEN_TIME_"+customerID,updatedSummaryMailAlertTime +"");
		 	}
		 	// Clears under and over license history for software whose purchased and used counts
		 	// now match, so a later imbalance is treated as new.
		 	refreshInvLicHistory(customerID);
		 	// Only scheduled scans send the summary mail built from the tables filled above.
		 	if (InvDataPopulator.isScheduledScan(auditID)) {
				InvMailManager mail = new InvMailManager();
				mail.sendInvSummaryMail(auditID,customerID,technicianID);
			}

			// LAST_ALERT_GEN_TIME is advanced last, so the next network-level pass uses this run's
			// end as its cutoff.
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
        	// SyMException is rethrown unchanged; every other exception is wrapped below.
        	throw ex;
    	}
    	catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured",ex);
        	throw new SyMException(1001, ex);
    	}
    }
    /**
     * Per-computer path for manual runs: reloads the audit row, then runs hardware and software
     * change alerts, the computer and partition disk space checks and the certificate check in
     * turn. The disk and certificate methods catch their own errors and
     * generateComputerLevelAlerts logs its own, so only a failure while loading the audit row
     * stops the chain.
     */
    public void generateInvEmailAlerts(Long taskID, Long auditID,String computerName,Long resID,Long customerID,Long technicianID,String loggedOnUser) throws SyMException{
    	String sourceMethod = "generateInvEmailAlerts";
    	try{
    		Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
			Criteria crit = new Criteria(col, auditID, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			// Fetches the InvAuditEntry row for auditID; its AUDIT_ID and AUDIT_START_TIME drive
			// the hardware and software queries.
			DataObject dobj = SyMUtil.getPersistence().get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject : {0} ", new Object[]{dobj});
			Row auditRow = dobj.getRow("InvAuditEntry");
	    	generateComputerLevelAlerts(taskID,auditRow,customerID,technicianID,loggedOnUser,resID);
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
    /**
     * Runs the network-level new-item check twice: type 0 takes the hardware branch of
     * generateNewlyDetectedAlert and 18 the software branch. The inner catches log which half
     * failed and rethrow, so a hardware failure skips the software pass; the outer catch wraps
     * either as SyMException 1001.
     */
    public void generateNetworkLevelAlerts(Long taskID, Long mailAlertTime,Long resID,Long customerID,Long technicianID)throws SyMException{
		String sourceMethod = "generateNetworkLevelAlerts";
    	try{
       		try {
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
     * Lists hardware components of computer resId whose InvHW row belongs to the customer and is
     * compared with auditStartTime on DETECTED_TIME. Non-admin technicians are further limited to
     * computers mapped to them in UserResourceMapping. Returns null on DataAccessException, which
     * generateNewlyDetectedAlert treats as no rows.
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
			// A null technicianID also skips the technician restriction because of the null check
			// below.
			boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
			if (technicianID != null && !isAdmin){
				hardware.addJoin(new Join("InvHWComponent", "UserResourceMapping", new String[] { "COMPUTER_ID"},new String[] { "RESOURCE_ID" }, 2));
				crit1 = crit1.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID,0));
  			}   
			Column resIdCol = Column.getColumn("InvHWComponent", "COMPUTER_ID");
    		Criteria resIdCrit = new Criteria(resIdCol, resId,0);
			// The computer filter is combined last, so the result covers one computer only.
			hardware.setCriteria(crit1.and(resIdCrit));
			hardWareDO = SyMUtil.getPersistence().get(hardware);

    	}catch(DataAccessException ex){
    		SyMLogger.error(logger, sourceClass, "getHardWareDO", "Exception while generating dataobject for newly detected hardware : ",ex);
    	}
    	return hardWareDO;
    }

    /**
     * Software counterpart of getHardWareDO: InvSW rows of the customer compared with
     * auditStartTime on DETECTED_TIME, plus a criterion on SW_FAMILY against 2. The scope is the
     * customer and, for non-admins, the computers in UserResourceMapping; null is returned on
     * DataAccessException.
     */
    public DataObject getSoftWareDO(Long resId, Long auditStartTime, Long customerID, Long technicianID) {
        DataObject softWareDO = null;
        try {
            SelectQuery software = new SelectQueryImpl(Table.getTable("InvSW"));
            software.addSelectColumn(Column.getColumn(null, "*"));
            Column col = Column.getColumn("InvSW", "DETECTED_TIME");
            Criteria crit = new Criteria(col, auditStartTime, 4);
            crit = crit.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if ((technicianID != null) && (!isAdmin)) {
                // For non-admins the software is reached through InvSWInstalled, so only software
                // installed on a computer mapped to the technician qualifies.
                software.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                software.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            Column swcol = Column.getColumn("InvSW", "SW_FAMILY");
            Criteria swcrit = new Criteria(swcol, Integer.valueOf(2), 1);

            software.setCriteria(crit.and(swcrit));
            softWareDO = SyMUtil.getPersistence().get(software);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getSoftWareDO", "Exception while generating dataobject for newly detected software : ", ex);
        }
        return softWareDO;
    }

    /**
     * Finds the computer holding a hardware item in two steps: the smallest COMPONENT_ID in
     * InvHWComponent for the HW_ID, then that component's COMPUTER_ID in InvComponent. Returns 0
     * when no component row is found or any query fails.
     */
    private long getResourceIdFromHardwareDO(long hardwareID) {
        long resID = 0;

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        long componentId = 0;
        DataSet ds = null;
        try {
            SelectQuery invSwIns = new SelectQueryImpl(
                    Table.getTable("InvHWComponent"));
            Column HardwareIdCol = Column.getColumn("InvHWComponent",
                    "HW_ID");
            Column componentIdCol = Column.getColumn("InvHWComponent",
                    "COMPONENT_ID");

            Column invCompComponentIdCol = Column.getColumn("InvComponent",
                    "COMPONENT_ID");
            Column computerIdCol = Column.getColumn("InvComponent",
                    "COMPUTER_ID");

            Criteria criteria = new Criteria(HardwareIdCol, hardwareID,
                    0);
            // The lowest component id holding this hardware leads to its computer
             Column minComponentId = componentIdCol.minimum();
            invSwIns.addSelectColumn(minComponentId);
           
            invSwIns.setCriteria(criteria);

            // The aggregate runs through RelationalAPI on a raw connection; the loop keeps the
            // value of the last row read, which for a single aggregate row is the minimum.
            conn = relapi.getConnection();
            ds = relapi.executeQuery(invSwIns, conn);
            if (ds != null) {
                while (ds.next()) {
                    componentId = ds.getLong(1);
                }
            }
            // When the first query yields nothing, componentId stays 0 and is used as the lookup
            // key here.
            Criteria invCompCriteria = new Criteria(invCompComponentIdCol,
                    componentId, 0);
            SelectQuery invComp = new SelectQueryImpl(Table
                    .getTable("InvComponent"));
            invComp.addSelectColumn(computerIdCol);
            invComp.addSelectColumn(invCompComponentIdCol);
            invComp.setCriteria(invCompCriteria);
            DataObject invCompDO = SyMUtil.getPersistence().get(invComp);

            // Only the first InvComponent row is read; an empty result leaves resID at 0.
            if ((invCompDO != null) && (!invCompDO.isEmpty())) {
                Row row = invCompDO.getFirstRow("InvComponent");
                resID = (Long) row.get("COMPUTER_ID");
            }

        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } finally {
            try {

                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
            }

        }
        return resID;
    }

    /**
     * Same two-step lookup as getResourceIdFromHardwareDO, starting from the smallest COMPONENT_ID
     * in InvSWInstalled for the software; 0 is returned when nothing is found or a query fails.
     */
    private long getResourceIdFromSoftwareDO(long softwareId) {
        long resID = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        long componentId = 0;
        DataSet ds = null;
        try {
            SelectQuery invSwIns = new SelectQueryImpl(
                    Table.getTable("InvSWInstalled"));
            Column softwareIdCol = Column.getColumn("InvSWInstalled",
                    "SOFTWARE_ID");
            Column componentIdCol = Column.getColumn("InvSWInstalled",
                    "COMPONENT_ID");

            Column invCompComponentIdCol = Column.getColumn("InvComponent",
                    "COMPONENT_ID");
            Column computerIdCol = Column.getColumn("InvComponent",
                    "COMPUTER_ID");

            Criteria criteria = new Criteria(softwareIdCol, softwareId,
                    0);
            // The lowest component id holding this software leads to its computer
            Column minComponentId = componentIdCol.minimum();
            invSwIns.addSelectColumn(minComponentId);
           
            invSwIns.setCriteria(criteria);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(invSwIns, conn);
            if (ds != null) {
                while (ds.next()) {
                    componentId = ds.getLong(1);
                }
            }
            Criteria invCompCriteria = new Criteria(invCompComponentIdCol,
                    componentId, 0);
            SelectQuery invComp = new SelectQueryImpl(Table
                    .getTable("InvComponent"));
            invComp.addSelectColumn(computerIdCol);
            invComp.addSelectColumn(invCompComponentIdCol);
            invComp.setCriteria(invCompCriteria);
            DataObject invCompDO = SyMUtil.getPersistence().get(invComp);

            if ((invCompDO != null) && (!invCompDO.isEmpty())) {
                Row row = invCompDO.getFirstRow("InvComponent");
                resID = (Long) row.get("COMPUTER_ID");
            }

        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } finally {
            try {

                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
            }

        }
        return resID;
    }

    public void generateNewlyDetectedAlert(int type, Long taskID, Long auditStartTime, Long resID, Long customerID, Long technicianID) throws Exception {
        String sourceMethod = "generateNewlyDetectedAlert";
        try {
            if (type != 18) {
                DataObject dobj = getHardWareDO(resID, auditStartTime, customerID, technicianID);
                String hardwareName = null;
                Long hardwareId = 0L;
                if (dobj != null) {
                    Iterator iter = dobj.getRows("InvHW");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        hardwareName = row.get("HW_NAME").toString();
                        hardwareId = Long.parseLong(row.get("HW_ID").toString());
                        if (hardwareName != null && hardwareId != 0L) {
                            // resID is overwritten per row with the computer owning the item's
                            // lowest component, so the argument only scoped the query.
                            resID = getResourceIdFromHardwareDO(hardwareId);
                            // COMPONENT_TYPE from the joined row is turned into the display name
                            // used in the remarks.
                            String hwType = InvDBUtil.getInvObjectName((Integer) row.get("COMPONENT_TYPE"));
                            String strRemarks = "dc.inv.hw.NEW_HW_IN_NW";
                            Object remarksArgs = hardwareName + "@@@" +hwType;
                            InvAlertsUtil.getInstance().addAlert(InvAlertConstants.NEW_HARDWARE_IN_NETWORK, strRemarks, remarksArgs, resID, taskID);
                        }
                    }
                }
            } else {
                // Software branch: rows come from InvSW of the customer, without a computer
                // filter.
                DataObject dobj = getSoftWareDO(resID, auditStartTime, customerID, technicianID);
                String softwareName = null;
                String softwareVersion = null;
                Long softwareId = 0L;
                if (dobj != null) {
                    Iterator iter = dobj.getRows("InvSW");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        softwareName = row.get("SOFTWARE_NAME").toString();
                        softwareVersion = row.get("SOFTWARE_VERSION").toString();
                        softwareId = Long.parseLong(row.get("SOFTWARE_ID").toString());
                        if (softwareName != null && softwareVersion != null && softwareId != 0L) {
                            // As in the hardware branch, each alert is tied to the computer
                            // holding the lowest installed component of that software.
                            resID = getResourceIdFromSoftwareDO(softwareId);
                            Object remarksArgs = softwareName + "@@@" +softwareVersion;
                            String strRemarks = "dc.inv.hw.NEW_HW_IN_NW";
                            InvAlertsUtil.getInstance().addAlert(InvAlertConstants.NEW_SOFTWARE_IN_NETWORK, strRemarks, remarksArgs, resID, taskID);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Generates the hardware alerts and the software alerts for a computer.
     *
     * @param customerID
     * @param technicianID
     * @param loggedOnUser
     * @param resID
     * @throws SyMException
     */
    public void generateComputerLevelAlerts(Long taskID,Row auditRow,Long customerID, Long technicianID, String loggedOnUser, Long resID) throws SyMException {
        String sourceMethod = "generateComputerLevelAlerts";
        

        // Hardware and software alerts are isolated: a SyMException from either is logged and the
        // other still runs, and nothing reaches the caller.
        try {
            generateHWAlert(taskID,auditRow,customerID, technicianID, resID);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Hardware alerts!!", ex);
        }
        try {
            generateSWAlert(taskID,auditRow,customerID, technicianID, loggedOnUser, resID);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Software alerts!!", ex);
        }

    }

    /**
     * Populates and relates the hardware change alerts of a computer:
     * Hardware Added Alert
     * Hardware Removed Alert
     * @param technicianID
     * @param resID
     * @throws SyMException
     */
    public void generateHWAlert(Long taskID,Row auditIDRow,Long customerID, Long technicianID, Long resID) throws SyMException {
        String sourceMethod = "generateHWAlert";
        TemplatesUtil templatesUtil = new TemplatesUtil();
        try {
        	// In the target flow technicianID is a target ID, so it is mapped to its user's login
        	// ID for scoping the query, while the original value is still passed on so the alert
        	// details carry $target_id$.
        	Long techID = isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID; 
        	
            // Added alerts query operation type 1, which getHWAlertQuery widens to 1 and 4, and
            // pass 10001 as the branch selector; removed alerts query type 3 and pass 2. These
            // selector values must match the checks in populateAndRelateHWAlert and
            // getSpecificationChanges.
            Long auditID = (Long)auditIDRow.get("AUDIT_ID");
            Long detectedTime = (Long)auditIDRow.get("AUDIT_START_TIME");
            /* Populate & Relate Hardware Added Alert */
            populateAndRelateHWAlert(taskID,auditID, getHWAlertQuery(auditID,1,customerID,techID,resID),10001,technicianID);
            
            
            /*Populate & Relate Hardware Removed Alert*/
            populateAndRelateHWAlert(taskID,auditID, getHWAlertQuery(auditID, 3,customerID,techID,resID), 2,technicianID);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * This method is called from generateHWAlert to relate all the alerts created for a Hardware Change.
     * @param auditID Every Audit in InvAudit table is identified by a seperate ID.
     * @param invAlertType InvAlert Category 
     * @throws Exception
     */
    public void populateAndRelateHWAlert(Long taskID,Long auditID,SelectQuery query, int invAlertType,Long technicianID) throws Exception {
        // Turns each hardware change row into an alert: builds the template variables, adds the
        // alert record once per audit, and sends a notification when the generic or the per-type
        // event is enabled. One Properties object is reused for all rows, so each put overwrites
        // the previous row's value, and keys set only in one branch stay from earlier rows.
        Properties invDetails = new Properties();
        String sourceMethod = "populateAndRelateHWAlert";
        Long alertType = InvAlertConstants.HARDWARE_ADDED;
        TemplatesUtil templatesUtil = new TemplatesUtil();
        // Read once before the loop. Records are added only while the audit is not yet marked
        // complete, so a rerun for a completed audit still sends notifications but adds no new
        // records.
        boolean isAuditCompleted =   InvAuditPopulator.getAuditCompletionStatus(auditID);
        try {
            String alertString = null;
            // Rows are Object[8] in the order built by getHWAlertData, with folded memory, disk
            // and partition entries last.
            List arrList = getHWAlertData(query);
            if (arrList != null && arrList.size() > 0) {
                int size = arrList.size();
                for (int i = 0; i < size; i++) {
                    // Layout: 0 computer ID, 1 resource name, 2 hardware name or names, 3 type, 4
                    // description, 5 component ID or IDs joined by commas, 6 domain, 7 customer
                    // ID.
                    Object temp[] = (Object[]) arrList.get(i);
                    Long resid = (Long) temp[0];
                    invDetails.put("$isNewFlowEnabled$", isNewAlertsFlow);
                    invDetails.put("$resource_id$", resid);
                    String computer = (String) temp[1];
                    String hwName = (String) temp[2];
                    int hwType = (Integer) temp[3];
                    String hardwareDesc = (String) temp[4];
                    String componentId = temp[5].toString();
                    String domainName = (String) temp[6];
                    String hwTypeName = InvDBUtil.getInvObjectName(hwType);
                    invDetails.put("$computer_name$", computer);
                    invDetails.put("$customer_id$", (Long) temp[7]);
                    // In the target flow both the target ID and its user's login ID are set;
                    // sendAlert and addToAlertsQueue read them.
                    if(isNewAlertsFlow){
                    	invDetails.put("$target_id$", technicianID);
                    	invDetails.put("$tech_id$", InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                    }else{
                    	invDetails.put("$tech_id$", technicianID);
                    }
                    invDetails.put("$hardware_type$", hwTypeName);
                    invDetails.put("$hardware_name$", hwName);
                    invDetails.put("$domain_name$", domainName);
                    invDetails.put("$hardware_desc$", hardwareDesc);
                    invDetails.put("$componentId$", componentId);
                    invDetails.put("$hw_type$",hwType);
                    // getComputerIPAddress, getOSPlatform and getHardwareManufactureName fall back
                    // to '-' on failure, while a DataAccessException from getLoggedOnUsers ends
                    // the loop through the outer catch.
                    invDetails.put("$users_logged_on$", getLoggedOnUsers(resid));
                    invDetails.put("$hardware.manufacturer$", getHardwareManufactureName(componentId));
                    invDetails.put("$device.customername$", CustomerInfoUtil.getInstance().getCustomerName((Long) temp[7]));
                    invDetails.put("$device.ipaddress$", getComputerIPAddress(resid));
                    invDetails.put("$device.platform$", getOSPlatform(resid));

                    // 10001 selects the added branch; the size change text is computed before
                    // logHWAdded writes the access log line and stamps the detection time.
                    if (invAlertType == 10001) {
                        invDetails.put("$hardware.specificationchanges.added$", getSpecificationChanges(resid,hwType,auditID,invAlertType));
                        logHWAdded(invDetails);
                        alertType = InvAlertConstants.HARDWARE_ADDED;
                        String strRemarks = "dc.inv.hw.NEW_HW_IN_COMP";
                        Object remarksArgs = hwTypeName + "@@@" + hwName +"@@@"+ computer;
                        // Remarks args are type name, hardware name and computer joined by '@@@'.
                        if (!isAuditCompleted) {
	        	    		SyMLogger.info(logger, sourceClass, sourceMethod, "First time generating Hardware Added alerts for the Audit ID: " + auditID );
	        	    		InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resid, taskID);
	        	    	}
                        /*
                        * No alert is sent when the component type is listed in the hardware alert exclusion table.
                        */
                        Criteria compTypeCri = new Criteria(Column.getColumn("InvHwAlertExclusion", "COMPONENT_TYPE"),hwType,0);
                        // Exclusion is looked up per row by component type; an excluded type is
                        // logged and not sent, but its alert record above is still added. Only the
                        // added branch consults this table.
                        DataObject dObj = SyMUtil.getPersistence().get("InvHwAlertExclusion", compTypeCri);
                        
                        
                        if (dObj.isEmpty()) {
                        	
                        	 // Sent when the generic HARDWARE_ADDED event or the type's own added
                        	 // event is enabled; a type absent from hwAddedTypeMap passes null to
                        	 // isAlertEnabled.
                        	 if (isAlertEnabled(alertType) || isAlertEnabled((Long)hwAddedTypeMap.get(hwType))) {
                                 sendInventoryAlert(invDetails, alertType);
                             }
                        }else {
                        	SyMLogger.info(logger, sourceClass, sourceMethod, "Excluded Hardware Name"+hwName);
                        	SyMLogger.info(logger, sourceClass, sourceMethod, "Excluded Hardware Component Type"+hwType);
                        }
                        

                    } else if (invAlertType == 2) { /*Populate & Relate Hardware Removed Alert*/

                        // Removed branch: the size text subtracts the removed sizes, as traced in
                        // getSpecificationChanges.
                        invDetails.put("$hardware.specificationchanges.removed$", getSpecificationChanges(resid,hwType,auditID,invAlertType));
                        alertType = InvAlertConstants.HARDWARE_REMOVED;
                        String strRemarks = "dc.inv.hw.HW_REMOVED_FROM_COMP";
                        Object remarksArgs = hwTypeName + "@@@" + hwName +"@@@" + computer;
                        if (!isAuditCompleted) {
	        	    		SyMLogger.info(logger, sourceClass, sourceMethod, "First time generating Hardware Removed alerts for the Audit ID: "+ auditID );
	        	    		InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resid, taskID);       
	        	    	}
                        // Same rule as the added branch, checked against hwRemovedTypeMap and
                        // without the exclusion lookup.
                        if (isAlertEnabled(alertType) || isAlertEnabled((Long)hwRemovedTypeMap.get(hwType))) {
                            sendInventoryAlert(invDetails, alertType);
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // An exception skips the remaining rows and is logged only; the caller is not told.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while populating hardware category : ", ex);
        }
    }

    /**
     * Builds the hardware change query for one audit and customer. Operation type 1 also matches
     * 4, so added alerts cover both; any other value is matched exactly. The nine select columns
     * are read by position in getHWAlertData, so their order must stay in step with it.
     */
    private SelectQuery getHWAlertQuery(Long auditID,int operType,Long customerID,Long technicianID,Long resID) throws Exception{
        try{
            Column col1=Column.getColumn("InvAuditHistory","AUDIT_ID");
            Criteria crit1=new Criteria(col1,auditID,QueryConstants.EQUAL);
            Column col2=Column.getColumn("InvAuditHistory","OPERATION_TYPE");
            Criteria crit2;
            if(operType == 1) {
            	crit2 = new Criteria(col2, new Integer[] {1, 4}, QueryConstants.IN);
            } else {
            	crit2=new Criteria(col2,operType,QueryConstants.EQUAL);
            }
             // CUSTOMER_ID is taken from Resource, which is left-joined; rows without a Resource
             // row fail this criterion and are dropped.
             Criteria criteria=crit1.and(crit2).and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));

               String id1="INV_AUDIT_HISTORY_ID";
             SelectQuery query=new SelectQueryImpl(Table.getTable("InvAuditHistory"));
             query.addJoin(new Join("InvAuditHistory","InvHWAuditHistory",new String[]{id1},new String[]{id1},Join.INNER_JOIN));
             query.addJoin(new Join("InvAuditHistory","InvComputer",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
             query.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
             query.addSelectColumn(Column.getColumn("InvAuditHistory","COMPUTER_ID"));
             query.addSelectColumn(Column.getColumn("InvComputer","CAPTION"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HARDWARE_NAME"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HARDWARE_TYPE"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_DESC"));
             query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "COMPONENT_ID"));
             query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
             query.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
             query.addSelectColumn(Column.getColumn("Resource","NAME"));
             boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
             // Non-admin technicians only see computers mapped to their login ID.
             if(technicianID!=null && !isAdmin){
                 query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                 criteria=criteria.and(new Criteria(Column.getColumn( "UserResourceMapping","LOGIN_ID" ),technicianID,QueryConstants.EQUAL));
             }


             // A non-null resID narrows the result to one computer.
             if(resID!=null){
                  criteria=criteria.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resID,QueryConstants.EQUAL));
             }

             query.setCriteria(criteria);
             return query;
         }
        catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Runs the hardware change query and turns each row into an Object[8]. Rows whose type is in
     * stateChangeHWTypes are folded into one entry per type, and all other rows become one entry
     * each. Example: memory rows 'DIMM A' (component 11) and 'DIMM B' (component 12) give one
     * entry with names 'DIMM A, DIMM B' and component IDs '11,12'.
     */
    public List getHWAlertData(SelectQuery query) throws Exception{
        String sourceMethod="getHWAlertData";
        try{
            List arrList=new ArrayList();
            RelationalAPI relapi=RelationalAPI.getInstance();
            Connection conn=null;
            try{
                conn=relapi.getConnection();
                DataSet ds=relapi.executeQuery(query,conn);
                // Folding is keyed by type only, so for a folded entry the computer, domain and
                // customer come from its first row.
                HashMap<Integer, Object[]> hwValues = new HashMap();
                while(ds.next()){
                	int hwType = (Integer) ds.getValue(4);
                	if(stateChangeHWTypes.contains(hwType)) { 
                		Object[] value = new Object[8];
                		if (hwValues.containsKey(hwType)) {
                			value= hwValues.get(hwType);
                			// Names are joined with ', '; the description is appended only when
                			// its text is not already contained in the joined description, so a
                			// repeated description appears once.
                			value[2] = value[2].toString().concat(", "+ds.getValue(3).toString());
                			if(!value[4].toString().contains(ds.getValue(5).toString())) {
                				value[4] = value[4].toString().concat(", "+ds.getValue(5).toString());
                			}
                			// Component IDs are joined with ',' and no space, the form that
                			// logHWAdded and getHardwareManufactureName split on.
                			value[5] = value[5].toString().concat(","+ds.getValue(6).toString());
                			hwValues.put(hwType, value);
                			continue;
                		}
                		// Column 9, Resource NAME, goes to index 1 so callers read the computer
                		// name there; the InvComputer CAPTION in column 2 is not kept.
                		value[0]=ds.getValue(1);
                		value[1]= ds.getValue(9);
                		value[2]=ds.getValue(3);
                		value[3]=ds.getValue(4);
                		value[4]= ds.getValue(5);
                		value[5]=ds.getValue(6);
                		value[6]=ds.getValue(7);
                		value[7]=ds.getValue(8);
                		hwValues.put(hwType, value);
                	}
                	else {
	                    Object[] value=new Object[8];
	                    value[0]=ds.getValue(1);
	                    value[1]= ds.getValue(9);
	                    value[2]=ds.getValue(3);
	                    value[3]=ds.getValue(4);
	                    value[4]= ds.getValue(5);
	                    value[5]=ds.getValue(6);
	                    value[6]=ds.getValue(7);
	                    value[7]=ds.getValue(8);
	                    arrList.add(value);
                	}
                }
                // Folded entries are appended after every ordinary row, in the order 4, 13, 27.
                stateChangeHWTypes.forEach((type)->{
                	if (hwValues.containsKey(type)) {
                		arrList.add(hwValues.get(type));
                	}
                });
                // The dataset is closed only after a full read; the connection is closed in
                // finally either way.
                ds.close();
                }catch(Exception ex){
                    throw ex;
                }
                finally
                {
                try{ if(conn!=null){conn.close();}}catch(Exception ex2){logger.log( Level.SEVERE," Exception while closing conneciton ",ex2);} 
                }
            return arrList;
            }
        catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Links an alert event to its task, and to a resource when resid is given, by adding an
     * AlertsToTaskRel row and an optional AlertsToResourceRel row in one DataObject. Every failure
     * is logged and swallowed, so a caller cannot tell whether the links were saved.
     */
    private void relateCurrAlertsToResource(Long resid,Long taskID,Long eventLogID,int alertType) throws  DataAccessException, Exception{

        String sourceMethod="relateCurrAlertsToResource";
        try{
            // Relating alert with task

                Row alertRelRow1=new Row("AlertsToTaskRel");
                alertRelRow1.set("EVENT_LOG_ID",eventLogID);
                alertRelRow1.set("TASK_ID",taskID);
                alertRelRow1.set("ALERT_TYPE",new Integer(alertType));

        SyMLogger.debug(logger,sourceClass,sourceMethod,"Alert relation row : "+alertRelRow1);

                DataObject dobj = SyMUtil.getPersistence().constructDataObject();
                dobj.addRow(alertRelRow1);
            // relating the event with resourceID
            if(resid!=null){
                    Row alertRelRow2=new Row("AlertsToResourceRel");
                    alertRelRow2.set("EVENT_LOG_ID",eventLogID);
                    alertRelRow2.set("RESOURCE_ID",resid);
                    dobj.addRow(alertRelRow2);
                    }

                    synchronized(dobj)
                    {
                    SyMUtil.getPersistence().add(dobj);
                    }

        }catch(DataAccessException ex1){
            SyMLogger.error(logger,sourceClass, sourceMethod,"DataAccessException while relating current alerts with resource.\n",ex1);
            // Exception should not be thrown further;
        }
        catch(Exception ex2){
            SyMLogger.error(logger,sourceClass, sourceMethod,"Exception while relating current alerts with resource.\n",ex2);

        }
    }

    /**
     * Software change alerts for one audit. It loads the enabled list when missing, refreshes the
     * cached list of globally excluded computers, limits the software to IDs with exactly one
     * history entry for this computer in the audit, then runs the newly detected, installed and
     * uninstalled passes in that order. A failure in any pass skips the rest and is wrapped as
     * SyMException 1001.
     */
    public void generateSWAlert(Long taskID,Row auditIDRow,Long customerID,Long technicianID,String loggedOnUser,Long resID) throws SyMException
    {
         String sourceMethod="generateSWAlert";
          TemplatesUtil templatesUtil = new TemplatesUtil();
         try
         {
        	 // As in generateHWAlert, a target ID is mapped to a login ID for scoping the queries,
        	 // while technicianID itself is passed on for the alert details.
        	 Long techID= isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID;
           // Reloaded only when missing or empty; generateInventoryAlerts normally fills it first.
           if(alertsEnabledList == null|| alertsEnabledList.size()==0 )  // ie., to ensure that the alerts is fetched only once
           {
        	   if(isNewAlertsFlow) {
        		   alertsEnabledList=getAlertsEnabledListForTarget(technicianID,customerID);   
        	   } else {
        		   alertsEnabledList=getAlertsEnabledList(technicianID,customerID);
        	   }
           }
         // The list is read from the cache, filled from the database on a miss, and written back
         // on every call with the same cache type argument.
         ArrayList globallyExcludedList=(ArrayList)ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList",2);
         if(globallyExcludedList == null)
             globallyExcludedList=InvDBUtil.getGloballyExcludedComputers();
         ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList",globallyExcludedList,2);
         Long auditID=(Long)auditIDRow.get("AUDIT_ID");
         Long detectedTime=(Long)auditIDRow.get("AUDIT_START_TIME");
         // The resulting IDs feed an IN criterion in all three queries below.
         List validSoftwareList = getValidSoftwareList(auditID, resID);
         // Operation types: 4 = newly detected, 1 = installed, 3 = uninstalled
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,4,customerID,techID,resID,validSoftwareList),4,technicianID,loggedOnUser);
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,1,customerID,techID,resID,validSoftwareList),1,technicianID,loggedOnUser);
         generateInstallUninstallSWAlert(taskID,auditID,getSWAlertQuery(auditID,3,customerID,techID,resID,validSoftwareList),3,technicianID,loggedOnUser);
         }
         catch(Exception ex){
             SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured : ",ex);
             throw new SyMException(1001,ex);
        }

    }

    /**
     * Sends software change alerts for one operation type. operType 1 and 4 share the installed
     * branch and 3 takes the uninstalled branch; any other value leaves alertString null. Each row
     * adds a record while the audit is not complete and sends a notification chosen by the enabled
     * events.
     */
    public void generateInstallUninstallSWAlert(Long taskID,Long auditID,SelectQuery query,int operType,Long technicianID,String loggedOnUser) throws Exception{
            String sourceMethod="generateInstallUninstallSWAlert";
            // Read once, as in populateAndRelateHWAlert: a completed audit gets notifications but
            // no new records.
            boolean isAuditCompleted=InvAuditPopulator.getAuditCompletionStatus(auditID);
            TemplatesUtil templatesUtil = new TemplatesUtil();
        try{
            Properties invDetails=new Properties();
            String alertString=null;
            if(operType==1){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Installation alert generation.");
                alertString="dc.inv.sw.INSTALLED_IN";
            }
            else if(operType==3){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Removed alert generation.");
                alertString="dc.inv.sw.UNINSTALLED_FROM";
            }
            else if(operType==4){
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Function called for SW Newly Detected generation.");
                alertString="dc.inv.sw.NEWLY_DETECTED_IN";
            }
            // Rows use the array layout documented in getSWAlertData, which differs from the
            // select order.
            List arrList=getSWAlertData(query);

            if(arrList !=null && arrList.size()>0)
            {
            int size=arrList.size();
            for(int i=0;i<size;i++){

                    Object temp[]=(Object[])arrList.get(i);
                    Long resid=(Long)temp[0];
                    invDetails.put("$isNewFlowEnabled$", isNewAlertsFlow);
                    invDetails.put("$resource_id$",resid);
                    String computer=(String)temp[1];
                    String swName=(String)temp[2];
                    String swVersion=(String)temp[5];
                    Integer isProhibited=(Integer)temp[3]; // 2 for prohibited softwares, 1 for allowed softwares
                    String domainName=(String)temp[4];
                    Long softwareID=(Long)temp[8];
                    if(isNewAlertsFlow) {
                    	invDetails.put("$target_id$",technicianID);
                    	invDetails.put("$tech_id$",InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                    }
                    else {
                    	invDetails.put("$tech_id$",technicianID);
                    }
                    invDetails.put("$customer_id$",(Long)temp[6]);
                    // softwareType 1 is treated as commercial below, the same value
                    // getSoftwareAlertTypeName labels COMMERCIAL.
                    int softwareType=(Integer)temp[7];
                    invDetails.put("$software_id$", (Long)temp[8]);
                    invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                    int prohibiteColvalue=isProhibited.intValue();
                    // Remarks args are name, version and computer joined by '@@@', for example
                    // 'Editor@@@2.1@@@PC-01'.
                    Object remarksArgs=new StringBuilder().append(swName).append("@@@").append(swVersion).append("@@@").append(computer).toString();

                    invDetails.put("$computer_name$",computer);
                    invDetails.put("$software_name$",swName);
                    invDetails.put("$software_version$",swVersion);
                    invDetails.put("$domain_name$",domainName);
                    invDetails.put("$application.manufacturer$",getSoftwareManufactureName(softwareID));
                    // getInvSystemUsersRow always returns NAME and DOMAIN, defaulting to SYSTEM
                    // and --, so those values replace the '-' defaults here when no installing
                    // user is found.
                    Properties systemUsersProps = getInvSystemUsersRow(resid,softwareID);                   
                    String installedUserName = "-",installedDomainName = "-";
                    if(systemUsersProps.size() != 0) {
                    	installedUserName = String.valueOf(systemUsersProps.get("NAME"));
                    	installedDomainName = String.valueOf(systemUsersProps.get("DOMAIN"));
                    }
                    invDetails.put("$application.installeduseracc$",installedUserName);
                    invDetails.put("$application.installeduserdomain$",installedDomainName);
                    invDetails.put("$device.customername$",CustomerInfoUtil.getInstance().getCustomerName((Long)temp[6]));
                    invDetails.put("$device.ipaddress$",getComputerIPAddress(resid));
                    invDetails.put("$device.platform$",getOSPlatform(resid));
                    invDetails.put("$device.agentversion$",getAgentVersion(resid));
                    // A missing logged-on user becomes '--', the same marker getLoggedOnUsers and
                    // getInstalledUsers use for no match.
                    loggedOnUser=(loggedOnUser==null) ? "--" : loggedOnUser;
                    SyMLogger.debug(logger,sourceClass,sourceMethod, I18NUtil.transformRemarks(alertString,remarksArgs.toString()));


                    // Newly detected (4) is handled exactly like installed (1).
                    if(operType==1 || operType == 4){
                        // Record category precedence: prohibited flag 2 first, then commercial
                        // type 1, then allowed flag 1, else generic installed. Example: a
                        // prohibited commercial package is recorded as PROHIBITED_SW_INSTALLED.
                        if(!isAuditCompleted){
                            SyMLogger.info(logger,sourceClass, sourceMethod,"First time generating Installed Software alerts for the Audit ID: "+auditID);
                            if(prohibiteColvalue == 2){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.PROHIBITED_SW_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(softwareType == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(prohibiteColvalue == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.ALLOWED_SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else{
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.SOFTWARE_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                        }
                        // Installed users come from the install record or the agent; when that
                        // yields nothing usable (null, '-' or '--'), the passed logged-on user is
                        // used.
                        String installedUsers=getInstalledUsers(resid,(Long)invDetails.get("$software_id$"));
                        if(installedUsers==null || "-".equalsIgnoreCase(installedUsers) || "--".equalsIgnoreCase(installedUsers)){
                            installedUsers=loggedOnUser;
                        }
                        invDetails.put("$users_logged_on$",installedUsers);
                            // Read again from the cache that generateSWAlert refreshed; a miss
                            // gives an empty list, so no computer counts as globally excluded.
                            ArrayList globallyExcludedList = (ArrayList)ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList",2);
                            if(globallyExcludedList == null)
                                globallyExcludedList = new ArrayList();
                        // With the generic installed event enabled, every row is sent: prohibited
                        // ones only when the lower-cased computer name is not globally excluded
                        // and getComputersExcludedForSW returns false, commercial ones as
                        // commercial, and all others, allowed included, as generic.
                        if(isAlertEnabled(InvAlertConstants.SOFTWARE_INSTALLED))
                        {
                            if(prohibiteColvalue == 2){
                                if(!globallyExcludedList.contains(computer.toLowerCase()))
                                {
                                if(!InvDBUtil.getComputersExcludedForSW(softwareID,computer.toLowerCase()))
                                    sendInventoryAlert(invDetails , InvAlertConstants.PROHIBITED_SW_INSTALLED);
                                }
                            }
                            else if(softwareType == 1){
                                sendInventoryAlert(invDetails , InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED);
                            }
                            else{
                                sendInventoryAlert(invDetails , InvAlertConstants.SOFTWARE_INSTALLED);
                            }
                        }
                        else
                        {
                            // With the generic event off, only prohibited and commercial rows can
                            // be sent, each gated by its own event; allowed and generic rows are
                            // not sent.
                            if(prohibiteColvalue == 2){
                                if(isAlertEnabled(InvAlertConstants.PROHIBITED_SW_INSTALLED))
                                {
                                    if(!globallyExcludedList.contains(computer.toLowerCase()))
                                    {

                                    if(!InvDBUtil.getComputersExcludedForSW(softwareID,computer.toLowerCase()))
                                        sendInventoryAlert(invDetails , InvAlertConstants.PROHIBITED_SW_INSTALLED);
                                    }
                                }
                            }
                            else if(softwareType == 1){
                                if(isAlertEnabled(InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED))
                                    sendInventoryAlert(invDetails , InvAlertConstants.COMMERCIAL_SOFTWARE_INSTALLED);
                            }
                        }
                    }
                    else if(operType==3){

                         // Uninstall alerts show the agent's logged-on users unless a real
                         // logged-on user was passed in.
                         String loggedOnUsers=getLoggedOnUsers(resid);
                         String usersLoggedOn=(loggedOnUser==null || "-".equalsIgnoreCase(loggedOnUser) || "--".equalsIgnoreCase(loggedOnUser)) ? loggedOnUsers : loggedOnUser;
                         invDetails.put("$users_logged_on$",usersLoggedOn);
                        // Same record precedence as the installed branch, using the uninstalled
                        // alert types.
                        if(!isAuditCompleted){
                            SyMLogger.info(logger,sourceClass, sourceMethod,"First time generating Uninstalled Software alerts for the Audit ID: "+auditID);
                            if(prohibiteColvalue == 2){
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.PROHIBITED_SW_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(softwareType == 1){
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else if(prohibiteColvalue == 1){
                                 InvAlertsUtil.getInstance().addAlert(InvAlertConstants.ALLOWED_SOFTWARE_UN_INSTALLED,alertString,remarksArgs,resid,taskID);
                            }
                            else{
                                InvAlertsUtil.getInstance().addAlert(InvAlertConstants.SOFTWARE_UNINSTALLED,alertString,remarksArgs,resid,taskID);

                            }
                        }
                        // With the generic uninstalled event enabled, commercial rows go out as
                        // commercial and every other row, prohibited included, as generic;
                        // otherwise only commercial rows with their own event enabled are sent.
                        if(isAlertEnabled(InvAlertConstants.SOFTWARE_UNINSTALLED))
                        {
                            if(softwareType == 1){
                                sendInventoryAlert(invDetails,InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED);
                            }
                            else{
                                sendInventoryAlert(invDetails , InvAlertConstants.SOFTWARE_UNINSTALLED);
                            }
                        }
                        else
                        {
                            if(softwareType == 1){
                                 if(isAlertEnabled(InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED))
                                    sendInventoryAlert(invDetails,InvAlertConstants.COMMERCIAL_SOFTWARE_UN_INSTALLED);
                            }
                        }
                    }
            }
            }
            else
            {
                SyMLogger.info(logger,sourceClass, sourceMethod,"received list is empty so not going to generate alert");
            }

        }
            catch(Exception ex2){
                SyMLogger.error(logger,sourceClass, sourceMethod,"Caught exception while generating install/uninstall sw alerts : ", ex2);
                // Rethrown after logging, so generateSWAlert stops before its remaining passes.
                throw ex2;
            }
    }

    /**
     * Returns the agent's LOGGED_ON_USERS for the computer, or '-' when there is no AgentContact
     * row, then checks that value against InvSystemUsers captions of the same computer with the
     * LIKE pattern '*value*'. When no caption contains it, '--' is returned instead. Example:
     * 'alice' is kept only when some caption of that computer contains 'alice'.
     */
    public String getLoggedOnUsers(Long resID)throws DataAccessException{
    	String loggedOnUsers="-";
    	Column resIdCol = Column.getColumn("AgentContact", "RESOURCE_ID");
    	Column loggedOnUsersCol = Column.getColumn("AgentContact", "LOGGED_ON_USERS");
    	Criteria c=new Criteria(resIdCol,resID,QueryConstants.EQUAL);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AgentContact"));
    	sq.addSelectColumn(loggedOnUsersCol);
    	sq.addSelectColumn(resIdCol);
    	sq.setCriteria(c);
		DataObject dObj=DataAccess.get(sq);
        if(dObj != null && ! dObj.isEmpty()) {
	            Row row = dObj.getFirstRow("AgentContact");
	            if(row != null) {
	            	loggedOnUsers = row.get("LOGGED_ON_USERS").toString();
	            }
        }
        DataObject dataObject = DataAccess.get("InvSystemUsers",
        		new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resID, QueryConstants.EQUAL).and
        		(new Criteria(Column.getColumn("InvSystemUsers", "CAPTION"), "*" + loggedOnUsers + "*", QueryConstants.LIKE,false)));
        // An empty match result replaces the agent value with '--', the marker callers treat as
        // unknown.
        if(dataObject.isEmpty()){
        	return "--";
        }
		return loggedOnUsers;
    }

    /**
     * return the select query fired for acquiring software alert data
     * @param auditID
     * @param operType
     * @throws Exception
     */
    private SelectQuery getSWAlertQuery(Long auditID, int operType, Long customerID, Long technicianID, Long resID, List validSoftwareList) throws Exception {
        try {
            //the select query will look like this :-        
        /* select INVAUDITHISTORY.COMPUTER_ID,INVCOMPUTER.CAPTION,INVSW.SOFTWARE_NAME,INVSW.SOFTWARE_VERSION,
         * INVSW.IS_USAGE_PROHIBITED,RESOURCE.DOMAIN_NETBIOS_NAME,INVSW.CUSTOMER_ID,INVSW.SW_TYPE,INVSW.SOFTWARE_ID
          from INVAUDITHISTORY INNER JOIN INVSWAUDITHISTORY ON
          INVAUDITHISTORY.INV_AUDIT_HISTORY_ID=INVSWAUDITHISTORY.INV_AUDIT_HISTORY_ID INNER JOIN INVCOMPUTER ON
          INVAUDITHISTORY.COMPUTER_ID=INVCOMPUTER.COMPUTER_ID inner join INVSW on INVSWAUDITHISTORY.SOFTWARE_ID=INVSW.SOFTWARE_ID
          left join RESOURCE on INVCOMPUTER.COMPUTER_ID=RESOURCE.RESOURCE_ID where INVAUDITHISTORY.AUDIT_ID = 1 and INVAUDITHISTORY.OPERATION_TYPE = 1
          and RESOURCE.CUSTOMER_ID = 1 and user check... and resource check . and sw_family != 2
          and sw id is in our collection
          */
            
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID,QueryConstants.EQUAL);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            // Exact match on operType here, unlike the hardware query, so each pass of
            // generateSWAlert sees only its own operation.
            Criteria crit2 = new Criteria(col2,new Integer(operType),QueryConstants.EQUAL);
            Criteria criteria  = crit1.and(crit2);
            // CUSTOMER_ID is taken from the left-joined Resource table, so rows without a Resource
            // row are dropped.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            
            String id1 = "INV_AUDIT_HISTORY_ID";
            String id2 = "SOFTWARE_ID";
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory","InvSWAuditHistory",new String[]{id1},new String[]{id1},Join.INNER_JOIN));
            query.addJoin(new Join("InvAuditHistory","InvComputer",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("InvSWAuditHistory","InvSW",new String[]{id2},new String[]{id2},Join.INNER_JOIN));
            query.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
            
            // Nine columns in this order; getSWAlertData reads them by position and reorders some.
            query.addSelectColumn(Column.getColumn("InvAuditHistory","COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputer","CAPTION"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW","IS_USAGE_PROHIBITED"));
            query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("InvSW","SW_TYPE"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
            
            // Non-admin technicians only see computers mapped to their login ID.
            boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
            if(technicianID != null && !isAdmin)
            {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
            }

            // A non-null resID narrows the rows to one computer.
            if(resID!=null){
                criteria = criteria.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resID,QueryConstants.EQUAL));
            }
            //for sw_id
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWAuditHistory","SOFTWARE_ID"),validSoftwareList.toArray(),QueryConstants.IN));
            //exclude sw_family 2
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW","SW_FAMILY"),Integer.valueOf(2),QueryConstants.NOT_EQUAL));

            query.setCriteria(criteria);
            return query;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * return the list containing details of the software's to be displayed in the software alert.
     * @param query
     * @throws Exception
     */
    public List getSWAlertData(SelectQuery query) throws Exception
    {
        String sourceMethod = "getSWAlertData";
        
        try
        {
            //the list shld look like :-
            /*
             *  arraylist contains multiple objects, each object being an array containing the following fields in the following order
             *  compID,compName,softName,isUsageProhibited,domainName,softVersion,custID,sw_type,softID
             */
            
            
            List arrList = new ArrayList();
            RelationalAPI relapi = RelationalAPI.getInstance();
            
            
            Connection conn = null;
            try
            {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query,conn);
                while(ds.next())
                {
                    // Output index 3 takes column 5, IS_USAGE_PROHIBITED, and index 5 takes column
                    // 4, SOFTWARE_VERSION, so the array order differs from the select order.
                    Object[] value = new Object[9];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    value[2] = ds.getValue(3);
                    value[3] = ds.getValue(5);
                    value[4] = ds.getValue(6);
                    value[5] = ds.getValue(4);
                    value[6] = ds.getValue(7);
                    value[7] = ds.getValue(8);
                    value[8] = ds.getValue(9);
                    
                    arrList.add(value);
                }
                // Closed only after a full read; the connection is closed in finally either way.
                ds.close();
            }
            catch(Exception ex)
            {
                throw ex;
            }
            finally
            {
                try
                {
                    if(conn!=null)
                        conn.close();
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
                }
            }
            return arrList;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * this method will return a list of domain names for the current audited interval
     * @param auditID
     * @param customerID
     * @throws Exception
     */
    
    private List getDomainsInCurrAudit(Long auditID, Long customerID, Long technicianID) throws Exception
    {
        String sourceMethod = "getDomainsInCurrAudit";
        try
        {
            // Selects distinct DOMAIN_NETBIOS_NAME values of computers linked to the audit for the
            // customer, narrowed for non-admins by UserResourceMapping; each value drives one
            // summarizeAlerts pass.
            Column col = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
            Criteria crit = new Criteria(col,auditID,QueryConstants.EQUAL);
            crit= crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
             
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
            query.addJoin(new Join("InvAuditToComputerRel","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addSelectColumn((new Column("Resource","DOMAIN_NETBIOS_NAME")).distinct());
            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            
            if(technicianID != null && !isAdmin)
            {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
            }
            query.setCriteria(crit);
             
            List lisDomains = new ArrayList();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try
            {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query,conn);
                while(ds.next())
                {
                    lisDomains.add((String)ds.getValue(1));
                }
                ds.close();
            }
            catch(Exception ex)
            {
                throw ex;
            }
            finally
            {
                try
                {
                    if(conn!=null)
                        conn.close();
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
                }
            }
            return lisDomains;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    //alert summarisation for one audit
    public void summarizeAlerts(Long taskID, String domainName, Row auditIDRow, boolean isNotify, Long customerID, Long technicianID, Long mailAlertTime) throws SyMException {
        String sourceMethod = "summarizeAlerts";
        try {
            // Runs the summary writers for one domain in a fixed order. Only summarizeClientScan
            // throws, and its SyMException is wrapped in a new one here; every other writer logs
            // and swallows its own errors, so later writers still run. mailAlertTime is only
            // logged.
            Long auditID = (Long)auditIDRow.get("AUDIT_ID");
            
            SyMLogger.debug(logger,sourceClass,sourceMethod,"Audit Row : " + auditIDRow);
			//generate summary of not done, success, failed
			summarizeClientScan(domainName,auditID,customerID,technicianID);
            		           
  		 	SyMLogger.info(logger,sourceClass,sourceMethod,"Mail Alert Time to Summarize : "+mailAlertTime);
		     //summarize prohibited software
            summarizeProhibitedSW(taskID,domainName,auditID,customerID,technicianID);

			//summarize newly detected software
			summarizeNewlyDetectedSW(auditID,domainName,customerID,technicianID);
			
			//summarize newly detected hardware
            summarizeNewlyDetectedHW(auditID,domainName,customerID,technicianID);

            //summarize removed hardware
            summarizeRemovedHW(domainName,auditID,customerID,technicianID);
			
			//summarize newly installed software
			summarizeNewlyInstalledSW(domainName,auditID,customerID,technicianID);

			//summarize uninstalled software
			summarizeUninstalledSW(domainName,auditID,customerID,technicianID);
        } catch(SyMException ex) {
            SyMLogger.error( logger, sourceClass, sourceMethod, "Caught Exception while generating Summary alerts : ", ex);
            throw new SyMException( 1001, ex);
        }
    }

    /**
     * clears out the summary table entries of the given customer (and technician, where the table is per technician)
     * @param customerID
     * @param technicianID
     * @throws SyMException
     */
    private void clearSummaryAlerts(Long customerID, Long technicianID) throws SyMException {
        // Runs before the per-domain summaries. Seven tables are cleared for this customer and
        // technician; the unlicensed and expired license tables are cleared for the whole
        // customer, because a null technician makes deleteTableEntries skip the TECH_ID filter. A
        // failing deletion stops the rest and is wrapped as SyMException 1001.
        try {
			deleteTableEntries("InvCustTechScanSummary",customerID,technicianID);

			//clear out unlicensed alert software summary
			deleteTableEntries("InvCustTechUnderLicSWAlert",customerID,null);

			//clear out expired alert software summary
			deleteTableEntries("InvCustTechExpiredLicAlert",customerID,null);
          
           //clear out data of table InvCustTechPSWSummary
           deleteTableEntries("InvCustTechPSWSummary",customerID,technicianID);
        
			//clear out data of table InvCustTechNewlyDetectedSW
			deleteTableEntries("InvCustTechNewlyDetectedSW",customerID,technicianID);
        
			//clear out data of table InvCustTechNewlyIdentifiedHW
			deleteTableEntries("InvCustTechNewlyIdentifiedHW",customerID,technicianID);

			//clear out data of table InvCustTechRemovedHW
			deleteTableEntries("InvCustTechRemovedHW",customerID,technicianID);

			//clear out data of table InvCustTechNewlyInstalledSW
			deleteTableEntries("InvCustTechNewlyInstalledSW",customerID,technicianID);

          //clear out data of table InvCustTechUnInstalledSW
          deleteTableEntries("InvCustTechUnInstalledSW",customerID,technicianID);
              }
              catch(Exception ex) {
                  SyMLogger.error( logger, sourceClass, "", "Caught Exception while clearing Summary alerts : ", ex);
                  throw new SyMException( 1001, ex);
              }
    }

    /**
     * Deletes the customer's rows of tableName, and only the technician's when technicianID is not
     * null; the table needs a CUSTOMER_ID column and, when filtered, a TECH_ID column.
     */
    private void deleteTableEntries(String tableName, Long customerID, Long technicianID) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName,"CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			if (technicianID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"TECH_ID"),technicianID,QueryConstants.EQUAL));
			}
			SyMLogger.debug(logger,sourceClass,"deleteTableEntries", "Delete Table:"+tableName+" with criteria : "+criteria);
            DataAccess.delete(tableName,criteria);
        }
		catch (Exception ex) {
		   throw ex;
		}
    }

	/**
	 * records the current audit time for the audit id, keeping the previous audit time of the customer's technicians
	 * @param auditID
	 * @param customerID
	 * @param technicianID
	 * @throws SyMException
	 */
	public void populateAuditInterval(Long auditID, Long customerID, Long technicianID) throws SyMException {
		// Maintains InvCustTechAuditTimeInt, one row per audit, customer and login ID. Admins
		// write rows for every login holding the All_Managed_Computer role, others only their own.
		// The most recent earlier CURR_AUDIT_TIME of those logins becomes PREV_AUDIT_TIME of new
		// rows; when rows for this audit already exist, only their current time is refreshed.
		String sourceMethod = "populateAuditInterval";
        try {
                //get the isScheduledScan Value
                boolean isScheduledScan = InvDataPopulator.isScheduledScan(auditID);
                // Stored on inserted rows as IS_SCHEDULED_SCAN.
                Boolean scheduledScan = Boolean.FALSE;
                if(isScheduledScan){
                	scheduledScan=Boolean.TRUE;
                }
                ArrayList admList=new ArrayList();
				        boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
                // The admin decision widens every query below from one login ID to the whole role.
                if(isAdmin){
                	admList=InvDBUtil.getLoginIDsForAAARoleName("All_Managed_Computer");
                }else{
                	admList.add(technicianID);
                }
				//fetch the latest previous audit time :-
				String lastAuditTime = null;
                // Finds the earlier row to chain from: the rows of these logins are sorted on
                // CURR_AUDIT_TIME_LONG and Range(0, 1) keeps only the first.
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvCustTechAuditTimeInt"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria userCriteria = new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                userCriteria=userCriteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "TECH_ID"),admList.toArray(), QueryConstants.IN));
                query.setCriteria(userCriteria);
                
                SortColumn sortColumn = new SortColumn(Column.getColumn("InvCustTechAuditTimeInt","CURR_AUDIT_TIME_LONG"),false);
                query.addSortColumn(sortColumn);
                query.setRange(new Range(0, 1));
                DataObject oldDObj = SyMUtil.getPersistence().get(query);
                Row oldRow=null;
                if(oldDObj != null && !oldDObj.isEmpty()) {
                	oldRow=oldDObj.getFirstRow("InvCustTechAuditTimeInt");
                	lastAuditTime=(String)oldRow.get("CURR_AUDIT_TIME");
                }
                Row row=null;
                Long time = System.currentTimeMillis();
                // Rows of this audit for the same logins; whether any exist decides between
                // updating and inserting.
                Criteria criteria = new Criteria(new Column("InvCustTechAuditTimeInt", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                criteria=criteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "TECH_ID"),admList.toArray(), QueryConstants.IN));
                
                DataObject dataObject=SyMUtil.getPersistence().get("InvCustTechAuditTimeInt",criteria);
                 Iterator it=null;
                 Row auditRow=null;

                // Rerun for the same audit: both current-time columns are refreshed, while
                // PREV_AUDIT_TIME and IS_SCHEDULED_SCAN keep their first values.
                if(dataObject != null && !dataObject.isEmpty()) {
                    it = dataObject.getRows("InvCustTechAuditTimeInt");
                        if(it != null) {
                            while (it.hasNext()) {
                                auditRow = (Row) it.next();
                                if(auditRow != null) {
                                    auditRow.set("CURR_AUDIT_TIME_LONG", time);
                                    auditRow.set("CURR_AUDIT_TIME", SyMUtil.getDate(time));
                                    dataObject.updateRow(auditRow);
                                }
                            }
                         SyMUtil.getPersistence().update(dataObject);
                        }
                }else {
                    // First run for this audit: one row per login ID, all stamped with the same
                    // time. Example: an admin run with logins 5 and 9 inserts two rows sharing
                    // CURR_AUDIT_TIME_LONG.
                    DataObject dobj = SyMUtil.getPersistence().constructDataObject();
                    for(int index = 0; index < admList.size(); index++) {
                        row = new Row("InvCustTechAuditTimeInt");
                        row.set("AUDIT_ID", auditID);
                        row.set("CUSTOMER_ID", customerID);
                        row.set("TECH_ID", Long.valueOf(admList.get(index).toString()));
                        row.set("IS_SCHEDULED_SCAN", scheduledScan);
                        row.set("CURR_AUDIT_TIME_LONG", time);
                        // Left unset when no earlier audit time exists for these logins.
                        if(lastAuditTime != null){
                            row.set("PREV_AUDIT_TIME", lastAuditTime);
                        }
                        row.set("CURR_AUDIT_TIME", SyMUtil.getDate(time));
                        dobj.addRow(row);
                    }
                 // The new rows in a fresh DataObject are saved through update.
                 SyMUtil.getPersistence().update(dobj);
                }
		} catch (Exception ex) {
              SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while populating Audit Interval.", ex);
              throw new SyMException( 1001, ex);
		}
	}

	/**
	 * this method is called for a particular audit id to summarize the domain wise scan status count
	 * @param auditID
	 * @param customerID
	 * @param technicianID
	 * @throws SyMException
	 */
	public void summarizeClientScan(String domainName, Long auditID, Long customerID, Long technicianID) throws SyMException {
		//this method will summarize 4 Kinds of Client Scan Messages :-
		//Success, Failure, Not Done, Agent Connection Failed
		String sourceMethod = "summarizeClientScan";
		try {
			//The hash will have the scan status as the key and the count as the value
			HashMap hash = getScanCount(domainName,auditID,customerID, technicianID);
			// Status keys as used here: 2 is counted as success, 0 as failure, -1 as not done and
			// 1 as agent connection failed. A status with no computers is absent from the map and
			// counts as zero.
			Integer successCount = (Integer) hash.get(2);
			Integer failureCount = (Integer) hash.get(0);
			Integer notDoneCount = (Integer) hash.get(-1);
			Integer agentConnFailed = (Integer) hash.get(1);
			//add not done and agent conn failed and call it not done
			if (successCount == null) {
			successCount = 0;
			}
			if (failureCount == null) {
			failureCount = 0;
			}
			if (notDoneCount == null) {
			notDoneCount = 0;
			}
			if (agentConnFailed == null) {
			agentConnFailed = 0;
			}
			// Example: counts {2: 8, 0: 1, -1: 2, 1: 3} give success 8, failed 1, not done 5 and
			// total 14. Statuses other than these four add to no column and not to the total.
			notDoneCount += agentConnFailed;
	 
			Integer total = (successCount + failureCount + notDoneCount);
	 
			// One row per domain per run; clearSummaryAlerts removed the previous run's rows.
			Row scanSummaryRow = new Row("InvCustTechScanSummary");
			scanSummaryRow.set("CUSTOMER_ID", customerID);
			scanSummaryRow.set("TECH_ID", technicianID);
			scanSummaryRow.set("DOMAIN_NETBIOS_NAME", domainName);
			scanSummaryRow.set("TOTAL_COMPUTERS_COUNT", total);
			scanSummaryRow.set("SCAN_SUCCESS_COUNT", successCount);
			scanSummaryRow.set("SCAN_FAILED_COUNT", failureCount);
			scanSummaryRow.set("SCAN_NOT_DONE_COUNT", notDoneCount);
	 
			DataObject dobj = SyMUtil.getPersistence().constructDataObject();
			dobj.addRow(scanSummaryRow);
			SyMLogger.debug(logger,sourceClass,sourceMethod, "DataObject : "+dobj);
			SyMUtil.getPersistence().add(dobj);
		}
		catch (Exception ex) {
		SyMLogger.error( logger, sourceClass, sourceMethod, "Caught Exception while generating Scan Summary alerts.", ex);
              throw new SyMException( 1001, ex);
		}
	}

	/**
	 * Counts computers of the audit per SCAN_STATUS for one domain and customer. Only computers
	 * with a ManagedComputer row count, the scope criteria from SoMUtil apply, and non-admins see
	 * only their mapped computers. The query selects the status first and the count second, which
	 * getKeyValuePairData turns into a status to count map.
	 */
	private HashMap getScanCount(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
		String sourceMethod = "getScanCount";
		try {
            Column col = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
			Criteria criteria1 = new Criteria(col,auditID,QueryConstants.EQUAL);

			Column col1 = Column.getColumn("InvAuditToComputerRel","SCAN_STATUS");
			Column col2 = Column.getColumn("Resource","DOMAIN_NETBIOS_NAME");
			Criteria criteria2 = new Criteria(col2,domainName,QueryConstants.EQUAL,false);
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            criteria = criteria.and(criteria1.and(criteria2));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));

			List groupColList = new ArrayList();
			groupColList.add(col1);
			GroupByClause groupByClause = new GroupByClause(groupColList);

			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
			query.addJoin(new Join("InvAuditToComputerRel","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("InvAuditToComputerRel", "SCAN_STATUS"));
			query.addSelectColumn((new Column("InvAuditToComputerRel","RESOURCE_ID")).count());
      
            boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
			
			if(technicianID != null && !isAdmin)
			{
				query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
			}

			query.setCriteria(criteria);
			query.setGroupByClause(groupByClause);

			return getKeyValuePairData(query);
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Runs a two-column query and maps column 1 to column 2; a repeated key keeps the last row's
	 * value, so callers must select the key first and the value second. The SQL is rendered only
	 * for the debug log.
	 */
	public HashMap getKeyValuePairData(SelectQuery query) throws Exception
	{
		String sourceMethod = "getKeyValuePairData";
        try
        {
			SyMLogger.debug(logger,sourceClass,sourceMethod, "Received query : "+RelationalAPI.getInstance().getSelectSQL(query));
			 HashMap hash = new HashMap();
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			try
			{
				conn = relapi.getConnection();
				DataSet ds = relapi.executeQuery(query,conn);
				while(ds.next())
				{
					Object key = ds.getValue(1);
					Object value = ds.getValue(2);
					hash.put(key,value);
				}
				ds.close();
			}
			catch(Exception ex)
			{
				throw ex;
			}
			finally
			{
				try
				{
					if(conn!=null)
						conn.close();
				}
				catch(Exception ex)
				{
					
					logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
				}
			}
			return hash;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

    /**
     * Prohibited software summary for one domain. hash1 counts installs per software on computers
     * of this audit and hash2 across the domain; each software in hash1 gets a summary row with
     * both counts and its computer list, and each affected computer gets a
     * PROHIBITED_SW_IDENTIFIED alert through iterateHashAndSend. Rows are saved in one add after
     * the loop, and any error is logged and ends the method.
     */
    private void summarizeProhibitedSW(Long taskID, String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeProhibitedSW";
        try {
            String computerName = "";
            String softwareName = "";
            String softwareVersion = "";
            Properties invDetails = new Properties();
            HashMap hash1 = getKeyValuePairData(getProhibitedSWQuery(domainName, auditID, customerID, technicianID));
            // A null auditID drops the audit join, so these counts cover all managed software
            // relations in the domain.
            HashMap hash2 = getKeyValuePairData(getProhibitedSWQuery(domainName, null, customerID, technicianID));

            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            // The query is cloned per software below because getComputersBySWID replaces its
            // criteria; without the clone each software's filter would be stacked on the previous
            // one.
            SelectQuery pswQuery = getProhibitedSWToComputerRelQuery(domainName, auditID, customerID, technicianID);
            // Fetched once and filtered in memory per software by getComputersBySWIDHash.
            DataObject relDobj = getProhibitedSWToComputerRelDO(domainName, auditID, customerID, technicianID);
            Iterator iterator = hash1.keySet().iterator();
            while (iterator.hasNext()) {
                Long swID = (Long) iterator.next();
                // A software ID without an InvSW row is logged and skipped, though its computer
                // list is built beforehand.
                Row swRow = InvDBUtil.getSWRowByID(swID);
                invDetails.put("$software_id$", swID);
                String computers = getComputersBySWID((SelectQuery) pswQuery.clone(), swID, false, null);
                if (swRow != null) {
                    softwareName = (String) swRow.get("SOFTWARE_NAME");
                    softwareVersion = (String) swRow.get("SOFTWARE_VERSION");
                    invDetails.put("$tech_id$", technicianID);
                    invDetails.put("$customer_id$", customerID);
                    int softwareType = ((Integer) swRow.get("SW_TYPE")).intValue();
                    invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                    Row row = new Row("InvCustTechPSWSummary");
                    row.set("CUSTOMER_ID", customerID);
                    row.set("TECH_ID", technicianID);
                    row.set("DOMAIN_NETBIOS_NAME", domainName);
                    row.set("SOFTWARE_NAME", softwareName);
                    row.set("SOFTWARE_VERSION", softwareVersion);
                    // TOTAL_INSTALL_COUNT is null when hash2 has no entry for this software.
                    row.set("TOTAL_INSTALL_COUNT", (Integer) hash2.get(swID));
                    row.set("CURRSCAN_INSTALL_COUNT", (Integer) hash1.get(swID));
                    String installedComp = computers;
                    if (computers != null) {
                        // Lists longer than 250 characters keep their first 249 characters plus
                        // '...': a 300-character list becomes 252 characters in COMPUTERS_TRIMMED,
                        // while INSTALLED_COMPUTERS keeps the full list.
                        if (computers.length() > 250) {
                            installedComp = computers.substring(0, 249) + "...";
                        }
                    }
                    row.set("COMPUTERS_TRIMMED", installedComp);
                    row.set("INSTALLED_COMPUTERS", computers);
                    invDetails.put("$domain_name$", domainName);
                    invDetails.put("$software_name$", softwareName);
                    invDetails.put("$software_version$", softwareVersion);
                    dobj.addRow(row);
                    // invDetails is reused across software, so keys such as $computer_name$ and
                    // $resource_id$ carry over until overwritten.
                    HashMap compHash = getComputersBySWIDHash(relDobj, swID);
                    iterateHashAndSend(taskID, compHash, invDetails, InvAlertConstants.PROHIBITED_SW_IDENTIFIED);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row return null for SW_ID : " + swID);
                }
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Prohibited SW DataObject in " + domainName + " : " + dobj);
            if (dobj != null && !dobj.isEmpty()) {
                SyMUtil.getPersistence().add(dobj);
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while generating Prohibited SW alerts : ", ex);
        }

    }

    /**
     * Builds the per-software count query for prohibited software in a domain: SOFTWARE_ID and its
     * count, grouped by SOFTWARE_ID and restricted by IS_USAGE_PROHIBITED and the domain. With an
     * auditID the managed software is joined through InvAuditToComputerRel to Resource and
     * filtered by audit; without one it is joined to Resource directly.
     */
    private SelectQuery getProhibitedSWQuery(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
        try {
            if (auditID != null) {
                SyMLogger.info(logger, sourceClass, "getProhibitedSWQuery", "Audit ID is not null");
            } else {
                SyMLogger.info(logger, sourceClass, "getProhibitedSWQuery", "Audit ID is null");
            }
            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            Criteria crit2 = new Criteria(col, new Integer(2), 0);

            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);

            Join join1 = null;
            if (auditID != null) {
                join1 = new Join("InvComputerToManagedSWRel", "InvAuditToComputerRel", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            }
            Join join2 = new Join("InvComputerToManagedSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            Join join3 = null;
            if (auditID != null) {
                join3 = new Join("InvAuditToComputerRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            } else {
                join3 = new Join("InvComputerToManagedSWRel", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            }

            Column col2 = Column.getColumn("InvSW", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(col2);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            crit2 = crit2.and(crit3);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerToManagedSWRel"));
            if (join1 != null) {
                query.addJoin(join1);
            }
            query.addJoin(join2);
            query.addJoin(join3);

            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            // Selected second so getKeyValuePairData maps SOFTWARE_ID to its count.
            query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID").count());
            //add user restriction if any            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            if (auditID != null) {

                Column col1 = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
                Criteria crit1 = new Criteria(col1, auditID, 0);
                query.setCriteria(crit1.and(crit2));
            } else {
                query.setCriteria(crit2);
            }
            query.setGroupByClause(groupByClause);

            return query;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Writes one InvCustTechNewlyDetectedSW row per software name and version newly detected
     * (operation type 4) in this audit and domain, with the number of computers and their names
     * aggregated by the database.
     */
    private void summarizeNewlyDetectedSW(Long auditID, String domainName, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyDetectedSW";
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            selectQuery.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory",
                           new String[] {"INV_AUDIT_HISTORY_ID"}, new String[] {"INV_AUDIT_HISTORY_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWAuditHistory", "InvSW",
                            new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            selectQuery.addJoin(new Join("InvAuditHistory", "Resource",
                            new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));             
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            groupByCols.add(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            // Column 3 is the computer count; column 4, added below, is the aggregated name list.
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());

            // The aggregate depends on the database: on MSSQL the function named
            // ARRAY_STRING_ARRAY_ARG is applied to the name column, elsewhere STRING_AGG with ','.
            // Either way column 4 is read as a string.
            String dbName = DBUtil.getActiveDBName();
            boolean isMSSQL = dbName.equalsIgnoreCase("mssql");
            Column computerNameList;
            if (isMSSQL) {
                computerNameList = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[] { new Column("Resource", "NAME") });
            } else {
                computerNameList = Column.createFunction("STRING_AGG", new Object[] { new Column("Resource", "NAME"), ","});
            }
            computerNameList.setColumnAlias("computer_list");
            computerNameList.setType(1);
            selectQuery.addSelectColumn(computerNameList);

            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), 4, 0));

            if (technicianID != null && !DMUserHandler.isUserManagingAllComputers(technicianID)) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            selectQuery.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Summarize Newly Detected Software Query  :" + relapi.getSelectSQL(selectQuery));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();

            while (ds.next()) {
                String swName = ds.getValue(1).toString();
                String swVersion = ds.getValue(2).toString();
                String computers = ds.getValue(4).toString();
                Row row = new Row("InvCustTechNewlyDetectedSW");
                row.set("CUSTOMER_ID", customerID);
                row.set("TECH_ID", technicianID);
                row.set("DOMAIN_NETBIOS_NAME", domainName);
                row.set("SOFTWARE_NAME", swName);
                row.set("SOFTWARE_VERSION", swVersion);
                row.set("DETECTED_COUNT", Integer.parseInt(ds.getValue(3).toString()));
                row.set("DETECTED_COMPUTERS", computers);
                // Same trimming as the prohibited summary: over 250 characters keeps 249 plus
                // '...', while DETECTED_COMPUTERS keeps the full list.
                if ((computers != null) && (computers.length() > 250)) {
                    computers = computers.substring(0, 249) + "...";
                }
                row.set("COMPUTERS_TRIMMED", computers);
                dobj.addRow(row);
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly Detected SW DataObject in " + domainName + " : " + dobj);
            // Nothing is written when no software was detected.
            if ((dobj != null) && (!dobj.isEmpty())) {
                SyMUtil.getPersistence().add(dobj);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while generating New detected SW alert : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating New detected SW alert : ", ex);
        } finally {
            // Dataset and connection are closed in finally, dataset first, so both are released on
            // error.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing connection : ", e);
            }
        }
    }

    /**
     * Newly installed software (operation type 1) summary for one domain. The first query maps
     * each software to its highest COMPUTER_ID and install count in this audit, and the second to
     * its install count across all audits. Example: software 42 installed on computers 101 and 105
     * in this audit and 9 times overall yields RECENTLY_INSTALLED_RESID 105,
     * CURRSCAN_INSTALL_COUNT 2 and TOTAL_INSTALL_COUNT 9.
     */
    public void summarizeNewlyInstalledSW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyInstalledSW";
        try {
            HashMap hash1 = new HashMap();

            SelectQuery query = getNewlyInstalledSWQuery(domainName, auditID, true, customerID, technicianID);
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object key = ds.getValue(1);
                    Object[] value = new Object[2];
                    value[0] = ds.getValue(2);
                    value[1] = ds.getValue(3);
                    hash1.put(key, value);
                }
                ds.close();
            } catch (Exception ex) {
                throw ex;
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex2) {
                    logger.log(Level.SEVERE, " Exception while closing conneciton ", ex2);
                }
            }
            // Without the resource column the count is column 2, the shape getKeyValuePairData
            // needs.
            HashMap hash2 = getKeyValuePairData(getNewlyInstalledSWQuery(domainName, null, false, customerID, technicianID));
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Iterator iterator = hash1.keySet().iterator();
            while (iterator.hasNext()) {
                Long swID = (Long) iterator.next();
                Row swRow = InvDBUtil.getSWRowByID(swID);
                if (swRow != null) {
                    Row row = new Row("InvCustTechNewlyInstalledSW");
                    row.set("CUSTOMER_ID", customerID);
                    row.set("TECH_ID", technicianID);
                    row.set("DOMAIN_NETBIOS_NAME", domainName);
                    row.set("SOFTWARE_NAME", (String) swRow.get("SOFTWARE_NAME"));
                    row.set("SOFTWARE_VERSION", (String) swRow.get("SOFTWARE_VERSION"));
                    row.set("TOTAL_INSTALL_COUNT", (Integer) hash2.get(swID));
                    // hash1 always holds an array for keys taken from its own key set.
                    Object[] value = (Object[]) hash1.get(swID);
                    row.set("RECENTLY_INSTALLED_RESID", (Long) value[0]);
                    row.set("CURRSCAN_INSTALL_COUNT", (Integer) value[1]);
                    dobj.addRow(row);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row return null for SW_ID : " + swID);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly Installed SW DataObject in " + domainName + " : " + dobj);
            if (dobj != null && !dobj.isEmpty()) {
                SyMUtil.getPersistence().add(dobj);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while generating New Installed SW alerts : ", ex);
        }
    }

    /**
     * Groups InvSWAuditHistory rows of operation type 1 by SOFTWARE_ID for a domain and customer.
     * With bIncludeResID the maximum COMPUTER_ID is selected between the ID and the count, moving
     * the count to column 3; a null auditID drops the audit filter.
     */
    private SelectQuery getNewlyInstalledSWQuery(String domainName, Long auditID, boolean bIncludeResID, Long customerID, Long technicianID) throws Exception {
        String sourceMethod = "getNewlyInstalledSWQuery";
        try {
            Column col11 = Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(col11);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2, new Integer(1), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit2 = crit2.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            crit2 = crit2.and(crit3);
            String id1 = "INV_AUDIT_HISTORY_ID";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{id1}, new String[]{id1}, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));           
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"));
            if (bIncludeResID) {
                query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID").maximum());
            }
            query.addSelectColumn(new Column("InvSWAuditHistory", "SOFTWARE_ID").count());
            //add user restriction if any            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            if (auditID != null) {

                Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
                Criteria crit1 = new Criteria(col1, auditID, 0);
                query.setCriteria(crit1.and(crit2));
            } else {
                query.setCriteria(crit2);
            }
            query.setGroupByClause(groupByClause);

            return query;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Writes one InvCustTechUnInstalledSW row per software and computer uninstalled (operation
     * type 3) in this audit and domain. Rows with a null software or computer ID, or without an
     * InvSW row, are skipped, and the DataObject is saved only when at least one row was added.
     * Errors are logged and end the method.
     */
    private void summarizeUninstalledSW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeUninstalledSW";
        try {
            boolean isAdded = false;
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, 0);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2, new Integer(3), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit3 = crit3.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object)customerID, 0));
            String id1 = "INV_AUDIT_HISTORY_ID";
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[] { id1 }, new String[] { id1 }, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID").distinct());
            query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                crit3 = crit3.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            query.setCriteria(crit1.and(crit2.and(crit3)));
            List<Object> arrList = new ArrayList<Object>();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object[] value = new Object[2];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    if ((value[0] == null) || (value[1] == null)) {
                        continue;
                    }
                    // Name and version come from the current InvSW row, not from the history
                    // entry.
                    Row swRow = InvDBUtil.getSWRowByID((Long)value[0]);
                    if (swRow != null) {
                        Row row = new Row("InvCustTechUnInstalledSW");
                        row.set("CUSTOMER_ID", (Object)customerID);
                        row.set("TECH_ID", (Object)technicianID);
                        row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                        row.set("SOFTWARE_NAME", (Object)((String)swRow.get("SOFTWARE_NAME")));
                        row.set("SOFTWARE_VERSION", (Object)((String)swRow.get("SOFTWARE_VERSION")));
                        row.set("RESOURCE_ID", (Object)((Long)value[1]));
                        dobj.addRow(row);
                        if (!isAdded) {
                            isAdded = true;
                        }
                    }
                }
                ds.close();
            }
            catch (Exception ex2) {
                throw ex2;
            }
            finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception ex3) {
                    InvAlertsHandler.logger.log(Level.SEVERE, " Exception while closing conneciton ", ex3);
                }
            }
            if (isAdded) {
                SyMUtil.getPersistence().add(dobj);
            }
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "\t\tUNINSTALLED SW : " + arrList);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }

    /**
     * Writes one InvCustTechNewlyIdentifiedHW row per hardware name and type newly detected
     * (operation type 4) in this audit and domain, with the computer count and the
     * database-aggregated computer names, using the same MSSQL or STRING_AGG choice as
     * summarizeNewlyDetectedSW.
     */
    private void summarizeNewlyDetectedHW(Long auditID, String domainName, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyDetectedHW";
        Connection connection = null;
        DataSet dataset = null;
        try {
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            selectQuery.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[] { "INV_AUDIT_HISTORY_ID" }, new String[] { "INV_AUDIT_HISTORY_ID" }, 2));
            // The audit entry reaches Resource and InvHW through InvHWComponent by COMPONENT_ID.
            selectQuery.addJoin(new Join("InvHWAuditHistory", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
            selectQuery.addJoin(new Join("InvHWComponent", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            groupByCols.add(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            final GroupByClause groupByClause = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
            final String dbName = DBUtil.getActiveDBName();
            final boolean isMSSQL = dbName.equalsIgnoreCase("mssql");
            // Aggregated, comma separated computer names for each hardware group
            Column computerNameList;
            if (isMSSQL) {
                computerNameList = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[] { new Column("Resource", "NAME") });
            }
            else {
                computerNameList = Column.createFunction("STRING_AGG", new Object[] { new Column("Resource", "NAME"), "," });
            }
            computerNameList.setColumnAlias("computer_list");
            computerNameList.setType(1);
            selectQuery.addSelectColumn(computerNameList);
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), (Object)4, 0));
            if (technicianID != null && !DMUserHandler.isUserManagingAllComputers(technicianID)) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            selectQuery.setCriteria(criteria);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Summarize Newly Detected Hardware Query  :" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            final DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            while (dataset.next()) {
                final String hwName = dataset.getValue(1).toString();
                final String hwType = dataset.getValue(2).toString();
                final String computers = dataset.getValue(4).toString();
                final Row row = new Row("InvCustTechNewlyIdentifiedHW");
                row.set("CUSTOMER_ID", (Object)customerID);
                row.set("TECH_ID", (Object)technicianID);
                row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                row.set("HW_NAME", (Object)hwName);
                row.set("HW_TYPE", (Object)hwType);
                row.set("DETECTED_COUNT", (Object)Integer.parseInt(dataset.getValue(3).toString()));
                row.set("DETECTED_COMPUTERS", (Object)computers);
                String installedComp = computers;
                // Same trimming rule: over 250 characters keeps 249 plus '...'.
                if (computers != null && computers.length() > 250) {
                    installedComp = computers.substring(0, 249) + "...";
                }
                row.set("COMPUTERS_TRIMMED", (Object)installedComp);
                dobj.addRow(row);
            }
            // The DataObject is added even when no rows were read.
            SyMUtil.getPersistence().add(dobj);
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex2) {
                SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception while closing connection : ", ex2);
            }
        }
    }

    /**
     * Writes InvCustTechRemovedHW rows for hardware removed (operation type 3) in this audit and
     * domain. Each history row is resolved to an InvHW row by name and type, and a row is queued
     * only when InvDBUtil finds no removed entry for that hardware, domain, computer, customer and
     * technician and the same entry is not already in this batch.
     */
    private void summarizeRemovedHW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeRemovedHW";
        try {
            boolean isAdded = false;
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, 0);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2, new Integer(3), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit3 = crit3.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            String id1 = "INV_AUDIT_HISTORY_ID";
            String id2 = "RESOURCE_ID";
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[] { id1 }, new String[] { id1 }, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[] { "COMPUTER_ID" }, new String[] { id2 }, 2));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                crit3 = crit3.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            query.setCriteria(crit1.and(crit2.and(crit3)));
            List<Object> arrList = new ArrayList<Object>();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object[] value = new Object[4];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    value[2] = ds.getValue(3);
                    value[3] = ds.getValue(4);
                    // Rows with any null column are skipped; HARDWARE_TYPE must be an Integer for
                    // the cast below.
                    if ((value[0] == null) || (value[1] == null) || (value[2] == null) || (value[3] == null)) {
                        continue;
                    }
                    
                    // The hardware is looked up by name and type; when no row is found the entry
                    // is skipped.
                    Row hwRow = InvDBUtil.getInvHWRowByID(value[2].toString(), ((Integer) value[3]).intValue());
                    if (hwRow != null) {
                        try {
                            Row removedRow = InvDBUtil.getInvRemovedHWRowByID(hwRow.get("HW_NAME").toString(), hwRow.get("COMPONENT_TYPE").toString(),
                                    domainName, Long.parseLong(value[1].toString()), customerID, technicianID);
                            // Skip hardware already recorded as removed or already queued in this batch
                            if (removedRow == null && !InvDBUtil.checkRowExists(dobj,hwRow.get("HW_NAME").toString(),
                                    hwRow.get("COMPONENT_TYPE").toString(),domainName,
                                    Long.parseLong(value[1].toString()),customerID, technicianID)) {
                                Row row = new Row("InvCustTechRemovedHW");
                                row.set("HW_NAME", (Object)((String)hwRow.get("HW_NAME")));
                                row.set("HW_TYPE", (Object)hwRow.get("COMPONENT_TYPE").toString());
                                row.set("CUSTOMER_ID", (Object)customerID);
                                row.set("TECH_ID", (Object)technicianID);
                                row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                                row.set("RESOURCE_ID", (Object)((Long)value[1]));
                                dobj.addRow(row);
                                if (!isAdded) {
                                    isAdded = true;
                                }
                            }
                        }
                        catch (Exception ex4) {
                            // A failure on one row is logged and the remaining rows are still
                            // processed.
                            InvAlertsHandler.logger.log(Level.SEVERE, " Exception while adding removed hardware to InvRemovedHW table ", ex4);
                        }
                    }
                }
                ds.close();
            }
            catch (Exception ex2) {
                throw ex2;
            }
            finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception ex3) {
                    InvAlertsHandler.logger.log(Level.SEVERE, " Exception while closing conneciton ", ex3);
                }
            }
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "\t\tREMOVED HW (AUDIT) : " + arrList);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            if (isAdded) {
                SyMUtil.getPersistence().add(dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }

    /**
     * Under-license check for software of the customer whose REMAINING_COPIES passes the criterion
     * against 0. For each, over-license history is removed first (option 1), a summary row is
     * built from getSWLicenseDetails, and licenseAlertCheck decides whether to record and send
     * UNDER_LICENSE. Summary rows are saved together after the loop; errors are logged and end the
     * method.
     */
    private void generateUnderLicenseAlert(Long resID, Long taskID, Long customerID, Long technicianID) {
        String sourceMethod = "generateUnderLicenseAlert";
        try {
            Properties invDetails = new Properties();
            boolean isAdded = false;
            DataObject newdobj = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), (Object)0L, 7));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    Long swID = (Long)row.get("SOFTWARE_ID");
                    invDetails.put("$software_id$", swID);
                    // Removing the over-license history lets licenseAlertCheck treat the software
                    // as new when it moves from over to under.
                    deleteLicAlertHisDetails(swID, 1);
                    Row swRow = InvDBUtil.getSWRowByID(swID);
                    HashMap hash = getSWLicenseDetails(swID);
                    // getSWLicenseDetails returns a map or throws, so in practice only a missing
                    // InvSW row skips a software here.
                    if (swRow != null && hash != null) {
                        Row summaryRow = new Row("InvCustTechUnderLicSWAlert");
                        summaryRow.set("CUSTOMER_ID", (Object)customerID);
                        summaryRow.set("TECH_ID", (Object)technicianID);
                        summaryRow.set("SOFTWARE_NAME", (Object)((String)swRow.get("SOFTWARE_NAME")));
                        summaryRow.set("SOFTWARE_VERSION", (Object)((String)swRow.get("SOFTWARE_VERSION")));
                        summaryRow.set("PURCHASED_COUNT", (Object)((Integer)hash.get("PURCHASED_COUNT")));
                        summaryRow.set("USED_COUNT", (Object)((Integer)hash.get("USED_COPIES")));
                        summaryRow.set("SHORTAGE_COUNT", (Object)((Integer)hash.get("SHORTAGE_COUNT")));
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", technicianID);
                        newdobj.addRow(summaryRow);
                        if (!isAdded) {
                            isAdded = true;
                        }
                        String swName = (String)swRow.get("SOFTWARE_NAME");
                        String swVersion = (String)swRow.get("SOFTWARE_VERSION");
                        int softwareType = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", this.getSoftwareAlertTypeName(softwareType));
                        long purchaseDateVal;
                        long expiryDateVal;
                        // A missing date is passed as 0 to DateTime.longdateToString.
                        if (hash.get("PURCHASE_DATE") == null) {
                            purchaseDateVal = 0L;
                        }
                        else {
                            purchaseDateVal = Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        }
                        if (hash.get("EXPIRY_DATE") == null) {
                            expiryDateVal = 0L;
                        }
                        else {
                            expiryDateVal = Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        }
                        String dateFormat = "MMM dd, yyyy";
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$", DateTime.longdateToString(expiryDateVal, dateFormat));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        invDetails.put("$purchase_licenses$", (Integer)hash.get("PURCHASED_COUNT"));
                        invDetails.put("$used_licenses$", (Integer)hash.get("USED_COPIES"));
                        invDetails.put("$shortage_licenses$", (Integer)hash.get("SHORTAGE_COUNT"));
                        // invDetails is reused across software, so values not set for this
                        // software carry over from the previous one.
                        this.licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.UNDER_LICENSE);
                    }
                }
                SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Under Licensed SW : " + dobj);
                if (isAdded) {
                    SyMUtil.getPersistence().add(newdobj);
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }

    /**
     * Shared setup for the computer and partition disk space alerts. It loads the enabled list
     * when missing, returns unless the alert type is enabled and resourceID is set, fills the
     * common template variables, then calls the check that matches alertType. Errors are logged
     * only.
     */
    private void generateDiskSpaceAlert(final Long resourceID, final Long taskID, final Long customerID, final Long technicianID, final Long alertType) {
        final String methodName = "generateDiskSpaceAlert";
        TemplatesUtil templatesUtil = new TemplatesUtil();
        try {
            if ((alertsEnabledList == null) || (alertsEnabledList.size() == 0)) {
                if(isNewAlertsFlow) {
                    alertsEnabledList = getAlertsEnabledListForTarget(technicianID, customerID);
                }else{
                    alertsEnabledList = getAlertsEnabledList(technicianID, customerID);
                }
            }
            if ((this.isAlertEnabled(alertType) == true) && (resourceID != null)) {
                final Properties invDetails = new Properties();
                invDetails.put("$isNewFlowEnabled$", (isNewAlertsFlow));
                if(isNewAlertsFlow) {
                    invDetails.put("$target_id$", (technicianID));
                    invDetails.put("$tech_id$", InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                }else{
                    invDetails.put("$tech_id$", (technicianID));
                }
                invDetails.put("$customer_id$", (customerID));
                invDetails.put("$resource_id$", (resourceID));
                invDetails.put("$users_logged_on$", getLoggedOnUsers(resourceID));
                // Computer and domain names are set only when the lookup returns at least two
                // values: index 0 is the name and index 1 the domain.
                final List compDetails = InvDBUtil.getComputerAndDomainName(resourceID);
                if (compDetails.size() >= 2) {
                    final String computerName = (String)compDetails.get(0);
                    final String domainName = (String)compDetails.get(1);
                    invDetails.put("$computer_name$", computerName);
                    invDetails.put("$domain_name$", domainName);
                }
                invDetails.put("$device.customername$",(CustomerInfoUtil.getInstance().getCustomerName(customerID)));
                invDetails.put("$device.ipaddress$", getComputerIPAddress(resourceID));
                invDetails.put("$device.platform$", getOSPlatform(resourceID));
                // Any other alertType gets the common variables but no check.
                if (alertType == InvAlertConstants.DISK_SPACE_ALERT) {
                    generateComputerDiskSpaceAlert(customerID, resourceID, invDetails, alertType);
                }else if (alertType == InvAlertConstants.PARTITION_DISK_SPACE_ALERT) {
                    generateDiskPartitionAlert(customerID, resourceID, invDetails, alertType);
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }

    /**
     * Sends one alert per partition of the computer with DRIVE_TYPE 'Local Disk' whose
     * FREE_PERCENTAGE passes the criterion against the configured percent and whose SIZE passes
     * the criterion against 0. The percent comes from the target's settings in the new flow,
     * otherwise from the customer's; -1 skips the check.
     */
    private void generateDiskPartitionAlert(final Long customerID, final Long resourceID, final Properties invDetails, final Long alertType) {
        final InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        final String methodName = "generateDiskPartitionAlert";
        try {
            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Disk Partition Alert");
            int specifiedPercent;
            if(isNewAlertsFlow){
                specifiedPercent = invScopedAlertsUtil.getDiskSpaceAlertPercentForTarget(customerID, alertType, (Long) invDetails.get("$target_id$"));
            }else{
                specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, alertType);
            }
            if (specifiedPercent != -1) {
                final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
                selectQuery.addJoin(new Join("InvLogicalDisk", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
                Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), (Object)resourceID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "DRIVE_TYPE"), (Object)"Local Disk", 0));
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "FREE_PERCENTAGE"), (Object)specifiedPercent, 7));
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "SIZE"), (Object)0L, 5));
                selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                selectQuery.setCriteria(criteria);
                final DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if (dobj != null && !dobj.isEmpty()) {
                    final Iterator iter = dobj.getRows("InvLogicalDisk");
                    while (iter.hasNext()) {
                        final Row row = (Row)iter.next();
                        // $partition_label$ differs per partition and isAlertNotSentAlready uses
                        // it as the drive name, so each partition is tracked separately.
                        invDetails.put("$partition_label$", row.get("NAME"));
                        final Long totalSizeBytes = (Long)row.get("SIZE");
                        invDetails.put("$partition_capacity$", InvDBUtil.formatHWSize(totalSizeBytes));
                        final Long freeSpaceBytes = (Long)row.get("FREE_SPACE");
                        invDetails.put("$partition_free_space$", InvDBUtil.formatHWSize(freeSpaceBytes));
                        invDetails.put("$partition_free_percentage$", row.get("FREE_PERCENTAGE"));
                        invDetails.put("$customer.specifiedpercent$", specifiedPercent);
                        invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
                        // Whole-disk figures are added for every partition; when the disk info
                        // lacks percentFree, the values from an earlier partition remain.
                        final Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
                        if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                            final Float freePercent = (Float)diskInfo.get("percentFree");
                            final DecimalFormat percentFormat = new DecimalFormat("##.##");
                            invDetails.put("$free_percentage$", percentFormat.format(freePercent));
                            final Long totalSize = Long.parseLong(diskInfo.get("totalSize").toString());
                            invDetails.put("$total_capacity$", String.format("%d GB", totalSize));
                            final Long freeSpace = Long.parseLong(diskInfo.get("freeSpace").toString());
                            invDetails.put("$total_free_space$", String.format("%d GB", freeSpace));
                        }
                        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Partition Disk Space Alert ");
                        // invDetails is shared across partitions, so each send sees the current
                        // partition's values.
                        this.sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }

    /**
     * Sends one alert when the computer's overall free percentage is below the configured percent.
     * Example: percent 10 and percentFree 7.456 give '7.46' for $free_percentage$ and an alert;
     * percentFree 10.0 gives none. totalSize and freeSpace must hold whole numbers for
     * Long.parseLong.
     */
    private void generateComputerDiskSpaceAlert(final Long customerID, final Long resourceID, final Properties invDetails, final Long alertType) {
        final InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        final String methodName = "generateComputerDiskSpaceAlert";
        try {
            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Computer  Disk Space Alert");
            int specifiedPercent;
            if(isNewAlertsFlow){
                specifiedPercent = invScopedAlertsUtil.getDiskSpaceAlertPercentForTarget(customerID, alertType, (Long) invDetails.get("$target_id$"));
            }else{
                specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, alertType);
            }

            if (specifiedPercent != -1) {
                final Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
                if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                    final Float freePercent = (Float)diskInfo.get("percentFree");
                    if (freePercent < specifiedPercent) {
                        final DecimalFormat percentFormat = new DecimalFormat("##.##");
                        invDetails.put("$customer.specifiedpercent$", specifiedPercent);
                        invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
                        invDetails.put("$free_percentage$", percentFormat.format(freePercent));
                        final Long totalSize = Long.parseLong(diskInfo.get("totalSize").toString());
                        invDetails.put("$total_capacity$", String.format("%d GB", totalSize));
                        final Long freeSpace = Long.parseLong(diskInfo.get("freeSpace").toString());
                        invDetails.put("$total_free_space$", String.format("%d GB", freeSpace));
                        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Computer Disk Space Alert");
                        this.sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }

    /**
     * Sends an expiry alert for each certificate of the customer that has ALERT_SENT false, is
     * expiring within the configured days and is joined to InvCertToComputerRel, then marks it
     * sent. The days come from InvAlertsUtil for the customer and login ID, and -1 skips the
     * check; errors are logged only.
     */
    private void generateComputerCertificateAlert(final Long resourceID, final Long taskID, final Long customerID, final Long technicianID, final Long alertType) {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        final String methodName = "generateCertificateAlert";
        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Certificate Alert");
        try {
            // In the target flow the login ID is derived from the target; it scopes the alert-day
            // lookup and becomes $tech_id$.
            Long techID = isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID;
            if ((alertsEnabledList == null) || (alertsEnabledList.size() == 0)) {
                if(isNewAlertsFlow) {
                    alertsEnabledList = getAlertsEnabledListForTarget(technicianID, customerID);
                }else{
                    alertsEnabledList = getAlertsEnabledList(technicianID, customerID);
                }
            }
            if (this.isAlertEnabled(alertType) == true) {
                final String dateFormat = "MMM dd yyyy HH:mm:ss";
                final Properties invDetails = new Properties();
                invDetails.put("$isNewFlowEnabled$", (isNewAlertsFlow));
                if(isNewAlertsFlow) {
                    invDetails.put("$target_id$", technicianID);
                    invDetails.put("$tech_id$", (techID));
                }else{
                    invDetails.put("$tech_id$", (technicianID));
                }
                invDetails.put("$customer_id$", (customerID));
                invDetails.put("$remote_office$", SoMUtil.getInstance().getRemoteOfficeName(resourceID));
                final int certificateAlertDays = InvAlertsUtil.getInstance().getCertificateAlertDays(customerID, techID, InvAlertConstants.CERTIFICATE_ALERT);
                if (certificateAlertDays != -1) {
                    final InvCertificateUtils certificateUtils = new InvCertificateUtils();
                    final Criteria alertSentCrit = new Criteria(Column.getColumn("InvCertificates", "ALERT_SENT"), (Object)false, 0);
                    final Criteria expiringCrit = certificateUtils.getExpiringInCriteria(certificateAlertDays);
                    final Criteria custCrit = new Criteria(Column.getColumn("InvCertificates", "CUSTOMER_ID"), (Object)customerID, 0);
                    final SelectQuery certQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvCertificates"));
                    certQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                    certQuery.addJoin(new Join("InvCertificates", "InvCertToComputerRel", new String[] { "CERTIFICATE_ID" }, new String[] { "CERTIFICATE_ID" }, 2));
                    certQuery.setCriteria(alertSentCrit.and(expiringCrit).and(custCrit));
                    final DataObject certificateDO = SyMUtil.getPersistence().get(certQuery);
                    if (certificateDO != null && !certificateDO.isEmpty()) {
                        final Iterator certAlertRows = certificateDO.getRows("InvCertificates");
                        while (certAlertRows.hasNext()) {
                            final Row certAlertRow = (Row)certAlertRows.next();
                            final String issuedTo = (String)certAlertRow.get("ISSUED_TO");
                            final String issuedBy = (String)certAlertRow.get("ISSUED_BY");
                            final Long validTo = (Long)certAlertRow.get("VALID_TO");
                            final Long validFrom = (Long)certAlertRow.get("VALID_FROM");
                            final String validToDate = DateTime.longdateToString(validTo, dateFormat);
                            final String validFromDate = DateTime.longdateToString(validFrom, dateFormat);
                            invDetails.put("$issued_to$", issuedTo);
                            invDetails.put("$issued_by$", issuedBy);
                            invDetails.put("$valid_from$", validFromDate);
                            invDetails.put("$expiry_date$", validToDate);
                            invDetails.put("$specified_days$", certificateAlertDays);
                            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Certificate Alert ");
                            this.sendInventoryAlert(invDetails, alertType);
                            // The flag is set on the fetched row after sending; all flags are
                            // saved in one update after the loop, so an exception partway saves
                            // none of them.
                            certAlertRow.set("ALERT_SENT", (Object)true);
                            certificateDO.updateRow(certAlertRow);
                        }
                        SyMUtil.getPersistence().update(certificateDO);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occurred while generating Certificate alerts", ex);
        }
    }

    /**
     * Over-license check for software of the customer whose REMAINING_COPIES passes the criterion
     * against 0. Under-license history is removed first (option 2), so a move from under to over
     * is treated as new, then licenseAlertCheck decides on OVER_LICENSE. No summary table is
     * written here.
     */
    private void generateOverLicenseAlert(final Long resID, final Long taskID, final Long customerID, final Long technicianID) {
        final String sourceMethod = "generateOverLicenseAlert";
        try {
            final Properties invDetails = new Properties();
            boolean isAdded = false;
            SyMUtil.getPersistence().constructDataObject();
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), (Object)customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), (Object)new Long(0L), 5));
            selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            selectQuery.setCriteria(criteria);
            final DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                final Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    final Long swID = (Long)row.get("SOFTWARE_ID");
                    invDetails.put("$software_id$", swID);
                    this.deleteLicAlertHisDetails(swID, 2);
                    final Row swRow = InvDBUtil.getSWRowByID(swID);
                    final HashMap hash = this.getSWLicenseDetails(swID);
                    if (hash != null) {
                        final long purchaseDateVal = (hash.get("PURCHASE_DATE") == null) ? 0L : Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        final long expiryDateVal = (hash.get("EXPIRY_DATE") == null) ? 0L : Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        final String dateFormat = "MMM dd, yyyy";
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$", DateTime.longdateToString(expiryDateVal, dateFormat));
                        final String swName = (String)swRow.get("SOFTWARE_NAME");
                        final String swVersion = (String)swRow.get("SOFTWARE_VERSION");
                        final int softwareType = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", (technicianID));
                        invDetails.put("$purchase_licenses$", (Integer)hash.get("PURCHASED_COUNT"));
                        invDetails.put("$used_licenses$", (Integer)hash.get("USED_COPIES"));
                        // SHORTAGE_COUNT is used minus purchased, so it is negative while licenses
                        // are left, and its absolute value fills both variables. Example: 10
                        // purchased and 7 used give -3, shown as 3.
                        invDetails.put("$excess_licenses$", Math.abs(((Integer)hash.get("SHORTAGE_COUNT")).intValue()));
                        invDetails.put("$shortage_licenses$", Math.abs(((Integer)hash.get("SHORTAGE_COUNT")).intValue()));
                        this.licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.OVER_LICENSE);
                    }
                }
                SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Over Licensed SW : " + dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", ex);
        }
    }

    /**
     * Reduces the InvSWLicenseHandler details to counts and dates. NO_OF_COPIES is summed over
     * every license entry, skipping nulls; the purchase and expiry dates come from the last entry;
     * SHORTAGE_COUNT is installations minus purchased. Example: entries of 5 and 3 copies with 10
     * installations give PURCHASED_COUNT 8 and SHORTAGE_COUNT 2.
     */
    private HashMap getSWLicenseDetails(final Long swID) throws Exception {
        try {
            final InvSWLicenseHandler obj = new InvSWLicenseHandler();
            Long liceDetailsId = 0L;
            final HashMap hash = obj.getSWLicenseDetails(swID, liceDetailsId);
            final List license = (List)hash.get("LICENSE_DETAILS");
            int purchasedCopies = 0;
            final int size = license.size();
            Long purchaseDate = null;
            Long expiryDate = null;
            for (int i = 0; i < size; ++i) {
                final HashMap licHash = (HashMap)license.get(i);
                final Integer val = (Integer)licHash.get("NO_OF_COPIES");
                if (val != null) {
                    purchasedCopies += val;
                }
                expiryDate = (Long)licHash.get("EXPIRY_DATE");
                purchaseDate = (Long)licHash.get("PURCHASE_DATE");
            }
            final Integer used = (Integer)hash.get("TOTAL_INSTALLATIONS");
            final HashMap retHash = new HashMap();
            retHash.put("PURCHASED_COUNT", new Integer(purchasedCopies));
            retHash.put("USED_COPIES", used);
            retHash.put("SHORTAGE_COUNT", new Integer(used - purchasedCopies));
            retHash.put("PURCHASE_DATE", purchaseDate);
            retHash.put("EXPIRY_DATE", expiryDate);
            return retHash;
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /*
     * Handles inventory alerts, including software license alerts: checking expired and
     * under/over-licensed software, building the alert remarks, and querying prohibited
     * software relations for computers.
     */
    private void generateExpiredLicenseAlert(Long resID, Long taskID, Long customerID, Long technicianID)  {
    	String sourceMethod = "generateExpiredLicenseAlert";
        try{
				Properties invDetails = new Properties();
                boolean isAdded = Boolean.FALSE;
				DataObject newdobj = SyMUtil.getPersistence().constructDataObject();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
                selectQuery.addJoin(new Join("InvSWLicenseUsage","InvSW",new String[]{"SOFTWARE_ID"},
                        new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
                // Selects software of the customer whose usage row is flagged IS_LICENSE_EXPIRED;
                // each gets an InvCustTechExpiredLicAlert row and a licenseAlertCheck with
                // LICENSE_EXPIRED, which alerts only when no expired history exists for that
                // software.
                Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"),Boolean.TRUE,QueryConstants.EQUAL));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(criteria);
                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if(dobj!=null && !dobj.isEmpty()) {
                    Iterator iter = dobj.getRows("InvSWLicenseUsage");
                    while(iter.hasNext()){
                        Row row = (Row)iter.next();
                        Long swID = (Long)row.get("SOFTWARE_ID");
                        invDetails.put("$software_id$", swID);
                        Row swRow = InvDBUtil.getSWRowByID(swID);
                        HashMap hash = getSWLicenseDetails(swID);
                        if(swRow != null && hash != null ) {
                        // No TECH_ID is set, matching clearSummaryAlerts, which clears this table
                        // for the whole customer.
                        Row summaryRow = new Row("InvCustTechExpiredLicAlert");
                        summaryRow.set("CUSTOMER_ID", customerID);
                        summaryRow.set("SOFTWARE_NAME", (String)swRow.get("SOFTWARE_NAME"));
                        summaryRow.set("SOFTWARE_VERSION", (String)swRow.get("SOFTWARE_VERSION"));
                        long purchaseDateVal = hash.get("PURCHASE_DATE") == null ? 0L
                                             : Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        long expiryDateVal   = hash.get("EXPIRY_DATE") == null ? 0L
                                             : Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        String dateFormat    ="MMM dd, yyyy";
                        summaryRow.set("PURCHASED_DATE",DateTime.longdateToString(purchaseDateVal, dateFormat));
                        summaryRow.set("EXPIRY_DATE",DateTime.longdateToString(expiryDateVal, dateFormat));
                        summaryRow.set("PURCHASED_COUNT", (Integer)hash.get("PURCHASED_COUNT"));
                        summaryRow.set("USED_COUNT", (Integer)hash.get("USED_COPIES"));
                        summaryRow.set("SHORTAGE_COUNT", (Integer)hash.get("SHORTAGE_COUNT"));
                        invDetails.put("$purchase_licenses$", ((Integer)hash.get("PURCHASED_COUNT")));
                        invDetails.put("$used_licenses$", ((Integer)hash.get("USED_COPIES")));
                        newdobj.addRow(summaryRow);
                        if(!isAdded){
                            isAdded = true;
                        }
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", technicianID);
                        String swName       = (String)swRow.get("SOFTWARE_NAME");
                        String swVersion    = (String)swRow.get("SOFTWARE_VERSION");
                        int softwareType    = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$",DateTime.longdateToString(expiryDateVal, dateFormat));
                        licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.LICENSE_EXPIRED);
                    }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Expired SW Liceses : "+dobj);
                    // Summary rows are saved only when at least one was built.
                    if(isAdded){
                        SyMUtil.getPersistence().add(newdobj);
                    }
                }
                    
        }catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
        }
    }

    /**
     * Returns the names of computers holding software swID, comma-separated. A query that contains
     * InvSWAuditHistory gets the software filter added to the passed criteria; any other query
     * gets a filter on InvComputerToManagedSWRel.MANAGED_SW_ID added to its own criteria. Either
     * way the query's criteria are replaced, so callers pass a clone.
     */
    private String getComputersBySWID(SelectQuery pswQuery,Long swID,boolean trimValues,Criteria criteria) throws Exception{
            StringBuilder computers = new StringBuilder("");
            try {
                if (pswQuery.getTableList().toString().contains("InvSWAuditHistory")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
                } else {
                    criteria = pswQuery.getCriteria().and(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), swID, QueryConstants.EQUAL));
                }
                pswQuery.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, "getComputersBySWID", "query : " + RelationalAPI	.getInstance().getSelectSQL(pswQuery));
                DataObject dataObject = SyMUtil.getPersistence().get(pswQuery);
                if(!dataObject.isEmpty()){
                    Iterator<Row> iterator = dataObject.getRows("Resource");
                    while(iterator.hasNext()){
                        Row row = iterator.next();
                        // Each name is followed by a comma; the trailing one is cut off at return.
                        computers = computers.append(row.get("NAME")).append(",");
                        // When trimming, stop once the name list exceeds 255 characters
                        if ((computers.length() > 255) && (trimValues)) {
                            break;
                        }
                    }
                }
                SyMLogger.debug(logger, sourceClass, "getComputersBySWID", "Computer Names : " + computers);
                // At least one name is expected: with none, lastIndexOf returns -1 and substring
                // throws, which is logged and rethrown.
                return computers.toString().substring(0, computers.lastIndexOf(","));
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "getComputersBySWID", "Exception occurred while checking installed computers for software : "+swID,ex);
                throw ex;
            }
    }

    /**
     * Builds a map from a computer ID to the names of computers holding swID by filtering relDO in
     * memory: matching relation rows give an OR criterion over their COMPUTER_IDs, which then
     * selects Resource rows. The map has at most one entry, keyed by the COMPUTER_ID of the last
     * matching relation row; no match gives an empty map. Example: computers 101 'PC-A' and 102
     * 'PC-B' give key 102 with both names.
     */
    private HashMap getComputersBySWIDHash(DataObject relDO, Long swID)
        throws Exception {
        HashMap compHash = new HashMap();
        try {

            long resourceId = -1;
            Column col = Column.getColumn("InvComputerToManagedSWRel",
                                          "MANAGED_SW_ID");
            Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
            Column col1 = Column.getColumn("Resource", "RESOURCE_ID");
            Criteria crit1 = null;

            Iterator iter = relDO.getRows("InvComputerToManagedSWRel", crit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                if (row != null) {
                    if (crit1 == null)
                        crit1 =
new Criteria(col1, (Long) row.get("COMPUTER_ID"), QueryConstants.EQUAL);
                    else
                        crit1 =
crit1.or(new Criteria(col1, (Long) row.get("COMPUTER_ID"),
                                              QueryConstants.EQUAL));
                    resourceId = ((Long) row.get("COMPUTER_ID"));
                }
            }

            String computers = null;
            int i = 0;
            ArrayList compNameList = new ArrayList();
            if (crit1 != null) {
                iter = relDO.getRows("Resource", crit1);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row != null) {
                        compNameList.add(row.get("NAME"));
                    }
                }
                compHash.put(resourceId, compNameList);
            }
            return compHash;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Fetches the prohibited software relations of one audit, domain and customer as a full
     * DataObject with every joined table's columns, so getComputersBySWIDHash can filter it in
     * memory instead of querying per software.
     */
    private DataObject getProhibitedSWToComputerRelDO(String domainName,
            Long auditID, Long customerID, Long technicianID) throws Exception {
        DataObject dobj=null;
        try {

            String table1 = "InvComputerToManagedSWRel";
            String table2 = "InvAuditToComputerRel";
            Column col1 = Column.getColumn(table2, "AUDIT_ID");
            Criteria crit1 =
                new Criteria(col1, auditID, QueryConstants.EQUAL);

            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            Criteria crit2 =
                new Criteria(col, new Integer(2), QueryConstants.EQUAL);

            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 =
                new Criteria(col3, domainName, QueryConstants.EQUAL, false);

            Join join1 =
                new Join(table1, table2, new String[] { "COMPUTER_ID" },
                         new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

            Join join2 =
                new Join(table1, "InvSW", new String[] { "MANAGED_SW_ID" },
                         new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN);

            Join join3 =
                new Join(table2, "Resource", new String[] { "RESOURCE_ID" },
                         new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

            crit2 = crit2.and(crit3).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL,false));


            SelectQuery query = new SelectQueryImpl(Table.getTable(table1));

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource",
                        "UserResourceMapping", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            }
            query.addSelectColumn(Column.getColumn(null, "*"));

            query.setCriteria(crit1.and(crit2));
            dobj = DataAccess.get(query);
            return dobj;

        } 
        catch (Exception ex) {
            throw ex;
        }
    }

     /**
      * Same joins and filters as getProhibitedSWToComputerRelDO, returned unexecuted so
      * summarizeProhibitedSW can clone it per software; the Resource rows it yields supply the
      * names in getComputersBySWID.
      */
     private SelectQuery getProhibitedSWToComputerRelQuery(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
        try {
            String table1 = "InvComputerToManagedSWRel";
            String table2 = "InvAuditToComputerRel";
            Column col1 = Column.getColumn(table2, "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, QueryConstants.EQUAL);
            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            Criteria crit2 = new Criteria(col, new Integer(2), QueryConstants.EQUAL);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, QueryConstants.EQUAL, false);
            Join join1 = new Join(table1, table2, new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(table1, "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(table2, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria criteria = crit1.and(crit2).and(crit3);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(table1));
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addSelectColumn(Column.getColumn(null, "*"));
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            return query;
        } 
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Decides whether a license alert is new. It looks for history of the same software in the
     * alert's family, where under and over count as one family. With no history, an expired alert
     * always fires and under or over fires when calcLicensePercent agrees; the history row, the
     * alert record and, when enabled, the notification follow. History of the other under/over
     * type is switched to the current type and the alert repeats; history of the same type, or any
     * expired history, sends nothing. Errors are logged only.
     */
    private void licenseAlertCheck(Long resID, Long taskID, Properties invDetails,Long alertType){
        try {
            boolean status = false;
             // The manufacturer is looked up by the software ID already in invDetails.
             invDetails.put("$application.manufacturer$", getSoftwareManufactureName(Long.valueOf(String.valueOf(invDetails.get("$software_id$")))));
            SelectQuery query = licenseCheckQuery(invDetails, alertType);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (dObj.isEmpty()) {
                if(alertType == InvAlertConstants.LICENSE_EXPIRED){
                    status = true;
                }
                else{
                    status = calcLicensePercent(invDetails, alertType);
                }
                if(status){
                    addInvAlertHistory(invDetails,alertType);
                    setAlertRemarkandAddAlert(resID,taskID,alertType,invDetails);
                    if(isAlertEnabled(alertType)){
                        sendInventoryAlert(invDetails, alertType);
                    }
                }
            } else if (alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE) {
                       // Only the first history row is considered; its type is reread by its ID
                       // before comparing.
                       long alertHistoryId = (Long) dObj.getFirstRow("InvAlertHistory").get("INV_ALERT_HISTORY_ID");
                       Criteria alertCri = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, QueryConstants.EQUAL);
                       dObj = SyMUtil.getPersistence().get("InvAlertHistory", alertCri);
                       long alertTypeId = (Long) dObj.getValue("InvAlertHistory","ALERT_TYPE_ID",alertCri);
                       // Example: stored UNDER_LICENSE and current OVER_LICENSE differ, so the
                       // over percentage is checked and, when it passes, the same history row is
                       // rewritten as OVER_LICENSE with the current time.
                       if(alertTypeId != alertType){
                           status = calcLicensePercent(invDetails, alertType);
                           if(status){
                                long dateLong = System.currentTimeMillis();
                                Row alertRow = dObj.getRow("InvAlertHistory");
                                alertRow.set("ALERT_TYPE_ID", alertType);
                                alertRow.set("INV_ALERT_TIME", dateLong);
                                dObj.updateRow(alertRow);
                                SyMUtil.getPersistence().update(dObj);
                                setAlertRemarkandAddAlert(resID,taskID,alertType,invDetails);
                                if(isAlertEnabled(alertType)){
                                    sendInventoryAlert(invDetails, alertType);
                                }
                            }
                        }

            }
       } catch (Exception ex) {
           logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-licenseAlertCheck",  ex);
       }
    }

    /**
     * Adds the alert record with the remark key and '@@@'-joined arguments for its type. New
     * hardware and prohibited software take the resource from invDetails instead of resId, and
     * both license expiry levels share one remark key built from $software.name$, $license.name$
     * and $license.specifieddays$. Any other type adds nothing.
     */
    private void setAlertRemarkandAddAlert(Long resId, Long taskID, Long alertType, Properties invDetails){
        String strRemarks = "";
        Object remarksArgs = "";
        if (alertType == InvAlertConstants.OVER_LICENSE) {
                strRemarks = "dc.inv.sw.OVER_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);

            } else if (alertType == InvAlertConstants.UNDER_LICENSE) {
                strRemarks = "dc.inv.sw.UNDER_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);
                
            } else if (alertType == InvAlertConstants.LICENSE_EXPIRED) {
                strRemarks = "dc.inv.sw.EXPIRED_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);
                
            } else if (alertType == InvAlertConstants.NEW_HARDWARE_IN_NETWORK) {
                strRemarks =  "dc.inv.hw.NEW_HW_IN_NW";
                remarksArgs = invDetails.get("$hardware_name$") + "@@@" + invDetails.get("$hardware_type$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, (Long)invDetails.get("$resource_id$"), taskID);
                
            } else if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED) {
                strRemarks =  "dc.inv.sw.PSW_IN_COMP";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$")+"@@@"+invDetails.get("$computer_name$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, (Long)invDetails.get("$resource_id$"), taskID);
                
            }  else if (alertType == InvAlertConstants.LICENSE_ALERT_CRITICAL) {
                strRemarks =  "dc.inv.sw.LIC_TO_BE_EXPIRED_ALERT";
                remarksArgs = invDetails.get("$software.name$") + "@@@" + invDetails.get("$license.name$") + "@@@"+invDetails.get("$license.specifieddays$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);                
            }else if (alertType == InvAlertConstants.LICENSE_ALERT) {
                strRemarks =  "dc.inv.sw.LIC_TO_BE_EXPIRED_ALERT";
                remarksArgs = invDetails.get("$software.name$") + "@@@" + invDetails.get("$license.name$") + "@@@"+invDetails.get("$license.specifieddays$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);                
            }

    }

   /**
    * Query for license history of the software in invDetails. Under and over each match both
    * types, so a switch between them is found, while expired matches only itself; for any other
    * type the alert-type criterion stays null.
    */
   private SelectQuery licenseCheckQuery(Properties invDetails,Long alertType){
       SelectQuery query = null;
       try{
             query = new SelectQueryImpl(Table.getTable("InvAlertHistory"));
             Column col = Column.getColumn(null, "*");
             query.addSelectColumn(col);
             Join join = new Join("InvAlertHistory", "InvLicAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, Join.INNER_JOIN);
             query.addJoin(join);
             Criteria criSoft =
                     new Criteria(Column.getColumn("InvLicAlertHistory", "SOFTWARE_ID"),
                     (Long) invDetails.get("$software_id$"),
                     QueryConstants.EQUAL);
             Criteria criAlertType = null;
             if(alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE){
                    Criteria criUnder = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.UNDER_LICENSE, QueryConstants.EQUAL);
                    Criteria criOver = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.OVER_LICENSE, QueryConstants.EQUAL);
                    criAlertType = criUnder.or(criOver);
             }
             else if(alertType == InvAlertConstants.LICENSE_EXPIRED){
                 criAlertType = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.LICENSE_EXPIRED, QueryConstants.EQUAL);
             }
             Criteria cri = criSoft.and(criAlertType);
             query.setCriteria(cri);
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-licenseCheckQuery",  ex);
        }
        return query;
    }

    /**
     * Adds an InvAlertHistory row, then a child row keyed by its generated ID: InvLicAlertHistory
     * for the three license types, or InvSWAlertHistory with the computer for prohibited or
     * installed software; other types get only the parent row. The ID is read back from the added
     * DataObject, so the add must come first. Errors, including a missing $software_id$ or
     * $resource_id$, are logged only.
     */
    private void addInvAlertHistory(Properties invDetails, Long alertType) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            long dateLong = System.currentTimeMillis();
            Row alertRow = new Row("InvAlertHistory");
            alertRow.set("ALERT_TYPE_ID", alertType);
            alertRow.set("INV_ALERT_TIME", dateLong);
            dataObject.addRow(alertRow);
            SyMUtil.getPersistence().add(dataObject);
            long alertHistoryId = (long) dataObject.getFirstRow("InvAlertHistory").get("INV_ALERT_HISTORY_ID");
            if (alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE || alertType == InvAlertConstants.LICENSE_EXPIRED) {
                addInvLicenseAlertHistory(alertHistoryId, (long) invDetails.get("$software_id$"));
            } else if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED || alertType == InvAlertConstants.SOFTWARE_INSTALLED || alertType == InvAlertConstants.PROHIBITED_SW_INSTALLED) {
                addSWAlertHistory(alertHistoryId, (long) invDetails.get("$software_id$"), (long) invDetails.get("$resource_id$"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addInvAlertHistory", ex);
        }
    }

    /**
     * For software of the customer whose REMAINING_COPIES passes the criterion against 0, deletes
     * under and over history (option 0) when purchased and used counts are equal, so the next
     * imbalance is treated as new. Missing counts read as 0; errors are logged only.
     */
    private void refreshInvLicHistory(Long customerID) {
        try {
            Row row = null;
            Properties invDetails = new Properties();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), new Long(0), 0));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    Long swID = (Long) row.get("SOFTWARE_ID");
                    invDetails.put("$software_id$", swID);
                    HashMap hash = getSWLicenseDetails(swID);
                    if (hash != null) {
                        int purCount = hash.get("PURCHASED_COUNT") != null ? (Integer) hash.get("PURCHASED_COUNT") : 0;
                        int usedCount = hash.get("USED_COPIES") != null ? (Integer) hash.get("USED_COPIES") : 0;
                        invDetails.put("$purchase_licenses$", purCount);
                        invDetails.put("$used_licenses$", usedCount);
                        if (purCount == usedCount) {
                            deleteLicAlertHisDetails((Long) invDetails.get("$software_id$"), 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-checkforCompilance", ex);
        }
    }

    /**
     * Decides whether an under or over license alert passes the configured percentage. The usage
     * percent is used divided by purchased times 100, rounded to three decimals; UNDER_LICENSE
     * passes above the threshold and OVER_LICENSE below it. Example: with threshold 100, 11 used
     * of 10 gives 110.0 and an under alert; with threshold 80, 7 used of 10 gives 70.0 and an over
     * alert. Errors return false.
     */
    private boolean calcLicensePercent(Properties invDetails, Long alertType) {
        String sourceMethod = "calcLicensePercent";
        boolean status = false;
        try {
            long customerId = 1;
            double specifiedPercent = InvAlertsUtil.getInstance().getLicPercent(customerId, alertType);
            invDetails.put("$application.specifiedpercent$", specifiedPercent);
            invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software Name : " + invDetails.get("$software_name$"));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Alert Type : " + alertType);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "User Specified License Percentage : " + specifiedPercent);
            double calcPercent;
            // Example for no purchases: threshold 100 and 3 used give 103, which passes the under
            // check.
            if (((Integer) invDetails.get("$purchase_licenses$")) != 0) {
                calcPercent = ((Integer) invDetails.get("$used_licenses$")).doubleValue() / ((Integer) invDetails.get("$purchase_licenses$")) * 100;
                // Example: 2 used of 3 gives 66.666..., stored as 66.667.
                calcPercent = (double) Math.round(calcPercent * 1000) / 1000;
            } else {
                // No purchased licenses: the percentage is pushed past the specified one
                calcPercent = specifiedPercent + (Integer) invDetails.get("$used_licenses$");
            }
            invDetails.put("$calculated_lic_percent$", calcPercent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Calculated License Percentage : " + calcPercent);
            if (alertType == InvAlertConstants.UNDER_LICENSE && calcPercent > specifiedPercent) {
                status = true;
            }
            if (alertType == InvAlertConstants.OVER_LICENSE && calcPercent < specifiedPercent) {
                status = true;
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Whether the alerts should be sent or not after calculating License percentage : " + status);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-calcLicensePercent", ex);
        }
        return status;
    }

    /**
     * Links a history row to its software; errors are logged only.
     */
    private void addInvLicenseAlertHistory(long alertHistoryId, long softwareId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row licRow = new Row("InvLicAlertHistory");
            licRow.set("INV_ALERT_HISTORY_ID", alertHistoryId);
            licRow.set("SOFTWARE_ID", softwareId);
            dataObject.addRow(licRow);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addInvLicenseAlertHistory", ex);
        }
    }

    /**
     * Links a history row to its software and computer; prohSwAlertCheck looks these rows up to
     * avoid repeats.
     */
    private void addSWAlertHistory(long alertHistoryId, long softwareId, long resourceId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row softRow = new Row("InvSWAlertHistory");
            softRow.set("INV_ALERT_HISTORY_ID", alertHistoryId);
            softRow.set("SOFTWARE_ID", softwareId);
            softRow.set("COMPUTER_ID", resourceId);
            dataObject.addRow(softRow);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addSWAlertHistory", ex);
        }
    }

    /**
     * Sends a prohibited-software alert for a computer only once: any history entry for this
     * software and computer blocks it. When the event is disabled nothing is recorded, so enabling
     * it later still alerts for software already present. Errors are logged only.
     */
    private void prohSwAlertCheck(Long resID, Long taskID, Properties invDetails, Long alertType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Join join = new Join("InvAlertHistory", "InvSWAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, 2);
            query.addJoin(join);
            Criteria criSoft = new Criteria(Column.getColumn("InvSWAlertHistory", "SOFTWARE_ID"), invDetails.get("$software_id$"), 0);
            Criteria criComp = new Criteria(Column.getColumn("InvSWAlertHistory", "COMPUTER_ID"), resID, 0);
            Criteria cri = criSoft.and(criComp);
            query.setCriteria(cri);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (dObj.isEmpty() && isAlertEnabled(alertType)) {
                addInvAlertHistory(invDetails, alertType);
                setAlertRemarkandAddAlert(resID, taskID, alertType, invDetails);
                sendInventoryAlert(invDetails, alertType);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-prohibitedSWCheck", ex);
        }
    }

    /**
     * Collects the history IDs of software alert entries whose software passes the
     * IS_USAGE_PROHIBITED criterion against 2, then deletes the InvAlertHistory rows selected by
     * the criterion over those IDs. Errors are logged only.
     */
    public void refreshProhibitedSWAlertDetails() {
        try {
            ArrayList alertHistoryIDs = new ArrayList();
            String sourceMethod = "refreshProhibitedSWAlertDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWAlertHistory"));
            Column col = Column.getColumn("InvSWAlertHistory", "INV_ALERT_HISTORY_ID");
            query.addSelectColumn(col);
            Criteria criSoft = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), 2, 1);
            Join join = new Join("InvSWAlertHistory", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            query.setCriteria(criSoft);
            query.addJoin(join);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows("InvSWAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                alertHistoryIDs.add(rowAlert.get("INV_ALERT_HISTORY_ID"));
            }
            Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryIDs.toArray(), 8);
            DataAccess.delete("InvAlertHistory", criHistory);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted Prohibited Software history details has been deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-refreshProhibitedSWAlertDetails", ex);
        }
    }

    /**
     * For each license history entry of type LICENSE_EXPIRED whose usage row passes the
     * IS_LICENSE_EXPIRED criterion against true, deletes its InvAlertHistory row by loading
     * InvAlertHistory, removing the row with that ID from the DataObject and saving it. Errors are
     * logged only.
     */
    public void refreshExpiredLicSWAlertDetails() {
        try {
            String sourceMethod = "refreshExpiredLicSWAlertDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Join join1 = new Join("InvLicAlertHistory", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            Join join2 = new Join("InvLicAlertHistory", "InvAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, 2);
            Criteria criSoft = new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"), true, 1);
            Criteria criAlertType = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.LICENSE_EXPIRED, 0);
            Criteria cri = criSoft.and(criAlertType);
            query.setCriteria(cri);
            query.addJoin(join1);
            query.addJoin(join2);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows("InvLicAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                long alertHistoryId = (long) rowAlert.get("INV_ALERT_HISTORY_ID");
                Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, 0);
                dObj = SyMUtil.getPersistence().get("InvAlertHistory", (Criteria) null);
                dObj.deleteRows("InvAlertHistory", criHistory);
                SyMUtil.getPersistence().update(dObj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted Expired License history details has been deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-refreshProhibitedSWAlertDetails", ex);
        }
    }

    /**
     * Removes license history of a software according to option: 0 removes under and over entries,
     * 1 only over, 2 only under, while 3 and any other value pass a null criterion. For each
     * linked history ID, the InvAlertHistory rows matching the option are fetched and the one with
     * that ID is deleted, so an entry of another type stays. Example: option 1 leaves an
     * UNDER_LICENSE entry in place.
     */
    public void deleteLicAlertHisDetails(long softwareID, int option) {
        int ifNormalLic = 0;
        int ifUnderLic = 1;
        int ifOverLic = 2;
        int ifDeleteLic = 3;
        String sourceMethod = "deleteLicAlertHisDetails";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Criteria criSoft = new Criteria(Column.getColumn("InvLicAlertHistory", "SOFTWARE_ID"), softwareID, 0);
            query.setCriteria(criSoft);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows("InvLicAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                long alertHistoryId = (long) rowAlert.get("INV_ALERT_HISTORY_ID");
                Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, 0);
                Criteria criUnder = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.UNDER_LICENSE, 0);
                Criteria criOver = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.OVER_LICENSE, 0);
                Criteria cri = null;
                switch (option) {
                    case 0:
                        cri = criUnder.or(criOver);
                        break;
                    case 1:
                        cri = criOver;
                        break;
                    case 2:
                        cri = criUnder;
                        break;
                    case 3:
                        cri = null;
                        break;
                    default:
                        break;
                }
                dObj = SyMUtil.getPersistence().get("InvAlertHistory", cri);
                dObj.deleteRows("InvAlertHistory", criHistory);
                SyMUtil.getPersistence().update(dObj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted License history details are deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-deleteSWAlertHisDetails", ex);
        }
    }

    /**
     * Sends one alert per computer name in compHash, putting the entry's key as $resource_id$ for
     * every name under it. Prohibited-software alerts go through prohSwAlertCheck, which avoids
     * repeats per software and computer; other types add a record and send whenever the event is
     * enabled. Errors end the loop and are logged only.
     */
    private void iterateHashAndSend(Long taskID, HashMap compHash, Properties invDetails, Long alertType) throws Exception {
        try {
            String sourceMethod = "iterateHashAndSend";
            String computerName = "";
            Set compSet = compHash.entrySet();
            Iterator itr = compSet.iterator();
            long resourceId = -1;
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                resourceId = (long) entry.getKey();
                invDetails.put("$resource_id$", resourceId);
                ArrayList computerNameList = (ArrayList) entry.getValue();
                Iterator compItr = computerNameList.iterator();
                while (compItr.hasNext()) {
                    computerName = (String) compItr.next();
                    // A null name keeps the previous $computer_name$ value.
                    if (computerName != null) {
                        invDetails.put("$computer_name$", computerName);
                    }
                    Long softwareID = (Long) invDetails.get("$software_id$");
                    invDetails.put("$application.manufacturer$", getSoftwareManufactureName(softwareID));
                    // Installer user and domain default to SYSTEM and -- when unknown, as set by
                    // getInvSystemUsersRow.
                    Properties systemUsersProps = getInvSystemUsersRow(resourceId, softwareID);
                    String installedUserName = "-";
                    String installedDomainName = "-";
                    if (systemUsersProps.size() != 0) {
                        installedUserName = String.valueOf(systemUsersProps.get("NAME"));
                        installedDomainName = String.valueOf(systemUsersProps.get("DOMAIN"));
                    }
                    invDetails.put("$application.installeduseracc$", installedUserName);
                    invDetails.put("$application.installeduserdomain$", installedDomainName);
                    if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED) {
                        prohSwAlertCheck(resourceId, taskID, invDetails, alertType);
                        continue;
                    }
                    if (isAlertEnabled(alertType)) {
                        setAlertRemarkandAddAlert(resourceId, taskID, alertType, invDetails);
                        sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-iterateHashAndSend", ex);
        }
    }

    /**
     * Finds who installed the software on the computer: INSTALLED_USERS_LOGIN of the first
     * InvSWInstalled row, falling back to the agent's LOGGED_ON_USERS when that is missing, '-' or
     * '--'. The value is kept only when it equals a CAPTION or NAME of an InvSystemUsers row of
     * that computer; otherwise '--' is returned.
     */
    private String getInstalledUsers(long resourceId, long softwareId) throws DataAccessException {
        String installedUsers = null;
        try {
            SelectQuery usersSQ = new SelectQueryImpl(Table.getTable("InvSW"));
            usersSQ.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            Criteria swIdCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareId, 0);
            Criteria resIdCri = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceId, 0);
            usersSQ.setCriteria(swIdCri.and(resIdCri));
            usersSQ.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));
            usersSQ.addSelectColumn(Column.getColumn("InvSWInstalled", "INSTALLED_USERS_LOGIN"));
            DataObject usersDO = DataAccess.get(usersSQ);
            if (usersDO != null && !usersDO.isEmpty()) {
                Row row = usersDO.getFirstRow("InvSWInstalled");
                if (row != null) {
                    installedUsers = row.get("INSTALLED_USERS_LOGIN").toString();
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Inventory Management :Exception occured at InvAlertsHandler-getInstalledUsers", e);
        }
        // Fall back to the users logged on at the agent when no install login is known
        if (installedUsers == null || "-".equalsIgnoreCase(installedUsers) || "--".equalsIgnoreCase(installedUsers)) {
            DataObject dataObject = null;
            Row row;
            try {
                dataObject = DataAccess.get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, 0));
                if (!dataObject.isEmpty()) {
                    row = dataObject.getRow("AgentContact");
                    installedUsers = row.get("LOGGED_ON_USERS").toString();
                }
            } catch (DataAccessException e) {
                logger.log(Level.WARNING, "Inventory Management :Exception occurred at InvAlertsHandler-while getting loggedon users", e);
            }
        }
        // A doubled backslash in the value, two backslash characters in a row, is collapsed to one
        // before matching.
        if (installedUsers.contains("\\\\")) {
            installedUsers = installedUsers.replace("\\\\", "\\");
        }
        Criteria nameCri = new Criteria(Column.getColumn("InvSystemUsers", "CAPTION"), installedUsers, 0, false);
        nameCri = nameCri.or(new Criteria(Column.getColumn("InvSystemUsers", "NAME"), installedUsers, 0, false));
        DataObject dataObject = DataAccess.get("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resourceId, 0).and(nameCri));
        if (dataObject.isEmpty()) {
            return "--";
        }
        return installedUsers;
    }

    /**
     * Inventory alerts use the module name 'Inventory', which sendTechnicianMail checks to pick
     * template-based content.
     */
    public void sendInventoryAlert(Properties invDetails, Long alertType) {
        sendAlert(invDetails, alertType, "Inventory");
    }

    /**
     * Common send path. It stamps the detection time and remote office, then follows one of two
     * flows chosen by $isNewFlowEnabled$. Target flow: the target's recipients for the event minus
     * those already alerted, a repeat check per target, an optional help desk request, then
     * queueing while recipients remain. Technician flow: a repeat check per technician, an
     * optional help desk request, then queueing unless one of the technician's addresses was
     * already alerted for the event. Errors are logged only.
     */
    public void sendAlert(Properties invDetails, Long alertType, String module) {

        String sourceMethod = "sendInventoryAlert";
        try {
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            long dateLong = System.currentTimeMillis();
            // Null for alerts without a computer, such as the certificate and license alerts.
            Long resource_id = (Long) invDetails.get("$resource_id$");
            String remoteOffice = SoMUtil.getInstance().getRemoteOfficeName((Long) invDetails.get("$resource_id$"));
            TemplatesUtil templatesUtil = new TemplatesUtil();
            Long eventCode = InvAlertsConvertor.newInstance().getEventCode(alertType);
            String eventName = templatesUtil.getEventNameForEventCode(eventCode);
            Logger alertsLogger = Logger.getLogger("InvScopedAlertsLog");
            if (remoteOffice != null) {
                invDetails.put("$remote_office$", remoteOffice);
            }
            invDetails.put("$detection_time$", DateTime.longdateToString(dateLong, dateFormat));
            new AlertMailGeneratorUtil(logger);
            // For hardware alerts the type is only logged.
            if ((alertType == InvAlertConstants.HARDWARE_ADDED) || (alertType == InvAlertConstants.HARDWARE_REMOVED)) {
                Object hwTypeObj = invDetails.get("$hw_type$");
                int hwType = hwTypeObj == null ? 0 : Integer.parseInt(hwTypeObj.toString());
                if (hwType != 0) {
                    SyMLogger.info(logger, sourceClass, "sendMail", "Going to send a mail to for hardware type" + hwType);

                }
            }
            // Properties built without $isNewFlowEnabled$, like those of the license alerts, take
            // the technician flow.
            if (invDetails.containsKey("$isNewFlowEnabled$")
                    && invDetails.get("$isNewFlowEnabled$").equals(true)) {
                InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
                ArrayList alertedEmailIDs = new ArrayList();
                ArrayList alertedPhoneNOs = new ArrayList();
                Long targetID = (Long) invDetails.get("$target_id$");
                Hashtable targetDetails = invScopedAlertsUtil.getTargetDetailsForAlert(targetID, null);				
                // scopeType 1 labels the log line as a remote office, any other value as a custom
                // group.
                String targetType = (((Long) targetDetails.get("scopeType")) == 1) ? "Remote Office - " : "Custom Group - "; 
                // The sent-recipient maps are keyed by event code, not by alert type.
                if (alertSentEmailID.get(eventCode) != null) {
                    alertedEmailIDs = alertSentEmailID.get(eventCode);
                }
                if (alertSentPhoneNO.get(eventCode) != null) {
                    alertedPhoneNOs = alertSentPhoneNO.get(eventCode);
                }
                ArrayList emailIDsForTarget = getTechnicianEmailAddressForTarget(targetID, alertType);
                ArrayList phoneNOForTarget = getTechnicianPhoneNOForTarget(targetID, alertType);
                if (!alertedEmailIDs.isEmpty()) {
                    emailIDsForTarget.removeAll(alertedEmailIDs);
                }
                if (!emailIDsForTarget.isEmpty()) {
                    String key = "$recipientDetails_" + templatesUtil.getMediumIdByName("EMAIL").toString() + "$";
                    invDetails.put(key, emailIDsForTarget.toString().replaceAll("[ \\[\\]]", ""));
                }
                if (!alertedPhoneNOs.isEmpty()) {
                    phoneNOForTarget.removeAll(alertedPhoneNOs);
                }
                if (!phoneNOForTarget.isEmpty()) {
                    String key = "$recipientDetails_" + templatesUtil.getMediumIdByName("SMS").toString() + "$";
                    invDetails.put(key, phoneNOForTarget.toString().replaceAll("[ \\[\\]]", ""));
                }
                // Only alert types 66 and 67 consult the sent-status table (see
                // isAlertNotSentAlreadyForTarget); every other type passes.
                if (isAlertNotSentAlreadyForTarget(invDetails, alertType)) {
                    // In help desk integration mode a request is raised unless the type is in
                    // sdpAlertsSentList, and the type is then recorded in sdpAlertList.
                    if (SolutionUtil.getInstance().isInvHTRIntegrationMode()) {
                        //creates an incident only if none was sent yet for this alert type
                        if (!sdpAlertsSentList.contains(alertType)) {
                            sendTechnicianMailForTarget(alertType, module, (Long) invDetails.get("$customer_id$"), (Long) invDetails.get("$target_id$"), invDetails, Boolean.TRUE);
                            if (!sdpAlertList.contains(alertType)) {
                                sdpAlertList.add(alertType);
                            }
                        }
                    }
                    // Nothing is queued when every recipient was already alerted; event codes are
                    // recorded per medium only when that medium still had recipients.
                    if (!emailIDsForTarget.isEmpty() || !phoneNOForTarget.isEmpty()) {
                        addToAlertsQueue(alertType, invDetails);
                        alertsLogger.log(Level.INFO, targetType + targetDetails.get("targetDisplayName") + " - RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " HAS BEEN ADDED TO MAIL QUEUE ");
                        if (!emailIDsForTarget.isEmpty()) {
                            if (!alertsSentListForEmail.contains(eventCode)) {
                                alertsSentListForEmail.add(eventCode);
                            }
                        }
                        if (!phoneNOForTarget.isEmpty()) {
                            if (!alertsSentListForPhoneNO.contains(eventCode)) {
                                alertsSentListForPhoneNO.add(eventCode);
                            }
                        }
                    }
                } else {
                    alertsLogger.log(Level.INFO, targetType + targetDetails.get("targetDisplayName") + " - RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " WILL NOT BE TRIGGERED as this was already generated for the same resourceID ");
                }
            } else {
                // The technician flow's repeat check uses $tech_id$ and the partition label; for
                // types 66 and 67 it also records the send.
                if (isAlertNotSentAlready((Long) invDetails.get("$resource_id$"), (Long) invDetails.get("$tech_id$"), (Long) invDetails.get("$customer_id$"), alertType, invDetails.get("$partition_label$"))) {
                    if (SolutionUtil.getInstance().isInvHTRIntegrationMode()) {
                        sendTechnicianMail(alertType, module, (Long) invDetails.get("$customer_id$"), (Long) invDetails.get("$tech_id$"), invDetails, Boolean.TRUE);
                    }
                    ArrayList emailIds = getTechnicianEmailAddress((Long) invDetails.get("$tech_id$"), (Long) invDetails.get("$customer_id$"), alertType);
                    ArrayList alertedEmailIDs = alertSentEmailID.get(InvAlertsConvertor.newInstance().getEventCode(alertType));
                    // isEmailSentPreviously returns true when any of the technician's addresses is
                    // listed for this event, which skips the queue for all of them.
                    if ((alertedEmailIDs == null) || (!isEmailSentPreviously(emailIds, alertedEmailIDs))) {
                        addToAlertsQueue(alertType, invDetails);
                        alertsLogger.log(Level.INFO, "RESOURCE ID - " + resource_id + " - Alert mail for event - " + eventName + " HAS BEEN ADDED TO MAIL QUEUE ");
                    }
                }
            }
                 
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-sendInventoryAlert", ex);

        }
    }

    /**
     * Repeat check for alert types 66 and 67, keyed by customer, technician, computer, type and
     * drive name; other types always pass. An existing row passes only while IS_EMAIL_ALERT_SENT
     * is false and is flipped to true; a missing row is inserted as sent, with drive 'All' when no
     * label is given, and passes. So the first call for a key returns true and later ones false
     * while the flag stays true.
     */
    private boolean isAlertNotSentAlready(Long resourceID, Long techID, Long customerID, Long alertType, Object logicalDrive) throws DataAccessException {
        if (alertType.longValue() == 66L || alertType.longValue() == 67L) {
            Criteria criteria = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "TECH_ID"), techID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), alertType, 0));
            // Without a label no DRIVE_NAME filter is added, so any row of the computer and type
            // matches.
            if (logicalDrive != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "DRIVE_NAME"), String.valueOf(logicalDrive), 0, false));
            }
            DataObject dataObject = DataAccess.get("InvDiskSpaceAlertSentStatus", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("InvDiskSpaceAlertSentStatus");
                boolean alertStatus = (Boolean) row.get("IS_EMAIL_ALERT_SENT");
                if (!alertStatus) {
                    UpdateQuery updateQuery = new UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
                    updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", true);
                    updateQuery.setCriteria(criteria);
                    DataAccess.update(updateQuery);
                }
                return !alertStatus;
            } else {
                Row row = new Row("InvDiskSpaceAlertSentStatus");
                row.set("CUSTOMER_ID", customerID);
                row.set("ALERT_TYPE_ID", alertType);
                row.set("TECH_ID", techID);
                row.set("RESOURCE_ID", resourceID);
                row.set("DRIVE_NAME", logicalDrive == null ? "All" : String.valueOf(logicalDrive));
                row.set("IS_EMAIL_ALERT_SENT", true);
                dataObject.addRow(row);
                DataAccess.update(dataObject);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Target-flow version of isAlertNotSentAlready on InvTargetDiskSpaceAlertSentStatus, keyed by
     * target instead of technician; it also stamps the target's user ID as CREATED_BY on insert
     * and MODIFIED_BY on update.
     */
    private boolean isAlertNotSentAlreadyForTarget(Properties invDetails, Long alertType) throws DataAccessException {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        Long resourceID = (Long) invDetails.get("$resource_id$");
        Long customerID = (Long) invDetails.get("$customer_id$");
        Object logicalDrive = invDetails.get("$partition_label$");
        Long targetID = (Long) invDetails.get("$target_id$");
        Long userID = templatesUtil.getUserIDForTarget(targetID);
        if (alertType.longValue() == 66L || alertType.longValue() == 67L) {
            Criteria criteria = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "TARGET_ID"), targetID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "RESOURCE_ID"), resourceID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"), alertType, 0));
            if (logicalDrive != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus", "DRIVE_NAME"), String.valueOf(logicalDrive), 0, false));
            }
            DataObject dataObject = DataAccess.get("InvTargetDiskSpaceAlertSentStatus", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("InvTargetDiskSpaceAlertSentStatus");
                boolean alertStatus = (Boolean) row.get("IS_EMAIL_ALERT_SENT");
                if (!alertStatus) {
                    row.set("IS_EMAIL_ALERT_SENT", true);
                    row.set("MODIFIED_BY", userID);
                    dataObject.updateRow(row);
                    DataAccess.update(dataObject);
                }
                return !alertStatus;
            } else {
                Row row = new Row("InvTargetDiskSpaceAlertSentStatus");
                row.set("TARGET_ID", targetID);
                row.set("CUSTOMER_ID", customerID);
                row.set("ALERT_TYPE_ID", alertType);
                row.set("CREATED_BY", userID);
                row.set("RESOURCE_ID", resourceID);
                row.set("DRIVE_NAME", logicalDrive == null ? "All" : String.valueOf(logicalDrive));
                row.set("IS_EMAIL_ALERT_SENT", true);
                dataObject.addRow(row);
                DataAccess.update(dataObject);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True as soon as one address, compared as a String, is in the alerted list; an empty address
     * list gives false.
     */
    private boolean isEmailSentPreviously(ArrayList emailIds, ArrayList alertedEmailIDs) {
        for (Object email : emailIds) {
            if (alertedEmailIDs.contains(String.valueOf(email))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the alert for delivery: the alert type becomes its event code, $tech_id$ is read as a
     * login ID and turned into a user ID, and invDetails is converted to event variables.
     * $customer_id$ and $tech_id$ must be present, since String.valueOf of a missing value gives
     * "null", which Long.valueOf rejects.
     */
    private void addToAlertsQueue(Long alertType, Properties invDetails) throws SyMException {
        Long eventCode = InvAlertsConvertor.newInstance().getEventCode(alertType);
        Long customerID = Long.valueOf(String.valueOf(invDetails.get("$customer_id$")));
        Long loginID = Long.valueOf(String.valueOf(invDetails.get("$tech_id$")));
        Long techID = DMUserHandler.getUserID(loginID);
        AlertDetails alertDetails = new AlertDetails(eventCode, customerID, techID, SolutionUtil.getInstance().isInvHTRIntegrationMode());
        alertDetails.alertProps = InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType, invDetails);
        AlertsAPIFactory.getAlertsQueueHandler().addToAlertsQueue(alertDetails);
    }

    /**
     * Writes one hardware-added access log line per component ID in $componentId$, which holds
     * several IDs for folded memory, disk and partition entries. Driver, hardware ID and location
     * columns are filled for types 5, 8, 15 and 37; other types log '--'. Errors are logged only.
     */
    public void logHWAdded(Properties invDetails) {
        try {
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            long dateLong = System.currentTimeMillis();
            String remoteOffice = SoMUtil.getInstance().getRemoteOfficeName((Long) invDetails.get("$resource_id$"));
            if (remoteOffice != null) {
                invDetails.put("$remote_office$", remoteOffice);
            }
            invDetails.put("$detection_time$", DateTime.longdateToString(dateLong, dateFormat));

            Object hwTypeObj = invDetails.get("$hw_type$");
            int hwType = hwTypeObj == null ? 0 : Integer.parseInt(hwTypeObj.toString());

            Object driverDate = null;
            Object deviceId = null;
            Object locationInf = null;
            Object locationPath = null;
            Object hwId = null;
            Object hWName = null;

            // Split on ',' to match the joined form built in getHWAlertData.
            String[] componentIDS = invDetails.get("$componentId$").toString().split(",");
            for (String componentID : componentIDS) {
                Properties additionalDetails = this.getAdditionalHWDetails(Long.parseLong(componentID), hwType);
                driverDate = additionalDetails.get("DRIVER_INF_DATE");
                deviceId = additionalDetails.get("DEVICE_ID");
                locationInf = additionalDetails.get("LOCATION_INFORMATION");
                locationPath = additionalDetails.get("LOCATION_PATH");
                hwId = additionalDetails.get("HARDWARE_ID");
                hWName = additionalDetails.get("INVHW_HW_NAME");

                if (!invDetails.containsKey("$hardware_name$")) {
                    invDetails.setProperty("$hardware_name$", hWName == null ? "--" : hWName.toString());
                }

                Properties props = new Properties();
                props.put("state", "Added");
                props.put("hwName", hWName == null ? "--" : hWName.toString());
                props.put("comp", invDetails.get("$computer_name$").toString());
                props.put("domain", invDetails.get("$domain_name$").toString());
                props.put("hwType", invDetails.get("$hardware_type$"));
                props.put("deviceId", deviceId == null ? "--" : deviceId.toString());
                // Types 5, 8 and 15 get the driver date formatted by getDriverInfDate; type 37
                // logs the value stored under DRIVER_INF_DATE as is, which for mapped disks is the
                // remote path.
                if (hwType == 5
                        || hwType == 8
                        || hwType == 15) {
                    props.put("driverInf", this.getDriverInfDate(driverDate == null ? "0" : driverDate.toString()));
                    props.put("hwId", hwId == null ? "--" : hwId.toString());
                    props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                    props.put("locPath", locationPath == null ? "--" : locationPath.toString());
                } else if (hwType == 37) {
                    props.put("driverInf", driverDate == null ? "--" : driverDate.toString());
                    props.put("hwId", hwId == null ? "--" : hwId.toString());
                    props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                    props.put("locPath", "--");
                } else {
                    props.put("driverInf", "--");
                    props.put("hwId", "--");
                    props.put("locInf", "--");
                    props.put("locPath", "--");
                }
                if (props != null) {
                    this.doMailAccessLogEntries(props);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-sendInventoryAlert", ex);
        }
    }

    /**
     * Returns the ALERT_LEVEL of the alert type from DCAlertType, or an empty string when it is
     * absent or the read fails.
     */
    public String getAlertLevel(int alertType) {
        String alertLevel = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DCAlertType"));
            Column alertCol = Column.getColumn(null, "*");
            query.addSelectColumn(alertCol);
            Criteria criteria = new Criteria(Column.getColumn("DCAlertType", "ALERT_TYPE_ID"), alertType, 0);

            DataObject dataObject = SyMUtil.getPersistence().get("DCAlertType", criteria);

            if (dataObject != null) {
                alertLevel = (String) dataObject.getValue("DCAlertType", "ALERT_LEVEL", criteria);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-getAlertLevel", ex);
        }
        return alertLevel;
    }

    /**
     * Maps the software type to the label used in alert variables: 0 UNIDENTIFIED, 1 COMMERCIAL, 2
     * NON COMMERCIAL; any other value gives an empty string.
     */
    public String getSoftwareAlertTypeName(int softwareType) {
        String swALertTypeName = "";
        try {
            switch(softwareType) {
                case 0: swALertTypeName = "UNIDENTIFIED";
                        break; 
                case 1: swALertTypeName = "COMMERCIAL";
                        break;
                case 2: swALertTypeName = "NON COMMERCIAL";
                        break;
            }            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-getSoftwareAlertTypeName", ex);
        }
        return swALertTypeName;
    }

    public String getNotNullValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Formats a driver date held as millisecond text. '0' gives '--'; shorter values are padded on
     * the right with zeros to 13 digits before formatting as 'MMM dd, yyyy', so '12345' becomes
     * '1234500000000'. Longer values are used unchanged, and non-numeric text throws
     * NumberFormatException.
     */
    public static String getDriverInfDate(String driverInfDate) {
        if (driverInfDate.equalsIgnoreCase("0")) {
            return "--";
        }
        // pad to a 13-digit millisecond timestamp
        if (driverInfDate.length() != 13) {
            while (driverInfDate.length() < 13) {
                driverInfDate += "0";
            }
        }
        driverInfDate = InvUtil.getDate(new Long(driverInfDate), "MMM dd, yyyy");
        return driverInfDate;
    }

    /**
     * Collects extra details of a hardware component into Properties. Types 5, 8 and 15 read
     * driver date, hardware ID and location fields from the type's own table, named by
     * InvDBUtil.getTableName. For every type, DEVICE_ID and HW_ID come from InvHWComponent, and a
     * non-zero HW_ID adds the InvHW name as INVHW_HW_NAME. Absent values are simply left out; only
     * DataAccessException is caught.
     */
    public Properties getAdditionalHWDetails (Long componentId,  int nClassId) 
    {
        Properties AdditionalDetails = new Properties();
        try {
            String strTable = InvDBUtil.getTableName(nClassId);
            Table table = null;
            SelectQuery query =null;
            Column compId = null;
            Criteria criteria = null;
            DataObject dataObject = null;
            Row row = null;
            if (nClassId == 5 || nClassId == 8 || nClassId == 15) {
                table = new Table(strTable);
                query = new SelectQueryImpl(table);

                compId = Column.getColumn(strTable, "COMPONENT_ID");
                criteria = new Criteria(compId, componentId, 0);
                
                query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "DRIVER_INF_DATE"));
                query.addSelectColumn(Column.getColumn(strTable, "HARDWARE_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "LOCATION_INFORMATION"));
                query.addSelectColumn(Column.getColumn(strTable, "LOCATION_PATH"));
                query.setCriteria(criteria);
                
                dataObject = SyMUtil.getPersistence().get(query);
                row = dataObject.getRow(strTable);
                            
                if (row != null) {
                    AdditionalDetails.put("DRIVER_INF_DATE", row.get("DRIVER_INF_DATE"));
                    AdditionalDetails.put("HARDWARE_ID", row.get("HARDWARE_ID"));  
                    AdditionalDetails.put("LOCATION_INFORMATION", row.get("LOCATION_INFORMATION"));  
                    AdditionalDetails.put("LOCATION_PATH", row.get("LOCATION_PATH"));  
                }                
            }
            else if (nClassId == 37) {
                // Mapped logical disks report remote path, user name and the mapped user's caption in the same keys
                table = new Table("InvMappedLogicalDisk");
                query = new SelectQueryImpl(table);
                query.addJoin(new Join("InvMappedLogicalDisk", "InvHWInstalledToUserRel", new String[] {"COMPONENT_ID"}, new String[] {"HW_INSTALLED_ID"}, 2));
                query.addJoin(new Join("InvHWInstalledToUserRel", "InvSystemUsers", new String[] {"USER_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, 2));

                compId = Column.getColumn(strTable, "COMPONENT_ID");
                criteria = new Criteria(compId, componentId, 0);

                query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn(strTable, "REMOTE_PATH"));
                query.addSelectColumn(Column.getColumn(strTable, "USER_NAME"));
                query.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
                query.addSelectColumn(Column.getColumn("InvSystemUsers", "CAPTION"));

                query.setCriteria(criteria);

                dataObject = SyMUtil.getPersistence().get(query);
                // Only the first row of each table is read.
                Row row1 = dataObject.getRow(strTable);
                Row row2 = dataObject.getRow("InvSystemUsers");

                if (row1 != null) {
                    AdditionalDetails.put("DRIVER_INF_DATE", row1.get("REMOTE_PATH"));
                    AdditionalDetails.put("HARDWARE_ID", row1.get("USER_NAME"));
                }

                if (row2 != null) {
                    AdditionalDetails.put("LOCATION_INFORMATION", row2.get("CAPTION"));
                }
            }
        
            // Every type continues here, so DEVICE_ID and the hardware name are looked up even
            // when the type-specific part was skipped.
            strTable = "InvHWComponent";
            table = new Table(strTable);
	    long hw_id = 0;
            compId = Column.getColumn(strTable, "COMPONENT_ID");
            criteria = new Criteria(compId, componentId, 0);
            query = new SelectQueryImpl(table);
            
            query.addSelectColumn(Column.getColumn(strTable, "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn(strTable, "DEVICE_ID"));
            query.addSelectColumn(Column.getColumn(strTable, "HW_ID"));
            query.setCriteria(criteria);
            
            dataObject = SyMUtil.getPersistence().get(query);
            row = dataObject.getRow(strTable);
            
            if (row != null) {
                AdditionalDetails.put("DEVICE_ID", row.get("DEVICE_ID"));  
		hw_id = Long.parseLong(row.get("HW_ID").toString());
            }
	    
	    // A component without an InvHWComponent row leaves hw_id at 0 and skips the name lookup.
	    if (hw_id != 0) {
	    	strTable = "InvHW";
	    	table = new Table(strTable);
	    	Column hwcol = Column.getColumn(strTable, "HW_ID");
	    	criteria = new Criteria(hwcol, Long.valueOf(hw_id), 0);
            	query = new SelectQueryImpl(table);

            	query.addSelectColumn(Column.getColumn(strTable, "HW_ID"));
            	query.addSelectColumn(Column.getColumn(strTable, "HW_NAME"));
            	query.setCriteria(criteria);
            
            	dataObject = SyMUtil.getPersistence().get(query);
            	row = dataObject.getRow(strTable);
            
            	if (row != null) {
             		AdditionalDetails.put("INVHW_HW_NAME", row.get("HW_NAME"));  
            	}
            }
	} catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "sendMail" , "DataAccessException occurred is {0} ", ex);	    
        }     
        return AdditionalDetails;
    }

    /**
     * Writes a fixed-width line to the InvHWAlertsLog logger. Each value is followed by '|||' and
     * padded with (width minus value length) plus gap spaces, so a longer value shrinks the
     * padding and a negative count adds none. Example: state 'Added' with width 5 and gap 3 gets 3
     * spaces. Every key read here must be present in props.
     */
    public void doMailAccessLogEntries(Properties props)
    {
        String state  = getNotNullValue(props.get("state").toString());
        String hwName  = getNotNullValue(props.get("hwName").toString());
        String comp  = getNotNullValue(props.get("comp").toString());
        String domain  = getNotNullValue(props.get("domain").toString());
        String hwType = getNotNullValue(props.get("hwType").toString());
        String deviceId = getNotNullValue(props.get("deviceId").toString());
        String driverInf = getNotNullValue(props.get("driverInf").toString());
        String hwId = getNotNullValue(props.get("hwId").toString());
        String locInf = getNotNullValue(props.get("locInf").toString());
        String locPath = getNotNullValue(props.get("locPath").toString());
        
        int len1 = 10, len2 = 5, len3 = 3, len6 = 12, len7 = 6, len8 = 27;
        int gaplen10 = 10, gaplen1 = 1, gaplen3 = 3, gaplen14 = 14, gaplen28 = 28;
        
        String printstr = state+"|||";
        printstr = fillgaps(printstr, ((len2-state.length())+gaplen3));
        printstr = printstr + (comp + "|||");
        printstr = fillgaps(printstr, ((len2-comp.length())+gaplen10));
        printstr = printstr + (domain + "|||");
        printstr = fillgaps(printstr, ((len3-domain.length())+gaplen14));
        printstr = printstr + (hwName + "|||");
        printstr = fillgaps(printstr, ((len1-hwName.length())+gaplen28));
        printstr = printstr + (hwType + "|||");
        printstr = fillgaps(printstr, ((len1-hwType.length())+gaplen28));
        printstr = printstr + (deviceId + "|||");
        printstr = fillgaps(printstr, ((len2-deviceId.length())+gaplen28));
        printstr = printstr + (driverInf + "|||");
        printstr = fillgaps(printstr,((len6-driverInf.length())+gaplen10));
        printstr = printstr + (hwId + "|||");
        printstr = fillgaps(printstr, ((len7-hwId.length())+gaplen14));
        printstr = printstr + (locInf + "|||");
        printstr = fillgaps(printstr, ((len8-locInf.length())+gaplen1));
        printstr = printstr + (locPath + "|||");
        printstr = fillgaps(printstr, ((len1-locPath.length())+gaplen1));
        
        Logger accesslog = Logger.getLogger("InvHWAlertsLog");
        accesslog.log(Level.INFO, printstr);       
        
    }

    /**
     * Appends gaplen spaces; zero or a negative count leaves the string unchanged.
     */
    private String fillgaps(String strVal, int gaplen)
            
    {
        for (int i = 0; i < gaplen; i++) {
            strVal = strVal + " ";
        }
        return strVal;
    }

    /**
     * Writes the software log header when the first log file under server.home's logs folder is
     * missing or has fewer than three lines. The loop sets bRet on reading the third line, by
     * which point count has reached 2.
     */
    public void doSWLogFileHandling ()
    {
        String sourceMethod = "doSWLogFileHandling";
        try
        {
        boolean bRet = false;
        String str = System.getProperty("server.home") + "\\logs\\invswalertslog0.txt";
        File file = new File(str);
        if(file.exists()){
            FileReader fr = new FileReader(file);
            LineNumberReader ln = new LineNumberReader(fr);
            int count = 0;
            while(ln.readLine() != null)
            {
                if(count >= 2){
                    bRet = true;
                    break;
                }
                count++;
            }
            ln.close(); 
            fr.close();
        }
        else {SyMLogger.info(logger, sourceClass, sourceMethod ,"File does not exists!");
            bRet = false;}
        
        if( bRet == false)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod ,"InvSWAlertsLog.log -> DATA ABSENT");
       	
            String line1 = "STATE             COMPUTER            DOMAIN               SOFTWARE_NAME                             VERSION        SOFTWARE_ARCHITECTURE      MANUFACTURER                  USER_SID";
            String line2 = "-----             ---------           -------              --------------                            --------       ---------------------      -------------                 ---------";

            Logger accesslog = Logger.getLogger("InvSWAlertsLog");
            accesslog.log(Level.INFO, line1);
            accesslog.log(Level.INFO, line2);
        }
        }
        catch (Exception ex)
        {
		SyMLogger.error(logger, sourceClass, sourceMethod , "Exception in doAccessFileHandling" , ex);
        }
    }

    /**
     * Software counterpart of doMailAccessLogEntries, logging to InvSWAlertsLog with its own
     * column widths. Example: state 'Added' with width 11 gets (11 - 5) + 3 = 9 spaces. props must
     * hold state and the seven $...$ keys read here.
     */
    public void logSWEntries(Properties props)
    {
        String state  = getNotNullValue(props.get("state").toString());
        String compName  = getNotNullValue(props.get("$computer_name$").toString());
        String domainName  = getNotNullValue(props.get("$domain_name$").toString());
        String softName  = getNotNullValue(props.get("$software_name$").toString());
        String softVersion  = getNotNullValue(props.get("$software_version$").toString());
        String softArchitecture = getNotNullValue(props.get("$software_architecture$").toString());
        String manufacturer = getNotNullValue(props.get("$manufacturer_name$").toString());
        String sid = getNotNullValue(props.get("$sid$").toString());
        
        int len1 = 11, len2 = 15, len3 = 15, len4 = 30, len5 = 10, len6 = 21, len7 = 25, len8 = 30;
        int gaplen10 = 10, gaplen1 = 1, gaplen3 = 3, gaplen14 = 14, gaplen28 = 28;
        
        String printstr = state+"|||";
        printstr = fillgaps(printstr, ((len1-state.length())+gaplen3));
        printstr = printstr + (compName + "|||");
        printstr = fillgaps(printstr, ((len2-compName.length())+gaplen3));
        printstr = printstr + (domainName + "|||");
        printstr = fillgaps(printstr, ((len3-domainName.length())+gaplen3));
        printstr = printstr + (softName + "|||");
        printstr = fillgaps(printstr, ((len4-softName.length())+gaplen10));
        printstr = printstr + (softVersion + "|||");
        printstr = fillgaps(printstr, ((len5-softVersion.length())+gaplen3));
        printstr = printstr + (softArchitecture + "|||");
        printstr = fillgaps(printstr,((len6-softArchitecture.length())+gaplen3));
        printstr = printstr + (manufacturer + "|||");
        printstr = fillgaps(printstr, ((len7-manufacturer.length())+gaplen3));
        printstr = printstr + (sid+"|||");
        printstr = fillgaps(printstr, ((len8-sid.length())+gaplen3));
        
        Logger accesslog = Logger.getLogger("InvSWAlertsLog");
        accesslog.log(Level.INFO, printstr);
    }

    /**
     * Builds the subject and description for an alert and, in help desk integration mode, raises a
     * request with them. For module 'Inventory' the text comes from the EMAIL medium data of the
     * technician's template for the event's sub category, or of the default template with key
     * information appended. Other modules use the customer key description, URL-decoded, with a
     * note appended for MDM-SELF-ENROLLMENT or modules not starting with MDM. Inventory alerts are
     * never mailed here; other modules are mailed when the help desk branch is not taken.
     */
    public void sendTechnicianMail(Long alertType, String module, Long customerId,
                                   Long technicianID, Properties prop, Boolean isHelpDeskMail) {
        AlertMailGeneratorUtil mailGeneratorUtil =
            new AlertMailGeneratorUtil(logger);
        TemplatesUtil templatesUtil = new TemplatesUtil();
        String sourceMethod = "sendMail";
        String subject = "";
        String description = "";
        String sUserEmail = "";
        try {
            if (module.equalsIgnoreCase("Inventory")) {
                JSONObject mediumData = new JSONObject();
                Long templateID = -1L;
                Long subCategoryID =
                    templatesUtil.getSubCategoryIDForEventCode(InvAlertsConvertor.newInstance().getEventCode(alertType));
                boolean isDefaultTemplate = false;
                // The user template is looked up only when invDetails has $tech_id$, with
                // technicianID converted from a login ID to a user ID.
                if (prop.get("$tech_id$") != null) {
                    // Get the user ID of the technician.
                    Long userID = DMUserHandler.getUserID(technicianID);
                    templateID =
                            templatesUtil.getTemplateIDForUser(subCategoryID,userID,
                                                               customerId);
                }
                // If no template configured for the user, get Default template.
                if (templateID == -1) {
                    // A lookup result of -1 means no user template, so the default template of the
                    // sub category is used.
                    isDefaultTemplate = true;
                    templateID =
                            templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                }
                DataObject mediumDO =
                    new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
                // With no medium rows mediumData stays empty, so the subject lookup throws
                // JSONException, which the catch logs.
                if (!mediumDO.isEmpty()) {
                    Row mediumRow =
                        mediumDO.getRow("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel",
                                                                                             "MEDIUM_ID"),
                                                                            templatesUtil.getMediumIdByName("EMAIL"),
                                                                            0));
                    mediumData = new JSONObject((String)mediumRow.get("MEDIUM_DATA"));
                }
                subject = (String)mediumData.get("subject");
                description = (String)mediumData.get("description");
                if (isDefaultTemplate) {
                    description +=
                            templatesUtil.getDefaultKeyInformation(subCategoryID);
                }
                AlertsUtil alertsUtil = new AlertsUtil();
                Properties alertProps =
                    InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType,
                                                                   prop);
                subject =
                        alertsUtil.expandedContent(alertProps, subject);
                description =
                        alertsUtil.expandedContent(alertProps, description);
            } else {
                Properties subDescProp = null;
                if (prop.get("$tech_id$") != null) {
                    subDescProp =
                            InvAlertsUtil.getInstance().getCustomerKeyDescription(customerId.longValue(),
                                                                      alertType,
                                                                      technicianID);
                } else {
                    subDescProp =
                            InvAlertsUtil.getInstance().getCustomerKeyDescription(customerId.longValue(),
                                                                      alertType);
                }

                subject = subDescProp.getProperty("subject");
                subject = URLDecoder.decode(subject, "UTF-8");
                description = subDescProp.getProperty("description");
                description = URLDecoder.decode(description, "UTF-8");
                sUserEmail = (String)prop.get("$user_emailid$");
                if (module != null && (module.equalsIgnoreCase("MDM-SELF-ENROLLMENT") || (!module.trim().startsWith("MDM")))) {
                    description = mailGeneratorUtil.appendNote(description, alertType, prop);
                }
                //Expanding mail subject and description
                subject =
                        mailGeneratorUtil.expandedSubDescription(prop, subject);
                description =
                        mailGeneratorUtil.expandedSubDescription(prop, description);
            }//end of else statement
            boolean bserviceDeskODEnabled =
                SolutionUtil.getInstance().isSDPODIntegrationMode();

            if (subject != null && description != null) {
                if (isHelpDeskMail &&
                    (SolutionUtil.getInstance().isInvHTRIntegrationMode())) {
                    //Help desk integration
                    Properties propRequest = new Properties();
                    // The site is left out for alert types 69 and 70 and whenever no remote office
                    // is known.
                    String customerName =
                        CustomerInfoUtil.getInstance().getCustomerName(customerId);
                    String branchName = null;
                    if (alertType.longValue() != 69L &&
                        alertType.longValue() != 70L) {
                        branchName = (String) prop.get("$remote_office$");
                    }
                    if (customerName != null) {
                        propRequest.setProperty("requester", "");
                        if (alertType.longValue() != 69L &&
                            alertType.longValue() != 70L &&
                            branchName != null) {
                            propRequest.setProperty("site", branchName);
                        }
                        propRequest.setProperty("account", customerName);
                    }
                    // The on-demand mode uses the key SUBJECT, the other mode subject.
                    if (bserviceDeskODEnabled) {
                        propRequest.setProperty("SUBJECT", subject);
                    } else {
                        propRequest.setProperty("subject", subject);
                    }
                    propRequest.setProperty("DESCRIPTION", description);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "SDP Subject--" + subject);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "SDP Description--" + description);
                    if (bserviceDeskODEnabled) {
                        HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest,
                                                                         "ADD_ALERT",
                                                                         true,
                                                                         false);
                    } else {

                        //Get the sdp template name and if its value is available in
                        // database then we should send the template name in property itself to create request.
                        String buildNum =
                            SolutionUtil.getInstance().getSDPBuildNumber();
                        // For SDP build numbers above 11111 a configured SDP_INCIDENT_TEMPLATE is
                        // passed as TEMPLATE; a non-numeric build number throws
                        // NumberFormatException and ends the method through the catch.
                        if (buildNum != null) {
                            Long buildno = Long.parseLong(buildNum);
                            if (buildno > 11111) {
                                String templName =
                                    SolutionUtil.getInstance().getIntegrationParamsValue("SDP_INCIDENT_TEMPLATE");
                                if (templName != null) {
                                    propRequest.setProperty("TEMPLATE",
                                                            templName);
                                    logger.log(Level.INFO,
                                               "Going to create SDP Request in Template " +
                                               templName);
                                }
                            }
                        }

                        HelpDeskFactory.getRequestObject().addRequest(propRequest, "ADD_ALERT",
                                               true, false);
                    }

                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Property is send to HelpDeskFactory to add the request");
                } else if (!module.equalsIgnoreCase("Inventory") ) {
                    //Sending mail for alerts
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Mail Subject--" + subject);
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Mail Description--" + description);
                    // Mail for non-Inventory modules goes straight to AlertMailGeneratorUtil.
                    mailGeneratorUtil.sendAlertMail(customerId, subject, description,
                                       module, sUserEmail, technicianID,null, null, new JSONObject());
                    SyMLogger.debug(logger, sourceClass, sourceMethod,
                                    "Alert is send for AlertType=" +
                                    alertType);
                }

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,
                       "Exception while sending mail for Alert type" +
                       alertType, ex);
        }
    }

    /**
     * Target-flow counterpart of sendTechnicianMail limited to help desk requests: the template is
     * looked up for the target, or the default one with key information when none exists, expanded
     * with the event variables, and sent as a request only when the help desk flag is set and
     * integration mode is on. No mail is sent from here.
     */
    public void sendTechnicianMailForTarget(final Long alertType,String module,Long customerId,Long targetID, Properties prop,Boolean isHelpDeskMail) {

        TemplatesUtil templatesUtil = new TemplatesUtil();
        final String sourceMethod = "sendMail";
        String subject = "";
        String description = "";
        try {

            if (module.equalsIgnoreCase("Inventory")) {
                JSONObject mediumData = new JSONObject();
                Long templateID = -1L;
                Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(InvAlertsConvertor.newInstance().getEventCode(alertType));
                boolean isDefaultTemplate = false;
                if(targetID != null){
                    templateID = templatesUtil.getTemplateIDForTarget(subCategoryID , targetID , customerId);
                }
                // -1 means the target has no template for the sub category.
                if (templateID == -1){
                    isDefaultTemplate = true;
                    templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                }

                DataObject mediumDO = new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
                if(!mediumDO.isEmpty()){
                    Row mediumRow = mediumDO.getRow("TemplateToMediumRel",new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"),QueryConstants.EQUAL));
                    mediumData =  new JSONObject((String)mediumRow.get("MEDIUM_DATA"));
                }

                subject =   (String)mediumData.get("subject");
                description =   (String)mediumData.get("description");

                if(isDefaultTemplate){
                    description = description + templatesUtil.getDefaultKeyInformation(subCategoryID);
                }

                AlertsUtil alertsUtil = new AlertsUtil();
                Properties alertProps = InvAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType,prop);
                subject = alertsUtil.expandedContent(alertProps,subject);
                description = alertsUtil.expandedContent(alertProps,description);

            }

            boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
            if(subject != null && description !=null && isHelpDeskMail && SolutionUtil.getInstance().isInvHTRIntegrationMode()){
                Properties propRequest=new Properties();
                String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                String branchName = null;
                if (alertType != 69L && alertType != 70L) {
                    branchName = (String) prop.get("$remote_office$");
                }
                if (customerName != null) {
                    propRequest.setProperty("requester", "");
                    if (alertType != 69L && alertType != 70L && branchName != null) {
                        propRequest.setProperty("site", branchName);
                    }
                    propRequest.setProperty("account", customerName);
                }
                if(bserviceDeskODEnabled){
                    propRequest.setProperty("SUBJECT",subject);
                }
                else{
                    propRequest.setProperty("subject",subject);
                }
                propRequest.setProperty("DESCRIPTION",description);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "SDP Subject--"+subject);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "SDP Description--"+description);

                if(bserviceDeskODEnabled){
                    HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest, "ADD_ALERT", true, false);
                }
                else{
                    String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
                    if (buildNum != null) {
                        Long buildno = Long.parseLong(buildNum);
                        if (buildno > 11111L) {
                            String templName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_INCIDENT_TEMPLATE");
                            if (templName != null) {
                                propRequest.setProperty("TEMPLATE", templName);//No I18N
                                logger.log(Level.INFO, "Going to create SDP Request in Template " + templName);
                            }
                        }
                    }
                    HelpDeskFactory.getRequestObject().addRequest(propRequest, "ADD_ALERT", true, false);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Property is send to HelpDeskFactory to add the request");

            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while sending mail for Alert type" + alertType,ex);
        }
    }

    /**
     * Collects the email addresses configured on templates that this technician created for the
     * customer, for one alert's event code or for all events when alertTypeID is null.
     * technicianID arrives as a login ID and is converted to a user ID. Each EMAIL_ADDRESS field
     * is split on ',' and duplicates are dropped, keeping first-seen order.
     */
    public ArrayList getTechnicianEmailAddress(Long technicianID,Long customerID,Long alertTypeID) throws Exception {

        ArrayList emailIDs = new ArrayList();
        technicianID = DMUserHandler.getUserID(technicianID);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventTemplateCustomerRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("EventToTemplateRel", "CREATED_BY"), technicianID, QueryConstants.EQUAL));

        //building alertTypeID Criteria if it is given
        if (alertTypeID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("EventEmailDetails");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();

                String emailID = row.get("EMAIL_ADDRESS").toString();
                String[] emailAddress = emailID.split(",");
                for(String email : emailAddress) {
                    if (!emailIDs.contains(email)) {
                        emailIDs.add(email);
                    }
                }
            }
        }
        return emailIDs;
    }

    /**
     * Marks the target's current recipients as alerted for every event code already sent on the
     * medium, and returns the instance map it updated, alertSentEmailID or alertSentPhoneNO. A
     * medium other than EMAIL or SMS returns a new empty map; errors are logged and the map is
     * returned as far as it got.
     */
    public HashMap<Long, ArrayList> getAlertSentRecipients(Long targetID,String medium) {

        ArrayList recipients = new ArrayList();
        ArrayList<Long> alertsSentList = new ArrayList();
        HashMap<Long, ArrayList> alertsSentRecipients = new HashMap<>();
        try {
            if(medium.equals("EMAIL")){
                recipients = getTechnicianEmailAddressForTarget(targetID,null);
                alertsSentList = alertsSentListForEmail;
                alertsSentRecipients = alertSentEmailID;
            }else if(medium.equals("SMS")){
                recipients = getTechnicianPhoneNOForTarget(targetID,null);
                alertsSentList = alertsSentListForPhoneNO;
                alertsSentRecipients = alertSentPhoneNO;
            }
            if(!recipients.isEmpty()){
                for (Long alertType : alertsSentList) {
                    ArrayList alertedRecipients = new ArrayList();
                    if (alertsSentRecipients.get(alertType) != null) {
                        alertedRecipients = alertsSentRecipients.get(alertType);
                    }
                    if (!alertedRecipients.isEmpty()) {
                        recipients.removeAll(alertedRecipients);
                    }
                    if (!recipients.isEmpty()) {
                        alertedRecipients.addAll(recipients);
                        alertsSentRecipients.put(alertType, alertedRecipients);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting alert sent recipients for target " + targetID, e);
        }
        return alertsSentRecipients;
    }

    /**
     * Reads the target's email recipients for one event code, or for any event when alertTypeID is
     * null. Only the first EventEmailDetails value is used; it is split on ',' and duplicates are
     * dropped.
     */
    public ArrayList getTechnicianEmailAddressForTarget(Long targetID, Long alertTypeID) throws Exception {
        ArrayList emailIDs = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        selectQuery.addJoin(new Join("Target", "EventTemplateTargetRel", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, 2));
        selectQuery.addJoin(new Join("EventTemplateTargetRel", "EventToTemplateRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventEmailDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);

        //building alertTypeID Criteria if it is given
        if(alertTypeID!=null){
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), QueryConstants.EQUAL));
        }

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column(null, "*"));
        final DataObject emailAddressDetailsDO = DataAccess.get(selectQuery);

        if (!emailAddressDetailsDO.isEmpty()) {

                String emailID = (String) emailAddressDetailsDO.getFirstValue("EventEmailDetails", "EMAIL_ADDRESS");
                String[] emailAddress = emailID.split(",");
                for(String email : emailAddress) {
                    if (!emailIDs.contains(email)) {
                        emailIDs.add(email);
                    }
                }
        }
        return emailIDs;
    }

    /**
     * Gathers SMS recipients of the target's templates: phone numbers of notification users from
     * EventSMSDetails, converted by AlertsUtil, plus the first direct PHONE_NO from
     * EventPhoneNoDetails, joined with ','. The combined string is split and deduplicated, so user
     * numbers '111,222' and direct '222' give [111, 222]; nothing found gives an empty list.
     */
    public ArrayList getTechnicianPhoneNOForTarget(Long targetID, Long alertTypeID) throws Exception {
        ArrayList phoneNumbers = new ArrayList();
        String phoneNumber = "";

        AlertsUtil alertsUtil = new AlertsUtil();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Target"));
        selectQuery.addJoin(new Join("Target", "EventTemplateTargetRel", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"},2));
        selectQuery.addJoin(new Join("EventTemplateTargetRel", "EventToTemplateRel", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, 2));
        // Both detail tables are left-joined, so templates with neither SMS users nor a direct
        // number still match.
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventSMSDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EventPhoneNoDetails", new String[]{"EVENT_TEMPLATE_REL_ID"}, new String[]{"EVENT_TEMPLATE_REL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EventToTemplateRel", "EMSEvents", new String[]{"EVENT_ID"}, new String[]{"EVENT_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL);

        //building alertTypeID Criteria if it is given
        if(alertTypeID!=null){
            criteria = criteria.and(new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), InvAlertsConvertor.newInstance().getEventCode(alertTypeID), 0));
        }

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column(null, "*"));

        DataObject dataObject = DataAccess.get(selectQuery);
        //retreiving sms recipients
        if (dataObject.getRows("EventSMSDetails").hasNext()) {
            int notificationUserCount = 0;
            Long[] notificationUser = new Long[(dataObject.size("EventSMSDetails"))];
            Iterator eventSMSItr = dataObject.getRows("EventSMSDetails");
            while (eventSMSItr.hasNext()) {
                Row eventSMSRow = (Row) eventSMSItr.next();
                notificationUser[notificationUserCount++] = (Long) eventSMSRow.get("USER_ID");
            }
            if(notificationUser.length !=0) {
                phoneNumber = alertsUtil.getPhoneNumberOfUserID(notificationUser);
            }
        }

        //retreiving phoneno recipients
        if (dataObject.getRows("EventPhoneNoDetails").hasNext()) {
            String directPhoneNumber = dataObject.getFirstRow("EventPhoneNoDetails").get("PHONE_NO").toString();
            if (!directPhoneNumber.equals("")) {
                if (phoneNumber.equals("")) {
                    phoneNumber = directPhoneNumber;
                } else {
                    phoneNumber = phoneNumber + "," + directPhoneNumber;
                }
            }
        }

        if(!phoneNumber.equals("")){
            String[] phoneNOs = phoneNumber.split(",");
            for(String phoneNO : phoneNOs) {
                if (!phoneNumbers.contains(phoneNO)) {
                    phoneNumbers.add(phoneNO);
                }
            }
        }

        return phoneNumbers;
    }

    /**
     * Returns the manufacturer name of the software, or null when it has none or the lookup fails.
     */
    public String getSoftwareManufactureName(final Long softwareID) {
        try {
            final SelectQuery softwareSelectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            softwareSelectQuery.addJoin(new Join("InvManufacturer", "InvSW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            softwareSelectQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareID, 0));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            softwareSelectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            final DataObject manufacturerDO = DataAccess.get(softwareSelectQuery);
            if (manufacturerDO.isEmpty()) {
                return null;
            }
            return (String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME");
        }
        catch (Exception e) {
            InvAlertsHandler.logger.log(Level.WARNING, "Exception occured while getting manufacturer name for software ", e);
            return null;
        }
    }

    /**
     * Returns the manufacturer name for the first component ID in the comma-separated list, or '-'
     * when none is found or the lookup fails.
     */
    public String getHardwareManufactureName(String componentID) {
        try {
            final String[] componentIDs = componentID.split(",");
            String hwManufacturerIDs = "-";
            final Iterator iterator = Arrays.stream(componentIDs).iterator();
            if (!iterator.hasNext()) {
                return "-";
            }
            final SelectQuery hardwareSelectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            hardwareSelectQuery.addJoin(new Join("InvManufacturer", "InvHW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            hardwareSelectQuery.addJoin(new Join("InvHW", "InvHWComponent", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
            hardwareSelectQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), Long.valueOf(Long.parseLong(iterator.next().toString())), 0));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHW", "MANUFACTURER_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHW", "HW_ID"));
            hardwareSelectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));
            final DataObject manufacturerDO = DataAccess.get(hardwareSelectQuery);
            if (!manufacturerDO.isEmpty()) {
                if (hwManufacturerIDs.equals("-")) {
                    hwManufacturerIDs = (String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME");
                }
                else if (!hwManufacturerIDs.contains((String)manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME"))) {
                    hwManufacturerIDs = hwManufacturerIDs.concat(", " + manufacturerDO.getFirstRow("InvManufacturer").get("MANUFACTURER_NAME"));
                }
            }
            return hwManufacturerIDs;
        }
        catch (Exception e) {
            InvAlertsHandler.logger.log(Level.WARNING, "Exception occured while getting manufacturer name for hardware ", e);
            return "-";
        }
    }

    /**
     * Returns NAME and DOMAIN of the first system user linked to this software's installation on
     * the computer; both keys are always present, defaulting to SYSTEM and -- when no user is
     * found or the query fails.
     */
    @SuppressWarnings("unchecked")
    public Properties getInvSystemUsersRow(Long resourceID,Long softwareID) {
        Properties invSystemUserProps = new Properties();
        invSystemUserProps.put("NAME","SYSTEM"); // NO I18N
        invSystemUserProps.put("DOMAIN","--"); // NO I18N
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
            selectQuery.addJoin(new Join("InvSystemUsers", "InvSWInstalledToUserRel",
                    new String[]{"COMPONENT_ID"}, new String[]{"USER_COMPONENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSWInstalled",
                    new String[]{"SW_INSTALLED_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));

            Criteria resIdCrit = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"),resourceID, 0);
            Criteria softwareIDCrit = resIdCrit.and(new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"),softwareID, 0));

            selectQuery.setCriteria(softwareIDCrit);

            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));

            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"));

            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));

            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPUTER_ID"));

            DataObject systemUsersDO = SyMUtil.getPersistence().get(selectQuery);
            if(!systemUsersDO.isEmpty()){
                Row systemUsersRow = systemUsersDO.getFirstRow("InvSystemUsers");
                invSystemUserProps.put("NAME", systemUsersRow.get("NAME"));
                invSystemUserProps.put("DOMAIN", systemUsersRow.get("DOMAIN"));
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception occured while querying InvSystemUsers ",e);
        }
        return invSystemUserProps;
    }

    /**
     * First IP_ADDRESS_ALL of the computer, or '-' when there is no row or the read fails.
     */
    private String getComputerIPAddress(Long resid) {
        String ipAddress = "-";
        try {
            DataObject resourceIPDO = DataAccess.get("ResourceMACIP", new Criteria(Column.getColumn("ResourceMACIP", "RESOURCE_ID"), resid, 0));
            if (!resourceIPDO.isEmpty()) {
                    ipAddress = (String) resourceIPDO.getFirstRow("ResourceMACIP").get("IP_ADDRESS_ALL");
                }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while querying the IP address of computer ", e);
        }

        return ipAddress;
    }

    /**
     * OS platform name of the computer, matched through Computer.OS_PLATFORM, or '-' when unknown
     * or on failure.
     */
    private String getOSPlatform(Long resId){
        String osPlatform = "-";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSPlatformType"));
            selectQuery.addJoin(new Join("OSPlatformType", "Computer",
                    new String[]{"OS_PLATFORM_ID"}, new String[]{"OS_PLATFORM"}, 2 ));
            selectQuery.setCriteria(new Criteria( Column.getColumn("Computer", "RESOURCE_ID"), resId, 0 ));
            selectQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));

            DataObject osPlatformDO  = SyMUtil.getPersistence().get(selectQuery);
            if(!osPlatformDO.isEmpty()){
                osPlatform = (String)osPlatformDO.getFirstRow("OSPlatformType").get("OS_PLATFORM_NAME");
            }
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception while querying the OS Platform ", e);
        }

        return osPlatform;
    }

    /**
     * AGENT_VERSION from ManagedComputer, or '-' when absent or on failure.
     */
    private String getAgentVersion(Long resourceId){
        String agentVersion = "-";
        try{
            DataObject managedComputerDO = DataAccess.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, 0));
            if(!managedComputerDO.isEmpty()) {
                agentVersion = (String)managedComputerDO.getFirstRow("ManagedComputer").get("AGENT_VERSION");
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while querying the agent version ", e);
        }
        return agentVersion;
    }

    /**
     * Runs license expiry alerts for every customer and technician pair that enabled email for
     * LICENSE_ALERT. The feature parameter picks the target table or the per-technician table, and
     * both yield the same pair maps. invDetails built later has no $isNewFlowEnabled$, so
     * sendAlert takes the technician flow, and a pair listed twice is processed twice.
     */
    public void generateLicenseWarningAlert() throws DataAccessException {
        boolean isNewAlertFlowEnabled =  InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
        ArrayList alertEnabledList;
        if(isNewAlertFlowEnabled){
            alertEnabledList = getLicenseAlertsEnabledListForTarget();
        }else {
            alertEnabledList = getLicenseAlertsEnabledList();
        }

        // Replaces any list left from an earlier run on this instance with a one-element list
        // holding LICENSE_ALERT.
        alertsEnabledList = new ArrayList<>();
        alertsEnabledList.add(InvAlertConstants.LICENSE_ALERT);

        for (int i = 0; i < alertEnabledList.size(); i++) {
            HashMap alertDetails = (HashMap) alertEnabledList.get(i);
            generateLicenseAlerts((Long) alertDetails.get("customerID"), (Long) alertDetails.get("technicianID"));
        }
    }

    /**
     * Sends license expiry alerts for one customer and technician. Licenses of the customer
     * expiring within the info days are listed, and for each the days left choose the level:
     * within the warning days and positive, a LICENSE_ALERT_CRITICAL unless the warning was
     * already sent; otherwise a LICENSE_ALERT unless the info alert was sent.
     * cleanCustomerTechSWLicenseRel then records the send; errors end the method and are logged.
     */
    public void generateLicenseAlerts(Long customerID, Long technicianID) {
        String methodName = "generateLicenseAlert";
        SyMLogger.info(logger, sourceClass, methodName, "Inventory Alerts : License Alert");
        try {
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            Properties invDetails = new Properties();
            invDetails.put("$tech_id$", technicianID);
            invDetails.put("$customer_id$", customerID);
            HashMap licenseAlertsDays = InvAlertsUtil.getInstance().getLicenseAlertDays(customerID, technicianID, InvAlertConstants.LICENSE_ALERT);
            if (licenseAlertsDays.get("licenseAlertInfoDays") != null) {
                int licenseAlertInfoDays = (Integer) licenseAlertsDays.get("licenseAlertInfoDays");
                InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
                Criteria expiringCrit = licenseUtil.getExpiringCriteria(licenseAlertInfoDays);
                Criteria custCrit = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), customerID, 0);
                SelectQuery licenseQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseDetails"));
                licenseQuery.addSelectColumn(Column.getColumn(null, "*"));
                licenseQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicense", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvLicenseToSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceSummary", new String[]{"LICENSE_DETAILS_ID"}, new String[]{"LICENSE_DETAILS_ID"}, 1));
                licenseQuery.setCriteria(expiringCrit.and(custCrit));
                DataObject licenseDO = SyMUtil.getPersistence().get(licenseQuery);
                if (licenseDO != null && !licenseDO.isEmpty()) {
                    Iterator licenseAlertRows = licenseDO.getRows("InvSWLicenseDetails");
                    while (licenseAlertRows.hasNext()) {
                        Row licenseAlertRow = (Row) licenseAlertRows.next();
                        Long expiryDate = (Long) licenseAlertRow.get("EXPIRY_DATE");
                        // With no relation row for the license both flags read as sent, so no
                        // alert goes out for it.
                        HashMap alertEnableDetails = alertEnableList(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"));
                        invDetails.put("$license.name$", (String) licenseAlertRow.get("LICENSE_NAME"));
                        invDetails.put("$licensed.to$", (String) licenseAlertRow.get("LICENSED_TO"));
                        invDetails.put("$license.purchasedate$", DateTime.longdateToString(((Long) licenseAlertRow.get("PURCHASE_DATE")).longValue(), dateFormat));
                        invDetails.put("$license.expirydate$", DateTime.longdateToString(expiryDate, dateFormat));
                        invDetails.put("$specified_days$", licenseAlertInfoDays);
                        invDetails.put("$license.purchasedcount$", (Integer) licenseAlertRow.get("NO_OF_COPIES"));
                        invDetails.put("$licenses.remarks$", (String) licenseAlertRow.get("REMARKS"));
                        invDetails.put("$software.name$", getLicenseSWName(licenseDO, (Long) licenseAlertRow.get("LICENSE_ID")));
                        invDetails.put("$license.associatedcomputers$", getLicenseAssociatedCount(licenseDO, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID")));
                        Long currServerTime = System.currentTimeMillis();
                        // Whole days left, truncated; 86400000 is one day in milliseconds, so 36
                        // hours (129600000 ms) gives 1.
                        Long licenseExpiryIn = expiryDate - currServerTime;
                        licenseExpiryIn = licenseExpiryIn / 86400000;
                        // Less than a full day left still counts as one day
                        if (licenseExpiryIn == 0 && expiryDate - currServerTime > 0 && expiryDate - currServerTime < 86400000) {
                            licenseExpiryIn = 1l;
                        }
                        // Example: 12 hours left truncates to 0 and the step above raises it to 1.
                        invDetails.put("$license.specifieddays$", licenseExpiryIn);
                        SyMLogger.info(logger, sourceClass, methodName, "Inventory Alerts : Going to Send License Alert ");
                        // Zero or negative days fall to the info branch, as do days beyond the
                        // warning window.
                        if (licenseExpiryIn <= (Integer) licenseAlertsDays.get("licenseAlertWarningDays") && licenseExpiryIn > 0) {
                            if (!(Boolean) alertEnableDetails.get("WARNING_ALERT_SENT")) {
                                setAlertRemarkandAddAlert(null, null, InvAlertConstants.LICENSE_ALERT_CRITICAL, invDetails);
                                sendInventoryAlert(invDetails, InvAlertConstants.LICENSE_ALERT_CRITICAL);
                                cleanCustomerTechSWLicenseRel(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"), Boolean.TRUE);
                            }
                        } else {
                            if (!(Boolean) alertEnableDetails.get("INFO_ALERT_SENT")) {
                                setAlertRemarkandAddAlert(null, null, InvAlertConstants.LICENSE_ALERT, invDetails);
                                sendInventoryAlert(invDetails, InvAlertConstants.LICENSE_ALERT);
                                cleanCustomerTechSWLicenseRel(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"), Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while generating License alerts", ex);
        }
    }

    /**
     * Updates the per-license sent flags after a send. After a warning the row is deleted; after
     * an info alert the row is deleted when the warning was already sent, otherwise
     * INFO_ALERT_SENT is set. A deleted row reads as both sent in alertEnableList, so no further
     * alerts follow for that license.
     */
    public void cleanCustomerTechSWLicenseRel(Long customerID, Long techID,  Long licenseDetailID, Boolean fromWarningAlert ){
        String methodName = "cleanCustomerTechSWLicenseRel";
        try{
            Criteria critCust = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "CUSTOMER_ID"), customerID, 0);
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "TECH_ID"), techID, 0));
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "LICENSE_DETAILS_ID"), licenseDetailID, 0));
            DataObject dObj = SyMUtil.getPersistence().get("InvCustomerTechSWLicenseRel", critCust);
            if(!dObj.isEmpty()){
                Row row = dObj.getRow("InvCustomerTechSWLicenseRel");
                if(!fromWarningAlert){
                    if((Boolean)row.get("WARNING_ALERT_SENT")){
                        DataAccess.delete("InvCustomerTechSWLicenseRel", critCust);
                    }else {
                        row.set("INFO_ALERT_SENT",Boolean.TRUE);
                        dObj.updateRow(row);
                        SyMUtil.getPersistence().update(dObj);
                    }
                }else {
                    DataAccess.delete("InvCustomerTechSWLicenseRel", critCust);
                }
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while cleanCustomerTechSWLicenseRel", ex);
        }
    }

    /**
     * Reads WARNING_ALERT_SENT and INFO_ALERT_SENT for the customer, technician and license
     * details; a missing row gives TRUE for both, and an error leaves the map empty.
     */
    public HashMap alertEnableList(Long customerID, Long techID, Long licenseDetailID){
        String methodName = "alertEnableList";
        HashMap alertEnableDetails = new HashMap();
        try{
            Criteria critCust = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "CUSTOMER_ID"), customerID, 0);
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "TECH_ID"), techID, 0));
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "LICENSE_DETAILS_ID"), licenseDetailID, 0));
            DataObject dObj = SyMUtil.getPersistence().get("InvCustomerTechSWLicenseRel", critCust);
            if(dObj.isEmpty()){
                alertEnableDetails.put("WARNING_ALERT_SENT", Boolean.TRUE);
                alertEnableDetails.put("INFO_ALERT_SENT",Boolean.TRUE);
            }else {
                Row row = dObj.getRow("InvCustomerTechSWLicenseRel");
                alertEnableDetails.put("WARNING_ALERT_SENT", row.get("WARNING_ALERT_SENT"));
                alertEnableDetails.put("INFO_ALERT_SENT", row.get("INFO_ALERT_SENT"));
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while generating alertEnableList", ex);
        }
        return alertEnableDetails;
    }

    /**
     * Lists customer and technician pairs from CustomerTechAlertTypeRel with EMAIL_ALERT true for
     * LICENSE_ALERT, one map per row with the keys customerID and technicianID.
     */
    public ArrayList getLicenseAlertsEnabledList() throws DataAccessException {
        Column customerCol = Column.getColumn("CustomerTechAlertTypeRel", "CUSTOMER_ID");
        Column technicianCol = Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID");
        Column alertTypeIDCol = Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID");
        Column emailAlertCol = Column.getColumn("CustomerTechAlertTypeRel", "EMAIL_ALERT");
        Criteria cri = new Criteria(emailAlertCol, true, 0);
        cri = cri.and(new Criteria(alertTypeIDCol, InvAlertConstants.LICENSE_ALERT, 0));
        SelectQueryImpl sq = new SelectQueryImpl(new Table("CustomerTechAlertTypeRel"));
        sq.addSelectColumn(customerCol);
        sq.addSelectColumn(technicianCol);
        sq.addSelectColumn(alertTypeIDCol);
        sq.setCriteria(cri);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list data object");
        DataObject dObj = SyMUtil.getPersistence().get(sq);
        Iterator it = dObj.getRows("CustomerTechAlertTypeRel");
        ArrayList<HashMap> alertEnabledList = new ArrayList<>();
        while (it.hasNext()) {
            HashMap alertDetails = new HashMap();
            Row row = (Row) it.next();
            alertDetails.put("customerID", (Long) row.get("CUSTOMER_ID"));
            alertDetails.put("technicianID", (Long) row.get("TECH_ID"));
            alertEnabledList.add(alertDetails);
        }
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertEnabledList;
    }

    /**
     * Same pair list read from TechAlertTargetRel; each map carries customerID and technicianID.
     */
    public ArrayList getLicenseAlertsEnabledListForTarget() throws DataAccessException {
        Column customerCol = Column.getColumn("TechAlertTargetRel", "CUSTOMER_ID");
        Column technicianCol = Column.getColumn("TechAlertTargetRel", "TECH_ID");
        Column alertTypeIDCol = Column.getColumn("TechAlertTargetRel", "ALERT_TYPE_ID");
        Column targetIDCol = Column.getColumn("TechAlertTargetRel", "TARGET_ID");
        Column emailAlertCol = Column.getColumn("TechAlertTargetRel", "EMAIL_ALERT");
        Criteria cri = new Criteria(emailAlertCol, true, 0);
        cri = cri.and(new Criteria(alertTypeIDCol, InvAlertConstants.LICENSE_ALERT, 0));
        SelectQueryImpl sq = new SelectQueryImpl(new Table("TechAlertTargetRel"));
        sq.addSelectColumn(customerCol);
        sq.addSelectColumn(technicianCol);
        sq.addSelectColumn(alertTypeIDCol);
        sq.addSelectColumn(targetIDCol);
        sq.setCriteria(cri);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list data object");
        DataObject dObj = SyMUtil.getPersistence().get(sq);
        Iterator it = dObj.getRows("TechAlertTargetRel");
        ArrayList<HashMap> alertEnabledList = new ArrayList<>();
        while (it.hasNext()) {
            HashMap alertDetails = new HashMap();
            Row row = (Row) it.next();
            alertDetails.put("customerID", (Long) row.get("CUSTOMER_ID"));
            alertDetails.put("technicianID", (Long) row.get("TECH_ID"));
            alertEnabledList.add(alertDetails);
        }
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertEnabledList;
    }

    /**
     * Finds the software name of a license inside the already fetched licenseDO: the first
     * InvLicenseToSWRel row of the license gives MANAGED_SW_ID, whose InvSW row gives the name;
     * null when either row is absent.
     */
    public String getLicenseSWName(DataObject licenseDO, Long licenseID){
        String licenseSWName = null;
        Criteria licenseSWNRelCrit = new Criteria(Column.getColumn("InvLicenseToSWRel", "LICENSE_ID"), licenseID, 0);
        try{
           Row row = licenseDO.getRow("InvLicenseToSWRel", licenseSWNRelCrit);
           if(row != null) {
               Criteria licenseSWNameCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), (Long) row.get("MANAGED_SW_ID"), 0);
               Row swRow = licenseDO.getRow("InvSW", licenseSWNameCrit);
               if (swRow != null) {
                   licenseSWName = (String) swRow.get("SOFTWARE_NAME");
               }
           }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, "getLicenseSWName", "Exception occurred while get Software License Name ", ex);
        }
        return licenseSWName;
    }

    /**
     * Reads MAPPED_RESOURCE_COUNT for the LICENSE_DETAILS_ID from licenseDO; 0 when there is no
     * summary row or on error.
     */
    public Integer getLicenseAssociatedCount(DataObject licenseDO, Long licenseID){
        Integer licenseAssociatedCount = 0;
        Criteria licenseDetailsIDsCrit = new Criteria(Column.getColumn("InvSWLicToResourceSummary", "LICENSE_DETAILS_ID"), licenseID, 0);
        try{
            Row row = licenseDO.getRow("InvSWLicToResourceSummary", licenseDetailsIDsCrit);
            if(row != null){
                licenseAssociatedCount = (Integer) row.get("MAPPED_RESOURCE_COUNT");
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, "getLicenseAssociatedCount", "Exception occurred while get Software License associate computer count ", ex);
        }
        return licenseAssociatedCount;
    }

    /**
     * After a scheduled summary, regroups software of the customer matching its auto-grouped
     * entries; nothing happens when there are none.
     */
    private void autoGroupMissedSoftware(Long customerID) throws Exception {
        ArrayList<HashMap> groupedSWDetailsList = InvSWUtils.getInstance().getAutoGroupedSWDetails(customerID);
        if(groupedSWDetailsList != null && groupedSWDetailsList.size() > 0){
            checkAndRegroupSW(groupedSWDetailsList, customerID);
        }
    }

    /**
     * For each grouped entry, finds InvSW rows of the customer with the same name whose version is
     * compared with VERSION_REGEX, then moves them under the group's SOFTWARE_ID: managed IDs are
     * updated, the group's computer relations are deleted and set again, parent attributes are
     * copied to the children, and prohibited groups get an exclusion filter. The prohibited XML is
     * regenerated once at the end when any prohibited group was touched.
     */
    public void checkAndRegroupSW(List<HashMap> groupedSWList, Long customerID) throws Exception {
        String sourceMethod = "checkAndRegroupSW";
        String softwareName = "";
        String versionRegex = "";
        Long softwareID = Long.valueOf(-1);
        boolean isProhibitedSWGrouped = false;
        boolean isSWProhibited = false;
        ArrayList<Long> parentSWList = new ArrayList<Long>();
        for (HashMap groupDetailsHash : groupedSWList) {
            ArrayList matchedChildSWList = new ArrayList();
            softwareName = (String) groupDetailsHash.get("SOFTWARE_NAME");
            versionRegex = (String) groupDetailsHash.get("VERSION_REGEX");
            softwareID = (Long) groupDetailsHash.get("SOFTWARE_ID");

            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, 0)
                .and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), versionRegex, 2))
                    .and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
            DataObject matchedObjects = DataAccess.get("InvSW", criteria);
            for (Iterator<Row> matchedRowsIterator = matchedObjects.getRows("InvSW"); matchedRowsIterator.hasNext();) {
                Row matchedRow = matchedRowsIterator.next();
                Long matchedSWId = (Long) matchedRow.get("SOFTWARE_ID");
                matchedChildSWList.add(matchedSWId);
            }
            // Entries with no matching software are skipped entirely.
            if (matchedChildSWList.size() > 0) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to assign these matched software " + matchedChildSWList.toString() + " to existing software groups");
                SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
                InvSWUtils.getInstance().updateManagedSWID(new Criteria(Column.getColumn("InvManagedSW", "SOFTWARE_ID"), matchedChildSWList.toArray(), 8), softwareID);
                InvSWUtils.getInstance().deleteFromInvComputerToManagedSWRelTable(softwareID);
                InvSWUtils.getInstance().setInvComputerToManagedSWRel(softwareID);
                InvSWUtils.getInstance().assignParentSWAttrToChildSW(matchedChildSWList, softwareID, customerID);
                parentSWList.add(softwareID);
                // Read after the children are attached, so the group's own prohibited status
                // decides the exclusion filter.
                isSWProhibited = InvSWUtils.getInstance().getProhibitedStatus(softwareID);
                if (!isProhibitedSWGrouped && isSWProhibited) {
                    isProhibitedSWGrouped = true;
                }
                if (isSWProhibited) {
                    InvProhibitedSWReqUtil.generateExclusionFilter(softwareID, matchedChildSWList, customerID, false);
                }
            }

        }
        if (isProhibitedSWGrouped) {
            InvProhibitedSWReqUtil.regenerateXML(customerID);
        }
    }

    /**
     * Groups this computer's software history in this audit by SOFTWARE_ID, with the count
     * criterion attached to the GroupByClause, and returns the surviving IDs for the IN criterion
     * of getSWAlertQuery.
     */
    public List getValidSoftwareList(Long auditID, Long resourceID) throws Exception {
        List validSoftwareList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, 0));
        selectQuery.setCriteria(criteria);

        Column swCol = Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID");
        selectQuery.addSelectColumn(swCol);

        List grpList = new ArrayList();
        grpList.add(swCol);

        Column auditCount = Column.getColumn("InvSWAuditHistory", "INV_AUDIT_HISTORY_ID").count();
        auditCount.setColumnAlias("SW_AUDIT_HISTORY_COUNT");

        // Only software with exactly one audit history entry is taken as valid
        Criteria groupByCriteria = new Criteria(auditCount, 1, 0);

        GroupByClause groupByClause = new GroupByClause(grpList, groupByCriteria);

        selectQuery.setGroupByClause(groupByClause);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet ds = null;

        // The connection is closed by try-with-resources; the dataset is closed after the block.
        try (Connection connection = relationalAPI.getConnection();) {
            ds = relationalAPI.executeQuery(selectQuery, connection);
            while (ds.next()) {
                validSoftwareList.add(ds.getValue(1));
            }
        }
        if(ds != null) {
            ds.close();
        }
        return validSoftwareList;

    }

    public String getSpecificationChanges(Long resID, int hwType, Long auditID, int invAlertType) throws DataAccessException {
        String stateHistory = "";
        Double totalSize = -1.0;
        Double changedSize = 0.0;
        if (stateChangeHWTypes.contains(hwType)) {
            /*
             * HW_DETAILS holds "@@@"-separated values: the total size at index 1
             * and the changed size at index 2.
             */
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWAuditHistory"));
            selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HW_DETAILS"));
            selectQuery.addJoin(new Join("InvHWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"), hwType, 0));
            if (invAlertType == 2) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), 3, 0));
            } else if (invAlertType == 10001) {
                criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), new Integer[] { 1, 4 }, 8));
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("InvHWAuditHistory");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String detail = row.get("HW_DETAILS").toString();
                    // Rows without '@@@' are skipped and change neither value.
                    if (detail.contains("@@@")) {
                        String[] parts = detail.split("@@@");
                        if(totalSize == -1.0) {
                            // The first entry gives the total size
                            totalSize = Double.parseDouble(parts[1]);
                            changedSize = totalSize;
                        }
                        Double temp = Double.parseDouble(parts[2]);
                        if (invAlertType == 2) {
                            changedSize = changedSize - temp;
                        } else if (invAlertType == 10001 || invAlertType == 1) {
                            changedSize = changedSize + temp;
                        }
                    }
                }
                String totalSizeStr =  totalSize+" GB";
                String changedSizeStr =  changedSize+ " GB";
                // Formatted through the I18N message with the type label from hwTypetoAlertText,
                // the total size and the changed size.
                stateHistory = I18N.getMsg("dc.inv.alerts.variablename.hardware_specification_changes_text", new Object[]{hwTypetoAlertText.get(hwType), totalSizeStr, changedSizeStr});
            }
        }
        return stateHistory;
    }

}
