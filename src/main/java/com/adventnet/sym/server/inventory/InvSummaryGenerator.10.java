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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

/**
 * Builds inventory summary counts (audit, software, license compliance) for a technician's view.
 * It has no state besides the logger, and each query method opens and closes its own connection.
 */
public class InvSummaryGenerator {
	
	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog"); 
	private static String sourceClass = "InvSummaryGenerator";

	/**
	 * Adds license counts for software whose summary SW_COUNT is 0 onto the totals already in
	 * summaryRow. UNDER_LICENSED, OVER_LICENSED, IN_COMPLIANCE and LIC_EXPIRED must already hold
	 * Integers, or unboxing them throws NullPointerException.
	 */
	private static void addLicenseCountForUninstalledSoftwares(Row summaryRow, Long customerID) throws  DataAccessException,QueryConstructionException, SQLException{
		String sourceMethod = "addLicenseCountForUninstalledSoftwares";
		Connection conn = null;
		DataSet ds = null;
		try{
			  //Query build
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, Join.INNER_JOIN)); 

	        // This join exists only so the SW_COUNT = 0 filter below can reach InvSWSummary.
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN)); 
	        
		    Criteria criteria  = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), new Long(customerID), QueryConstants.EQUAL);
		    criteria = criteria.and(new Criteria(Column.getColumn("InvSWSummary", "SW_COUNT"), 0, QueryConstants.EQUAL));
		    selectQuery.setCriteria(criteria);
		    //Select Columns
		    long timeNow;
		    // COUNT DISTINCT, because the joins repeat a license once per related usage row. One
		    // license tied to two software rows with the same status still counts 1.
		    Column selectCol = (new Column("InvSWLicense", "LICENSE_ID")).distinct().count();
	        Column groupByColumn = new Column("InvSWLicenseUsage", "COMPLIANT_STATUS");
	        List list = new ArrayList();
	        list.add(groupByColumn);
	        GroupByClause groupByClause = new GroupByClause(list);
	        selectQuery.setGroupByClause(groupByClause);
	        selectQuery.addSelectColumn(groupByColumn);
	        selectQuery.addSelectColumn(selectCol);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(selectQuery,conn);

	        while(ds.next()){
	            // Both values are cast straight to Integer. Any other numeric type returned for
	            // these columns throws ClassCastException.
	            int complaintStatus = ((Integer)ds.getValue(1)).intValue();
	            Integer count = ((Integer)ds.getValue(2)).intValue();
	           
	            // These are the same codes passed to getSWCountByComplianceType: 0 under, 1 over,
	            // 2 in compliance. Any other status is read but adds nothing.
	            switch(complaintStatus){
	            case 0:
	            	summaryRow.set("UNDER_LICENSED", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("UNDER_LICENSED")).intValue()));
	            	break;
	            case 1:
	            	summaryRow.set("OVER_LICENSED", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("OVER_LICENSED")).intValue()));
	            	break;
	            case 2:
	            	summaryRow.set("IN_COMPLIANCE", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("IN_COMPLIANCE")).intValue()));
	            	break;
	            }
	            
	            timeNow = System.currentTimeMillis();
	    		// 24*60*60*1000 = 86,400,000, which fits in an int, so the int product does not
	    		// overflow before it is subtracted from the long.
	    		timeNow = timeNow - 24*60*60*1000; // one day before now
	            
	            // licenses that expired at least a day ago, ignoring those without an expiry date
	            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), timeNow, 6));
	            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), Long.valueOf("0"), 5));
	        
	            // criteria still carries the customer and SW_COUNT = 0 filters, so the expired
	            // count covers the same licenses as the grouped count.
	            selectQuery.setCriteria(criteria);
	            // ds was already executed, so reshaping selectQuery here does not change the rows
	            // still being read from it. Without the group-by column the query returns a single
	            // total.
	            selectQuery.removeSelectColumn(groupByColumn);
	            selectQuery.setGroupByClause(new GroupByClause(new ArrayList()));
	            relationalAPI = RelationalAPI.getInstance();
	            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get expired license count by access type : "+relationalAPI.getSelectSQL(selectQuery));
	            // This runs on conn while ds is still open on it, so both results share one
	            // connection.
	            DataSet ds1 = relationalAPI.executeQuery(selectQuery,conn);

	            // Errors here are logged and swallowed. LIC_EXPIRED may then miss this query's
	            // share while the compliance counts above are kept.
	            try {
	            	while(ds1.next()){
	                    summaryRow.set("LIC_EXPIRED", Integer.valueOf(((Integer)ds1.getValue(1)).intValue()+((Integer)summaryRow.get("LIC_EXPIRED")).intValue()));
	                }
	            } catch (Exception e) {
	            	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
	            } finally {
	            	try {
		                if (ds1 != null) {
		                    ds1.close();
		                }
		            } catch (Exception e) {
		            	SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
		            }
	            }
            }
		}catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
			throw ex;
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
			throw ex;
		} catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", ex);
			throw ex;
		}finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}
		
	}
	
	
	
	/**
	 * Writes the four audit counts into the given table and returns that same table. Each count is
	 * a separate query.
	 */
	private static Hashtable generateAuditSummaryForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception {
		String sourceMethod = "generateAuditSummaryForTechnician";
		try {
			// The null, 2, 0 and -1 arguments select which status is counted, and each must stay
			// paired with the key it is stored under below.
			int managedComputerCount = getAuditSummaryCount(domainName, branchOfficeID, null,customerID,technicianID);
			int scanSuccessCount = getAuditSummaryCount(domainName, branchOfficeID, 2,customerID,technicianID);
			int scanFailedCount = getAuditSummaryCount(domainName, branchOfficeID, 0,customerID,technicianID);
			int notScannedCount = getAuditSummaryCount(domainName, branchOfficeID, -1, customerID,technicianID);

			summaryInfoHash.put("MANAGED_COMPUTER", managedComputerCount);
			summaryInfoHash.put("SCAN_SUCCESS_COUNT", scanSuccessCount);
			summaryInfoHash.put("SCAN_FAILED_COUNT", scanFailedCount);
			summaryInfoHash.put("NOT_SCANNED_COUNT", notScannedCount);

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;

		}
		
	}
	

	/**
	 * Fills the caller's table in place. The type codes passed to each count must stay paired with
	 * the key they are stored under.
	 */
	private static Hashtable generateSWSummaryForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		String sourceMethod = "generateSWSummaryForTechnician";
		try {
			int totalSoftware = getSWCountbyType(domainName, branchOfficeID, null,customerID,technicianID);
			int commercialSW = getSWCountbyType(domainName, branchOfficeID, 1,customerID,technicianID);
			int nonCommercialSoftware = getSWCountbyType(domainName, branchOfficeID, 2,customerID,technicianID);
			int prohibitedSoftware = getSWCountByAccessType(domainName, branchOfficeID, 2,customerID,technicianID);
			
			summaryInfoHash.put("TOTAL_SW", new Integer(totalSoftware));
			summaryInfoHash.put("COMMERCIAL_SW", new Integer(commercialSW));
			summaryInfoHash.put("NON_COMMERCIAL_SW", new Integer(nonCommercialSoftware));
			summaryInfoHash.put("PROHIBITED_SW", new Integer(prohibitedSoftware));

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;
		}
	}
	

	/**
	 * Fills the caller's table in place. Codes 2, 1 and 0 are the same compliance codes handled by
	 * the switch in addLicenseCountForUninstalledSoftwares.
	 */
	private static Hashtable generateSWByComplianceForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		String sourceMethod = "generateSWByComplianceForTechnician";
		try {
			int inCompliance = getSWCountByComplianceType(2, domainName, branchOfficeID,customerID,technicianID);
			
			int overLicensed = getSWCountByComplianceType(1, domainName, branchOfficeID,customerID,technicianID);
			
			int underLicensed = getSWCountByComplianceType(0, domainName, branchOfficeID,customerID,technicianID);
			
			int expiredLicense = getExpiredLicensesCountForTechnician(domainName, branchOfficeID,customerID,technicianID);

			summaryInfoHash.put("IN_COMPLIANCE", new Integer(inCompliance));
			summaryInfoHash.put("OVER_LICENSED", new Integer(overLicensed));
			summaryInfoHash.put("UNDER_LICENSED", new Integer(underLicensed));
			summaryInfoHash.put("LIC_EXPIRED", new Integer(expiredLicense));

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;
		}
	}
	
	/**
	 * Counts distinct software with the given compliance status installed on managed computers,
	 * narrowed by each non-null filter. A null filter adds no condition, and no result row gives
	 * 0.
	 */
	private static int getSWCountByComplianceType(int complianceType,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String sourceMethod = "getSWCountByComplianceType";
		DataSet ds=null;
		Connection conn=null;
		int count;
		try {
			count = 0;

			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "InvSWInstalled",
					new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW", "InvManagedSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW",	"InvSWLicenseUsage", 
					new String[] { "SOFTWARE_ID" },	new String[] { "SOFTWARE_ID" },	Join.INNER_JOIN));
			// The scope criteria is the base, so every optional filter below is ANDed onto it
			// rather than replacing it.
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvSWLicenseUsage", "COMPLIANT_STATUS"),complianceType, QueryConstants.EQUAL));
			
			if (domainName != null) {
				Criteria domainCrit = new Criteria(Column.getColumn(
						"Resource", "DOMAIN_NETBIOS_NAME"), domainName,QueryConstants.EQUAL,false);
				criteria = criteria.and(domainCrit);
			}
			if (branchOfficeID != null) {
				// The equality filter on BRANCH_OFFICE_ID drops rows with no branch mapping, so
				// this left join still keeps only members of that branch.
				query.addJoin(new Join("Resource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Criteria branchCrit = new Criteria(Column.getColumn(
						"BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
						branchOfficeID, QueryConstants.EQUAL);
				criteria = criteria.and(branchCrit);
			}
			if(technicianID != null) {
				// MSP setups reach the technician through customer-level mapping, and others
				// through per-resource mapping. Either join can repeat a software row, which the
				// distinct count absorbs.
				if (isMSP) {	
					query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
					query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String [] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				} else {
					query.addJoin(new Join("Resource", "UserResourceMapping", new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				}
			}
			if(customerID != null) {
				Criteria customerCrit = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				criteria = criteria.and(customerCrit);
			}
	        query.setCriteria(criteria);
	        // Distinct, because one software installed on three computers yields three joined rows
	        // but must count once.
	        Column selectCol = (new Column("InvSWLicenseUsage", "SOFTWARE_ID")).distinct().count();
	        query.addSelectColumn(selectCol);
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			if (ds.next()) {
				count = ((Integer) ds.getValue(1)).intValue();

			}
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting sw compliance count", ex);
			throw ex;
		} finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}

		// This line is reached only on success, since every catch above rethrows.
		SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of licenses for compliance type "+complianceType+" is : " + count);
		
		return count;
	}
	
	/**
	 * Counts distinct software that has an expired license and is installed on managed computers
	 * in scope. Each non-null argument adds a filter, and the result is 0 when the query gives no
	 * row.
	 */
	private static int getExpiredLicensesCountForTechnician(String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String sourceMethod = "getExpiredLicensesCountForTechnician";
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
			long timeNow = System.currentTimeMillis();
			long licExpiryColumnRangeVar = timeNow - 86400000L; // licenses that expired at least a day ago
			Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),licExpiryColumnRangeVar, 6);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),Long.valueOf("0"), 5));
			DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", criteria);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license expired count : "+dobj);
			if (dobj.containsTable("InvSWLicenseDetails")) {
				count = dobj.size("InvSWLicenseDetails");
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting expired license count", ex);
		}
		
		
		try {
		
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "InvSWInstalled",
					new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW", "InvSWLicenseUsage", 
					new String[] { "SOFTWARE_ID" },	new String[] { "SOFTWARE_ID" },	Join.INNER_JOIN));
			query.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", 
					new String[] { "SOFTWARE_ID" },	new String[] { "MANAGED_SW_ID" },	Join.INNER_JOIN));
			// Expiry is read from InvSWLicenseDetails joined through InvLicenseToSWRel, so
			// software with no linked license never matches.
			query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails",  new String[] {"LICENSE_ID"},
					  new String[] { "LICENSE_ID"}, Join.INNER_JOIN));


			long timeNow = System.currentTimeMillis();
			long licExpiryColumnRangeVar = timeNow - 86400000L; // licenses that expired at least a day ago
			Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),licExpiryColumnRangeVar, 6);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),Long.valueOf("0"), 5));
			
			if (domainName != null) {
				Criteria domainCrit = new Criteria(Column.getColumn(
						"Resource", "DOMAIN_NETBIOS_NAME"), domainName,QueryConstants.EQUAL,false);
				criteria = criteria.and(domainCrit);
			}
			if (branchOfficeID != null) {
				query.addJoin(new Join("Resource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Criteria branchCrit = new Criteria(Column.getColumn(
						"BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
						branchOfficeID, QueryConstants.EQUAL);
				criteria = criteria.and(branchCrit);
			}
			if(technicianID != null) {
				if (isMSP) {	
					query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
					query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String [] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				} else {
					query.addJoin(new Join("Resource", "UserResourceMapping", new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				}
			}
			if(customerID != null) {
				Criteria customerCrit = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				criteria = criteria.and(customerCrit);
			}
			// Scope is ANDed last here but first in getSWCountByComplianceType. AND order does not
			// change the result.
			criteria = criteria.and(SoMUtil.getInstance().getScopeCriteria());
	        query.setCriteria(criteria);
	        // Distinct, because several expired licenses or computers for one software must still
	        // count it once.
	        Column selectCol = (new Column("InvSWLicenseUsage", "SOFTWARE_ID")).distinct().count();
	        query.addSelectColumn(selectCol);
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			if (ds.next()) {
				count = ((Integer) ds.getValue(1)).intValue();

			}
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting sw compliance count", ex);
			throw ex;
		} finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}
		return count;
		
	}

	
}
