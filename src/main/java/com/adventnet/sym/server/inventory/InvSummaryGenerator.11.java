package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds inventory summary rows, binds and runs the per-identifier summary queries, and refreshes
 * summary counts for modified remote offices.
 */
public class InvSummaryGenerator {

	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
	private static String sourceClass = "InvSummaryGenerator";

	/**
	 * Inserts one row into summaryTableName: primary-key columns from primaryColumnHash, then each
	 * count from summaryInfoHash. Both exceptions are logged and rethrown.
	 */
	private static void populateSummaryTable(Hashtable summaryInfoHash, String summaryTableName, Hashtable primaryColumnHash) throws Exception {
		final String sourceMethod = "populateSummaryTable";
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			Row summaryRow = new Row(summaryTableName);
			List primaryKeys = Collections.list(primaryColumnHash.keys());
			SyMLogger.info(logger, sourceClass, sourceMethod, "primaryColumns : "+primaryKeys);
			for(int i=0; i<primaryKeys.size(); i++) {
				summaryRow.set((String)primaryKeys.get(i), primaryColumnHash.get(primaryKeys.get(i)));
			}
			for(Enumeration e= summaryInfoHash.keys() ; e.hasMoreElements(); ) {
				String key=(String)e.nextElement();
				// These two keys are not written as counts, so a primary column of the same name
				// keeps the value set in the loop above.
				if("RESOURCE_ID".equals(key) || "BRANCH_OFFICE_ID".equals(key))
				{
					continue;
				}
				// The value is parsed from its string form, so Integer, Long or numeric String
				// values all work: "12" becomes 12. "3.5" or a Long beyond int range throws
				// NumberFormatException, which the generic catch logs and rethrows.
				Integer value=Integer.valueOf(summaryInfoHash.get(key).toString())	;
				summaryRow.set(key, value);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Summary Row after updating : "+summaryRow);
			dataObject.addRow(summaryRow);
			SyMUtil.getPersistence().add(dataObject);
			SyMLogger.info(logger, sourceClass, sourceMethod, summaryTableName+" table has been updated successfully");
		} catch(DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating summary table", e);
			throw e;
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating summary table", e); 
			throw e;
		}
	}
	
