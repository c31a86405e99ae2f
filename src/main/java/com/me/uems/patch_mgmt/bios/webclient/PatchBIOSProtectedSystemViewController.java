/*
 * Builds the database query behind a table view of Windows managed computers for the current
 * customer whose BIOS protection status is anything other than not-available. getSelectQuery wraps
 * an inner query of computer, resource and OS-info rows as a derived table named baseQuery. It
 * joins status, branch, agent-contact, live-status, scan-status and platform lookups around that
 * table, and also builds a flat reference query with the same joins for the inherited
 * rearrangeJoins step. setCriteria expects the query getSelectQuery returns, because it pulls the
 * inner query back out of it to add filters from the request before sorting. Column aliases of the
 * form Table.COLUMN link the inner and outer queries and must stay in step across the three query
 * builders.
 */
package com.me.uems.patch_mgmt.bios.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * getBaseQueryFromMetaQuery, addComputerCustomColumn, rearrangeJoins, setSearchCriteria and
 * setColumnSort come from DCMetaQueryVRAction; this class calls them but does not define them.
 */
public class PatchBIOSProtectedSystemViewController extends DCMetaQueryVRAction {

	/**
	 * Prefix placed at the start of every log message this class writes.
	 */
	final String CLASS_NAME = "PatchBIOSProtectedSystemViewController";
	Logger logger = Logger.getLogger(PatchBIOSProtectedSystemViewController.class.getName());
	
