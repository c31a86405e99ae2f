/*
 * Maps summary scopes (SummaryScopeDefn rows tied to a custom group, technician, remote office, or
 * customer/all-managed scope) to the managed computers they cover, and maps computers back to the
 * scopes that contain them. It also creates and repairs scope rows: scopes for customers, branch
 * offices and custom groups, technician mappings, missing TechnicianScopeRel links, and duplicate
 * remote office scopes. Most lookups build a SelectQuery that joins from SummaryScopeDefn through
 * a per-type relation table down to ManagedComputer and keeps only rows with MANAGED_STATUS 61.
 * Each public method logs and absorbs failures, so callers get empty lists, empty maps or -1
 * instead of exceptions. The logger is the only instance state.
 */
package com.me.dc.summaryscope;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeHandler;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scope creation here is done through SummaryScopeUtil.getInstance() in most places rather than
 * through this object, apart from getOrCreateLocalOfficeROScope, which calls the inherited
 * createSummaryScope directly.
 */
public class DCSummaryScopeUtil extends SummaryScopeUtil {

    /**
     * java.util.logging hands back the same Logger for the same name, so these messages share one
     * logger with any other code that asks for "SummaryScopeLogger".
     */
    private Logger logger = Logger.getLogger("SummaryScopeLogger");

    /**
     * Returns the RESOURCE_IDs of managed computers reachable from scope scopeID through the
     * relation chain for scopeType, narrowed to the one group, technician or branch office given
     * by valueID. For CUSTOMER_OR_ALL_MANAGED_COMP, valueID is read as a customer ID and scopeID
     * is not consulted. On any exception the list built so far is returned, which is usually
     * empty.
     */
    public List<Long> getManagedComputersForScope(Long scopeID, Long valueID, Integer scopeType) {

        List<Long> resourceList = new ArrayList<>();

        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            String iterateTableName = "CustomGroupMemberRel";
            Criteria valueCriteria = null;

            // Each branch adds only INNER joins, so a scope with no relation row, or a group or
            // office with no members, yields no computers. Custom group example: SummaryScopeDefn
            // to CGScopeRel to CustomGroup to CustomGroupMemberRel (GROUP_RESOURCE_ID) to
            // ManagedComputer (MEMBER_RESOURCE_ID).
            if (scopeType.equals(SummaryScopeConstants.CUSTOM_GROUP)) {
                query.addJoin(new Join("SummaryScopeDefn", "CGScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CGScopeRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                // Filtering on CustomGroup.RESOURCE_ID means valueID must be the group's resource
                // ID, the same value CGScopeRel stores in GROUP_RESOURCE_ID.
                valueCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), valueID, QueryConstants.EQUAL);
            } else if (scopeType.equals(SummaryScopeConstants.TECHNICIAN)) {
                query.addJoin(new Join("SummaryScopeDefn", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                // Technicians are linked by TECH_ID = LOGIN_ID, so valueID here is a login ID, not
                // a user ID.
                query.addJoin(new Join("TechnicianScopeRel", "UserResourceMapping", new String[]{"TECH_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UserResourceMapping", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                valueCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), valueID, QueryConstants.EQUAL);
            } else if (scopeType.equals(SummaryScopeConstants.REMOTE_OFFICE)) {
                query.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ROScopeRel", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                valueCriteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), valueID, QueryConstants.EQUAL);
            }
            else if (scopeType.equals(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP)) {
                // Early return: the customer path skips the scopeID and status filters built below
                // and delegates the whole lookup to getAllManagedComputerList.
                return getAllManagedComputerList(valueID);
            }

            Criteria criteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), scopeID, QueryConstants.EQUAL);
            // Only computers whose MANAGED_STATUS equals 61 are returned, whichever scope type was
            // joined.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            // The value criterion ties the result to the specific group, technician or branch
            // office. A scope row alone would not do this, because the same scope ID is joined
            // through the relation table.
            criteria = criteria.and(valueCriteria);
            query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // The persistence layer returns rows grouped by table, so the selected column is
                // read from the ManagedComputer rows.
                Iterator iterator = dataObject.getRows("ManagedComputer");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    resourceList.add(resourceID);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to fetch the resource list for the scopeID::" + scopeID + ". Exception::" + ex.getMessage());
        }

        return resourceList;
    }
    
