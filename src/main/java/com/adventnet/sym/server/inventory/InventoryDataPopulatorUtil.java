/*
 * Converts one inventory scan, a JSONObject keyed by numeric strings, into database rows for the
 * computer whose resource ID, name and scan mode are held by the InventoryDataPopulator. Most
 * populate methods either hand a section to a per-category populator from the
 * InventoryBasePopulator or build rows here, staging them in the shared add and update DataObjects
 * instead of writing at once. populateAuditData resets those shared objects, fills them and writes
 * them in one user transaction, while a few methods such as updateAdditionalComputerData,
 * updateDriveFreeSpace and updateComputerAudit write directly. setInventoryBasePopulator must run
 * before any instance method that reaches the populator. Static helpers format fixed-width lines
 * for the processing and scan access logs.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDataPopulatorUtil 
{
	/**
	 * Shared instance handed out by getInstance; it is created on the first call and then reused.
	 */
	private static InventoryDataPopulatorUtil dataPopulatorUtil=null;
	/**
	 * Source-class label passed to every SyMLogger call in this class.
	 */
	private static String sourceClass="InventoryDataPopulatorUtil";
	
	/**
	 * Each lock is built with new Integer rather than autoboxing, so the five are distinct objects
	 * even though all hold 1; cached Integer instances would be one shared monitor.
	 */
	private static final Integer COMP_ADD_LOCK= new Integer(1);
	private static final Integer COMP_UPDATE_LOCK= new Integer(1);
	private static final Integer STATUS_ADD_LOCK= new Integer(1);
	private static final Integer STATUS_UPDATE_LOCK= new Integer(1);
	public static final Integer POPULATION_SUMMARY_LOCK= new Integer(1);
	/**
	 * Header row and underline row whose labels follow the field order written by scanDataEntries;
	 * dataPopulationFileHandling writes such a pair through a logger when a log file is missing or
	 * short.
	 */
	public static final String SCAN_LOGGER_LINE1 = "COMPUTER_NAME             DOMAIN               SCAN_TYPE     FULL_SCAN_COUNT  EMPTY_SCAN_COUNT PREVIOUS_TIME                            CURRENT_TIME                     IS_LAST_SCAN_FAILED         IS_FULL_SCAN_INITIATED";
	public static final String SCAN_LOGGER_LINE2 = "-------------             ------               ---------     ---------------  ---------------- -------------                            ------------                     -------------------         ----------------------";

	/**
	 * Holds the operating-system rows while populateOSData, updateOSData and addOSData work on
	 * them; used only when InventoryBasePopulator.staticFlag is true, otherwise the copy inside
	 * inventoryDataPopulatorUtilDynamicData is used.
	 */
	private static DataObject operatingSystemDO=null;	
	/**
	 * Supplies every per-category populator and the InventoryDataPopulator that carries resource
	 * ID, computer name, diff flag and the add and update DataObjects; null until
	 * setInventoryBasePopulator runs.
	 */
	private InventoryBasePopulator inventoryBasePopulator = null;
	private InventoryDataPopulatorUtilDynamicData inventoryDataPopulatorUtilDynamicData = null;	
	
	/**
	 * Set-once: a later call with another populator is ignored, so this instance stays bound to
	 * the first one. The dynamic-data holder is created in the same step, so getOperatingSystemDO
	 * in non-static mode depends on this call having run.
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator populator){
		if(inventoryBasePopulator == null){
			inventoryBasePopulator = populator;
			inventoryDataPopulatorUtilDynamicData = new InventoryDataPopulatorUtilDynamicData();
		}
	}
	
	/**
	 * Both loggers are looked up by name, so their output goes wherever the logging configuration
	 * routes InventoryLog and AgentStatusUpdateLogger.
	 */
	private static Logger logger=Logger.getLogger("InventoryLog");
	private static Logger agentStatusUpdateLogger=Logger.getLogger("AgentStatusUpdateLogger");

	/**
	 * This method is defined for initializing the constructor of this class and return the object	
	 * @return InventoryDataPopulatorUtil
	 */
	public static InventoryDataPopulatorUtil getInstance()
	{
		// The null check and assignment have no locking around them.
		if(dataPopulatorUtil==null)
		{
			dataPopulatorUtil = new InventoryDataPopulatorUtil();
		}
		return dataPopulatorUtil;
	}
	/**
	 * This method creates or updates the row for the "InvComputer" table,
	 * with the necessary information
	 * @param inventoryData - Information regarding the computer, obtained from the scan
	 * @param osType - OS platform of the computer
	 * @return boolean - true if the InvComputer row is added for the first time
	 */
	
	public boolean populateComputerData(JSONObject inventoryData,Object osType) throws SyMException {
		String sourceMethod="populateComputerData";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
                boolean isFirstScan=false;
		try {									        
			// Work happens only when at least one of keys "20", "4", "24", "2" or "1" is present;
			// otherwise the method returns false without touching the database. Because keys other
			// than "20" also qualify, a stored row can still be refreshed when computerData ends
			// up null.
			if(inventoryData.has(Integer.toString(20))
					||inventoryData.has(Integer.toString(4))
					||inventoryData.has(Integer.toString(24))
					|| inventoryData.has(Integer.toString(2))
					||inventoryData.has(Integer.toString(1))){
				JSONObject computerData = null;
				// A diff scan carries key "20" as one object, normalised by
				// InventoryDataHandler.getJSONObject; a full scan carries an array and only
				// element 0 is used. An empty array makes getJSONObject(0) throw, which the catch
				// below wraps in SyMException 1001.
				if(inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()){
					computerData = inventoryData.optJSONObject(Integer.toString(20));
					computerData = InventoryDataHandler.getJSONObject(computerData);
				}else{
					JSONArray jsonArray = inventoryData.optJSONArray(Integer.toString(20));
					if(jsonArray!=null){
						computerData = jsonArray.getJSONObject(0);
					}
				}
					
				// Loads the stored InvComputer row for the current resource ID so the method can
				// choose between updating and inserting.
				Criteria criteria=new Criteria(Column.getColumn("InvComputer", 
						"COMPUTER_ID"),inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),
						0);
				SelectQuery query=new SelectQueryImpl(Table.getTable("InvComputer"));
				query.addSelectColumn(Column.getColumn(null,"*"));
				query.setCriteria(criteria);
				DataObject dobj=DataAccess.get(query);
				SyMLogger.debug(logger,sourceClass, sourceMethod,inventoryBasePopulator.getInventoryDataPopulator().getComputerName()+" --> DataObject for RESOURCE_ID {0} in DB : {1}",new Object[]{inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),dobj});
				Row row=null;
				if(dobj!=null && !dobj.isEmpty())
				{

					row=dobj.getRow("InvComputer");  			
				}
				// createComputerRow receives the scan values, the column rows of table 20 and the
				// stored row or null, and its result replaces row.
				if(computerData != null) {
					Iterator iter = InvDBUtil.getInvTableColumnRows(20);
					row = inventoryBasePopulator.getInventoryDataHandler().createComputerRow(computerData,
							20,iter, row, 0);
				}
				// row is null here when no stored row exists and createComputerRow was not called
				// or returned null; then nothing is staged and false is returned.
				if(row!=null)
				{
					// The diff or full setter chosen here must match how computerData was read
					// above.
					if(inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()){
						row = inventoryBasePopulator.getInventoryComputerDataHandler().setDiffComputerRow(
								computerData,row, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),osType);
					}else{
						row = inventoryBasePopulator.getInventoryComputerDataHandler().setFullComputerRow(
								computerData,row, inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),osType);
					}

					// Stamped on every staged InvComputer row, whether it is inserted or updated.
					row.set("DB_UPDATED_TIME",System.currentTimeMillis());
					SyMLogger.debug(logger,sourceClass,sourceMethod,inventoryBasePopulator.getInventoryDataPopulator().getComputerName()+" --> InvComputer Row : {0}",new Object[]{row});
					// A stored row means update and a false result; no stored row means insert
					// into the add DataObject and a true result.
					if(dobj != null && !dobj.isEmpty()) {
						// History update is not needed when the stored data has no row with this service tag
						String serviceTag = (String)row.get("SERVICETAG");
						// A null service tag, "Not Specified" or "--" skips the lookup, so
						// updateHistoryNeeded is not called in those cases.
						if(serviceTag != null && !serviceTag.equalsIgnoreCase("Not Specified") && !serviceTag.equalsIgnoreCase("--")) {
							Criteria serviceTagCri = new Criteria(Column.getColumn("InvComputer", "SERVICETAG"),serviceTag,0,false);
							Row compRow = dobj.getRow("InvComputer",serviceTagCri);
							if(compRow == null) {
								inventoryBasePopulator.getInventoryDataPopulator().updateHistoryNeeded(Boolean.FALSE);
							}
						}

						// The change is merged into the shared update DataObject and reaches the
						// database only when that object is written later.
						dobj.updateRow(row);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
					}
					else {
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
						SyMLogger.debug(logger,sourceClass,sourceMethod,"DO to be populated (added) with InvComputer row : {0}", new Object[]{dobj});
                                                isFirstScan=true;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including JSON parsing and DataAccess errors, is logged twice and
			// rethrown as SyMException 1001, so the caller sees one exception type.
			SyMLogger.warning(logger, sourceClass, sourceMethod,"Exception while populating Computer data for : "+inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Computer data for : "
                                    +inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), ex);
			throw new SyMException(1001,ex);
		}
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is ended!!");
        return isFirstScan;
	}
    
	 /**
		 * Appends the given number of spaces to the string
		 * @param strVal
		 * @param gaplen
		 * @return the padded string
		 */
		public static String fillgaps(String strVal,int gaplen){
			
			// Appends gaplen spaces one at a time; zero or a negative gaplen leaves strVal
			// unchanged. Example: fillgaps("ab", 3) gives "ab   ".
			for(int i=0;i<gaplen;i++){
				strVal=strVal+" ";
			}
			return strVal;
		}
		
		
		/**
		 *    
		 * @param computerName    		(10)	
		 * @param scanType				(10)
		 * @param startTime				(30)
		 * @param endTime				(30)
		 * @param timeTaken				
		 */
	
		
		public static void dataPopulationEntries(String computerName,String scanType,String startTime,String endTime,String timeTaken)
		{
			
			// Each field is followed by "|||" and padded by width minus its length plus gaplen.
			// Example: computer name "PC1" gives "PC1|||" plus 10-3+7=14 spaces, 20 characters in
			// all. A value longer than width plus gaplen gets no padding and pushes the later
			// columns right.
			int len2=30;
			int len1=10;
			int gaplen=7;
			String s=computerName+"|||";
			s=fillgaps(s, len1-computerName.length()+gaplen);
			
			s=s+scanType+"|||";
			s=fillgaps(s, len1-scanType.length()+gaplen);
			
			
			// Times use width 30, so a field of 30 characters or fewer takes 30+7+3=40 characters;
			// timeTaken ends the line after its separator with no padding.
			s=s+startTime+"|||";
			s=fillgaps(s, len2-startTime.length()+gaplen);
			
			s=s+endTime+"|||";
			s=fillgaps(s, len2-endTime.length()+gaplen);
			
			s=s+timeTaken+"|||";
			// Written through the InvProcessingLog logger, so the target file depends on logging
			// configuration.
			Logger processinglog = Logger.getLogger("InvProcessingLog");
			processinglog.log(Level.INFO,s); 
			
			
		}

		public static void scanDataEntries(String computerName,String domain,String scanType,String fullcount,String emptyCount,String previousTime,String currentTime,String lastScan,String fullScan){
			// Column widths: name and domain take 15+7+3=25 characters, scan type and the two
			// counts take 5+7+3=15, and the previous time takes 30+7+3=40. Example: domain "CORP"
			// becomes "CORP|||" plus 18 spaces.
			int timeLen=30;
			int compLen=15;
			int domainLen=15;
			int countLen=5;
			int gaplen=7;
			String s=computerName+"|||";
			s=fillgaps(s, compLen-computerName.length()+gaplen);
			
			s=s+domain+"|||";
			s=fillgaps(s, domainLen-domain.length()+gaplen);
			
			s=s+scanType+"|||";
			s=fillgaps(s, countLen-scanType.length()+gaplen);
			
			s=s+fullcount+"|||";
			s=fillgaps(s, countLen-fullcount.length()+gaplen);
			
			s=s+emptyCount+"|||";
			s=fillgaps(s, countLen-emptyCount.length()+gaplen);
			
			s=s+previousTime+"|||";
			s=fillgaps(s, timeLen-previousTime.length()+gaplen);
			
			s=s+currentTime+"|||";
			// The current time and last-scan fields are padded without gaplen, so each takes
			// 30+3=33 characters when it fits.
			s=fillgaps(s, timeLen-currentTime.length());
			
			s=s+lastScan+"|||";
			s=fillgaps(s, timeLen-lastScan.length());
			
			// The last field gets neither separator nor padding.
			s=s+fullScan;
			Logger processinglog = Logger.getLogger("InvScanAccessLogger");
			processinglog.log(Level.INFO,s);
		}

		/**
		 * Writes the two header lines to the logger when the log file is missing or has fewer than three lines
		 * @param fileName
		 * @param line1
		 * @param line2
		 * @param logger
		 */
		public static void dataPopulationFileHandling(String fileName,String line1,String line2,Logger logger)
		{
                    String sourceMethod = "dataPopulationFileHandling";
                    try{
			boolean bRet = false;
			// The path is server.home plus "\logs\" plus fileName, joined with backslashes.
			String str = System.getProperty("server.home")+"\\logs\\"+fileName;			
			File file = new File(str);
			if(file.exists())
			{
				FileReader fr=new FileReader(file);
				LineNumberReader ln=new LineNumberReader(fr);
				
				int count=0;
				// bRet becomes true only when a third line is read. For example, with two lines
				// count goes 0 to 1 to 2 and the loop ends before the check fires, so the headers
				// are written again.
				while(ln.readLine()!=null)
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
			else{
				SyMLogger.info(logger, sourceClass, sourceMethod, "File does not exists!");
				bRet = false;
			}
				
				// Headers go through the logger that was passed in, not into the file directly, so
				// they land in the file only if that logger writes there.
				if(!bRet){			
					logger.log(Level.INFO,line1);
					logger.log(Level.INFO,line2);
				}
                }catch(Exception ex){
                    SyMLogger.error(logger, sourceClass, sourceMethod,"Exception in dataPopulationFileHandling" ,ex);
                }
	}
	
	/**
	 * This method populates the operating system data. For diff data the existing OS entry of the
	 * computer is updated, otherwise the OS details are added as software data.
	 */
	public void populateOSData(JSONObject inventoryData,Object osType) throws SyMException
	{
		String sourceMethod = "populateOSData";
		SyMLogger.debug(logger,sourceClass,sourceMethod,"Function is called!!");
		try{
			// Only diff scans containing key "1" are handled; for a full scan this method does
			// nothing.
			if(inventoryData.has(Integer.toString(1)) && inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()){	
				JSONObject osData = inventoryData.optJSONObject(Integer.toString(1));

				// diff type os data
				if(osData != null && osData.has("2")){	
					osData = InventoryDataHandler.getJSONObject(osData);
					int swName = 101;
					String sNameVal = InventoryDataHandler.getValueFromJSONObject(osData,swName);
					SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("InvSW"));
					Join columnJoin =new Join("InvSW","InvComputerOSRel",new String[]{"SOFTWARE_ID"},
							new String[]{"SOFTWARE_ID"},2); 
					selectQuery.addJoin(columnJoin);					

					Criteria criteria = new Criteria(Column.getColumn("InvComputerOSRel","COMPUTER_ID"),inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),0);
					criteria=criteria.and(new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),sNameVal,0,false));				
					selectQuery.setCriteria(criteria);
					selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","COMPONENT_ID"));
					selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","SOFTWARE_ID"));
					selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel","COMPUTER_ID"));				
					selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));

					DataObject dobj = DataAccess.get(selectQuery);

					// dobj is used without a null check, so this relies on DataAccess.get
					// returning an object here.
					if(!dobj.isEmpty()){
						Row row = dobj.getFirstRow("InvComputerOSRel");
						if(row!=null){
							inventoryBasePopulator.getInvSoftwareDataPopulator().updateOSData(row.get("SOFTWARE_ID"), row.get("COMPONENT_ID"));
						}
					}						

				}
				// full type os data
				else if(osData != null){
					osData = InventoryDataHandler.getJSONObject(osData);
					JSONObject software = inventoryData.optJSONObject(Integer.toString(18));
					// Defaults to "64-bit" unless key "18" holds entry "0" with OS_EXT; OS_EXT may
					// be an object or an array, and for an array its first element is used.
					String architecture = "64-bit";
					if(software != null && software.has("0")){
						JSONObject softwareData = software.optJSONObject("0");
						if(softwareData != null && softwareData.has("OS_EXT")){
							Object swOSData = softwareData.get("OS_EXT");
							softwareData = swOSData instanceof JSONObject ? (JSONObject)swOSData : (JSONObject)((JSONArray)swOSData).get(0);
							architecture = InventoryDataHandler.getSWArchitecture(softwareData);						
						}
					}
					// The stored OS data for this computer is loaded into a fresh
					// WritableDataObject, so each call starts from the database state rather than
					// rows left by an earlier call.
					DataObject softwareObject = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 1, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),false);
					updateOperatingSystemDO(new WritableDataObject());
					getOperatingSystemDO().merge(softwareObject);
					// The record uses the keys that updateOSData and addOSData read: name, version
					// and edition come from OS fields 101, 102 and 104, 1804 and 1817 both take
					// field 118, the CD key 1807 comes from 110, the product ID 1810 comes from
					// 109, architecture goes in 1815, family is fixed at "2", and the rest are
					// "--".
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(String.valueOf(1801), InventoryDataHandler.getValueFromJSONObject(osData,101));
					jsonObject.put(String.valueOf(1802), InventoryDataHandler.getValueFromJSONObject(osData,102));
					jsonObject.put(String.valueOf(1803), InventoryDataHandler.getValueFromJSONObject(osData,104));
					jsonObject.put(String.valueOf(1804), InventoryDataHandler.getValueFromJSONObject(osData,118));
					jsonObject.put(String.valueOf(1805), "--");
					jsonObject.put(String.valueOf(1806), "--");
					jsonObject.put(String.valueOf(1807), InventoryDataHandler.getValueFromJSONObject(osData,110));
					jsonObject.put("8", "--");
					jsonObject.put("9", "--");
					jsonObject.put(String.valueOf(1810), InventoryDataHandler.getValueFromJSONObject(osData,109));
					jsonObject.put(String.valueOf(1811), "--");
					jsonObject.put(String.valueOf(1812), "--");
					jsonObject.put(String.valueOf(1813), "--");
					jsonObject.put(String.valueOf(1814), "--");
					jsonObject.put(String.valueOf(1815), architecture);
					jsonObject.put(String.valueOf(1816), "2");
					jsonObject.put(String.valueOf(1817), InventoryDataHandler.getValueFromJSONObject(osData,118));
					// Column list of table 18 and index 1 are passed on to createInstalledRow in
					// addOSData.
					updateOSData(jsonObject, InvDBUtil.getInvTableColumnList(18), 1);
				}
			}
		}catch(Exception ex){
			SyMLogger.warning(logger, sourceClass, sourceMethod,"Exception while populating OS data for : "+inventoryBasePopulator.getInventoryDataPopulator().getComputerName());	
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating OS data for : "+inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), ex);
			throw new SyMException(1001,ex);
		}
	}	
	
	/**
	 * This method finds or creates the InvSW and InvSWExtn rows for the operating system
	 * and then adds the OS data for the computer.
	 */
	private void updateOSData(JSONObject softwareData, ArrayList columnsList, int index) throws SyMException{
		String sourceMethod="updateSoftwareData";
		try
		{
			if(softwareData != null){			
				// These values identify the OS software. Name, version, uninstall string, edition
				// and family look up InvSW, and architecture picks the InvSWExtn variant.
				String swName = InventoryDataHandler.getSoftwareName(softwareData);
				String swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData,1802);
				String swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData,1805);
				String editionType = InventoryDataHandler.getValueFromJSONObject(softwareData,1813);
				String architecture = InventoryDataHandler.getValueFromJSONObject(softwareData,1815);
				String swFamily = InventoryDataHandler.getValueFromJSONObject(softwareData,1816);
				// The search runs against the OS DataObject loaded in populateOSData, so the OS
				// must be loaded before this call.
				Row softwareRow = inventoryBasePopulator.getInvSoftwareDataPopulator().getInvSWRow(getOperatingSystemDO(),swName,swVersion,swUninstallStr,editionType,swFamily);
				Row swExtnRow = null;
				if(softwareRow != null) {
					Long swID = (Long)softwareRow.get("SOFTWARE_ID");					 
					swExtnRow = InvSoftwareDataPopulator.getSWExtnRow(getOperatingSystemDO(), swID, architecture);
					// An existing InvSW row gets a new InvSWExtn row only when none exists yet for
					// this architecture; otherwise the found one is reused.
					if( swExtnRow == null  )
					{
						swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
						getOperatingSystemDO().addRow(swExtnRow);
					}
				}else if(softwareRow == null)
				{
					// With no matching InvSW row, a new one is built with the manufacturer
					// resolved from table 18 data and family "2", and a new extension row is added
					// to the OS DataObject.
					softwareRow = new Row("InvSW");
					Object manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(softwareData,18);
					softwareRow.set("MANUFACTURER_ID",manufacturerID);
					softwareRow = inventoryBasePopulator.getInventoryDataHandler().getInvSWRow(softwareRow, swName, swVersion, swUninstallStr, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),editionType,"2");
					swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, architecture);
					getOperatingSystemDO().addRow(swExtnRow);
				}
				// Both rows are non-null at this point, which addOSData needs because it reads
				// their IDs without checks.
				addOSData(softwareRow, swExtnRow, softwareData, columnsList, index);
			}
		} catch(SyMException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while updating software data : ", e);
			throw new SyMException(1001,e);
		} catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ", e);
			throw new SyMException(1001,e);
		}		
	}
	
	/**
	 * This method adds the entries to InvSWInstalled and InvComputerOSRel table. 
	 * @param softwareRow - InvSW Row
	 * @param swExtnRow - InvSWExtn row
	 */
	public void addOSData(Row softwareRow, Row swExtnRow, JSONObject softwareData, ArrayList columnsList, int index) throws SyMException
	{
		String sourceMethod = "addOSData";
		SyMLogger.debug(logger,sourceClass,sourceMethod,"Function is called!!");
		try{
			Row componentRow = null;
			Row swInstalledRow = null;
			Row computerOSRelRow = null;
			// The installed row is linked to the software and extension rows and stamped with the
			// current time before the method decides whether to update or insert.
			Row newSWInstalledRow = inventoryBasePopulator.getInvSoftwareDataPopulator().createInstalledRow(softwareData, columnsList, index);
			newSWInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			newSWInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
			newSWInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
			// When the computer already has an OS relation, its InvSWInstalled row, found by the
			// relation's COMPONENT_ID, is overwritten with the new values instead of creating a
			// second component.
			if(getOperatingSystemDO() != null && null != getOperatingSystemDO().getRow("InvComputerOSRel"))
			{
				computerOSRelRow =  getOperatingSystemDO().getRow("InvComputerOSRel");
				swInstalledRow = getOperatingSystemDO().getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), computerOSRelRow.get("COMPONENT_ID"),0) );
				// setAll copies every value of the new row, including its unset COMPONENT_ID, so
				// the next line restores the stored component ID.
				swInstalledRow.setAll(newSWInstalledRow.getValues());
				swInstalledRow.set("COMPONENT_ID", computerOSRelRow.get("COMPONENT_ID"));
				getOperatingSystemDO().updateRow(swInstalledRow);
			}else{
				// First OS for the computer: a new component of type 3 is created and its ID is
				// given to the installed row.
				componentRow = inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(3);
				newSWInstalledRow.set("COMPONENT_ID",componentRow.get("COMPONENT_ID"));
				String cdKey = InventoryDataHandler.getValueFromJSONObject(softwareData,1807);
				String productId = InventoryDataHandler.getValueFromJSONObject(softwareData,1810);
				// A CD-key row is added when either the CD key or the product ID is something
				// other than "--", "-" or "". For example, CD key "--" with a real product ID
				// still adds a row holding both values.
				if( !(cdKey.compareTo("--")==0 || cdKey.compareTo("-")==0 || cdKey.compareTo("")==0) ||
						!(productId.compareTo("--")==0 || productId.compareTo("-")==0 ||productId.compareTo("")==0))
				{
					Row msRow = new Row("InvSWInstalledCDKey");
					msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
					msRow.set("CD_KEY", cdKey);
					msRow.set("PRODUCT_ID", productId);
					getOperatingSystemDO().addRow(msRow);
				}
				getOperatingSystemDO().addRow(componentRow);
				getOperatingSystemDO().addRow(newSWInstalledRow);
			}
			// The relation row takes its COMPONENT_ID from the new installed row, which is set
			// only in the insert branch, or else from the stored installed row. This keeps one
			// relation per computer and component.
			Row objectRow = inventoryBasePopulator.getInventoryDataHandler().createInvComputerOSRelRow();
			SyMLogger.debug(logger,sourceClass,sourceMethod,"objectRow row from createInvComputerOSRelRow: " +objectRow);
			if(objectRow != null){
				objectRow.set("COMPUTER_ID",inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
				objectRow.set("COMPONENT_ID",(newSWInstalledRow.get("COMPONENT_ID")== null?swInstalledRow.get("COMPONENT_ID"):newSWInstalledRow.get("COMPONENT_ID") ));
				objectRow.set("SOFTWARE_ID",softwareRow.get("SOFTWARE_ID"));
				objectRow = InvSoftwareDataPopulator.setVirtualMemory(objectRow);
				objectRow = InvSoftwareDataPopulator.setMemoryInString(objectRow);
				// An existing relation is overwritten in place; otherwise the new relation row is
				// added.
				if(computerOSRelRow != null){
					computerOSRelRow.setAll(objectRow.getValues());
					getOperatingSystemDO().updateRow(computerOSRelRow);
				}
				else{
					getOperatingSystemDO().addRow(objectRow);
				}
			}
			// New and changed OS rows all reach the database through the shared update DataObject,
			// not the add one.
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getOperatingSystemDO());
		}catch(Exception ex){
			// Failures are wrapped as SyMException 1001 without logging here.
			throw new SyMException(1001,ex);
		}
	}
	
	/**
	 * Populates system users connected to the computer
	 * @param inventoryData - Information obtained from the scan
	 * @param isDiffData - Whether the data is diff data
	 * @param isUserData - Whether the data is user data
	 * @throws SyMException 
	 */
	public void populateSysUsersData(JSONObject inventoryData, boolean isDiffData, boolean isUserData) throws SyMException{
		String sourceMethod = "populateSysUsersData";
		try{
			// Delegates when any of "29", "USER" or "32-extn" is present. The populator takes
			// isUserData before isDiffData, the reverse of this method's parameter order.
			if(inventoryData.has(Integer.toString(29)) || inventoryData.has("USER") ||
					inventoryData.has("32-extn")){
				inventoryBasePopulator.getInvSystemUsersDataPopulator().populateSysUserData(inventoryData, isUserData,isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "System Users data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating user data.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	public JSONArray populateHardwareData(JSONObject inventoryData,boolean isDiffData,boolean isUserData,Long resourceID) throws SyMException{
		String sourceMethod = "populateSysUsersData";
		JSONArray listHistory=new JSONArray();
		try{
			// No key check happens here, so the hardware populator decides what to do when its
			// data is missing. Its history list is returned, or an empty JSONArray if it returns
			// nothing else.
			listHistory= inventoryBasePopulator.getInventoryHardwareDataPopulator().populateHardwareData(inventoryData, isUserData,isDiffData,resourceID);
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating hardware data.", ex);
			throw new SyMException(1001,ex);
		}
		return listHistory;
	}

	public JSONArray populateSoftwareData(JSONObject inventoryData,boolean isDiffData,boolean isUserData,Long resourceID) throws SyMException{
		String sourceMethod = "populateSysUsersData";
		JSONArray listHistory=new JSONArray();
		try{
			// Delegates only when key "18" exists, passing isUserData before isDiffData. When the
			// key is missing, the returned JSONArray is empty.
			if(inventoryData.has(Integer.toString(18))){
				listHistory = inventoryBasePopulator.getInvSoftwareDataPopulator().populateSoftwareData(inventoryData, isUserData,isDiffData,resourceID);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Software data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating software data.", ex);
			throw new SyMException(1001,ex);
		}
		return listHistory;
	}
	
	public List populateDeviceDriverData(JSONObject inventoryData,boolean isDiffData) throws SyMException{
		String sourceMethod = "populateDeviceDriverData";
		List listHistory=new ArrayList();
		try{
			// Delegates only when key "42" exists; when it is missing, an empty ArrayList is
			// returned.
			if(inventoryData.has(Integer.toString(42))){
				listHistory = inventoryBasePopulator.getInventoryDriverDataPopulator().populateDeviceDriverData(inventoryData, isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Device Driver data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating device driver data.", ex);
			throw new SyMException(1001,ex);
		}
		return listHistory;
	}
	
	/**
	 * This method is used internally for populating service details in DB.
	 */
	
	public void populateServicesData(JSONObject inventoryData,boolean isDiffData) throws SyMException{
		String sourceMethod = "populateServicesData";
		try{
			// Delegates only when key "31" exists; a missing key is logged at debug level and is
			// not an error.
			if(inventoryData.has(Integer.toString(31))){
				inventoryBasePopulator.getInvServicesDataPopulator().populateServicesData(inventoryData,isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Services data absent in agent data");
			}
				
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating services data.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	/**
	 * This method is used internally for populating groups details in DB.
	 * @param inventoryData - Information obtained from the scan
	 * @param isDiffData - Whether the data is diff data
	 * @throws SyMException 
	 */
	public void populateGroupsData(JSONObject inventoryData,boolean isDiffData) throws SyMException
	{
		String sourceMethod = "populateGroupsData";
		try{
			// Delegates only when key "32" exists.
			if(inventoryData.has(Integer.toString(32))){
				inventoryBasePopulator.getInvGroupsDataPopulator().populateGroupsData(inventoryData,isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Groups data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating groups data.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	
	/**
	 * This method is used internally for populating shares details in DB.
	 */
	public void populateSharesData(JSONObject inventoryData,boolean isDiffData) throws SyMException{
		String sourceMethod = "populateSharesData";
		try{
			// Delegates only when key "30" exists.
			if(inventoryData.has(Integer.toString(30))){
				inventoryBasePopulator.getInvSharesDataPopulator().populatesharesData(inventoryData,isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Shares data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating shares data.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	/**
	 * This method is used internally for populating computer extension details
	 * (product number, model number, SIP status) in DB.
	 * @param inventoryData - Information regarding the computer, obtained from the scan
	 */
	public void populateComputerExtnData(JSONObject inventoryData) throws SyMException
	{
		String sourceMethod = "populateComputerExtnData";
		// "--" is the stored value for an unknown product or model number, and the insert test
		// below compares against it.
		String productNumber = "--";
		String modelNumber = "--";
		try
		{
			// Needs key "20"; the section is normalised the same way as a diff-scan computer
			// section.
			if(inventoryData.has(Integer.toString(20)))
			{
				JSONObject computerData = inventoryData.optJSONObject(Integer.toString(20));
				computerData = InventoryDataHandler.getJSONObject(computerData);
				if(computerData!=null)
				{
					int manufacturer = 2007;
					// The manufacturer is lowercased so that the substring tests below ignore
					// case.
					String manufacturerName = InventoryDataHandler.getValueFromJSONObject(computerData,manufacturer).toLowerCase();


					modelNumber = InventoryDataHandler.getValueFromJSONObject(computerData,2019);
					if(modelNumber.equalsIgnoreCase("") || modelNumber.equalsIgnoreCase("-")){
						modelNumber = "--";
					}

					// The product number comes from field 2017 only for manufacturers whose
					// lowercased name contains "hp" or "hewlett"; for all others it stays "--".
					// Empty or "-" values are turned into "--", as for the model number.
					if(manufacturerName.contains("hp") || manufacturerName.contains("hewlett"))
					{
						productNumber = InventoryDataHandler.getValueFromJSONObject(computerData,2017);
						if(productNumber.equalsIgnoreCase("") || productNumber.equalsIgnoreCase("-")){
							productNumber = "--";
						}

					}
					// optString returns null for a missing key here, since null is the default.
					String macSIPEnabled = computerData.optString(String.valueOf(2020), null);
					// Loads the stored InvComputerExtn row for this resource to choose between
					// update and insert.
					Column col = Column.getColumn("InvComputerExtn","COMPUTER_ID");
					Criteria criteria = new Criteria(col,inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),0);
					SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerExtn"));
					query.addSelectColumn(Column.getColumn(null,"*"));
					query.setCriteria(criteria);
					DataObject dobj = DataAccess.get(query);
					SyMLogger.debug(logger,sourceClass,sourceMethod,inventoryBasePopulator.getInventoryDataPopulator().getComputerName()+" --> DataObject for RESOURCE_ID {0} in DB : {1}",new Object[]{inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),dobj});
					if(dobj != null && !dobj.isEmpty())
					{
						// The stored row is merged first and then read back from the update
						// DataObject, so the edits below act on the copy that will be written.
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
						Row tempRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getFirstRow("InvComputerExtn");
						if(tempRow!=null)
						{
							boolean isModified = false;
							Object pnUpdateType = tempRow.get("PRODUCT_NUMBER_UPDATE_TYPE");
							// The product number is replaced only while PRODUCT_NUMBER_UPDATE_TYPE
							// is "0"; other values keep the stored number. productNumber is never
							// null here, so the change depends on the stored value being null or
							// different.
							if(pnUpdateType!=null && pnUpdateType.toString().equals("0"))
							{
								Object oldPN = tempRow.get("PRODUCT_NUMBER");
								if(oldPN==null && productNumber!=null)
								{
									tempRow.set("PRODUCT_NUMBER", productNumber);
									isModified= true;
								}
								else if(oldPN != null && productNumber!=null && !oldPN.toString().equals(productNumber))
								{
									tempRow.set("PRODUCT_NUMBER", productNumber);
									isModified= true;
								}
							}	
							String oldMN = (String)tempRow.get("MODEL_NUMBER");
							// The model number is always brought in line with the scan, including
							// a change to "--".
							if(oldMN ==null || !oldMN.equals(modelNumber)){
								tempRow.set("MODEL_NUMBER", modelNumber);
								isModified= true;
							}
							String oldMacSIPEnabled = (String)tempRow.get("MAC_SIP_ENABLED");
							// SIP status changes only when the scan supplied field 2020 and it
							// differs from the stored value; a missing field keeps the stored
							// status.
							if(!(macSIPEnabled==null) && (oldMacSIPEnabled==null || ! oldMacSIPEnabled.equals(macSIPEnabled)) ){
								tempRow.set("MAC_SIP_ENABLED", macSIPEnabled);
								isModified=true;
							}
							// An unchanged row is neither stamped nor updated, so the update
							// DataObject writes nothing new for it.
							if(isModified){
								tempRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(tempRow);
								SyMLogger.debug(logger,sourceClass,sourceMethod,"DO to be populated (updated) with InvComputerExtn row : " +dobj);
							}
						}
					}else if(!modelNumber.equalsIgnoreCase("--") || !productNumber.equalsIgnoreCase("--") || macSIPEnabled!=null)
					{
						// A new row gets product number update type 0, so later scans may keep
						// refreshing the product number. Shipping and expiry dates are 0 and
						// warranty status is 2.
						Row row = new Row("InvComputerExtn");
						row.set("COMPUTER_ID",inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
						row.set("PRODUCT_NUMBER",productNumber);
						row.set("PRODUCT_NUMBER_UPDATE_TYPE",0);
						row.set("SHIPPING_DATE",0);
						row.set("SHIPPING_DATE_UPDATE_TYPE",0);
						row.set("WARRANTY_EXPIRY_DATE",0);
						row.set("EXPIRY_DATE_UPDATE_TYPE",0);
						row.set("WARRANTY_STATUS",2);
						row.set("MODEL_NUMBER",modelNumber);
						row.set("DB_UPDATED_TIME",System.currentTimeMillis());
						if(macSIPEnabled!=null)
						{
							row.set("MAC_SIP_ENABLED", macSIPEnabled);
						}
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
						SyMLogger.debug(logger,sourceClass,sourceMethod,"DO to be populated (added) with InvComputerExtn row : {0}", new Object[]{dobj});
					}
				}
			}
		}

		catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting the product number for hp... ",e);
			throw new SyMException(1001,e);
		}
		catch(Exception e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting the product number for hp... ",e);
			throw new SyMException(1001,e);
		}
	}
	
	public void populateAuditData(String strComputer,Long resID,Long auditID, boolean bUpdateStatus,JSONArray hwAuditList,JSONArray swAuditList,List deviceAuditList) throws SyMException{
		String sourceMethod = "populateAuditData";		
		try
		{
			// Both shared DataObjects are replaced with empty ones, so anything staged earlier and
			// not yet written is dropped.
			inventoryBasePopulator.getInventoryDataPopulator().updateInventoryAddDO(new WritableDataObject());
			inventoryBasePopulator.getInventoryDataPopulator().updateInventoryUpdateDO(new WritableDataObject());
			// The audit-to-computer relation is recorded with scan status 2 before any history
			// rows are staged.
			updateAuditToComputerRel(auditID,resID,new Integer(2));
			// History rows for hardware, software and devices are staged only when bUpdateStatus
			// is true; otherwise only the relation row is written.
			if(bUpdateStatus)
			{
				populateHWAudit(resID,auditID,hwAuditList);			
				populateSWAudit(resID,auditID,swAuditList);
				populateDeviceAudit(resID,auditID,deviceAuditList);	
			}
			// Adds run before updates inside one transaction, and a DataObject is sent only when
			// it is non-empty.
			SyMUtil.getUserTransaction().begin();
			if(!inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().isEmpty())
			{
				DBHandlerFactoryProvider.getDBHandler().add(inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO());
			}
			if(!inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().isEmpty())
			{
				DBHandlerFactoryProvider.getDBHandler().update(inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO());
			}
			SyMUtil.getUserTransaction().commit();
		}
		catch(Exception ex)
		{
			// Rollback is tried on any failure, including one before begin; a rollback failure is
			// only logged, and the original exception is rethrown.
			try
			{
				SyMUtil.getUserTransaction().rollback();
			}
			catch(Exception ex1)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during DB rollback for : "+strComputer,ex1);
			}
                        
			throw new SyMException(1001,ex);
            }
		
	}


	public void updateAuditToComputerRel(final Long auditID,final Long resourceID,final Integer status) throws SyMException
	{
	String sourceMethod = "updateAuditToComputerRel";
		try
		{
			// Runs under FairLockInvocationHandler with this instance. It looks for the relation
			// row of this resource and audit, then either sets its time and status in the update
			// DataObject or stages a new row in the add DataObject.
			FairLockImpAPI fairLockImpAPI = object ->
			{
					Column col1 = Column.getColumn("InvAuditToComputerRel","RESOURCE_ID");
					Criteria cri1 = new Criteria(col1,resourceID,0);
					Column col2 = Column.getColumn("InvAuditToComputerRel","AUDIT_ID");
					Criteria cri2 = new Criteria(col2,auditID,0);
					SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
					query.addSelectColumn(Column.getColumn(null,"*"));
					query.setCriteria(cri1.and(cri2));
					SyMLogger.debug(logger,sourceClass,sourceMethod,"Query formed : "+query);
					DataObject dobj = DataAccess.get(query);
					SyMLogger.debug(logger,sourceClass,sourceMethod,"DataObject : "+dobj);
					if(dobj!=null && !dobj.isEmpty())
					{
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
						// Reads the relation back from the update DataObject after the merge, so
						// the edited row is the one that will be written.
						Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvAuditToComputerRel");
						row.set("AUDIT_TIME",System.currentTimeMillis());
						row.set("SCAN_STATUS",status);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
					}
					else
					{
						Row newRow = new Row("InvAuditToComputerRel");
						newRow.set("AUDIT_ID",auditID);
						newRow.set("RESOURCE_ID",resourceID);
						newRow.set("AUDIT_TIME",System.currentTimeMillis());
						newRow.set("SCAN_STATUS",status);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(newRow);
					}
					return null;
			};
			FairLockInvocationHandler.execute(this,fairLockImpAPI);
		}
   		catch(DataAccessException ex1)
		{
			SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occured",ex1);
			throw new SyMException(1001,ex1);
		}
		catch(Exception ex2)
		{
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured",ex2);
			throw new SyMException(1001,ex2);
		}
	}

	public void populateHWAudit(final Long resID,final Long auditID,final JSONArray hwAuditList) throws SyMException
	{
		String sourceMethod="populateHWAudit";
		try
		{
			FairLockImpAPI fairLockImpAPI = object ->
			{
					// Two passes over the list. The first sorts names into added (operation 1 or
					// 4) and others, and retainAll keeps only names seen both ways. Example: "Disk
					// A" with operation 1 and "Disk A" with operation 2 leaves removedHW = ["Disk
					// A"].
					if(hwAuditList!=null)
					{
                                            ArrayList addedHW=new ArrayList();
                                            ArrayList removedHW=new ArrayList();	
                                            int size = hwAuditList.length();
                                            for(int i=0;i<size;i++)
                                            {
                                                // Each entry is re-parsed from its string form, so
                                                // the rows below are built from a copy and the list
                                                // is not changed.
                                                JSONObject hash = new JSONObject(hwAuditList.get(i).toString());
                                                String hwName=hash.getString("HARDWARE_NAME");
                                               // The cast needs OPERATION_TYPE stored as an
                                               // Integer; any other type makes the whole call fail
                                               // with SyMException 1001.
                                               int operationType=(Integer)hash.get("OPERATION_TYPE");
                                                if(operationType==1 || operationType==4)
                                                {
                                                    addedHW.add(hwName);
                                                }
                                                else
                                                {
                                                    removedHW.add(hwName);
                                                }
                                            }

                                            // Hardware both added and removed in the same audit
                                            removedHW.retainAll(addedHW);

                                            for(int i=0;i<size;i++)
                                            {
                                                JSONObject hash = new JSONObject(hwAuditList.get(i).toString());

                                                // Empty entries are skipped in the second pass only;
                                                // the first pass calls getString on every entry.
                                                if(hash.length()>0)
                                                {
                                                            Row auditRow=new Row("InvAuditHistory");
                                                            auditRow.set("COMPUTER_ID",resID);
                                                            auditRow.set("AUDIT_ID",auditID);
                                                            String hwName=hash.getString("HARDWARE_NAME");
                                                            // A name seen as both added and removed is written
                                                            // with operation -1, except for hardware types 4, 13
                                                            // and 27, which keep their own operation type.
                                                            if(!removedHW.contains(hwName))
                                                            {
                                                                auditRow.set("OPERATION_TYPE",hash.get("OPERATION_TYPE"));
                                                            }
                                                            else
                                                            {
                                                                if(!(Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 4 || Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 13 || Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 27))
                                                                {
                                                                    auditRow.set("OPERATION_TYPE",new Integer(-1));
                                                                }
                                                                else{
                                                                    auditRow.set("OPERATION_TYPE",hash.get("OPERATION_TYPE"));
                                                                }
									
                                                            }
                                                            // The hardware history row shares
                                                            // INV_AUDIT_HISTORY_ID with its audit row;
                                                            // COMPONENT_DESC goes into HARDWARE_DESC, and
                                                            // HW_DETAILS is copied only when present.
                                                            Row hwHistoryRow=new Row("InvHWAuditHistory");
                                                            hwHistoryRow.set("INV_AUDIT_HISTORY_ID",auditRow.get("INV_AUDIT_HISTORY_ID"));
                                                            hwHistoryRow.set("HARDWARE_TYPE",hash.get("HARDWARE_TYPE"));
                                                            hwHistoryRow.set("HARDWARE_NAME",hash.get("HARDWARE_NAME"));
                                                            hwHistoryRow.set("MANUFACTURER_NAME",hash.get("MANUFACTURER_NAME"));
                                                            hwHistoryRow.set("HARDWARE_DESC",hash.get("COMPONENT_DESC"));
                                                            hwHistoryRow.set("COMPONENT_ID",hash.get("COMPONENT_ID"));
                                                    if(hash.has("HW_DETAILS"))
                                                    {
                                                        hwHistoryRow.set("HW_DETAILS",hash.get("HW_DETAILS"));
                                                    }
										
                                                    // Each entry adds an audit row and a hardware
                                                    // history row in that order to the add DataObject,
                                                    // to be written by populateAuditData.
                                                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(auditRow);							
                                                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(hwHistoryRow);
                                                }
                                            }
					}
					return null;
			};
			FairLockInvocationHandler.execute(this,fairLockImpAPI);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001,ex);
		}
	}

	public void populateSWAudit(final Long resID,final Long auditID,final JSONArray swAuditList) throws SyMException
	{
		String sourceMethod="populateSWAudit";
		try
		{
			FairLockImpAPI fairLockImpAPI = object ->
			{
					if(swAuditList!=null)
					{
						// The first pass changes the list itself: each entry gets
						// NORMALIZED_SOFTWARE_NAME and is put back. Install and uninstall are
						// paired on the normalised name, so names that normalise alike count as
						// the same software.
						ArrayList installedSW=new ArrayList();
						ArrayList unInstalledSW=new ArrayList();
						int size = swAuditList.length();
						for(int i=0;i<size;i++)
						{
							// Entries are cast straight to JSONObject, unlike the hardware audit,
							// which re-parses strings.
							JSONObject hash = (JSONObject)swAuditList.get(i);
							String swName=hash.getString("SOFTWARE_NAME");
							String normalizedSWName=InvSWUtils.getNormalizedSoftwareName(swName);
							hash.put("NORMALIZED_SOFTWARE_NAME",normalizedSWName);
							int operationType=(Integer)hash.get("OPERATION_TYPE");
							swAuditList.put(i,hash);
							if(operationType==4 || operationType==1)
							{
								installedSW.add(normalizedSWName);
							}
							else
							{
								unInstalledSW.add(normalizedSWName);
							}
						}

						// Software both installed and uninstalled in the same audit
						unInstalledSW.retainAll(installedSW);

						for(int i=0;i<size;i++)
						{
							JSONObject hash = new JSONObject(swAuditList.get(i).toString());
							// Entries with SW_FAMILY 3 produce no history. The cast needs
							// SW_FAMILY to be an Integer.
							if(hash.length()>0 && (Integer)hash.get("SW_FAMILY") != 3)
							{
								// The IDs and the installed date are parsed from their string
								// forms, so numbers and numeric strings are both accepted; a
								// non-numeric value fails the whole call.
								String swIDStr=hash.get("SOFTWARE_ID").toString();
								String swUsageIDStr=hash.get("SW_USAGE_ID").toString();
								Row auditRow=new Row("InvAuditHistory");
								auditRow.set("COMPUTER_ID",resID);
								auditRow.set("AUDIT_ID",auditID);
								String normalizedSWName=hash.getString("NORMALIZED_SOFTWARE_NAME");
								if(!unInstalledSW.contains(normalizedSWName))
								{
									auditRow.set("OPERATION_TYPE",(Integer)hash.get("OPERATION_TYPE"));
								}
								else
								{
									auditRow.set("OPERATION_TYPE",new Integer(-1));
								}
								Row swHistoryRow=new Row("InvSWAuditHistory");		
								swHistoryRow.set("INV_AUDIT_HISTORY_ID",auditRow.get("INV_AUDIT_HISTORY_ID"));
								swHistoryRow.set("SOFTWARE_ID",Long.parseLong(swIDStr));
								swHistoryRow.set("SW_USAGE_TYPE",Integer.parseInt(swUsageIDStr));
								swHistoryRow.set("INSTALLED_DATE",Long.parseLong(hash.get("INSTALLED_DATE").toString()));
								
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(auditRow);				
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(swHistoryRow);
							}
						}
					}
					return null;
			};
			FairLockInvocationHandler.execute(this,fairLockImpAPI);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	public void populateDeviceAudit(Long resID,Long auditID,List deviceAuditList)throws SyMException
	{
		String sourceMethod="populateDeviceAudit";
		try
		{
			// Runs without the fair lock and with no add/remove pairing: each Hashtable entry
			// gives one audit row and one device history row, with the casts requiring Integer and
			// String values.
			if(deviceAuditList!=null)
			{
				int size = deviceAuditList.size();
				for(int i=0;i<size;i++)
				{
					Hashtable hash = (Hashtable)deviceAuditList.get(i);
					Row auditRow=new Row("InvAuditHistory");
					auditRow.set("COMPUTER_ID",resID);
					auditRow.set("AUDIT_ID",auditID);
					auditRow.set("OPERATION_TYPE",(Integer)hash.get("OPERATION_TYPE"));
					Row deviceHistoryRow=new Row("InvDeviceAuditHistory");
					deviceHistoryRow.set("INV_AUDIT_HISTORY_ID",auditRow.get("INV_AUDIT_HISTORY_ID"));
					deviceHistoryRow.set("DEVICE_TYPE",(String)hash.get("DEVICE_TYPE"));
					deviceHistoryRow.set("DEVICE_NAME",(String)hash.get("DEVICE_NAME"));
					deviceHistoryRow.set("MANUFACTURER_NAME",(String)hash.get("MANUFACTURER_NAME"));
					deviceHistoryRow.set("COMPONENT_ID",hash.get("COMPONENT_ID"));
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(auditRow);
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(deviceHistoryRow);
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001,ex);
		}
	}
	public void deleteHistoryArchive(final Long resID)
	{
		String sourceMethod="deleteHistoryArchive";
		try
		{
			FairLockImpAPI fairLockImpAPI = object ->
			{
					// Nothing happens when HISTORY_ARCHIVE_COUNT is not set. A non-numeric value
					// throws, and the catch below logs it.
					String historyArchive= InvDBUtil.getInvParameter("HISTORY_ARCHIVE_COUNT");
					if(historyArchive != null){
						Integer archiveCount = new Integer(historyArchive);
						int value = archiveCount.intValue();
						// InvAuditPopulator.isDeleteNeeded decides from the computer, the archive
						// count and "diff" whether the limit is reached.
						if(InvAuditPopulator.isDeleteNeeded(resID,value,"diff")){
							Criteria crit = new Criteria(Column.getColumn("InvAuditHistory","COMPUTER_ID"),resID,0);
							List sortColumns=new ArrayList();
							sortColumns.add(new SortColumn(Column.getColumn("InvAuditHistory","INV_AUDIT_HISTORY_ID"),true));
							SelectQuery query=new SelectQueryImpl(Table.getTable("InvAuditHistory"));
							query.addSelectColumn(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"));
							query.addSelectColumn(Column.getColumn("InvAuditHistory", "AUDIT_ID"));
							query.addSortColumns(sortColumns);
							query.setCriteria(crit);
							// Only INV_AUDIT_HISTORY_ID and AUDIT_ID are loaded, sorted on the
							// history ID, and merged into the update DataObject so the deletion is
							// written with it.
							DataObject dobj=DataAccess.get(query);
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
							// The oldest audit of the computer is removed
							Row row= dobj.getFirstRow("InvAuditHistory");
							Long auditID = (Long)row.get("AUDIT_ID");	
							Criteria delCrit = new Criteria(Column.getColumn("InvAuditHistory","AUDIT_ID"),auditID,0);
							// Deletes every InvAuditHistory row in the update DataObject that
							// carries this AUDIT_ID, including rows merged there by other calls.
							// The delete takes effect only when that object is written.
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvAuditHistory",delCrit);
						}
					}	
					return null;
			};
			FairLockInvocationHandler.execute(this,fairLockImpAPI);

		}
		catch(Exception ex)
		{
			// Errors are logged and swallowed, so archive cleanup never fails the caller.
			SyMLogger.error(logger, sourceClass,sourceMethod,"Exception occured.", ex);
		}
	}	
	
	//This method removes the entries of virtual NetworkAdapter.
	public void removeVirtualNWAdapterEntries() {
		String sourceMethod="removeVirtualNWAdapterEntries";
		try
		{
			FairLockImpAPI fairLockImpAPI = object -> {
					// Joins audit history to hardware components by computer, then to InvHW and
					// InvHWAuditHistory, keeping component type 22 with names matching the three
					// wildcard patterns. The criteria contain no computer filter, so matches from
					// every computer are collected.
					ArrayList auditID=new ArrayList();
					SelectQuery query=new SelectQueryImpl(Table.getTable("InvAuditHistory"));
					Join colJoin = new Join("InvAuditHistory","InvHWComponent",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},2);
					query.addJoin(colJoin);
					colJoin = new Join("InvHWComponent","InvHW",new String[]{"HW_ID"},new String[]{"HW_ID"},2);
					query.addJoin(colJoin);
					colJoin = new Join("InvHWComponent","InvHWAuditHistory",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},2);
					query.addJoin(colJoin);
					Criteria crit=new Criteria(Column.getColumn("InvHW","COMPONENT_TYPE"), 22,0);
					Criteria criteria = new Criteria(Column.getColumn("InvHW","HW_NAME"), "*WAN Miniport*",2);
					criteria = criteria.or(new Criteria(Column.getColumn("InvHW","HW_NAME"), "*Cisco Systems VPN*",2));
					criteria = criteria.or(new Criteria(Column.getColumn("InvHW","HW_NAME"), "*Cisco AnyConnect VPN*",2));
					criteria=crit.and(criteria);
					// This condition ties each audit row to the hardware history row with the same
					// history ID, since the joins alone link them only by computer and component.
					criteria=criteria.and(new Criteria(Column.getColumn("InvAuditHistory","INV_AUDIT_HISTORY_ID"), Column.getColumn("InvHWAuditHistory","INV_AUDIT_HISTORY_ID"),0));
					query.setCriteria(criteria);
					query.addSelectColumn(Column.getColumn(null,"*"));
					SyMLogger.debug(logger,sourceClass,sourceMethod, "query to remove Virtual NWAdapter Entries : "+RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject=DataAccess.get(query);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "GD : Going to remove : "+dataObject);
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dataObject);
					Iterator iter = dataObject.getRows("InvAuditHistory");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						auditID.add(row.get("INV_AUDIT_HISTORY_ID"));
					}
					SyMLogger.info(logger, sourceClass, sourceMethod, "Audit ID's : "+auditID);
					// The collected history IDs are deleted from the update DataObject, which
					// already holds the merged rows, so the removal is written when that object is
					// saved.
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvAuditHistory", new Criteria(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"), auditID.toArray(), 8));
					return null;
			};
			FairLockInvocationHandler.execute(this,fairLockImpAPI);
		}catch(Exception e){SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ",e);}
	}
  
	public void addOrUpdateComputerInfo(Long resourceId,Object osType) throws Exception
	{
		agentStatusUpdateLogger.log(Level.INFO,"addOrUpdateComputerInfo resourceId : "+ resourceId);		
		// Does nothing when either argument is null.
		if(resourceId!=null && osType!=null)
		{ 
			Row computerRow=null; 
			Criteria criteria=new Criteria(new Column("Computer","RESOURCE_ID"),resourceId,0);
			DataObject resultDO=DataAccess.get("Computer",criteria);
			if(resultDO!=null && !resultDO.isEmpty())
			{
				// An existing Computer row is merged into the update DataObject and only its
				// OS_PLATFORM is changed; the first Computer row there is the one edited.
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(resultDO);
				computerRow=inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("Computer");
				if(computerRow!=null)
				{
					computerRow.set("OS_PLATFORM", osType);
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(computerRow);
				}
			}
			else
			{
				// A missing row is created with "--" for OS name, version and service pack, ready
				// for later scans to fill them.
				computerRow = new Row("Computer");
				computerRow.set("RESOURCE_ID", resourceId);
				computerRow.set("OS_NAME","--");
				computerRow.set("OS_VERSION","--");
				computerRow.set("SERVICE_PACK","--");
				computerRow.set("OS_PLATFORM", osType);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(computerRow);
			}
			agentStatusUpdateLogger.log(Level.INFO,"addOrUpdateComputerInfo compRow after updating in DB : "+ computerRow);
		}
	}
	
	/**
	 * This methods updates the computer with the Audit id
	 * @param resourceID
	 * @param auditID
	 */
	public static void updateComputerAudit(Long resourceID,Long auditID)
	{
		String sourceMethod="updateComputerAudit";
		try
		{
			// Writes at once through getPersistenceLite rather than the shared DataObjects, and
			// only when no relation exists for this computer and audit. Errors are logged and not
			// rethrown.
			Criteria criteria = new Criteria(new Column("InvComputerAuditRel","COMPUTER_ID"),resourceID,0);
			criteria=criteria.and(new Criteria(new Column("InvComputerAuditRel","AUDIT_ID"),auditID,0));
			DataObject dataObject = DataAccess.get("InvComputerAuditRel",criteria);
			if(dataObject==null || dataObject.isEmpty())
			{
				Row row = new Row("InvComputerAuditRel");
				row.set("COMPUTER_ID",resourceID);
				row.set("AUDIT_ID",auditID);
				dataObject.addRow(row);
				SyMLogger.debug(logger, sourceClass, sourceMethod, " : audit computer relation row is "+row);
				SyMUtil.getPersistenceLite().add(dataObject);
			}
		}
		catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred : ",e);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ",e);
		}
	}
	
	/**
	 * This method updates the following computer information
	 * a. Total disk size on computer
	 * b. Total free space on computer
	 * c. Disk free percentage on computer
	 * d. Disk used percentage on computer 
	 */
	public void updateAdditionalComputerData()
	{
		String sourceMethod="updateAdditionalComputerData";
		try
		{
			// Runs only when the computer already has an InvComputer row; otherwise the method
			// returns without a query.
			Row row = null;
			Criteria criteria = new Criteria(new Column("InvComputer","COMPUTER_ID"),inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),0);
			DataObject dataObject = DataAccess.get("InvComputer", criteria);
			if(dataObject !=null && !dataObject.isEmpty()){
				row = dataObject.getRow("InvComputer");
			}
			if(row!=null)
			{
				Long totalSize= 0L;
				Long freeSpace = 0L;
				// Sums SIZE and FREE_SPACE over all logical disks linked to this computer through
				// InvHWComponent, in one aggregate query.
				SelectQuery query = new SelectQueryImpl(new Table("InvLogicalDisk"));
				Join invJoin = new Join("InvLogicalDisk","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, 2);
				query.addJoin(invJoin);
				query.setCriteria(new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 0));
				Column totalSizeCol = Column.getColumn("InvLogicalDisk","SIZE").summation();
				totalSizeCol.setColumnAlias("TOTAL_SIZE_BYTES");
				Column freeSizeCol = Column.getColumn("InvLogicalDisk","FREE_SPACE").summation();
				freeSizeCol.setColumnAlias("FREE_SPACE_BYTES");
				query.addSelectColumn(totalSizeCol);
				query.addSelectColumn(freeSizeCol);
				DataSet dataSet = null;
				// The query runs on its own connection, which try-with-resources closes; the data
				// set is closed in finally. A failure sets totalSize to 0, which skips the update
				// below.
				try(Connection connection = RelationalAPI.getInstance().getConnection()) {
					dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
					while(dataSet.next())
					{
						totalSize = (Long)dataSet.getValue("TOTAL_SIZE_BYTES");
						freeSpace = (Long)dataSet.getValue("FREE_SPACE_BYTES");
					}
				}catch(Exception e){
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while fetching total size in from logical disk : ",e);
					totalSize=0L;
				}finally{
					if(dataSet != null) {
						dataSet.close();
					}
				}
				// A null or zero total, for example when the computer has no logical disks, leaves
				// the row unchanged.
				if(totalSize!= null && totalSize!=0)
				{
					// Bytes become GB by dividing by 1024^3 and rounding. Percentages come from
					// the rounded GB values: total 536870912000 and free 107374182400 bytes give
					// 500 and 100 GB, 400 GB used, 20% free and 80% used.
					long totalSizeInGB = Math.round(totalSize / (1024*1024*1024.0));
					long freeSpaceInGB = Math.round(freeSpace / (1024*1024*1024.0));
					long usedSapceInGB = (totalSizeInGB-freeSpaceInGB);
					long freePercentage = Math.round((double)(freeSpaceInGB*100)/totalSizeInGB);
					long usedPercentage = Math.round((double)(usedSapceInGB*100)/totalSizeInGB);
					row.set("TOTAL_SIZE_GB",(int)totalSizeInGB);
					row.set("FREE_SPACE_GB",freeSpaceInGB);
					row.set("DISK_FREE_PERCENTAGE",(int)freePercentage);
					row.set("DISK_USED_PERCENTAGE",(int)usedPercentage);
					row.set("DB_UPDATED_TIME",System.currentTimeMillis());
					dataObject.updateRow(row);
					// Writes straight through the DB handler rather than through the staged
					// DataObjects.
					DBHandlerFactoryProvider.getDBHandler().update(dataObject);
				}
			}
		}
		catch(DataAccessException e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating computer's additional data : ",e);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating computer's additional data : ",e);
		}
	}
	
	public void checkDiskDriveChanges(JSONObject inventoryData,Long resourceID) throws JSONException, DataAccessException
	{
		String deviceID = new String();
		Long freeSpace;
		if(inventoryData.has(Integer.toString(4)))
		{
			// Key "4" must be an object, and its "2" entry an array of changed logical disks; each
			// entry's device ID comes from field 411.
			JSONObject logDisk = inventoryData.getJSONObject(Integer.toString(4));
			if(logDisk.has("2"))
			{
				JSONArray updatedLogDisk = logDisk.getJSONArray("2");
				for(int i = 0; i < updatedLogDisk.length(); i++)
				{
					JSONObject logDiskObj = updatedLogDisk.getJSONObject(i);
					deviceID = logDiskObj.get(Integer.toString(411)).toString();
					// The free space comes from the logical-disk rows already stored, not from the
					// values in this scan. A total of 0 leaves the drive row untouched.
					freeSpace = getFreeSpace(deviceID,resourceID);
					if(freeSpace!=0){
						updateDriveFreeSpace(freeSpace, deviceID, resourceID);
					}
				}
			}
		}
	}
	
	public Long getFreeSpace(String deviceID, Long resourceID) throws JSONException, DataAccessException
	{	
		Long freeSpace = 0L;
		SelectQuery query = new SelectQueryImpl(new Table("InvLogicalDisk"));
		query.addSelectColumn(new Column("InvLogicalDisk","COMPONENT_ID"));
		query.addSelectColumn(new Column("InvLogicalDisk","FREE_SPACE"));
		Join invJoin = new Join("InvLogicalDisk","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},2);
		query.addJoin(invJoin);
		Criteria criteria = new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"), resourceID, 0);
		// Device ID "-" also matches stored "--", so both markers count as the same device.
		if("-".equalsIgnoreCase(deviceID)){
			criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk","HD_DEVICE_ID"), "-", 0).or(new Criteria(Column.getColumn("InvLogicalDisk","HD_DEVICE_ID"), "--", 0)));
		}else{
			criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk","HD_DEVICE_ID"), deviceID, 0));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if(dObj!=null && !dObj.isEmpty())
		{
			Iterator<Row> rowIterator = dObj.getRows("InvLogicalDisk");
			while(rowIterator.hasNext())
			{
				Row row = rowIterator.next();
				// Adds FREE_SPACE of every matching logical disk and returns 0 when none match.
				freeSpace = freeSpace + Long.parseLong(row.get("FREE_SPACE").toString());
			}
		}
		return freeSpace;
	}
	
	public Long getTotalCapacity(Long resourceID) throws DataAccessException
	{
		Long totalCapacity = 0L;
		SelectQuery query = new SelectQueryImpl(new Table("InvLogicalDisk"));
		query.addSelectColumn(new Column("InvLogicalDisk","COMPONENT_ID"));
		query.addSelectColumn(new Column("InvLogicalDisk","SIZE"));
		Join invJoin = new Join("InvLogicalDisk","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},2);
		query.addJoin(invJoin);
		query.setCriteria(new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"),resourceID,0));
		DataObject dObj = DataAccess.get(query);
		if(dObj!=null && !dObj.isEmpty())
		{
			Iterator<Row> rowIterator = dObj.getRows("InvLogicalDisk");
			while(rowIterator.hasNext())
			{
				Row row = rowIterator.next();
				// Total of SIZE over all of the computer's logical disks, in bytes, or 0 when it
				// has none.
				totalCapacity = totalCapacity + Long.parseLong(row.get("SIZE").toString());
			}
		}
		return totalCapacity;
	}
	
	public void updateDriveFreeSpace(Long freeSpace,String deviceID,Long resourceID) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(new Table("InvDiskDrive"));
		query.addSelectColumn(new Column("InvDiskDrive","COMPONENT_ID"));
		Join invJoin = new Join("InvDiskDrive","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, 2);
		query.addJoin(invJoin);
		Criteria criteria = new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"), resourceID, 0);
		// Matching follows getFreeSpace: "-" also finds drives stored with "--".
		if("-".equalsIgnoreCase(deviceID)){
			criteria = criteria.and(new Criteria(Column.getColumn("InvHWComponent","DEVICE_ID"), "-", 0).or(new Criteria(Column.getColumn("InvHWComponent","DEVICE_ID"), "--", 0)));
		}else{
			criteria = criteria.and(new Criteria(Column.getColumn("InvHWComponent","DEVICE_ID"), deviceID, 0));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if(dObj!=null && !dObj.isEmpty())
		{
			// Only the first matching drive is changed. FREE_SPACE keeps bytes and FREE_SPACE_GB
			// gets the rounded GB value, so 53687091200 bytes gives 50. The change is written at
			// once with DataAccess.update.
			Row row = dObj.getFirstRow("InvDiskDrive");
			row.set("FREE_SPACE", freeSpace);
			long freeSpaceGB = Math.round(freeSpace / (1024*1024*1024.0));
			row.set("FREE_SPACE_GB", (int) freeSpaceGB);
			dObj.updateRow(row);
			DataAccess.update(dObj);
		}
	}
	
	public void updateMetroAppScanStatus(JSONObject inventoryData) throws JSONException {
		// With AgentParams present, a result of "-1" is stored, and any other value, including a
		// missing one that defaults to "--", removes the stored status. Without AgentParams
		// nothing changes.
		if(inventoryData.has("AgentParams")){
			JSONObject jsonObject = inventoryData.getJSONObject("AgentParams");
			String metroAppScanStatus=jsonObject.optString("MetroAppScanResult", "--");
			if("-1".equalsIgnoreCase(metroAppScanStatus))
			{
				InvDBUtil.populateMetroAppScanStatus(inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),Integer.parseInt(metroAppScanStatus));
			}
			else{
				InvDBUtil.removeMetroAppScanStatus(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
			}
		}
	}	

	/**
	 * This method is used internally for populating certificate details in DB.
	 * @param inventoryData - Information obtained from the scan
	 * @param isDiffData - Whether the data is diff data
	 * @throws SyMException 
	 */
	public void populateCertificateData(JSONObject inventoryData,boolean isDiffData) throws SyMException
	{
		String sourceMethod = "populateCertificateData";
		try{
			// Delegates only when key "47" exists; otherwise it logs at debug level.
			if(inventoryData.has(Integer.toString(47))){
				inventoryBasePopulator.getInvCertificateDataPopulator().populateCertificateData(inventoryData,isDiffData);
			}else{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Certificate data absent in agent data");
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating certificate data.", ex);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating certificate data.", ex);
			throw new SyMException(1001,ex);
		}
	}
	
	/**
	 * staticFlag picks the storage: the static field is shared by every instance, while the
	 * dynamic holder belongs to this instance and exists only after setInventoryBasePopulator.
	 */
	public void updateOperatingSystemDO(DataObject value) {
		if(InventoryBasePopulator.staticFlag) {
			operatingSystemDO = value;
		}else {
			this.inventoryDataPopulatorUtilDynamicData.operatingSystemDO = value;
		}
	}
	
	/**
	 * Reads from the same place updateOSData wrote to, so both calls must see the same staticFlag
	 * value.
	 */
	public DataObject getOperatingSystemDO() {
		if(InventoryBasePopulator.staticFlag) {
			return operatingSystemDO;
		}else {
			return this.inventoryDataPopulatorUtilDynamicData.operatingSystemDO;
		}
	}
	
	public Long getMaxSWID(){
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
			// Asks for the largest SOFTWARE_ID under an alias so the value can be read by name.
			Column maxCol = Column.getColumn("InvSW", "SOFTWARE_ID").maximum();
			maxCol.setColumnAlias("MAX_SOFTWARE_ID");
			selectQuery.addSelectColumn(maxCol);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while(ds.next()) {
				String maxSoftwareId = String.valueOf(ds.getValue("MAX_SOFTWARE_ID"));
				// On an empty table the value is null and becomes "null", which fails isNumeric,
				// so null is returned. The same holds for any text with non-digit characters.
				if(StringUtils.isNumeric(maxSoftwareId)) {
					return Long.valueOf(maxSoftwareId);
				}
			}
		}catch(Exception e) {
			// Any failure is logged without its stack trace and ends in a null result.
			logger.log(Level.SEVERE, "Exception while fetching max sw id");
		}
		return null;
	}
	
	public Boolean sendNewlyAddedSWtoListener(Long min_swId){
		// A null minimum is treated as 0.
		if(min_swId == null) {
			min_swId = 0L;
		}
		try {
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
			Column softwareIDCoColumn = Column.getColumn("InvSW", "SOFTWARE_ID");
			selectQuery.addSelectColumn(softwareIDCoColumn);
			// Only SOFTWARE_ID is selected, with a criteria comparing it to min_swId, and each
			// value is collected as a Long.
			Criteria criteria = new Criteria(softwareIDCoColumn, min_swId, 5);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
			Iterator iterator = dataObject.getRows("InvSW");
			ArrayList<Long> softwareNewlyAdded = new ArrayList<Long>();
			while(iterator.hasNext()) {
				Row softwareRow = (Row) iterator.next();
				Long softwareID=Long.valueOf(String.valueOf(softwareRow.get("SOFTWARE_ID")));
				softwareNewlyAdded.add(softwareID);
			}
			// Returns false when no row matches, true after InvSoMListenerImpl is handed the IDs,
			// and null when an exception is caught.
			if(softwareNewlyAdded.size()<1) {
				return false;
			}
			InvSoMListenerImpl invSoMListener=new InvSoMListenerImpl();
			invSoMListener.softwareNewlyAdded(softwareNewlyAdded);
			return true;
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while sending newlyAddedSoftware to the customColumnListener");
		}
		return null;
	}
}
