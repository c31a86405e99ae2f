package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {

	private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	private static String sourceClass = "PatchUtil";

	public Map getCriticalThreatsForRes(String criticalVulName, List resourceIds) {

		Map resultObj = new HashMap();	

		// LinkedHashSets drop duplicate IDs that repeat across computers and keep first-seen
		// order.
		LinkedHashSet<Long> resList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> patchList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> mcList = new LinkedHashSet<Long>();
		LinkedHashSet<Long> vulList = new LinkedHashSet<Long>();
		
		try 

		{

			// A null or empty name falls back to "All" before the three category lookups.
			if(criticalVulName == null || criticalVulName.equals(""))
			{
				criticalVulName = "All";
			}
			List<Long> criticalThreatVulns = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_VULN);
			List<Long> criticalThreatMCs = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_MISCONFIGID);
			List<Long> criticalThreatPatch = getListForCriticalThreats(criticalVulName,PatchConstants.CRITICAL_THREATS_BY_PATCH);

			SelectQuery criticalQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIds.toArray(), 8));

			Criteria vulCrit = new Criteria(Column.getColumn("ResourceToVulnerability", "VULNERABILITYID"), criticalThreatVulns.toArray(), 8);
			vulCrit=vulCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResourceToVulnerability", "RESOURCE_ID"), 0));
			// Each of the three threat joins carries its own ID list in its join condition, so a
			// computer can match on vulnerabilities, misconfigurations or patches independently of
			// the other two.
			Join vulJoin= new Join("ManagedComputer", "ResourceToVulnerability", vulCrit, 1);

			Criteria mcCrit = new Criteria(Column.getColumn("ResMCDetails", "MISCONFIGID"), criticalThreatMCs.toArray(), 8);
			mcCrit=mcCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResMCDetails", "RESOURCE_ID"), 0));
			Join mcJoin= new Join("ManagedComputer", "ResMCDetails", mcCrit, 1);

			Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), criticalThreatPatch.toArray(), 8);
			patchCrit=patchCrit.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0));
			Join patchJoin = new Join("ManagedComputer", "AffectedPatchStatus", patchCrit, 1);


			criticalQuery.addJoin(vulJoin);
			criticalQuery.addJoin(mcJoin);
			criticalQuery.addJoin(patchJoin);
			criticalQuery.setCriteria(criteria);
			criticalQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			criticalQuery.addSelectColumn(Column.getColumn("ResourceToVulnerability","*"));
			criticalQuery.addSelectColumn(Column.getColumn("ResMCDetails","*"));
			criticalQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus","*"));

			DataObject dataObj =  SyMUtil.getPersistence().get(criticalQuery);		
			if(!dataObj.isEmpty())
			{
				Iterator itr = dataObj.getRows("ManagedComputer");
				while (itr.hasNext()) 
				{
					Row computerRow = (Row) itr.next();
					Long resourceId = (Long) computerRow.get("RESOURCE_ID");
					// The fetched DataObject holds rows for all computers; these criteria split
					// the joined rows back out per resource and skip rows whose ID column is null.
					Criteria resVulCrit = new Criteria(Column.getColumn("ResourceToVulnerability","VULNERABILITYID"), null,1);
					resVulCrit=resVulCrit.and(new Criteria(Column.getColumn("ResourceToVulnerability", "RESOURCE_ID"), resourceId, 0));
					Criteria resMCCrit = new Criteria(Column.getColumn("ResMCDetails","MISCONFIGID"), null,1);
					resMCCrit=resMCCrit.and(new Criteria(Column.getColumn("ResMCDetails", "RESOURCE_ID"), resourceId, 0));
					Criteria resPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus","PATCH_ID"), null,1);
					resPatchCrit=resPatchCrit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceId, 0));   

					Iterator vulItr=dataObj.getRows("ResourceToVulnerability",resVulCrit);
					Iterator mcItr=dataObj.getRows("ResMCDetails",resMCCrit);                       
					Iterator patchItr=dataObj.getRows("AffectedPatchStatus",resPatchCrit);
					while(vulItr.hasNext()){                            
						Row vulRow=(Row) vulItr.next();
						Long vulId=(Long) vulRow.get("VULNERABILITYID");
						vulList.add(vulId);
					}
					while(mcItr.hasNext()){
						Row mcRow=(Row) mcItr.next();
						Long mcId=(Long) mcRow.get("MISCONFIGID");
						mcList.add(mcId);
					}		
					while(patchItr.hasNext()){
						Row patchRow=(Row) patchItr.next();
						Long patchId=(Long) patchRow.get("PATCH_ID");
						patchList.add(patchId);
					}               
					resList.add(resourceId);

				}   
				
				// Fixes are looked up once, after the loop, for the distinct vulnerability IDs of
				// all computers, and are merged into patchList. So hasPatchFix can be true even
				// when no critical patch matched directly.
				Long [] vulArr = vulList.toArray(new Long[0]);
				ArrayList<Long> fixPatchIds = VulUtil.getInstance().getFixesForVulnerabilities(vulArr);
				for(Long patchId : fixPatchIds){
					patchList.add(patchId);
				}
				
			}

			resultObj.put("resourceList",resList);
			resultObj.put("mcList",mcList);
			resultObj.put("patchList",patchList);
			// The flags only mirror whether the matching set is empty.
			if(mcList.isEmpty())
			{
				resultObj.put("hasMCFix",false);
			}
			else
			{
				resultObj.put("hasMCFix",true);
			}

			if(patchList.isEmpty())
			{
				resultObj.put("hasPatchFix",false);
			}
			else
			{
				resultObj.put("hasPatchFix",true);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING,"Exception occurred while getting dynamic critical threats for resourceIds: "+resourceIds,ex.getMessage());
		}
		return resultObj;
	}

	public ArrayList installedMainPatchesForDependency(ArrayList patchesList,String tableName,String columnName) throws Exception{

		ArrayList missingPatchesAvailable=new ArrayList();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "PATCHID"));
			Criteria depPatchCrit = new Criteria(Column.getColumn(tableName,columnName),patchesList.toArray(),8); 
			query.setCriteria(depPatchCrit);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));	
			// The join to CustomerScopeRel means the same PATCH_ID can come back once per matching
			// scope row, and the ArrayList keeps such repeats.
			selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel",	new String[] { "SUMMARY_SCOPE_ID", },	new String[] { "SUMMARY_SCOPE_ID", }, 2));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
			
			Criteria statusCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID") , 201, 0);
			// The derived column makes this a subquery: PATCHID values from tableName whose
			// columnName is in patchesList. Only ScopeAffPatchStatus rows for those patch IDs and
			// the given status value are kept.
			Criteria patchCriteria=new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), new DerivedColumn("PATCHID",query),8);
			selectQuery.setCriteria(statusCrit.and(patchCriteria));

			// The SQL string is built only for the log line; the query that runs is selectQuery.
			String queryStr = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.INFO, "Query for testing --- {0}", queryStr);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			if(!dataObject.isEmpty())	
			{		
				Iterator itr=dataObject.getRows("ScopeAffPatchStatus");

				while(itr.hasNext())
				{
					Row r=(Row) itr.next();
					Long patchId = (Long) r.get("PATCH_ID");
					missingPatchesAvailable.add(patchId);
				}
			}
			logger.log(Level.INFO,"list of main patches still missing: {0}",missingPatchesAvailable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING,"Exception occurred while finding missing main patches for dependencies",e.getMessage());
		}
		return missingPatchesAvailable;
	}
	
	public DataObject getDloadedDepFiles() throws DataAccessException{

		String tableName = "FileStoreLocation";
		// The direct-download setting picks which table holds the downloaded files. The null
		// criteria returns every row of that table.
		if(isDSDirectDownloadEnabled()){
			tableName = "BOFileDownloadStatus";
		}
		DataObject dataObject = SyMUtil.getPersistence().get(tableName,(Criteria)null);
		return dataObject;
	}

	/**
	 * Integer division truncates toward zero. For example, 5400000 ms (1.5 h) gives 1, and
	 * -5400000 gives -1 when endTime is before startTime.
	 */
	public long timeDiffInHours(long startTime, long endTime){
		  return  (endTime - startTime) / 3600000;
	}

	public List<HashMap> getSecurityFeeds() throws DataAccessException{
		List<HashMap> feeds = new ArrayList<HashMap>();
		String product = ProductUrlLoader.getInstance().getValue("productcode");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityFeed"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityFeed", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityFeed","PRODUCT") , product , 0));
		// The false flag sorts by UPDATED_TIME descending, so callers get the latest-updated feed
		// first.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("SecurityFeed", "UPDATED_TIME"),false));
		DataObject feedDo = SyMUtil.getPersistence().get(selectQuery);
		if(!feedDo.isEmpty())
		{
			Iterator<Row>iterator = feedDo.getRows("SecurityFeed");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				HashMap<String, String> feed =new  HashMap<String,String>();
				// Each column is converted with toString, so a null in any of these five columns
				// ends the method with a NullPointerException.
				feed.put("description",row.get("DESCRIPTION").toString());
				feed.put("link",row.get("LINK").toString());
				feed.put("severity",row.get("SEVERITY").toString().toLowerCase());
				feed.put("time", row.get("PUBLISHED_TIME").toString());
				feed.put("updatedTime", row.get("UPDATED_TIME").toString());
				
				feeds.add(feed);
			}
		}
		return feeds;		
	}
	
	
	public List<HashMap> getSecurityFeedsFromCache(){
		
		String product = ProductUrlLoader.getInstance().getValue("productcode");
		// The cache key is per product code, e.g. "<code>_SECURITY_FEEDS".
		List<HashMap> feeds =  (ArrayList)ApiFactory.getCacheAccessAPI().getCache(product+"_"+"SECURITY_FEEDS", 1);
		
		// An empty list counts as a miss, so a product with no feeds queries the database on every
		// call.
		if(feeds == null || feeds.size() == 0)
		{
			try {
				feeds = getSecurityFeeds();
				ApiFactory.getCacheAccessAPI().putCache(product+"_"+"SECURITY_FEEDS", feeds,1);
				
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"Caught exception while executing security feeds query .",ex);			
			} 
		}
		return feeds;
	}
	
	public void populateInvScanData(Hashtable agentParams) throws DataAccessException{
		
		
		DataObject inventoryDO = DataAccess.get("InvComputer",new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),agentParams.get("RESOURCE_ID"),0));

		try
		{	
			// Computer details go in before OS details. Both only stage rows in inventoryDO, and
			// the single update below writes them together.
			addComputerDetails(inventoryDO,agentParams);

			addOSDetails(inventoryDO,agentParams);

			DataAccess.update(inventoryDO);
		}
		catch(DataAccessException dae)
		{
			SyMLogger.error(logger,sourceClass,"populateInvScanData","DataAccessException occurred while populating inventory data",dae);
			throw dae;
		}
	}
	
	private void addOSDetails(DataObject inventoryDO,Hashtable agentParams) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComponent"));		
		selectQuery.addJoin(new Join("InvComponent", "InvSWInstalled", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
		selectQuery.addJoin(new Join("InvComponent", "InvComputerOSRel", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
		selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"),agentParams.get("RESOURCE_ID"), 0));
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject osDetailsObject = DataAccess.get(selectQuery);

		// No OS component for this computer: insert software, component and installed-software
		// rows, linked by copying SOFTWARE_ID and COMPONENT_ID between them.
		if(osDetailsObject.isEmpty())
		{
			//SOFTWARE; INSERT
			Row softwareRow = new Row("InvSW");
			softwareRow.set("SOFTWARE_NAME", agentParams.get("OS_NAME"));
			softwareRow.set("SOFTWARE_VERSION", agentParams.get("OS_VERSION"));
			softwareRow.set("DISPLAY_NAME", agentParams.get("OS_NAME"));
			softwareRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
			softwareRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
			softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			softwareRow.set("CUSTOMER_ID", agentParams.get("CUSTOMER_ID"));
			softwareRow.set("SW_FAMILY", Integer.valueOf(2));

			//COMPONENT; INSERT
			Row componentRow = new Row("InvComponent");
			componentRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			componentRow.set("COMPONENT_CATEGORY", Integer.valueOf(3));


			//SW_INSTALLED; INSERT
			Row swInstalledRow = new Row("InvSWInstalled");
			swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
			swInstalledRow.set("COMPUTER_ID", componentRow.get("COMPUTER_ID"));
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));

			inventoryDO.addRow(softwareRow);
			inventoryDO.addRow(componentRow);
			inventoryDO.addRow(swInstalledRow);

			// COMPUTER OS REL DETAILS
			addComputerOSRelRow(inventoryDO, agentParams, softwareRow);

		}
		else
		{
			//SOFTWARE; UPDATE OR INSERT
			inventoryDO.merge(osDetailsObject);  
			// Name and version are matched case-insensitively. A reported version that differs
			// from every stored one adds a new InvSW row rather than changing an existing one.
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),agentParams.get("OS_NAME"),0,false);
			criteria= criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),agentParams.get("OS_VERSION"),0,false));
			Row softwareRow = inventoryDO.getRow("InvSW", criteria);
			if(softwareRow == null)
			{
				//ADD
				softwareRow = new Row("InvSW");
				softwareRow.set("SOFTWARE_NAME", agentParams.get("OS_NAME"));
				softwareRow.set("SOFTWARE_VERSION", agentParams.get("OS_VERSION"));
				softwareRow.set("DISPLAY_NAME", agentParams.get("OS_NAME"));
				softwareRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
				softwareRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
				softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
				softwareRow.set("CUSTOMER_ID", agentParams.get("CUSTOMER_ID"));
				softwareRow.set("SW_FAMILY", Integer.valueOf(2));

				//Add new row
				inventoryDO.addRow(softwareRow);
			}

			// getRow returns the first InvSWInstalled row, which expects one OS component per
			// computer.
			Row swInstalledRow = inventoryDO.getRow("InvSWInstalled");
			swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			inventoryDO.updateRow(swInstalledRow);

			// COMPUTER OS REL DETAILS
			addComputerOSRelRow(inventoryDO, agentParams, softwareRow);
		}		
	}

	/**
	 * An existing OS relation row is updated in place. Otherwise a new one takes COMPONENT_ID from
	 * the first InvSWInstalled row in inventoryDO.
	 */
	private void addComputerOSRelRow(DataObject inventoryDO,Hashtable agentParams, Row softwareRow) throws DataAccessException {
		Row osRelRow  = null;
		if(inventoryDO.containsTable("InvComputerOSRel"))
		{
			osRelRow=inventoryDO.getRow("InvComputerOSRel");
		}

		Row softwareInstalledRow = inventoryDO.getRow("InvSWInstalled");
		if(osRelRow != null)
		{
			osRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			osRelRow.set("OS_VERSION", softwareRow.get("SOFTWARE_VERSION"));
			osRelRow.set("SERVICE_PACK", agentParams.get("SERVICE_PACK"));
			osRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.updateRow(osRelRow);
		}
		else
		{
			osRelRow = new Row("InvComputerOSRel");
			osRelRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			osRelRow.set("COMPONENT_ID", softwareInstalledRow.get("COMPONENT_ID"));
			osRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
			osRelRow.set("OS_VERSION", softwareRow.get("SOFTWARE_VERSION"));
			osRelRow.set("SERVICE_PACK", agentParams.get("SERVICE_PACK"));
			osRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.addRow(osRelRow);
		}
	}

	private void addComputerDetails(DataObject inventoryDO,Hashtable agentParams) throws DataAccessException{
		Row computerRow;
		if (!inventoryDO.isEmpty()) 
		{
			computerRow = inventoryDO.getRow("InvComputer");
			// For an existing computer, NAME and SYSTEM_TYPE go through toString, so both keys
			// must be present in agentParams. The insert branch stores the raw values.
			computerRow.set("CAPTION", agentParams.get("NAME").toString());
			computerRow.set("SYSTEM_TYPE", agentParams.get("SYSTEM_TYPE").toString());
			computerRow.set("COMPUTER_TYPE", agentParams.get("COMPUTER_TYPE"));
			computerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.updateRow(computerRow);
		}else{
			computerRow = new Row("InvComputer");
			computerRow.set("COMPUTER_ID", agentParams.get("RESOURCE_ID"));
			computerRow.set("CAPTION", agentParams.get("NAME"));
			computerRow.set("SYSTEM_TYPE", agentParams.get("SYSTEM_TYPE"));
			computerRow.set("COMPUTER_TYPE", agentParams.get("COMPUTER_TYPE"));
			computerRow.set("MANUFACTURER_ID", getManufacturerRow(inventoryDO, "Unknown").get("MANUFACTURER_ID"));
			computerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			inventoryDO.addRow(computerRow);
		}		
	}

	/**
	 * Lookup is case-insensitive by name. A missing manufacturer is only added to inventoryDO, so
	 * it is saved with the caller's update.
	 */
	private Row getManufacturerRow(DataObject inventoryDO,String manufacturerName) throws DataAccessException {
		String sourceMethod = "getManufacturerRow";
		Row manufacturerRow = null;
		try{
			Column mfgCol = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
			Criteria crit = new Criteria(mfgCol, manufacturerName, 0, false);
			DataObject dobj = DataAccess.get("InvManufacturer",crit);
			manufacturerRow = dobj.getRow("InvManufacturer",crit);
			if(manufacturerRow == null){

				manufacturerRow = new Row("InvManufacturer");
				manufacturerRow.set("MANUFACTURER_NAME", manufacturerName);
				manufacturerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
				inventoryDO.addRow(manufacturerRow);

			}
		}catch(Exception ex){
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Manufacurer row for : "+manufacturerName);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvManufacturer row.",ex);
		}
		return manufacturerRow;
	}
}