     /**
      * Lists managed computers whose Resource.CUSTOMER_ID equals customerID.
      * SoMUtil.getManagedComputers applies that criterion and returns a DataObject whose
      * ManagedComputer rows are read here. It returns an empty list if nothing matches or the call
      * throws.
      */
     private List<Long> getAllManagedComputerList(Long customerID) {

        List<Long> resourceList = new ArrayList<>();

        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject dataObject = SoMUtil.getInstance().getManagedComputers(criteria);

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ManagedComputer");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    resourceList.add(resourceID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the mangedComputer list. Exception::" + ex.getMessage());
        }

        return resourceList;
    }

    /**
     * Builds a NOT_EQUAL-null test on alias.RESOURCE_ID and ORs it onto the running criteria.
     * Starting from null, it returns the test alone. Because each aliased ManagedComputer join is
     * a LEFT join with the resource filter in its join condition, a non-null value means that
     * branch matched a requested computer. With custom group and remote office both requested, the
     * WHERE clause becomes CGMANAGEDCOMPUTER test OR ROMANAGEDCOMPUTER test.
     */
    private Criteria orMatched(Criteria matchCriteria, String alias) {
        Criteria matched = new Criteria(Column.getColumn(alias, "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
        return matchCriteria == null ? matched : matchCriteria.or(matched);
    }

    /**
     * Requests all four scope types. CUSTOMER_OR_ALL_MANAGED_COMP adds no join in the two-argument
     * overload, because the customer entry is computed separately there in every case.
     */
    public HashMap<Integer, List<Long>> getScopeIDsHavingResources(List<Long> resourceIDs) {

        List<Integer> scopeTypes = new ArrayList<>();
        scopeTypes.add(SummaryScopeConstants.TECHNICIAN);
        scopeTypes.add(SummaryScopeConstants.REMOTE_OFFICE);
        scopeTypes.add(SummaryScopeConstants.CUSTOM_GROUP);
        scopeTypes.add(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);

        return getScopeIDsHavingResources(resourceIDs, scopeTypes);

    }

    /**
     * Returns a map from scope type to the IDs of scopes that contain at least one of resourceIDs.
     * One query LEFT-joins each requested type's relation chain and ends each chain in its own
     * aliased ManagedComputer join. That join's condition holds the status 61 filter, the IN list
     * and the link to the relation's resource column. Rows where no alias matched are dropped by
     * the WHERE clause built from orMatched. Grouping then yields one row per scope.
     */
    public HashMap<Integer, List<Long>> getScopeIDsHavingResources(List<Long> resourceIDs, List<Integer> scopeTypes) {

        HashMap<Integer, List<Long>> summaryScopeMap = new HashMap<>();
        List<Long> cgScopeIDs = new ArrayList<>();
        List<Long> techScopeIDs = new ArrayList<>();
        List<Long> customerScopeIDs = new ArrayList<>();
        List<Long> roScopeIDs = new ArrayList<>();

        DataSet ds = null;
        Connection conn = null;

        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            String iterateTableName = "CustomGroupMemberRel";

            Criteria matchCriteria = null;

            // LEFT joins keep every SummaryScopeDefn row in the result, so one query can serve all
            // requested types. The scope's own type column later decides which list each row goes
            // to.
            if (scopeTypes.contains(SummaryScopeConstants.CUSTOM_GROUP)) {
                query.addJoin(new Join("SummaryScopeDefn", "CGScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("CGScopeRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                // These filters sit in the join condition rather than the query criteria. A scope
                // of another type, or a group member outside resourceIDs, therefore leaves
                // CGMANAGEDCOMPUTER null instead of removing the row, and the OR test decides
                // afterwards.
                Criteria criteria = new Criteria(Column.getColumn("CGMANAGEDCOMPUTER", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("CGMANAGEDCOMPUTER", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("CGMANAGEDCOMPUTER", "RESOURCE_ID"), QueryConstants.EQUAL));
                // This join form takes a base table with its alias and a joined table with its
                // alias, so ManagedComputer joins once per scope type under a distinct name
                // (CGMANAGEDCOMPUTER, ROMANAGEDCOMPUTER, USERMANAGEDCOMPUTER) without clashing.
                query.addJoin(new Join("CustomGroupMemberRel", "CustomGroupMemberRel", "ManagedComputer", "CGMANAGEDCOMPUTER", criteria, Join.LEFT_JOIN));
                matchCriteria = orMatched(matchCriteria, "CGMANAGEDCOMPUTER");
            }

            if (scopeTypes.contains(SummaryScopeConstants.REMOTE_OFFICE)) {
                query.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("ROScopeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
                // Unlike getManagedComputersForScope, this path goes through BranchOfficeDetails,
                // so a ROScopeRel row whose office has no details row matches nothing.
                query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("ROMANAGEDCOMPUTER", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ROMANAGEDCOMPUTER", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
                criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), Column.getColumn("ROMANAGEDCOMPUTER", "RESOURCE_ID"), QueryConstants.EQUAL));
                query.addJoin(new Join("BranchMemberResourceRel", "BranchMemberResourceRel", "ManagedComputer", "ROMANAGEDCOMPUTER", criteria, Join.LEFT_JOIN));
                matchCriteria = orMatched(matchCriteria, "ROMANAGEDCOMPUTER");
            }

            if (scopeTypes.contains(SummaryScopeConstants.TECHNICIAN)) {
                query.addJoin(new Join("SummaryScopeDefn", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.LEFT_JOIN));
                // TECH_ID joins to UserResourceMapping.LOGIN_ID, so technician scopes match
                // computers assigned to that login.
                query.addJoin(new Join("TechnicianScopeRel", "UserResourceMapping", new String[]{"TECH_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("USERMANAGEDCOMPUTER", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("USERMANAGEDCOMPUTER", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), Column.getColumn("USERMANAGEDCOMPUTER", "RESOURCE_ID"), QueryConstants.EQUAL));
                query.addJoin(new Join("UserResourceMapping", "UserResourceMapping", "ManagedComputer", "USERMANAGEDCOMPUTER", criteria, Join.LEFT_JOIN));
                matchCriteria = orMatched(matchCriteria, "USERMANAGEDCOMPUTER");
            }

            Column summaryScopeCol = Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID");
            Column summaryScopeTypeCol = Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE");
            Column mcResourceCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");

            // Grouping by scope ID and type collapses the many matched rows per scope into one.
            // For example, scope 7 holding three of the requested computers produces a single row,
            // so each scope ID appears once in its list.
            List groupColList = new ArrayList();
            groupColList.add(summaryScopeCol);
            groupColList.add(summaryScopeTypeCol);
            GroupByClause groupByClause = new GroupByClause(groupColList);

            query.setGroupByClause(groupByClause);
            query.addSelectColumn(summaryScopeCol);
            query.addSelectColumn(summaryScopeTypeCol);

            // If only the customer type was requested, matchCriteria stays null, no query runs and
            // ds stays null. Only the customer entry is then filled.
            if (matchCriteria != null) {
                query.setCriteria(matchCriteria);
                // The query runs on a raw connection and DataSet, which the finally block closes.
                // Values are read by position in the order the select columns were added: 1 is
                // SUMMARY_SCOPE_ID and 2 is SCOPE_TYPE.
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
            }

            if (ds != null) {
                while (ds.next()) {
                    Long summaryScopeID = (Long) ds.getValue(1);
                    Integer scopeType = (Integer) ds.getValue(2);

                    // Each continue skips the remaining checks once a type has matched. Rows of
                    // any other scope type are not recorded.
                    if (scopeType.equals(SummaryScopeConstants.TECHNICIAN)) {
                        techScopeIDs.add(summaryScopeID);
                        continue;
                    }

                    if (scopeType.equals(SummaryScopeConstants.CUSTOM_GROUP)) {
                        cgScopeIDs.add(summaryScopeID);
                        continue;
                    }

                    if (scopeType.equals(SummaryScopeConstants.REMOTE_OFFICE)) {
                        roScopeIDs.add(summaryScopeID);
                    }
                }
            }

            //Every resource also belongs to the customer or all managed computers scope
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // On MSP, the customer of resourceIDs.get(0) alone fills the customer entry, so
                // every requested resource is taken to share that customer. The value added is
                // Resource.CUSTOMER_ID. An empty resourceIDs list throws here, and because the
                // puts below never run, the method returns an empty map.
                Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs.get(0), QueryConstants.EQUAL);
                DataObject dataObject = DataAccess.get("Resource", resCrit);
                if (!dataObject.isEmpty()) {
                    Long custID = (Long) dataObject.getFirstRow("Resource").get("CUSTOMER_ID");
                    customerScopeIDs.add(custID);
                }
            } else {
                // Outside MSP, the entry holds the single all-managed scope ID obtained from
                // getOrCreateAllManagedScope.
                customerScopeIDs.add(SummaryScopeUtil.getInstance().getOrCreateAllManagedScope());
            }

            // All four keys are put whether or not their type was requested, so unrequested types
            // map to empty lists. This happens only on success; any earlier exception leaves the
            // map empty.
            summaryScopeMap.put(SummaryScopeConstants.CUSTOM_GROUP, cgScopeIDs);
            summaryScopeMap.put(SummaryScopeConstants.TECHNICIAN, techScopeIDs);
            summaryScopeMap.put(SummaryScopeConstants.REMOTE_OFFICE, roScopeIDs);
            summaryScopeMap.put(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP, customerScopeIDs);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to verify if the summary scope exists. Exception::" + ex.getMessage());
        } finally {
            try {
                // The DataSet is closed before the connection it was read from.
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception is occurred at LiveConnectAction. Exception:{0}", ex);
            }

        }
        return summaryScopeMap;
    }
    
        /**
     * Method to get or create the Remote Office summary scope for local office. 
     * @return summaryScopeID
     */
    public Long getOrCreateLocalOfficeROScope() {
        Long summaryScopeID = -1L;
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Comparing the Long with -1 unboxes it, which is why the null check must come first
            // in each condition.
            if(customerId!=null && customerId!=-1) {
                Long branchOfficeID = BranchOfficeUtil.getDefaultRemoteOfficeId(customerId);
                if(branchOfficeID!=null && branchOfficeID!=-1) {
                    Criteria criteria = new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
                    // If several ROScopeRel rows reference this office, the first row the
                    // DataObject returns decides the scope ID.
                    DataObject dataObject = DataAccess.get("ROScopeRel", criteria);
                    if (dataObject.isEmpty()) {
                        // Uses the inherited createSummaryScope on this instance. Its return value
                        // becomes the result.
                        summaryScopeID = createSummaryScope(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE);
                    } else {
                        Row row = dataObject.getFirstRow("ROScopeRel");
                        summaryScopeID = (Long) row.get("SUMMARY_SCOPE_ID");
                    }
                }                
            }
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while creating/fetching ro scope for local office", ex);
        }
        return summaryScopeID;
    }
    
    /**
     * Creates a CUSTOMER_OR_ALL_MANAGED_COMP scope keyed by CUSTOMER_ID for each created customer.
     * The try encloses the whole loop, so one failure skips every remaining customer.
     */
    public void performScopeHandlingForMSP(){
        SummaryScopeUtil summaryScopeUtil = SummaryScopeUtil.getInstance();
        
        try {
            List<HashMap> customerInfoList = CustomerInfoUtil.getInstance().getCreatedCustomerInfoList();
	        for(HashMap customer : customerInfoList) {
                    Long customerID = (Long)customer.get("CUSTOMER_ID");
                    summaryScopeUtil.createSummaryScope(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
                }
        }	catch(Exception ex) {
        	logger.log(Level.SEVERE, "Exception while performing MSP scope handling. Exception trace:", ex);
        }
        
    }
    
    /**
     * Runs three steps in a fixed order: remote office scopes, then custom group scopes, then
     * technician mappings. All three share one try, so an exception in an earlier step skips the
     * later ones. The log message says MSP even on this path.
     */
    public void performScopeHandlingForEnterprise(){
        
        try {
        	
     	  // Create scope ids for Remote Offices
            createScopeForRO();
            
          // Create scope ids for Custom Group
            createScopeForCG();
            
        // Map the technician scopes
            mapTechnicianScope();
            
        }	catch(Exception ex) {
        	logger.log(Level.SEVERE, "Exception while performing MSP scope handling. Exception trace:", ex);
        }
        
    }

	/**
	 * Creates a REMOTE_OFFICE scope for each BranchOfficeDetails row of the current customer.
	 */
	private void createScopeForRO() throws Exception {
		SummaryScopeUtil summaryScopeUtil = SummaryScopeUtil.getInstance();
		DataObject branchOffDO = BranchOfficeUtil.getBranchOfficeDO(CustomerInfoUtil.getInstance().getCustomerId());
		if(!branchOffDO.isEmpty()) {
			Iterator iterator = branchOffDO.getRows("BranchOfficeDetails");
			while (iterator.hasNext()) {
			    Row row = (Row) iterator.next();
			    Long branchOfficeID = (Long) row.get("BRANCH_OFFICE_ID");
			    summaryScopeUtil.createSummaryScope(branchOfficeID, SummaryScopeConstants.REMOTE_OFFICE);
			}
		}
	}
	
	/**
	 * Creates a CUSTOM_GROUP scope for every group returned by getUniQueCustomGroups and by
	 * getCustomGroupsList with group type 1 and second argument 1.
	 */
	private void createScopeForCG() throws Exception {
		SummaryScopeUtil summaryScopeUtil = SummaryScopeUtil.getInstance();
		List<Hashtable> staticUniqueCGList = CustomGroupingHandler.getUniQueCustomGroups();
        List<Hashtable> staticCGList=null;
        List groupTypeList = new ArrayList();
        groupTypeList.add(1);
        staticCGList = CustomGroupingHandler.getCustomGroupsList(groupTypeList,1);
        if(staticUniqueCGList!=null && staticCGList!=null){
            // When both lists exist, the second is appended onto the list object returned by
            // getUniQueCustomGroups rather than onto a copy. A group present in both lists is
            // passed to createSummaryScope twice.
            staticUniqueCGList.addAll(staticCGList);
        }else if(staticCGList!=null){
            staticUniqueCGList = staticCGList;
        }
        if(staticUniqueCGList!=null){
            for(Hashtable cgHash : staticUniqueCGList){
            	Long cgID = (Long)cgHash.get("CUSTOM_GP_ID");
                summaryScopeUtil.createSummaryScope(cgID, SummaryScopeConstants.CUSTOM_GROUP);
            }
        }
	}
	
	/**
	 * Maps each available user's login to technician scopes according to the login scope value.
	 * Value 1 maps the login's custom groups (CUSTOM_GP_ID) and value 2 maps its remote offices
	 * (REMOTE_OFF_ID). Any other value leaves the login unmapped. An exception for one user, such
	 * as a non-numeric scope, aborts the loop for all later users.
	 */
	private void mapTechnicianScope() throws Exception {
		List<Long> userIds = DMUserHandler.getAvailableUserIDs(null);
		SummaryScopeUtil summaryScopeUtil = SummaryScopeUtil.getInstance();
		Long allManagedScope = SummaryScopeUtil.getInstance().getOrCreateAllManagedScope();
		for(Long userID: userIds){
			// TechnicianScopeRel keys on login IDs, so each user ID is converted before any scope
			// work.
			Long loginID = DMUserHandler.getLoginIdForUserId(userID);
			logger.log(Level.INFO, "Calculating Summary Scope for Login ID -> "+loginID);
			// The login scope comes back as an object and is converted through its string form.
			// Integer.parseInt throws NumberFormatException if that string is not a plain integer.
			Integer scopeType = Integer.parseInt(DMUserHandler.getLoginScope(loginID).toString());
			logger.log(Level.INFO, "Scope Type is "+scopeType);
			if(scopeType.equals(1)){
				List<Hashtable> cgList = DCCoreUserHandler.getUserMappingCG(loginID);
				// A null mapping list skips the login. An empty list still reaches
				// addTechnicianScope with no IDs.
				if(cgList!=null){
					List<Long> cgLongList = new ArrayList<Long>();
					for(Hashtable cg: cgList){
						cgLongList.add((Long)cg.get("CUSTOM_GP_ID"));
					}
					SummaryScopeHandler.getInstance().addTechnicianScope(loginID, cgLongList, SummaryScopeConstants.CUSTOM_GROUP);
				}
			}else if(scopeType.equals(2)){
				List<Hashtable> roScopeList = DCCoreUserHandler.getUserMappingRO(loginID);
				if(roScopeList!=null){
					List<Long> roLongList = new ArrayList<Long>();
					for(Hashtable ro: roScopeList){
						roLongList.add((Long)ro.get("REMOTE_OFF_ID"));
					}
					SummaryScopeHandler.getInstance().addTechnicianScope(loginID, roLongList, SummaryScopeConstants.REMOTE_OFFICE);
				}
			}
		}
	}
    
    
    /**
     * Resolves a value ID (login, group resource or branch office) plus its type to a
     * SUMMARY_SCOPE_ID. It falls back to the all-managed scope when the value covers everything or
     * no scope row matches, and returns -1 only when an exception is thrown.
     */
    public Long getSummaryScopeID(Long scopeTypeValueID, Integer scopeType){
        Long summaryScopeID = -1L;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            Criteria criteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), scopeType, QueryConstants.EQUAL);
            if(scopeType.equals(SummaryScopeConstants.TECHNICIAN)){
                // A technician who manages all computers is given the all-managed scope instead of
                // a per-technician one.
                Boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(scopeTypeValueID);
                if(isAdmin){
                    return getAllManagedScopeID();
                }else{
                    query.addJoin(new Join("SummaryScopeDefn", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                    // Here the criteria are replaced rather than ANDed, so the technician lookup
                    // has no SCOPE_TYPE filter and depends only on the INNER join to
                    // TechnicianScopeRel and the TECH_ID match.
                    criteria =  new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), scopeTypeValueID, QueryConstants.EQUAL);
                }
            } else if(scopeType.equals(SummaryScopeConstants.CUSTOM_GROUP)){
                // If the value is the current customer's all-managed custom group resource, that
                // group maps to the all-managed scope rather than to its own CGScopeRel row.
                Long allManagedCGID = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
                if(allManagedCGID.equals(scopeTypeValueID)){
                    return getAllManagedScopeID();
                }
                query.addJoin(new Join("SummaryScopeDefn", "CGScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("CGScopeRel", "GROUP_RESOURCE_ID"), scopeTypeValueID, QueryConstants.EQUAL));
            } else if(scopeType.equals(SummaryScopeConstants.REMOTE_OFFICE)){
                query.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"), scopeTypeValueID, QueryConstants.EQUAL));
            } else if (scopeType.equals(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP)) {
                return getAllManagedScopeID();
            }
            query.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            // A missing scope row falls back to the all-managed scope instead of -1. For example,
            // branch office 42 with no ROScopeRel row yields the all-managed scope ID.
            if(dataObject.isEmpty()){
                summaryScopeID = getAllManagedScopeID();
            }else{
                // When several rows match, the first row the DataObject returns supplies the ID.
                Row row = dataObject.getFirstRow("SummaryScopeDefn");
                summaryScopeID = (Long)row.get("SUMMARY_SCOPE_ID");
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the summary scope id for scopeTypeID::"+scopeTypeValueID+", scopeType::"+scopeType);
        }
        return summaryScopeID;
    }
    
    /**
     * Returns the ID of the first SummaryScopeDefn row of type CUSTOMER_OR_ALL_MANAGED_COMP. If
     * none exists, it obtains one from getOrCreateAllManagedScope. It returns -1 on an exception.
     * When several such rows exist, as after per-customer creation on MSP, the DataObject's first
     * row wins.
     */
    public Long getAllManagedScopeID(){
        Long summaryScopeID = -1L;
        try{
            Criteria criteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("SummaryScopeDefn", criteria);
            if(dataObject.isEmpty()){
                summaryScopeID = SummaryScopeUtil.getInstance().getOrCreateAllManagedScope();
            }else{
                Row row = dataObject.getFirstRow("SummaryScopeDefn");
                summaryScopeID = (Long)row.get("SUMMARY_SCOPE_ID");
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "getAllManagedScopeID:: Exception while fetching the all managedscope idException::"+ex.getMessage());
        }
        return summaryScopeID;
    }

    /**
     * Lists managed computers in a scope, taking the type from getSummaryScopeType. Unlike
     * getManagedComputersForScope, it does not narrow by a value ID. The scope ID alone selects
     * the relation rows.
     */
    public List<Long> getSummaryScopeList(Long scopeID) {
        
        List<Long> resourceList = new ArrayList<>();
        try {
            // If the scope type comes back null, the equals calls below throw. The catch then logs
            // the failure and the method returns an empty list.
            Integer scopeType = getSummaryScopeType(scopeID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            String iterateTableName = "CustomGroupMemberRel";
            
            if (scopeType.equals(SummaryScopeConstants.CUSTOM_GROUP)) {
                query.addJoin(new Join("SummaryScopeDefn", "CGScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CGScopeRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            } else if (scopeType.equals(SummaryScopeConstants.TECHNICIAN)) {
                query.addJoin(new Join("SummaryScopeDefn", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("TechnicianScopeRel", "UserResourceMapping", new String[]{"TECH_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UserResourceMapping", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            } else if (scopeType.equals(SummaryScopeConstants.REMOTE_OFFICE)) {
                query.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                // The remote office path passes through BranchOfficeDetails with INNER joins, so
                // an office without a details row contributes nothing.
                query.addJoin(new Join("ROScopeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            } else if (scopeType.equals(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP)) {
                // The customer type returns every managed computer from getAllManagedComputers,
                // not just one customer's.
                return getAllManagedComputers();

            }
            Criteria criteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), scopeID, QueryConstants.EQUAL);
            // The status 61 filter matches the one in getManagedComputersForScope, so both methods
            // count the same computers.
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            query.setCriteria(criteria);
            RelationalAPI.getInstance().getSelectSQL(query);
            DataObject dataObject = SyMUtil.getPersistence().get(query);

            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ManagedComputer");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    resourceList.add(resourceID);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to fetch the resource list for the scopeID::" + scopeID + ". Exception::" + ex.getMessage());
        }

        return resourceList;

    }

    /**
     * Lists every ManagedComputer row that SoMUtil.getManagedComputers() returns, with no customer
     * criterion. It returns an empty list if nothing is found or the call throws.
     */
    private List<Long> getAllManagedComputers() {

        List<Long> resourceList = new ArrayList<>();

        try {
            DataObject dataObject = SoMUtil.getInstance().getManagedComputers();
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ManagedComputer");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    resourceList.add(resourceID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the mangedComputer list. Exception::" + ex.getMessage());
        }

        return resourceList;

    }

    /**
     * Returns every SUMMARY_SCOPE_ID of the given type, or an empty list when none exist or the
     * read fails.
     */
    public List<Long> getScopeIDsForType(Integer scopeType){
        List<Long> scopeIDs = new ArrayList<>();
        try{
            Criteria criteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), scopeType, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("SummaryScopeDefn", criteria);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("SummaryScopeDefn");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    Long scopeId = (Long)row.get("SUMMARY_SCOPE_ID");
                    scopeIDs.add(scopeId);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Unable to fetch the scopeIDs for the scopeType:"+scopeType+". Exception::"+ex);
        }
        
        return scopeIDs;
    }
    
    /**
     * Adds the missing TechnicianScopeRel rows that link each login to its customers' scopes.
     * Logins reach customers through LoginUserCustomerMapping (DC_USER_ID = USER_ID) and
     * CustomerScopeRel. The LEFT join to TechnicianScopeRel matches on both TECH_ID and
     * SUMMARY_SCOPE_ID, and the null test keeps only pairs with no link yet, so links that already
     * exist are not inserted again.
     */
    public void performMSPTechScopeRelTablePopulation(){
		Connection conn = null;
		DataSet dataSet = null;
		try{
			DataObject dataObject = new WritableDataObject();
			int counter = 0;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LoginUserCustomerMapping"));
			selectQuery.addJoin(new Join("LoginUserCustomerMapping","AaaLogin",new String[] {"DC_USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("LoginUserCustomerMapping","CustomerScopeRel",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.INNER_JOIN));
			
			Criteria joinCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),Column.getColumn("TechnicianScopeRel", "TECH_ID"),QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"),Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),QueryConstants.EQUAL));
			
			selectQuery.addJoin(new Join("AaaLogin","TechnicianScopeRel",joinCriteria,Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"));
			// A null TECH_ID after the LEFT join means no TechnicianScopeRel row exists for this
			// login and scope pair.
			Criteria necessaryCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"),null,QueryConstants.EQUAL);
			selectQuery.setCriteria(necessaryCriteria);
			
			conn = RelationalAPI.getInstance().getConnection();
			logger.log(Level.INFO,"Query is "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			
			while(dataSet.next()){
				Row techScopeRelRow = new Row("TechnicianScopeRel");
				techScopeRelRow.set("TECH_ID", dataSet.getValue("LOGIN_ID"));
				techScopeRelRow.set("SUMMARY_SCOPE_ID", dataSet.getValue("SUMMARY_SCOPE_ID"));
				dataObject.addRow(techScopeRelRow);
				// The pre-increment flushes right after the 500th row. For example, 1203 missing
				// pairs give two adds of 500 inside the loop and one add of 203 after it. Batches
				// already added stay written if a later batch fails.
				if(++counter == 500){
					counter = 0;
					SyMUtil.getPersistence().add(dataObject);
					dataObject = new WritableDataObject();
				}
			}
			
			// Writes the leftover rows after the last full batch of 500. It is skipped when the
			// row count was an exact multiple of 500.
			if(!dataObject.isEmpty()){
				SyMUtil.getPersistence().add(dataObject);
			}
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occurred in performMSPTechScopeRelTablePopulation method of DCSummaryScopeUtil.  Exception is "+exp.getMessage());
			exp.printStackTrace();
		}finally{
			if (dataSet != null) {
				try {
					dataSet.close();
				} catch (Exception exp) {
					logger.log(Level.WARNING,"Unable to Close DataSet in performMSPTechScopeRelTablePopulation method of DCSummaryScopeUtil");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception exp) {
					logger.log(Level.WARNING,"Unable to Close Connection in performMSPTechScopeRelTablePopulation method of DCSummaryScopeUtil");
				}
			}
		}
    }
    
    /**
     * Creates a REMOTE_OFFICE scope for each branch office that has no ROScopeRel row. Offices
     * that already have one are excluded by the LEFT join with a null SUMMARY_SCOPE_ID test.
     */
    public void performRemoteOfficeScopePopulation(){
    	try{
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
    		selectQuery.addJoin(new Join("BranchOfficeDetails","ROScopeRel",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
    		selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
    		selectQuery.setCriteria(new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"),null,QueryConstants.EQUAL));
    		logger.log(Level.INFO,"Query is "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
    		DataObject dataObject = DataAccess.get(selectQuery);
    		if(dataObject!=null){
    			if(!dataObject.isEmpty()){
    				Iterator<Row> boRowIterator = dataObject.getRows("BranchOfficeDetails");
    				while(boRowIterator.hasNext()){
    					Row branchOfficeRow = boRowIterator.next();
    					Long branchOfficeId = (Long)branchOfficeRow.get("BRANCH_OFFICE_ID");
    					SummaryScopeUtil.getInstance().createSummaryScope(branchOfficeId, SummaryScopeConstants.REMOTE_OFFICE);
    				}
    			}
    		}
    	}catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception occurred in performBranchOfficeScopePopulation method of DCSummaryScopeUtil.  Exception is "+exp.getMessage());
			exp.printStackTrace();
    	}
    }
    

    /**
     * Adds technician scopes only for logins that have no TechnicianScopeRel row yet. The
     * per-login mapping is the same as in mapTechnicianScope: scope value 1 maps custom groups and
     * 2 maps remote offices.
     */
    public void populateMissingTechnicianScopes() {
    	try{
        List<Long> userIds = DMUserHandler.getAvailableUserIDs(null);
        
            for(int i = 0; i < userIds.size(); i++){
                // Overwrites each user ID in place with its login ID. The removal step compares
                // against TECH_ID, which holds login IDs, so this conversion has to happen first.
                userIds.set(i, DMUserHandler.getLoginIdForUserId(userIds.get(i)));
            }
            // If the removal step fails, it only logs. The list is then left partly filtered or
            // unfiltered, and mapping continues for every login still in it.
            removeExistingUserIdsPopulatedWithScope(userIds);
           				
			for(Long userID: userIds){
				
				Integer scopeType = Integer.parseInt(DMUserHandler.getLoginScope(userID).toString());
				
				if(scopeType.equals(1)){
					List<Hashtable> cgList = DCCoreUserHandler.getUserMappingCG(userID);
					if(cgList!=null){
						List<Long> cgLongList = new ArrayList<Long>();
						for(Hashtable cg: cgList){
							cgLongList.add((Long)cg.get("CUSTOM_GP_ID"));
						}
						SummaryScopeHandler.getInstance().addTechnicianScope(userID, cgLongList, SummaryScopeConstants.CUSTOM_GROUP);
					}
				}else if(scopeType.equals(2)){
					List<Hashtable> roScopeList = DCCoreUserHandler.getUserMappingRO(userID);
					if(roScopeList!=null){
						List<Long> roLongList = new ArrayList<Long>();
						for(Hashtable ro: roScopeList){
							roLongList.add((Long)ro.get("REMOTE_OFF_ID"));
						}
						SummaryScopeHandler.getInstance().addTechnicianScope(userID, roLongList, SummaryScopeConstants.REMOTE_OFFICE);
					}
				}
			}	
    	}catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception occurred in populateMissingTechnicianScopes method of DCSummaryScopeUtil.  Exception is "+exp.getMessage());
			exp.printStackTrace();
    	}
    }
    
    /**
     * Removes from userIds, in place, each login that already appears as a TECH_ID in
     * TechnicianScopeRel. It reads every row of that table.
     */
    private void removeExistingUserIdsPopulatedWithScope(List<Long> userIds){
    	try{
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
    		selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "*"));
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		
    		if(dataObject!=null && !dataObject.isEmpty()){
    			Iterator<Row> techScopeRelRowIterator = dataObject.getRows("TechnicianScopeRel");
    			while(techScopeRelRowIterator.hasNext()){
    				Row techScopeRelRow = techScopeRelRowIterator.next();
    				// row.get returns Object, so List.remove(Object) is used and removes by value,
    				// not by index. It removes one occurrence per call and does nothing when the
    				// login is absent, so a login with several scope rows simply repeats a
    				// harmless call.
    				userIds.remove(techScopeRelRow.get("TECH_ID"));
    			}
    		}
    		
    	}catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception occurred in removeExistingUserIdsPopulatedWithScope method of DCSummaryScopeUtil.  Exception is "+exp.getMessage());
			exp.printStackTrace();
    	}
    }
    
    /**
     * Keeps only the lowest SUMMARY_SCOPE_ID among the remote office scopes of each branch office
     * and deletes the rest. For example, if office 5 has scopes 10 and 14 and office 6 has scope
     * 12, the keep list is [10, 12] and scope 14 is deleted.
     */
    public void removeDuplicateRemoteOfficeScopes(){
    	Connection conn = null;
    	DataSet dataSet = null;
    	List<Long> roScopeIdList = new ArrayList<Long>();
    	try{
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
    		selectQuery.addJoin(new Join("SummaryScopeDefn","ROScopeRel",new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
    		
    		Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"),SummaryScopeConstants.REMOTE_OFFICE,QueryConstants.EQUAL);
    		Column remoteOfficeColumn = Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID");
    		// MIN over SUMMARY_SCOPE_ID, grouped by BRANCH_OFFICE_ID, chooses the survivor per
    		// office. The alias lets the loop below read the value by name.
    		Column minScopeId = Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID").minimum();
    		String minScopeIdAlias = "MIN_RO_SCOPE_ID";
    		minScopeId.setColumnAlias(minScopeIdAlias);
    		selectQuery.addSelectColumn(remoteOfficeColumn);
    		selectQuery.addSelectColumn(minScopeId);
    		
    		List groupByColumnList = new ArrayList();
    		groupByColumnList.add(remoteOfficeColumn);
    		GroupByClause groupByClause = new GroupByClause(groupByColumnList);
    		
    		selectQuery.setCriteria(roScopeCriteria);
    		selectQuery.setGroupByClause(groupByClause);
    		
    		conn = RelationalAPI.getInstance().getConnection();
    		
    		dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
    		
    		while(dataSet.next()){
    			roScopeIdList.add((Long)dataSet.getValue(minScopeIdAlias));
    		}
    		
    		// With no remote office scopes, the keep list is empty and the delete is skipped.
    		if(roScopeIdList.size()>0){
	    		DeleteQuery deleteQuery = new DeleteQueryImpl("SummaryScopeDefn");
	    		deleteQuery.addJoin(new Join("SummaryScopeDefn","ROScopeRel",new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
	    		
	    		// NOT IN is applied against the survivors of all offices together. Any remote
	    		// office scope joined to ROScopeRel whose ID is not some office's minimum is
	    		// deleted.
	    		Criteria derivedColumnCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"),roScopeIdList.toArray(new Long[roScopeIdList.size()]) ,QueryConstants.NOT_IN);
	    		// The same SCOPE_TYPE criterion from the select limits the delete to REMOTE_OFFICE
	    		// scopes.
	    		deleteQuery.setCriteria(roScopeCriteria.and(derivedColumnCriteria));
	    		logger.log(Level.INFO,RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
	    		DataAccess.delete(deleteQuery);
	    		
    		}
    		
    	}catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception occurred in removeDuplicateRemoteOfficeScopes method of DCSummaryScopeUtil.  Exception is "+exp.getMessage());
			exp.printStackTrace();
    	}finally{
    		if (dataSet != null) {
    			try {dataSet.close();} catch (Exception exp) {logger.log(Level.WARNING,"Unable to Close DataSet in removeDuplicateRemoteOfficeScopes method of DCSummaryScopeUtil");}
    		}
    		if (conn != null) {
    			try {conn.close();} catch (Exception exp) {logger.log(Level.WARNING,"Unable to Close Connection in removeDuplicateRemoteOfficeScopes method of DCSummaryScopeUtil");}
    		}
    	}
    }
}
