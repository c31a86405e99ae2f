/*
 * Turns the software section of an agent inventory report into changes to the InvSW, InvSWExtn,
 * InvSWInstalled and related rows, and returns audit history entries for software that was added,
 * updated or removed. populateSoftwareData is the entry point. It sends a full or user-scoped
 * report through populateUserSoftWareData, which handles the report one SID key at a time, and a
 * diff report split under keys "0" to "3" through populateDiffSWData. Each path looks up existing
 * rows, puts new rows into softwareAddDO and changes rows held in softwareDO, and both working
 * objects are merged into the inventory populator's add and update data objects.
 * setInventoryBasePopulator must be called before the populate methods, because they read the
 * computer, customer and scan flags through it, and the per-instance working objects are created
 * there.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to parse Software data and update corresponding table
 * 
 */
public class InvSoftwareDataPopulator {
    /**
     * Key, compared ignoring case, that marks the operating-system entry among the per-SID keys.
     * Entries under it are matched with version "-" and family "2", are skipped by diff removal,
     * and reach addOSData when added instead of getting a per-user installation row.
     */
    public static final String OS_INDEX = "OS_EXT";
    /**
     * Architecture that replaces DEFAULT_STRING before matching and storing, so an entry reported
     * with "--" is saved and looked up as "64-bit".
     */
    public static final String BIT_64 = "64-bit";
    /**
     * Placeholder for a missing value. It is tested for architecture, install date text, CD key
     * and product ID, and written as the manufacturer, architecture or SID when none is found
     * during uninstall alerts.
     */
    public static final String DEFAULT_STRING = "--";
    
    /**
     * Shared instance that getInstance creates on its first call.
     */
    private static InvSoftwareDataPopulator softwareDataPopulator = null;
    private static String sourceClass = "InvSoftwareDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static Logger invUnslogger = Logger.getLogger("InvUninstallLogger");

    /**
     * Component category passed to createInvComponentRow for a new operating-system component in
     * addOSData; ordinary installations in createSWInsRow and createInsNewSWVersion pass 50
     * instead.
     */
    private static int softwareCategory = 3;
    
	/**
	 * Working objects used only while InventoryBasePopulator.staticFlag is true; otherwise the
	 * accessors at the end of the class use the fields of invSoftwareDynamicData. softwareDO holds
	 * stored rows being compared and changed, softwareAddDO collects new rows, and installedSW
	 * collects component ids matched in the current SID pass.
	 */
	private static DataObject softwareDO = null;
	private static DataObject softwareAddDO = null;
	private static List installedSW = null;
	
	/**
	 * Read once when the class loads. Every uninstall string is trimmed to this length before
	 * lookup and storage, so a stored value and a freshly reported one compare equal after
	 * trimming.
	 */
	public static final int uninstallStringLength = InvDBUtil.getColumnLength("InvSWInstalled", "UNINSTALL_STRING");
	private InventoryBasePopulator inventoryBasePopulator = null;
	public InvSoftwareDynamicData invSoftwareDynamicData = null;
	
	
	/**
	 * Once a non-null populator is stored, later calls change nothing. The dynamic data holder is
	 * created together with it, so in non-static mode the working-object accessors need this call
	 * first.
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator){
		if(this.inventoryBasePopulator==null){
			this.inventoryBasePopulator = inventoryBasePopulator;
			invSoftwareDynamicData = new InvSoftwareDynamicData();
		}
	}
	
	/**
	 * Lazily creates the one shared instance and returns it on every later call; because
	 * setInventoryBasePopulator keeps its first value, all callers of this instance share that
	 * populator.
	 */
	public static InvSoftwareDataPopulator getInstance(){
        if(softwareDataPopulator == null) {
        	softwareDataPopulator = new InvSoftwareDataPopulator();
        }
        return softwareDataPopulator;
    }   


