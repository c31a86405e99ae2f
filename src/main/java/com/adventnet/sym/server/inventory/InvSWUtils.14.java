package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the software inventory summary, grouping, license usage and computer-to-managed-software
 * tables in step after a scan's audit list is processed.
 */
public class InvSWUtils {
	//Log Variables
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvSWUtils";
	
	public void updateSWSummaryForDiffScan(JSONArray auditList,Long branchOfficeID,Properties domainProps, Long customerID, Long resID) {
		String sourceMethod = "updateSWSummaryForDiffScan";
		// Holds the last ID parsed so the error logs can name the entry being processed when a
		// failure happened.
		long softwareId = -1;
		ArrayList<Long> newlyAddedSWList = new ArrayList<Long>();
		ArrayList<Long> AddedToResourceSWList = new ArrayList<Long>();
		ArrayList<Long> DeletedFromResourceSWList = new ArrayList<Long>();
		ArrayList<Long> processedSWId = new ArrayList<Long>();
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		try {
			//First filter all the SW_ID from auditList
			for (int i=0; i<auditList.length(); i++) {
				JSONObject hash = new JSONObject(auditList.get(i).toString());
				// OPERATION_TYPE must be a JSON integer. Any other type fails the cast, and the
				// generic catch only logs it, so no summaries are updated for the batch.
				int operationType =(Integer) hash.get("OPERATION_TYPE");
				String swIDStr = hash.get("SOFTWARE_ID").toString();
				softwareId = Long.parseLong(swIDStr);
				// Every entry is added, repeats included, whatever its operation type. Types other
				// than 4, 1 and 3 reach the summary and IS_IN_USE updates but none of the three
				// change lists.
				processedSWId.add(softwareId);
				if(operationType == 4) {
					newlyAddedSWList.add(softwareId);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly added software " + newlyAddedSWList.toString());
					SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
				}
				else if(operationType == 1) {
					AddedToResourceSWList.add(softwareId);
				}
				else if(operationType == 3) {
					DeletedFromResourceSWList.add(softwareId);
				}
			}
			
			ArrayList<HashMap> groupedSWDetailsList = getAutoGroupedSWDetails(customerID);
			// Regrouping runs before the summaries so the summary and license steps below see new
			// software already attached to its group.
			if(newlyAddedSWList.size() > 0 && groupedSWDetailsList != null && groupedSWDetailsList.size() > 0 ) {
				DataObject newlyAddedSWDO = getNewlyAddedSWDO(newlyAddedSWList);
				checkAndRegroupSW(groupedSWDetailsList, newlyAddedSWDO, customerID);
			}
			
			if(processedSWId.size() > 0) {
				//Then update the InvSWSummary
				updateInvSWSummary(processedSWId);
				updateTechSummary(processedSWId);
				//Then Update the InvDomainSummary
				updateInvSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateInvSWBranchSummary(processedSWId,branchOfficeID);
				// Technician summary tables are only kept for non-MSP setups.
				if(!isMSP) {
				updateTechSWBranchSummary(processedSWId, branchOfficeID);
				updateTechSWDomainSummary(processedSWId, Long.parseLong(domainProps.get("RESOURCE_ID").toString()), domainProps.get("NAME").toString());
				}
				//Then update license details for the processed sw
				checkAndUpdateLicenseDetailsForGroups(processedSWId);
				logger.log(Level.INFO, "processedSWId: "+processedSWId);
				logger.log(Level.INFO, "newlyAddedSWList: "+newlyAddedSWList);
				logger.log(Level.INFO, "DeletedFromResourceSWList: "+DeletedFromResourceSWList);
				logger.log(Level.INFO, "AddedToResourceSWList: "+AddedToResourceSWList);
			}
			// A resID of 0 skips the technician mapping step, while the summaries above are still
			// updated.
			if(resID!=0) {
				long startTime = System.currentTimeMillis();
				//increment or decrement the technician software mappings for this resource
        InvPostPopulationHandler.updateTechSWMappings(processedSWId, newlyAddedSWList, DeletedFromResourceSWList, AddedToResourceSWList, resID);
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Total Time Taken to Increment/Decrement: "+(endTime-startTime));
			}
			//Then Update the InvSW's IS_IN_USE field
			UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
			// Marks every processed ID as in use and stamps the update time. This runs even when
			// resID is 0.
			updateQuery.setUpdateColumn("IS_IN_USE", true);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),processedSWId.toArray(),8));
			DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}catch(QueryConstructionException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}catch(SQLException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Diff Scan software ID : "+softwareId, e);
		}
	}
	
	public void updateSWSummaryForFullScan(JSONArray auditList,Long branchOfficeID,Properties domainProps, Long customerID,Long resID) {
		String sourceMethod = "updateSWSummaryForFullScan";
		long softwareId = -1;
		ArrayList<Long> newlyAddedSWList = new ArrayList<Long>();
		ArrayList<Long> AddedToResourceSWList = new ArrayList<Long>();
		ArrayList<Long> DeletedFromResourceSWList = new ArrayList<Long>();
		ArrayList<Long> processedSWId = new ArrayList<Long>();
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		try {
			//First filter all the SW_ID from auditList
			for (int i=0; i<auditList.length(); i++) {
				JSONObject hash = new JSONObject(auditList.get(i).toString());
				int operationType =(Integer) hash.get("OPERATION_TYPE");
				String softwareIdStr = hash.get("SOFTWARE_ID").toString();
				softwareId = Long.parseLong(softwareIdStr);
				//Skip software without a name and software already processed
				if(getSoftwareName(softwareId) != null && !processedSWId.contains(softwareId)) {
					if(operationType == 4) {
						newlyAddedSWList.add(softwareId);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly added software " + newlyAddedSWList.toString());
						SyMLogger.debug(logger, sourceClass, sourceMethod, "*******************************************************************");
					}
					else if(operationType == 1) {
						AddedToResourceSWList.add(softwareId);
					}
					else if(operationType == 3) {
						DeletedFromResourceSWList.add(softwareId);
					}
			processedSWId.add(softwareId);
				}
			}
			
			ArrayList<HashMap> groupedSWDetailsList = getAutoGroupedSWDetails(customerID);
			if(newlyAddedSWList.size() > 0 && groupedSWDetailsList != null && groupedSWDetailsList.size() > 0 ) {
				DataObject newlyAddedSWDO = getNewlyAddedSWDO(newlyAddedSWList);
				checkAndRegroupSW(groupedSWDetailsList, newlyAddedSWDO, customerID);
			}
			if(processedSWId.size() > 0) {
				//Then update the InvSWSummary
				updateInvSWSummary(processedSWId);
				updateTechSummary(processedSWId);
				//Then Update the InvDomainSummary
				updateInvSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateInvSWBranchSummary(processedSWId,branchOfficeID);
				//Update Techsummary tables
				if(!isMSP) {
				updateTechSWDomainSummary(processedSWId,Long.parseLong(domainProps.get("RESOURCE_ID").toString()),domainProps.get("NAME").toString());
				updateTechSWBranchSummary(processedSWId, branchOfficeID);
				}
				//Then update license details for the processed sw
				checkAndUpdateLicenseDetailsForGroups(processedSWId);
				logger.log(Level.INFO, "processedSWId: "+processedSWId);
				logger.log(Level.INFO, "newlyAddedSWList: "+newlyAddedSWList);
				logger.log(Level.INFO, "DeletedFromResourceSWList: "+DeletedFromResourceSWList);
				logger.log(Level.INFO, "AddedToResourceSWList: "+AddedToResourceSWList);
			}
			if(resID!=0) {
				//increment or decrement the technician software mappings for this resource
				long startTime = System.currentTimeMillis();
				InvPostPopulationHandler.updateTechSWMappings(processedSWId, newlyAddedSWList, DeletedFromResourceSWList, AddedToResourceSWList, resID);
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Total Time Taken to Increment/Decrement: "+(endTime-startTime));
			}
			//Then Update the InvSW's IS_IN_USE field
			UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
			updateQuery.setUpdateColumn("IS_IN_USE", true);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),processedSWId.toArray(),8));
			DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
		}catch(DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch(QueryConstructionException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch(SQLException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}catch (NullPointerException e) {
			//Fall back to the diff scan update
			getInstance().updateSWSummaryForDiffScan(auditList, branchOfficeID, domainProps, customerID, resID);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating SW Summary for Full Scan software ID : "+softwareId, e);
		}
	}
	
	/**
	 * Returns null rather than an empty DataObject when none of the IDs exist in InvSW.
	 */
	public DataObject getNewlyAddedSWDO(List<Long> softwareIDS) throws DataAccessException{
		Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDS.toArray(), 8);
		DataObject dObj = DataAccess.get("InvSW",criteria);
		if(dObj == null || dObj.isEmpty()) {
			return null;
		}
		return dObj;
	}
	
	/**
	 * Loads the per-customer list into the cache on a miss, then reads it back. The result can
	 * still be null if the cache does not hold the entry.
	 */
	public ArrayList<HashMap> getAutoGroupedSWDetails(Long customerID) throws DataAccessException {
		ArrayList<HashMap> autoGroupingSWList = (ArrayList<HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("autoGroupingSWList_"+customerID, 2);
		if(autoGroupingSWList == null) {
			//Not cached yet, so load it into the cache
			setAutoGroupedSWDetails(customerID);
			autoGroupingSWList = (ArrayList<HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("autoGroupingSWList_"+customerID, 2);
		}
		return autoGroupingSWList;
	}
	
	/**
	 * Builds one map per enabled auto-grouping entry of this customer, holding SOFTWARE_ID,
	 * VERSION_REGEX and SOFTWARE_NAME. An empty list is cached when nothing matches.
	 */
	public void setAutoGroupedSWDetails(Long customerID) throws DataAccessException {
		ArrayList<HashMap> autoGroupingSWList = new ArrayList<HashMap>();
		SelectQuery query = new SelectQueryImpl(new Table("InvSWVersionGrouping"));
		query.addJoin(new Join("InvSWVersionGrouping","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "SOFTWARE_ID"));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping","IS_AUTO_GROUPING_ENABLED"));
		query.addSelectColumn(Column.getColumn("InvSWVersionGrouping", "VERSION_REGEX"));

		Criteria criteria = new Criteria(Column.getColumn("InvSWVersionGrouping","IS_AUTO_GROUPING_ENABLED"),true,0);
		criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
		query.setCriteria(criteria);

		DataObject dObj = DataAccess.get(query);
		if(dObj != null && !dObj.isEmpty()){
			Iterator<Row> rowIterator =  dObj.getRows("InvSWVersionGrouping");
			while(rowIterator.hasNext()){
				Row invSWVersionGroupingRow = rowIterator.next();
				Long softwareID = (Long) invSWVersionGroupingRow.get("SOFTWARE_ID");
				String versionRegex = (String) invSWVersionGroupingRow.get("VERSION_REGEX");
				String softwareName = getSoftwareName(softwareID);
				HashMap groupedSWHash = new HashMap();
				groupedSWHash.put("SOFTWARE_ID" , softwareID);
				groupedSWHash.put("VERSION_REGEX", versionRegex);
				groupedSWHash.put("SOFTWARE_NAME", softwareName);
				autoGroupingSWList.add(groupedSWHash);
			}
		}

		ApiFactoryProvider.getCacheAccessAPI().putCache("autoGroupingSWList_"+customerID, autoGroupingSWList, 2);
	}
	
	/**
	 * For each auto-grouping entry, finds newly added software of the same customer with the same
	 * name whose version matches the entry's VERSION_REGEX, and moves it under that entry's
	 * software.
	 */
	public void checkAndRegroupSW(List<HashMap> groupedSWList, DataObject newlyAddedSWDO, Long customerID) throws Exception {
		String sourceMethod = "checkAndRegroupSW";
		String softwareName = "";
		String versionRegex = "";
		Long softwareID = -1L;
		boolean isProhibitedSWGrouped = false;
		boolean isSWProhibited = false;
		ArrayList<Long> parentSWList = new ArrayList<Long>();
		for(HashMap groupDetailsHash : groupedSWList) {
			ArrayList matchedChildSWList = new ArrayList();
			softwareName = (String)groupDetailsHash.get("SOFTWARE_NAME");
			versionRegex = (String)groupDetailsHash.get("VERSION_REGEX");
			softwareID = Long.parseLong(groupDetailsHash.get("SOFTWARE_ID").toString());
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),softwareName,0).and(new Criteria(Column.getColumn("InvSW","SOFTWARE_VERSION"),versionRegex,2)).and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
			Iterator<Row> matchedRowsIterator = newlyAddedSWDO.getRows("InvSW",criteria);
			while(matchedRowsIterator.hasNext()) {
				Row matchedRow = matchedRowsIterator.next();
				Long matchedSWId = (Long) matchedRow.get("SOFTWARE_ID");
				matchedChildSWList.add(matchedSWId);
			}
			if(matchedChildSWList.size() > 0) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to assign these matched software " + matchedChildSWList.toString() + " to existing software groups");
				SyMLogger.info(logger, sourceClass, sourceMethod, "*******************************************************************");
				
				//assigning the newly added software to existing parent managed software
				updateManagedSWID(new Criteria(Column.getColumn("InvManagedSW","SOFTWARE_ID"),matchedChildSWList.toArray(),8), softwareID);
				//deleting the records found in InvComputerToManagedSWRel table before run for each sw
				deleteFromInvComputerToManagedSWRelTable(softwareID);
				//refreshing the InvComputerToManagedSWRel for parent software
				setInvComputerToManagedSWRel(softwareID);
				// We will reassign all the attributes to All Children SW 
				assignParentSWAttrToChildSW(matchedChildSWList,softwareID,customerID);					
				parentSWList.add(softwareID);
				
				isSWProhibited = getInstance().getProhibitedStatus(softwareID);
				// Records whether any prohibited group gained members, so the XML is regenerated
				// once after the loop rather than once per group.
				if(!isProhibitedSWGrouped && isSWProhibited) {
					isProhibitedSWGrouped = true;
				}
				if(isSWProhibited) {
					//We will generate the filter whenever a SW gets newly grouped
					InvProhibitedSWReqUtil.generateExclusionFilter(softwareID,matchedChildSWList,customerID,false);
				}
			}
		}
		if(isProhibitedSWGrouped) {
			InvProhibitedSWReqUtil.regenerateXML(customerID);
		}
	}
	
	/**
	 * Callers pass every processed software ID, not only group parents. Each ID is handled on its
	 * own, so one failure is logged and the loop goes on. IDs whose license ID is 0 or less are
	 * left untouched.
	 */
	public static void checkAndUpdateLicenseDetailsForGroups(List<Long> parentSWList) throws Exception {
		String sourceMethod = "checkAndUpdateLicenseDetailsForGroups";
		for(Long parentSWID : parentSWList) {
			try {
				long licenseID = InvDBUtil.getLicenseID(parentSWID);
				if(licenseID > 0) {
					int installedCount = InvDBUtil.getSWInstalledCount(parentSWID);
					int totalPurchasedCount = InvDBUtil.getTotalCopiesPurchased(licenseID);
					// This can go negative when installs exceed purchases, for example 10
					// purchased and 12 installed gives -2.
					int remainingLicenseCount = totalPurchasedCount - installedCount;
					long licExpiryDate = InvDBUtil.getExpiryDate(licenseID);
					boolean isLicExpired = InvDBUtil.isLicenseExpired(licExpiryDate);
					InvDBUtil.updateLicenseUsageTable(parentSWID, parentSWID, installedCount, remainingLicenseCount, isLicExpired);
				}
			}catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating the license usage details for the parent sw list", e);
			}
		}
	}
	
	/**
	 * Rebuilds the relation rows for the given managed software. The old rows are deleted first,
	 * so if the query or insert fails after that, those rows stay gone and the exception is
	 * rethrown.
	 */
	public void setInvComputerToManagedSWRel(List<Long> softwareIDList) throws Exception {
		String sourceMethod = "setInvComputerToManagedSWRel";
		//Rebuild the InvComputerToManagedSWRel rows of the given managed software:
		//delete the existing rows, then insert one row per computer and managed software with its installation count
		DataAccess.delete(new Criteria(Column.getColumn("InvComputerToManagedSWRel","MANAGED_SW_ID"),softwareIDList.toArray(),8));
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
		query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
		query.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
		query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID"));
		query.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID"));
		// Counts install rows per computer and managed software. For example, a computer with two
		// versions that both map to one managed software gets INSTALLATION_COUNT 2.
		query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
		ArrayList groupList = new ArrayList();
		groupList.add(new Column("InvManagedSW", "MANAGED_SW_ID"));
		groupList.add(new Column("InvSWInstalled", "COMPUTER_ID"));
		GroupByClause groupBy = new GroupByClause(groupList);
		query.setGroupByClause(groupBy);
		query.setCriteria(new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), softwareIDList.toArray(), 8));
		DataObject newdobj = DataAccess.constructDataObject();
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				Object resourceID = ds.getValue(1);
				Object value = ds.getValue(2);
				Object count = ds.getValue(3);
				// Rows with any null column are skipped rather than inserted.
				if (resourceID == null || value == null || count == null) {
					continue;
				}
				Row newRow = new Row("InvComputerToManagedSWRel");
				newRow.set("COMPUTER_ID", resourceID);
				newRow.set("MANAGED_SW_ID", value);
				newRow.set("INSTALLATION_COUNT", count);
				newdobj.addRow(newRow);
			}
			DataAccess.add(newdobj);
			ds.close();
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", ex);
			throw ex;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while closing connection : ", ex);
				throw ex;
			}
		}
	}
	/**
	 * Returns the children that were in the previous list but not in the current one. For example,
	 * previous [1, 2, 3] and current [2] gives [1, 3]. A null previous list yields an empty list,
	 * and removeAll drops every repeat of a removed ID.
	 */
	public ArrayList<Long> getRemovedChildSWList(List<Long> prevParentChildList, List<Long> currentParentChildList) {
		ArrayList<Long> removedSWList = new ArrayList<Long>();
		if(prevParentChildList != null) {
			removedSWList.addAll(prevParentChildList);
			removedSWList.removeAll(currentParentChildList);
		}
		return removedSWList;
	}
	
	/**
	 * True only when IS_USAGE_PROHIBITED equals 2. Any failure, including a missing InvSW row, is
	 * logged and reported as not prohibited.
	 */
	public boolean getProhibitedStatus(Long previousParentID) {
		try {
			Criteria crit  = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), previousParentID, 0);
			DataObject dobj = DataAccess.get("InvSW", crit);
			int usage = (Integer)dobj.getFirstRow("InvSW").get("IS_USAGE_PROHIBITED");
			if(usage != 2) {
				return false;
			} else {
				return true;
			}
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass ,"getProhibitedStatus","Exception occurred while getting prohibited software status ", e);
			return false;
		}
	}
}
