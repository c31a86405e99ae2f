/*
 * Builds and filters the query behind a list view of resource-to-credential mappings, limited to
 * credentials of type 303 with status 1. getSelectQuery wraps a base query over
 * ResourceCredentialRel, Credential and Resource in a derived table named baseQuery. An outer meta
 * query then adds the mapped user from UserCredentialMapping and AaaUser, and the vendor from
 * PatchCredentialToResourceRel. setCriteria later takes the base query back out of that meta query
 * and narrows it by customer and by optional request filters for user, custom group category and
 * vendor, adding joins only when a filter needs them. Column aliases of the form Table.COLUMN link
 * the inner and outer queries.
 */
package com.me.uems.patch_mgmt.bios.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * List view controller for patch credential to resource mappings.
 */
public class PatchBIOSMappingViewController extends DCMetaQueryVRAction {
	private Logger logger = Logger.getLogger(PatchBIOSMappingViewController.class.getName());
	/**
	 * Prefixes the error message that getSelectQuery logs.
	 */
	private final String CLASS_NAME = "PatchBIOSMappingViewController";

    /**
     * Builds the base query, wraps it, and passes the meta query and the flat reference query to
     * the inherited rearrangeJoins; a null result keeps the meta query as built. Exceptions are
     * logged and swallowed. A failure while building the base or meta query returns null, and a
     * later failure returns the meta query without rearrangement.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws  Exception {
    	SelectQuery metaQuery = null;
    	try {
    		SelectQuery subQuery = getBaseQuery(viewCtx); // base query fired on DB
    		// The outer columns in getMetaQuery name the derived table by this exact string, so
    		// the two must stay in step.
    		DerivedTable baseQueryDtab = new DerivedTable("baseQuery", subQuery); // Derived Table to select columns again from the base query
    		metaQuery = getMetaQuery(baseQueryDtab);
    		SelectQuery referenceQuery = getReferenceQuery();
    		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
    		if (interChangedQuery != null) {
    			metaQuery = interChangedQuery;
    		}
    		
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "{0} :: Error While forming meta query: {1}", new Object[]{CLASS_NAME, e});
    	}
    	return metaQuery;
    }
    
    /**
     * Filters go on the base query inside the derived table, not on the meta query, and are
     * chained with AND. For example, createdBy=5, customGroupCategory=-1 and no vendorList give
     * Resource.CUSTOMER_ID equal to the current customer AND AaaUser.USER_ID equal to 5. The base
     * query also gains inner joins to UserCredentialMapping and AaaUser.
     */
    @Override
    public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx){
    	try {
    		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
    		SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
    		HttpServletRequest request = viewCtx.getRequest();
    		Criteria criteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    		// The customer criteria is set first so it holds even if a filter below fails.
    		baseQuery.setCriteria(criteria);
    		String createdBy = request.getParameter("createdBy");

    		// To add criteria based on the creating user
    		if (createdBy != null && Long.parseLong(createdBy) != -1) {
    			// An absent parameter or -1 means no user filter. A non-numeric value throws, and
    			// the catch at the end logs it with only the customer criteria applied.
    			Long userID = Long.parseLong(createdBy);
    			Criteria userCriteria = new Criteria(new Column("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
    			// AaaUser is joined only in the meta query, but this filter runs inside the base
    			// query, so the base query needs its own path through UserCredentialMapping. The
    			// check avoids adding that path twice.
    			if (!baseQuery.getTableList().contains(Table.getTable("AaaUser"))) {
    				baseQuery.addJoin(new Join("ResourceCredentialRel", "UserCredentialMapping", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN)); // ResourceCredentialRel -> UserCredentialMapping
        			baseQuery.addJoin(new Join("UserCredentialMapping", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN)); // UserCredentialMapping -> AaaUser
    			}
    			criteria = criteria.and(userCriteria);
    		}

    		// To add criteria based on custom group
    		String cgCategory = request.getParameter("customGroupCategory");
    		// As with createdBy, a non-numeric value throws. That also leaves an earlier user
    		// filter unapplied, because the chained criteria reach the base query only at the
    		// second setCriteria call, while any joins already added stay.
    		if (cgCategory != null && Long.parseLong(cgCategory) != -1) {
    			Long cgCategoryID = Long.parseLong(cgCategory);
    			Criteria cgCategoryCriteria = new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), cgCategoryID, QueryConstants.EQUAL);
    			if (!baseQuery.getTableList().contains(Table.getTable("CustomGroup"))) {
    				// An inner join on RESOURCE_ID, so only resources that have a CustomGroup row
    				// with the chosen category remain.
    				baseQuery.addJoin(new Join("ResourceCredentialRel", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN)); // ResourceCredentialRel -> CustomGroup
    			}
    			criteria = criteria.and(cgCategoryCriteria);
    		}
    		
    		// To add criteria based on vendor type
    		String vendorType = request.getParameter("vendorList");
    		if (vendorType != null && Long.parseLong(vendorType) != -1) {
    			Long vendorID = Long.parseLong(vendorType);
    			// Patch Credential table
    			if (!baseQuery.getTableList().contains(Table.getTable("PatchCredentialToResourceRel"))) {
    				// Joined on both RESOURCE_ID and CREDENTIAL_ID, so the vendor compared belongs
    				// to this exact resource and credential pair.
    				baseQuery.addJoin(new Join("ResourceCredentialRel", "PatchCredentialToResourceRel", new String[] { "RESOURCE_ID", "CREDENTIAL_ID" }, new String[] { "RESOURCE_ID", "CREDENTIAL_ID" }, Join.LEFT_JOIN));
    			}
				Criteria vendorCriteria = new Criteria(new Column("PatchCredentialToResourceRel", "VENDOR"), vendorID, QueryConstants.EQUAL);
				criteria = criteria.and(vendorCriteria);
    		}

    		// Replaces the customer-only criteria set earlier with the full AND chain.
    		baseQuery.setCriteria(criteria);
    		// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty,
    		// and it is given the meta query rather than the base query.
    		if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
    			setSearchCriteria(metaQuery, viewCtx);
    		}
    		// The parent's setCriteria receives the base query, unlike the search and sort calls
    		// around it, which receive the meta query.
    		super.setCriteria(baseQuery, viewCtx);
    		setColumnSort(metaQuery, viewCtx);
    		// The rendered SQL of the whole meta query, derived table included, is used only for
    		// this INFO log, keyed by the view's unique id.
    		String sqlString = RelationalAPI.getInstance().getSelectSQL(metaQuery);
    		logger.log(Level.INFO, "Meta SQL for {0} : {1}", new Object[]{viewCtx.getUniqueId(), sqlString});
    	} catch (Exception e) {
    		// Not rethrown, so the view proceeds with whatever criteria were set before the
    		// failure.
    		logger.log(Level.SEVERE, "Exception while adding criteria :: {0}", new Object[]{e});
    	}
    }

    /**
     * To fire base query on the db
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx){
    	// The credential type and status conditions sit in the inner join's condition, so rows
    	// whose credential is not type 303 with status 1 drop out, just as a WHERE clause would
    	// remove them.
    	SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
    	// join condition for credential
    	Criteria joinCriteria = new Criteria(new Column("ResourceCredentialRel", "CREDENTIAL_ID"), new Column("Credential", "CREDENTIAL_ID"), QueryConstants.EQUAL)
    		   						.and(new Criteria(new Column("Credential", "CREDENTIAL_TYPE"), 303, QueryConstants.EQUAL))
    		   						.and(new Criteria(new Column("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
    	baseQuery.addJoin(new Join("ResourceCredentialRel","Credential", joinCriteria, Join.INNER_JOIN)); // Credential is used to verify the credential type
    	
    	// join condition for resource
    	joinCriteria = new Criteria(new Column("ResourceCredentialRel", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
    	baseQuery.addJoin(new Join("ResourceCredentialRel","Resource", joinCriteria, Join.INNER_JOIN)); // Resource
    	
    	
    	// Each alias becomes a column name of the derived table, and getMetaQuery addresses these
    	// columns by exactly these strings, including in its join columns.
    	baseQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID", "ResourceCredentialRel.RESOURCE_ID"));
    	baseQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID","ResourceCredentialRel.CREDENTIAL_ID"));
    	baseQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID","Resource.RESOURCE_ID"));
    	baseQuery.addSelectColumn(new Column("Resource", "NAME","Resource.NAME"));
    	baseQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_NAME","Credential.CREDENTIAL_NAME"));
    	baseQuery.addSelectColumn(new Column("Credential", "ADDED_TIME","Credential.ADDED_TIME"));
    	baseQuery.addSelectColumn(new Column("Credential", "LAST_MODIFIED_TIME","Credential.LAST_MODIFIED_TIME"));
    	baseQuery.addSelectColumn(new Column("Credential", "REMARKS","Credential.REMARKS"));
    	return baseQuery;
    }
    
    /**
     * To form final query
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
    	// Every outer column except the vendor and the two user columns is read from the derived
    	// table. Its table name is baseQuery and its column name is the alias set in getBaseQuery.
    	SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
    	// Joins on the aliased credential id. Being an inner join, a mapping whose credential has
    	// no UserCredentialMapping row drops out, and a credential mapped to two users yields two
    	// rows.
    	metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("UserCredentialMapping"), new String[]{"ResourceCredentialRel.CREDENTIAL_ID"},new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN)); // ResourceCredentialRel -> UserCredentialMapping
		metaQuery.addJoin(new Join("UserCredentialMapping", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN)); // UserCredentialMapping -> AaaUser
		// A left join on both ids, so mappings with no PatchCredentialToResourceRel row are kept
		// with a null VENDOR.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchCredentialToResourceRel"), new String[] { "ResourceCredentialRel.RESOURCE_ID", "ResourceCredentialRel.CREDENTIAL_ID" }, new String[] { "RESOURCE_ID", "CREDENTIAL_ID" }, Join.LEFT_JOIN));

		// columns to select in final query
    	metaQuery.addSelectColumn(new Column("baseQuery", "ResourceCredentialRel.RESOURCE_ID", "ResourceCredentialRel.RESOURCE_ID"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "ResourceCredentialRel.CREDENTIAL_ID", "ResourceCredentialRel.CREDENTIAL_ID"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Credential.CREDENTIAL_NAME", "Credential.CREDENTIAL_NAME"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Credential.ADDED_TIME", "Credential.ADDED_TIME"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Credential.LAST_MODIFIED_TIME", "Credential.LAST_MODIFIED_TIME"));
    	metaQuery.addSelectColumn(new Column("baseQuery", "Credential.REMARKS", "Credential.REMARKS"));
    	metaQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "VENDOR", "PatchCredentialToResourceRel.VENDOR"));
    	metaQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
    	metaQuery.addSelectColumn(new Column("AaaUser", "USER_ID", "AaaUser.USER_ID"));
    	return metaQuery;
    }
    
    /**
     * To form reference query
     */
    protected SelectQuery getReferenceQuery(){
    	// Produces the same rows as the base and meta queries together, but as one flat query over
    	// the real tables. Its eleven select aliases match the meta query's one for one.
    	SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
    	Criteria joinCriteria = new Criteria(new Column("ResourceCredentialRel", "CREDENTIAL_ID"), new Column("Credential", "CREDENTIAL_ID"), QueryConstants.EQUAL)
											.and(new Criteria(new Column("Credential", "CREDENTIAL_TYPE"), 303, QueryConstants.EQUAL))
											.and(new Criteria(new Column("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("ResourceCredentialRel","Credential", joinCriteria, Join.INNER_JOIN)); // Credential
		
		// Unlike getBaseQuery, the resource join here also requires RESOURCE_TYPE 101.
		joinCriteria = new Criteria(new Column("ResourceCredentialRel", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL).
							and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), 101, QueryConstants.EQUAL));
    	referenceQuery.addJoin(new Join("ResourceCredentialRel","Resource", joinCriteria, Join.INNER_JOIN)); // Resource
    	
    	referenceQuery.addJoin(new Join("ResourceCredentialRel", "PatchCredentialToResourceRel", new String[] { "RESOURCE_ID", "CREDENTIAL_ID" }, new String[] { "RESOURCE_ID", "CREDENTIAL_ID" }, Join.LEFT_JOIN)); // ResourceCredentialRel -> PatchCredentialToResourceRel
		referenceQuery.addJoin(new Join("ResourceCredentialRel", "UserCredentialMapping", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN)); // ResourceCredentialRel -> UserCredentialMapping
		referenceQuery.addJoin(new Join("UserCredentialMapping", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN)); // UserCredentialMapping -> AaaUser

    	referenceQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID", "ResourceCredentialRel.RESOURCE_ID"));
    	referenceQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID", "ResourceCredentialRel.CREDENTIAL_ID"));
    	referenceQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
    	referenceQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
    	referenceQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_NAME", "Credential.CREDENTIAL_NAME"));
    	referenceQuery.addSelectColumn(new Column("Credential", "ADDED_TIME", "Credential.ADDED_TIME"));
    	referenceQuery.addSelectColumn(new Column("Credential", "LAST_MODIFIED_TIME", "Credential.LAST_MODIFIED_TIME"));
    	referenceQuery.addSelectColumn(new Column("Credential", "REMARKS", "Credential.REMARKS"));
    	referenceQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "VENDOR", "PatchCredentialToResourceRel.VENDOR"));
    	referenceQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
    	referenceQuery.addSelectColumn(new Column("AaaUser", "USER_ID", "AaaUser.USER_ID"));
    	return referenceQuery;
    }

    /**
     * Takes the custom view id as the first value of column 2 of ACTableViewConfig in the view's
     * configuration. It then builds new query objects through getSelectQuery on each call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(com.adventnet.client.view.web.ViewContext viewContext) throws Exception {
    	DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewContext);
        return query;
    }
}