	 /*
	  * Binds the parameters needed by the given SQL identifier
	  * and executes the summary query.
	  */
	private static void executeSummaryQuery(int sqlIdentifier, HashMap variableProps, String sourceMethod) throws Exception{
			 RelationalAPI relationalAPI = RelationalAPI.getInstance();
			 Connection connection = null;
			 try{
				 connection = relationalAPI.getConnection();
				 String sql = SQLProvider.getInstance().getSQLString(sqlIdentifier, null );
				 // When the check flags the SQL, nothing runs and no exception is thrown. The only
				 // trace is the warning below, so callers cannot tell a skipped query from a
				 // successful one.
				 if( !InvUtil.isSQLInjectionAttempted(sql) )
				{
					PreparedStatement preparedStatement = connection.prepareStatement(sql);
					// Each case must bind values in the order of the placeholders in that
					// identifier's SQL. Some values appear at several positions, such as
					// CUSTOMER_ID at 2 and 3 for 31030. Every key a case reads must be present: a
					// missing Long fails on unboxing and a missing DOMAIN_NAME fails on toString,
					// both with NullPointerException.
					switch(sqlIdentifier){
						case 31030 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31031 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31032 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31033 : 
							preparedStatement.setLong(1, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(2, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(3, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(5, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(6, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(7, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(8, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(9, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31034 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31035 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31036 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							break;
						case 31037 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31038 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31039 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31040 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31041 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31042 : 
							preparedStatement.setLong(1, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(2, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(3, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(5, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(6, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(7, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(8, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(9, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31043 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31044 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31045 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							break;
						case 31046 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31047 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						// Any other identifier runs with no parameters bound, so its SQL must have
						// no placeholders.
						default :break;
					}
					SyMLogger.info(logger, sourceClass, sourceMethod, "Going to execute the query : " + preparedStatement.toString());
				 preparedStatement.execute();
				 SyMLogger.info(logger, sourceClass, sourceMethod, "Executed " + sourceMethod + " query successfully..");
				}
				else
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in  Query ID :" + sqlIdentifier);
				
				}
			 }
			 catch(Exception e){
				 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating summary..", e);
				 throw e;
			 }
			 finally{
				 // Closing in finally releases the connection even when binding or execution
				 // throws. A close failure is only logged, so it never replaces the exception
				 // already being rethrown.
				 try{
					 if(connection != null){
					 connection.close();
					 }
				 }
				 catch(Exception e){
					 SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", e);
				 }
			 }
		 }
	
	/**
	 * Writes one copy of every fromTable row per entry in adminList, each with that entry's
	 * TECH_ID. Each source row is added in its own call, so a failure part way leaves the earlier
	 * rows already stored. adminList entries may be Long or numeric String, since they are parsed
	 * from toString.
	 */
	private void copySummaryForTechnicians(DataObject dataObject, String fromTable, String toTable, List adminList) throws Exception{
		final String sourceMethod = "copySummaryForTechnicians";
		Thread.dumpStack();
		try{
				List columnNames = MetaDataUtil.getTableDefinitionByName(toTable).getColumnNames();
				Iterator iterator = dataObject.getRows(fromTable);
				while(iterator.hasNext()){
					DataObject newDataObject = SyMUtil.getPersistence().constructDataObject();
					Row row = (Row)iterator.next();
					Map map = new HashMap();
					for (int i=0 ; i<columnNames.size(); i++){
						String columnName = columnNames.get(i).toString();
						// TECH_ID is left out of the shared map because it is set separately for
						// each copy below.
						if (!columnName.equalsIgnoreCase("TECH_ID")){  //No I18N
							map.put(columnName, row.get(columnName));
						}
					}
					for (int i=0 ; i<adminList.size(); i++ ){ 
						Row newRow = new Row(toTable);
						Long technicianID = Long.valueOf(adminList.get(i).toString());
						newRow.setAll(map);
						// Set after setAll so the per-administrator value is the one stored.
						newRow.set("TECH_ID", technicianID); //No I18N
						newDataObject.addRow(newRow);
					}
					DataAccess.add(newDataObject);		
				}
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while copying summary..", e); 
			throw e;
		}
	}
	
	/**
	 * This method copies the rows of fromTable<br>
	 * into toTable for the given technician
	 */
	private boolean populateSummaryDOToTechnicianTable(DataObject dataObject, String fromTable, String toTable, Long technicianID) throws Exception{
		final String sourceMethod = "populateSummaryDOToTechnicianTable";
		boolean updated = false;
		try{
				List columnNames = MetaDataUtil.getTableDefinitionByName(toTable).getColumnNames();
				Iterator iterator = dataObject.getRows(fromTable);
				DataObject newDataObject = SyMUtil.getPersistence().constructDataObject();

				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Row newRow = new Row(toTable);
					newRow.set("TECH_ID", technicianID);  //No I18N
					for (int i=0 ; i<columnNames.size(); i++){
						String columnName = columnNames.get(i).toString();
						// Skipped so the technicianID set above is not replaced by the source
						// row's TECH_ID.
						if (!columnName.equalsIgnoreCase("TECH_ID")){
							newRow.set(columnName, row.get(columnName));
						}
					}
					newDataObject.addRow(newRow);
					updated = true;
				}
					SyMUtil.getPersistence().add(newDataObject);
					return updated;
		}
		catch(DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while copying summary..", e); 
			throw e;
		}
		catch(MetaDataException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "MetaDataException occurred while copying summary..", e); 
			throw e;
		}
	}
	
	/**
	 * True when InvTechSWSummary holds any row for softwareId. A DataAccessException is logged and
	 * reported as false, the same as no row.
	 */
	private boolean isTechSWSummaryEntryPresent(long softwareId, long techId) {
		SelectQuery query = new SelectQueryImpl(new Table("InvTechSWSummary"));
		Column softIdCol = new Column("InvTechSWSummary", "SOFTWARE_ID");
		Column techIdCol = new Column("InvTechSWSummary", "TECH_ID");
		Criteria criteria = new Criteria(softIdCol, Long.valueOf(softwareId), 0);
		query.addSelectColumn(softIdCol);
		query.addSelectColumn(techIdCol);
		query.setCriteria(criteria);
		
		try {
			DataObject dObj = DataAccess.get(query);
			if(dObj == null || dObj.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in isTechSWSummaryEntryPresent() method", e);
		}
		return false;
	}
	
	/**
	 * Collects SOFTWARE_ID of InvSW rows whose IS_USAGE_PROHIBITED equals 2. After a
	 * DataAccessException the list holds only the ids read so far, possibly none.
	 */
	private List getProhibitedSWId() {
		long softId = 0;
		SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
		Column isProhibitedCol = new Column("InvSW", "IS_USAGE_PROHIBITED");
		Column softwareIdCol = new Column("InvSW", "SOFTWARE_ID");
		Criteria criteria = new Criteria(isProhibitedCol, Integer.valueOf(2), 0);
		query.addSelectColumn(isProhibitedCol);
		query.addSelectColumn(softwareIdCol);
		query.setCriteria(criteria);
		List prohibitedSoftIdList = new ArrayList();
		try {
			DataObject dObj = DataAccess.get(query);
			Iterator rowIterator = dObj.getRows("InvSW");
			while(rowIterator.hasNext()) {
				Row row = (Row)rowIterator.next();
				softId = (Long) row.get("SOFTWARE_ID");
				prohibitedSoftIdList.add(softId);
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWId() method", e);
		}
		return prohibitedSoftIdList;
	}
	
	/**
	 * Runs InvSWUtils.updateLicensedSoftwareIDs for each software id with that IS_USAGE_PROHIBITED
	 * value and no joined InvTechSWSummary row. Nothing runs when the query finds no rows or
	 * fails.
	 */
	private static void uninstalledProhSWHandler() {
		DataObject dObj = getProhitedSWUninstalledDO();
		if(dObj != null) {
			updateTechSWSummary(getProhibiteSWUninstalledList(dObj));
		}
	}
	
	private static DataObject getProhitedSWUninstalledDO() {
		DataObject dObj = null;
		SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
		Column softIdCol = new Column("InvSW", "SOFTWARE_ID");
		Column isUsageProhibitedCol = new Column("InvSW", "IS_USAGE_PROHIBITED");
		Column techSoftIdCol = new Column("InvTechSWSummary", "SOFTWARE_ID");
		Column techIdCol = new Column("InvTechSWSummary", "TECH_ID");
		
		Join join1 = new Join("InvSW", "InvTechSWSummary",
				new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"},
				1);
		Criteria isUsageProhCriteria = new Criteria(isUsageProhibitedCol, Integer.valueOf(2), 0);
		// Matching the joined InvTechSWSummary.SOFTWARE_ID against null keeps only InvSW rows with
		// no summary row on the joined side.
		Criteria softwareIdCriteria = new Criteria(techSoftIdCol, null, 0);
		Criteria criteria = isUsageProhCriteria.and(softwareIdCriteria);
		query.addSelectColumn(softIdCol);
		query.addSelectColumn(isUsageProhibitedCol);
		query.addSelectColumn(techIdCol);
		query.addSelectColumn(techSoftIdCol);
		query.addJoin(join1);
		query.setCriteria(criteria);
		
		try {
			dObj = DataAccess.get(query);
			if(dObj == null || dObj.isEmpty()) {
				return null;
			} else {
				return dObj;
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWUninstalledDO() method", e);
		}
		// Null means both "no rows" and "query failed"; callers treat the two the same.
		return null;
	}
	
	/**
	 * Only the InvSW rows of dObj are read. A null or empty dObj gives an empty list.
	 */
	private static List<Long> getProhibiteSWUninstalledList(DataObject dObj) {
		long softId = 0;
		List<Long> prohSWUninstalledList = new ArrayList<Long>();
		if(dObj != null && !dObj.isEmpty()) {
			try {
				Iterator rowIterator = dObj.getRows("InvSW");
				while(rowIterator.hasNext()) {
					Row row = (Row)rowIterator.next();
					softId = (Long) row.get("SOFTWARE_ID");
					prohSWUninstalledList.add(softId);
				}
			} catch (DataAccessException e) {
				logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWUninstalledList() method", e);
			}
		}
		return prohSWUninstalledList;
	}
	
	private static void updateTechSWSummary(List<Long> swList) {
		for(long softId: swList) {	
			InvSWUtils.updateLicensedSoftwareIDs(softId);
		}
	}

	
	/**
	 * Regenerates summaries for remote offices that InvDBUtil reports as modified since the stored
	 * overall summary time. With no stored time the cutoff is 0. A non-numeric stored value throws
	 * NumberFormatException.
	 */
	public void generateModifiedROSummaryCounts()throws Exception
	{
		Boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
		String overallSummGenTime = InvDBUtil.getInvParameter("OVERALL_SUMMARY_GENERATION_TIME");
		Long sumGentime = overallSummGenTime==null?0L : Long.parseLong(overallSummGenTime);		
		List<Long> modifiedROs = InvDBUtil.getROModifiedROs(sumGentime);
		if(modifiedROs.size()>0){
			DataObject dataObject = DataAccess.get("BranchOfficeDetails", (Criteria)null); 	
			// For MSP each office's customer is resolved from BranchOfficeDetails, and only the
			// complete office summary is rebuilt. No per-technician counts are generated on this
			// path.
			if(isMSP)
			{
				for(Long modifiedRO: modifiedROs)
				{
					Long customerID= InvDBUtil.getCustomerIDForRemoteOffice(modifiedRO,dataObject);
					generateCompleteROSummary(customerID,modifiedRO);
				}
			}
			else
			{								
				Long customerID=CustomerInfoUtil.getInstance().getDefaultCustomer();
				ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer"); //No I18N
	    	    List<Long> invUsers= DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");   //No I18N
	    	    // adminList becomes the users holding both roles. invUsers keeps only
	    	    // Inventory_Read users without All_Managed_Computer. For example, adminList
	    	    // {1,2,3} and invUsers {2,3,4} give adminList {2,3} and invUsers {4}.
	    	    List common=new ArrayList(adminList);
	    	    common.retainAll(invUsers);
	    	    // The cast holds because common was created as an ArrayList.
	    	    adminList=(ArrayList)common;
	    	    invUsers.removeAll(adminList);
				for(Long modifiedRO: modifiedROs)
				{
					generateCompleteROSummary(customerID,modifiedRO);
					List<Long> loginids = InvDBUtil.getLoginIDSForRemoteOffices(modifiedRO);
					// Only login ids of this office that are in the reduced invUsers get a
					// technician summary. Holders of both roles are left out.
					loginids.retainAll(invUsers);
					for(Long loginID:loginids)
					{
						generateTechnicianROSummaryCounts(loginID,customerID,modifiedRO);
					}
				}
			}
		}
	}

}
