package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-scan holder. Rows to add or update and IDs and queries to delete are collected here first,
 * then merged into a shared ProcessedScanDataStore by the mergeTo/addTo methods.
 */
public class InventoryData {
	
	/**
	 * @field customerID uniquely identifies the customer in DB.
	 */
	
	Long customerID=0L;
	
	
	/**
	 * @field resourceID uniquely identifies the computer in DB.
	 */
	public Long resourceID=0L;
	
		
	/**
	 * @field auditID uniquely identifies the scan in DB.
	 */
	
	Long auditID=0L;
	
	JSONObject agentData;
		
	Boolean isScheduledScan=Boolean.FALSE; //Which helps to identify whether the scan is General scan or Scheduled scan.
	/**
	 * @field previousScanTime holds the previous scan time as in DB.
	 */
	
	Long previousScanTime=0L;
	
	/**
	 * @field currentScanTime holds the current scan time as in server time.
	 */
	
	Long currentScanTime=0L;
	
	/**
	 * @field computerOffsetTime holds the computer offset time which helps to adjust the server's current time.
	 */
	
	Long computerOffsetTime=0L;
	
	/**
	 * @field osType identifies the OS type.
	 */
	
	int osType=0;
	
	/**
	 * @field excludedClassIDs contains the list of class IDs which are ignored by a specific scan.
	 */
	
	ArrayList excludedClassIDs=new ArrayList();
	
		
	/**
	 * @field isFirstScan to track first scan of every computer.
	 */
	
	boolean isFirstScan=Boolean.FALSE;
	
	/**
	 * used to hold the queue data of the scan
	 */
	
	DCQueueData qData;
	/**
	 * @field isAlertGenNeeded to track the scan is eligible for alert generation.
	 */
	
	boolean isAlertGenNeeded=Boolean.FALSE;
	
	/**
	 * @field isHistoryNeeded to track the scan is eligible for history generation.
	 */
	
	boolean isHistoryNeeded=Boolean.TRUE;
	
	/**
	 * @field isSWNotification to track the scan is eligible for Software Blocking Notification/Alerts.
	 */
	
	boolean isSWNotification=Boolean.FALSE;
	
	/**
	 * @field computerName to identify the computer name of the scan.
	 */
	 
	String computerName="";
	
	/**
	 * field isDiffScan to track the scan type.
	 */
	
	boolean isDiffScan=Boolean.FALSE;
	
	boolean isUserScan=Boolean.FALSE;
	
	/**
	 * @field domainName is the NetBios name of the domain to which the PC is in connection.
	 */
	
	String domainName="";
	
	/**
	 * @field loggedOnUser is the logged on user name of the PC.
	 */
	
	String loggedOnUser="";
	
	/**
	 * @field prohibitedSWList holds the prohibited software list as it is assigned for the PC.
	 */
	
	
	HashMap prohibitedSWList=new HashMap();
	
	/**
	 * @field swAuditList uniquely identifies the audit Id. for software. Used for audit purpose.
	 */	
	
	JSONArray swAuditList=new JSONArray();

	/**
	 * @field hwAuditList uniquely identifies the audit Id. for hardware. Used for audit purpose.
	 */
	
	JSONArray hwAuditList=new JSONArray();
	
	/**
	 * @field deviceAuditList uniquely identifies the audit Id. for devices. Used for audit purpose.
	 */
	
	ArrayList deviceAuditList=new ArrayList();  
	
	/**
	 * @field auditUpdateStatus audit updation status.
	 */
	
	boolean auditUpdateStatus=Boolean.FALSE; 
	
	/**
	 * @field isAuditIDAbsent to track if the audit id is not present and instructed for generation.
	 */ 
	
	boolean isAuditIDAbsent=Boolean.FALSE; 
	
	public InvUserData invUserData= new InvUserData();
	
	public ArrayList processedHWCompList=new ArrayList();
	
	public ArrayList hardwareKeys=new ArrayList();
	
	/**
	 * @field startTimeInMs holds the start time of scan in milli seconds for better performance analysis.
	 */
	
	Long startTimeInMs;
	
	/**
	 * @field startTime holds the start time of scan for better performance analysis.
	 */
	
	String startTime; 
	
	boolean scanningStatus=Boolean.FALSE;
	
	/**
	 * @field failureMsg marks the failure message of the scan.
	 */
	
	String failureMsg="";
	
	/**
	 * @field errorCode to track the scan result.
	 */
	
	long errorCode=-1;
	
	/**
	 * @field invNewDO to hold the data need to be added in DB.
	 */
	
	DataObject invNewDO=new WritableDataObject();
	
	/**
	 * @field invAddDO to hold the data need to be added in DB.
	 */
	
	DataObject invAddDO=new WritableDataObject();
	
	/**
	 * @field invUpdateDO to hold the data need to be updated in DB.
	 */
	
	
	DataObject invUpdateDO=new WritableDataObject();
	
