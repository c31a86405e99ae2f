/*
 * Supplies the selectable values for named lite filters, either as one flat value list or as
 * labelled groups of values. fetchValuesForFilter dispatches on the filter name. Its domain cases
 * call the two query methods below. Each builds a select query scoped to what the given user may
 * see, runs it and turns each distinct DOMAIN_NETBIOS_NAME into a value whose key and display name
 * are the same string. Other cases take values from DCGeneralLiteFilterValueFetchImpl or from
 * fixed entries. Failures inside the dispatch and query code are logged at WARNING rather than
 * thrown, so callers get a bare filter or an empty or partial list.
 */
package com.me.dc.som.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCGeneralLiteFilterValueFetchImpl;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Holds no instance state, only the static logger; each call builds its own queries and result
 * objects.
 */
public class SoMLiteFilterFetchValueImpl implements DCLiteFilterFetchValue{

    private static Logger logger = Logger.getLogger(SoMLiteFilterFetchValueImpl.class.getName());
    /**
     * Returns a populated filter for the four known names. For any other name, or after a caught
     * exception, it returns a DCLiteFilter built from the name alone. paramMap is read only by the
     * adDomainBranchOffice case.
     */
    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        DCGeneralLiteFilterValueFetchImpl generalLiteFilterImpl = new DCGeneralLiteFilterValueFetchImpl();
        try {

            // A null filterName makes the string switch throw NullPointerException; the catch
            // below logs it and the bare fallback filter is returned.
            switch (filterName) {
            	
            	case "domain" : {
            		List<DCLiteFilterValue> domainFilter = fetchUserMappedDomainValues(dcUser);

                    return new DCLiteFilter("domain",filterName, I18N.getMsg("dc.inv.common._DomainName"), domainFilter);
                }
                case "adDomainBranchOffice": {
                    DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);
                    DCLiteFilterGroup domainGroup = new DCLiteFilterGroup("domainName");
                    DCLiteFilterGroup branchGroup = new DCLiteFilterGroup("branchOffice");
            		// customerID must be stored in paramMap as a Long, or be absent so it arrives
            		// as null and the customer criterion is skipped downstream. Any other type
            		// fails the cast, and the whole filter falls back to the bare one.
            		List<DCLiteFilterValue> domainFilterValues = fetchUserMappedADDomainValues(dcUser, (Long) paramMap.getFirst("customerID"));
                    List<DCLiteFilterValue> branchFilterValues = generalLiteFilterImpl.fetchUserMappedBranchOfficeValue(dcUser);

                    domainGroup.setDisplayName(I18N.getMsg("dc.common.DOMAIN_NAME"));
                    domainGroup.setValues(domainFilterValues);
                    branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE"));
                    branchGroup.setValues(branchFilterValues);
                    List<DCLiteFilterGroup> filterGroupList = new ArrayList<DCLiteFilterGroup>();
                    filterGroupList.add(domainGroup);
                    // When the installation reports RAP, the branch-office group is left out and
                    // the filter carries only the domain group.
                    if (!CustomerInfoUtil.getInstance().isRAP())
                    {
                        filterGroupList.add(branchGroup);
                    }
                    dcLiteFilter.setFilterGroups(filterGroupList);

                    return dcLiteFilter;
                }
                case "dsAlertTypes": {
                	List<Integer> moduleIDList = new ArrayList<Integer>();
                	// Only the remote office module's alert types are requested.
                	moduleIDList.add(AlertConstants.REMOTE_OFFICE_MODULE_ID);
                    List<DCLiteFilterValue> alertType = new DCGeneralLiteFilterValueFetchImpl().fetchAlertTypes(moduleIDList);

                    return new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.inv.views.common.Alert_Type"),
                                            alertType);
                }
                case "targetType" :
                {
                	List<DCLiteFilterValue> targetFilterValueList = new ArrayList<DCLiteFilterValue>();
                	DCLiteFilterValue<String, String> filterValue = new DCLiteFilterValue<>();
					// The keys are the fixed strings "5", "6" and "7", paired in that order with
					// the domain, organizational unit and group labels.
					filterValue.setKey(String.valueOf(5));
					filterValue.setDisplayName(I18N.getMsg("dc.common.DOMAIN"));
					targetFilterValueList.add(filterValue);
					
					filterValue = new DCLiteFilterValue<>();
					filterValue.setKey(String.valueOf(6));
					filterValue.setDisplayName(I18N.getMsg("dc.common.ORGANIZATIONAL_UNIT"));
					targetFilterValueList.add(filterValue);
					
					filterValue = new DCLiteFilterValue<>();
					filterValue.setKey(String.valueOf(7));
					filterValue.setDisplayName(I18N.getMsg("dc.common.GROUP"));
					targetFilterValueList.add(filterValue);
					
                	DCLiteFilter filter = new DCLiteFilter("targetType", "targetType", I18N.getMsg("dc.common.TARGET_TYPE"),targetFilterValueList );
                	return filter;
                }
                // An unknown name leaves the switch and reaches the bare-filter return below.
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Fetching/Constructing Values for Filter : " + filterName, ex);
        }

        // Reached for unknown names and after any caught exception; no values or groups are set on
        // this filter here.
        return new DCLiteFilter(filterName);
    }
	    /**
	     * Lists the distinct NetBIOS names of AD domains visible to the user, sorted ascending and
	     * optionally narrowed to one customer. The base query reads ManagedDomain joined to
	     * Resource with IS_AD_DOMAIN true. The role checks below either keep that query, add a
	     * customer-mapping scope, or replace it. Errors leave the list empty or holding the rows
	     * read so far.
	     */
	    public List<DCLiteFilterValue> fetchUserMappedADDomainValues(DCUser dcUser,Long customerID)
	    {
	    	List<DCLiteFilterValue> domainFilterValueList = new ArrayList<DCLiteFilterValue>();
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
	        Join resourceJoin = new Join("ManagedDomain", "Resource",
	                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
	        Criteria managedDomainCrit = new Criteria(Column.getColumn("ManagedDomain","IS_AD_DOMAIN"), true, QueryConstants.EQUAL); 
	        selectQuery.addJoin(resourceJoin);
	        try {
	        	Long loginID = dcUser.getLoginID();
	        	boolean isAdminUser = dcUser.isUserInRole("Common_Write");
	            boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
	            // There are three cases. A user with Common_Write or All_Managed_Computer keeps
	            // the unscoped base query. Otherwise, an MSP setup scopes rows by the customers
	            // mapped to the user. Otherwise, the user sees only resources mapped to its login.
	            if (isAdminUser || CustomerInfoUtil.getInstance().isMSP() || isAllMgdUser) {
	            	// Reached only for an MSP user holding neither role; rows are limited to
	            	// resources whose customer is mapped to this user ID.
	            	if(!isAdminUser && !isAllMgdUser)
	            	{
	            		Long userID = dcUser.getUserID();
	            		Join scopeJoin = new Join("Resource", "LoginUserCustomerMapping",
	            				new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
	            		Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
	            		selectQuery.addJoin(scopeJoin);
	            		managedDomainCrit = managedDomainCrit.and(userCriteria);
	            	}
	            }	
	            else{
	            	// The query is rebuilt from Resource alone, so the ManagedDomain join and the
	            	// IS_AD_DOMAIN criterion set above are not part of it; the login mapping is
	            	// the only criterion.
	            	selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
	            	Join userJoin = new Join("Resource", "UserResourceMapping",
	            			new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
	            	selectQuery.addJoin(userJoin);
	            	managedDomainCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
	            }
	            // Applied after the scoping in every branch, for MSP or SAS setups when a customer
	            // ID was passed. For example, a customerID of 2 ANDs Resource.CUSTOMER_ID = 2 onto
	            // the current criteria.
	            if (CustomerInfoUtil.getInstance().isMSPorSAS() && customerID != null) 
                {
                    managedDomainCrit = managedDomainCrit.and( new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                }
	            
	            selectQuery.setCriteria(managedDomainCrit);
		           
	            // The single selected column, the grouping and DISTINCT together yield one row per
	            // domain name; the ascending sort sets the list order.
	            Column domainCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
	            List groupColList = new ArrayList();
		         groupColList.add(domainCol);
		         GroupByClause groupByClause = new GroupByClause(groupColList);
		         selectQuery.addSelectColumn(domainCol);
		         selectQuery.setGroupByClause(groupByClause);
		         selectQuery.setDistinct(Boolean.TRUE);
		         selectQuery.addSortColumn(new SortColumn(domainCol, true));
		         RelationalAPI relationalAPI = RelationalAPI.getInstance();
		         DataSet dataSet = null;
		        // Try-with-resources closes the connection, while the DataSet is closed separately
		        // in the finally block.
		        try (
		            Connection conn = relationalAPI.getConnection();) {
		            dataSet = relationalAPI.executeQuery(selectQuery, conn);
		            while (dataSet.next()) { 
		                // The name serves as both key and display name, so a null column value
		                // gives an entry with a null key and label.
		                String domainName = (String) dataSet.getValue("DOMAIN_NETBIOS_NAME");
		                DCLiteFilterValue<String, String> filterValue = new DCLiteFilterValue<>();
		                filterValue.setKey(domainName);
		                filterValue.setDisplayName(domainName);
		                domainFilterValueList.add(filterValue);
		            }
		        } catch (Exception ex) { 
		            // A query failure is logged and not rethrown, so rows added before it stay in
		            // the returned list.
		            logger.log(Level.WARNING, "Error in getting the connection for AD Domain list fetching", ex); 
		        } finally {
		            try {
		                if (dataSet != null) {
		                    dataSet.close();
		                }
		            } catch (Exception ex) {
		                logger.log(Level.WARNING, "Exception while closing data set(AD Domains) : ", ex);
		            }
		        }
	        } catch (Exception ex) {
	            logger.log(Level.WARNING, "Error in getting the AD Domain list for LoginID", ex); 
	        } 
	        // Any return here gives a non-null list; at worst it is the empty list created at the
	        // start.
	        return domainFilterValueList;
	    }
	    
	    
	    /**
	     * Lists the distinct NetBIOS names of managed domains that contain at least one computer
	     * matched by the derived table. It scopes them to the user as the AD variant does, but
	     * applies no customer filter.
	     */
	    public List<DCLiteFilterValue> fetchUserMappedDomainValues(DCUser dcUser)
	    {
	    	List<DCLiteFilterValue> domainFilterValueList = new ArrayList<DCLiteFilterValue>();
	    	
	    	// Domains that have at least one computer with managed status 65
	    	SelectQuery sdpManagedQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			Join sdpResourceJoin = new Join("ManagedComputer", "Resource",
					new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
			Criteria sdpManagedCrit = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 65, QueryConstants.EQUAL); 
			sdpManagedQuery.setCriteria(sdpManagedCrit);
			sdpManagedQuery.addJoin(sdpResourceJoin);
			sdpManagedQuery.addSelectColumn(new Column("Resource","DOMAIN_NETBIOS_NAME"));
			sdpManagedQuery.setDistinct(true);
	      	// The subquery becomes a derived table joined by name. A domain resource is therefore
	      	// kept only when its NAME equals a DOMAIN_NETBIOS_NAME found among those computers.
	      	DerivedTable derivedTable = new DerivedTable("SDP_MANAGED_DOMAINS",
	                sdpManagedQuery);
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
	        Join derivedJoin = new Join(Table.getTable("Resource"),
	                derivedTable, new String[]{"NAME"}, new String[]{"DOMAIN_NETBIOS_NAME"},
	                Join.INNER_JOIN);
	        Join managedDomainJoin = new Join("Resource", "ManagedDomain",
	                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
	        selectQuery.addJoin(derivedJoin);
	        selectQuery.addJoin(managedDomainJoin);
	        
	        // Starts null and stays null for Common_Write or All_Managed_Computer users, so this
	        // method adds no user criterion for them.
	        Criteria managedDomainCrit = null;
	        try {
	        	Long loginID = dcUser.getLoginID();
	        	boolean isAdminUser = dcUser.isUserInRole("Common_Write");
	            boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
	            if (isAdminUser || CustomerInfoUtil.getInstance().isMSP() || isAllMgdUser) {
	            	// For an MSP user without either role, the customer mapping becomes the only
	            	// criterion, replacing the null start value.
	            	if(!isAdminUser && !isAllMgdUser)
	            	{
	            		Long userID = dcUser.getUserID();
	            		Join scopeJoin = new Join("Resource", "LoginUserCustomerMapping",
	            				new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
	            		Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
	            		selectQuery.addJoin(scopeJoin);
	            		managedDomainCrit = userCriteria;
	            	}
	            }	
	            else{
	            	// The rebuilt query has neither the derived-table join nor the ManagedDomain
	            	// join, so it returns the domain names of all resources mapped to the login.
	            	selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
	            	Join userJoin = new Join("Resource", "UserResourceMapping",
	            			new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
	            	selectQuery.addJoin(userJoin);
	            	managedDomainCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
	            }
	            selectQuery.setCriteria(managedDomainCrit);
	            
	            // Uses the same column, grouping and ascending sort as the AD variant, giving one
	            // entry per domain name in name order.
	            Column domainCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
	            List groupColList = new ArrayList();
		        groupColList.add(domainCol);
		        GroupByClause groupByClause = new GroupByClause(groupColList);
		        selectQuery.addSelectColumn(domainCol);
		        selectQuery.setGroupByClause(groupByClause);
		        selectQuery.setDistinct(Boolean.TRUE);
		        selectQuery.addSortColumn(new SortColumn(domainCol, true));
		        RelationalAPI relationalAPI = RelationalAPI.getInstance();
		        DataSet dataSet = null;
		        try (
		            Connection conn = relationalAPI.getConnection();) {
		            dataSet = relationalAPI.executeQuery(selectQuery, conn);
		            while (dataSet.next()) { 
		                String domainName = (String) dataSet.getValue("DOMAIN_NETBIOS_NAME");
		                DCLiteFilterValue<String, String> filterValue = new DCLiteFilterValue<>();
		                filterValue.setKey(domainName);
		                filterValue.setDisplayName(domainName);
		                domainFilterValueList.add(filterValue);
		            }
		        } catch (Exception ex) { 
		            // The failure is logged and swallowed; rows read before it remain in the list.
		            logger.log(Level.WARNING, "Error in getting the connection for Domain list fetching", ex); 
		        } finally {
		            try {
		            	if (dataSet != null) {
		            		dataSet.close();
		            	}
		            } catch (Exception ex) {
		                logger.log(Level.WARNING, "Exception while closing data set : ", ex);
		            }
		        }
	        } catch (Exception ex) {
	            logger.log(Level.WARNING, "Error in getting the Domain list for LoginID", ex); 
	        } 
	        // Returned even after a caught error; the list is empty if the query produced no rows.
	        return domainFilterValueList;
	    }
}
