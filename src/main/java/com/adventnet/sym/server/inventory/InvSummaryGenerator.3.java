package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSummaryGenerator {

    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static String sourceClass = "InvSummaryGenerator";
    
    public static void generateCompleteSWCounts(Long customerID)
    {
        generateSWCounts(customerID);
        generateDomainWiseSWCounts(customerID);
        generateBranchWiseSWCounts(customerID);
    }
    
    public static void generateCompleteSummary(Long customerID)
    {
        String sourceMethod = "generateCompleteSummary";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started generating inventory complete summary");
        CustomerInvSummaryGenerator.getInstance().generateCustomerInventorySummary(customerID);

        CustomerInvSummaryGenerator.getInstance().generateOSSummaryForCustomer(customerID);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished generating inventory complete summary");
    }
    
    /**
     * Each branch brackets the work with two parameters: HOME_PAGE_SUMMARY_GEN_IN_PROGRESS is set
     * to true and COMPLETE_SUMMARY_UPTODATE to false before generating, and both are reversed
     * afterwards. If a step throws, the catch below only logs, so the flags stay at in-progress
     * and not-up-to-date. In MSP mode, getCustomerIDsSummaryToBeGenerated selects on that "false"
     * value, so the customer is picked up again on the next scheduled run.
     */
    public static void generateSummaryForHomePage(Long customerID, Long technicianID, boolean isAdmin, boolean isMSP){
    	String sourceMethod = "generateSummaryForHomePage";
    	try{
    		// The MSP check comes before isAdmin, so in MSP mode technicianID and isAdmin are
    		// ignored. The parameters are stored per customer.
    		if(isMSP){
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "false");
    			generateRecentSWSummary(customerID);
    			generateCompleteSummary(customerID);
       			checkAndGenerateSummaryHWSWSummary(customerID);
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    		else if(isAdmin)	{
    			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
    			InvDBUtil.updateInvParameter("HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			generateRecentSWSummary(customerID);
    			generateCompleteSummary(customerID);
    			checkAndGenerateSummaryHWSWSummary(customerID);
    			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvParameter("HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    		else{
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "false");
    			generateCompleteSummaryCounts(technicianID,customerID);
    			generateRecentSWSummary(customerID,technicianID);
       			checkAndGenerateSummaryHWSWSummary(customerID,technicianID);
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    	}
    	catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating home page inventory summary", e);
    	}
    }
    
    /**
     * Regenerates the customer's hardware and software counts only when no InvSWSummary row is
     * joined to any of the customer's InvSW software. A fetch of one row, sorted by SOFTWARE_ID,
     * is enough to decide whether any row exists.
     */
    private static void checkAndGenerateSummaryHWSWSummary(Long customerID) throws DataAccessException{
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWSummary"));
        selectQuery.addJoin(new Join("InvSWSummary","InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"),customerID ,QueryConstants.EQUAL));
        selectQuery.setRange(new Range(0, 1));
        selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
        SortColumn sortColumn=new SortColumn("InvSW","SOFTWARE_ID",true);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = DataAccess.get(selectQuery);
        if(dataObject == null || dataObject.isEmpty()){
        	generateCompleteHWCounts(customerID);
        	generateCompleteSWCounts(customerID);
        }
    }

    /**
     * Technician variant. It runs the customer-level check first, then repeats the existence test
     * limited to this technician's InvTechSWSummary rows. Branch and domain counts are built only
     * when not running as MSP.
     */
    private static void checkAndGenerateSummaryHWSWSummary(Long customerID,Long technicianID) throws Exception{
    	 Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	 checkAndGenerateSummaryHWSWSummary(customerID);
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWSummary"));
         selectQuery.addJoin(new Join("InvSWSummary","InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
         selectQuery.addJoin(new Join("InvSWSummary","InvTechSWSummary", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
         selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"),customerID ,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"),technicianID ,QueryConstants.EQUAL)));
         selectQuery.setRange(new Range(0, 1));
         selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
         SortColumn sortColumn=new SortColumn("InvSW","SOFTWARE_ID",true);
         selectQuery.addSortColumn(sortColumn);
         DataObject dataObject = DataAccess.get(selectQuery);
         if((dataObject == null) || dataObject.isEmpty()){
             generateHwSwCounts(technicianID,customerID);
             if(!isMSP){
            	 generateBranchHwSwCounts(technicianID, customerID);
            	 generateDomainHwSwCounts(technicianID, customerID);
             }
         }
    }
    
    /**
     * Keeps only the IDs that still have an AaaLogin row, in the order rows are returned. On
     * DataAccessException the list passed in is returned unchanged.
     */
    public static ArrayList removeDeletedUsers(ArrayList usersList){
    	try{
    		DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),usersList.toArray(), QueryConstants.IN));
    		Iterator iterator = dataObject.getRows("AaaLogin");
    		usersList = new ArrayList();
    		while(iterator.hasNext()){
    			usersList.add((Long)((Row)iterator.next()).get("LOGIN_ID"));
    		}
    	}catch(DataAccessException e){
    		e.printStackTrace();
    	}
    	return usersList;
    }
    
    /**
     * In the non-MSP case, every Inventory_Read technician gets a per-technician summary first,
     * and the single admin summary runs last. In MSP mode, only customers whose
     * COMPLETE_SUMMARY_UPTODATE is "false" are regenerated.
     */
    public static void generateScheduleSummaryForHomePage() {
    	String sourceMethod = "generateScheduleSummaryForHomePage";
    	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	try{
    		if(!isMSP){
    			Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
    			//Generate Summary for All techs.
    			ArrayList invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
    			ArrayList allManagedCompUsers = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");    			
    			invUsers.removeAll(allManagedCompUsers); //Admin Summary is generated at the end.
    			// Deleted logins are removed only after removeAll, so the exclusion is based on
    			// the full role lists.
    			invUsers = removeDeletedUsers(invUsers);
    			allManagedCompUsers = removeDeletedUsers(allManagedCompUsers);
    			for (int i = 0; i < invUsers.size(); i++) {
    				Long techID = (Long) invUsers.get(i);
    				InvSummaryGenerator.generateSummaryForHomePage(customerID, techID, false, isMSP);
    			}
    			// Only the existence of a first element matters here, because the admin branch
    			// ignores the technician ID. If no live login holds All_Managed_Computer, get(0)
    			// throws and the outer catch logs it, so no admin summary is produced.
    			InvSummaryGenerator.generateSummaryForHomePage(customerID, (Long)allManagedCompUsers.get(0), true, isMSP);
    		}
    		else    	{
    			//Generate Summary for Customers whose summary is not up to date.
    			Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
    			ArrayList<Long> customerList = getCustomerIDsSummaryToBeGenerated(customerIDList);
    			for(Long cusID : customerList){
    				// The value 1 passed as technician ID is never read, because isMSP is true and
    				// the MSP branch uses only the customer ID.
    				InvSummaryGenerator.generateSummaryForHomePage(cusID, new Long(1), false, isMSP);
    			}
    		}
    	}
    	catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating home page inventory summary", e);
    	}
    }
    
    /**
     * Returns each customer ID at most once, in order of first appearance. A customer can match in
     * more than one InvCustTechParams row, and the contains check drops repeats.
     */
    private static ArrayList<Long> getCustomerIDsSummaryToBeGenerated(Long[] customerIDList) throws DataAccessException{
    	ArrayList<Long> customersList = new ArrayList<Long>();
    	Criteria criteria = new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerIDList, QueryConstants.IN);
    	criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), "COMPLETE_SUMMARY_UPTODATE", QueryConstants.EQUAL));
    	criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_VALUE"), "false", QueryConstants.EQUAL));
    	DataObject dataObject = DataAccess.get("InvCustTechParams", criteria);
    	if(dataObject!=null && !dataObject.isEmpty()){
    		Iterator iterator = dataObject.getRows("InvCustTechParams");
    		while(iterator.hasNext()){
    			Row row = (Row)iterator.next();
    			Long customerID = Long.parseLong(row.get("CUSTOMER_ID").toString());
    			if(!customersList.contains(customerID))
    				customersList.add(customerID);
    		}
    	}
    	return customersList;
    }
    
	/**
	 * For each real managed domain, the domain's OS summary rows are deleted before the audit,
	 * software and OS summaries are rebuilt. Counts are scoped by NetBIOS name and by the
	 * CUSTOMER_ID stored on the domain, not by the customerID argument. An exception stops the
	 * loop, and any later domains keep their earlier summaries.
	 */
	public static void generateDomainWiseSummary(Long customerID) {
		String sourceMethod = "generateDomainWiseSummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise inventory summary for all managed domains");
		try {
			List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
			if (managedDomains == null || managedDomains.isEmpty()) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise software summary.");
				return;
			}

			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				Long domainID = (Long) domainProps.get("RESOURCE_ID");
				Long customerIdFromRes = (Long) domainProps.get("CUSTOMER_ID");
				Hashtable summaryInfoHash = new Hashtable();
				summaryInfoHash.put("RESOURCE_ID", domainID);
				String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
				// The delete runs before generateOSSummary writes new rows into the same table, so
				// OS entries no longer present under this domain do not remain.
				DataAccess.delete("InvDomainOSSummary", new Criteria(Column.getColumn("InvDomainOSSummary", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
				summaryInfoHash = generateAuditSummary(summaryInfoHash, domainName, null, customerIdFromRes);
				summaryInfoHash = generateSWSummary(summaryInfoHash, domainName, null, customerIdFromRes);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for domain " + domainName + " : " + summaryInfoHash);
				SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for domain " + domainName);
				populateDomainSummaryTable(summaryInfoHash, domainName);
				Hashtable primaryHash = new Hashtable();
				primaryHash.put("RESOURCE_ID", domainID);
				generateOSSummary(domainName, null, customerIdFromRes, null, null, "InvDomainOSSummary", primaryHash);
				SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for domain " + domainName);
			}
		} catch (DataAccessException ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SyMException ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise inventory summary for all managed domains");
	}

	/**
	 * getBranchesForCustomer returns a map of lists of branch maps, each with an "id" entry. For
	 * each branch, the same delete-then-rebuild sequence as the domain summary is filtered only by
	 * branch, with no customer filter.
	 */
	public static void generateBranchWiseSummary(Long customerID) {
		String sourceMethod = "generateBranchWiseSummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating branch-wise inventory summary for all branch offices");
		try {
			Map branchOfficeMap = InvDBUtil.getBranchesForCustomer(customerID);
			Set set = branchOfficeMap.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String customerName = iterator.next().toString();
				ArrayList branchOfficeLists = (ArrayList) branchOfficeMap.get(customerName);
				for (int i = 0; i < branchOfficeLists.size(); i++) {
					long branchID = (Long) ((HashMap) branchOfficeLists.get(i)).get("id");
					// The old OS rows for this branch are cleared before generateOSSummary
					// repopulates InvBranchOSSummary.
					DataAccess.delete("InvBranchOSSummary", new Criteria(Column.getColumn("InvBranchOSSummary", "BRANCH_OFFICE_ID"), Long.valueOf(branchID), QueryConstants.EQUAL));
					Hashtable summaryInfoHash = new Hashtable();
					summaryInfoHash.put("BRANCH_OFFICE_ID", branchID);
					summaryInfoHash = generateAuditSummary(summaryInfoHash, null, branchID, null);
					summaryInfoHash = generateSWSummary(summaryInfoHash, null, branchID, null);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for branch " + branchID + " : " + summaryInfoHash);
					SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for branch " + branchID);
					populateBranchSummaryTable(summaryInfoHash);
					Hashtable primaryHash = new Hashtable();
					primaryHash.put("BRANCH_OFFICE_ID", branchID);
					generateOSSummary(null, branchID, null, null, null, "InvBranchOSSummary", primaryHash);
					SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for branch " + branchID);
				}
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise inventory summary", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise inventory summary", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating branch-wise inventory summary for all branch offices");
	}

    /**
     * Puts the managed, scan-succeeded, scan-failed and not-scanned computer counts into summaryInfoHash.
     */
    private static Hashtable generateAuditSummary(Hashtable summaryInfoHash, String domainName, Long branchOfficeID, Long customerID){
        String sourceMethod = "generateAuditSummary";
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateAuditSummary started");
            // A null scan status counts every managed computer in scope, so the three status
            // counts are subsets of this one.
            int managedComp_count = getAuditSummaryCount(domainName, branchOfficeID, null, customerID, null);
            int scanSuccess_count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(2), customerID, null);
            int scanFail_count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(0), customerID, null);
            int notScaned_Count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(-1), customerID, null);
            summaryInfoHash.put("MANAGED_COMPUTER", managedComp_count);
            summaryInfoHash.put("SCAN_FAILED_COUNT", scanFail_count);
            summaryInfoHash.put("NOT_SCANNED_COUNT", notScaned_Count);
            summaryInfoHash.put("SCAN_SUCCESS_COUNT", scanSuccess_count);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash after setting audit summary" + summaryInfoHash);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateAuditSummary Ended");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }

        return summaryInfoHash;
    }

    /**
     * Counts distinct managed computers within the SoM scope, optionally narrowed by domain name,
     * branch, technician, scan status and customer. Any null argument skips its filter. Returns 0
     * when the query yields no row.
     */
    public static int getAuditSummaryCount(String domainName, Long branchOfficeID, Integer scanStatus, Long customerID, Long technicianID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "getAuditSummaryCount";
        Connection conn = null;
        DataSet ds = null;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getAuditSummaryCount started");
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Left outer join, so computers without an InvClientScanStatus row remain in the
            // result with a null SCAN_STATUS.
            query.addJoin(new Join("Resource", "InvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();

            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            }

            if (branchOfficeID != null) {
                query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
            }

            if (technicianID != null) {
            	if(isMSP) {
            		// In MSP mode, a technician sees every resource of the customers mapped to
            		// their login. Otherwise visibility comes from per-resource
            		// UserResourceMapping rows.
            		query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
                	query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
                	criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            	}
            	else {
            		query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            	}
            }

            if (scanStatus != null) {
                Criteria scanCrit = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), scanStatus, QueryConstants.EQUAL);
                // A status of -1 also matches null. Together with the outer join above, this
                // counts computers that have no scan-status row at all.
                if (scanStatus.intValue() == -1) {
                    scanCrit = scanCrit.or(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), null, QueryConstants.EQUAL));
                }
                // A status of 0 also counts SCAN_STATUS 4 rows.
                if (scanStatus.intValue() == 0) {
                    scanCrit = scanCrit.or(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), Integer.valueOf(4), QueryConstants.EQUAL));
                }
                criteria = criteria.and(scanCrit);
            }
            
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }

            query.setCriteria(criteria);
            // Counting distinct RESOURCE_IDs keeps a computer from being counted more than once
            // when a join yields several rows for it, for example one row per matching
            // customer-mapping entry.
            Column selectCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
            query.addSelectColumn(selectCol);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + query);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            if (ds.next()) {
                count = (Integer) ds.getValue(1);
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
            throw ex;
        } finally {
            // Any exception raised while closing is logged and rethrown to the caller.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                throw e;
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getAuditSummaryCount ended returning " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Audit Summary : SCAN_STATUS " + scanStatus + " : " + count);
        return count;
    }
    
}