	/**
	 * @field invExtnAddDO to hold the data need to be added in DB.
	 */
	
	DataObject invExtnAddDO=new WritableDataObject();	
	
	/**
	 * @field componentIDList to hold the component IDs need to be deleted from DB.
	 */
	
	ArrayList componentIDList=new ArrayList();
	
	/**
	 * @field deleteQueryList to hold the queries need to be executed in DB.
	 */
	
	ArrayList<DeleteQuery>deleteQueryList=new ArrayList<DeleteQuery>();
			
	/**
	 * A scan counts as valid only while errorCode still holds its initial -1. Any recorded code,
	 * including 0, makes it invalid.
	 */
	public boolean isValidData(){
		
		if(errorCode == -1){
			
			return Boolean.TRUE;
			
		}
		
		return Boolean.FALSE;
		
	}
	
	/**
	 * Data merged here ends up in the store's inventoryNWAddDO, not inventoryAddDO (see
	 * mergeToCommonNewAddDO).
	 */
	public void setAdditionDataToCommonDO(DataObject additionCommonDataDO) throws Exception{
		
		invNewDO.merge(additionCommonDataDO);	
		
	}
	
	public void setAdditionDataToDO(DataObject additionDataDO) throws Exception{
		
		invAddDO.merge(additionDataDO);	
		
	}
	
	public void setUpdatationDataToDO(DataObject updateDO) throws Exception{
		
		invUpdateDO.merge(updateDO);	
		
	}
	
	/**
	 * Data merged here ends up in the store's inventoryCompAddDO (see mergeToCommonExtnAddDO).
	 */
	public void setAdditionDataToExtnDO(DataObject additionExtnDataDO) throws Exception{
		
		invExtnAddDO.merge(additionExtnDataDO);	
		
	}
	
	/**
	 * IDs are appended as given. Duplicates and nulls are kept, not filtered.
	 */
	public void addDeleteComponentID(Long componentID){
			
		componentIDList.add(componentID);
		
	}
	
	/**
	 * A null list makes ArrayList.addAll throw NullPointerException.
	 */
	public void addDeleteComponentID(ArrayList componentIDs){
		
		componentIDList.addAll(componentIDs);
		
	}
	
	public void addDeleteQuery(DeleteQuery deleteQuery){
		
		deleteQueryList.add(deleteQuery);
		
	}
	
	/**
	 * Each mergeTo method merges one local DataObject into its counterpart in the store. invNewDO
	 * goes to inventoryNWAddDO, invAddDO to inventoryAddDO, invUpdateDO to inventoryUpdateDO and
	 * invExtnAddDO to inventoryCompAddDO.
	 */
	public void mergeToCommonNewAddDO(ProcessedScanDataStore processedScanDataStore) throws DataAccessException{
		
		processedScanDataStore.inventoryNWAddDO.merge(invNewDO);	
		
	}
	
	public void mergeToCommonAddDO(ProcessedScanDataStore processedScanDataStore) throws DataAccessException{
		
		processedScanDataStore.inventoryAddDO.merge(invAddDO);	
		
	}
	
	public void mergeToCommonUpdationDO(ProcessedScanDataStore processedScanDataStore) throws DataAccessException{
		
		processedScanDataStore.inventoryUpdateDO.merge(invUpdateDO);	
		
	}
	
	public void mergeToCommonExtnAddDO(ProcessedScanDataStore processedScanDataStore) throws DataAccessException{
		
		processedScanDataStore.inventoryCompAddDO.merge(invExtnAddDO);
		
	}
	
	/**
	 * Appends without clearing either list, so calling this twice adds every ID twice to the
	 * store.
	 */
	public void addtoCommonComponentIdList(ProcessedScanDataStore processedScanDataStore){
		
		processedScanDataStore.componentIdList.addAll(componentIDList);
		
	}
	
	/**
	 * Appends without clearing, so calling this twice queues each delete query twice.
	 */
	public void addToCommonDeleteQueryList(ProcessedScanDataStore processedScanDataStore){
		
		processedScanDataStore.deleteQueryArrayList.addAll(deleteQueryList);
		
	}
	
	/**
	 * The getters return the live fields, not copies. Changes made through them show up in later
	 * merges.
	 */
	public DataObject getNewAddDO() throws DataAccessException{
		
		return invNewDO;
		
	}
	
	public DataObject getAddDO(){
		
		return invAddDO;
		
	}
	
	public DataObject getUpdationDO(){

		
		return invUpdateDO;
		
	}
	
	public DataObject getExtnAddDO(){

		
		return invExtnAddDO;
		
	}
	
	public ArrayList getComponentIdList(){

		
		return componentIDList;
		
	}
	
	public ArrayList<DeleteQuery> getDeleteQueryList(){

		
		return deleteQueryList;
		
	}
	
}
