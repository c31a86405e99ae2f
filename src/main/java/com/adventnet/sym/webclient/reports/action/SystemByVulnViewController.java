/*
 * Builds the database query behind a view that lists managed computers with per-computer
 * vulnerability counts, split into a software count and a server count. getSelectQuery wraps a
 * base query (computer, resource, OS and vulnerability-summary tables) as the derived table
 * "baseQuery" inside a meta query that adds agent, branch, patch-scan, deployment, live and
 * shutdown columns, and builds a flat reference query with nearly the same columns for
 * rearrangeJoins. The counts come from joinSubQuery as derived table "q", joined into the base
 * query when the sort column is a count or a vulnerability filter is active, and into the meta
 * query otherwise. setCriteria then pushes filter, platform, customer and user-scope conditions
 * into the base query. getBaseQuery, getMetaQuery and setCriteria each recompute that join
 * decision from the same request, so the three copies must stay identical.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides query hooks of DCMetaQueryVRAction and calls getBaseQueryFromMetaQuery,
 * addComputerCustomColumn, rearrangeJoins, setSearchCriteria and setColumnSort, which are not
 * declared here and so come from that parent.
 */
public class SystemByVulnViewController extends DCMetaQueryVRAction {

    private static Logger logger = Logger.getLogger(SystemByVulnViewController.class.getName());
	/**
	 * Passed to SyMLogger.info as the class name alongside each method's own sourceMethod string.
	 */
	private static String sourceClass = SystemByVulnViewController.class.getName();
    
	/**
	 * The steps run in a fixed order: the base query must exist before it can be wrapped, and both
	 * the meta and reference queries get their custom columns before rearrangeJoins sees them. Any
	 * exception in this sequence is logged and turned into a null return instead of being thrown.
	 */
	public SelectQuery getSelectQuery(Object CustomViewId, ViewContext viewCtx) throws Exception {
		SelectQuery metaQuery = null;
		try {
			SelectQuery subQ = this.getBaseQuery(viewCtx);
			// The alias "baseQuery" is the table name that getMetaQuery and setCriteria use for
			// every column they read from this derived table, so renaming it here means renaming
			// it there too.
			DerivedTable subQueryDTab = new DerivedTable("baseQuery", subQ);
			metaQuery = this.getMetaQuery(subQueryDTab,viewCtx);
			SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
			// The reference query and the meta query go through addComputerCustomColumn with the
			// same context, so both carry the same extra custom selections.
			addComputerCustomColumn(referenceQuery, viewCtx);
			addComputerCustomColumn(metaQuery, viewCtx);
			// A null result keeps the meta query as built; any non-null result replaces it
			// entirely.
			SelectQuery interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
			if(interChangedQuery != null){
				metaQuery = interChangedQuery;
			}
			return metaQuery;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error While forming main Query For System By Vulnerabilities view: ", ex);
			return null;
		}
	}
	
