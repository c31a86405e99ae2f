/*
 * Writes entries to the event log and links each one to a task, service pack, resource, patch,
 * collection or customer, through one lazily created shared instance. The per-entity methods share
 * a pattern: a specific "first" event ID creates a new entry through the inherited helpers and
 * writes the link rows, while any other ID looks up the entry already linked to the task and
 * entity and updates it. addEventforRDS instead gathers the EventLog row and its related rows into
 * one DataObject, adds them in a single persistence call and then forwards the result to the
 * summary server. Most methods catch their own exceptions and log or print them, so callers see
 * null, false or nothing rather than an exception. getEventLogSQ and getResourceAuditSQ build
 * select queries, and getLastScanComputerStatus uses the second to count scan outcomes for a task.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.factory.EventLogFactoryProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil extends DCEventLogUtilCore {
	
	/**
	 * Static logger used by addEventforRDS, its summary forwarding and addEventToServicePack; the
	 * other methods print stack traces instead.
	 */
	private static Logger logger = Logger.getLogger("EventLogLogger");	
	/**
	 * Shared instance; stays null until the first getInstance call creates it.
	 */
	private static DCEventLogUtil event = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; every later call
	 * returns that same object.
	 */
	public static synchronized DCEventLogUtil getInstance()
	{
		if(event == null)
		{
			event = new DCEventLogUtil();
		}
		return event;
	}	
	
	public Long addEventforRDS(int eventID,String userName,HashMap resMap,String remarks,Object remarksArgs,boolean updateTime,Long customerID)
	{
		// Passes a null email, which lets the full form look up the user's login name and email
		// when the custom fix is enabled.
		return addEventforRDS(eventID, userName, resMap, remarks, remarksArgs, updateTime, customerID, null);
	}
	
	public Long addEventforRDS(int eventID,String userName,HashMap resMap,String remarks,Object remarksArgs,boolean updateTime,Long customerID,String userEmail)
	{
		// Returns the stored EVENT_LOG_ID, or null when anything inside the try fails. resMap is
		// read before the try, so a value of the wrong type under a known key (for example a
		// String under "resourceID") throws out of the method instead of returning null.
		String sourceMethod = "DCEventLogUtil::addEventforRDS";
		logger.log(Level.INFO, sourceMethod +" --> Method starts here <-- ");
		// The user name is masked before logging, but resMap and remarks are logged as given.
		logger.log(Level.INFO, sourceMethod +" --> Method starts here, eventID : "+eventID+" userName : "+getMaskedUsername(userName)+" resHashMap : "+resMap+" remarks : "+remarks+" updateTime : "+updateTime+" customerID : "+customerID);
		// *******************************************************
		// INSERTING the values to respective tables
		// *******************************************************
		long currentTime=System.currentTimeMillis();
		// These start as null so that a missing key skips the matching optional row later, for
		// example no ResourceEventLogRel row without "resourceID".
		Long resourceID=null;
		String computerName=null;
		String viewerIP=null;
		String	domainName=null;
		String reasonMessage=null;
		String promptStatus=null;
		if(resMap!=null)
		{
			if(resMap.get("resourceID")!=null)
			{
				resourceID=(Long)resMap.get("resourceID");
			}
			if(resMap.get("viewerIP")!=null)
			{
				viewerIP=(String)resMap.get("viewerIP");
			}
			if(resMap.get("computerName")!=null)
			{
				computerName=(String)resMap.get("computerName");
			}
			if(resMap.get("domainName")!=null)
			{
				domainName=(String)resMap.get("domainName");
			}
			if(resMap.get("reasonMessage")!=null)
			{
				reasonMessage=(String)resMap.get("reasonMessage");
			}
			if(resMap.get("promptStatus")!=null)
			{
				promptStatus=(String)resMap.get("promptStatus");
				// Only the exact string "1" maps to "Enabled"; any other present value, such as
				// "0" or "true", maps to "Disabled", and a missing key leaves it null.
				if(promptStatus.equals("1"))
				{
					promptStatus="Enabled";
				}
				else
				{
					promptStatus="Disabled";
				}
			}
		}
		try {
			// Every row for this event is collected in one DataObject so that the single add call
			// further down writes them together.
			DataObject dataObject=(SyMUtil.getPersistence()).constructDataObject();
			logger.log(Level.FINEST, sourceMethod +" --> dataObject before : ", dataObject);
			
			// The lookup runs only when the custom fix is enabled and the caller gave no email. An
			// empty map leaves userName unchanged; a non-empty map must hold both "userName" and
			// "userEmail", or toString throws and the method returns null.
			if(DCEventLogUtil.isCustomFixEnabled() && userEmail == null){
				Map userInfoMap = getUserInfo(userName);
				if(userInfoMap.size() > 0) {
					userName = userInfoMap.get("userName").toString();             //loginName
					userEmail =userInfoMap.get("userEmail").toString();
				}
			}
			Row eventLogRow=getEventLogRow(eventID, userName, remarks, remarksArgs,userEmail);
			dataObject.addRow(eventLogRow);
			// The ID read from the unsaved row is set on every related row; the value actually
			// stored is read back from the DataObject that add returns.
			Object eventLogId=eventLogRow.get("EVENT_LOG_ID");
			
			// With updateTime the duration starts at an earlier connection-success event instead
			// of now. For example, a connect logged at T0 followed by an event with updateTime at
			// T1 gives a duration row running from T0 to T1.
			if(updateTime)
			{
				Long startTime=null;
				DataObject dO = null;
				SelectQuery query = new SelectQueryImpl(Table.getTable("EventLog"));
				// Left joins keep EventLog rows even when a related table has no match, while the
				// criteria still filter on the joined columns.
				query.addJoin(new Join("EventLog", "EventTimeDuration", new String[] {"EVENT_LOG_ID"}, new String[] {"EVENT_LOG_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("EventLog", "ResourceEventLogRel", new String[] {"EVENT_LOG_ID"}, new String[] {"EVENT_LOG_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("EventLog", "CustomerEventLog", new String[] {"EVENT_LOG_ID"}, new String[] {"EVENT_LOG_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("EventLog", "EventCode", new String[] {"EVENT_ID"}, new String[] {"EVENT_ID"}, Join.LEFT_JOIN));
				Criteria resourceCri = new Criteria(Column.getColumn("ResourceEventLogRel", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
				Criteria ModuleCri = new Criteria(Column.getColumn("EventCode", "EVENT_MODULE"), "Remote Control",QueryConstants.EQUAL);
				Criteria customerCri = new Criteria(Column.getColumn("CustomerEventLog", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
				Criteria remarksCri = new Criteria(Column.getColumn("EventLog", "EVENT_REMARKS"),"dc.tools.rds.VIEWR_CONN_SUCCESS",QueryConstants.EQUAL);
				// All four conditions must hold: the same resource, the "Remote Control" module,
				// the same customer and the connection-success remarks key.
				Criteria commonCri = resourceCri.and(ModuleCri.and(customerCri.and(remarksCri)));
				// Selecting "*" brings back the rows of every joined table, so the
				// EventTimeDuration row is present in the result for getRow to find.
				query.addSelectColumn(Column.getColumn(null, "*"));
				// Sorting by EVENT_LOG_ID descending puts the newest matching success event first.
				query.addSortColumn(new SortColumn("EventLog", "EVENT_LOG_ID",false));
				query.setCriteria(commonCri);
				dO = SyMUtil.getPersistence().get(query);
				logger.log(Level.FINEST, sourceMethod +" --> dataObject  : ", dO);
				// When an earlier connection-success event exists for this resource and customer,
				// its EventTimeDuration row supplies the start time; otherwise the start is now.
				Row eventTDRow=dO.getRow("EventTimeDuration");
				if(eventTDRow!=null)
				{
					startTime=(Long)eventTDRow.get("EVENT_START_TIME");
					// The stored viewer IP replaces any "viewerIP" value taken from resMap.
					viewerIP= (String) eventTDRow.get("VIEWER_IP");
				}
				else
				{
					startTime=currentTime;
				}
				eventTDRow=getEventTimeDurationRow(eventLogId,startTime, currentTime, viewerIP,promptStatus);
				dataObject.addRow(eventTDRow);
			}
			else
			{
				// Without updateTime the start and end are both the current time, so the recorded
				// duration is zero.
				Row eventTDRow=getEventTimeDurationRow(eventLogId, currentTime, currentTime, viewerIP,promptStatus);
				dataObject.addRow(eventTDRow);
			}
			// The resource, reason and customer rows are each added only when their value is
			// present; the EventLog and EventTimeDuration rows are always added.
			if(resourceID!=null)
			{
				Row eventResRelRow=getResourceEventLogRelRow(eventLogId,resourceID,computerName,domainName);
				dataObject.addRow(eventResRelRow);
			}
			if(reasonMessage!=null)
			{
				Row eventRDSRow=getRDSConnectionReasonRow(eventLogId, reasonMessage);
				dataObject.addRow(eventRDSRow);
			}
			if(customerID!=null)
			{
				Row custEventLogRow=getCustomerEventLogRow(eventLogId,customerID);
				dataObject.addRow(custEventLogRow);
			}
			Persistence persistence=SyMUtil.getPersistence();
			logger.log(Level.FINEST, sourceMethod +" --> dataObject after : ", dataObject);
			// The returned DataObject holds the stored rows, so the EventLog row is read again
			// from it to get the final ID.
			dataObject=persistence.add(dataObject);
			eventLogRow=dataObject.getRow("EventLog");
			// Forwarding happens only after a successful add, and the helper catches its own
			// exceptions, so a summary server failure never changes the returned ID.
			updateRDSEventLogDataToSummaryServer((Long)eventLogRow.get("EVENT_LOG_ID"), eventID,userName, resMap, remarks, remarksArgs, updateTime, customerID);
			return (Long)eventLogRow.get("EVENT_LOG_ID");	
		}
		catch(Exception e) {
			// Any exception in the try, including a failed add, is logged as a warning and the
			// method falls through to return null.
			logger.log(Level.WARNING, sourceMethod + " --> Caught expection while addeventforRDS log entry : "+e);
		}
		return null;

	}
	
	private void updateRDSEventLogDataToSummaryServer(Long eventLogId,int eventID,String userName,HashMap resMap,String remarks,Object remarksArgs,boolean updateTime,Long customerID){
		try {
			// Delegates to the event log util from EventLogFactoryProvider; catching Exception
			// keeps a summary server failure from reaching addEventforRDS.
			EventLogFactoryProvider.getEventLogUtil().updateRDSEventLogDataToSummaryServer(eventLogId, eventID, userName, resMap, remarks, remarksArgs, updateTime, customerID);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updateRDSEventLogDataToSummaryServer", e);
		}
	}
	
	public void addTaskToEventLog(Long taskID,int eventID,String remarks,Object remarksArgs)
	{
		try
		{
			// The user comes from the task property "userName", unlike the entity methods below,
			// which read "OWNER".
			String userName=null;
			if(taskID!=null)
			{
				Properties prop=TaskUtil.getInstance().getTaskProperties(taskID);
				userName=(String)prop.get("userName");
			}		
			Persistence persistence=SyMUtil.getPersistence();
			DataObject dataObject=persistence.constructDataObject();
			// Nothing is written when the task ID or remarks are null, although the task
			// properties have already been read.
			if(taskID==null || remarks==null)
			{
				return;
			}
			// A new event log entry is created, then linked to the task through a TaskToEventLog
			// row; exceptions are printed and swallowed.
			Long eventLogID=addEventLogEntry(eventID,userName,remarks,remarksArgs);
			Row eventLogRow=new Row("TaskToEventLog");
			eventLogRow.set("TASK_ID",taskID);
			eventLogRow.set("EVENT_LOG_ID",eventLogID);
			dataObject.addRow(eventLogRow);
			dataObject=persistence.add(dataObject);
		}catch(Exception ex)
		{				
			ex.printStackTrace();
		}
	}

	/** This method inserts a eventlog entry for any event associated with service pack. */
	public void addEventToServicePack(Long taskID, Integer servicePackID,int eventID,String remarks,Object remarksArgs, Long customerId)
	{
		String sourceMethod = "DCEventLogUtil::addEventToServicePack";
		// Event ID 130 starts a new entry; every other ID updates the entry already linked to this
		// task and service pack.
		logger.log(Level.INFO,
				sourceMethod
						+ " --> Method starts here, taskID"+taskID+"eventID : " + eventID + " servicePackID : " + servicePackID
						+ " remarks : " + remarks);
		String userName=null;
		if(taskID!=null)
		{
			Properties prop=TaskUtil.getInstance().getTaskProperties(taskID);
			// Without a task ID the user name stays null.
			userName=(String)prop.get("OWNER");
		}
		Long eventLogID=null;
		if(eventID==130){
			// The new entry is linked to the service pack, the task and the customer, in that
			// order.
			eventLogID=addEventLogEntry(eventID,userName,remarks,remarksArgs);
			addEventToServicePack(taskID, servicePackID, eventLogID);
			addTaskToEventLog(taskID,eventLogID);
			addCustomerEventLog(eventLogID, customerId);
		}
		else{
			//eventID not 130
			eventLogID=getEventLogID(taskID, servicePackID, "ServicePackToEventLog", "SERVICEPACK_ID");
			updateEvent(taskID, eventLogID, eventID, remarks,remarksArgs);
		}
	}

	/**This method inserts a eventlog entry for any event associated with service pack. */
	public boolean addEventToServicePack(Long taskID, Integer servicePackID, Long eventLogID) {
		try {
			// All three IDs are required: it returns false without writing when any is null, true
			// after the add, and false when the add throws.
			if ((eventLogID == null) || (servicePackID == null) || (taskID == null)) {
				return false;
			}
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row eventLogRow = new Row("ServicePackToEventLog");
			eventLogRow.set("EVENT_LOG_ID", eventLogID);
			eventLogRow.set("SERVICEPACK_ID", servicePackID);
			eventLogRow.set("TASK_ID", taskID);
			dataObject.addRow(eventLogRow);
			persistence.add(dataObject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method inserts a eventlog entry for any event associated with device info
	 */
	public void addEventToResource(Long taskID, Long resourceID,int eventID,String remarks,Object remarksArgs, Long customerId)
	{
		// Event ID 112 always creates a new entry; any other ID reuses the entry linked to this
		// task and resource, or creates one when none exists.
		Long eventLogID=null;
		String userName=null;
		if(taskID!=null)
		{
			Properties prop=TaskUtil.getInstance().getTaskProperties(taskID);
			userName=(String)prop.get("OWNER");
		}
		if(eventID==112){
			eventLogID=addEventLogEntry(eventID,userName,remarks,remarksArgs);
			addEventToResource(taskID, resourceID, eventLogID);
			addTaskToEventLog(taskID,eventLogID);
		}
		else{
			// Only this branch falls back to creating an entry when the lookup finds none, unlike
			// the service pack and patch forms.
			eventLogID=getEventLogID(taskID, resourceID,"ResourceToEventLog","RESOURCE_ID");  
			if(eventLogID==null){
				eventLogID=addEventLogEntry(eventID,userName,remarks,remarksArgs);
				addEventToResource(taskID, resourceID, eventLogID);
				addTaskToEventLog(taskID,eventLogID);
			}
			else{
				updateEvent(taskID, eventLogID, eventID, remarks,remarksArgs);
			} 
			// Only non-112 events are recorded as the resource's last event.
			updateLastScanResult(resourceID, eventLogID);
		}
		// The customer link is written in both branches, for a new or an existing entry.
		addCustomerEventLog(eventLogID, customerId);
		
	}

	/**
	 * This method adds an entry into the ResourceToEventLog table.
	 */
	public boolean addEventToResource(Long taskID, Long resourceID, Long eventLogID)
	{		
		try 
		{	
			// Returns false without writing when any of the three IDs is null, true after the add,
			// and false when the add throws.
			if( (eventLogID == null) || (resourceID == null) || (taskID == null)) return false;
			Persistence persistence=SyMUtil.getPersistence();
			DataObject dataObject=persistence.constructDataObject();
			Row eventLogRow=new Row("ResourceToEventLog");
			eventLogRow.set("EVENT_LOG_ID",eventLogID);	
			eventLogRow.set("RESOURCE_ID",resourceID);
			eventLogRow.set("TASK_ID",taskID);
			dataObject.addRow(eventLogRow);
			persistence.add(dataObject);
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/** Updates the last scan result for a particular resource  */
	public void updateLastScanResult(Long resourceID, Long eventLogID)
	{
		try{
			Persistence persistence=SyMUtil.getPersistence();
			// Replaces the resource's LastEventToResource rows with a single row for the given
			// entry.
			Criteria criteria =  new Criteria( Column.getColumn("LastEventToResource","RESOURCE_ID"),resourceID,QueryConstants.EQUAL);			
			DataObject dataObject;
			// The fetch only checks whether rows exist before deleting them.
			dataObject = persistence.get("LastEventToResource",criteria);
			if(!dataObject.isEmpty())
				DataAccess.delete("LastEventToResource",criteria);
			dataObject=persistence.constructDataObject();
			Row eventLogRow=new Row("LastEventToResource");
			eventLogRow.set("RESOURCE_ID",resourceID);	
			eventLogRow.set("EVENT_LOG_ID",eventLogID);
			dataObject.addRow(eventLogRow);
			dataObject=persistence.add(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * This method inserts a eventlog entry for any events associated with patches.
	 */
	public void addEventToPatch(Long taskID, Long patchID,int eventID,String remarks,Object remarksArgs, Long customerId)
	{		
		Long eventLogID=null;
		String userName=null;
		if(taskID!=null)
		{
			Properties prop=TaskUtil.getInstance().getTaskProperties(taskID);
			userName=(String)prop.get("OWNER");
		}
		// Event ID 108 creates a new entry linked to the patch, the task and the customer; any
		// other ID updates the entry found through PatchToEventLog, without a customer link.
		if(eventID==108){
			eventLogID=addEventLogEntry(eventID,userName,remarks,remarksArgs);
			addEventToPatch(taskID, patchID, eventLogID);
			addTaskToEventLog(taskID, eventLogID);
			addCustomerEventLog(eventLogID, customerId);
		}
		else{
			//eventID not 108
			eventLogID=getEventLogID(taskID, patchID,"PatchToEventLog","PATCH_ID");
			updateEvent(taskID, eventLogID, eventID, remarks,remarksArgs);
		}
	}

	/**This method inserts a eventlog entry for any event associated with PatchToEventLog. */
	public boolean addEventToPatch(Long taskID, Long patchID, Long eventLogID) {
		try {
			// Returns false without writing when any of the three IDs is null, true after the add,
			// and false when the add throws.
			if ((eventLogID == null) || (patchID == null) || (taskID == null)) {
				return false;
			}
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row eventLogRow = new Row("PatchToEventLog");
			eventLogRow.set("EVENT_LOG_ID", eventLogID);
			eventLogRow.set("PATCH_ID", patchID);
			eventLogRow.set("TASK_ID", taskID);
			dataObject.addRow(eventLogRow);
			persistence.add(dataObject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public SelectQuery getEventLogSQ(Criteria criteria)
	{
		SelectQuery selectQuery=null;
		selectQuery=new SelectQueryImpl(Table.getTable("EventLog"));
		// The inner join leaves out EventLog rows that have no matching EventCode.
		Join eventLogToEventCode=new Join("EventLog","EventCode",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"},Join.INNER_JOIN);	    
		selectQuery.addJoin(eventLogToEventCode);
		selectQuery.addSelectColumn(Column.getColumn("EventLog", "EVENT_LOG_ID"));	    
		selectQuery.addSelectColumn(Column.getColumn("EventLog", "EVENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EventCode", "EVENT_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("EventLog", "EVENT_TIMESTAMP"));
		selectQuery.addSelectColumn(Column.getColumn("EventCode", "EVENT_MODULE"));
		selectQuery.addSelectColumn(Column.getColumn("EventLog", "EVENT_REMARKS"));
		// The criteria come from the caller unchanged and may refer to either joined table.
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}

	/** Gets the status of the last scan for a particular task*/
	public Properties getLastScanComputerStatus(Long taskID)
	{
		// Counts come from three queries over getResourceAuditSQ: task plus event 109, task plus
		// event 110, and the task alone. For example, 10 linked rows of which 7 have 109 and 2
		// have 110 give 7, 2 and 10.
		Properties properties = new Properties();
		Criteria taskCriteria = null;			
		Criteria statusCriteria = null;
		Criteria criteria = null;
		SelectQuery selectQuery = null;
		Persistence persistence = null;
		DataObject dataObject = null;
		int successCount = 0;
		int failureCount = 0;
		int totalCount = 0;
		try
		{
			persistence=SyMUtil.getPersistence();
			taskCriteria = new Criteria(Column.getColumn("ResourceToEventLog","TASK_ID"),taskID,QueryConstants.EQUAL);
			statusCriteria = new Criteria(Column.getColumn("EventLog", "EVENT_ID"),Integer.valueOf(109),QueryConstants.EQUAL);
			criteria = taskCriteria.and(statusCriteria);
			selectQuery = getResourceAuditSQ(criteria);
			dataObject = persistence.get(selectQuery);
			successCount = dataObject.size("ResourceToEventLog");
			// The inner join makes EventCode.EVENT_ID equal EventLog.EVENT_ID, so filtering on
			// either column selects the same rows.
			statusCriteria = new Criteria(Column.getColumn("EventCode", "EVENT_ID"),Integer.valueOf(110),QueryConstants.EQUAL);
			criteria = taskCriteria.and(statusCriteria);
			selectQuery = getResourceAuditSQ(criteria);
			dataObject = persistence.get(selectQuery);
			failureCount = dataObject.size("ResourceToEventLog");
			selectQuery = getResourceAuditSQ(taskCriteria);
			dataObject = persistence.get(selectQuery);
			totalCount = dataObject.size("ResourceToEventLog");
			// A size of -1 becomes 0 for the success and failure counts; the total is stored
			// exactly as returned.
			if(successCount == -1)
			{
				successCount = 0;
			}
			if(failureCount == -1)
			{
				failureCount = 0;
			}
			// The properties are filled only after all three queries succeed, so an exception
			// leaves the returned Properties empty.
			properties.put("LAST_SCAN_SUCCESS_COUNT",new Integer(successCount));
			properties.put("LAST_SCAN_FAILURE_COUNT",new Integer(failureCount));		
			properties.put("LAST_SCAN_TOTAL_COUNT",new Integer(totalCount));
		}	
		catch(Exception excep)
		{
			excep.printStackTrace();
		}
		return properties;
	}

	/** Used to get the resource audit select query */
	public SelectQuery getResourceAuditSQ(Criteria crit)
	{
		SelectQuery selectQuery = null;	
		selectQuery = new SelectQueryImpl(Table.getTable("ResourceToEventLog"));
		Join resourceToEventLogJoin = new Join("ResourceToEventLog","EventLog",new String[]{"EVENT_LOG_ID"},new String[]{"EVENT_LOG_ID"},Join.INNER_JOIN);
		// This inner join keeps only entries that are currently some resource's last event, so
		// older entries for the same resource are not counted.
		Join lasteventJoin = new Join("EventLog","LastEventToResource",new String[]{"EVENT_LOG_ID"},new String[]{"EVENT_LOG_ID"},Join.INNER_JOIN);
		// Joins Resource to supply the resource NAME column.
		Join resourceJoin = new Join("LastEventToResource","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
		Join eventLogToEventCodeJoin = new Join("EventLog","EventCode",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"},Join.INNER_JOIN);
		selectQuery.addJoin(resourceToEventLogJoin);
		selectQuery.addJoin(lasteventJoin);
		selectQuery.addJoin(resourceJoin);
		selectQuery.addJoin(eventLogToEventCodeJoin);
		Column resourceIDColumn =  Column.getColumn("ResourceToEventLog","RESOURCE_ID");
		Column eventLogIDColumn =  Column.getColumn("ResourceToEventLog","EVENT_LOG_ID");
		Column taskIDColumn =  Column.getColumn("ResourceToEventLog","TASK_ID");
		Column nameColumn =  Column.getColumn("Resource","NAME");
		Column timeStampColumn =  Column.getColumn("EventLog","EVENT_TIMESTAMP");
		Column eventIDColumn =  Column.getColumn("EventCode","EVENT_ID");
		Column typeColumn =  Column.getColumn("EventCode","EVENT_TYPE");
		Column moduleColumn =  Column.getColumn("EventCode","EVENT_MODULE");
		Column remarksColumn =  Column.getColumn("EventLog","EVENT_REMARKS");
		selectQuery.addSelectColumn(resourceIDColumn);
		selectQuery.addSelectColumn(eventLogIDColumn); 
		selectQuery.addSelectColumn(taskIDColumn);
		selectQuery.addSelectColumn(nameColumn);
		selectQuery.addSelectColumn(timeStampColumn);
		selectQuery.addSelectColumn(eventIDColumn);
		selectQuery.addSelectColumn(typeColumn);
		selectQuery.addSelectColumn(moduleColumn);
		selectQuery.addSelectColumn(remarksColumn);
		selectQuery.setCriteria(crit);
		return selectQuery;
	}

	/**
	 * This method inserts a eventlog entry for any events associated with collections.
	 */
	public void addEventToCollection(Long taskID, Long collectionID,int eventID,String userName,HashMap resMap,String remarks,boolean updateTime)
	{		
		Long eventLogID=null;
		// The customer is derived from the collection ID and passed on to the create or update
		// call.
		Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionID);
		// Event ID 104 creates a new entry from resMap and updateTime; any other ID updates the
		// entry found through CollectionToEventLog, always with updateTime false.
		if(eventID==104){
			eventLogID=addEvent(eventID,userName,resMap,remarks,updateTime,customerId);
			addEventToCollection(taskID, collectionID, eventLogID);
			addTaskToEventLog(taskID, eventLogID);
		}
		else{
			eventLogID=getEventLogID(taskID, collectionID,"CollectionToEventLog","COLLECTION_ID");
			updateEvent(taskID, eventLogID, eventID, userName,resMap,remarks,false,customerId);
		}
	}

	/**
	 * As the form without remarksArgs, with the arguments of the remarks (parted by "@@@") stored
	 * with the entry.
	 */
	public void addEventToCollection(Long taskID, Long collectionID, int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime)
	{
		Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionID);
		if (eventID == 104) {
			// A new entry is created with the remarks arguments and linked to the collection and
			// the task.
			Long eventLogID = addEvent(eventID, userName, resMap, remarks, remarksArgs, customerId, null);
			addEventToCollection(taskID, collectionID, eventLogID);
			addTaskToEventLog(taskID, eventLogID);
		} else {
			Long eventLogID = getEventLogID(taskID, collectionID, "CollectionToEventLog", "COLLECTION_ID");
			// The remarks arguments are passed as their String form, or null when absent, and
			// updateTime is always false here.
			addorUpdateEvent(eventLogID, eventID, userName, resMap, remarks, remarksArgs == null ? null : String.valueOf(remarksArgs), false, customerId);
		}
	}

	/**
	 *  Update an entry which was already done into EventLog or add another entry
	 */
	public Long updateEvent(Long taskID, Long eventLogID,int eventID,String userName,HashMap resHash,String remarks,boolean updateTime, Long customerId)
	{
		try
		{
			// Looks the entry up by ID; a missing entry, including a null ID from a failed lookup,
			// is created with addEvent and linked to the task instead.
			long timestamp=new Date().getTime();
			Persistence persistence=SyMUtil.getPersistence();
			Criteria criteria =  new Criteria( Column.getColumn("EventLog","EVENT_LOG_ID"),eventLogID,QueryConstants.EQUAL);
			DataObject dataObject;
			dataObject = persistence.get("EventLog",criteria);
			if(dataObject.isEmpty())
			{
				eventLogID=addEvent(eventID,userName,resHash,remarks,updateTime,customerId);
				addTaskToEventLog(taskID, eventLogID);
			}
			else{
				Row eventLogRow=dataObject.getRow("EventLog");
				// In the update path only the event ID, timestamp, user and remarks change;
				// resHash, updateTime and customerId are used only when a new entry is created.
				eventLogRow.set("EVENT_ID",new Integer(eventID));
				eventLogRow.set("EVENT_TIMESTAMP",new Long(timestamp));
				eventLogRow.set("LOGON_USER_NAME",userName);
				eventLogRow.set("EVENT_REMARKS",remarks);
				dataObject.updateRow(eventLogRow);
				persistence.update(dataObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Returns the new ID after a create, the given ID after an update, and whatever value
		// eventLogID holds when an exception was caught.
		return eventLogID;
	}
}
