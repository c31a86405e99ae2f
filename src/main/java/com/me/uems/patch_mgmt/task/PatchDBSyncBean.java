/*
 * Carries the state of one patch database sync run: per-platform and per-module execution status
 * codes, scheduling flags, timestamps, release times and the parsed sync list. The same
 * serializable bean is passed from step to step, and Jackson can also read it while ignoring
 * unknown properties. Most status codes start at -1 and flags at false unless set. setAllProps is
 * the bulk entry point: it builds a fresh bean from a Properties object, copying each known key
 * unless its value is the text "null", then fills the release-time map and the sync list through
 * two private helpers. toString flattens most fields into one semicolon-separated line.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.swpackage.PackageCRSStatusListenerImp;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Jackson skips JSON properties that have no matching field or setter instead of failing, so input
 * carrying extra keys still deserializes.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class PatchDBSyncBean implements Serializable{
  private static final long serialVersionUID = 1L;
	// -1 marks a status that has not been set; setAllProps leaves it at -1 when the incoming value
	// is the text "null", and the same holds for the other -1 status codes.
	private int windowsexecutionStatus=-1;
	private int linuxexecutionStatus=-1;
	private int executionStatus=-1;  
	private Long lastSyncTime;
	private int macexecutionStatus=-1;
	private int avUpdateExecutionStatus=-1;
	private int softmgmtExecutionstatus=-1;
	
	private int netdevExecutionstatus=-1;
	private int driverDll_status=-1;
	private int drvforceupdate_status=-1;
	// Has no initializer, so unlike most status codes it starts at 0, as does
	// networkdevicedllExecutionStatus further down.
	private int networkdeviceScandataExecutionStatus;
	
	
	
	private boolean isOfflineMetaGenReq=Boolean.FALSE;
	private String userName;
	private boolean isVulnerabilityDBChanged;
	private String isLocalDBUpdate=null;
	private String isTuesdayScheduler=null;
	private Long taskID=null;
	private String isSchModeStr =null;
	// Filled by setLastReleaseTimeMapProps with string values under the *_LAST_RELEASE_TIME keys;
	// there is no getter, so outside the setter it is read only by toString.
	private HashMap lastReleaseTimeMap = new HashMap();
	// Holds one Properties per entry of the sync list JSON once setSyncListData has run; the
	// getter returns this list itself, not a copy.
	private List syncList=new ArrayList();
	private boolean isScan =Boolean.FALSE;
	private String remarks;
	// Marked transient, so Java serialization does not write it; a deserialized copy has null here
	// and needs setMsgListner again.
	private transient PackageCRSStatusListenerImp msgListner;
	private boolean syncStatus=Boolean.TRUE;
	// Stamped with the current time in milliseconds when the bean is constructed, so each bean
	// made by setAllProps carries the time of that call.
	private Long time=new Long(System.currentTimeMillis());
	private boolean isUpdateRunning=false;
	private Boolean osVersionSyncStatus = false;
	private Boolean uploadPatchesJSONSyncStatus = false;
	// Maps module names to status codes; getModulesExecutionStatus returns this map itself, so
	// changes made by a caller show up in the bean.
	private HashMap<String, Integer> moduleSyncStatusCollector = new HashMap<>();
	private String crawlerRoStatus="true";
	private Properties syncResult = new Properties();
    private String lastPatchSupportedTime;
    private String lastAppSupportedTime;
    private boolean isStaticSyncSkipped = Boolean.FALSE;
	private boolean deploymentFileStatus = Boolean.FALSE;
	// Public, and also read and written through getSyncType and setSyncType; both paths touch this
	// one field.
	public boolean isForceSync=Boolean.FALSE;
    private boolean postSyncCalculationRequired=Boolean.FALSE;
	private String schedulerType  =null;
    
    
	
    /***
     * @return the networkdeviceScandataExecutionStatus
     */
    public int getNetworkdeviceScandataExecutionStatus() {
        return this.networkdeviceScandataExecutionStatus;
    }
    
    /***
     * @param networkdeviceScandataExecutionStatus the networkdeviceScandataExecutionStatus to set
     */
    public void setNetworkdeviceScandataExecutionStatus(final int networkdeviceScandataExecutionStatus) {
        this.networkdeviceScandataExecutionStatus = networkdeviceScandataExecutionStatus;
    }
    private int networkdevicedllExecutionStatus;
    
    /***
     * @return the networkdevicedllExecutionStatus
     */
    public int getNetworkdevicedllExecutionStatus() {
        return this.networkdevicedllExecutionStatus;
    }
    
    /***
     * @param networkdevicedllExecutionStatus the networkdevicedllExecutionStatus to set
     */
    public void setNetworkdevicedllExecutionStatus(final int networkdevicedllExecutionStatus) {
        this.networkdevicedllExecutionStatus = networkdevicedllExecutionStatus;
    }
    
	public int getWindowsexecutionStatus() {
		return windowsexecutionStatus;
	}
	public void setWindowsexecutionStatus(int windowsexecutionStatus) {
		this.windowsexecutionStatus = windowsexecutionStatus;
	}
	
	public  void setLinuxexecutionStatus(int linuxexecutionStatus) {
		this.linuxexecutionStatus = linuxexecutionStatus;
	}
	
	public int getLinuxexecutionStatus(){
		return(this.linuxexecutionStatus);
	}
	
	public int getNetworkDeviceexecutionStatus(){
		return(this.netdevExecutionstatus);
	}
	
	public  void setNetworkDeviceexecutionStatus(int networkdeviceExecutionstatus) {
		this.netdevExecutionstatus = networkdeviceExecutionstatus;
	}
	public int getExecutionStatus() {
		return executionStatus;
	}
	
	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}
	
	public Long getLastSyncTime() {
		return lastSyncTime;
	}
	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	public int getMacexecutionStatus() {
		return macexecutionStatus;
	}
	public void setMacexecutionStatus(int macexecutionStatus) {
		this.macexecutionStatus = macexecutionStatus;
	}
	
	public boolean isOfflineMetaGenReq() {
		return isOfflineMetaGenReq;
	}
	public void setOfflineMetaGenReq(boolean offlineMetaGenReq) {
		this.isOfflineMetaGenReq = offlineMetaGenReq;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public boolean isVulnerabilityDBChanged() {
		return isVulnerabilityDBChanged;
	}
	public void setVulnerabilityDBChanged(boolean vulnerabilityDBChanged) {
		this.isVulnerabilityDBChanged = vulnerabilityDBChanged;
	}
	
	public String getIsLocalDBUpdate() {
		return isLocalDBUpdate;
	}
	public void setIsLocalDBUpdate(String isLocalDBUpdate) {
		this.isLocalDBUpdate = isLocalDBUpdate;
	}
	
	public void setIsTuesdayScheduler(String isTuesdayScheduler) {
		this.isTuesdayScheduler = isTuesdayScheduler;
	}
	public Long getTaskID() {
		return taskID;
	}
	public void setTaskID(Long taskId) {
		this.taskID = taskId;
	}
		
	public String getIsSchModeStr() {
		return isSchModeStr;
	}
	public void setIsSchModeStr(String isSchModeStr) {
		this.isSchModeStr = isSchModeStr;
	}
    public void setStaticSyncSkipped(boolean skipped) {
        this.isStaticSyncSkipped = skipped;
    }
    
    public boolean isStaticSyncSkipped() {
        return isStaticSyncSkipped;
    }

    public void setLastReleaseTimeMap(HashMap lastReleaseTimeMap) {
		this.lastReleaseTimeMap = lastReleaseTimeMap;
	}

	// Copies only the four platform release-time keys that are present in props into a fresh map,
	// then replaces the old map, so a key absent from props is dropped from the bean. Example:
	// props holding WINDOWS_LAST_RELEASE_TIME=X and LINUX_LAST_RELEASE_TIME=Y yields a two-entry
	// map. There is no "null" check here, so a value of the text "null" is copied as it is.
	private void setLastReleaseTimeMapProps(Properties props) {
		HashMap lastReleaseTimeMap= new HashMap();
		if(props.containsKey("WINDOWS_LAST_RELEASE_TIME")){
			lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", props.getProperty("WINDOWS_LAST_RELEASE_TIME"));
		}
		if(props.containsKey("MAC_LAST_RELEASE_TIME")){
			lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", props.getProperty("MAC_LAST_RELEASE_TIME"));
		}
		if(props.containsKey("LINUX_LAST_RELEASE_TIME")){
			lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", props.getProperty("LINUX_LAST_RELEASE_TIME"));
		}
		if(props.containsKey("DEBIAN_LAST_RELEASE_TIME")){
			lastReleaseTimeMap.put("DEBIAN_LAST_RELEASE_TIME", props.getProperty("DEBIAN_LAST_RELEASE_TIME"));
		}
		this.lastReleaseTimeMap = lastReleaseTimeMap;
	}
	
	public List getSyncList() {
		return syncList;
	}

	public void setSyncList(List syncList) {
		this.syncList = syncList;
	}
	
	// Parses data as a JSON object whose values must each be JSON objects, and turns each inner
	// object into one Properties whose values are the toString of each inner value. For
	// {"a":{"id":5,"os":"win"}} the list gets one entry with id="5" and os="win"; the outer key
	// "a" is not kept. Entries follow the order of the key iterator.
	private void setSyncListData(String data) {
		JSONObject jsonObject=null;
		List syncList=new ArrayList();
		try
		{
			jsonObject=new JSONObject(data);
			Iterator keys=jsonObject.keys();
			while(keys.hasNext()) {
				String key=(String) keys.next();
				JSONObject childObj=(JSONObject) jsonObject.get(key);
				Properties properties= new Properties();
				Iterator childKeys=childObj.keys();
				while(childKeys.hasNext()) {
					String childKey=(String) childKeys.next();
					properties.setProperty(childKey, childObj.get(childKey).toString());
				}
				syncList.add(properties);
			}
			// The new list is assigned only after every entry has parsed. Any failure, including
			// an outer value that is not a JSONObject and so fails the cast, leaves the earlier
			// list in place.
			this.syncList=syncList;
			
		}
		catch(Exception e)
		{
			// The error is logged and swallowed, not rethrown. When setAllProps finds no syncList
			// key, String.valueOf turns the null into the text "null", which does not parse as a
			// JSON object, so that case also ends here with the list left empty.
			Logger.getLogger(PatchDBSyncBean.class.getName()).log(Level.SEVERE, "Exception in setSyncList() "+e);
		}
		
		
	}
	public boolean isScan() {
		return isScan;
	}
	public void setScan(boolean isScan) {
		this.isScan = isScan;
	}
	
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
	public PackageCRSStatusListenerImp getMsgListner() {
		return msgListner;
	}
	public void setMsgListner(PackageCRSStatusListenerImp msgListner) {
		this.msgListner = msgListner;
	}
	
	public boolean isSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(boolean syncStatus) {
		this.syncStatus = syncStatus;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public void setUpdateRunning(boolean isRunning)
	{
		isUpdateRunning = isRunning;
	}
	public Boolean getOsVersionSyncStatus() {
		return osVersionSyncStatus;
	}

	public void setOsVersionSyncStatus(Boolean osVersionSyncStatus) {
		this.osVersionSyncStatus = osVersionSyncStatus;
	}
	
	public void setUploadPatchesJSONSyncStatus(Boolean uploadPatchesJSONSyncStatus)
	{
		this.uploadPatchesJSONSyncStatus = uploadPatchesJSONSyncStatus; 
	}

	public Boolean getUploadPatchesJSONSyncStatus()
	{
		return this.uploadPatchesJSONSyncStatus; 
    }

	/**
	 * @param softmgmtExecutionstatus the softmgmtExecutionstatus to set
	 */
public void setSoftmgmtExecutionstatus(int softmgmtExecutionstatus) {
	this.softmgmtExecutionstatus = softmgmtExecutionstatus;
}

	/**
	 * @param driverDll_status the driverDll_status to set
	 */
public void setDriverDll_status(int driverDll_status) {
	this.driverDll_status = driverDll_status;
}

	/**
	 * @param drvforceupdate_status the driver force update exec status to set
	 */
public void setDrvforceupdate_status(int drvforceupdate_status) {
	this.drvforceupdate_status=drvforceupdate_status;
}


            	public void setCrawlerRoStatus(String crawlerRoStatus) {
            		this.crawlerRoStatus = crawlerRoStatus;
            	}
		
	/**
	    * The method "setAvUpdateExecutionStatus" sets value to avUpdateExecutionStatus
	    */                
	public void setAvUpdateExecutionStatus(int avUpdateExecutionStatus) {
		this.avUpdateExecutionStatus = avUpdateExecutionStatus;
	}

	/**
	    * The method "getAvUpdateExecutionStatus" returns the value of avUpdateExecutionStatus.
	    */                
	public int getAvUpdateExecutionStatus() {
		return avUpdateExecutionStatus;
	}
	
	public HashMap<String, Integer> getModulesExecutionStatus(){
		return this.moduleSyncStatusCollector;
	}
	
	// Stores the given map reference, so later changes to the passed map also show in the bean.
	public void setModulesExecutionStatus(HashMap<String, Integer> moduleSyncStatus){
		moduleSyncStatusCollector = moduleSyncStatus;
	}
	
	/***
	 * Method to map property object properties to a new bean.
	 * Properties whose value is the string "null" are skipped.
	 * @param props the properties object
	 * @return PatchDBSyncBean
	 */
	public PatchDBSyncBean setAllProps(Properties props){
		
		// Fills a new bean and leaves this one untouched, so the caller must use the returned
		// object. Every key checked below must be present in props: getProperty returns null for a
		// missing key, and calling equalsIgnoreCase on it throws NullPointerException.
		PatchDBSyncBean dbSyncProps = new PatchDBSyncBean();
		
			// Worked case: windowsexecutionStatus="NULL" matches case-insensitively and keeps -1,
			// while "3" sets 3. Non-numeric text makes Integer.valueOf throw
			// NumberFormatException, which ends the whole method.
			if(!props.getProperty ("windowsexecutionStatus").equalsIgnoreCase("null")){
				dbSyncProps.setWindowsexecutionStatus(Integer.valueOf((props.getProperty ("windowsexecutionStatus"))));			
			}
			if(!props.getProperty ("macexecutionStatus").equalsIgnoreCase("null")){
				dbSyncProps.setMacexecutionStatus(Integer.valueOf((props.getProperty ("macexecutionStatus"))));
			}							
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, such
			// as "yes" or "1", gives false.
			if(!props.getProperty ("isOfflineMetaGenReq").equalsIgnoreCase("null")){
				dbSyncProps.setOfflineMetaGenReq(Boolean.valueOf(props.getProperty ("isOfflineMetaGenReq")));
			}
			if(!props.getProperty ("executionStatus").equalsIgnoreCase("null")){
				dbSyncProps.setExecutionStatus(Integer.valueOf((props.getProperty ("executionStatus"))));
			}
			if(!props.getProperty ("lastSyncTime").equalsIgnoreCase("null")){
				dbSyncProps.setLastSyncTime(Long.valueOf((props.getProperty ("lastSyncTime"))));
			}
			if(!props.getProperty ("userName").equalsIgnoreCase("null")){
				dbSyncProps.setUserName(String.valueOf((props.getProperty ("userName"))));
			}
			if(!props.getProperty ("isVulnerabilityDBChanged").equalsIgnoreCase("null")){
				dbSyncProps.setVulnerabilityDBChanged(Boolean.valueOf(props.getProperty ("isVulnerabilityDBChanged")));
			}
			if(!props.getProperty ("taskID").equalsIgnoreCase("null")){
				dbSyncProps.setTaskID(Long.valueOf((props.getProperty ("taskID"))));
			}
			if(!props.getProperty ("isScan").equalsIgnoreCase("null")){
				dbSyncProps.setScan(Boolean.valueOf(props.getProperty ("isScan")));
			}
			if(!props.getProperty ("isLocalDBUpdate").equalsIgnoreCase("null")){
				dbSyncProps.setIsLocalDBUpdate(String.valueOf((props.getProperty ("isLocalDBUpdate"))));
			}
			if(!props.getProperty ("isTuesdayScheduler").equalsIgnoreCase("null")){
				dbSyncProps.setIsTuesdayScheduler(String.valueOf((props.getProperty ("isTuesdayScheduler"))));
			}
			if(!props.getProperty ("isSchModeStr").equalsIgnoreCase("null")){
				dbSyncProps.setIsSchModeStr(String.valueOf((props.getProperty ("isSchModeStr"))));
			}
			if(!props.getProperty ("remarks").equalsIgnoreCase("null")){
				dbSyncProps.setRemarks(String.valueOf((props.getProperty ("remarks"))));
			}
			if(!props.getProperty("osVersionSyncStatus").equalsIgnoreCase("null")) {
				dbSyncProps.setOsVersionSyncStatus(Boolean.valueOf((props.getProperty ("osVersionSyncStatus"))));
			}
			if(!props.getProperty("uploadPatchesJSONSyncStatus").equalsIgnoreCase("null")) {
				dbSyncProps.setUploadPatchesJSONSyncStatus(Boolean.valueOf((props.getProperty ("uploadPatchesJSONSyncStatus"))));
			}
			if(!props.getProperty("softmgmtExecutionstatus").equalsIgnoreCase("null")) {
				dbSyncProps.setSoftmgmtExecutionstatus(Integer.valueOf((props.getProperty ("softmgmtExecutionstatus"))));
			}
			if(!props.getProperty("driverDll_status").equalsIgnoreCase("null")) {
			    dbSyncProps.setDriverDll_status(Integer.valueOf((props.getProperty ("driverDll_status"))));
		    }
			if(!props.getProperty("drvforceupdate_status").equalsIgnoreCase("null")) {
			    dbSyncProps.setDrvforceupdate_status(Integer.valueOf((props.getProperty ("drvforceupdate_status"))));
			}
            // Unlike the numeric and boolean fields, this value is copied as raw text with no
            // conversion.
            if(!props.getProperty("crawlerRoStatus").equalsIgnoreCase("null")) {
                dbSyncProps.setCrawlerRoStatus((props.getProperty ("crawlerRoStatus")));
            }
            if(!props.getProperty("avUpdateExecutionStatus").equalsIgnoreCase("null")) {
               dbSyncProps.setAvUpdateExecutionStatus(Integer.valueOf((props.getProperty ("avUpdateExecutionStatus"))));
            }
            if (!props.getProperty("isStaticSyncSkipped").equalsIgnoreCase("null")) {
                dbSyncProps.setStaticSyncSkipped(Boolean.valueOf(props.getProperty("isStaticSyncSkipped")));
            }
			// The two helpers run after the scalar fields and read the same props. setSyncListData
			// catches its own errors, so a bad syncList value never stops the bean from being
			// returned.
			dbSyncProps.setLastReleaseTimeMapProps(props);
			
			dbSyncProps.setSyncListData(String.valueOf((props.getProperty ("syncList"))));
			
		
		
		return dbSyncProps;
	}
	
	public void setLastPatchSupportedTime(String lastpatchsupportedtime) {

        this.lastPatchSupportedTime = lastpatchsupportedtime;
    }

    public void setLastAppSupportedTime(String lastappsupportedtime) {

        this.lastAppSupportedTime = lastappsupportedtime;
    }
    
    public String getLastPatchSupportedTime(){
    	return this.lastPatchSupportedTime;
    }
    
    public String getLastAppSupportedTime(){
    	return this.lastAppSupportedTime;
    }
    
	@Override
	public String toString() {
		// Fields are joined with ";" in the fixed order below, and nulls are written as "null". A
		// default bean starts "-1;-1;null;-1;-1;-1;-1;-1;false;null;...". Any code that splits
		// this text depends on this order.
		return	( windowsexecutionStatus	+ ";"
				+	executionStatus			+ ";"
				+	lastSyncTime			+ ";"
				+	macexecutionStatus		+ ";"
				+   avUpdateExecutionStatus   + ";"
				+   softmgmtExecutionstatus	+ ";"	
				+   driverDll_status			+ ";"
				+   drvforceupdate_status	+ ";"
                +   isOfflineMetaGenReq     + ";"
                +   userName                + ";"
                +	isVulnerabilityDBChanged + ";"
                +	isLocalDBUpdate			+ ";"
                +	isTuesdayScheduler		+ ";"
                +	taskID					+ ";"
                +	isSchModeStr			+ ";"
                +	lastReleaseTimeMap		+ ";"
                +	syncList				+ ";"
                +	isScan					+ ";"
                +	remarks					+ ";"
                +	msgListner				+ ";"
                +	syncStatus				+ ";"
                +	time					+ ";"
                +	isUpdateRunning 		+ ";"
                +	osVersionSyncStatus 	+ ";"
                +	uploadPatchesJSONSyncStatus +";"
                +	moduleSyncStatusCollector +";"
				+	crawlerRoStatus			+";"
				+isStaticSyncSkipped+";"
				+	deploymentFileStatus 			+";"
                + schedulerType );
	
	}

	public  Properties getSyncResult(){
		return this.syncResult;
	}
	
	public void setSyncResult(Properties syncResult){
		this.syncResult=syncResult;
	}

	/***
	    * The method "getSyncFileStatus" returns the deployment file status.
	    */                
	public boolean getSyncFileStatus() {
		return this.deploymentFileStatus;
	}

	/***
	    * The method "setSyncFileStatus" sets the deployment file status.
	    */                
	public void setSyncFileStatus(Boolean status) {
		// The Boolean argument is unboxed into the primitive field, so passing null throws
		// NullPointerException.
		this.deploymentFileStatus = status;
	}

	/***
	    * The method "getSyncType" returns whether this is a force sync.
	    */                
	public boolean getSyncType() {
		return this.isForceSync;
	}

	/***
	    * The method "setSyncType" sets whether this is a force sync.
	    */                
	public void setSyncType(boolean type) {
		this.isForceSync = type;
	}

    public boolean isPostSyncCalculationRequired() {
        return postSyncCalculationRequired;
    }

    public void setPostSyncCalculationRequired(boolean postSyncCalculationRequired) {
        this.postSyncCalculationRequired = postSyncCalculationRequired;
    }
    public String getSchedulerType() {
        return schedulerType;
    }

    public void setSchedulerType(String schedulerType) {
        this.schedulerType = schedulerType;
    }
}