	/**
	 * Returns the inner query of one row per managed computer; when the counts are needed for
	 * sorting or filtering, it also joins the vulnerability-count table and exposes the counts.
	 * Returns null after logging on any failure.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		final String sourceMethod = "getBaseQuery";
		try{
			HttpServletRequest request = viewCtx.getRequest();
			String sortColumnAlias = request.getParameter("_SB");
			String criteriaJSONString =request.getParameter("criteriaJSON");
			String dcViewFilterID = request.getParameter("dcViewFilterID");
			String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
			// The request's criteriaJSON wins; only when it is absent and isDCViewFilterReset is
			// also absent does the value saved in the view state apply. With isDCViewFilterReset
			// present and no criteriaJSON, the string stays null and no filter is used.
			criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString);
			JSONArray criteriaArray = null;
			boolean isVulnFilterAvailable = false;
			JSONObject criteriaJSON = new JSONObject();
			if(criteriaJSONString != null){
				criteriaJSON = new JSONObject(criteriaJSONString); // filter criteria applied in the view
			}
	    	// A saved filter id overrides both sources above; a non-numeric id makes Long.valueOf
	    	// throw, which the outer catch turns into a null query.
	    	if(dcViewFilterID != null){
				criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
			}
			// Only a non-empty object is inspected, and it must then hold a "criteria" array or
			// getJSONArray throws and the method returns null.
			if(criteriaJSON != null && criteriaJSON.length() > 0 ){
				criteriaArray = criteriaJSON.getJSONArray("criteria");
				isVulnFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY");
	    	}
		    // With no _SB parameter, the sort alias falls back to the value at index 13 of the
		    // view's first ACTableViewConfig row.
		    if(sortColumnAlias == null || sortColumnAlias.equals("")) {
		    	DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
            	Row tableRow = tableViewDO.getFirstRow("ACTableViewConfig");
            	sortColumnAlias = (String) tableRow.get(13);
		    }
		    // True when sorting by either count alias or when any vulnerability-category filter is
		    // present. Example: _SB of "q2.server_vulnerability_count" matches case-insensitively
		    // and sets it true even with no filters; sorting by Resource.NAME with no
		    // vulnerability filter leaves it false.
		    boolean joinWithBaseQuery = (sortColumnAlias != null && (sortColumnAlias.equalsIgnoreCase("q1.SOFTWARE_VULNERABILITY_COUNT") || sortColumnAlias.equalsIgnoreCase("q2.SERVER_VULNERABILITY_COUNT"))) || isVulnFilterAvailable;
		 	SelectQuery subQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // The two inner joins keep only computers that also have Resource and
            // SecurityManagedResource rows; the later left joins keep computers lacking Computer,
            // OSFamily or VMResVulSummary rows, with those columns null.
            subQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			subQ.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			subQ.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			subQ.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
			subQ.addJoin(new Join("Resource", "VMResVulSummary", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			if(joinWithBaseQuery) {
				// The join key "ResourceToVulnerability.RESOURCE_ID" is the alias joinSubQuery
				// gives its resource column in both of its MSP and non-MSP forms. A left join
				// keeps computers with no counted vulnerabilities, with null counts.
				DerivedTable vulnDTab = new DerivedTable("q", this.joinSubQuery(viewCtx));
				subQ.addJoin(new Join(Table.getTable("ManagedComputer"), vulnDTab, new String[]{"RESOURCE_ID"}, new String[]{"ResourceToVulnerability.RESOURCE_ID"}, Join.LEFT_JOIN));
			}
			/* Select Columns Start */
           	subQ.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
			subQ.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			subQ.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			subQ.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			subQ.addSelectColumn(new Column("Resource", "CUSTOMER_ID","Resource.CUSTOMER_ID"));
			subQ.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			subQ.addSelectColumn(new Column("Computer", "TIMEZONE_OFFSET", "Computer.TIMEZONE_OFFSET"));
			subQ.addSelectColumn(new Column("Computer", "PROCESSOR_ARCHITECTURE", "Computer.PROCESSOR_ARCHITECTURE"));
			subQ.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
			subQ.addSelectColumn(new Column("VMResVulSummary", "RESOURCE_ID", "VMResVulSummary.RESOURCE_ID"));
			subQ.addSelectColumn(new Column("VMResVulSummary", "TOTAL_VULN", "VMResVulSummary.TOTAL_VULN"));	
			/* Select Columns End */
			if(joinWithBaseQuery) {
				// The CASE column carries the alias that _SB compares against and that setCriteria
				// selects from baseQuery. It yields the raw count when it is greater than 0 and 0
				// otherwise; a computer with no row in q has a null count, the comparison is not
				// true, and the value becomes 0.
				CaseExpression softwareVulnCase = new CaseExpression("q1.SOFTWARE_VULNERABILITY_COUNT");
		    	softwareVulnCase.setDataType("INTEGER");
		    	// The count is referenced as a table-less column wrapped in SURROUND_WITH_QUOTES
		    	// and typed INTEGER so the comparison with 0 is numeric; setCriteria refers to the
		    	// same column the same way.
		    	Column col = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SOFTWARE_VULNERABILITY_COUNT")});
		    	col.setDataType("INTEGER");
		    	Criteria whenCri = new Criteria(col, Integer.valueOf(0), QueryConstants.GREATER_THAN);
		    	softwareVulnCase.addWhen(whenCri, col); // this will only sort if column is not null then sort the list
		    	softwareVulnCase.elseVal(0); // no data case.
		    	subQ.addSelectColumn(softwareVulnCase);
		    	// Same CASE pattern as above for the server count, under the alias
		    	// q2.SERVER_VULNERABILITY_COUNT.
		    	CaseExpression serverVulnCase = new CaseExpression("q2.SERVER_VULNERABILITY_COUNT");
		    	serverVulnCase.setDataType("INTEGER");
		    	col = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SERVER_VULNERABILITY_COUNT")});
		    	col.setDataType("INTEGER");
		    	whenCri = new Criteria(col, Integer.valueOf(0), QueryConstants.GREATER_THAN);
		    	serverVulnCase.addWhen(whenCri, col); // this will only sort if column is not null then sort the list
		    	serverVulnCase.elseVal(0); // no data case.
		    	subQ.addSelectColumn(serverVulnCase);
			}
			return subQ;
		}
		catch(Exception ex)
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while creating BaseQuery: ", ex);
			return null;
		}
	}

	/**
	 * This one-argument form returns null; getSelectQuery calls the form that also takes the view
	 * context.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
		return null;
	}
	
	/**
	 * Builds the outer query over the derived base table, left-joining status, patch, agent and
	 * branch tables to each base row, and joins the count table q here only when getBaseQuery did
	 * not. Returns null after logging on any failure.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab,ViewContext viewCtx) {
		final String sourceMethod = "getMetaQuery";
		try{
				HttpServletRequest request = viewCtx.getRequest();
				String sortColumnAlias = request.getParameter("_SB");
				String criteriaJSONString =request.getParameter("criteriaJSON");  
				String dcViewFilterID = request.getParameter("dcViewFilterID");
				String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
				// Same criteria source precedence as in getBaseQuery; it has to match so both
				// methods reach the same join decision.
				criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString);
				JSONArray criteriaArray = null;
				boolean isVulnFilterAvailable = false;
				JSONObject criteriaJSON = new JSONObject();
				if(criteriaJSONString != null){
					criteriaJSON = new JSONObject(criteriaJSONString); // filter criteria applied in the view
				}
		    	if(dcViewFilterID != null){
					criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
				}
				if(criteriaJSON != null && criteriaJSON.length() > 0 ){
					criteriaArray = criteriaJSON.getJSONArray("criteria");
					isVulnFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY");
		    	}
		    	if(sortColumnAlias == null || sortColumnAlias.equals("")) {
		    		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
                	Row tableRow = tableViewDO.getFirstRow("ACTableViewConfig");
                	sortColumnAlias = (String) tableRow.get(13);
		    	}
		    	// Must produce the same value as in getBaseQuery and setCriteria; if they
		    	// disagree, q is joined twice or not at all, and setCriteria reads count columns
		    	// from the wrong place.
		    	boolean joinWithBaseQuery = (sortColumnAlias != null && (sortColumnAlias.equalsIgnoreCase("q1.SOFTWARE_VULNERABILITY_COUNT") || sortColumnAlias.equalsIgnoreCase("q2.SERVER_VULNERABILITY_COUNT"))) || isVulnFilterAvailable;
				// Every join keyed on baseQueryDtab names the base column by its alias string,
				// such as "ManagedComputer.RESOURCE_ID"; joins between two real tables use plain
				// column names.
				SelectQuery subMQ = new SelectQueryImpl(baseQueryDtab);
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				// BranchOfficeDetails hangs off BranchMemberResourceRel rather than the base
				// table, so its join must come after that one.
				subMQ.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedComputerExtn"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("OSPlatformType"), new String[] { "Computer.OS_PLATFORM" }, new String[] { "OS_PLATFORM_ID" }, Join.LEFT_JOIN));
				// LiveStatusSettings is matched per customer, not per computer, so every computer
				// of a customer reads the same LAST_SYNC_TIME.
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("PatchClientScanStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				// ConfigStatusDefn is joined under the alias PatchStatusDefn, and the LABEL and
				// IMAGE_NAME columns below refer to that alias.
				subMQ.addJoin(new Join(Table.getTable("PatchClientScanStatus"), Table.getTable("ConfigStatusDefn", "PatchStatusDefn"),new String[] { "SCAN_STATUS_ID"}, new String[] { "STATUS_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceDeploymentStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("PMResHealthStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceShutdownStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				subMQ.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceToRebootDetails"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				// Complements the check in getBaseQuery: exactly one of the two methods joins q
				// for any given request.
				if(!joinWithBaseQuery) {
					DerivedTable vulnDTab = new DerivedTable("q", this.joinSubQuery(viewCtx));
					subMQ.addJoin(new Join(baseQueryDtab, vulnDTab, new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"ResourceToVulnerability.RESOURCE_ID"}, Join.LEFT_JOIN));
				}
				// Columns from the derived table are read by their alias strings from getBaseQuery
				// and re-exposed under the same names, so the view sees identical column names
				// whichever branch ran.
				subMQ.addSelectColumn(new Column("baseQuery", "ManagedComputer.RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
				subMQ.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
				subMQ.addSelectColumn(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
				subMQ.addSelectColumn(new Column("baseQuery", "VMResVulSummary.RESOURCE_ID", "VMResVulSummary.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("baseQuery", "VMResVulSummary.TOTAL_VULN", "VMResVulSummary.TOTAL_VULN"));
				subMQ.addSelectColumn(new Column("ResourceDeploymentStatus", "RESOURCE_ID", "ResourceDeploymentStatus.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("ResourceDeploymentStatus", "DEPLOY_STATUS_ID", "ResourceDeploymentStatus.DEPLOY_STATUS_ID"));
				subMQ.addSelectColumn(new Column("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
				subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "RESOURCE_ID", "PatchMgmtOSInfo.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
				subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
				subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "LANGUAGEID", "PatchMgmtOSInfo.LANGUAGEID"));
				subMQ.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID", "BranchMemberResourceRel.RESOURCE_ID"));
				subMQ.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
				subMQ.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
				subMQ.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
				subMQ.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
				subMQ.addSelectColumn(new Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));
				subMQ.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
				subMQ.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
				subMQ.addSelectColumn(new Column("PatchStatusDefn",  "LABEL", "PatchStatusDefn.LABEL"));
				subMQ.addSelectColumn(new Column("PatchStatusDefn",  "IMAGE_NAME", "PatchStatusDefn.IMAGE_NAME"));
				subMQ.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
				subMQ.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
				subMQ.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
				subMQ.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
				subMQ.addSelectColumn(new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID"));
				subMQ.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
				subMQ.addSelectColumn(new Column("OSLanguage", "ABBREVIATION", "OSLanguage.ABBREVIATION"));
				subMQ.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
				subMQ.addSelectColumn(new Column("baseQuery", "Computer.OS_PLATFORM", "Computer.OS_PLATFORM"));
				subMQ.addSelectColumn(new Column("baseQuery", "Computer.TIMEZONE_OFFSET", "Computer.TIMEZONE_OFFSET"));
				subMQ.addSelectColumn(new Column("baseQuery", "Computer.PROCESSOR_ARCHITECTURE", "Computer.PROCESSOR_ARCHITECTURE"));
				subMQ.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
				subMQ.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
				subMQ.addSelectColumn(new Column("ManagedComputerExtn", "LOCATION", "ManagedComputerExtn.LOCATION"));
				subMQ.addSelectColumn(new Column("ManagedComputerExtn", "SEARCH_TAG", "ManagedComputerExtn.SEARCH_TAG"));
				subMQ.addSelectColumn(new Column("ManagedComputerExtn", "DESCRIPTION", "ManagedComputerExtn.DESCRIPTION"));
				subMQ.addSelectColumn(new Column("ManagedComputerExtn", "OWNER_EMAIL_ID", "ManagedComputerExtn.OWNER_EMAIL_ID"));
				subMQ.addSelectColumn(new Column("ResourceShutdownStatus", "LAST_ACTION_INITIATED_ON", "ResourceShutdownStatus.LAST_ACTION_INITIATED_ON"));
				subMQ.addSelectColumn(new Column("ResourceShutdownStatus", "STATUS_UPDATE_TIME", "ResourceShutdownStatus.STATUS_UPDATE_TIME"));
				subMQ.addSelectColumn(new Column("ResourceShutdownStatus", "STATUS", "ResourceShutdownStatus.STATUS"));
				subMQ.addSelectColumn(new Column("ResourceShutdownStatus", "REMARKS", "ResourceShutdownStatus.REMARKS"));
				subMQ.addSelectColumn(new Column("ResourceShutdownStatus", "LAST_OPERATION", "ResourceShutdownStatus.LAST_OPERATION"));
				subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
				subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
				subMQ.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
				subMQ.addSelectColumn(new Column("baseQuery", "OSFamily.OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
				subMQ.addSelectColumn(new Column("ResourceToRebootDetails", "REBOOT_REQ_STATUS", "ResourceToRebootDetails.REBOOT_REQ_STATUS"));
				subMQ.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
				return subMQ;
		}
		catch(Exception ex)
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while creating MetaQuery: ", ex);
			return null;
		}
	}

	/**
	 * This no-argument form returns null; getSelectQuery calls the form that takes the view
	 * context.
	 */
	protected SelectQuery getReferenceQuery() {
		return null;
	}
	
	/**
	 * Builds a flat query over the real tables with the same joins the base and meta queries
	 * produce through the derived table, and nearly the same columns; Resource.CUSTOMER_ID and the
	 * vulnerability counts are not selected here. Handed to rearrangeJoins next to the meta query.
	 */
	protected SelectQuery getReferenceQuery(ViewContext viewCtx) {
		try 
		{
			SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			orgQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			orgQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "VMResVulSummary", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("ManagedComputer", "ManagedComputerExtn", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" }, new String[] { "OS_PLATFORM_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "PatchClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// As in the meta query, ConfigStatusDefn is joined under the alias PatchStatusDefn so
			// the selected LABEL and IMAGE_NAME columns resolve.
			orgQuery.addJoin(new Join(Table.getTable("PatchClientScanStatus"), Table.getTable("ConfigStatusDefn", "PatchStatusDefn"),new String[] { "SCAN_STATUS_ID"}, new String[] { "STATUS_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "ResourceDeploymentStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "PMResHealthStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "ResourceShutdownStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			orgQuery.addJoin(new Join("Resource", "ResourceToRebootDetails", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			/* Select Columns Start */
			orgQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			orgQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			orgQuery.addSelectColumn(new Column("VMResVulSummary", "RESOURCE_ID", "VMResVulSummary.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("VMResVulSummary", "TOTAL_VULN", "VMResVulSummary.TOTAL_VULN"));
			orgQuery.addSelectColumn(new Column("ResourceDeploymentStatus", "RESOURCE_ID", "ResourceDeploymentStatus.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("ResourceDeploymentStatus", "DEPLOY_STATUS_ID", "ResourceDeploymentStatus.DEPLOY_STATUS_ID"));
			orgQuery.addSelectColumn(new Column("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "RESOURCE_ID", "PatchMgmtOSInfo.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "LANGUAGEID", "PatchMgmtOSInfo.LANGUAGEID"));
			orgQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID", "BranchMemberResourceRel.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
			orgQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			orgQuery.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
			orgQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
			orgQuery.addSelectColumn(new Column("PatchClientScanStatus", "SCAN_STATUS_ID", "PatchClientScanStatus.SCAN_STATUS_ID"));
			orgQuery.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
			orgQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
			orgQuery.addSelectColumn(new Column("PatchStatusDefn",  "LABEL", "PatchStatusDefn.LABEL"));
			orgQuery.addSelectColumn(new Column("PatchStatusDefn",  "IMAGE_NAME", "PatchStatusDefn.IMAGE_NAME"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
			orgQuery.addSelectColumn(new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID"));
			orgQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
			orgQuery.addSelectColumn(new Column("OSLanguage", "ABBREVIATION", "OSLanguage.ABBREVIATION"));
			orgQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			orgQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			orgQuery.addSelectColumn(new Column("Computer", "TIMEZONE_OFFSET", "Computer.TIMEZONE_OFFSET"));
			orgQuery.addSelectColumn(new Column("Computer", "PROCESSOR_ARCHITECTURE", "Computer.PROCESSOR_ARCHITECTURE"));
			orgQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "LOCATION", "ManagedComputerExtn.LOCATION"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "SEARCH_TAG", "ManagedComputerExtn.SEARCH_TAG"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "DESCRIPTION", "ManagedComputerExtn.DESCRIPTION"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER_EMAIL_ID", "ManagedComputerExtn.OWNER_EMAIL_ID"));
			orgQuery.addSelectColumn(new Column("ResourceShutdownStatus", "LAST_ACTION_INITIATED_ON", "ResourceShutdownStatus.LAST_ACTION_INITIATED_ON"));
			orgQuery.addSelectColumn(new Column("ResourceShutdownStatus", "STATUS_UPDATE_TIME", "ResourceShutdownStatus.STATUS_UPDATE_TIME"));
			orgQuery.addSelectColumn(new Column("ResourceShutdownStatus", "STATUS", "ResourceShutdownStatus.STATUS"));
			orgQuery.addSelectColumn(new Column("ResourceShutdownStatus", "REMARKS", "ResourceShutdownStatus.REMARKS"));
			orgQuery.addSelectColumn(new Column("ResourceShutdownStatus", "LAST_OPERATION", "ResourceShutdownStatus.LAST_OPERATION"));
			orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			orgQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			orgQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
			orgQuery.addSelectColumn(new Column("ResourceToRebootDetails", "REBOOT_REQ_STATUS", "ResourceToRebootDetails.REBOOT_REQ_STATUS"));
			orgQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
			/* Select Columns End */
			return orgQuery;
		} catch (Exception e) {
			// The failure is logged and control falls through to the final return, so callers
			// receive null.
			logger.log(Level.SEVERE, "Error While generating Org Query For System By Vulnerability view: ", e);
		}
		return null;
	}

	/**
	 * Builds a per-resource table with two counts: vulnerabilities whose highest product scan type
	 * is below 4, and those whose highest scan type is 4, 5 or 8. Counting only covers
	 * vulnerabilities in the user's summary scope that pass any vulnerability filters, and only
	 * resources of the current customer with MANAGED_STATUS 61 that the user may see. Returns null
	 * after logging on failure.
	 */
	public SelectQuery joinSubQuery(ViewContext viewCtx) {
        final String sourceMethod = "joinSubQuery";
        // Read outside the try block, so an exception from this call reaches the caller instead of
        // being logged here.
        boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String criteriaJSONString =request.getParameter("criteriaJSON");  
	    	String dcViewFilterID = request.getParameter("dcViewFilterID");
	    	String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
	    	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	    	// Same criteria source precedence as the other builders, so the vulnerability filters
	    	// here are the ones that drove the join decision.
	    	criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString);
	    	JSONArray criteriaArray = null;
	    	boolean isVulnFilterAvailable = false;
			JSONObject criteriaJSON = new JSONObject();
	    	if(criteriaJSONString != null){
	    		criteriaJSON = new JSONObject(criteriaJSONString); // filter criteria applied in the view
	    	}
	    	if(dcViewFilterID != null){
				criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
			}
			if(criteriaJSON != null && criteriaJSON.length() > 0 ){
				criteriaArray = criteriaJSON.getJSONArray("criteria");
				isVulnFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY");
	    	}
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToVulnerability"));
			// For MSP or SAS the ManagedComputer and Resource tables are joined inside the grouped
			// query and the customer criteria go there; otherwise they are joined in the outer
			// wrapper built further down.
			if(isMSPorSAS){
				subQuery.addJoin(new Join("ResourceToVulnerability", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				subQuery.addJoin(new Join("ResourceToVulnerability", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			}
			
			// Inner query of one row per vulnerability: the inner joins drop vulnerabilities that
			// have no product mapping, and grouping by VULNERABILITYID collapses the products of
			// each one.
			SelectQuery vulnQuery = new SelectQueryImpl(Table.getTable("ScopeVulDiscoverAge"));
			vulnQuery.addJoin(new Join("ScopeVulDiscoverAge", "VulToProdRel", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.INNER_JOIN));
			vulnQuery.addJoin(new Join("VulToProdRel", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
			
			Column vulCol = new Column("ScopeVulDiscoverAge","VULNERABILITYID","vulCol");
			Column scanTypeCol = new Column("ProductDetails","SCANTYPE");
			// MAX of SCANTYPE picks one scan type per vulnerability. Example: a vulnerability
			// mapped to products with scan types 1 and 5 gets scanType 5, so it lands in the
			// server count and not the software count.
			scanTypeCol = scanTypeCol.maximum();
			scanTypeCol.setColumnAlias("scanType");
			
			vulnQuery.addSelectColumn(vulCol);
			vulnQuery.addSelectColumn(scanTypeCol);
			
			List vulList = new ArrayList();
			vulList.add(vulCol);
			GroupByClause vulGroupByClause = new GroupByClause(vulList);
			
			vulnQuery.setGroupByClause(vulGroupByClause);
			
			// Extra tables are joined only when a filter needs their columns. Because vulnQuery is
			// grouped by vulnerability, a fan-out from these joins, such as one vulnerability with
			// three CVEs, still leaves one row per vulnerability, and MAX is unchanged by
			// duplicates.
			if(isVulnFilterAvailable){
				// From here criteriaArray holds only vulnerability-category entries; the other
				// filters are applied to the base query by setCriteria.
				criteriaArray = PatchFilterUtil.getInstance().getOnlyCategoryFilters(criteriaArray, "vmp.common.VULNERABILITY");
				Boolean isFixFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY", "FIXID");
				Boolean isCVEFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY", "CVEID", "CVEDetails");
				Boolean isAppFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY", "NAME", "Product");	
	    		
				if(isFixFilterAvailable){
					vulnQuery.addJoin(new Join("ScopeVulDiscoverAge", "VulToPatchRel", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.LEFT_JOIN));
				}
				
				if(isCVEFilterAvailable){
						vulnQuery.addJoin(new Join("ScopeVulDiscoverAge", "VulToCVERel", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.INNER_JOIN));
						vulnQuery.addJoin(new Join("VulToCVERel", "CVEDetails", new String[]{"CVERELID"}, new String[]{"CVERELID"}, Join.INNER_JOIN));
				}
						
				if(isAppFilterAvailable){
					vulnQuery.addJoin(new Join("VulToProdRel", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
				}
	    		
	    		// The Vulnerability table is joined whenever any vulnerability filter is present,
	    		// ahead of applying the filter criteria.
	    		vulnQuery.addJoin(new Join("ScopeVulDiscoverAge", "Vulnerability", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.INNER_JOIN));
	    		
	    		if (criteriaArray != null) {
					DCViewFilter dcViewFilter = new DCViewFilter();
					dcViewFilter.setDcViewFilterCriteriaList(criteriaArray);
					// The returned query replaces vulnQuery, so the scope criterion below is
					// combined with whatever criteria this call left on it.
					vulnQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(vulnQuery, dcViewFilter.getDcViewFilterCriteriaList());
	    		}
	    		
			}
			
			// The scope criterion is ANDed with any filter criteria already set and must come
			// after them; otherwise it would be overwritten or would replace them.
			Criteria oldCrit = vulnQuery.getCriteria();
		    boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(techId);
			// Uses the customer-wide scope only for an MSP install where the technician manages
			// all computers; every other case uses the technician's own scope. Example: MSP with a
			// technician limited to some computers takes the technician scope.
			Long summaryScopeId = ((CustomerInfoUtil.getInstance().isMSP()) && (isAllMgdTech)) ?
					PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerID) :
					PatchUtil.getInstance().getSummaryScopeIdForTechnician(techId);
			
			Criteria scopeCrit = new Criteria(Column.getColumn("ScopeVulDiscoverAge", "SUMMARY_SCOPE_ID"), summaryScopeId,QueryConstants.EQUAL);
			if(oldCrit != null){
				vulnQuery.setCriteria(oldCrit.and(scopeCrit));
			}else{
				vulnQuery.setCriteria(scopeCrit);
			}
			
			// The join below matches VULNERABILITYID against the alias vulCol given to the grouped
			// column in vulnQuery.
			DerivedTable vulDTab = new DerivedTable("SUBQUERY", vulnQuery);
			// Being an inner join, resource-vulnerability links whose vulnerability is out of
			// scope or filtered out drop out before counting; a resource left with none gets no
			// row, so it shows a null count in the left joins that use q.
			subQuery.addJoin(new Join(Table.getTable("ResourceToVulnerability"), vulDTab, new String[]{"VULNERABILITYID"}, new String[]{"vulCol"}, Join.INNER_JOIN));
			
			Column resourceID = new Column("ResourceToVulnerability","RESOURCE_ID","ResourceToVulnerability.RESOURCE_ID");
			subQuery.addSelectColumn(resourceID);
			
			List list = new ArrayList();
			list.add(resourceID);
			// Grouping by resource turns the remaining links into one row per resource, and the
			// SUM_IF columns count its links by scan type.
			GroupByClause groupByClause = new GroupByClause(list);
			
			subQuery.setGroupByClause(groupByClause);
			
			// scanType is the alias from the derived vulnQuery, referenced as a table-less column
			// wrapped in SURROUND_WITH_QUOTES and typed INTEGER so the comparisons are numeric.
			Column scanTypeCritCol = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"scanType")});
			scanTypeCritCol.setDataType("INTEGER");
	    	Criteria softwareVulCrit = new Criteria(scanTypeCritCol, 4, QueryConstants.LESS_THAN);
	    	
	    	// SUM_IF adds 1 for each row meeting the criterion and 0 otherwise, which counts rows.
	    	// Example: links with scanTypes 2, 3, 5 and 6 give SOFTWARE_VULNERABILITY_COUNT 2 (2
	    	// and 3 are below 4).
	    	Column sumSoftwareVulnCol =	(Column) Function.createFunction("SUM_IF",new Object[]{softwareVulCrit,Integer.valueOf(1),Integer.valueOf(0)});
	    	sumSoftwareVulnCol.setColumnAlias("SOFTWARE_VULNERABILITY_COUNT");
	    	subQuery.addSelectColumn(sumSoftwareVulnCol);
	    	
	    	// For the same links, 2, 3, 5 and 6 give SERVER_VULNERABILITY_COUNT 1 (only 5 is in 4,
	    	// 5, 8); scanType 6 adds to neither count.
	    	Criteria serverVulCrit = new Criteria(scanTypeCritCol, new Integer[]{4,5,8}, QueryConstants.IN);
	    	Column sumServerVulnCol = (Column) Function.createFunction("SUM_IF",new Object[]{serverVulCrit, Integer.valueOf(1),Integer.valueOf(0)});
	    	sumServerVulnCol.setColumnAlias("SERVER_VULNERABILITY_COUNT");
	    	subQuery.addSelectColumn(sumServerVulnCol);
	    	
	    	SelectQuery outerSubQuery = null;
		    if(!isMSPorSAS)
		    {
		        // Outside MSP or SAS the grouped query becomes derived table "SQ", and
		        // ManagedComputer and Resource are joined to it by the alias
		        // "ResourceToVulnerability.RESOURCE_ID".
		        DerivedTable subQueryDTab = new DerivedTable("SQ", subQuery);
		        outerSubQuery = new SelectQueryImpl(subQueryDTab);
		        outerSubQuery.addJoin(new Join(subQueryDTab, Table.getTable("ManagedComputer"), new String[]{"ResourceToVulnerability.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		        outerSubQuery.addJoin(new Join(subQueryDTab, Table.getTable("Resource"), new String[]{"ResourceToVulnerability.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		    }

		    // These criteria name Resource and ManagedComputer, which exist in subQuery for MSP or
		    // SAS and in outerSubQuery otherwise, matching where the criteria are set below.
		    Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		    criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
		    // The role check uses the login id taken from the request, while the summary scope
		    // above uses techId from the auth API.
		    Long loginID = SYMClientUtil.getLoginId(request);
		    boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if(!isAdmin)
            {
                // The mapping join goes to whichever query holds Resource; outerSubQuery is
                // non-null in the else branch because it is built under the same condition above.
                if(isMSPorSAS)
                    subQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                else
                    outerSubQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                // Joined through the inner join above, this keeps only resources mapped to this
                // login when the user lacks the All_Managed_Computer role.
                criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            if(isMSPorSAS)
                subQuery.setCriteria(criteria);
            else{
            	// The outer query re-selects the three columns under their original aliases so
            	// callers read the same names whether or not the wrapper was built.
            	outerSubQuery.setCriteria(criteria);
				outerSubQuery.addSelectColumn(new Column("SQ", "ResourceToVulnerability.RESOURCE_ID", "ResourceToVulnerability.RESOURCE_ID"));
				outerSubQuery.addSelectColumn(new Column("SQ", "SOFTWARE_VULNERABILITY_COUNT", "SOFTWARE_VULNERABILITY_COUNT"));
				outerSubQuery.addSelectColumn(new Column("SQ", "SERVER_VULNERABILITY_COUNT", "SERVER_VULNERABILITY_COUNT"));
            }
				
			if(!isMSPorSAS){
				return outerSubQuery;
			}else{
				return subQuery;	
			}
		} catch (Exception ex) {
			// Callers wrap the result in a DerivedTable without a null check, so a failure here
			// shows up as a failure in the calling method.
			SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while creating joinSubQuery: ", ex);
			return null;
		}
	}

	/**
	 * This method will set the criteria to the query
	 * 
	 * @param selectQuery
	 * @param viewCtx
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		
		HttpServletRequest request = viewCtx.getRequest();
		
		try {
			// Criteria go into this inner query because tables such as ManagedComputer, Resource
			// and Computer exist by name only inside baseQuery; the outer query sees them as
			// aliased columns.
			SelectQuery subQuery = this.getBaseQueryFromMetaQuery(selectQuery); // To fetch the basequery from Meta Query to include criteria.
			
			String criteriaJSONString =request.getParameter("criteriaJSON");  
	    	String dcViewFilterID = request.getParameter("dcViewFilterID");
	    	String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
	    	// vulnerabilityId, cveId and platformId are separate request parameters that narrow
	    	// the list further, independent of criteriaJSON.
	    	String vulnerabilityId = request.getParameter("vulnerabilityId");
	    	String cveid = request.getParameter("cveId");
	    	String platformId = request.getParameter("platformId");
	    	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    	Long loginID = SYMClientUtil.getLoginId(request);
	    	// Same criteria source precedence as the query builders, keeping the filter split here
	    	// in line with what joinSubQuery applied.
	    	criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString);
	    	JSONArray criteriaArray = null;
	    	boolean isSystemFilterAvailable = false;
	    	String sortColumnAlias = request.getParameter("_SB");
	    	
	    	// The sort fallback must run before joinWithBaseQuery is computed below, exactly as in
	    	// getBaseQuery.
	    	if((sortColumnAlias == null) || (sortColumnAlias.equals("")))
	    	{
	    		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
            	Row tableRow = tableViewDO.getFirstRow("ACTableViewConfig");
            	sortColumnAlias = (String) tableRow.get(13);
	    	}	
	    	boolean isVulnFilterAvailable = false;
			JSONObject criteriaJSON = new JSONObject();
	    	if(criteriaJSONString != null){
	    		criteriaJSON = new JSONObject(criteriaJSONString); // filter criteria applied in the view
	    	}
	    	if(dcViewFilterID != null){
				criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
			}
			if(criteriaJSON != null && criteriaJSON.length() > 0 ){
				criteriaArray = criteriaJSON.getJSONArray("criteria");
				isVulnFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY");
	    		// Vulnerability-category filters were already applied inside joinSubQuery, so only
	    		// the remaining filters go on the base query here.
	    		JSONArray vulCriteriaArray = PatchFilterUtil.getInstance().getOnlyCategoryFilters(criteriaArray, "vmp.common.VULNERABILITY");
	    		// the remaining (non vulnerability) filters are applied on the base query
	    		JSONArray nonVulCriteriaArray = new JSONArray();
	    		// An ordered set keeps the filters' original order while removing the
	    		// vulnerability ones. Example: criteria A (vulnerability), B, C (vulnerability)
	    		// give the vulnerability list A, C and leave B.
	    		Set<JSONObject> temp = new LinkedHashSet<JSONObject>();
	    		for(int i=0;i<criteriaArray.length();i++){
	    			JSONObject obj = criteriaArray.getJSONObject(i);
	    			temp.add(obj);
	    		}
	    		
	    		for(int i=0;i<vulCriteriaArray.length();i++){
	    			JSONObject obj = vulCriteriaArray.getJSONObject(i);
	    			temp.remove(obj);
	    		}
	    		
	    		for (JSONObject obj : temp){
	    			nonVulCriteriaArray.put(obj);
    		    }
	    		
	    		// nonVulCriteriaArray is never null here, so getDCViewFilterCriteria runs even
	    		// when the array is empty, with its result replacing subQuery.
	    		if (nonVulCriteriaArray != null) {
	    			DCViewFilter dcViewFilter = new DCViewFilter();
	    			dcViewFilter.setDcViewFilterCriteriaList(nonVulCriteriaArray);
	    			subQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(subQuery, dcViewFilter.getDcViewFilterCriteriaList());
    			}	
	    	}	
	    	
	    	// Captured after the filter criteria were applied, so they are ANDed with the
	    	// conditions built below at the end.
	    	Criteria oldCrit = subQuery.getCriteria();
	    	Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
	    	
	    	// A computer without a VMResVulSummary row has a null TOTAL_VULN, which fails the
	    	// comparison, so only computers with a positive summary total are listed.
	    	Criteria totalVulnCrit = new Criteria(Column.getColumn("VMResVulSummary","TOTAL_VULN"),0,QueryConstants.GREATER_THAN);
	    	criteria = criteria.and(totalVulnCrit);
	    	
	    	if((platformId != null) && (!platformId.isEmpty())){
	    		// The platform id is compared as given against OS_PLATFORM, without conversion.
	    		Criteria cvePlatformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId , QueryConstants.EQUAL);
	    		criteria = criteria.and(cvePlatformCrit);
	    		// A platformId that does not parse as an integer is logged and not treated as
	    		// platform 3; the remaining criteria are still applied. Platform 3 additionally
	    		// requires an OSFLAVOR_ID in PatchConstants.LINUX_FLAVORS.
	    		boolean isLinuxPlatform = false;
	    		try {
	    			isLinuxPlatform = Integer.parseInt(platformId) == 3;
	    		} catch (NumberFormatException nfe) {
	    			logger.log(Level.WARNING, "Invalid platformId For System By Vulnerabilities view: ", nfe);
	    		}
	    		if (isLinuxPlatform){
	    			Criteria linuxCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS, QueryConstants.IN);
	    			criteria = criteria.and(linuxCrit);
	    		}
	    	}else{
	    		// With no platformId, OS_PLATFORM 1 or 2 passes, 3 passes only when OSFLAVOR_ID is
	    		// in LINUX_FLAVORS, and any other value is excluded. Example: OS_PLATFORM 3 with a
	    		// flavor outside that list is dropped.
	    		Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[]{1,2}, QueryConstants.IN);
    			Criteria linuxCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 3 , QueryConstants.EQUAL);
    			linuxCrit = linuxCrit.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS, QueryConstants.IN));
    			platformCrit = platformCrit.or(linuxCrit);
    			criteria = criteria.and(platformCrit);
	    	}
	    	
	    	Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
	    	criteria = criteria.and(custCrit);
	    	
	    	// Must match the same expression in getBaseQuery and getMetaQuery, since it decides
	    	// whether the counts sit in baseQuery or beside it in the outer query.
	    	boolean joinWithBaseQuery = (sortColumnAlias != null && (sortColumnAlias.equalsIgnoreCase("q1.SOFTWARE_VULNERABILITY_COUNT") || sortColumnAlias.equalsIgnoreCase("q2.SERVER_VULNERABILITY_COUNT"))) || isVulnFilterAvailable;
	    	if(joinWithBaseQuery) {
				// In this branch the CASE columns were added to the base query, so the outer query
				// reads them from baseQuery by their alias strings.
				selectQuery.addSelectColumn(new Column("baseQuery", "q1.SOFTWARE_VULNERABILITY_COUNT", "q1.SOFTWARE_VULNERABILITY_COUNT"));
				selectQuery.addSelectColumn(new Column("baseQuery", "q2.SERVER_VULNERABILITY_COUNT", "q2.SERVER_VULNERABILITY_COUNT"));
				// These name the raw joined counts inside the base query, where q is joined in
				// this branch.
				Column softwareVulnCol = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SOFTWARE_VULNERABILITY_COUNT")});
				softwareVulnCol.setDataType("INTEGER");
				Column serverVulnCol = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SERVER_VULNERABILITY_COUNT")});
				serverVulnCol.setDataType("INTEGER");
	    		Criteria nonZeroVulCrit = new Criteria(softwareVulnCol, Integer.valueOf(0), QueryConstants.GREATER_THAN);
	    		// Keeps a computer when either count is positive. Example: software 0 and server 2
	    		// is kept; both 0 is dropped; no row in q gives null counts, which fail both
	    		// comparisons, so it is dropped. Because of this, non-admins see only resources
	    		// that passed the UserResourceMapping join inside joinSubQuery.
	    		nonZeroVulCrit = nonZeroVulCrit.or(new Criteria(serverVulnCol, Integer.valueOf(0), QueryConstants.GREATER_THAN));
				criteria = criteria.and(nonZeroVulCrit);
	    	} else {
	    		// In this branch q is left-joined in the meta query and does not restrict rows, so
	    		// user scoping is applied directly on the base query.
	    		boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
	            if(!isAdmin)
	            {
	                subQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	                criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
	            }
	            
	    		// Here q is joined in the meta query, so the CASE columns go on the outer query
	    		// under the same aliases, with 0 for computers that have no counted
	    		// vulnerabilities.
	    		CaseExpression softwareVulnCase = new CaseExpression("q1.SOFTWARE_VULNERABILITY_COUNT");
		    	softwareVulnCase.setDataType("INTEGER");
		    	Column col = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SOFTWARE_VULNERABILITY_COUNT")});
		    	col.setDataType("INTEGER");
		    	
				Criteria whenCri = new Criteria(col, Integer.valueOf(0), QueryConstants.GREATER_THAN);
		    	softwareVulnCase.addWhen(whenCri, col); // this will only sort if column is not null then sort the list
		    	softwareVulnCase.elseVal(0); // no data case.
		    	selectQuery.addSelectColumn(softwareVulnCase);

		    	CaseExpression serverVulnCase = new CaseExpression("q2.SERVER_VULNERABILITY_COUNT");
		    	serverVulnCase.setDataType("INTEGER");
		    	col = (Column)Function.createFunction("SURROUND_WITH_QUOTES",new Object[]{new Column(null,"SERVER_VULNERABILITY_COUNT")});
		    	col.setDataType("INTEGER");
				whenCri = new Criteria(col, Integer.valueOf(0), QueryConstants.GREATER_THAN);

		    	serverVulnCase.addWhen(whenCri, col); // this will only sort if column is not null then sort the list
		    	serverVulnCase.elseVal(0); // no data case.
		    	selectQuery.addSelectColumn(serverVulnCase);
	    	}
	    			
			if((vulnerabilityId != null) && (!vulnerabilityId.isEmpty()) ){
				// Selects the ids of computers with MANAGED_STATUS 61 linked to this
				// vulnerability, and the IN criterion keeps only those in the list.
				SelectQuery vulIdSQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				vulIdSQ.addJoin(new Join("ManagedComputer", "ResourceToVulnerability", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
				vulIdSQ.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResourceToVulnerability", "VULNERABILITYID"), vulnerabilityId, QueryConstants.EQUAL)));
				vulIdSQ.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
				DerivedColumn vulIdDerivedCol = new DerivedColumn("RESOURCE_ID", vulIdSQ);
				Criteria vulIdCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), vulIdDerivedCol, QueryConstants.IN);
				criteria = criteria.and(vulIdCrit);
			}

			if((cveid != null) && (!cveid.isEmpty())){
				// Grouping by resource gives one row per computer that has any vulnerability with
				// this CVE, so the inner join below filters without duplicating rows. Example: a
				// computer with two vulnerabilities sharing the CVE still matches once.
				SelectQuery cveIdSQ = new SelectQueryImpl(Table.getTable("ResourceToVulnerability"));
				cveIdSQ.addJoin(new Join("ResourceToVulnerability", "VulToCVERel", new String[]{"VULNERABILITYID"}, new String[]{"VULNERABILITYID"}, Join.INNER_JOIN));
				cveIdSQ.addJoin(new Join("VulToCVERel", "CVEDetails", new String[]{"CVERELID"}, new String[]{"CVERELID"}, Join.INNER_JOIN));
				cveIdSQ.setCriteria(new Criteria(Column.getColumn("CVEDetails", "CVEID"), cveid, QueryConstants.EQUAL));
		    	Column resourceID = new Column("ResourceToVulnerability","RESOURCE_ID","ResourceToVulnerability.RESOURCE_ID");
				List list = new ArrayList();
				list.add(resourceID);
				GroupByClause groupByClause = new GroupByClause(list);
				cveIdSQ.setGroupByClause(groupByClause);
				
		    	cveIdSQ.addSelectColumn(resourceID);
				DerivedTable cveIdDTab = new DerivedTable("CVEIDSUBQUERY", cveIdSQ);
				subQuery.addJoin(new Join(Table.getTable("ManagedComputer"), cveIdDTab, new String[]{"RESOURCE_ID"}, new String[]{"ResourceToVulnerability.RESOURCE_ID"}, Join.INNER_JOIN));
			}
			
			// Preserves criteria set earlier on the base query, including the non-vulnerability
			// filters applied above.
			if(oldCrit != null){
				subQuery.setCriteria(oldCrit.and(criteria));
			}else{
				subQuery.setCriteria(criteria);
			}
			
//			applying search criteria and sorting if any
	    	if((request.getParameter("SEARCH_COLUMN") != null) &&  (request.getParameter("SEARCH_COLUMN").length() > 0) && (request.getParameter("SEARCH_VALUE") != null) && (request.getParameter("SEARCH_VALUE").length() > 0)){
	    		this.setSearchCriteria(selectQuery, viewCtx);
	    	}
			// Sorting always runs on the outer query, where both count aliases are available in
			// either branch.
			this.setColumnSort(selectQuery, viewCtx);
				
			// Renders the final SQL and logs it at INFO on every call.
			final String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.INFO, "ByVulnerabilities View Query:" + sql);
		} catch (Exception ee) {
			// Errors are logged and not rethrown, so the view goes on with the query as it stands.
			logger.log(Level.SEVERE, "Error While applying criteria For System By Vulnerabilities view: ", ee);
		}
	}
	
	/**
	 * This method will return the SelectQuery built for the view configuration
	 * 
	 * @param viewCtx
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {

		// The value at index 2 of the first ACTableViewConfig row is passed to getSelectQuery as
		// the custom view id.
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();

		Object customViewId = (Object) tableViewDO.getFirstValue(
				"ACTableViewConfig", 2);

		// getSelectQuery logs its own failures and returns null, so this can return null; only
		// errors reading the view configuration propagate from here.
		SelectQuery query = getSelectQuery(customViewId, viewCtx);

		return query;
	}
	
	@Override
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception
	{
		// Starts from the parent's model and only adjusts its criteriaJSON entry; every path
		// returns this same object.
		JSONObject tableContextData = super.getModelAsJSON(viewContext);
		JSONObject tableModel = tableContextData.getJSONObject("TableModel");
		String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
		String viewName = tableContextData.getString("name");
		// Unlike the query builders, this reads criteriaJSON only from the request, with no
		// view-state fallback; a saved filter id still overrides it.
		String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
		JSONObject criteriaJSON = new JSONObject(); 
		if(criteriaJSONstr != null){
			criteriaJSON= new JSONObject(criteriaJSONstr);
		}
		if(dcViewFilterID != null){
			criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
		}
		
		// With no criteria at all, the model is returned unchanged.
		if(criteriaJSON.length() == 0){
			return tableContextData;
		} 
		
		if(viewName.equals("SystemVulnMgmtViewTable")){
			// Only the SystemVulnMgmtViewTable view is adjusted. A criteria object without a
			// "criteria" array throws here, outside the inner try, so the exception reaches the
			// caller.
			JSONArray vulCriteriaArray = PatchFilterUtil.getInstance().getOnlyCategoryFilters(criteriaJSON.getJSONArray("criteria"), "vmp.common.VULNERABILITY");
			if(vulCriteriaArray != null && vulCriteriaArray.length() != 0) {
				JSONArray criteriaArray = new JSONArray();
				try{
					for(int i=0;i<vulCriteriaArray.length();i++){
						JSONObject criteriaDetails = vulCriteriaArray.getJSONObject(i);
						String columnID = criteriaDetails.get("columnID").toString();
						String columnName = PatchFilterUtil.getInstance().getColumnDetails(columnID).get("columnName").toString();
						// Drops vulnerability criteria on the DISCOVERED_AGE column and keeps the
						// rest. Example: criteria on DISCOVERED_AGE and CVEID leave only the CVEID
						// one.
						if(!columnName.equalsIgnoreCase("DISCOVERED_AGE")){
							criteriaArray.put(criteriaDetails);
						}
					}
					
					// When every vulnerability criterion was DISCOVERED_AGE, nothing is written
					// and the model keeps whatever the parent produced.
					if(criteriaArray != null && criteriaArray.length() != 0) {
						JSONObject newCriteriaJSON = new JSONObject();
						newCriteriaJSON.put("criteria", criteriaArray);
						// Stored as a JSON string under criteriaJSON in the object read from
						// TableModel, so the change is visible there, and the same object is also
						// placed under the key tableModel.
						tableModel.put("criteriaJSON",newCriteriaJSON.toString());
						tableContextData.put("tableModel", tableModel);
					}
				}catch(Exception e)
				{
					// A failure while reading column details is logged and the model is returned,
					// possibly without the adjusted criteria.
					logger.log(Level.SEVERE, "Error While applying criteriaJSON in getModelAsJSON: ", e);
				}
		}
		return tableContextData;
		}
		return tableContextData;
	}
	
}
