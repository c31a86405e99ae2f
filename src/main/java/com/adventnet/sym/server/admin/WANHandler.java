/*
 * Queues pending per-resource operations in a cached DataObject and hands them out when a resource
 * asks for them. The doWANHandlingForDCOperation overloads turn an operation type or name plus
 * task ids into Properties and pass them to updateResourceOperations. Under
 * RESOURCE_OPERATION_DO_LOCK, that method reads the cached DataObject, adds or updates the
 * resource's entry and the side table for the type, and writes the DataObject back.
 * getResourceOperations and getROMoveData copy a resource's rows into a new DataObject and delete
 * the consumed rows from the cache, while clearResourceOperations resets flags to -1 and drops
 * rows with nothing left pending. The remaining methods read pacing settings and build paths to
 * the agent installers and their temporary copies.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class WANHandler extends SoMWANHandler implements Serializable
{
	
	/**
	 * Holds the single instance; it stays null until the first getInstance call.
	 */
	private static WANHandler wanHandler = null;

	/**
	 * Synchronized on the class so that two threads making the first call cannot each create an
	 * instance; every later call returns the same object.
	 */
	public static synchronized WANHandler getInstance()
	{
		if (wanHandler == null)
		{
			wanHandler = new WANHandler();
		}
		return wanHandler;
	}
	
	/**
	 * <p> This method is used to get the remote office movement data. It returns null when no data is pending for the resource.</p>
	 * @param resourceID - ResourceID 
	 * @return DataObject
	 * @exception DataAccessException
	 * @exception Exception
	 */
	public DataObject getROMoveData(final Long resourceID) throws DataAccessException, Exception
	{
		logger.log(Level.INFO,"******************Start of getRDSData *********************");
		logger.log(Level.INFO,"resourceID : {0} ",new Object[]{resourceID});
		DataObject tempDO = null;
		// Every read and write of the cached DataObject in this class happens under this lock, so
		// updateResourceOperations or clearResourceOperations cannot run between the cache read
		// here and the write back below.
		synchronized (RESOURCE_OPERATION_DO_LOCK)
		{
			DataObject resourceOperationsDO = getResOperationDOFromCache();
			if (resourceID != null)
			{
				Criteria crit = new Criteria(Column.getColumn("ResourceOperations","RESOURCE_ID"), resourceID,QueryConstants.EQUAL);
				Row row = resourceOperationsDO.getRow("ResourceOperations",crit);

				// When the resource has no pending row, the cache is neither changed nor written
				// back.
				if (row != null)
				{
					tempDO =SyMUtil.getPersistence().constructDataObject();
					tempDO.addRow(row);

					// The column is unboxed from Integer, so the row must carry a value here; -1
					// marks no pending move and 5, the move operation type, marks a pending one.
					int moveToOffice = (Integer)row.get("MOVE_TO_OTHER_OFFICE");
					// Only the value 5 pulls the resource's MoveToRemoteOffice row into the
					// result; that row is then removed from the cache so it is handed out once.
					if (moveToOffice != -1 && moveToOffice == 5 )
					{
						Criteria criteria = new Criteria(Column.getColumn("MoveToRemoteOffice","RESOURCE_ID"), resourceID,QueryConstants.EQUAL);
						Row moveToOfficeRow = resourceOperationsDO.getRow("MoveToRemoteOffice",criteria);

						if (moveToOfficeRow != null)
						{
							tempDO.addRow(moveToOfficeRow);
							resourceOperationsDO.deleteRow(moveToOfficeRow);
						}
					}
					// The whole ResourceOperations row is removed, including any patch, inventory
					// or other flags it still carried, and the changed cache is stored back while
					// the lock is held.
					resourceOperationsDO.deleteRow(row);
					setResOperationDOToCache(resourceOperationsDO);
				}
			}
			logger.log(Level.FINE,"returning DO for the resourceid : {0} ",new Object[]{resourceID});
			logger.log(Level.FINE,"******************End of getROMoveData *********************");
		}
		return tempDO;
	}

	// Operation types: 1 patch scan, 2 inventory scan, 3 remote desktop, 4 agent log upload, 5 move to remote office
	public void doWANHandlingForDCOperation(final Long customerId, final Long resourceId, final Integer operationType,final Long taskId,final Long userID) throws DataAccessException,Exception
	{
		// Unlike the name-based overload, this one always creates Properties holding CUSTOMER_ID,
		// and only types 2 and 1 add a task id; a move (5) queued here carries no branch office
		// details.
		logger.log(Level.INFO,"Start of doWANHandling");
		final Properties prop = new Properties();
		prop.put("CUSTOMER_ID",customerId);
		// operationType is unboxed, so it must not be null. Type 2 stores taskId as AUDIT_ID,
		// which addOrUpdateInvParams reads; type 1 stores it as TASK_ID for
		// addOrUpdatePatchGlobalParams.
		if (operationType.intValue() == 2)
		{
			if (taskId != null)
			{
				prop.put("AUDIT_ID",taskId);
			}
		}
		else if (operationType.intValue() == 1)
		{
			if (taskId != null)
			{
				prop.put("TASK_ID",taskId);
			}
		}		
		// Called for any operation type, including values outside 1 to 5; for types other than 1,
		// 2 and 5 only addOrUpdateResourceOperations runs.
		updateResourceOperations(operationType,prop,resourceId);
		logger.log(Level.INFO,"updateResourceOperations is invoked for resourceID {0} ",resourceId);
		logger.log(Level.INFO,"prop : {0}",new Object[]{prop});
		logger.log(Level.INFO,"operationType {0} ",operationType);
		logger.log(Level.INFO,"End of doWANHandling");
	}
	
	/**
	 * Maps an application name to an operation type and its Properties. INVENTORY_SCAN and
	 * PATCH_SCAN carry the task id only when it is given, remote desktop and log upload carry none
	 * (prop stays null), and a move fetches branch office details for the resource and task. Names
	 * match exactly and case-sensitively. applicationType must not be null, since equals is called
	 * on it.
	 */
	public void doWANHandlingForDCOperation(final Long resourceId, final String applicationType, final Long taskId) throws DataAccessException,Exception
	{
		logger.log(Level.INFO,"Start of doWANHandling");
		Properties prop = null;
		int operationType = -1;
		
		if (applicationType.equals("INVENTORY_SCAN"))
		{
			if (taskId != null)
			{
				prop = new Properties();
				prop.put("AUDIT_ID",taskId);
			}
			operationType = 2;
		}
		else if (applicationType.equals("PATCH_SCAN"))
		{
			if (taskId != null)
			{
				prop = new Properties();
				prop.put("TASK_ID",taskId);
			}
			operationType = 1;
		}
		else if (applicationType.equals("REMOTE_DESKTOP_SHARING"))
		{
			operationType = 3;
		}
		else if (applicationType.equals("agent_log_upload"))
		{
			operationType = 4;
		}
		else if (applicationType.equals("MOVE_AGENT_TO_REMOTEOFFICE"))
		{
			operationType = 5;
			// Whatever getAgentBranchOfficeDetails returns is passed on as the move's Properties
			// to addOrUpdateMoveToRemoteOfficeTable.
			prop = getAgentBranchOfficeDetails(resourceId,taskId);
		}
		// -1 remains only when no name matched, for example "Agent_Log_Upload" written in another
		// case; then only a warning is logged and nothing is queued.
		if (operationType != -1)
		{
			updateResourceOperations(operationType,prop,resourceId);
			logger.log(Level.INFO,"updateResourceOperations is invoked for resourceID {0} ",resourceId);
			logger.log(Level.INFO,"prop : {0}",new Object[]{prop});
			logger.log(Level.INFO,"operationType {0} ",operationType);
		}
		else
		{
			logger.log(Level.WARNING,"No operation is specified, so updateResourceOperations is not invoked for resourceID {0} ",resourceId);
		}
		
		logger.log(Level.INFO,"End of doWANHandling");		
	}
	
	/**
	 * A null resourceID only logs a warning and leaves the cache alone. Otherwise
	 * addOrUpdateResourceOperations runs first for every type and the type's side table second,
	 * all in one read-modify-write of the cache under the lock.
	 */
	public void updateResourceOperations(final int operationType,final Properties props,final Long resourceID) throws DataAccessException,Exception
	{
		logger.log(Level.INFO,"Start of updateResourceOperations");
		logger.log(Level.INFO,"operationType : {0}",operationType);
		logger.log(Level.INFO,"props :{0}",new Object[]{props});
		logger.log(Level.INFO,"resourceID : {0}",resourceID);
		if (resourceID != null)
		{
			synchronized (RESOURCE_OPERATION_DO_LOCK)
			{
				DataObject resourceOperationsDO = getResOperationDOFromCache();
				// Each helper returns the DataObject to keep using, so the result is reassigned
				// before the next step and before the write back.
				resourceOperationsDO = addOrUpdateResourceOperations(resourceOperationsDO,resourceID,operationType);
				if (operationType == 1)
				{
					resourceOperationsDO = addOrUpdatePatchGlobalParams(resourceOperationsDO,props);
				}
				else if (operationType == 2) 
				{
					resourceOperationsDO = addOrUpdateInvParams(resourceOperationsDO,resourceID,props);
				} 
				else if (operationType == 5)
				{
					resourceOperationsDO = addOrUpdateMoveToRemoteOfficeTable(resourceOperationsDO,resourceID, props);
				}
				// The updated DataObject is stored back into the cache while the lock is still
				// held.
				setResOperationDOToCache(resourceOperationsDO);
				logger.log(Level.INFO,"FINAL ResourceOperations DO :{0}",new Object[]{resourceOperationsDO});
			}
		}
		else
		{
			logger.log(Level.WARNING,"resourceID is null in updateResourceOperations in WANHandler, nothing to do!!!");
		}
		logger.log(Level.INFO,"End of updateResourceOperations");
	}
	
	/**
	 * Keeps one shared PatchGlobalParams row, keyed by OPERATION_ID 1 rather than by resource,
	 * that holds the latest patch task id: an existing row has its TASK_ID overwritten, otherwise
	 * a new row is added. Nothing changes when props is null or has no TASK_ID.
	 */
	private DataObject addOrUpdatePatchGlobalParams(DataObject resourceOperationsDO,final Properties props) throws DataAccessException,Exception 
	{
	logger.log(Level.INFO,"******************addOrUpdatePatchGlobalParams*********************");
	logger.log(Level.INFO,"resourceOperationsDO : {0}",new Object[]{resourceOperationsDO});
	logger.log(Level.INFO,"props :{0}",new Object[]{props});
	// TASK_ID must be a Long if present, or the cast throws ClassCastException.
	Long taskId = props != null ? (Long)props.get("TASK_ID") : null;
	logger.log(Level.INFO,"taskId : {0}",taskId);
	
	if (props != null && taskId != null)
	{
		Criteria criteria = new Criteria(Column.getColumn("PatchGlobalParams","OPERATION_ID"),new Integer(1), QueryConstants.EQUAL);
		logger.log(Level.FINE,"criteria :{0}",new Object[]{criteria});
		Row paramsRow = resourceOperationsDO.getRow("PatchGlobalParams",criteria);
		logger.log(Level.FINE,"criteria :{0}",criteria);
		if (paramsRow != null)
		{
			paramsRow.set("TASK_ID" , taskId);
			resourceOperationsDO.updateRow(paramsRow);
			logger.log(Level.FINE,"PatchGlobalParams row added in the DO : {0}",new Object[]{paramsRow});
		}
		else 
		{
			paramsRow = new Row("PatchGlobalParams");
			paramsRow.set("OPERATION_ID",new Integer(1));
			paramsRow.set("TASK_ID",taskId);
			resourceOperationsDO.addRow(paramsRow);
			logger.log(Level.FINE,"PatchGlobalParams row updated in the DO : {0}",new Object[]{paramsRow});
		}
		// SCAN_TYPE is optional. The AgentParams row is found by PARAM_VALUE, not PARAM_NAME, and
		// is added only when no row has that value; an existing row is never changed. For example,
		// scan type 2 with an AgentParams row already valued 2 adds nothing, while scan type 3
		// adds a second SCAN_TYPE row valued 3.
		Integer scanType = (Integer)props.get("SCAN_TYPE");
		if (scanType != null)
		{
			Criteria crit = new Criteria(Column.getColumn("AgentParams","PARAM_VALUE"), scanType,QueryConstants.EQUAL);
			Row paramRow = resourceOperationsDO.getRow("AgentParams",crit);
			if (paramRow == null)
			{
				paramRow = new Row("AgentParams");
				paramRow.set("PARAM_NAME","SCAN_TYPE");
				paramRow.set("PARAM_VALUE",scanType);
				resourceOperationsDO.addRow(paramRow);
			}
		}
		logger.log(Level.INFO,"after PatchGlobalParams row added /updated in the DO :{0}",new Object[]{resourceOperationsDO});
	}
	return resourceOperationsDO;
	}
	
	/**
	 * Merges one resource's inventory audit into the cache; resourceName and nameSpace are fetched
	 * only for the log block below.
	 */
	private DataObject addOrUpdateInvParams(DataObject resourceOperationsDO, Long resourceID, Properties prop) throws Exception
	{
		logger.log(Level.INFO,"**** Start of addOrUpdateInvParams ****");
		
		String footer       = "-----------------------------------------------------------";
		String resourceName = SoMCoreUtil.getInstance().getComputerName(resourceID);
		String nameSpace    = SoMCoreUtil.getInstance().getNameSpaceForResourceID(resourceID);
		// prop may be null when no taskId was supplied; the audit id is then null.
		Long   auditID      = prop != null ? (Long) prop.get("AUDIT_ID") : null;
		
		String received  = "RECEIVED DATA :\n";
		received +=      footer; 
		received +=      "\n\tResourceID   : " + resourceID;
		received +=      "\n\tAuditID      : " + auditID;
		received +=      "\n\tResourceName : " + resourceName;
		received +=      "\n\tNameSpace    : " + nameSpace;
		received +=      "\n\tResOperDO    :\n\n" + resourceOperationsDO;
		received +=      footer;
		
		logger.log(Level.INFO,received);
	
		// crit2 alone identifies the resource's row; crit1 and crit2 together identify this exact
		// audit of this resource.
		Criteria crit1 = new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"),   auditID, QueryConstants.EQUAL);                   
		Criteria crit2 = new Criteria(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"),resourceID, QueryConstants.EQUAL);
		
		// Reads the database, not the cache. If the database has a row for this audit of this
		// resource, that row replaces any cached row for the same audit and resource.
		DataObject invAuditDO = SyMUtil.getPersistence().get("InvAuditToComputerRel", crit1.and(crit2));
		if (!invAuditDO.isEmpty())
		{
			// invAuditDO holds only rows already matching both criteria, so filtering by the audit
			// id alone picks the stored row.
			Row row = invAuditDO.getRow("InvAuditToComputerRel", crit1);
			
			Row resOperDORow = resourceOperationsDO.getRow("InvAuditToComputerRel", crit1.and(crit2));
			if (resOperDORow != null)
			{
				logger.log(Level.FINE,"Deleted Row [ResOperDO] : {0}",new Object[]{resOperDORow});
				resourceOperationsDO.deleteRow(resOperDORow);
			}

			logger.log(Level.FINE,"Added Row [ResOperDO]   : {0}",new Object[]{row});
			resourceOperationsDO.addRow(row);
		}
		
		// A fresh row is built only when the cache holds no InvAuditToComputerRel row for this
		// resource.
		if (resourceOperationsDO.getRow("InvAuditToComputerRel", crit2) == null)
		{
			// Trace: the cache holds the resource's row for audit 7, and audit 8 is not in the
			// database. Nothing is replaced above, and because a row for the resource exists no
			// new row is built, so audit 7 stays. A new row always gets the current time as
			// AUDIT_TIME and SCAN_TYPE 1.
			Row auditComputerRow = new Row("InvAuditToComputerRel");
			auditComputerRow.set("RESOURCE_ID" , resourceID);
			auditComputerRow.set("AUDIT_ID" , auditID);
			auditComputerRow.set("AUDIT_TIME" , System.currentTimeMillis());
			auditComputerRow.set("SCAN_TYPE" , new Integer(1));
			resourceOperationsDO.addRow(auditComputerRow);
		}
		logger.log(Level.INFO,"DO to return is : {0} ",resourceOperationsDO);
		logger.log(Level.INFO,"**** End of addOrUpdateInvParams ****");
		return resourceOperationsDO;
	}
		
	/**
	 * <p> This is method is used for returning the InitialData to the agent.</p>
	 * @param computerName - computerName 
	 * @param nameSpace - nameSpace 
	 * @param customerID - CustomerID
	 * @return DataObject
	 * @exception DataAccessException
	 * @exception Exception
	 */
	public DataObject getResourceOperations(final String computerName, final String nameSpace,
	                                        final Long customerID,
	                                        final String uniqueValue) throws DataAccessException, Exception
	{
		logger.log(Level.INFO,"******************Start of getResourceOperations*********************");
		logger.log(Level.INFO,"computerName : {0} ",computerName);
		logger.log(Level.INFO,"nameSpace : {0}",nameSpace);
		logger.log(Level.INFO,"customerID : {0} ",customerID);
		DataObject tempDO = null;
		// Returns null without touching the cache unless computerName and nameSpace are non-empty
		// and customerID is set; uniqueValue is not checked and goes into the Computer used to
		// resolve the resource id.
		if (computerName != null && !computerName.equals("") && nameSpace != null && !nameSpace.equals("") && customerID != null)
		{
			Computer computerObj = new Computer(computerName, nameSpace, customerID, uniqueValue, null);
			// If this yields null, the delegate finds no row and returns null, though it still
			// writes the cache back.
			Long resourceID = SoMComputerUtil.getInstance().getComputerResourceId(computerObj);
			tempDO = getResourceOperations(resourceID,customerID);
		}
		return tempDO;
	}
	
	/**
	 * <p> This is method is used for returning the InitialData to the agent.</p>
	 * @param resourceID - ResourceID 
	 * @param customerID - CustomerID
	 * @return DataObject
	 * @exception DataAccessException
	 * @exception Exception
	 */
	public DataObject getResourceOperations(final Long resourceID, final Long customerID) throws DataAccessException, Exception
	{
		// Hands out everything pending for one resource in a new DataObject and consumes it from
		// the cache. Unlike getROMoveData, this method writes the cache back on every call, even
		// when nothing was found.
		logger.log(Level.INFO,"******************Start of getResourceOperations*********************");
		// The supplier form builds the message only when INFO is loggable.
		logger.log(Level.INFO,()->{
			return "resourceID : " + resourceID + " , customerID : " +  customerID;
		});
		DataObject tempDO = null;
		synchronized (RESOURCE_OPERATION_DO_LOCK)
		{
			DataObject resourceOperationsDO = getResOperationDOFromCache();
			if (resourceID != null)
			{
				Criteria crit = new Criteria(Column.getColumn("ResourceOperations", "RESOURCE_ID"), resourceID,QueryConstants.EQUAL);
				Row row = resourceOperationsDO.getRow("ResourceOperations", crit);
				if (row != null)
				{
					tempDO =SyMUtil.getPersistence().constructDataObject();
					tempDO.addRow(row);
					// Flag columns are unboxed and must be set; each holds its operation type
					// while pending and -1 once cleared.
					int patchScan = (Integer)row.get("PATCH_SCAN");
					if (patchScan != -1 && patchScan == 1 )
					{
						// A null criteria takes a PatchGlobalParams row without filtering, which
						// is the one row addOrUpdatePatchGlobalParams keeps for all resources. It
						// is copied but not deleted, so other resources with a pending patch scan
						// still receive it.
						Row patchParamsRow = resourceOperationsDO.getRow("PatchGlobalParams",(Criteria)null);
						if (patchParamsRow !=null)
						{
							tempDO.addRow(patchParamsRow);
						}
					}
					int inventory = (Integer)row.get("INVENTORY_SCAN");
					if (inventory != -1 && inventory == 2 )
					{
						Criteria criteria = new Criteria(Column.getColumn("InvAuditToComputerRel","RESOURCE_ID"), resourceID,QueryConstants.EQUAL);
						// The inventory audit row is per resource and is deleted once handed out,
						// so a second call for the same resource does not return it again.
						Row inventoryRow = resourceOperationsDO.getRow("InvAuditToComputerRel",criteria);
						if (inventoryRow != null)
						{
							tempDO.addRow(inventoryRow);
							resourceOperationsDO.deleteRow(inventoryRow);
						}
					}
					int moveToOffice = (Integer)row.get("MOVE_TO_OTHER_OFFICE");
					if (moveToOffice != -1 && moveToOffice == 5 )
					{
						Criteria criteria = new Criteria(Column.getColumn("MoveToRemoteOffice","RESOURCE_ID"), resourceID,QueryConstants.EQUAL);
						Row moveToOfficeRow = resourceOperationsDO.getRow("MoveToRemoteOffice",criteria);
						if (moveToOfficeRow != null)
						{
							tempDO.addRow(moveToOfficeRow);
							resourceOperationsDO.deleteRow(moveToOfficeRow);
						}
					}
					// Dropping the row consumes every pending flag for the resource at once,
					// REMOTE_DESKTOP and AGENT_LOG_UPLOAD included, which reach the caller only as
					// values of the copied row.
					resourceOperationsDO.deleteRow(row);
				}
			}
			setResOperationDOToCache(resourceOperationsDO);
		}
		logger.log(Level.FINE,"returning DO for the resourceid : {0} ",new Object[]{resourceID});
		logger.log(Level.FINE,"******************End of getResourceOperations*********************");
		logger.log(Level.FINE," ->DataObject Used in RDS ---> {0}",new Object[]{tempDO});
		return tempDO;
	}
	
	/**
	 * <p> This is method is used for clearing the data from the resourceOperations table.</p>
	 * @param operationType - RDS/patchScan/Inventory scan
	 * @exception DataAccessException
	 * @exception Exception
	 */
	public void clearResourceOperations(int operationType) throws DataAccessException, Exception
	{
		// A null resource list makes the two-argument form reset the flag on every matching row in
		// the cache.
		logger.log(Level.INFO,"************Start of clearResourceOperations with one argument*************");
		clearResourceOperations(operationType,null);
		logger.log(Level.INFO,"************End of clearResourceOperations with one argument****************");
	}
	
	/**
	 * <p> This is method is used for clearing the data from the resourceOperations table.</p>
	 * @param operationType - RDS/patchScan/Inventory scan
	 * @param resourceIds - Data to be cleared for which resources
	 * @exception DataAccessException
	 * @exception Exception
	 */
	public void clearResourceOperations(int operationType,List resourceIds) throws DataAccessException, Exception
	{
		// Clears one pending operation for all resources or for the listed ones, in one
		// read-modify-write of the cache under the lock.
		logger.log(Level.INFO,"******************Start of clearResourceOperations*********************");
		logger.log(Level.INFO,"operationType : {0} ",operationType);
		logger.log(Level.INFO,"resourceIds : {0}",new Object[]{resourceIds});
		String columnName = null;
		
		synchronized (RESOURCE_OPERATION_DO_LOCK)
		{
			DataObject resourceOperationsDO = getResOperationDOFromCache();
			// Each type names the flag column it resets. Type 4 has no column here, so nothing is
			// reset or deleted for it, though the cache is still written back at the end.
			if (operationType == 1)
			{
				columnName = "PATCH_SCAN";
			}
			else if (operationType == 2)
			{
				columnName = "INVENTORY_SCAN";
			}
			else if (operationType == 3)
			{
				columnName = "REMOTE_DESKTOP";
			}
			else if (operationType == 5)
			{
				columnName = "MOVE_TO_OTHER_OFFICE";
			}
			logger.log(Level.INFO,"columnName : {0} ",columnName);
			if (columnName != null)
			{
				// A pending flag holds its own operation type, so matching the column against the
				// type selects the pending rows; for example, type 2 matches INVENTORY_SCAN = 2.
				Criteria crit = new Criteria(Column.getColumn("ResourceOperations", columnName), new Integer(operationType), QueryConstants.EQUAL);
				if (resourceIds == null)
				{
					Iterator it = resourceOperationsDO.getRows("ResourceOperations",crit);
					if (it != null)
					{
						while (it.hasNext())
						{
							Row resOpRow = (Row)it.next();
							logger.log(Level.FINE,"Row resOpRow :{0}",new Object[]{resOpRow});
							// -1 marks the flag as cleared; the row itself stays until all its
							// flags are -1.
							resOpRow.set(columnName,new Integer(-1));
							resourceOperationsDO.updateRow(resOpRow);
						}
					}
				}
				else
				{
					// For listed resources a move is cleared through clearAgentMoveTask_Resource
					// instead of resetting MOVE_TO_OTHER_OFFICE here; with no list, the loop above
					// resets it like any other flag.
					if(operationType == 5) {
						clearAgentMoveTask_Resource(resourceIds);
					}else {
						for (int i=0; i < resourceIds.size(); i++)
						{
							// Elements of the raw list are cast to Long, so any other element type
							// throws ClassCastException; ids with no pending row for this type are
							// skipped.
							Criteria resourceCrit = crit.and(new Criteria(Column.getColumn("ResourceOperations", "RESOURCE_ID"), (Long)resourceIds.get(i),QueryConstants.EQUAL));
							Row resOpRow = (Row)resourceOperationsDO.getRow("ResourceOperations",resourceCrit);
							if (resOpRow != null)
							{
								logger.log(Level.FINE,"Row resOpRow :{0}",new Object[]{resOpRow});
								resOpRow.set(columnName,new Integer(-1));
								resourceOperationsDO.updateRow(resOpRow);
							}
						}
					}
				}
				// Rows whose five flags are all -1 carry no pending work and are deleted; a row
				// still pending any other operation is kept.
				Criteria criteria = new Criteria(Column.getColumn("ResourceOperations","PATCH_SCAN"),new Integer(-1), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceOperations","INVENTORY_SCAN"),new Integer(-1), QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceOperations","REMOTE_DESKTOP"),new Integer(-1), QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceOperations","AGENT_LOG_UPLOAD"),new Integer(-1), QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceOperations","MOVE_TO_OTHER_OFFICE"),new Integer(-1), QueryConstants.EQUAL));
				
				resourceOperationsDO.deleteRows("ResourceOperations",criteria); // delete all the rows where there is no initial diff data
				
				/*
				 * for remote desktop, the ongoing meetings of the given resources are removed as well.
				 */
				if(operationType == 3 && resourceIds != null){
					for(int i=0; i < resourceIds.size(); i++){
						Criteria criteria1 = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), (Long)resourceIds.get(i),QueryConstants.EQUAL);
						resourceOperationsDO.deleteRows("RCOnGoingMeetings",criteria1);
					}
				}
				logger.log(Level.INFO,"After resetting the data for operationType :{0} the resourceOperationsDO is :{1}",new Object[]{columnName,resourceOperationsDO});
				logger.log(Level.INFO,"******************End of clearResourceOperations*********************");
			}
			setResOperationDOToCache(resourceOperationsDO);
		}
	}

	/**
	 * The pacing of the remote office agent installers' regeneration (conf/agent_mst_params.conf, optional):
	 * THREAD_INTERVAL, milliseconds one office's creator pauses after its installer (Long, default 0);
	 * BATCH_MST_COUNT, offices handed to the shared executor before a pause (Integer, default 10);
	 * BATCH_MST_THREAD_SLEEP, milliseconds paused per office of a batch (Long, default 500). Null for other names.
	 */
	public Object getAgentMSTParameter(String paramName)
	{
		// Unknown names return null at once, without reading the file. The default also fixes the
		// parsed type: Integer for BATCH_MST_COUNT, Long for the other two.
		Object defaultValue = "THREAD_INTERVAL".equals(paramName) ? (Object) 0L
				: "BATCH_MST_COUNT".equals(paramName) ? (Object) 10
				: "BATCH_MST_THREAD_SLEEP".equals(paramName) ? (Object) 500L : null;
		if (defaultValue == null)
		{
			return null;
		}
		String value = null;
		try
		{
			// The file is read again on every call, so edits apply to the next call; any exception
			// while reading or parsing is caught and yields the default.
			value = com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil.readProperties(System.getProperty("server.home")
					+ java.io.File.separator + "conf" + java.io.File.separator + "agent_mst_params.conf").getProperty(paramName);
			if (value != null && !value.trim().isEmpty())
			{
				// Example: BATCH_MST_COUNT=25 gives Integer 25, while THREAD_INTERVAL=abc throws
				// NumberFormatException, is logged and falls back to 0L; a blank value skips
				// parsing and also returns the default.
				return defaultValue instanceof Integer ? (Object) Integer.valueOf(value.trim()) : (Object) Long.valueOf(value.trim());
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Invalid agent MST parameter " + paramName + "=" + value, ex);
		}
		return defaultValue;
	}

	/** The folder of the agent installers the server hands out (client data/agent: Agent.msi, DSAgent.msi). */
	public String getAgentDir()
	{
		return com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + java.io.File.separator + "agent";
	}

	/** The installers an office's transforms are made for: AGENTMSIPATH (the agent) and, with a distribution server, DSAGENTMSIPATH. */
	public Properties getAgentMSIFilesToProperties(Boolean hasDistributionServer)
	{
		// The one Boolean serves both arguments and is unboxed for the second, so a null
		// hasDistributionServer throws NullPointerException here, whereas the two-argument form
		// reads null as false.
		return getAgentMSIFilesToProperties(hasDistributionServer, hasDistributionServer);
	}

	/** As above; DSAGENTMSIPATH is named when the office has a distribution server or its transform is to be remade. */
	public Properties getAgentMSIFilesToProperties(Boolean hasDistributionServer, boolean isModifyDSMsts)
	{
		Properties paths = new Properties();
		paths.setProperty("AGENTMSIPATH", getAgentDir() + java.io.File.separator + com.adventnet.sym.server.agent.AgentConstants.AGENTMSI);
		// Boolean.TRUE.equals treats null as false. For example, (false, true) yields both paths
		// and (null, false) yields only AGENTMSIPATH.
		if (Boolean.TRUE.equals(hasDistributionServer) || isModifyDSMsts)
		{
			paths.setProperty("DSAGENTMSIPATH", getAgentDir() + java.io.File.separator + com.adventnet.sym.server.agent.AgentConstants.DISTRIBUTIONSERVERAGENTMSI);
		}
		return paths;
	}

	/**
	 * Copies the installer to a file of its own under client data/temp (the transform tool works on a copy, so
	 * that offices made at the same time don't share one); the copy's path, null when the copy failed.
	 */
	public String copyMSIToTempDirPath(String msiPath)
	{
		// The nanoTime prefix gives each copy its own name, for example temp/123456_Agent.msi
		// beside temp/123789_Agent.msi, even when both come from the same installer.
		String tempPath = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + java.io.File.separator + "temp"
				+ java.io.File.separator + System.nanoTime() + "_" + new java.io.File(msiPath).getName();
		com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI fileAccess = com.adventnet.sym.server.fileaccess.ApiFactory.getFileAccessAPI();
		// The temp folder is created before the source is checked, so it is made even when the
		// copy then fails.
		fileAccess.createDirectory(new java.io.File(tempPath).getParent());
		// The copy is attempted only when the source exists. On either failure the caller gets
		// null and must check for it before passing the path on.
		if (!fileAccess.isFileExists(msiPath) || !fileAccess.copyFile(msiPath, tempPath))
		{
			logger.log(Level.WARNING, "Unable to copy the installer {0} to {1}", new Object[]{msiPath, tempPath});
			return null;
		}
		return tempPath;
	}
}
