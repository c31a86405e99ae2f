/*
 * Turns the operating-system section of agent inventory data into InvComputerOSRel rows and
 * prepares updates to the stored rows. populateOSData drives the batch: it picks the resources
 * whose data carries OS details, loads their stored OS relation rows and InvSW names in one query
 * through getOSInfoDO, then for each resource builds a fresh row with createInvComputerOSRelRow
 * and merges it into a copy of the matching stored row, which is handed back on the InventoryData.
 * Failures for one resource are recorded on its InventoryData instead of being thrown. The
 * JSONObject overload builds a similar row from a bare OS object and derives its summed and
 * megabyte memory values through two private helpers that must run in that order.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvOSDataPopulatorNew {

   /**
    * Shared by every method here; each log call also passes sourceClass and its own sourceMethod
    * name.
    */
   private static Logger logger = Logger.getLogger("InventoryLog");
   public static String sourceClass = "InvOSDataPopulatorNEW";
   
   /**
	 * Fetches Operating System object data for the given resource IDs
	 * @param rids
	 * @return DataObject OS Data
	 */
  public static DataObject getOSInfoDO(ArrayList rids) {
      String sourceMethod = "getOSInfoDO";
      DataObject osData = null;
	  try {
	  // An empty list skips the query, so the method returns null rather than an empty DataObject,
	  // and callers must check for both.
	  if (rids.size() > 0) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
		// Each InvSW row is joined to the relation rows that share its SOFTWARE_ID, so the result
		// can be searched by software name and then by computer.
		selectQuery.addJoin(new Join("InvSW","InvComputerOSRel",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},2));

		// Filters on COMPUTER_ID against all the ids in rids at once, so one round trip serves the
		// whole batch.
		Criteria criteria = new Criteria(Column.getColumn("InvComputerOSRel","COMPUTER_ID"),rids.toArray(),8);
		
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","SOFTWARE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","COMPUTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
		
		// Any failure in building or running the query is only logged, leaving osData null, so
		// callers see the same result as for an empty list.
		osData = DataAccess.get(selectQuery);

	}	
	
      }catch(Exception e)	{
		SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while fetching OS Data for rid: "+rids.toArray(),e);

	}
	// Null here means either no ids or a failed query; populateOSData treats both by skipping the
	// update step.
	return osData;
   }  
   
   /**
	 * For InvComputerOSRel
	 * Fetches OS Info data for one ResourceID
	 * @param Long rid
	 * @return DataObject
	 * @throws SyMException
	 */
  public static DataObject getOSInfoDOAll(Long rid) throws SyMException {
    String compID = "COMPONENT_ID";
	String swID = "SOFTWARE_ID";
    try {                
      // Unlike getOSInfoDO, this reads one computer through the chain InvComputerOSRel,
      // InvComponent, InvSWInstalled, InvSW and selects every column of all four tables.
      SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerOSRel"));
      Criteria criteria =
		  new Criteria(Column.getColumn("InvComputerOSRel","COMPUTER_ID"), rid,0);
          query.addJoin(new Join("InvComputerOSRel","InvComponent",new String[] {compID},new String[] {compID},2));
          query.addJoin(new Join("InvComponent","InvSWInstalled",new String[] {compID},new String[] {compID},2));
          query.addJoin(new Join("InvSWInstalled","InvSW",new String[] {swID},new String[] {swID},2));
          query.addSelectColumn(Column.getColumn(null, "*"));          
      query.setCriteria(criteria);  
      DataObject dobj =SyMUtil.getPersistence().get(query);      
      return dobj;
    }
    catch (Exception ex) {
      // The error path logs a name from InvDBUtil and rethrows as SyMException 1001, so callers
      // must handle the failure.
      String obj = InvDBUtil.getInvObjectName(1);
      logger.log(Level.SEVERE,"Exception while getting "+obj+" DataObject for : "+rid.toString(),ex);
      throw new SyMException(1001, ex);
    }
  }  
  
  /**
	 * Builds the Operating system row from the agent data
	 * @param invData
	 * @return Row
	 * @throws SyMException
	 */
	public static Row createInvComputerOSRelRow(InventoryData invData) throws SyMException {
		String sourceMethod = "createInvComputerOSRelRow";
		try {
			// Diff-scan data stores the OS section under key "1" as an object that is unwrapped
			// first; full-scan data stores an array, and only its first element is read.
			JSONObject osObject = invData.agentData.optJSONObject( Integer.toString(1) );
			JSONObject osData = null;
			if (osObject != null) {
				osData = InventoryDataHandler.getJSONObject(osObject);
			}
			else {
				JSONArray osArray = invData.agentData.optJSONArray( Integer.toString(1) );
				if (osArray != null) {
					osData = osArray.getJSONObject(0);
				}
			}
			// No OS section in either form yields null instead of an empty row.
			if (osData == null) {
				return null;
			}
			Long virtualMemory = InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 105));
			Long visible = InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 107));
			// Virtual memory stored here is the reported value plus visible memory, for example
			// 2048 + 1024 = 3072; visible memory is stored unchanged beside it.
			virtualMemory = virtualMemory + visible;				
			Long freeVirtualMemory = InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 106));
			Long freeVisibleMemory = InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 108));
			String instDate = InventoryDataHandler.getValueFromJSONObject(osData, 118);
			Long installDate = new Long(0);
			// "--", "-" and the empty string mean no date and leave 0; any other text must parse
			// as a number or the NumberFormatException is wrapped below as SyMException 1001.
			if ((!"--".equalsIgnoreCase(instDate)) && (!"-".equalsIgnoreCase(instDate)) && (!"".equalsIgnoreCase(instDate))) {
					installDate = new Long(instDate);
			}
			String value = InventoryDataHandler.getValueFromJSONObject(osData, 121);
			// -1 stands for an absent license status and uses the same three placeholder strings
			// as the install date.
			Integer licenseStatus = -1;
			if (!value.equalsIgnoreCase("--") && (!value.equalsIgnoreCase("-")) && (!value.equalsIgnoreCase(""))) {
					licenseStatus = new Integer (value);
			}
			Integer languageId = InvDBUtil.getOSLangIdFromAbbrv (InventoryDataHandler.getValueFromJSONObject(osData, 120));
			Row osSWRelRow = new Row("InvComputerOSRel");
			osSWRelRow.set("SERVICE_PACK", InventoryDataHandler.getValueFromJSONObject(osData, 103));
			osSWRelRow.set("OS_VERSION", InventoryDataHandler.getValueFromJSONObject(osData, 102));
			osSWRelRow.set("REGISTERED_USER", InventoryDataHandler.getValueFromJSONObject(osData, 111));
			osSWRelRow.set("BUILD_NUMBER", InventoryDataHandler.getValueFromJSONObject(osData, 113));
			// The timestamp is taken at build time; populateOSData sets it again when it merges
			// the row.
			osSWRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			osSWRelRow.set("SERVICE_PACK_MAJOR_VERSION", InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 114)));
			osSWRelRow.set("SERVICE_PACK_MINOR_VERSION", InvWMIDataHandler.getLongValue( InventoryDataHandler.getValueFromJSONObject(osData, 115)));
			osSWRelRow.set("VIRTUAL_MEMORY", virtualMemory);
			osSWRelRow.set("VISIBLE_MEMORY", visible);
			osSWRelRow.set("FREE_VIRTUAL_MEMORY", freeVirtualMemory);
			osSWRelRow.set("FREE_VISIBLE_MEMORY", freeVisibleMemory);
			// The MB columns use the already summed virtualMemory, so they reflect virtual plus
			// visible memory.
			osSWRelRow.set("VIRTUAL_MEMORY_MB",InvBulkPopulatorUtil.convertKBtoMB(virtualMemory));
			osSWRelRow.set("FREE_VIRTUAL_MEMORY_MB",InvBulkPopulatorUtil.convertKBtoMB(freeVirtualMemory));
			osSWRelRow.set("VISIBLE_MEMORY_MB",InvBulkPopulatorUtil.convertKBtoMB(visible));
			osSWRelRow.set("FREE_VISIBLE_MEMORY_MB",InvBulkPopulatorUtil.convertKBtoMB(freeVisibleMemory));
			osSWRelRow.set("INSTALLED_DATE", installDate);
			osSWRelRow.set("SYSTEM_DRIVE", InventoryDataHandler.getValueFromJSONObject(osData, 119));
			osSWRelRow.set("LICENSE_STATUS_ID", new Integer(licenseStatus.intValue()));
			osSWRelRow.set("LICENSE_TYPE", InventoryDataHandler.getValueFromJSONObject(osData, 122));
			osSWRelRow.set("LANGUAGE_ID", languageId);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "row returned for createInvComputerOSRelRow is  : "+osSWRelRow);
			return osSWRelRow;
		}
		catch (Exception ex2) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Caught java exception in getInvObjectDO(...).", ex2);
			// Every parse or lookup failure reaches the caller as one SyMException code, 1001.
			throw new SyMException(1001, ex2);
		}
	}
	
	/**
	 * Parses OS data from JSON Object
	 * Sets OS data to Data Object
	 * @param ArrayList <InventoryData>
	 * @throws SyMException,DataAccessException
	 */
   public static void populateOSData(ArrayList<InventoryData> invDataList) throws SyMException, DataAccessException	{
   String sourceMethod = "populateOSData";
   DataObject osDataDO = null;
   // Resource IDs that both passes use: the first pass fills it and the second pass processes only
   // the entries found here.
   ArrayList applicableList = new ArrayList();
   
   try {
		for(InventoryData invData : invDataList) {
			if (invData.isValidData()){
				JSONObject inventoryData = invData.agentData;
				// A diff scan counts only if its OS object holds key "2"; a diff scan without key
				// "1" falls through both branches and is left out, while every valid full scan is
				// included.
				if(inventoryData.has(Integer.toString(1)) && invData.isDiffScan)
				{
					JSONObject osData = inventoryData.optJSONObject(Integer.toString(1));
					if (osData != null && osData.has("2")) {
						applicableList.add(invData.resourceID);
					}
				}
				else if (!invData.isDiffScan)
				{
					applicableList.add(invData.resourceID);
				}
		    }
		}
   		// One query covers all selected resources; if the first pass throws, osDataDO stays null
   		// and the second pass builds rows but updates nothing.
   		osDataDO = getOSInfoDO(applicableList);
   }
   catch(Exception e)   {
  	  SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while parsing OS related data and getting DO :", e);
   }

	// Each resource has its own try block, so a failure marks only that InventoryData and the loop
	// goes on.
	for(InventoryData invData : invDataList) {
		try {
			if (applicableList.contains(invData.resourceID)){
				JSONObject inventoryData = invData.agentData;
			    JSONObject osData = null;
				JSONArray osDataArray = null;
				if(!invData.isDiffScan)
				{
					osDataArray = inventoryData.optJSONArray(Integer.toString(1));
				}
				else //For Diff Scan
				{
					osData = inventoryData.optJSONObject(Integer.toString(1));
				}
				// Only diff-scan objects are unwrapped; for full scans osData is still null here
				// and the first array element is used next.
				if (osData != null && invData.isDiffScan)
				{
					osData = InventoryDataHandler.getJSONObject(osData);
				}
				if ((osData == null) && (osDataArray != null))
				{
					osData = osDataArray.getJSONObject(0);
				}
				
				// The software name read here is the key used to find the stored InvSW row for
				// this OS.
				String swName = InventoryDataHandler.getValueFromJSONObject( osData , 101);
				Row osRowNew= createInvComputerOSRelRow(invData); 
				DataObject updateDO = new WritableDataObject();
				
				if (osDataDO != null && !osDataDO.isEmpty()){
					// The name lookup searches InvSW rows fetched for all resources; the match to
					// this computer comes from the SOFTWARE_ID plus COMPUTER_ID criteria that
					// follow.
					Object swID = osDataDO.getValue("InvSW","SOFTWARE_ID",new Criteria(new Column("InvSW","SOFTWARE_NAME"),swName,0));
					if (swID != null) {
						Criteria sidCriteria = new Criteria(new Column("InvComputerOSRel","SOFTWARE_ID"),swID,0);
						Criteria ridCriteria = new Criteria(new Column("InvComputerOSRel","COMPUTER_ID"),invData.resourceID,0);
						Criteria criteria = sidCriteria.and(ridCriteria);
						Row osRelRow =  osDataDO.getRow("InvComputerOSRel",criteria);
						// With no stored relation row for this computer and software, nothing is
						// attached to invData and no error is set.
						if (osRelRow != null) {
							// The identifying columns are copied from the stored row so the new
							// values replace that row instead of describing a different one.
							osRowNew.set("COMPUTER_ID", invData.resourceID); 
							osRowNew.set("COMPONENT_ID", osRelRow.get("COMPONENT_ID"));
							osRowNew.set("SOFTWARE_ID", osRelRow.get("SOFTWARE_ID"));
							osRowNew.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
							ArrayList list = new ArrayList();
							list.add("InvComputerOSRel");
							// A DataObject holding only this InvComputerOSRel row is taken out of
							// the batch result, so the update handed back covers one resource.
							updateDO = osDataDO.getDataObject(list,osRelRow);
							updateDO.updateRow(osRowNew);
							invData.setUpdatationDataToDO(updateDO);
						}
					}
					else if(invData.isDiffScan && swID == null)
					{
						// A diff scan whose OS name matches no stored software is deliberately
						// routed to the catch block and marked as failed; a full scan in the same
						// case is silently skipped.
						throw new Exception();
					}				
				}				
		    }
		}
		catch(Exception e)   {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while populating system users data for " + invData.computerName, e);
			// Error code 2000 and the message are how callers learn that this resource's OS data
			// was not applied.
			invData.errorCode = 2000L;
			invData.failureMsg = "Problem in populating os data";
		}
	}
   }
   
   /**
	 * Builds the Operating system row from the given OS JSON object
	 * @param osData
	 * @return Row
	 * @throws SyMException
	 */
	public static Row createInvComputerOSRelRow(JSONObject osData) throws SyMException {
		String sourceMethod = "createInvComputerOSRelRow";
		try {
			// Unlike the InventoryData overload, this one takes the OS object as given, without
			// unwrapping, and does not set system drive, license or language columns.
			if(osData == null)
			{
				return null;
			}
			Row osSWRelRow = new Row("InvComputerOSRel");
			osSWRelRow.set("SERVICE_PACK", InventoryDataHandler.getValueFromJSONObject( osData ,103));
			osSWRelRow.set("OS_VERSION", InventoryDataHandler.getValueFromJSONObject( osData ,102));
			osSWRelRow.set("REGISTERED_USER", InventoryDataHandler.getValueFromJSONObject( osData ,111));
			osSWRelRow.set("BUILD_NUMBER", InventoryDataHandler.getValueFromJSONObject( osData ,113));
			osSWRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			
			String value = InventoryDataHandler.getValueFromJSONObject( osData,114);
			osSWRelRow.set("SERVICE_PACK_MAJOR_VERSION", InvWMIDataHandler.getLongValue(value));

			value = InventoryDataHandler.getValueFromJSONObject( osData,115);
			osSWRelRow.set("SERVICE_PACK_MINOR_VERSION", InvWMIDataHandler.getLongValue(value));

			// Raw memory values are stored first; setVirtualMemory and setMemoryInString then
			// rewrite and extend them from the row itself.
			value = InventoryDataHandler.getValueFromJSONObject( osData,105);
			osSWRelRow.set("VIRTUAL_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = InventoryDataHandler.getValueFromJSONObject( osData,106);
			osSWRelRow.set("FREE_VIRTUAL_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = InventoryDataHandler.getValueFromJSONObject( osData,107);
			osSWRelRow.set("VISIBLE_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = InventoryDataHandler.getValueFromJSONObject( osData,108);
			osSWRelRow.set("FREE_VISIBLE_MEMORY", InvWMIDataHandler.getLongValue(value));
			
			String instDate = InventoryDataHandler.getValueFromJSONObject(osData, 118);
			Long installDate = new Long(0);
			if ((!"--".equalsIgnoreCase(instDate)) && (!"-".equalsIgnoreCase(instDate)) && (!"".equalsIgnoreCase(instDate))) {
					installDate = new Long(instDate);
			}
			osSWRelRow.set("INSTALLED_DATE", installDate);
			// Must run before setMemoryInString so VIRTUAL_MEMORY_MB is derived from the summed
			// value.
			setVirtualMemory(osSWRelRow);
			setMemoryInString(osSWRelRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "row returned for createInvComputerOSRelRow is  : "+osSWRelRow);
			return osSWRelRow;
		}
		catch (Exception ex2) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Caught java exception in getInvObjectDO(...).", ex2);
			throw new SyMException(1001, ex2);
		}
	}
	
	private static Row setVirtualMemory(Row row) throws Exception {
		String sourceMethod = "setVirtualMemory";
		try {
			Long val1 = (Long) row.get("VIRTUAL_MEMORY");
			Long val2 = (Long) row.get("VISIBLE_MEMORY");
			// If either value is null the unboxing throws, the warning is logged and
			// VIRTUAL_MEMORY keeps the value read from the data.
			long val = val1.longValue() + val2.longValue();
			row.set("VIRTUAL_MEMORY", new Long(val));
		}catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured : " + ex);
		}
		return row;
	}
	
	private static Row setMemoryInString(Row row) throws Exception {
		String sourceMethod = "setMemoryInString";
		try {
			Long lval1 = (Long) row.get("VIRTUAL_MEMORY");
			Long lval2 = (Long) row.get("FREE_VIRTUAL_MEMORY");
			Long lval3 = (Long) row.get("VISIBLE_MEMORY");
			Long lval4 = (Long) row.get("FREE_VISIBLE_MEMORY");
			// Integer division truncates: 3072 KB gives 3 MB, 1500 KB gives 1 MB.
			int value1 = lval1.intValue();
			value1 = value1/1024;
			int value2 = lval2.intValue();
			value2 = value2/1024;
			int value3 = lval3.intValue();
			value3 = value3/1024;
			int value4 = lval4.intValue();
			value4 = value4/1024;
			row.set("VIRTUAL_MEMORY_MB", new Integer(value1));
			row.set("FREE_VIRTUAL_MEMORY_MB", new Integer(value2));
			row.set("VISIBLE_MEMORY_MB", new Integer(value3));
			row.set("FREE_VISIBLE_MEMORY_MB", new Integer(value4));
		} 
		catch (Exception ex) {
			// On failure, for example a null memory value, the row is returned with none of the MB
			// columns that had not yet been set.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex);
		}
		return row;
	}
}