	/**
	 * Returns the outer query to render. Any exception is logged and swallowed, so the caller may
	 * receive null or a partly processed query instead of an exception.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		SelectQuery metaQuery = null;
		try {
			SelectQuery subQuery = getBaseQuery(viewCtx);
			// The alias baseQuery is the table name the outer query uses to reach inner columns,
			// as in new Column("baseQuery", "Resource.NAME", ...) in getMetaQuery, so renaming it
			// here means renaming every such reference.
			DerivedTable baseQueryDtab = new DerivedTable("baseQuery", subQuery);
			metaQuery = getMetaQuery(baseQueryDtab);
			SelectQuery referenceQuery = getReferenceQuery();

			// Custom computer columns go onto the reference query as well as the outer one, so
			// both carry the same extra columns when they are handed to rearrangeJoins.
			addComputerCustomColumn(referenceQuery, viewCtx);
			addComputerCustomColumn(metaQuery , viewCtx);
			SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
			// A null from rearrangeJoins keeps the outer query as built; any other result replaces
			// it.
			if(interChangedQuery != null){
				metaQuery = interChangedQuery;
			}
		} catch(Exception e) {
			// Because nothing is rethrown, metaQuery is returned as it stood at the failure: null
			// if getBaseQuery or getMetaQuery threw, or the un-rearranged outer query if a later
			// step threw.
			logger.log(Level.SEVERE, "{0} :: Error While forming meta query: {1}", new Object[]{CLASS_NAME, e});
		}
		return metaQuery;
	}
	
	/**
	 * Turns request parameters into filters on the inner query, then applies search, inherited
	 * criteria and sorting. Any exception, including a non-numeric biosStatus or branchOffice
	 * value, is logged and ends the method, so none of the later steps run.
	 */
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
			Criteria criteria = null;
			String biosStatus = request.getParameter("biosStatus");
			// A value of -1 means no BIOS status filter; for example, biosStatus=2 adds
			// BIOS_PROTECTED_STATUS = 2.
			if(biosStatus != null && Long.parseLong(biosStatus) != -1l) {
				Long biosStatusID = Long.parseLong(biosStatus);
				criteria = new Criteria(new Column("PatchMgmtOSInfo","BIOS_PROTECTED_STATUS"), biosStatusID, QueryConstants.EQUAL);
				
				// A query from getBaseQuery already joins PatchMgmtOSInfo, so this join is skipped
				// there; the check keeps the table from being joined twice.
				if(!baseQuery.getTableList().contains(Table.getTable("PatchMgmtOSInfo"))){
					baseQuery.addJoin(new Join("Resource","PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				}
			}
			String branchOfficeID = request.getParameter("branchOffice");
			// The literal all means every branch office; any other value must parse as a long.
			if(branchOfficeID != null && !branchOfficeID.equals("all")) {
				// getBaseQuery does not join BranchMemberResourceRel, so it is added here as an
				// inner join, which leaves out computers with no branch membership row.
				if(!baseQuery.getTableList().contains(Table.getTable("BranchMemberResourceRel"))) {
					baseQuery.addJoin(new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				}
				if(criteria == null) {
					criteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchOfficeID), QueryConstants.EQUAL);
				}
				else {
					criteria = criteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchOfficeID), QueryConstants.EQUAL));
				}
			}
			String domainName = request.getParameter("domain");
			// The literal all means any domain; other values must match DOMAIN_NETBIOS_NAME
			// exactly.
			if(domainName != null && !domainName.equals("all")) {
				if(criteria == null) {
					criteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
				} else {
					criteria = criteria.and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL));
				}
			}
			// Filters are ANDed in order, so biosStatus=2, branchOffice=5 and domain=WG give
			// status = 2 AND branch = 5 AND domain = 'WG'. With no filter parameters the inner
			// query's criteria are left untouched. The customer, Windows and BIOS status
			// restrictions sit in join conditions, not in these criteria, so setting criteria here
			// leaves them in force.
			if (criteria != null) {
					baseQuery.setCriteria(criteria);
			}	  
			// Search goes on the outer query, and only when both SEARCH_COLUMN and SEARCH_VALUE
			// are present and non-empty.
			if(request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length() > 0){
				setSearchCriteria(metaQuery,viewCtx);
			}
			// The parent's criteria handling is given the inner query, so whatever it adds applies
			// inside the derived table; sorting, by contrast, goes on the outer query.
			super.setCriteria(baseQuery,viewCtx);
			setColumnSort(metaQuery, viewCtx);
			// The SQL text is produced only for the INFO log line, tagged with the view's unique
			// id.
			String sql = RelationalAPI.getInstance().getSelectSQL(metaQuery);
			logger.log(Level.INFO, "{0} :: Meta SQL Query for {1} : {2}", new Object[]{CLASS_NAME, viewCtx.getUniqueId(), sql});
		} catch(Exception e) {
			logger.log(Level.SEVERE, "{0} :: Exception while forming criteria : {1}", new Object[]{CLASS_NAME, e});
		}
	}

    /**
     * Selects managed computers of the current customer on the Windows platform that have a
     * PatchMgmtOSInfo row whose BIOS status is not BIOS_NOT_AVAILABLE. All three joins are inner
     * and carry their filters in the join condition, so a computer that lacks any of these rows or
     * fails any filter is left out.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Criteria criteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("Resource","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("Resource","CUSTOMER_ID"),customerID, QueryConstants.EQUAL)) ;
        selectQuery.addJoin(new Join("ManagedComputer","Resource",criteria,Join.INNER_JOIN));       
        criteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("Computer","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("Computer", "OS_PLATFORM"), PatchBIOSCredentialsConstant.WINDOWS, QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("ManagedComputer","Computer",criteria,Join.INNER_JOIN));
        criteria = new Criteria(new Column("Resource","RESOURCE_ID"),new Column("PatchMgmtOSInfo","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("PatchMgmtOSInfo","BIOS_PROTECTED_STATUS"), PatchBIOSCredentialsConstant.BIOS_NOT_AVAILABLE, QueryConstants.NOT_EQUAL));
        selectQuery.addJoin(new Join("Resource","PatchMgmtOSInfo",criteria,Join.INNER_JOIN));
        
        
        // Each alias is the Table.COLUMN string that getMetaQuery uses as a derived-table column
        // name, both in its select list and in its join keys, so changing an alias here breaks the
        // matching reference there.
        selectQuery.addSelectColumn( new Column("Resource","RESOURCE_ID","Resource.RESOURCE_ID"));
        selectQuery.addSelectColumn( new Column("Resource","CUSTOMER_ID","Resource.CUSTOMER_ID"));
        selectQuery.addSelectColumn( new Column("Resource","NAME","Resource.NAME"));
        selectQuery.addSelectColumn( new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "INSTALLATION_STATUS","ManagedComputer.INSTALLATION_STATUS"));
        selectQuery.addSelectColumn( new Column("ManagedComputer", "AGENT_VERSION","ManagedComputer.AGENT_VERSION"));
        selectQuery.addSelectColumn( new Column("ManagedComputer", "AGENT_INSTALLED_ON","ManagedComputer.AGENT_INSTALLED_ON"));
        selectQuery.addSelectColumn( new Column("PatchMgmtOSInfo", "SERVICE_PACK","PatchMgmtOSInfo.SERVICE_PACK"));
        selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME","PatchMgmtOSInfo.OS_NAME"));
        selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS","PatchMgmtOSInfo.BIOS_PROTECTED_STATUS"));
        // The alias uses upper-case COMPUTER, not the table name Computer, and getMetaQuery
        // depends on that exact spelling for its OSPlatformType join and select column.
        selectQuery.addSelectColumn( new Column("Computer","OS_PLATFORM","COMPUTER.OS_PLATFORM"));        
        return selectQuery;
    }

    /**
     * Joins lookups to the derived table through the inner query's aliased columns; for example,
     * ManagedComputer.INSTALLATION_STATUS matches ConfigStatusDefn.STATUS_ID. Only the two
     * scan-status joins are left joins, so a computer with no scan record still appears with null
     * scan columns, while one missing a branch, agent-contact or live-status row is dropped.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
    	final SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ConfigStatusDefn"), new String[] { "ManagedComputer.INSTALLATION_STATUS" }, new String[] {"STATUS_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        // This join runs between real tables rather than from the derived table, because it
        // extends the branch membership just joined to its office details.
        metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] {"BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"), new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchClientScanStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));
        // ConfigStatusDefn is joined a second time under the alias PatchStatusDefn, this time on
        // the scan status, so the select list can take one label for installation status and
        // another for scan status.
        metaQuery.addJoin(new Join("PatchClientScanStatus", "ConfigStatusDefn", new String[] { "SCAN_STATUS_ID" }, new String[] {"STATUS_ID" }, "PatchClientScanStatus", "PatchStatusDefn", Join.LEFT_JOIN));		
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSPlatformType"), new String[] { "COMPUTER.OS_PLATFORM" }, new String[] {"OS_PLATFORM_ID" }, Join.INNER_JOIN));
        
        // Derived-table columns name baseQuery as their table and the inner alias as their column,
        // and keep that alias as their own, so outer and inner result columns share names.
        metaQuery.addSelectColumn(new Column("baseQuery","Resource.RESOURCE_ID","Resource.RESOURCE_ID"));
        metaQuery.addSelectColumn(new Column("baseQuery","Resource.CUSTOMER_ID","Resource.CUSTOMER_ID"));
        metaQuery.addSelectColumn(new Column("baseQuery","Resource.NAME","Resource.NAME"));
        metaQuery.addSelectColumn(new Column("baseQuery","Resource.DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));    
        metaQuery.addSelectColumn(new Column("baseQuery","ManagedComputer.INSTALLATION_STATUS","ManagedComputer.INSTALLATION_STATUS"));
        metaQuery.addSelectColumn(new Column("baseQuery","ManagedComputer.AGENT_VERSION","ManagedComputer.AGENT_VERSION"));
        metaQuery.addSelectColumn(new Column("baseQuery","ManagedComputer.AGENT_INSTALLED_ON","ManagedComputer.AGENT_INSTALLED_ON"));
        metaQuery.addSelectColumn(new  Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));
        metaQuery.addSelectColumn(new  Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
        metaQuery.addSelectColumn(new  Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
        metaQuery.addSelectColumn(new  Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
        metaQuery.addSelectColumn(new  Column("PatchClientScanStatus", "REMARKS_ARGS", "PatchClientScanStatus.REMARKS_ARGS"));
        metaQuery.addSelectColumn(new Column("PatchStatusDefn", "LABEL", "PatchStatusDefn.LABEL"));
        metaQuery.addSelectColumn(new Column("PatchStatusDefn", "IMAGE_NAME", "PatchStatusDefn.IMAGE_NAME"));
        
        metaQuery.addSelectColumn(new Column("baseQuery", "COMPUTER.OS_PLATFORM", "COMPUTER.OS_PLATFORM"));
        metaQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_ID", "OSPlatformType.OS_PLATFORM_ID"));
        metaQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
        metaQuery.addSelectColumn(new Column("ConfigStatusDefn", "LABEL", "ConfigStatusDefn.LABEL"));
        metaQuery.addSelectColumn(new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        metaQuery.addSelectColumn(new Column("baseQuery","PatchMgmtOSInfo.SERVICE_PACK","PatchMgmtOSInfo.SERVICE_PACK"));
        metaQuery.addSelectColumn(new Column("baseQuery","PatchMgmtOSInfo.OS_NAME","PatchMgmtOSInfo.OS_NAME"));
        metaQuery.addSelectColumn(new Column("baseQuery","PatchMgmtOSInfo.BIOS_PROTECTED_STATUS","PatchMgmtOSInfo.BIOS_PROTECTED_STATUS"));

        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
        metaQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
        metaQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
        
        metaQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        metaQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));    
    	return metaQuery;
    }
    
    /**
     * Builds a single-level query over the real tables with the same joins, filters and aliases as
     * the inner and outer queries combined, except that it selects no COMPUTER.OS_PLATFORM.
     * getSelectQuery passes it with the outer query to rearrangeJoins, so a join or column added
     * to the outer query without a match here leaves the two out of step.
     */
    protected SelectQuery getReferenceQuery() {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        Criteria criteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("Resource","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("Resource","CUSTOMER_ID"),customerID, QueryConstants.EQUAL)) ;
        referenceQuery.addJoin(new Join("ManagedComputer","Resource",criteria,Join.INNER_JOIN));
        // As in the outer query, only the scan-status joins are left joins, so computers with no
        // scan record are kept.
        referenceQuery.addJoin(new Join("ManagedComputer", "PatchClientScanStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("PatchClientScanStatus", "ConfigStatusDefn", new String[] { "SCAN_STATUS_ID" }, new String[] {"STATUS_ID" }, "PatchClientScanStatus", "PatchStatusDefn", Join.LEFT_JOIN));
        criteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("Computer","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("Computer", "OS_PLATFORM"), PatchBIOSCredentialsConstant.WINDOWS, QueryConstants.EQUAL));;
        referenceQuery.addJoin(new Join("ManagedComputer","Computer",criteria,Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("Computer","OSPlatformType",new String[]{"OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"},Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("ManagedComputer","ConfigStatusDefn",new String[]{"INSTALLATION_STATUS"},new String[]{"STATUS_ID"},Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
        criteria = new Criteria(new Column("Resource","RESOURCE_ID"),new Column("PatchMgmtOSInfo","RESOURCE_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("PatchMgmtOSInfo","BIOS_PROTECTED_STATUS"), PatchBIOSCredentialsConstant.BIOS_NOT_AVAILABLE, QueryConstants.NOT_EQUAL));
        referenceQuery.addJoin(new Join("Resource","PatchMgmtOSInfo", criteria, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("Resource", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        referenceQuery.addSelectColumn( new Column("Resource","RESOURCE_ID","Resource.RESOURCE_ID"));
        referenceQuery.addSelectColumn( new Column("Resource","CUSTOMER_ID","Resource.CUSTOMER_ID"));
        referenceQuery.addSelectColumn( new Column("Resource","NAME","Resource.NAME"));
        referenceQuery.addSelectColumn( new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
        referenceQuery.addSelectColumn(new Column("ManagedComputer", "INSTALLATION_STATUS","ManagedComputer.INSTALLATION_STATUS"));
        referenceQuery.addSelectColumn( new Column("ManagedComputer", "AGENT_VERSION","ManagedComputer.AGENT_VERSION"));
        referenceQuery.addSelectColumn( new Column("ManagedComputer", "AGENT_INSTALLED_ON","ManagedComputer.AGENT_INSTALLED_ON"));
        referenceQuery.addSelectColumn( new  Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));
        referenceQuery.addSelectColumn( new  Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
        referenceQuery.addSelectColumn( new  Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
        referenceQuery.addSelectColumn( new  Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
        referenceQuery.addSelectColumn( new  Column("PatchClientScanStatus", "REMARKS_ARGS", "PatchClientScanStatus.REMARKS_ARGS"));
        referenceQuery.addSelectColumn(new Column("PatchStatusDefn", "LABEL", "PatchStatusDefn.LABEL"));
        referenceQuery.addSelectColumn(new Column("PatchStatusDefn", "IMAGE_NAME", "PatchStatusDefn.IMAGE_NAME"));
        
        referenceQuery.addSelectColumn(new Column("OSPlatformType","OS_PLATFORM_ID","OSPlatformType.OS_PLATFORM_ID"));
        referenceQuery.addSelectColumn(new Column("OSPlatformType","OS_PLATFORM_NAME","OSPlatformType.OS_PLATFORM_NAME"));
        referenceQuery.addSelectColumn(new Column("ConfigStatusDefn","LABEL","ConfigStatusDefn.LABEL"));
        referenceQuery.addSelectColumn(new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo","SERVICE_PACK","PatchMgmtOSInfo.SERVICE_PACK"));
        referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo","OS_NAME","PatchMgmtOSInfo.OS_NAME"));
        referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo","BIOS_PROTECTED_STATUS","PatchMgmtOSInfo.BIOS_PROTECTED_STATUS"));

        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
        referenceQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
        referenceQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));

        referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        
        return referenceQuery;
    }
    /**
     * Reads a value from the ACTableViewConfig row of the view configuration, passes it to
     * getSelectQuery and returns a freshly built query on each call. The result is null whenever
     * getSelectQuery returns null.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		return query;
	}
}