    /**
     * Populates the software data (full, user specific or diff data) received from the agent.
     * @return JSONArray of software history entries
     * @throws SyMException 
     */
    public JSONArray populateSoftwareData(JSONObject inventoryData,boolean isUserData,boolean isDiffData,Long resourceID) throws SyMException{ // NO I18N
    	String sourceMethod = "populateSoftwareData";
    	JSONArray listHistory=new JSONArray();
    	
    	// Maps SOFTWARE_ID to the identifier read under key 1818; the add and update helpers fill
    	// it as they go, and it is handed over in one batch at the end.
    	HashMap<Object, String> softwareIdentifierMap =  new  HashMap<Object, String>();
    	try{
    		// Loads the computer's stored rows under key 18; the diff path compares reported
    		// entries against this object when adding and merges it into softwareDO for removals
    		// and updates.
    		DataObject softwareObject=InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 18,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),isUserData);
    		if(isDiffData)
    		{    	
    			listHistory=populateDiffSWData(inventoryData, softwareObject, resourceID, softwareIdentifierMap);
    		}
    		else
    		{	
    			JSONArray swHistory = new JSONArray();
    			// A full report is unwrapped from its "18" key and gets a fresh softwareAddDO. A
    			// user report passes the whole inventoryData as the per-SID map and keeps whatever
    			// softwareAddDO is current.
    			if(!isUserData){ 
					swHistory = populateSoftWareData(inventoryData, softwareObject, resourceID, softwareIdentifierMap);
    			}
    			else if(isUserData){
    				swHistory = populateUserSoftWareData(inventoryData, resourceID, softwareIdentifierMap);
    			}
    			for(int i=0;i<swHistory.length();i++){
    				listHistory.put(swHistory.getJSONObject(i));
    			}
    		}

    		
    		// Runs after every path, with the identifiers collected, the computer's OS type and
    		// both working objects, even when the map is empty.
    		InvSWDataPopulator populator = new InvSWDataPopulator();
    		populator.addOrUpdateAppIdentifierAndOSPlatform(softwareIdentifierMap, inventoryBasePopulator.getInventoryDataPopulator().getOsType(), getSoftwareAddDO(), getSoftwareDO());
    		// New rows are merged into the inventory add object here; changed rows in softwareDO
    		// were already merged into the update object by the path that produced them.
    		if(getSoftwareAddDO() != null) {
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().merge(getSoftwareAddDO());
    		}
    		SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Completed populating software details...");
    	}catch(SyMException e){
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        }
    	return listHistory;
    }//End of function 

    
    /**
     * Takes the object under key "18" of a full report and processes it as a per-SID map through
     * populateUserSoftWareData after starting a new softwareAddDO. Without that key it returns an
     * empty history and leaves softwareAddDO untouched.
     */
    private JSONArray populateSoftWareData(JSONObject inventoryData, DataObject softwareObject, Long resourceID, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
    	String sourceMethod = "populateSoftWareData";
    	JSONArray listHistory=new JSONArray();
    	JSONObject softwareData = inventoryData.optJSONObject(Integer.toString(18));
    	if(softwareData != null){
    		updateSoftwareAddDO(new WritableDataObject());
			listHistory = populateUserSoftWareData(softwareData, resourceID, softwareIdentifierMap);
    	}
    	return listHistory;
    }

     /**
      * Records the operating-system installation for the computer and returns its installed row.
      * When stored OS data has a computer-to-OS relation, the installed row for that component is
      * overwritten in place and merged into softwareDO. Otherwise a new component, installed row
      * and CD key row go into softwareAddDO. In both cases the relation row is rebuilt and either
      * updated or added.
      */
     public Row addOSData(Row softwareRow,Row swExtnRow, JSONObject softwareData, ArrayList columnsList, int index) throws SyMException {
     	String sourceMethod = "addOSData"; // NO I18N
     	SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Function is called!!");
     	Row swInstalledRow = null;
     	Row newSWInstalledRow = null;
     	try {
    		Row componentRow = null;
    		//get os data from db
    		Row computerOSRelRow = null;							
    		newSWInstalledRow = createInstalledRow(softwareData,columnsList, index);
			newSWInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			newSWInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
			newSWInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
			//to compare with the existing os info from db. If same component will be set.
			DataObject osObject = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 1,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false);
    		if(osObject != null && null!=osObject.getRow("InvComputerOSRel")) {
				computerOSRelRow = osObject.getRow("InvComputerOSRel");
				// The installed row to update is the one sharing the relation's COMPONENT_ID.
				// setAll copies every value from the new row, whose COMPONENT_ID is unset, so the
				// component id is written back right after to keep the stored component.
				swInstalledRow = osObject.getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), computerOSRelRow.get("COMPONENT_ID"), QueryConstants.EQUAL));
				swInstalledRow.setAll(newSWInstalledRow.getValues());
				swInstalledRow.set("COMPONENT_ID", computerOSRelRow.get("COMPONENT_ID"));
				osObject.updateRow(swInstalledRow);
				// The updated OS data is merged into softwareDO so it reaches the inventory update
				// object with the other changed software rows.
				getSoftwareDO().merge(osObject);
    		}else{
    		// With no stored relation a new component of category softwareCategory is created and
    		// its id is shared by the installed row and the CD key row.
    		componentRow = inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(InvSoftwareDataPopulator.softwareCategory);
			newSWInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
    		//To save CD key info
    		Row msRow = new Row("InvSWInstalledCDKey");
    		msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));        									
    		// The CD key row is added with the values read under keys 1807 and 1810 as they are,
    		// without the placeholder test that createSWInsRow applies.
    		msRow.set("CD_KEY",InventoryDataHandler.getValueFromJSONObject(softwareData, 1807));
    		msRow.set("PRODUCT_ID",InventoryDataHandler.getValueFromJSONObject(softwareData, 1810));
    		getSoftwareAddDO().addRow(componentRow);	//NO I18N
			getSoftwareAddDO().addRow(newSWInstalledRow);	//NO I18N
			getSoftwareAddDO().addRow(msRow);	//NO I18N
    		}
			Row objectRow = inventoryBasePopulator.getInventoryDataHandler().createInvComputerOSRelRow();
			SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "objectRow row from createInvComputerOSRelRow: "+objectRow);

			// A null relation row from the handler means no relation is written, but the installed
			// row above is still returned.
			if(objectRow != null)
			{
				objectRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());		//NO I18N
				// The create branch set COMPONENT_ID on the new row, so it wins; in the update
				// branch it is null, so the existing row's component id is used.
				objectRow.set("COMPONENT_ID", newSWInstalledRow.get("COMPONENT_ID") == null ? swInstalledRow.get("COMPONENT_ID") : newSWInstalledRow.get("COMPONENT_ID"));		//NO I18N
				objectRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));		//NO I18N
				objectRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				
				// Order matters: setVirtualMemory adds visible memory into VIRTUAL_MEMORY first,
				// so setMemoryInString derives VIRTUAL_MEMORY_MB from the sum, e.g. 2,097,152 plus
				// 1,048,576 gives 3,145,728 and 3072 MB.
				objectRow = setVirtualMemory(objectRow);
				objectRow = setMemoryInString(objectRow);
				// An existing relation takes all new values and stays in softwareDO as an update;
				// otherwise the relation row is added as new.
				if(computerOSRelRow != null){
					computerOSRelRow.setAll(objectRow.getValues());
					getSoftwareDO().updateRow(computerOSRelRow);
				}
				else{
					getSoftwareAddDO().addRow(objectRow);	//NO I18N
				}
			}    		
        } catch (Exception ex) {
        	throw new SyMException(1001,ex);        	
    	}
    	// Callers get the stored row when one was updated, otherwise the newly built one, and pass
    	// it to constructSWHistory.
    	return swInstalledRow == null ? newSWInstalledRow : swInstalledRow;
     }    

     /*
     * Adds or updates the computer to OS relation row for the given OS software and component.
     */
     public void updateOSData(Object softwareID, Object componentID) throws SyMException { 
     	String sourceMethod = "updateOSData";
     	SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Function is called!!");
     	
     	try {
    		// Stored data under key 1 for the computer, searched below for a relation with the
    		// given component.
    		DataObject osObject = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 1,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false);
			Row objectRow = inventoryBasePopulator.getInventoryDataHandler().createInvComputerOSRelRow();
			SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "objectRow row from createInvComputerOSRelRow: "+objectRow);
			// The relation row is written straight into the inventory populator's add or update
			// object, not into softwareAddDO or softwareDO, so it does not depend on a later merge
			// of those.
			if(objectRow != null)
			{
				objectRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());		//NO I18N
				objectRow.set("COMPONENT_ID", componentID);		//NO I18N
				objectRow.set("SOFTWARE_ID", softwareID);		//NO I18N
				objectRow.set("DB_UPDATED_TIME", System.currentTimeMillis());			
				// Same order as in addOSData: the sum into VIRTUAL_MEMORY must happen before the
				// MB columns are derived.
				objectRow = setVirtualMemory(objectRow);
				objectRow = setMemoryInString(objectRow);
			//update the existing os relation row if present, else add a new row.
			if(osObject != null && !osObject.isEmpty()){
				Criteria criteria = new Criteria(new Column("InvComputerOSRel", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
				Row osRelRow = osObject.getRow("InvComputerOSRel", criteria);
				if(osRelRow == null){
			    	inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(objectRow);
				}
				else{
					// The matched row keeps its component id; all other values are replaced and
					// the whole stored object is merged into the update object.
					objectRow.set("COMPONENT_ID", osRelRow.get("COMPONENT_ID"));		//NO I18N
					osRelRow.setAll(objectRow.getValues());
					osObject.updateRow(osRelRow);
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(osObject);
				}
			}else{	
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(objectRow);
				}
			}    		
        } catch (Exception ex) {
		    throw new SyMException(1001,ex);
    	}

     }
     
    /**
     * Adds VISIBLE_MEMORY into VIRTUAL_MEMORY in place, e.g. 2,097,152 plus 1,048,576 stores
     * 3,145,728. If either value is missing or not a Long, the cast or unboxing throws, a warning
     * is logged and the row comes back unchanged. The addition is not guarded against repeats, so
     * each row must pass through once.
     */
    public static Row setVirtualMemory(Row row) throws Exception
	{                     		    
        String sourceMethod = "setVirtualMemory";
		try
		{
			Long val1 = (Long) row.get("VIRTUAL_MEMORY");
			Long val2 = (Long) row.get("VISIBLE_MEMORY");
			long val = val1.longValue() + val2.longValue() ;			
			row.set ("VIRTUAL_MEMORY",new Long(val));
		}
		catch(Exception ex)
		{
            SyMLogger.warning(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured : "+ex);
		}

		return row;        
    } // End function setVirtualMemory

    /**
     * Writes the four memory values divided by 1024 into the _MB columns using int arithmetic,
     * which drops the remainder: 3,145,728 gives 3072 and 1,500 gives 1. Every read happens before
     * any write, so if one of the four values is missing no MB column is set and only an error is
     * logged.
     */
    public static Row setMemoryInString(Row row) throws Exception
	{
		String sourceMethod = "setMemoryInString";                     		
		try
		{
			Long val1 = (Long) row.get("VIRTUAL_MEMORY");			
			Long val2 = (Long) row.get("FREE_VIRTUAL_MEMORY");			
			Long val3 = (Long) row.get("VISIBLE_MEMORY");

			Long val4 = (Long) row.get("FREE_VISIBLE_MEMORY");						
			int value1 = val1.intValue ();
			value1 = value1 / 1024;
			int value2 = val2.intValue ();
			value2 = value2 / 1024;
			int value3 = val3.intValue ();
			value3 = value3 / 1024;
			int value4 = val4.intValue ();
			value4 = value4 / 1024;
			row.set ("VIRTUAL_MEMORY_MB",new Integer(value1));
			row.set ("FREE_VIRTUAL_MEMORY_MB",new Integer(value2));
			row.set ("VISIBLE_MEMORY_MB",new Integer(value3));
			row.set ("FREE_VISIBLE_MEMORY_MB",new Integer(value4));
		}
		catch(Exception ex)
		{
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured : ",ex);
		}

		return row;        
    } // End function setMemoryInString

    /**
     * Processes a map from SID keys to arrays of software entries. For each SID it loads that
     * SID's stored rows into a fresh softwareDO, then adds, updates or re-adds each entry, and
     * afterwards removes stored installations the report no longer lists. The operating-system key
     * is handled separately through addOrUpdateOSData. Used for full reports, user reports and the
     * unchanged part of a diff.
     */
    private JSONArray populateUserSoftWareData(JSONObject softwareData, Long resourceID, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
    	String sourceMethod = "populateUserSoftWareData";
    	JSONArray listHistory = new JSONArray();
    	ArrayList columnsList=	InvDBUtil.getInvTableColumnList(18);	
    	// The alert type from the audit settings filters what is returned: added entries are left
    	// out for 0 and 2, removed entries for 1 and 2, while entries from updateSoftwareData are
    	// always kept.
    	Hashtable hashAuditGenerate = InvUtil.AuditGenerate(resourceID,18);
    	int alertType = ((Integer) hashAuditGenerate.get("ALERTTYPE")).intValue();
    	try {
    		if(softwareData != null){
				int noOFSoftware=0;
				int recordCounts =0;
				// Each key is a SID, or OS_INDEX for the operating system.
				Iterator<String> sidIte = softwareData.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();
					JSONArray softwaresForSID = softwareData.optJSONArray(sid);
					int user_id = 0;
					// A SID is skipped when its array is missing, empty, or starts with a null;
					// the last test catches org.json's NULL placeholder, which equals null.
					if(softwaresForSID!=null && softwaresForSID.length()>0 && softwaresForSID.get(0)!=null && !softwaresForSID.get(0).equals(null)){
						// user_id stays 0 when the cache is absent or the SID is not mapped; it
						// selects which stored data is loaded and narrows the installed-row
						// lookup.
						Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
						if(userMapping == null){
							userMapping  = new Hashtable<String, Integer>();
						}
					if(userMapping.containsKey(sid)){
						user_id	  =	(userMapping.get(sid)).intValue();
					}
				    	DataObject softwareObject=null;
				    	// Both working objects are reset for every SID, so the removal pass below
				    	// compares only this SID's stored rows against this SID's report.
				    	updateSoftwareDO(new WritableDataObject());
				    	updateInstalledSW(new ArrayList());
				    	// The operating-system entry raises the shared
				    	// InvSWDataPopulator.isOSIndex flag before being processed.
				    	if(sid!=null && sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
				    		InvSWDataPopulator.isOSIndex =Boolean.TRUE;
				    		// The OS entry may arrive as a single object or as an array, of which
				    		// only the first element is used.
				    		Object osObj = softwareData.get(sid);
				    		if(osObj instanceof JSONObject){
				    			addOrUpdateOSData((JSONObject)osObj,columnsList,sid,0,softwareIdentifierMap);
				    		}else if(osObj instanceof JSONArray){
				    			addOrUpdateOSData((JSONObject)((JSONArray)osObj).get(0),columnsList,sid,0,softwareIdentifierMap);
				    		}
				    		if(getSoftwareDO() != null) {
				    			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getSoftwareDO());
				    		}
				    	}
				    	else{
					    	// Stored data is loaded with the flag false only for an unmapped SID
					    	// outside a user scan; mapped users and user scans load it with the
					    	// flag true.
					    	if(user_id ==0 && !inventoryBasePopulator.getInventoryDataPopulator().getUserScan()){
								softwareObject=InvDBUtil.getUserDatafromDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 18,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false,sid,inventoryBasePopulator.getInventoryDataPopulator().getOsType());
							}
					else{
						softwareObject=InvDBUtil.getUserDatafromDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 18,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),true,sid,inventoryBasePopulator.getInventoryDataPopulator().getOsType());
					}
					
				    	// Merging the stored rows into softwareDO lets getInvSWRow, getSWExtnRow
				    	// and updateSoftwareData find them without going back to the database.
				    	getSoftwareDO().merge(softwareObject);
				    	noOFSoftware=softwaresForSID.length();
						for(int i=0;i<noOFSoftware;i++){
							try
							{
								JSONObject software=softwaresForSID.getJSONObject(i);
								if(software!=null){
									String swName = InventoryDataHandler.getSoftwareName(software);									
									String swVersion = InventoryDataHandler.getValueFromJSONObject(software, 1802);
									String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(software, 1805);
									swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
									String editionType = InventoryDataHandler.getValueFromJSONObject(software, 1813);
									String architecture = InventoryDataHandler.getSWArchitecture(software);
									String swFamily = InventoryDataHandler.getValueFromJSONObject(software, 1816);
									
									// Each entry is matched in three steps: InvSW row by name,
									// version and customer; extension row by architecture;
									// installed rows for this computer and user. A miss at the
									// first step, or no installed rows at the last, makes it a new
									// installation; otherwise it is an update.
									Row softwareRow=getInvSWRow(getSoftwareDO() ,swName,swVersion,swUninstallStr ,editionType, swFamily);
									if(softwareRow==null)
									{
										JSONObject addedHash=addSoftwareData(softwareObject, software, columnsList, sid,i, softwareIdentifierMap);
										if(addedHash!=null && addedHash.length()>0)
										{
											if(alertType!=0 && alertType!=2){
												listHistory.put(addedHash);
											}
										}
									}
									else
									{       
										// The stored software may have no extension row for this
										// architecture; that case passes extension id 0 below,
										// which getInvSWInstalledRows treats as no extension
										// filter.
										Row swExtnRow=getSWExtnRow(getSoftwareDO(),(Long)softwareRow.get("SOFTWARE_ID"), architecture);
										
										if(swExtnRow==null)
										{
											Iterator swInstalledRows=getInvSWInstalledRows(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),softwareObject,(Long)softwareRow.get("SOFTWARE_ID") , user_id,sid,0L);

											if((swInstalledRows!=null) && swInstalledRows.hasNext())
											{
												// updateSoftwareData can return several entries,
												// e.g. a removed old version plus the added new one,
												// and all are appended without the alert-type
												// filter.
												JSONArray addedList=updateSoftwareData(software, columnsList,sid,i, softwareIdentifierMap);
												if(addedList!=null && addedList.length()>0)
												{
													for(int j=0;j<addedList.length();j++){
														listHistory.put(addedList.getJSONObject(j));
													}
												}
											}
											else
											{
												JSONObject addedHash=addSoftwareData(softwareObject, software, columnsList, sid,i, softwareIdentifierMap);
												if(addedHash!=null && addedHash.length()>0)
												{
													if(alertType!=0 && alertType!=2){
														listHistory.put(addedHash);
													}
												}
											}
										} else {
											Iterator swInstalledRows=getInvSWInstalledRows(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),softwareObject,(Long)softwareRow.get("SOFTWARE_ID") , user_id,sid,(Long)swExtnRow.get("SOFTWARE_EXTN_ID"));
											if((swInstalledRows!=null) && swInstalledRows.hasNext())
											{
												JSONArray addedList=updateSoftwareData(software, columnsList,sid,i, softwareIdentifierMap);
												if(addedList!=null && addedList.length()>0)
												{
													for(int j=0;j<addedList.length();j++){
														listHistory.put(addedList.getJSONObject(j));
													}
												}
											}
											else
											{
												JSONObject addedHash=addSoftwareData(softwareObject, software, columnsList, sid,i, softwareIdentifierMap);
												if(addedHash!=null && addedHash.length()>0)
												{
													if(alertType!=0 && alertType!=2){
														listHistory.put(addedHash);
													}
												}
											}
										}
									}
								}
							}catch(NullPointerException e){
								SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while populating user specific software data : ",e);
							}
						}
						// Counted per SID even when some entries were skipped, and reported once
						// after the loop over all SIDs.
						recordCounts += noOFSoftware;
							// This merge must come before the removal pass, because
							// deleteUninstalledSW and deleteUninstalledSoftware look up InvSW,
							// InvSWExtn and InvSWInstalled rows in the inventory update object.
							if(getSoftwareDO() != null) {
								(inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO()).merge(getSoftwareDO());
							}
						InvSWDataPopulator.isOSIndex =Boolean.FALSE;
						}
						// Only updateSoftwareData adds to installedSW, so removal runs only when
						// at least one entry of this SID matched an existing installation.
						// Example: five stored installations, three matched, so the other two
						// component ids fall outside the NOT_IN list and are removed. A SID whose
						// entries were all new removes nothing.
						if(getInstalledSW() != null && getInstalledSW().size() > 0){
				        	Long startTime = System.currentTimeMillis();
							Criteria unInstalledSW = new Criteria(Column.getColumn("InvSWInstalled","COMPONENT_ID"), getInstalledSW().toArray(),QueryConstants.NOT_IN);	//NO I18N
							Iterator iterator = getSoftwareDO().getRows("InvSWInstalled",unInstalledSW);	//NO I18N
							//deleting missed software data 
							JSONArray removedList;
							removedList = deleteUninstalledSW(iterator);
							if(removedList != null && removedList.length() > 0){
								// Removed entries are returned unless the alert type is 1 or 2;
								// the removals themselves happen either way.
								if(alertType!=1 && alertType!=2){
									for(int j=0;j<removedList.length();j++){
										listHistory.put(removedList.getJSONObject(j));
									}
								}
							}
							Long endTime = System.currentTimeMillis();
							SyMLogger.info(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Time taken for deleting  Uninstalled sw data is : "+(endTime-startTime)+" ms");	//NO I18N
						}						
					}
				}
				// Total entries seen across all SIDs, recorded under key 18 in the inventory log.
				InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts,Integer.toString(18), recordCounts);
			}
        	return listHistory;
        } catch(JSONException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "JSONException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        }
    }
    /**
     * Adds or refreshes the operating-system software for the computer. Stored software data is
     * loaded without a SID and merged into softwareDO, then the OS row is looked up with version
     * "-" and family "2". A missing row leads to a new InvSW and extension row and createSWInsRow;
     * a found row goes through addSoftwareData, which repeats the lookup and reaches addOSData.
     */
    public void addOrUpdateOSData(JSONObject osData, ArrayList columnsList, String sid, int index, HashMap<Object, String> softwareIdentifierMap) throws SyMException, DataAccessException{
    	String sourceMethod = "addOrUpdateOSData";
    	DataObject softwareObject=InvDBUtil.getUserDatafromDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 18,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false,null,inventoryBasePopulator.getInventoryDataPopulator().getOsType());
    	getSoftwareDO().merge(softwareObject);
    	String swName = InventoryDataHandler.getSoftwareName(osData);									
		// The version is fixed to "-", so an OS entry matches the same InvSW row whatever version
		// text the agent sends.
		String swVersion = "-";
		String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(osData, 1805);
		swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
		String editionType = InventoryDataHandler.getValueFromJSONObject(osData, 1813);
		Row softwareRow=getInvSWRow(getSoftwareDO() ,swName,swVersion,swUninstallStr ,editionType,"2");
		// For a new OS row the history operation passed to createSWInsRow is 1, and the extension
		// row goes into softwareDO with "--" replaced by "64-bit".
		if(softwareRow==null)
		{
			softwareRow = new Row("InvSW");
			Object manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(osData, 18);

			softwareRow.set("MANUFACTURER_ID", manufacturerID);
			softwareRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			softwareRow = inventoryBasePopulator.getInventoryDataHandler().getInvSWRow(softwareRow,swName,swVersion,swUninstallStr ,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),editionType,"2");
			String architecture = InventoryDataHandler.getSWArchitecture(osData);
			Row swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow,architecture.equalsIgnoreCase(InvSoftwareDataPopulator.DEFAULT_STRING)?InvSoftwareDataPopulator.BIT_64:architecture); 
			getSoftwareDO().addRow(swExtnRow);
			createSWInsRow(softwareRow,swExtnRow,osData, columnsList,sid,1,index, softwareIdentifierMap);
		}else{
			addSoftwareData(softwareObject, osData, columnsList,sid,index, softwareIdentifierMap);
		}
    }

    /**
     * Applies a diff report whose software object is split by change kind: "0" adds, "1" removes,
     * "2" updates, and "3" lists unchanged entries that are processed like a full report per SID.
     * Stored rows are merged into softwareDO once, when the first non-empty remove or update
     * section is found. Returns the collected history entries, filtered by the alert type.
     */
    private JSONArray populateDiffSWData(JSONObject inventoryData, DataObject softwareObject, Long resourceID, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
    	String sourceMethod = "populateDiffSWData";
		boolean isMerged = false; // if this variable is false, softwareObject will not be merged into SoftWareDO
		JSONArray listHistory=new JSONArray();
		ArrayList columnsList=	InvDBUtil.getInvTableColumnList(18);  // list of db tables which are using for Historical data
		
		// Unlike populateUserSoftWareData, the working objects are reset once for the whole diff,
		// so adds, removals and updates share them.
		updateSoftwareDO(new WritableDataObject());
		updateSoftwareAddDO(new WritableDataObject());
		Hashtable hashAuditGenerate=InvUtil.AuditGenerate(resourceID,18);
    	int alertType=((Integer) hashAuditGenerate.get("ALERTTYPE")).intValue();
		try
		{
			int recordCounts =0;
			JSONObject softwareData = inventoryData.optJSONObject(Integer.toString(18));
	    	if(softwareData != null){
	    		// Adds search the stored object directly through getInvSWRow and getSWExtnRow,
	    		// which also fall back to the database, so softwareObject is not merged for this
	    		// section.
	    		if(softwareData.has("0"))
	    		{
	    			JSONObject addedSoftwares = softwareData.optJSONObject("0");
	    			SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Going to populate added softwares");
	    			if(addedSoftwares != null && addedSoftwares.length() > 0){
	    				Iterator<String> sidIte = addedSoftwares.keys();
	    				while (sidIte.hasNext()) {
	    					String sid = sidIte.next();
	    					JSONArray softwaresForSID = addedSoftwares.optJSONArray(sid);
	    					if(softwaresForSID != null){
	    						int noOFSoftware=softwaresForSID.length();
	    						recordCounts += noOFSoftware;
	    						for(int i=0;i<noOFSoftware;i++){
	    							try
	    							{
	    								JSONObject software=softwaresForSID.getJSONObject(i);
	    								// Each added entry is counted even if it fails; a null
	    								// reference in one entry is logged and the rest continue.
	    								JSONObject hash=addSoftwareData( softwareObject, software, columnsList,sid,i, softwareIdentifierMap);
	    								if(hash!=null && hash.length()>0)
	    								{
	    									if(alertType!=0 && alertType!=2){
	    										listHistory.put( hash);
	    									}
	    								}
	    							}catch (NullPointerException e) {
	    								SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while adding software details : " ,e);
	    							}
	    						}
	    					}
	    					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Completed populating added softwares");
	    				}
	    			}
	    		}
	    		if(softwareData.has("1"))
	    		{
	    			JSONObject removedSoftwares = softwareData.optJSONObject("1");
	    			if(removedSoftwares != null) {
	    				if(removedSoftwares.length() > 0) {
	    					// Removal and update look up rows in softwareDO, so the stored rows
	    					// are merged before the first of those sections runs, and only once.
	    					if(!isMerged)
	    					{
	    						getSoftwareDO().merge(softwareObject);
	    						isMerged = true;
	    					}
	    					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Going to populate removed softwares");
	    					Iterator<String> sidIte = removedSoftwares.keys();
	    					while (sidIte.hasNext()) {
	    						String sid = sidIte.next();
	    						JSONArray softwaresForSID = removedSoftwares.optJSONArray(sid);
	    						if(softwaresForSID != null){
	    							int noOFSoftware=softwaresForSID.length();
	    							recordCounts += noOFSoftware;
	    							for(int i=0;i<noOFSoftware;i++){
	    								try
	    								{
	    									JSONObject software=softwaresForSID.getJSONObject(i);
	    									// deleteRemovedSoftware returns null for the OS entry,
	    									// so the operating system is never removed through
	    									// this section.
	    									JSONObject hash = deleteRemovedSoftware(software,sid,columnsList);
	    									if(hash!=null && hash.length()>0)
	    									{
	    										// Removed entries are returned unless the alert type
	    										// is 1 or 2, the same filter as the full-report
	    										// removal pass.
	    										if(alertType!=1 && alertType!=2){
	    											listHistory.put(hash);
	    										}
	    									}
	    								}catch (NullPointerException e) {
	    									SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while deleting software data : " ,e);
	    								}
	    							}
	    						}
	    					}
	    				}
	    				SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Completed removing softwares");
	    			}
	    		}
	    		if(softwareData.has("2"))
	    		{
	    			JSONObject updatedSoftwares = softwareData.optJSONObject("2");
	    			if(updatedSoftwares != null) {
	    				if(updatedSoftwares.length() > 0) {
	    					if(!isMerged)
	    					{
	    						getSoftwareDO().merge(softwareObject);
	    						isMerged = true;
	    					}
	    					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Going to populate updated softwares");
	    					Iterator<String> sidIte = updatedSoftwares.keys();
	    					while (sidIte.hasNext()) {
	    						String sid = sidIte.next();
	    						JSONArray softwaresForSID = updatedSoftwares.optJSONArray(sid);
	    						if(softwaresForSID != null){
	    							int noOFSoftware=softwaresForSID.length();
	    							recordCounts += noOFSoftware;
	    							for(int i=0;i<noOFSoftware;i++){
	    								try
	    								{
	    									JSONObject software=softwaresForSID.getJSONObject(i);
	    									// Updated OS entries are re-added through
	    									// addSoftwareData, which reaches addOSData and
	    									// rewrites the OS rows; all other entries go through
	    									// updateSoftwareData, whose history is appended
	    									// without the alert-type filter.
	    									if(!sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
	    										JSONArray addedList=updateSoftwareData(software ,columnsList,sid,i, softwareIdentifierMap);
	    										if(addedList!=null && addedList.length()>0)
	    										{
	    											for(int j=0;j<addedList.length();j++){
	    												listHistory.put(addedList.getJSONObject(j));
	    											}
	    										}
	    									}else{
	    										addSoftwareData(softwareObject, software, columnsList,sid,i, softwareIdentifierMap);
	    									}
	    								}catch (NullPointerException e) {
	    									SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while updating software data : " ,e);
	    								}
	    							}
	    						}
	    					}
	    					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Completed populating updated softwares");
	    				}
	    			}
	    		}
	    		// This merge must happen before section "3", because populateUserSoftWareData
	    		// replaces softwareDO for every SID and would otherwise drop the changes made
	    		// above.
	    		if(getSoftwareDO() != null) {
	    			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getSoftwareDO());
	    		}
	    		if(softwareData.has("3"))
	    		{
	    			JSONObject unchangedSoftwares = softwareData.optJSONObject("3");
	    			if(unchangedSoftwares != null && unchangedSoftwares.length() > 0) {
	    				// The user mappings are refreshed from the report before unchanged entries
	    				// are matched per SID, since that matching and its removal pass read the
	    				// userMapping and userComponentMapping caches.
	    				InvSystemUsersDataPopulator.mapUsers(inventoryData);
	    				inventoryBasePopulator.getInvSystemUsersDataPopulator().mapUserComponent();
	    				JSONArray unchangedList=populateUserSoftWareData(unchangedSoftwares,resourceID, softwareIdentifierMap);
	    				if(unchangedList!=null && unchangedList.length()>0)
	    				{
	    					for(int i=0;i<unchangedList.length();i++){
	    						listHistory.put(unchangedList.getJSONObject(i));
	    					}
	    				}
	    				SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Completed populating updated softwares");
	    			}
	    		}
	    		// Counts only sections "0" to "2"; section "3" records its own count inside
	    		// populateUserSoftWareData.
	    		InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts,Integer.toString(18), recordCounts);
	    	}else{//no sw data from agent
	    		SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Data absent for software from agent");
	    	}
			SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod,"Sotware data merged to update DataObject"+isMerged);
			return listHistory;
		}catch (JSONException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "JSONException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        }
	}
    
	/**
	 * Adds one reported installation and returns its history entry, or null for a null entry. A
	 * missing InvSW row is created with history operation 4; an existing row keeps operation 1. A
	 * matching extension row is reused or created, and createSWInsRow writes the component and
	 * installed rows, or the OS rows for OS_INDEX.
	 */
	private JSONObject addSoftwareData(DataObject softwareObject, JSONObject softwareData, ArrayList columnsList, String sid,int index, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
    	String sourceMethod = "addSoftwareData";
    	int operType = 1;
		try
		{
			if(softwareData == null ) {
				return null;
			}
			String swName = InventoryDataHandler.getSoftwareName(softwareData);									
			String swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData, 1802);
			String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
			swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
			String editionType = InventoryDataHandler.getValueFromJSONObject(softwareData, 1813);
			String architecture = InventoryDataHandler.getSWArchitecture(softwareData);
			String manufacturerName = InventoryDataHandler.getValueFromJSONObject(softwareData, 1803);
			String swFamily = InventoryDataHandler.getValueFromJSONObject(softwareData, 1816);
			// OS entries use version "-" and family "2", the same values addOrUpdateOSData and
			// updateSoftwareData use, so all three find the same InvSW row.
			if(sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
				swVersion = "-";
				swFamily="2";
			}
			String computerName=inventoryBasePopulator.getInventoryDataPopulator().getComputerName();
			String domain=inventoryBasePopulator.getInventoryDataPopulator().getDomainName();
			// "--" becomes "64-bit" before both the alert text and the extension lookup, so an
			// unknown architecture is stored as 64-bit.
			architecture = architecture.equalsIgnoreCase(InvSoftwareDataPopulator.DEFAULT_STRING)?InvSoftwareDataPopulator.BIT_64:architecture;
			// The installed-software alert log entry is skipped on the computer's first scan;
			// later scans log each addition with its computer, domain, name, version,
			// architecture, manufacturer and SID.
			if(!inventoryBasePopulator.getInventoryDataPopulator().getFirstScan()){
				Properties prop=new Properties();
				prop.setProperty("state","Installed");
				prop.setProperty("$computer_name$", computerName);
				prop.setProperty("$domain_name$", domain);
				prop.setProperty("$software_name$", swName);
				prop.setProperty("$software_version$", swVersion);
				prop.setProperty("$software_architecture$", architecture);
				prop.setProperty("$manufacturer_name$", manufacturerName);
				prop.setProperty("$sid$", sid);
				InvAlertsHandler alertsObj = new InvAlertsHandler();
				alertsObj.doSWLogFileHandling();
				alertsObj.logSWEntries(prop);
			}
			// The lookup uses the object passed in, not softwareDO, and falls back to the database
			// inside getInvSWRow; edition and family only matter when getInvSWRow asks for another
			// row.
			Row softwareRow=getInvSWRow(softwareObject,swName,swVersion,swUninstallStr,editionType,swFamily);
			Row swExtnRow=null;
			if(softwareRow==null)
			{
				// Operation 4 marks software that had no InvSW row for this customer; the value
				// goes unchanged into constructSWHistory.
				operType = 4;
				softwareRow = new Row("InvSW");
				Object manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(softwareData, 18);
				softwareRow.set("MANUFACTURER_ID", manufacturerID);
				softwareRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				softwareRow = inventoryBasePopulator.getInventoryDataHandler().getInvSWRow(softwareRow,swName,swVersion,swUninstallStr,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),editionType,swFamily);
				// Family 2 is set again on the built row, so an OS entry carries it whatever the
				// handler filled in.
				if(sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
					softwareRow.set("SW_FAMILY",2);
				}
				swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
				getSoftwareDO().addRow(swExtnRow);
				// The identifier is recorded only for newly created software here; existing
				// software gets it through createSWInsRow when its installed row is built.
				String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
				softwareIdentifierMap.put(softwareRow.get("SOFTWARE_ID"), appIdentifier);
			}
			// For existing software the extension row with this architecture, or with none, is
			// reused; only when neither exists is a new one added to softwareDO.
			if(swExtnRow==null){
				swExtnRow=getSWExtnRow(softwareObject,(Long)softwareRow.get("SOFTWARE_ID"), architecture);
				if(swExtnRow==null){
					swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
					getSoftwareDO().addRow(swExtnRow);
				}
			}
			return createSWInsRow(softwareRow,swExtnRow,softwareData, columnsList,sid,operType,index, softwareIdentifierMap);
		}catch (SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } 
	}
    
    /**
     * Builds one history entry through InvHistoryHandler for the given operation and adds the
     * software's family, name and version from softwareRow, so every entry carries those three
     * fields whatever the handler returns.
     */
    private JSONObject constructSWHistory(Row softwareRow, Row swInstalledRow,int operationType)throws SyMException{
    	String sourceMethod = "constructSWHistory";
		JSONObject hash=new JSONObject();
		try
		{
            InvHistoryHandler historyObj = new InvHistoryHandler(inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
            hash = historyObj.getSWAuditData(softwareRow, swInstalledRow,operationType);
 		   	hash.put("SW_FAMILY", softwareRow.get("SW_FAMILY"));
 		   	hash.put("SOFTWARE_NAME", softwareRow.get("SOFTWARE_NAME"));
 		   	hash.put("SOFTWARE_VERSION", softwareRow.get("SOFTWARE_VERSION"));
        	return hash;
        } catch(SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while constructing software history data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while constructing software history data : ",e);
            throw new SyMException(1001,e);
        }
	}

    /**
     * Removes one installation of the named software from softwareDO and returns its history entry
     * with operation 3. The candidate installed rows are picked by software id and extension. For
     * a mapped user the row linked to that user's component is taken; otherwise the first
     * candidate is taken. Its InvComponent row and the computer's usage-prohibited exception rows
     * for the software are then deleted. Returns an empty object when nothing matches.
     */
    private JSONObject deleteSoftware(String swName, String swVersion, String swUninstallStr, String editionType, String architecture,String sid) throws SyMException {
    	String sourceMethod = "deleteSoftware";
        JSONObject swRemovedTable = new JSONObject();
        try{
	        //Get Software Row
			Row softwareRow = getInvSWRow(getSoftwareDO() ,swName,swVersion,swUninstallStr,editionType,null);

			// The family argument is null, so only name, version and customer decide the match
			// unless getInvSWRow has to ask for another row.
			if(softwareRow!=null){
        		      
				Long swID = (Long)softwareRow.get("SOFTWARE_ID");
				//Get SoftwareExtn Row		
				Row swExtnRow=getSWExtnRow(getSoftwareDO(),swID, architecture);

				//delete the software with software id and extn id
				Criteria softwareCri = null;
				// Example: extension row 42 found gives SOFTWARE_ID = id and SOFTWARE_EXTN_ID 42
				// or 0; no extension row gives only extension 0, so rows stored without an
				// extension still match.
				softwareCri = new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
				if(swExtnRow!=null){
					softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), swExtnRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL)));
    			}else{
    				softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL));
    			}
    			// Candidates are read from a clone of softwareDO, while the deletion below goes to
    			// softwareDO itself.
    			DataObject swDO = (DataObject)getSoftwareDO().clone();
    			Iterator swInsIterator = swDO.getRows("InvSWInstalled",softwareCri);
    			ArrayList componentIds = new ArrayList();
    			while(swInsIterator.hasNext()){
        				Row row = (Row)swInsIterator.next();
    				if(row != null){
    					componentIds.add((Long)row.get("COMPONENT_ID"));
    				}
    			}
        		// 0 means no installation was chosen; it stays 0 when there are no candidates or
        		// no candidate is linked to the user.
        		Long componentID=0L;
				Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
				if(userMapping == null){
					userMapping  = new Hashtable<String, Integer>();
				}
			Object userID = userMapping.get(sid);
			// A user link is required only when the SID maps to a non-zero user id or the scan is
			// a user scan. A SID mapped to 0 in a normal scan, or not mapped at all, takes the
			// first candidate.
			if(userID != null && (((Integer) userID).intValue() != 0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())){
				Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
				if(userComponentMapping == null){
					userComponentMapping  = new Hashtable<String, Object>();
				}
    				Criteria criteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentMapping.get(sid), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), componentIds.toArray(), QueryConstants.IN));
    				Row row = swDO.getRow("InvSWInstalledToUserRel", criteria);
    				if(row!=null){
	        			componentID=(Long)row.get("SW_INSTALLED_ID");
    				}
	        		}
				else if(componentIds.size() > 0){
					componentID = Long.parseLong(componentIds.get(0).toString());
				}
				if(componentID != 0){
								
					// The history entry is built from the installed row before its component is
					// deleted, using operation 3.
					Row swInstalledRow = swDO.getRow("InvSWInstalled",new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"),componentID, QueryConstants.EQUAL));
					if(swInstalledRow!=null){
						swRemovedTable=constructSWHistory(softwareRow, swInstalledRow,3);
					}				
					// The InvComponent row is deleted by component id inside softwareDO, so it
					// reaches the database only through the later merge into the update object.
					softwareCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
					getSoftwareDO().deleteRows("InvComponent",softwareCri);	//No I18N
					SyMLogger.debug(logger, sourceClass, sourceMethod, swName+" is un-installed from " + inventoryBasePopulator.getInventoryDataPopulator().getComputerName());  //No I18N
					SyMLogger.debug(invUnslogger, sourceClass, sourceMethod, swName+" is un-installed from " + inventoryBasePopulator.getInventoryDataPopulator().getComputerName());  //No I18N

					// Remove the value from installed software which are usage prohibited
					String prohReqTable = "InvSWProhibitedExcReq";
					Column prohibitedReqResCol = Column.getColumn(prohReqTable, "RESOURCE_ID"); //No I18N
					Column prohibitedReqSWIDCol = Column.getColumn(prohReqTable, "SOFTWARE_ID"); //No I18N
					Criteria prohibitedCrit1 = new Criteria(prohibitedReqResCol, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
					Criteria prohibitedCrit2 = new Criteria(prohibitedReqSWIDCol, swID, QueryConstants.EQUAL);
					Criteria prohibitedSwCriteria = prohibitedCrit1.and(prohibitedCrit2);
					// Usage-prohibited exception rows for this computer and software are deleted
					// together with the installation.
					getSoftwareDO().deleteRows("InvSWProhibitedExcReq", prohibitedSwCriteria); //No I18N
				}
				else{
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
				}
			}
			else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
			}
        	// An empty object rather than null comes back when nothing matched; callers skip it by
        	// its length.
        	return swRemovedTable;
		}catch (SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while deleting uninstalled software data : ",e);
            throw new SyMException(1001,e);
		} catch(DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while deleting uninstalled software data : ",e);
            throw new SyMException(1001,e);
		}
	}
    /**
     * Same selection and deletion as deleteSoftware, but it reads and deletes in the inventory
     * update object directly, without a clone, and returns null when nothing matched.
     * deleteUninstalledSW(Iterator) calls it after softwareDO has been merged into that object.
     */
    private JSONObject deleteUninstalledSoftware(String swName, String swVersion, String swUninstallStr, String editionType, String architecture,String sid) throws SyMException {
    	String sourceMethod = "deleteSoftware";
        JSONObject swRemovedTable = null;
        try{
	        //Get Software Row
			Row softwareRow = getInvSWRow(inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),swName,swVersion,swUninstallStr,editionType,null);

			if(softwareRow!=null){
        		      
				Long swID = (Long)softwareRow.get("SOFTWARE_ID");
				//Get SoftwareExtn Row		
				Row swExtnRow=getSWExtnRow(inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),swID, architecture);

				//delete the software with software id and extn id
				Criteria softwareCri = null;
				softwareCri = new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
				if(swExtnRow!=null){
					softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), swExtnRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL)));
    			}else{
    				softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL));
    			}
    			// No clone here: the candidates are read from the same object the deletion below
    			// changes.
    			DataObject swDO = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO();
    			Iterator swInsIterator = swDO.getRows("InvSWInstalled",softwareCri);
    			ArrayList componentIds = new ArrayList();
    			while(swInsIterator.hasNext()){
        				Row row = (Row)swInsIterator.next();
    				if(row != null){
    					componentIds.add((Long)row.get("COMPONENT_ID"));
    				}
    			}
        		Long componentID=0L;
				Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
				if(userMapping == null){
					userMapping  = new Hashtable<String, Integer>();
				}
			Object userID = userMapping.get(sid);
			// Same user rule as deleteSoftware: the user link is needed only for a mapped non-zero
			// user id or a user scan.
			if(userID != null && (((Integer) userID).intValue() != 0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())){
				Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
				if(userComponentMapping == null){
					userComponentMapping  = new Hashtable<String, Object>();
				}
    				Criteria criteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentMapping.get(sid), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), componentIds.toArray(), QueryConstants.IN));
    				Row row = swDO.getRow("InvSWInstalledToUserRel", criteria);
    				if(row!=null){
	        			componentID=(Long)row.get("SW_INSTALLED_ID");
    				}
	        		}
				else if(componentIds.size() > 0){
					componentID = Long.parseLong(componentIds.get(0).toString());
				}
				if(componentID != 0){
								
					Row swInstalledRow = swDO.getRow("InvSWInstalled",new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"),componentID, QueryConstants.EQUAL));
					if(swInstalledRow!=null){
						swRemovedTable=constructSWHistory(softwareRow, swInstalledRow,3);
					}				
					softwareCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
					// Deleted from the update object itself, so the removal is part of the same
					// batch as the other updates.
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent",softwareCri);	//No I18N
					SyMLogger.debug(logger, sourceClass, sourceMethod, swName+" is un-installed from " + inventoryBasePopulator.getInventoryDataPopulator().getComputerName());  //No I18N
					SyMLogger.debug(invUnslogger, sourceClass, sourceMethod, swName+" is un-installed from " + inventoryBasePopulator.getInventoryDataPopulator().getComputerName());  //No I18N

					// Remove the value from installed software which are usage prohibited
					String prohReqTable = "InvSWProhibitedExcReq";
					Column prohibitedReqResCol = Column.getColumn(prohReqTable, "RESOURCE_ID"); //No I18N
					Column prohibitedReqSWIDCol = Column.getColumn(prohReqTable, "SOFTWARE_ID"); //No I18N
					Criteria prohibitedCrit1 = new Criteria(prohibitedReqResCol, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
					Criteria prohibitedCrit2 = new Criteria(prohibitedReqSWIDCol, swID, QueryConstants.EQUAL);
					Criteria prohibitedSwCriteria = prohibitedCrit1.and(prohibitedCrit2);
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvSWProhibitedExcReq", prohibitedSwCriteria); //No I18N
				}
				else{
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
				}
			}
			else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
			}
        	return swRemovedTable;
		}catch (SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while deleting uninstalled software data : ",e);
            throw new SyMException(1001,e);
		} catch(DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while deleting uninstalled software data : ",e);
            throw new SyMException(1001,e);
		}
	}

	/**
	 * Handles one entry from the removed section of a diff. A null entry or the OS entry returns
	 * null. Otherwise the uninstall alert is logged with "--" architecture shown as "64-bit", the
	 * uninstall string is trimmed, and deleteSoftware removes the installation and returns its
	 * history.
	 */
	private JSONObject deleteRemovedSoftware(JSONObject softwareData,String sid, ArrayList columnsList) throws SyMException {
		String sourceMethod = "deleteRemovedSoftware";
		try {
			// Returning null for OS_INDEX keeps the operating-system record when the agent reports
			// it as removed.
			if(softwareData == null || sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX) ) {
				return null;
			}
			String swName = InventoryDataHandler.getSoftwareName(softwareData);									
			String swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData, 1802);
			String architecture = InventoryDataHandler.getSWArchitecture(softwareData);
			String manufacturerName = InventoryDataHandler.getValueFromJSONObject(softwareData, 1803);
			String computerName=inventoryBasePopulator.getInventoryDataPopulator().getComputerName();
			String domain=inventoryBasePopulator.getInventoryDataPopulator().getDomainName();
			architecture = architecture.equalsIgnoreCase(InvSoftwareDataPopulator.DEFAULT_STRING)?"64-bit":architecture;
			Properties prop=new Properties();
			prop.setProperty("state","Uninstalled");
			prop.setProperty("$computer_name$", computerName);
			prop.setProperty("$domain_name$", domain);
			prop.setProperty("$software_name$", swName);
			prop.setProperty("$software_version$", swVersion);
			prop.setProperty("$software_architecture$", architecture);
			prop.setProperty("$manufacturer_name$", manufacturerName);
			prop.setProperty("$sid$", sid);
			InvAlertsHandler alertsObj = new InvAlertsHandler();
			alertsObj.doSWLogFileHandling();
			alertsObj.logSWEntries(prop);
			String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
			swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
			String editionType = InventoryDataHandler.getValueFromJSONObject(softwareData, 1813);
			// The version is passed as reported, unlike the add and update paths, which force "-"
			// for the OS entry; the OS entry never reaches this line.
			return deleteSoftware(swName,swVersion,swUninstallStr,editionType, architecture,sid);
			
		} catch(Exception e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while deleting uninstalled software data : ",e);
            throw new SyMException(1001,e);
		}
	}
	 
	/**
	 * Applies one reported entry that is expected to exist already. With a stored InvSW row and
	 * installed row it refreshes the installed row, the manufacturer and the CD key. With an InvSW
	 * row but no installed row, or with no InvSW row at all, it removes the previous version of
	 * the same name and installs the reported one. Returns the history entries of any removal and
	 * addition, in that order.
	 */
	private JSONArray updateSoftwareData(JSONObject softwareData, ArrayList columnsList, String sid, int index, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
    	String sourceMethod = "updateSoftwareData";
    	JSONArray swHistory = new JSONArray();
    	try {
    		if(softwareData != null ) {
				String swName = InventoryDataHandler.getSoftwareName(softwareData);
				String swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData, 1802);
				String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
				swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
				String editionType = InventoryDataHandler.getValueFromJSONObject(softwareData, 1813);
				String architecture = InventoryDataHandler.getSWArchitecture(softwareData);
				String swFamily = InventoryDataHandler.getValueFromJSONObject(softwareData, 1816);
				InventoryDataHandler.getManufacturerName(softwareData, 1803);
				// OS entries use version "-" and family "2" so they match the row created by
				// addOrUpdateOSData.
				if(sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
					swVersion = "-";
					swFamily="2";
				}
				architecture = architecture.equalsIgnoreCase(InvSoftwareDataPopulator.DEFAULT_STRING)?InvSoftwareDataPopulator.BIT_64:architecture;
				// Only softwareDO and the database fallback in getInvSWRow are searched, so stored
				// rows must already be merged into softwareDO.
				Row softwareRow = getInvSWRow(getSoftwareDO() ,swName,swVersion,swUninstallStr,editionType,swFamily);
				Row swExtnRow=null;
				if(softwareRow!=null)
				{
					Object manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(softwareData, 18);
					// A Long manufacturer id is written only when it differs from the stored one,
					// e.g. stored 7 and reported 7 leaves the row alone. Any other type is always
					// written and the row marked for update.
					if(manufacturerID instanceof Long){
						Long manufacturerIDInDB = Long.parseLong(softwareRow.get("MANUFACTURER_ID").toString());
						if(!manufacturerID.equals(manufacturerIDInDB)){
							softwareRow.set("MANUFACTURER_ID", manufacturerID);
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(softwareRow);
						}
						}
						else{
						softwareRow.set("MANUFACTURER_ID", manufacturerID);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(softwareRow);
					}
					Long swID = (Long)softwareRow.get("SOFTWARE_ID");
					//Get SoftwareExtn Row		
					swExtnRow=getSWExtnRow(getSoftwareDO(),swID, architecture);
					// Example: extension row 42 found matches installed rows with extension 42 or
					// 0; no extension row matches only extension 0, and a new extension row is
					// added to softwareDO so the installed row gets an id below.
					Criteria softwareCri = new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
					if(swExtnRow!=null){
						softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), swExtnRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL)));
					}
					else{
						softwareCri=softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL));
						swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
						getSoftwareDO().addRow(swExtnRow);
					}
				
          			// Only the first matching installed row is refreshed, even if several match.
          			Iterator swInsIterator=getSoftwareDO().getRows("InvSWInstalled",softwareCri);
		            if(swInsIterator!=null && swInsIterator.hasNext()) 
		            {
		            	Row swInstalledRow=(Row)swInsIterator.next();
						if(swInstalledRow != null) {
							// The row is rebuilt from the report but keeps the stored component id
							// and first detection time, and it is written back only when the
							// rebuilt row differs from the stored one.
							Row newSWInstalledRow = createInstalledRow(softwareData,columnsList,index);
							newSWInstalledRow.set("COMPONENT_ID", swInstalledRow.get("COMPONENT_ID"));
							newSWInstalledRow.set("SOFTWARE_ID", swID);
							newSWInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
							newSWInstalledRow.set("DETECTED_TIME", swInstalledRow.get("DETECTED_TIME"));
							if(swInstalledRow!=null && !swInstalledRow.equals(newSWInstalledRow)){
								swInstalledRow.setAll(newSWInstalledRow.getValues());
								getSoftwareDO().updateRow(swInstalledRow);
							}
							// Recording the component id marks this installation as still present,
							// so the removal pass in populateUserSoftWareData keeps it. In a diff
							// the list may not exist, and then nothing is recorded.
							if(getInstalledSW() != null) {
								getInstalledSW().add(swInstalledRow.get("COMPONENT_ID"));
							}
							//Replace the CD key and product ID of the installed software
							String cdKey      = InventoryDataHandler.getValueFromJSONObject(softwareData, 1807);
			                String productId  = InventoryDataHandler.getValueFromJSONObject(softwareData, 1810);

			                // The key row is replaced when either the CD key or the product ID is
			                // something other than "--", "-" or empty. Example: CD key "--" and
			                // product ID "ABC" still replace it.
			                if(
			                     cdKey.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)             != 0 && 
			                     cdKey.compareTo("-") != 0 &&
			                     cdKey.compareTo("")                != 0 ||
			                     productId.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)         != 0 && 
			                     productId.compareTo("-") != 0 &&
			                     productId.compareTo("")            != 0
			                  )
			                 {
			                	  long componentId = (Long) swInstalledRow.get("COMPONENT_ID");                                    
			                	  // This deletes the stored key rows in the database right away,
			                	  // outside the batched working objects; the new row is added only
			                	  // if softwareAddDO does not already hold an equal one.
			                	  DataAccess.delete(new Criteria(new Column("InvSWInstalledCDKey","COMPONENT_ID"),componentId,QueryConstants.EQUAL));
			                      Row invSWInstalledCDKeyRow = new Row("InvSWInstalledCDKey");
			                      invSWInstalledCDKeyRow.set("COMPONENT_ID", swInstalledRow.get("COMPONENT_ID"));
			                      invSWInstalledCDKeyRow.set("CD_KEY", cdKey);
			                      invSWInstalledCDKeyRow.set("PRODUCT_ID", productId);
				                        if((getSoftwareAddDO().getRow("InvSWInstalledCDKey", invSWInstalledCDKeyRow))==null)
				                        {
				                      	  getSoftwareAddDO().addRow(invSWInstalledCDKeyRow);
				                        }
			                 }
							
							SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "successfully updated the software "+swName+"_"+swVersion+"_"+swUninstallStr+"_"+editionType);
						}
						// The identifier is recorded whether or not the row changed.
						String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
						softwareIdentifierMap.put(softwareRow.get("SOFTWARE_ID"), appIdentifier);
		            }
					else 
					{
						// No installed row for this software on this computer: the previous
						// installation of the same name is removed first, then a fresh component
						// and installed row are created with history operation 1.
						JSONArray removedList = deleteOldSWVersion(swName, architecture, sid);
						if(removedList != null && removedList.length() > 0){
							for(int i=0;i<removedList.length();i++){
								swHistory.put(removedList.getJSONObject(i));
							}
						}
						Row swInstalledRow=createInstalledRow(softwareData,columnsList,index);
						JSONObject addedHash=createInsNewSWVersion(softwareData, softwareRow, swInstalledRow, swExtnRow, sid);
						if(addedHash != null && addedHash.length() > 0){
							swHistory.put(addedHash);
						}
						String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
						softwareIdentifierMap.put(softwareRow.get("SOFTWARE_ID"), appIdentifier);
					}
				} else {
					// No InvSW row for this name and version: the old version is removed and a new
					// InvSW row is built. Its extension row goes to softwareAddDO rather than
					// softwareDO because the software itself is new.
					JSONArray removedList = deleteOldSWVersion(swName, architecture, sid);
					if(removedList != null && removedList.length() > 0){
						for(int i=0;i<removedList.length();i++){
							swHistory.put(removedList.getJSONObject(i));
						}
					}
					softwareRow = addNewSWVersion(softwareData, swName, swVersion, editionType, swFamily, swUninstallStr);
					swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
					getSoftwareAddDO().addRow(swExtnRow);
					Row swInstalledRow=createInstalledRow(softwareData,columnsList,index);
					JSONObject addedHash=createInsNewSWVersion(softwareData, softwareRow, swInstalledRow, swExtnRow, sid);
					if(addedHash != null && addedHash.length() > 0){
						swHistory.put(addedHash);
					}
					String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
					softwareIdentifierMap.put(softwareRow.get("SOFTWARE_ID"), appIdentifier);
				}
			}
			return swHistory;
        } catch(SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
        } catch(DataAccessException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while updating software data : ",e);
            throw new SyMException(1001,e);
        }
	}

	/**
	 * Creates the installation records for one entry and returns its history with the given
	 * operation. The OS entry is delegated to addOSData. Any other entry gets a new component, an
	 * installed row, a user link when the SID maps to a user, a CD key row when one is reported,
	 * and a cache entry when the software's IS_USAGE_PROHIBITED value is 2. All new rows go to
	 * softwareAddDO.
	 */
	private JSONObject createSWInsRow(Row softwareRow, Row swExtnRow, JSONObject softwareData, ArrayList columnsList, String sid, int operType, int index, HashMap<Object, String> softwareIdentifierMap) throws SyMException {
	    String sourceMethod = "createSWInsRow";
		try
		{
			Row componentRow=null;
			if(sid.equalsIgnoreCase(InvSoftwareDataPopulator.OS_INDEX)){
				Row swInstalledRow = addOSData(softwareRow,swExtnRow,softwareData, columnsList, index);
				return constructSWHistory(softwareRow, swInstalledRow,operType);
			}
			// Ordinary installations use component category 50; the OS component uses
			// softwareCategory in addOSData.
			componentRow= inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(50);			
			Row swInstalledRow=createInstalledRow(softwareData,columnsList,index);
			swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			swInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
			swInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
			Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
			if(userMapping == null){
				userMapping  = new Hashtable<String, Integer>();
			}
			Object userID = userMapping.get(sid);
			// The user link is written for a SID mapped to a non-zero user id, or for any mapped
			// SID during a user scan; it ties the new component to the user's component from
			// userComponentMapping.
			if(userID != null && (((Integer) userID).intValue() != 0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())){
				Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
				if(userComponentMapping == null){
					userComponentMapping  = new Hashtable<String, Object>();
				}
				Row swUserRow = new Row("InvSWInstalledToUserRel");
				SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "userMapping.get(user_id) : "+userComponentMapping.get(sid));
				swUserRow.set("SW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
				swUserRow.set("USER_COMPONENT_ID", userComponentMapping.get(sid));
				swUserRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				getSoftwareAddDO().addRow(swUserRow);
			}
			getSoftwareAddDO().addRow(componentRow);	
			if(swInstalledRow!=null){
				getSoftwareAddDO().addRow(swInstalledRow);	
				String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
				softwareIdentifierMap.put(softwareRow.get("SOFTWARE_ID"), appIdentifier);
			}
			
			//Store the CD key and product ID of the installed software
			String cdKey      = InventoryDataHandler.getValueFromJSONObject(softwareData, 1807);
            String productId  = InventoryDataHandler.getValueFromJSONObject(softwareData, 1810);

            // Same rule as in updateSoftwareData: a key row is stored when either the CD key or
            // the product ID is not "--", "-" or empty, and only if softwareAddDO does not already
            // hold an equal row.
            if(
                 cdKey.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)             != 0 && 
                 cdKey.compareTo("-") != 0 &&
                 cdKey.compareTo("")                != 0 ||
                 productId.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)         != 0 && 
                 productId.compareTo("-") != 0 &&
                 productId.compareTo("")            != 0
              )
             {                                
                   Row msRow = new Row("InvSWInstalledCDKey");
                   msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));        									
                   msRow.set("CD_KEY",cdKey);
                   msRow.set("PRODUCT_ID",productId);
                   if((getSoftwareAddDO().getRow("InvSWInstalledCDKey", msRow))==null)
                   {
                 	  getSoftwareAddDO().addRow(msRow);
                   }
             }        
			
			//Cache the installation if the software is usage prohibited
			int IS_USAGE_PROHIBITED=((Integer)softwareRow.get("IS_USAGE_PROHIBITED")).intValue();
			if(IS_USAGE_PROHIBITED==2)
			{
				HashMap prohibitedSoftwares=(HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("prohibitedSoftwares",2);
				if(prohibitedSoftwares ==null)
					prohibitedSoftwares = new HashMap();
				prohibitedSoftwares.put(softwareRow.get("SOFTWARE_NAME").toString().concat(softwareRow.get("SOFTWARE_VERSION").toString()), swInstalledRow);
				ApiFactoryProvider.getCacheAccessAPI().putCache("prohibitedSoftwares", prohibitedSoftwares,2);

			}

			// The history uses the caller's operation, 1 or 4 from addSoftwareData.
			return constructSWHistory(softwareRow, swInstalledRow,operType);
		}catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } 
	}

	
	/**
     * Function to return a row from installed software table 
     * @param softwareData Software data inside json object which is received from agent
     * @param columnsList fields in the table return from JSONObject
     * @param index index of the software entry
     * @return row from InvSWInstalled
     */
	public Row createInstalledRow(JSONObject softwareData,ArrayList columnsList, int index) throws SyMException	{
	    String sourceMethod = "createInstalledRow";	
	    Row swInstalledRow = null;
		try 
		{
			// Fields named by the column list are filled from the report first; the date,
			// uninstall string, users, computer and update time are then set on top.
			inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
			String installedUsers   =  InventoryDataHandler.getValueFromJSONObject(softwareData, 1814);	
			String swUninstallStr  = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
			swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr,InvSoftwareDataPopulator.uninstallStringLength);
		
			swInstalledRow=inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(softwareData,18,columnsList,index);
			
        	String date=InventoryDataHandler.getValueFromJSONObject(softwareData, 1804);
        	String dateInStr=InventoryDataHandler.getValueFromJSONObject(softwareData, 1817);
			Long softwareInstalledDate;
			// A numeric date that differs from the text under key 1817 is taken as milliseconds,
			// e.g. "1700000000000". Otherwise the date is converted by InvWMIDataHandler, and a
			// positive result is moved by the server's raw zone offset minus the computer's offset
			// time.
			if(NumberUtils.isNumber(date) && !(dateInStr.equals(date))){
				softwareInstalledDate = new Long(date);
			}
			else{
				softwareInstalledDate = InvWMIDataHandler.convertDateToMillis(date);
				if(softwareInstalledDate > 0){
					softwareInstalledDate = softwareInstalledDate+TimeZone.getDefault().getRawOffset() - inventoryBasePopulator.getInventoryDataPopulator().getOffsetTime();
				}
			}				
			Date currentDate = new Date();
			// Only a date before now is stored; a future date becomes 0 with "--" as text. The
			// text column prefers the value under key 1817 and uses the raw date when that is
			// "--".
			if(softwareInstalledDate < currentDate.getTime()){
				swInstalledRow.set("INSTALLED_DATE", softwareInstalledDate);
				if(!(dateInStr.equals(InvSoftwareDataPopulator.DEFAULT_STRING))){
					swInstalledRow.set("INSTALLED_DATE_STR", dateInStr);
				}
				else{
					swInstalledRow.set("INSTALLED_DATE_STR", date);
				}
			}
			else{
				swInstalledRow.set("INSTALLED_DATE", 0L);
				swInstalledRow.set("INSTALLED_DATE_STR",InvSoftwareDataPopulator.DEFAULT_STRING);
			}
			// The same trimmed uninstall string used for matching is stored, so later scans
			// compare equal values.
			swInstalledRow.set("UNINSTALL_STRING", swUninstallStr);
			swInstalledRow.set("INSTALLED_USERS_LOGIN", installedUsers);			
			swInstalledRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
			swInstalledRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			
        } catch(SyMException e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "SyMException occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        } catch(Exception e) {
            SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating software data : ",e);
            throw new SyMException(1001,e);
        }

        return swInstalledRow;	

	}// End of function createInstalledRow(JSONObject)

    /**
     * To get a row from Software Table, search by Name, Version and CustomerId.
	 * If the uninstallable state differs from the uninstall string, the row is fetched again through getSWRowIns.
     * @return Row, corresponding to the software row existing in the Database. 
     * @exception SyMException
     */
	public Row getInvSWRow(DataObject softwareObject,String swName, String swVersion, String swUninstallStr, String editionType, String swFamily) throws SyMException	{
		String sourceMethod="getInvSWRow";
		try
		{
			Column col1 = Column.getColumn("InvSW", "SOFTWARE_NAME");
			Column col2 = Column.getColumn("InvSW", "SOFTWARE_VERSION");
			Column col3 = Column.getColumn("InvSW", "CUSTOMER_ID");
 
			Criteria crit1 = new Criteria(col1, swName, QueryConstants.EQUAL,false);
			Criteria crit2 = new Criteria(col2, swVersion, QueryConstants.EQUAL,false);
			Criteria crit3 = new Criteria(col3, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), QueryConstants.EQUAL);
			// The stored row is matched on name, version and customer only; edition and family
			// take part only in the getSWRowIns call below.
			crit1 = crit1.and(crit2).and(crit3);

			// softwareDO or the given object is searched first, then the database, and the first
			// database row is taken.
			Row row = softwareObject.getRow("InvSW", crit1);
			if(row==null){
				DataObject dataObject = DataAccess.get("InvSW", crit1);
				if(dataObject!=null && !dataObject.isEmpty()){
					row = dataObject.getRow("InvSW");
		}
			}
			if(row != null)
			{	
				// The uninstall string decides what IS_UNINSTALLABLE should hold: one containing
				// "msiexec.exe" in any case expects "Yes", any other expects "No". On a mismatch
				// getSWRowIns supplies the row instead. A null uninstall string skips this check.
				String tempStr = (String)row.get("IS_UNINSTALLABLE");
				if(swUninstallStr!=null)
				{
					boolean isUninstallable = false;
					String temp = swUninstallStr.toLowerCase();
					if(temp.contains("msiexec.exe"))
					{
						isUninstallable = true;
					}

					if(isUninstallable)
					{
						if (tempStr.compareTo("Yes") != 0)
							row = inventoryBasePopulator.getInventoryDataHandler().getSWRowIns(swName, swVersion, swUninstallStr,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),editionType,swFamily);
					}
					else
					{
						if (tempStr.compareTo("No") != 0)
							row = inventoryBasePopulator.getInventoryDataHandler().getSWRowIns(swName, swVersion, swUninstallStr,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),editionType,swFamily);
					}
				}	
			}

			return row;
		}catch(Exception ex){
		    SyMLogger.warning(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured for:\nDataObject : "+softwareObject);
		    SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, ": Error occured for SW : "+swName+"V."+swVersion, ex);
            throw new SyMException(1001,ex);
		}
	}

	/**
	 * Returns an iterator over installed rows in the given object for one software id. It is
	 * narrowed to one extension when a non-zero extension id is given. For a mapped user or a user
	 * scan it is also narrowed to the components InvDBUtil.getUserSWMapping returns for that user.
	 */
	public Iterator getInvSWInstalledRows(String strComputer, DataObject dobj,Long swID, int user_id,String sid,Long swExtnID) throws SyMException{
		String sourceMethod="getInvSWInstalledRows";
		try{
			Column col = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");
			Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
			// Extension id 0 or null means no extension filter, so callers without an extension
			// row still find rows of any extension.
			if(swExtnID!=null && swExtnID!=0l){
			crit=crit.and(new Criteria(new Column("InvSWInstalled","SOFTWARE_EXTN_ID"),swExtnID , QueryConstants.EQUAL));
			}
			if(user_id >0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan()){
				Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
				if(userComponentMapping == null){
					userComponentMapping  = new Hashtable<String, Object>();
				}
				String userMappedID = String.valueOf(userComponentMapping.get(sid));
				// String.valueOf turns a missing mapping into the text "null", which the second
				// test catches; values whose class name contains UniqueValueHolder also add no
				// user filter.
				if(userMappedID != null && !(userMappedID.equalsIgnoreCase("null")) && !(userComponentMapping.get(sid).getClass().toString().contains("UniqueValueHolder"))){
					long userComponentID = Long.parseLong(userMappedID);
					crit = crit.and(new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), InvDBUtil.getUserSWMapping(userComponentID), QueryConstants.IN));
				}
			}
			Iterator iterator = dobj.getRows("InvSWInstalled",crit);
			return iterator;
		}catch(Exception ex){
			SyMLogger.warning(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured for:\nDataObject : "+dobj);
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, strComputer+": Error occured.", ex);
			throw new SyMException(1001,ex);
		}
	}
		

	/**
	 * Removes every stored installation in softwareDO whose key is missing from the given map and
	 * returns the history entries. The key is software name, version and architecture joined and
	 * lowercased, the same form getNormalizedData builds. OS software, family 2, and rows without
	 * a matching extension row are left alone. Each removal logs an uninstall alert first and then
	 * calls deleteSoftware.
	 */
	private JSONArray deleteUninstalledSW(HashMap swNamesList) throws SyMException{ 
	    String sourceMethod = "deleteUninstalledSW";
	    try {
    		SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Software names list to check :  " + swNamesList);
			JSONArray lisDeletedHistory = new JSONArray();
			// Rows are iterated over a clone, so the deletions deleteSoftware makes in softwareDO
			// happen on a different object than the one being iterated.
			DataObject softwareDataObject = (DataObject)getSoftwareDO().clone();
        	Iterator iter = softwareDataObject.getRows("InvSWInstalled");
        	while(iter.hasNext()) {
            	Row swInstalledRow = (Row) iter.next();
				Long swID = (Long)swInstalledRow.get("SOFTWARE_ID");
				Long compID = (Long)swInstalledRow.get("COMPONENT_ID");
				Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
				Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
				// Family 2 is what this class assigns to OS entries, so the operating system is
				// never removed here.
				crit = crit.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 2, QueryConstants.NOT_EQUAL));
				Row swRow = getSoftwareDO().getRow("InvSW", crit);
				SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "InvSW row : {0}", new Object[]{ swRow});
				Criteria swExtnCri = new Criteria(new Column("InvSWExtn", "SOFTWARE_EXTN_ID"), swInstalledRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL);
				Row swExtnRow = getSoftwareDO().getRow("InvSWExtn", swExtnCri);
				if(swRow != null && swExtnRow!=null){
					String swNameToTest = (String)swRow.get("SOFTWARE_NAME");
					String swVerToTest  = (String)swRow.get("SOFTWARE_VERSION");
					Long manufacturerId = (Long) swRow.get("MANUFACTURER_ID");
					String uninstallString = (String)swInstalledRow.get("UNINSTALL_STRING");
					String swEditionToTest = (String)swRow.get("EDITION_TYPE");
					// Example: "Foo", "1.0" and "64-bit" give "foo1.064-bit".
					String testStr = swNameToTest + swVerToTest+swExtnRow.get("ARCHITECTURE").toString();
					boolean testBool = swNamesList.containsKey(testStr.toLowerCase());
					if(testBool == false) {
						Properties props=new Properties();
						props.put("state","Uninstalled");
						props.put("$computer_name$", inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
						// The domain name is the second element returned for the computer's
						// resource id.
						List compDetails = InvDBUtil.getComputerAndDomainName(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
						String domainName = (String)compDetails.get(1);
						props.put("$domain_name$", domainName);
						props.put("$software_name$", swNameToTest);
						props.put("$software_version$", swVerToTest);
						Criteria manufacCriteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL);
		    			// The manufacturer name is read from the database and falls back to "--"
		    			// when no row exists.
		    			Row manufacRow = DataAccess.get("InvManufacturer", manufacCriteria).getFirstRow("InvManufacturer");
		    			String manufacturerName = InvSoftwareDataPopulator.DEFAULT_STRING;
		    			if(manufacRow != null){
		    				manufacturerName = (String)manufacRow.get("MANUFACTURER_NAME");
		    			}
		    			props.put("$manufacturer_name$", manufacturerName);
						Criteria softArchCriteria = new Criteria(Column.getColumn("InvSWExtn","SOFTWARE_ID"),swID, QueryConstants.EQUAL);
						// The architecture shown in the alert is taken from the first extension
						// row of the software, not from the extension of this installed row.
						Row softArchRow = getSoftwareDO().getRow("InvSWExtn", softArchCriteria);
						String softArch = InvSoftwareDataPopulator.DEFAULT_STRING;
						if(softArchRow != null){
							softArch = (String)softArchRow.get("ARCHITECTURE");
						}
						props.put("$software_architecture$", softArch);
						
						String sid=InvSoftwareDataPopulator.DEFAULT_STRING;
		    			// The SID comes from the user link of this component through
		    			// InvSystemUsers, or stays "--" when there is no link; deleteSoftware uses
		    			// it to choose the user's installation.
		    			Criteria sidCriteria1 = new Criteria(Column.getColumn("InvSWInstalledToUserRel","SW_INSTALLED_ID"), compID, QueryConstants.EQUAL);
		    			Row insSWInstalledToUserRelRows = getSoftwareDO().getRow("InvSWInstalledToUserRel", sidCriteria1);
		    			if(insSWInstalledToUserRelRows != null){
		    				Long userComponentId = (Long) insSWInstalledToUserRelRows.get("USER_COMPONENT_ID");
		    				Criteria sidCriteria2 = new Criteria(Column.getColumn("InvSystemUsers","COMPONENT_ID"), userComponentId, QueryConstants.EQUAL);
		    				Row invSystemUserRow = DataAccess.get("InvSystemUsers", sidCriteria2).getRow("InvSystemUsers");
		    				if(invSystemUserRow != null){
		    					sid = (String)invSystemUserRow.get("SID");
		    				}
		    			}
						
						props.put("$sid$", sid);
						InvAlertsHandler alertHandler = new InvAlertsHandler();
	    				alertHandler.doSWLogFileHandling();
	    				alertHandler.logSWEntries(props);
	    				JSONObject deletedHash = deleteSoftware(swNameToTest, swVerToTest, uninstallString, swEditionToTest,swExtnRow.get("ARCHITECTURE").toString(),sid);
	    				if(deletedHash != null && deletedHash.length() > 0){
	    					lisDeletedHistory.put(deletedHash);
	    				}
					}
				}
        	}
            SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[]{ lisDeletedHistory});

			return lisDeletedHistory;
		}catch (DataAccessException ex1){
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001,ex1);
		}catch (Exception ex2){
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001,ex2);
		}
	}
	
	/**
	 * Removes each installed row handed in by the iterator and returns the history entries. Rows
	 * of family 2 or without a matching extension row are skipped. For each removal the uninstall
	 * alert is logged with manufacturer, architecture and SID looked up as in the map-based
	 * variant, and deleteUninstalledSoftware deletes it from the inventory update object.
	 */
	private JSONArray deleteUninstalledSW(Iterator iterator) throws SyMException{ 
	    String sourceMethod = "deleteUninstalledSW";
	    try {
    		SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Inside deleteUninstalledSW method");
			JSONArray lisDeletedHistory = new JSONArray();
			if(iterator!=null){
	        	while(iterator.hasNext()) {
	            	Row swInstalledRow = (Row) iterator.next();
					Object swID = swInstalledRow.get("SOFTWARE_ID");
					Long compID = (Long)swInstalledRow.get("COMPONENT_ID");
					Column col = Column.getColumn("InvSW", "SOFTWARE_ID");
					Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 2, QueryConstants.NOT_EQUAL));
					// The InvSW and InvSWExtn rows are read from the inventory update object, so
					// softwareDO must be merged into it before this runs, as
					// populateUserSoftWareData does.
					Row swRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSW", crit);
					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "InvSW row : {0}", new Object[]{swRow});
					Criteria swExtnCri = new Criteria(new Column("InvSWExtn", "SOFTWARE_EXTN_ID"), swInstalledRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL);
					Row swExtnRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSWExtn", swExtnCri);
					if(swRow != null && swExtnRow!=null){
						String swName = (String)swRow.get("SOFTWARE_NAME");
						String swVer  = (String)swRow.get("SOFTWARE_VERSION");
						Long manufacturerId = (Long) swRow.get("MANUFACTURER_ID");
						String uninstallString = (String)swInstalledRow.get("UNINSTALL_STRING");
						String swEdition = (String)swRow.get("EDITION_TYPE");
						Properties props=new Properties();
						props.put("state","Uninstalled");
						props.put("$computer_name$", inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
						List compDetails = InvDBUtil.getComputerAndDomainName(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
						String domainName = (String)compDetails.get(1);
						props.put("$domain_name$", domainName);
						props.put("$software_name$", swName);
						props.put("$software_version$", swVer);
						Criteria manufacCriteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL);
		    			Row manufacRow = DataAccess.get("InvManufacturer", manufacCriteria).getFirstRow("InvManufacturer");
		    			String manufacturerName = InvSoftwareDataPopulator.DEFAULT_STRING;
		    			if(manufacRow != null){
		    				manufacturerName = (String)manufacRow.get("MANUFACTURER_NAME");
		    			}
		    			props.put("$manufacturer_name$", manufacturerName);
						// Unlike the map-based variant, the architecture is looked up by this
						// installed row's own extension id.
						Criteria softArchCriteria = new Criteria(Column.getColumn("InvSWExtn","SOFTWARE_EXTN_ID"),swInstalledRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL);
						Row softArchRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSWExtn", softArchCriteria);
						String softArch = InvSoftwareDataPopulator.DEFAULT_STRING;
						if(softArchRow != null){
							softArch = (String)softArchRow.get("ARCHITECTURE");
						}
						props.put("$software_architecture$", softArch);
						
						// Same SID lookup as in the map-based variant: the user link of the
						// component, then InvSystemUsers, with "--" when either is absent.
						String sid=InvSoftwareDataPopulator.DEFAULT_STRING;
		    			Criteria sidCriteria1 = new Criteria(Column.getColumn("InvSWInstalledToUserRel","SW_INSTALLED_ID"), compID, QueryConstants.EQUAL);
		    			Row insSWInstalledToUserRelRows = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSWInstalledToUserRel", sidCriteria1);
		    			if(insSWInstalledToUserRelRows != null){
		    				Long userComponentId = (Long) insSWInstalledToUserRelRows.get("USER_COMPONENT_ID");
		    				Criteria sidCriteria2 = new Criteria(Column.getColumn("InvSystemUsers","COMPONENT_ID"), userComponentId, QueryConstants.EQUAL);
		    				Row invSystemUserRow = DataAccess.get("InvSystemUsers", sidCriteria2).getRow("InvSystemUsers");
		    				if(invSystemUserRow != null){
		    					sid = (String)invSystemUserRow.get("SID");
		    				}
		    			}
						
						props.put("$sid$", sid);
						InvAlertsHandler alertHandler = new InvAlertsHandler();
	    				alertHandler.doSWLogFileHandling();
	    				alertHandler.logSWEntries(props);
	    				JSONObject deletedHash = deleteUninstalledSoftware(swName, swVer, uninstallString, swEdition,swExtnRow.get("ARCHITECTURE").toString(),sid);
	    				if(deletedHash != null && deletedHash.length() > 0){
	    					lisDeletedHistory.put(deletedHash);
	    				}
					}
	        	}
			}
            SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[]{ lisDeletedHistory});

			return lisDeletedHistory;
		}catch (DataAccessException ex1){
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001,ex1);
		}catch (Exception ex2){
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001,ex2);
		}

	}
	
	/**
	 * Builds the set of keys for one SID's reported entries in the form
	 * deleteUninstalledSW(HashMap) checks: name, version and architecture joined and lowercased,
	 * with "--" as "64-bit". Each key maps to itself. An entry that fails with a null reference is
	 * logged and left out, so its stored installation would not be found in the map.
	 */
	private HashMap getNormalizedData(JSONObject inventoryData, String sid) throws SyMException {
		String sourceMethod = "getNormalizedData";
		HashMap softwareKeys = new HashMap();
		try
		{
			JSONArray softwaresForSID=inventoryData.optJSONArray(sid);

			if(softwaresForSID!=null && softwaresForSID.get(0)!=null && !softwaresForSID.get(0).equals(null)){
					int noOFSoftwares=softwaresForSID.length();
					for(int i=0;i<noOFSoftwares;i++){
						try
						{
							JSONObject software=softwaresForSID.getJSONObject(i);
					String swName = InventoryDataHandler.getSoftwareName(software);									
					String swVersion = InventoryDataHandler.getValueFromJSONObject(software, 1802);
					String architecture = InventoryDataHandler.getSWArchitecture(software);
					architecture = architecture.equalsIgnoreCase(InvSoftwareDataPopulator.DEFAULT_STRING) ?InvSoftwareDataPopulator.BIT_64 : architecture;
					// Example: "Foo", "1.0" and "--" give "foo1.064-bit".
					String hardwareKey = swName.concat(swVersion).concat(architecture).toLowerCase();
					softwareKeys.put(hardwareKey, hardwareKey);
				}catch (NullPointerException e) {
		            		SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while deleting removed software data : " ,e);
		            	}
					}
				}
			return softwareKeys;
		}
		catch(Exception ex)
		{
		    SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + ": Error occured for while creating key to check removed software : ", ex); 
            throw new SyMException(1001,ex);
		}
    	
	}
	
	/**
	 * Returns the software extension row for the given software id with the given or no architecture,
	 * looking in the data object first and then in the database.
	 */
	public static Row getSWExtnRow(DataObject dataObject,Long swID, String architecture)throws DataAccessException{
		// An extension row matches when its architecture equals the given one or is null, so a row
		// stored without an architecture serves every architecture of that software.
		Criteria criteria = new Criteria(new Column("InvSWExtn","SOFTWARE_ID") , swID , QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(new Column("InvSWExtn","ARCHITECTURE"), architecture, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWExtn","ARCHITECTURE"), null, QueryConstants.EQUAL)));
		// The given object is searched first, then the database, where the first matching row is
		// taken.
		Row swExtnRow=dataObject.getRow("InvSWExtn", criteria);
		if(swExtnRow==null){
			DataObject swExtnDO=DataAccess.get("InvSWExtn", criteria);
			if(swExtnDO!=null && !swExtnDO.isEmpty()){
				swExtnRow=swExtnDO.getRow("InvSWExtn");
			}	
		}
		return swExtnRow;
	}
	
	
    /**
     * To get the corresponding row from Software extension Table by software id and architecture,
	 * looking in the data object first and then in the database.
     * @return Row, corresponding to the software extension row existing in the Database. 
     * @exception SyMException
     */
	private static Row getInvSWExtnRow(DataObject softwareObject, Long softwareID, String architecture)throws SyMException	{
		String sourceMethod="getInvSWRow";
		try
		{
			Column col1 = Column.getColumn("InvSWExtn", "SOFTWARE_ID");
			Column col2 = Column.getColumn("InvSWExtn", "ARCHITECTURE");
			Criteria crit1 = new Criteria(col1, softwareID, QueryConstants.EQUAL,false);
			Criteria crit2 = new Criteria(col2, architecture, QueryConstants.EQUAL,false);
			// Both values must match exactly; unlike getSWExtnRow there is no fallback to a row
			// with a null architecture.
			crit1 = crit1.and(crit2);
			Row row = softwareObject.getRow("InvSWExtn", crit1);
			
			if(row==null){
				DataObject dataObject = DataAccess.get("InvSWExtn", crit1);
				if(dataObject!=null && !dataObject.isEmpty()){
					row = dataObject.getRow("InvSWExtn");
		}
			}
			return row;
		}catch(Exception ex){
		    SyMLogger.warning(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Exception occured for while getting softwre extension row:\nDataObject : "+softwareObject);
            throw new SyMException(1001,ex);
		}
	}

	/**
	 * Removes the most recently detected earlier installation of the named software on this
	 * computer and returns its history entries with operation 3. The component is chosen by the
	 * same user rule as deleteSoftware. It is deleted through softwareDO when that object holds
	 * it, otherwise straight from the database. The computer's usage-prohibited exception rows for
	 * the old software are deleted as well.
	 */
	public JSONArray deleteOldSWVersion(String swName, String architecture, String sid) throws SyMException{
		String sourceMethod = "deleteOldSWVersion";
		JSONArray removedSWHistory = new JSONArray();
		try
		{
				// Only the first InvSW row of the query result is handled; the query sorts on
				// InvSW.DETECTED_TIME with its ascending flag false, so that is the newest.
				DataObject oldSWDO = getPrevSWVersionDO(swName, architecture);
				Iterator oldSWRows = oldSWDO.getRows("InvSW");
				if(oldSWRows != null && oldSWRows.hasNext()){
				Row oldSWRow = (Row) oldSWRows.next(); 
				Long oldSWID = (Long)oldSWRow.get("SOFTWARE_ID");
					SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "Previous sw version to be uninstalled" + swName + "_" + oldSWRow.get("SOFTWARE_VERSION"));
					Criteria criteria=new Criteria(Column.getColumn("InvSWInstalled","SOFTWARE_ID"),oldSWID, QueryConstants.EQUAL);
					Iterator iterator = oldSWDO.getRows("InvSWInstalled",criteria);
					ArrayList componentIds = new ArrayList();
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						if(row != null){
							componentIds.add((Long)row.get("COMPONENT_ID"));
						}
					}
					Long componentID=0l;
					Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
					if(userMapping == null){
						userMapping  = new Hashtable<String, Integer>();
					}
					Object userID = userMapping.get(sid);
					// For a mapped user, the component linked to the user's component is taken, or
					// else the first candidate; for anyone else the first candidate, if any. 0
					// leaves everything in place.
					if(userID != null && (((Integer) userID).intValue() != 0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())){
						Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
						if(userComponentMapping == null){
							userComponentMapping  = new Hashtable<String, Object>();
						}
						criteria=new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentMapping.get(sid), QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), componentIds.toArray(), QueryConstants.IN));
						Row row = oldSWDO.getRow("InvSWInstalledToUserRel", criteria);
						if(row!=null){
							componentID=(Long)row.get("SW_INSTALLED_ID");
	}
			else{
    					componentID = Long.parseLong(componentIds.get(0).toString());
		}
					}
    			else if(componentIds.size() > 0){
					componentID = Long.parseLong(componentIds.get(0).toString());
    			}
    			if(componentID != 0){
							criteria = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID,QueryConstants.EQUAL);
							
					// A component already in softwareDO is deleted there and reaches the database
					// with the batched update. One that is not there is reported from the query
					// result and deleted through the persistence layer at once.
					Row oldComp = getSoftwareDO().getRow("InvComponent", criteria);
					if(oldComp != null){
						Iterator iter = getSoftwareDO().getRows("InvSWInstalled",new Criteria(Column.getColumn("InvSWInstalled","COMPONENT_ID"),componentID, QueryConstants.EQUAL));
    	            	while(iter.hasNext()) {
							Row installedSWRow = (Row)iter.next();
							JSONObject swHistory=constructSWHistory(oldSWRow, installedSWRow, 3);
							if(swHistory != null && swHistory.length()>0){
								removedSWHistory.put(swHistory);
	}
    	            	}
						getSoftwareDO().deleteRows("InvComponent", criteria);
						}
						else{
						iterator = oldSWDO.getRows("InvSWInstalled",new Criteria(Column.getColumn("InvSWInstalled","COMPONENT_ID"),componentID, QueryConstants.EQUAL));
						while(iterator.hasNext()) {
							Row installedSWRow = (Row)iterator.next();
							JSONObject swHistory=constructSWHistory(oldSWRow, installedSWRow, 3);
							if(swHistory != null && swHistory.length()>0){
								removedSWHistory.put(swHistory);
							}
						}
						SyMUtil.getPersistence().delete(criteria);
					}
					
					// Remove the value from installed software which are usage prohibited
					String prohReqTable = "InvSWProhibitedExcReq";
					Column prohibitedReqResCol = Column.getColumn(prohReqTable, "RESOURCE_ID"); //No I18N
					Column prohibitedReqSWIDCol = Column.getColumn(prohReqTable, "SOFTWARE_ID"); //No I18N
					Criteria prohibitedCrit1 = new Criteria(prohibitedReqResCol, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
					Criteria prohibitedCrit2 = new Criteria(prohibitedReqSWIDCol, oldSWID, QueryConstants.EQUAL);
					Criteria prohibitedSwCriteria = prohibitedCrit1.and(prohibitedCrit2);
					getSoftwareDO().deleteRows("InvSWProhibitedExcReq", prohibitedSwCriteria); //No I18N
				}
				else{
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
				}
				}
			return removedSWHistory;
				
			}catch (DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
		}
	}
    	
		/**
		 * Queries every InvSW row with this name that has an installed row on this computer,
		 * joined to its extension and optional user link. The architecture is one of the listed
		 * spellings or absent, and the result is sorted on detection time with the ascending flag
		 * false. The result holds the InvSW, InvSWInstalled, InvSWExtn and InvSWInstalledToUserRel
		 * rows that deleteOldSWVersion walks.
		 */
		public DataObject getPrevSWVersionDO(String swName, String architecture) throws DataAccessException{
		
		Table invSWTable = new Table("InvSW");
		SelectQuery oldSWQuery = new SelectQueryImpl(invSWTable);
		Column swNameColumn = new Column("InvSW", "SOFTWARE_NAME");
		Column computerIDColumn = new Column("InvSWInstalled", "COMPUTER_ID");
		Join swInsJoin = new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.LEFT_JOIN);
		Join swExtnJoin=new Join("InvSWInstalled", "InvSWExtn", new String[] {"SOFTWARE_EXTN_ID"}, new String[] {"SOFTWARE_EXTN_ID"}, Join.INNER_JOIN);
		Join swInsUserJoin=new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[] {"COMPONENT_ID"}, new String[] {"SW_INSTALLED_ID"}, Join.LEFT_JOIN);
		SortColumn detectedTimeSort = new SortColumn(new Column("InvSW", "DETECTED_TIME"), false);
		Criteria criteria = new Criteria(swNameColumn, swName, QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(computerIDColumn, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		// Rows pass when the extension's architecture is one of seven spellings, when the
		// installed row's extension id is 0 or null, or when the extension's architecture is null.
		Criteria criteria2 = new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), new String[]{"64-bit","32-bit","64bit","32bit","neutral","32","64"}, QueryConstants.IN).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0l, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), null, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), null, QueryConstants.EQUAL))));
		criteria = criteria.and(criteria1).and(criteria2);
		oldSWQuery.addJoin(swInsJoin);
		oldSWQuery.addJoin(swExtnJoin);
		oldSWQuery.addJoin(swInsUserJoin);
		oldSWQuery.addSelectColumn(new Column(null, "*"));
		oldSWQuery.addSortColumn(detectedTimeSort);
		oldSWQuery.setCriteria(criteria);
		DataObject dataObject = DataAccess.get(oldSWQuery);
	
		return dataObject;
					}
					
	/**
	 * Builds a new InvSW row for the customer from the reported name, version, edition, family and
	 * manufacturer, adds it with a matching InvManagedSW row to softwareAddDO, and returns it. A
	 * family that is not a number fails with NumberFormatException, rethrown as SyMException 1001.
	 */
	public Row addNewSWVersion(JSONObject softwareData, String swName, String swVersion, String editionType,String swFamily, String swUninstallStr) throws SyMException{
		String sourceMethod = "addNewSWVersion";
		try{
			Row softwareRow = new Row("InvSW");
			Object manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(softwareData, 18);

			softwareRow.set("MANUFACTURER_ID", manufacturerID);
			softwareRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			boolean isUninstallable = false;
			String temp="";
			// An uninstall string containing "msiexec.exe" in any case marks the software "Yes"
			// with format MSI; anything else, including null, gives "No" and EXE, the same rule
			// getInvSWRow checks against stored rows.
			if(swUninstallStr!=null)
			{
				temp = swUninstallStr.toLowerCase();
				if(temp.contains("msiexec.exe"))
				{
						isUninstallable = true;
					}
			}

			softwareRow.set("CUSTOMER_ID", inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
			softwareRow.set("SOFTWARE_NAME", swName);
			softwareRow.set("DISPLAY_NAME", swName);
			softwareRow.set("SOFTWARE_VERSION",swVersion);
			softwareRow.set("EDITION_TYPE",editionType);

			if(isUninstallable){
				softwareRow.set("IS_UNINSTALLABLE", "Yes");
				softwareRow.set("INSTALLED_FORMAT", "MSI");
			}
			else{
				softwareRow.set("IS_UNINSTALLABLE", "No");
				softwareRow.set("INSTALLED_FORMAT", "EXE");
				}
			softwareRow.set("DETECTED_TIME",System.currentTimeMillis());
			softwareRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			// A null or "--" family leaves SW_FAMILY unset on the row.
			if(swFamily!=null && !"--".equalsIgnoreCase(swFamily) && !"--".equalsIgnoreCase(swFamily))
			{
				softwareRow.set("SW_FAMILY", Integer.parseInt(swFamily));
			}

			// The managed-software row takes both its ids from the new software row.
			Row managedSWRow = new Row("InvManagedSW");
			managedSWRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID") );
			managedSWRow.set("MANAGED_SW_ID", softwareRow.get("SOFTWARE_ID") );

			getSoftwareAddDO().addRow(softwareRow);
			getSoftwareAddDO().addRow(managedSWRow);
			return softwareRow;
		}catch(NumberFormatException e){
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "NumberFormatException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
		} 
	}

	/**
	 * Same writes as createSWInsRow for an ordinary installation: new component, installed row,
	 * user link for a mapped user, CD key row when reported, and usage-prohibited cache entry when
	 * IS_USAGE_PROHIBITED is 2. It has no OS path and records no identifier, which
	 * updateSoftwareData does itself, and its history always uses operation 1.
	 */
	public JSONObject createInsNewSWVersion(JSONObject softwareData, Row softwareRow, Row swInstalledRow, Row swExtnRow, String sid) throws SyMException{
		String sourceMethod = "createInsNewSWVersion";
		try{
			Row componentRow= inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(50);			
			swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			swInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
			swInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
			Hashtable<String, Integer> userMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping",2);
			if(userMapping == null){
				userMapping  = new Hashtable<String, Integer>();
			}
			Object userID = userMapping.get(sid);
			if(userID != null && (((Integer) userID).intValue() != 0 || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())){
				Hashtable<String, Object> userComponentMapping =(Hashtable)ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping",2);
				if(userComponentMapping == null){
					userComponentMapping  = new Hashtable<String, Object>();
				}
				Row swUserRow = new Row("InvSWInstalledToUserRel");
				SyMLogger.debug(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "userMapping.get(user_id) : "+userComponentMapping.get(sid));
				swUserRow.set("SW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
				swUserRow.set("USER_COMPONENT_ID", userComponentMapping.get(sid));
				swUserRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				getSoftwareAddDO().addRow(swUserRow);
			}
			getSoftwareAddDO().addRow(componentRow);	
			if(swInstalledRow!=null){
				getSoftwareAddDO().addRow(swInstalledRow);	
			}
			
			//Store the CD key and product ID of the installed software
			String cdKey      = InventoryDataHandler.getValueFromJSONObject(softwareData, 1807);
            String productId  = InventoryDataHandler.getValueFromJSONObject(softwareData, 1810);

            if(
                 cdKey.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)             != 0 && 
                 cdKey.compareTo("-") != 0 &&
                 cdKey.compareTo("")                != 0 ||
                 productId.compareTo(InvSoftwareDataPopulator.DEFAULT_STRING)         != 0 && 
                 productId.compareTo("-") != 0 &&
                 productId.compareTo("")            != 0
              )
             {                                
                   Row msRow = new Row("InvSWInstalledCDKey");
                   msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));        									
                   msRow.set("CD_KEY",cdKey);
                   msRow.set("PRODUCT_ID",productId);
                   if((getSoftwareAddDO().getRow("InvSWInstalledCDKey", msRow))==null)
                   {
                 	  getSoftwareAddDO().addRow(msRow);
                   }
             }        
			//Cache the installation if the software is usage prohibited
			int IS_USAGE_PROHIBITED=((Integer)softwareRow.get("IS_USAGE_PROHIBITED")).intValue();
			if(IS_USAGE_PROHIBITED==2){
				HashMap prohibitedSoftwares=(HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("prohibitedSoftwares",2);
				if(prohibitedSoftwares ==null)
					prohibitedSoftwares = new HashMap();
				prohibitedSoftwares.put(softwareRow.get("SOFTWARE_NAME").toString().concat(softwareRow.get("SOFTWARE_VERSION").toString()), swInstalledRow);
				ApiFactoryProvider.getCacheAccessAPI().putCache("prohibitedSoftwares", prohibitedSoftwares,2);
			}
			return constructSWHistory(softwareRow, swInstalledRow,	1);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, InvSoftwareDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ",e);
            throw new SyMException(1001,e);
		} 
	}

	/**
	 * This setter and its getter pick the static fields when InventoryBasePopulator.staticFlag is
	 * true and the fields of invSoftwareDynamicData otherwise, so both must read the flag the same
	 * way within one run.
	 */
	public void updateSoftwareDO(DataObject value){
		if(InventoryBasePopulator.staticFlag){
			softwareDO = value;
		}else{
			invSoftwareDynamicData.softwareDO = value;
		}
	}

	public DataObject getSoftwareDO(){
		if(InventoryBasePopulator.staticFlag){
			return softwareDO;
		}else{
			return  invSoftwareDynamicData.softwareDO;
		}
	}

	/**
	 * Same static or per-instance choice as updateSoftwareDO, for the object that collects new
	 * rows.
	 */
	public void updateSoftwareAddDO(DataObject value){
		if(InventoryBasePopulator.staticFlag){
			softwareAddDO = value;
		}else{
			invSoftwareDynamicData.softwareAddDO= value;
		}
	}

	public DataObject getSoftwareAddDO(){
		if(InventoryBasePopulator.staticFlag){
			return softwareAddDO;
		}else{
			return invSoftwareDynamicData.softwareAddDO;
		}
	}

	/**
	 * Same choice for the list of component ids; populateUserSoftWareData sets a new list per SID
	 * and updateSoftwareData adds to it.
	 */
	public void updateInstalledSW(List value){
		if(InventoryBasePopulator.staticFlag){
			installedSW = value;
		}else{
			invSoftwareDynamicData.installedSW = value;
		}
		
	}

	public List getInstalledSW(){
		if(InventoryBasePopulator.staticFlag){
			return installedSW;
		}else{
			return invSoftwareDynamicData.installedSW;
		}
	}
	
	public ArrayList getSwListForAppDef() {
	    return new ArrayList();
	}
	
	public void updateSwListForAppDef(ArrayList value) {
	}
}
