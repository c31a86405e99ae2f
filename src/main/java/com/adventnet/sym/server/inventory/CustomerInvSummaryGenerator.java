/*
 * Builds inventory summary counts for one customer and stores them in the InvCompleteSummary and
 * InvCompleteOSSummary tables. generateCustomerInventorySummary loads the customer's
 * InvCompleteSummary row and zeroes its counter columns. It then passes that one DataObject
 * through the audit, software-type, prohibited-software, license-compliance and expired-license
 * steps before a single update persists it. Each step runs a grouped count query limited to the
 * customer and writes the counts into the row keyed by CUSTOMER_ID, creating the row if none
 * exists. generateOSSummaryForCustomer works on its own: it replaces the customer's OS rows with
 * fresh per-OS counts and adds an Unknown remainder. Every step logs and swallows its own
 * exceptions and returns whatever it had filled in.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CustomerInvSummaryGenerator {

	/**
	 * Shared by every method; all progress and error messages go to this named log.
	 */
	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
	private static String sourceClass = "CustomerInvSummaryGenerator";
	/**
	 * Holds the lazily created instance; the class has no instance fields, so the instance carries
	 * no state between calls.
	 */
	private static CustomerInvSummaryGenerator custInvSummaryGenerator =null;

	public static CustomerInvSummaryGenerator getInstance(){
		if(custInvSummaryGenerator == null ){
			custInvSummaryGenerator = new CustomerInvSummaryGenerator();
		}
		return custInvSummaryGenerator;
	}

	/**
	 * Order matters: zeroing comes before the audit and software-type steps because those add to
	 * the current column values. Any exception thrown here skips the final update, so nothing from
	 * this run is saved.
	 */
	public void generateCustomerInventorySummary(Long customerID) {
		String sourceMethod = "generateCustomerInventorySummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started generating inventory complete summary");
		DataObject dobj = null;
		// Matches only the requested customer's existing summary row; if there is none, dobj
		// starts empty and later steps add a new row.
		Criteria cri = new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
		try {
			dobj = SyMUtil.getPersistence().get("InvCompleteSummary", cri);
			// Without this reset, MANAGED_COMPUTER, the scan counts and TOTAL_SW would add this
			// run's counts on top of the values stored by the previous run.
			dobj = initializeInvSummaryColumns(dobj);
			dobj = generateAuditSummaryForCustomer(dobj,customerID);
			dobj = generateSWSummaryForCustomer(dobj,customerID);
			dobj = generateLicenseSummaryForCustomer(dobj,customerID);
			// Reached only when loading, zeroing and every step finish without throwing; the steps
			// catch their own exceptions, so a failed step still leaves a partial summary that is
			// saved.
			SyMUtil.getPersistence().update(dobj);
		} catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in generateCustomerInventorySummary : storing in dobj : ",e);
		}	
		SyMLogger.debug(logger, sourceClass, sourceMethod, "dobj : {0}", dobj);	 
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished generating inventory complete summary");
	}

	/**
	 * Expects a dataset whose first column is the customer ID (Long) and whose second is a count
	 * (Integer). Each count overwrites columnName on that customer's row. A missing row is created
	 * with only CUSTOMER_ID, the count and the timestamp. An exception is logged, and rows already
	 * handled stay in dobj. Example: dataset (7, 3) with columnName PROHIBITED_SW sets
	 * PROHIBITED_SW=3 on customer 7's row.
	 */
	private DataObject populateCustomerWiseSummary(DataObject dobj,DataSet ds,String columnName) {
		try {
			while(ds.next()){
				// Positions follow the select order in the callers: the group-by customer column
				// first, then the count.
				Long custid = (Long) ds.getValue(1);
				Criteria crit = new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), custid,QueryConstants.EQUAL);
				Row res = dobj.getRow("InvCompleteSummary", crit);
				if(res == null){
					Row row = new Row("InvCompleteSummary");
					row.set("CUSTOMER_ID", custid);
					row.set(columnName, (Integer) ds.getValue(2));
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					dobj.addRow(row);							
				}else{
					res.set(columnName, (Integer) ds.getValue(2));
					res.set("DB_UPDATED_TIME", System.currentTimeMillis());
					dobj.updateRow(res);						
				}
			}			
		} catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in populateCustomerWiseSummary : storing in dobj : ",e);
		}
		return dobj;
	}

	/**
	 * Counts managed computers per customer and scan status, then folds those groups into the scan
	 * columns and MANAGED_COMPUTER of the summary row. Returns dobj even when the query fails.
	 */
	public DataObject generateAuditSummaryForCustomer(DataObject dobj,Long customerID) {
		String sourceMethod = "generateAuditSummaryForCustomer";
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method generateAuditSummaryForCustomer started");
		Connection conn = null;
		DataSet ds = null;
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getAuditSummaryCount started");
		try {		
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			// A left join keeps computers that have no InvClientScanStatus row; they come back
			// with a null SCAN_STATUS and are counted as not scanned.
			query.addJoin(new Join("Resource","InvClientScanStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			// The scope criteria from SoMUtil are combined with the customer filter, so only
			// computers inside the current scope are counted.
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria(); 
			criteria  = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			// A distinct count, so each computer is counted once within its customer and status
			// group.
			Column selectCol = new Column("ManagedComputer","RESOURCE_ID").distinct().count();
			Column grpByCol1 = new Column("Resource","CUSTOMER_ID");
			Column grpByCol2 = new Column("InvClientScanStatus","SCAN_STATUS");
			List list = new ArrayList();
			list.add(grpByCol1);
			list.add(grpByCol2);
			GroupByClause grp = new GroupByClause(list);
			query.setGroupByClause(grp);
			query.addSelectColumn(grpByCol1);
			query.addSelectColumn(grpByCol2);
			query.addSelectColumn(selectCol);	 
      
			RelationalAPI relapi = RelationalAPI.getInstance();
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : {0}",
					relapi.getSelectSQL(query));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);

			while(ds.next()){

				boolean newRow=false;
				Long custid = (Long)ds.getValue("CUSTOMER_ID");			
				Integer scanStatus = (Integer)ds.getValue("SCAN_STATUS");
				// The count is the third selected column, after CUSTOMER_ID and SCAN_STATUS.
				Integer count = (Integer)ds.getValue(3);
				Criteria crit = new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), custid,QueryConstants.EQUAL);
				Row res = dobj.getRow("InvCompleteSummary", crit);
				// A newly created row gets 0 in every summary column, so the additions below start
				// from zero rather than hitting null.
				if(res == null){
					Row  row= new Row("InvCompleteSummary");
					row.set("CUSTOMER_ID", custid);
					Iterator itr = getInvSummaryColumns().iterator();
					while(itr.hasNext()){
						row.set(itr.next()+"", new Integer(0));
					}
					res = row;
					newRow = true;
				}
				res.set("DB_UPDATED_TIME", System.currentTimeMillis());	

				// Status groups are sorted into buckets. Null or -1 adds to NOT_SCANNED_COUNT.
				// Statuses 0 and 4 both add to SCAN_FAILED_COUNT. Status 2 sets
				// SCAN_SUCCESS_COUNT. Any other status is counted only in MANAGED_COMPUTER.
				// Example: groups 0:3, 4:2, 2:10 and null:1 give failed 5, success 10, not scanned
				// 1 and managed computers 16.
				if(scanStatus!=null && scanStatus != -1){
					if(scanStatus == 0 || scanStatus == 4){
						Integer scanFailed = (Integer)res.get("SCAN_FAILED_COUNT");
						// Adds only when the column already holds a value; after zeroing or row
						// creation it holds 0.
						if(scanFailed!=null){
							res.set("SCAN_FAILED_COUNT",count+scanFailed);		
						}
					}
					else if (scanStatus == 2){
						res.set("SCAN_SUCCESS_COUNT",count);
					}
				}else{
					Integer notScannedCount = (Integer)res.get("NOT_SCANNED_COUNT");
					if(notScannedCount!=null){
						res.set("NOT_SCANNED_COUNT",count+notScannedCount);
					}
				}				
				// Every status group adds to MANAGED_COMPUTER, so it ends up as the total of
				// computers across all groups.
				Integer managedComputer = (Integer)res.get("MANAGED_COMPUTER");
				if(managedComputer!=null){
					res.set("MANAGED_COMPUTER",count+managedComputer);	
				}
				// A row built in this loop must be added; a row already in dobj is updated in
				// place.
				if(newRow){
					dobj.addRow(res);
				}else{
					dobj.updateRow(res);
				}

			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting sw compliance count", ex);
		}catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception Occurred in generateAuditSummaryForCustomer : storing in dobj : ",e);
		}finally{
			// Both resources are closed in one try, so if closing the connection throws, the
			// dataset close is skipped and only the error is logged.
			try {
				if(conn != null)
				{
					conn.close();
				}
				if(ds != null)
				{
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Could not close the connection!!", e);
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"dobj after setting audit summary {0}", dobj);		
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method generateAuditSummaryForCustomer Ended");
		return dobj;
	}

	/**
	 * Rebuilds the customer's InvCompleteOSSummary rows. Computers are counted per OS name, each
	 * name is bucketed into the first matching entry of the default OS list, and one row is
	 * written per bucket. Whatever matches no bucket goes into an Unknown row.
	 * generateCustomerInventorySummary does not call this method.
	 */
	public void generateOSSummaryForCustomer(Long customerID)  {

		String sourceMethod = "generateOSSummaryForCustomer";
		Long startTime = System.currentTimeMillis();
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method generateOSSummaryForCustomer started");
		Connection conn = null;
		DataSet ds = null;
		try {
		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Resource","InvComputer",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Resource","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			// A plain count of resource IDs per customer and OS name, not a distinct count.
			Column selectCol = new Column("Resource","RESOURCE_ID").count();
			Column grpByCol1 = new Column("Resource","CUSTOMER_ID");
			Column grpByCol2 = new Column("Computer","OS_NAME");
			List list = new ArrayList();
			list.add(grpByCol1);
			list.add(grpByCol2);
			GroupByClause grp = new GroupByClause(list);
			selectQuery.setGroupByClause(grp);
			selectQuery.addSelectColumn(grpByCol1);
			selectQuery.addSelectColumn(grpByCol2);
			selectQuery.addSelectColumn(selectCol);	
			
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria(); 
			criteria  = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);

			// New rows are collected in this empty DataObject and inserted together at the end.
			DataObject osCntDO = DataAccess.constructDataObject();
			// The customer's old OS rows are removed before the query runs. If a later step
			// throws, nothing is added in their place.
			DataAccess.delete("InvCompleteOSSummary", new Criteria(Column.getColumn("InvCompleteOSSummary", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			Hashtable osSummaryHash = new Hashtable();
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get os summary count : {0}",
					relapi.getSelectSQL(selectQuery));
			ds = relapi.executeQuery(selectQuery, conn);
			ArrayList osList = new ArrayList();
			// Unknown is taken out of the list because it is computed as a remainder. The copy
			// without Server is used to tell whether a name also matches a specific OS entry.
			osList.addAll(InvDBUtil.getDefaultOSList());
			osList.remove("Unknown");
			ArrayList osListWithoutServer = new ArrayList();
			osListWithoutServer.addAll(osList);
			osListWithoutServer.remove("Server");
			Hashtable osSummHash = new Hashtable();
			// totalCnt sums every group and summaryCnt sums only the groups placed into a bucket;
			// their difference becomes the Unknown count.
			int totalCnt = 0;
			int summaryCnt = 0;

			while(ds.next()){

				Long custid = (Long)ds.getValue(1);
				String osType = ds.getValue(2)+"";
				Integer count = (Integer)ds.getValue(3);
				totalCnt = totalCnt + count;

				// A fresh bucket map starts only for a customer ID not yet seen. The query filters
				// on one customer, so all groups share one ID and keep adding into the same map.
				if(osSummaryHash.get(custid) == null){
					osSummHash = new Hashtable();
				}

				// Names are lowercased before normalizing. Example: "Mac OS X Server 10.6"
				// contains "os x" and "server" and becomes "Mac OS Server", and "Red Hat
				// Enterprise Linux" becomes "Redhat". Later comparisons lowercase again because
				// these replacement names are mixed case.
				osType = osType.toLowerCase();

				if((osType.contains("mac") || osType.contains("os x")) && osType.contains("server")){
					osType = "Mac OS Server";
				}
				else if(osType.contains("mac") || (osType.contains("os x") && !osType.contains("server"))){
					osType = "Mac OS X";
				}
				if(osType.toLowerCase().contains("red hat") || osType.toLowerCase().contains("redhat")){
					osType = "Redhat";
				}
				else if(osType.toLowerCase().contains("solaris")){
					osType = "Solaris";
				}
				else if(osType.contains("oracle") && !osType.contains("solaris")){
					osType = "Oracle";
				}

				// Entries are tried in list order using a case-insensitive substring test. The
				// first entry that matches and is not skipped takes the whole group count, and the
				// break stops the search.
				for(int y=0;y<osList.size();y++){

					String type = (String)osList.get(y);

					if(osType.toLowerCase().contains(type.toLowerCase())){

						SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking if its a server and if it is Mac..");

						final String finalOsType = osType.toLowerCase();
						// Collects the specific, non-Server entries whose lowercase text appears
						// in the OS name. A non-empty result means the generic Server entry must
						// not claim this name.
						ArrayList  matchedElements = (ArrayList) osListWithoutServer.stream()
								.map(i -> i.toString().toLowerCase())
								.filter(str -> finalOsType.contains((CharSequence) str))
								.collect(Collectors.toList());

						// Skip the generic "Server" type when a specific OS matched, and R2/non-R2 Windows Server mismatches
						if((type.equals("Server") && matchedElements.size() > 0) || 
								(type.toLowerCase().contains("windows server") && !type.toLowerCase().contains("r2") && osType.toLowerCase().contains("r2")) || 
								(type.toLowerCase().contains("windows server") && type.toLowerCase().contains("r2") && !osType.toLowerCase().contains("r2"))){

						}
						else{

							// Adds to any count the same bucket already received from an earlier
							// OS name in this loop.
							int oldCnt = 0;
							if(osSummHash.get(type)!=null){
								oldCnt = (Integer)osSummHash.get(type);
							}
							int tempCount = count + oldCnt;

							osSummHash.put(type, tempCount);
							summaryCnt = summaryCnt + count;
							break;
						}
					}
				}

				// Stores the bucket map under the customer ID on every pass; putting the same map
				// again is harmless.
				osSummaryHash.put(custid, osSummHash);

			}

			
			// One row is written per bucket for each customer found in the query.
			Enumeration enume = osSummaryHash.keys();

			while(enume.hasMoreElements()){
				Long customerId = (Long)enume.nextElement();
				SyMLogger.info(logger, sourceClass, sourceMethod, "customerID :  {0}", customerId);
				Hashtable osHash = (Hashtable)osSummaryHash.get(customerId);
				SyMLogger.info(logger, sourceClass, sourceMethod, "osHash : {0}", osHash);
				Enumeration enumeration = osHash.keys();

				while(enumeration.hasMoreElements()){
					String os = (String)enumeration.nextElement();
					int osCount = (Integer)osHash.get(os);

					SyMLogger.info(logger, sourceClass, sourceMethod, "os : {0}", os);
					SyMLogger.info(logger, sourceClass, sourceMethod, "osCount : {0}", osCount);

					Row row = new Row("InvCompleteOSSummary");
					row.set("CUSTOMER_ID",customerId);
					row.set("OS_TYPE",os);
					row.set("OS_COUNT",osCount);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					osCntDO.addRow(row);
				}
				
				// Computed from the totals over all groups; with the single-customer filter this
				// equals the customer's remainder. Example: totalCnt 20 and summaryCnt 17 give an
				// Unknown row of 3. A remainder of 0 writes no Unknown row.
				int unknownCount = totalCnt-summaryCnt;
				
				if(unknownCount>0){
					Row unknownCnt = new Row("InvCompleteOSSummary");
					unknownCnt.set("CUSTOMER_ID",customerId);
					unknownCnt.set("OS_TYPE","Unknown");
					unknownCnt.set("OS_COUNT",totalCnt-summaryCnt);
					unknownCnt.set("DB_UPDATED_TIME", System.currentTimeMillis());
					osCntDO.addRow(unknownCnt);
				}
			}
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "os : Unknown");
			SyMLogger.info(logger, sourceClass, sourceMethod, "osCount : {0}", new Integer[]{totalCnt-summaryCnt});
			SyMLogger.info(logger, sourceClass, sourceMethod, "totalCnt : {0}", new Integer[]{totalCnt});
			SyMLogger.info(logger, sourceClass, sourceMethod, "summaryCnt : {0}", new Integer[]{summaryCnt});
			
			// All collected rows are inserted in one add call after the bucket loop finishes.
			DBHandlerFactoryProvider.getDBHandler().add(osCntDO);
		}
		catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting sw compliance count", ex);
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting os summary", ex);
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting software count by type", ex);
		}catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in generateOSSummaryForCustomer : storing in dobj : ",e);
		}finally{
			try {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"time taken in ms : {0}", (System.currentTimeMillis()-startTime));
				// Unlike the other methods, this one closes the dataset before the connection.
				if(ds!= null) {
					ds.close();  
				}
				if(conn != null) {
					conn.close(); }
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Could not close the connection!!", e);
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method generateOSSummaryForCustomer ended returning..");
	}

	/**
	 * Software type counts run first and set COMMERCIAL_SW, NON_COMMERCIAL_SW and TOTAL_SW. The
	 * prohibited count then overwrites only PROHIBITED_SW.
	 */
	private DataObject generateSWSummaryForCustomer(DataObject dobj,Long customerID) {
		dobj = getSWCountbyTypeForCustomer(dobj,customerID);
		// Counts software whose IS_USAGE_PROHIBITED equals 2 and stores the result in
		// PROHIBITED_SW.
		dobj = getSWCountByAccessTypeForCustomer(dobj, 2,"PROHIBITED_SW",customerID);		
		return dobj;
	}

	/**
	 * Counts distinct managed software IDs per customer on in-scope computers. The result is
	 * written into columnName through populateCustomerWiseSummary. A null accessType drops the
	 * IS_USAGE_PROHIBITED filter.
	 */
	private DataObject getSWCountByAccessTypeForCustomer(DataObject dobj, Integer accessType,String columnName,Long customerID) {
		String sourceMethod = "getSWCountByAccessTypeForCustomer";
		Connection conn = null;
		DataSet ds = null;
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountByAccessTypeForCustomer started");
		int count = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			// Inner joins down to InvManagedSW, so only installed software that has a managed
			// software entry is counted.
			query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvSW","InvManagedSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria(); 
			criteria  = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));

			if (accessType != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW",
						"IS_USAGE_PROHIBITED"), accessType, QueryConstants.EQUAL));
			} 
			query.setCriteria(criteria);
			Column selectCol = new Column("InvManagedSW","MANAGED_SW_ID").distinct().count();
			Column grpByCol = new Column("Resource","CUSTOMER_ID");
			List list = new ArrayList();
			list.add(grpByCol);
			GroupByClause grp = new GroupByClause(list);
			query.setGroupByClause(grp);
			query.addSelectColumn(grpByCol);
			query.addSelectColumn(selectCol);	 
			RelationalAPI relapi = RelationalAPI.getInstance();			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by access type : {0}",
					relapi.getSelectSQL(query));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);

			dobj = populateCustomerWiseSummary(dobj,ds,columnName);
							
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"count obtained after query : {0}", count);
		}
		catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting software count by type", ex);
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting software count by type", ex);
		} finally{
			try {
				if(conn != null)
				{
					conn.close();
				}
				if(ds != null)
				{
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Could not close the connection!!", e);
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Software Count for ACCESS_TYPE = {0} is : {1}", new Object[]{accessType,dobj});
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountbyType ended returning {0}", dobj);
		return dobj;
	}		

	/**
	 * Counts distinct managed software IDs per customer and SW_TYPE on in-scope computers. Each
	 * type is written into its own column, and every type is added into TOTAL_SW.
	 */
	private DataObject getSWCountbyTypeForCustomer(DataObject dobj,Long customerID) {
		String sourceMethod = "getSWCountbyTypeForCustomer";
		Connection conn = null;
		DataSet ds = null;
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountbyTypeForCustomer started");
		try {		
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled","InvManagedSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
			// Joins InvManagedSW's MANAGED_SW_ID to InvSW's SOFTWARE_ID, so SW_TYPE is read from
			// the managed software's own InvSW row.
			query.addJoin(new Join("InvManagedSW","InvSW",new String[]{"MANAGED_SW_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria(); 
			criteria  = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
			query.setCriteria(criteria);  
			Column selectCol = new Column("InvManagedSW","MANAGED_SW_ID").distinct().count();
			Column grpByCol1 = new Column("Resource","CUSTOMER_ID");
			Column grpByCol2 = new Column("InvSW","SW_TYPE");
			List list = new ArrayList();
			list.add(grpByCol1);
			list.add(grpByCol2);
			GroupByClause grp = new GroupByClause(list);
			query.setGroupByClause(grp);
			query.addSelectColumn(grpByCol1);
			query.addSelectColumn(grpByCol2);
			query.addSelectColumn(selectCol);	 
			RelationalAPI relapi = RelationalAPI.getInstance();			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by sw type : {0}",
					relapi.getSelectSQL(query));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);

			while(ds.next()){
				boolean newRow=false;
				Long custid = (Long) ds.getValue(1);
				// Unboxing to int throws NullPointerException on a null SW_TYPE. The generic catch
				// logs it, and the remaining groups are not processed.
				int swType = (Integer)ds.getValue(2);
				Integer count = (Integer) ds.getValue(3);
				Criteria crit = new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), custid,QueryConstants.EQUAL);
				Row res = dobj.getRow("InvCompleteSummary", crit);
				// A row created here is not zeroed, so its TOTAL_SW stays null and the addition
				// below is skipped for it.
				if(res == null){
					Row  row= new Row("InvCompleteSummary");
					row.set("CUSTOMER_ID", custid);
					res = row;
					newRow = true;
				}
				res.set("DB_UPDATED_TIME", System.currentTimeMillis());				
				// Type 1 sets COMMERCIAL_SW and type 2 sets NON_COMMERCIAL_SW; any other type only
				// contributes to TOTAL_SW.
				switch(swType){
				case 1:res.set("COMMERCIAL_SW",count);
				break;
				case 2:res.set("NON_COMMERCIAL_SW",count);
				break;
				}
				// Example: after zeroing, groups 1:40, 2:15 and 3:5 give TOTAL_SW 60,
				// COMMERCIAL_SW 40 and NON_COMMERCIAL_SW 15.
				Integer totalSW = (Integer)res.get("TOTAL_SW");
				if(totalSW!=null){
					res.set("TOTAL_SW",count+totalSW);					
				}
				if(newRow){
					dobj.addRow(res);
				}else{
					dobj.updateRow(res);
				}
			}
		}
		catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting sw compliance count", ex);
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting software count by type", ex);
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting software count by type", ex);
		}catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in getSWCountbyTypeForCustomer : storing in dobj : ",e);
		}finally{
			try {
				if(conn != null)
				{
					conn.close();
				}
				if(ds != null)
				{
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Could not close the connection!!", e);
			}
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountbyTypeForCustomer ended returning {0}", dobj);
		return dobj;
	}

	/**
	 * Sets every column from getInvSummaryColumns to 0 on the rows already in dobj, and marks each
	 * row updated. Rows added later by the audit step start at 0; rows added by other steps start
	 * without these values. An empty dobj is
	 * returned unchanged.
	 */
	public DataObject initializeInvSummaryColumns(DataObject dobj) throws Exception {
		
		Iterator rows = dobj.getRows("InvCompleteSummary");
		while(rows.hasNext()){
			Row r = (Row)rows.next();
			Iterator itr = getInvSummaryColumns().iterator();
			while(itr.hasNext()){
				String columnName = itr.next()+"";
				r.set(columnName, new Integer(0));
			}
			r.set("DB_UPDATED_TIME", System.currentTimeMillis());
			dobj.updateRow(r);
		}
		return dobj;
	}

	/**
	 * Builds a new list on each call. The columns are zeroed by initializeInvSummaryColumns and by
	 * the audit step for new rows.
	 */
	private List getInvSummaryColumns() {
		List colsList = new ArrayList();
		colsList.add("MANAGED_COMPUTER");
		colsList.add("SCAN_SUCCESS_COUNT");
		colsList.add("SCAN_FAILED_COUNT"); 
		colsList.add("NOT_SCANNED_COUNT");
		colsList.add("TOTAL_SW");
		colsList.add("COMMERCIAL_SW");
		colsList.add("NON_COMMERCIAL_SW");
		colsList.add("PROHIBITED_SW");
		colsList.add("UNDER_LICENSED");
		colsList.add("OVER_LICENSED");
		colsList.add("IN_COMPLIANCE");
		colsList.add("LIC_EXPIRED");
		colsList.add("TOTAL_SW_INSTALLATIONS");
		return colsList;
	}		

	/**
	 * Compliance counts run first, then LIC_EXPIRED; each sets its own columns, so their order
	 * does not change the result.
	 */
	private DataObject generateLicenseSummaryForCustomer(DataObject dobj,Long customerID) {
		dobj = getSWCountByComplianceTypeForCustomer(dobj,customerID);
		dobj = getExpiredLicensesCountForCustomer(dobj,customerID);
		return dobj;
	}

	/**
	 * Counts distinct managed software IDs per customer that are linked to licenses matching two
	 * EXPIRY_DATE criteria: one against the current time minus a day and one against 0. The count
	 * goes into LIC_EXPIRED. No scope criteria are applied; only the license's CUSTOMER_ID filters
	 * the rows.
	 */
	private DataObject getExpiredLicensesCountForCustomer(DataObject dobj,Long customerID) {
		String sourceMethod = "getExpiredLicensesCountForCustomer";
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getExpiredLicensesCount started");
		int count=0;
		Connection conn = null;
		DataSet ds = null;
		try {			
			long timeNow = System.currentTimeMillis();
			// one day in milliseconds
			timeNow = timeNow - 86400000L; 

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseDetails"));		
			selectQuery.addJoin(new Join("InvSWLicenseDetails","InvSWLicense",new String[]{"LICENSE_ID"},new String[]{"LICENSE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("InvSWLicense","InvLicenseToSWRel",new String[]{"LICENSE_ID"},new String[]{"LICENSE_ID"},Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails","EXPIRY_DATE"),	new Long(timeNow),6);			  
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails","EXPIRY_DATE"), new Long(0), 5));
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicense","CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

			// A distinct count, so software covered by several matching licenses is counted once.
			Column selectCol = new Column("InvLicenseToSWRel","MANAGED_SW_ID").distinct().count();
			Column grpByCol1 = new Column("InvSWLicense","CUSTOMER_ID");
			List list = new ArrayList();
			list.add(grpByCol1);
			GroupByClause grp = new GroupByClause(list);
			selectQuery.setGroupByClause(grp);
			selectQuery.addSelectColumn(grpByCol1);
			selectQuery.addSelectColumn(selectCol);  

			selectQuery.setCriteria(criteria);

			RelationalAPI relapi = RelationalAPI.getInstance();
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Query to get expire license count : {0}",
					relapi.getSelectSQL(selectQuery));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			// Overwrites LIC_EXPIRED. If no group comes back, the column keeps the 0 set during
			// initialization.
			dobj = populateCustomerWiseSummary(dobj,ds,"LIC_EXPIRED");
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"DataObject obtained for license expired count : {0}", dobj);

		} catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in getExpiredLicensesCountForCustomer : storing in dobj : ",e);
		}finally{
			try {
				if(conn != null)
				{
					conn.close();
				}
				if(ds != null)
				{
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Could not close the connection!!", e);
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod,
				"Total no of expired licenses is : {0}", count);
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getExpiredLicensesCountForCustomer ended returning {0}",
				count);

		return dobj;
	}

	/**
	 * Counts distinct license IDs per customer and COMPLIANT_STATUS, joining usage to licenses
	 * through the software relation. Only the license's CUSTOMER_ID filters the rows; no scope
	 * criteria are applied. Each status sets its column rather than adding to it.
	 */
	private DataObject getSWCountByComplianceTypeForCustomer(DataObject dobj,Long customerID) {
		String sourceMethod = "getSWCountByComplianceTypeForCustomer";
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountByComplianceTypeForCustomer started");
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));		
			selectQuery.addJoin(new Join("InvSWLicenseUsage","InvLicenseToSWRel",new String[]{"SOFTWARE_ID"},new String[]{"MANAGED_SW_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("InvLicenseToSWRel","InvSWLicense",new String[]{"LICENSE_ID"},new String[]{"LICENSE_ID"},Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("InvSWLicense","CUSTOMER_ID"), customerID, QueryConstants.EQUAL)); 
			Column selectCol = new Column("InvSWLicense","LICENSE_ID").distinct().count();
			Column grpByCol1 = new Column("InvSWLicense","CUSTOMER_ID");
			Column grpByCol2 = new Column("InvSWLicenseUsage","COMPLIANT_STATUS");
			List list = new ArrayList();
			list.add(grpByCol1);
			list.add(grpByCol2);
			GroupByClause grp = new GroupByClause(list);
			selectQuery.setGroupByClause(grp);
			selectQuery.addSelectColumn(grpByCol1);
			selectQuery.addSelectColumn(grpByCol2);
			selectQuery.addSelectColumn(selectCol);			
			RelationalAPI relapi = RelationalAPI.getInstance();
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Query to get sw complaine type count : {0}",
					relapi.getSelectSQL(selectQuery));
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			while(ds.next()){
				boolean newRow = false;
				Long custid = (Long)ds.getValue(1);					
				// Unboxing to int throws on a null COMPLIANT_STATUS; the generic catch logs it,
				// and later groups are skipped.
				int complaintStatus = (Integer)ds.getValue(2);
				Integer count = (Integer)ds.getValue(3);
				Criteria crit = new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), custid,QueryConstants.EQUAL);
				Row res = dobj.getRow("InvCompleteSummary", crit);
				if(res == null){
					Row  row= new Row("InvCompleteSummary");
					row.set("CUSTOMER_ID", custid);
					row.set("DB_UPDATED_TIME", System.currentTimeMillis());
					res = row;
					newRow = true;
				}				 
				// Status 0 sets UNDER_LICENSED, 1 sets OVER_LICENSED and 2 sets IN_COMPLIANCE; any
				// other status changes nothing except the timestamp.
				switch(complaintStatus){
				case 0:res.set("UNDER_LICENSED",count);
				break;
				case 1:res.set("OVER_LICENSED",count);
				break;
				case 2:res.set("IN_COMPLIANCE",count);
				break;
				}
				if(newRow){
					dobj.addRow(res);
				}else{
					// New rows got their timestamp when created, so only existing rows need it
					// refreshed here.
					res.set("DB_UPDATED_TIME", System.currentTimeMillis());
					dobj.updateRow(res);
				}
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error occured while getting sw compliance count", ex);
		}catch (Exception e) {			
			logger.log(Level.SEVERE, "===========Exception in getSWCountByComplianceTypeForCustomer : storing in dobj : ",e);
		}finally{
			try {
				if(conn != null)
				{
					conn.close();
				}
				if(ds != null)
				{
					ds.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Could not close the connection!!", e);
			}
		}		
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"method getSWCountByComplianceTypeForCustomer ended returning {0}", dobj);
		return dobj;
	}	
}
