/*
 * Builds and filters the query behind the end-of-life Windows systems views. getSelectQuery makes
 * an inner base query over managed computers, wraps it as the derived table "baseQuery", and joins
 * OS, network, agent, live-status, branch and owner tables around it. It also builds a flat
 * reference query with the same tables and columns, and hands both to inherited helpers for custom
 * columns and join rearrangement. setCriteria later finds the inner base query again and puts
 * every filter on it. These filters are customer, managed status, the view's EOL OS rule and the
 * request's domain, branch office and ESU status.
 */
package com.adventnet.sym.webclient.patch;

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
import com.adventnet.sym.server.som.EoLOSCriteriaProvider;
import com.adventnet.sym.server.som.EolOSName;
import com.adventnet.sym.server.som.OSTypeMapper;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EoLOSSystemsViewAction extends DCMetaQueryVRAction {
	/**
	 * View IDs that select which EOL OS rule setCriteria adds, compared with viewCtx.getUniqueId()
	 * ignoring case.
	 */
	private final String WINDOWS_11_EOL_SYSTEMS_VIEW = "Win11EoLSystemsView";
	private final String WINDOWS_10_EOL_SYSTEMS_VIEW = "Win10EoLSystemsView";
	private final String WINDOWS_LEGACY_EOL_SYSTEMS_VIEW = "WinLegacyEoLSystemsView";
	private Logger logger = Logger.getLogger(EoLOSSystemsViewAction.class.getName());

	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		SelectQuery metaQuery = null;

		SelectQuery subQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" must match the table name used by the Column references in
		// getMetaQuery.
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
		metaQuery = getMetaQuery(subQueryTable);
		SelectQuery referenceQuery = getReferenceQuery();
		addComputerCustomColumn(metaQuery, viewCtx);
		addComputerCustomColumn(referenceQuery, viewCtx);
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;

	}

	/**
	 * Inner query from which each row of the view is built. Inner joins keep only computers that
	 * have Resource, Computer and branch membership rows, and the left join keeps computers with
	 * no ESU row. An exception is logged and the query built so far is returned.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {

		SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		try {
			baseQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			baseQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			baseQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			baseQuery.addJoin(new Join("ManagedComputer", "ESUActivationStatus", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// Each column is given a "Table.COLUMN" alias, and getMetaQuery reads the derived
			// table's columns by these exact strings, so renaming one here breaks the outer joins
			// and selects.
			baseQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
			baseQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			baseQuery.addSelectColumn(
					new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			baseQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			baseQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			baseQuery.addSelectColumn(
					new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
			baseQuery.addSelectColumn(new Column("ESUActivationStatus", "STATUS", "ESUActivationStatus.STATUS"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured in" + viewCtx.getUniqueId() + "view", e);
		}
		return baseQuery;

	}

	/**
	 * Outer query over the derived base table. Each join matches a base-query column, named by its
	 * alias such as "Resource.RESOURCE_ID", against a real table column. On an exception it logs
	 * and returns the partly built query.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {

		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
		try {
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("PatchMgmtOSInfo"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceMACIP"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("AgentContact"), new String[] {"Resource.RESOURCE_ID"},
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceLiveStatus"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			// Branch offices are matched through the branch ID the base query carries, not through
			// the resource ID.
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("BranchOfficeDetails"),
					new String[] { "BranchMemberResourceRel.BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			// Left joins here keep computers with no owner row or no live-status settings for
			// their customer, with those columns null.
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ManagedComputerExtn"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("LiveStatusSettings"),
					new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			// These five columns come straight from the derived table, so they take the table name
			// "baseQuery" and the alias as the column name.
			metaQuery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID"));
			metaQuery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery", "Resource.NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.FRIENDLY_NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery", "ESUActivationStatus.STATUS"));
			metaQuery.addSelectColumn(
					new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			metaQuery
					.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			metaQuery.addSelectColumn(
					new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
			metaQuery.addSelectColumn(
					new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			metaQuery.addSelectColumn(
					new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
			metaQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			metaQuery.addSelectColumn(
					new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			metaQuery.addSelectColumn(
					new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured in EOL view", e);

		}
		return metaQuery;
	}
	
	/**
	 * Flat single-level query with the same tables and selected columns as the base and meta
	 * queries together, joined directly instead of through a derived table. getSelectQuery passes
	 * it with the meta query to addComputerCustomColumn and rearrangeJoins.
	 */
	protected SelectQuery getReferenceQuery() {

		SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		try {
			referenceQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "AgentContact", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			referenceQuery.addJoin(new Join("Resource", "ManagedComputerExtn", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// Live-status settings are keyed by customer, so every computer of one customer shares
			// the same LAST_SYNC_TIME.
			referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings",
					new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			referenceQuery.addJoin(new Join("ManagedComputer", "ESUActivationStatus",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			referenceQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
			referenceQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			referenceQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			referenceQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			referenceQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			referenceQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
			referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			referenceQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			referenceQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			referenceQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));		
			referenceQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			referenceQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
			referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			referenceQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			referenceQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			referenceQuery.addSelectColumn(Column.getColumn("ESUActivationStatus", "STATUS", "ESUActivationStatus.STATUS"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured in EOL view", e);
		}
		return referenceQuery;

	}
	

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		return query;
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			String domain = request.getParameter("domain");
			String branchOffice = request.getParameter("branchOffice");
			String osName = request.getParameter("os");
			String esuStatus = request.getParameter("esuStatus");
			EoLOSCriteriaProvider eoLOSCriteriaProvider = null;
			// The criteria below go onto this inner query, not onto selectQuery. Sorting, by
			// contrast, is applied to the outer selectQuery further down.
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			// The managed-status value is a fixed number that every row of the view must match.
			criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
			// Until the full criteria are set below, the base query matches no rows.
			baseQuery.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));

			// The three view IDs differ, so at most one of the OS branches adds an EOL rule. A
			// view with any other ID is filtered only by customer, managed status and the request
			// parameters.
			if (viewCtx.getUniqueId().equalsIgnoreCase(WINDOWS_11_EOL_SYSTEMS_VIEW)) {
				// The provider turns the given OS type into a Criteria. A null result is handled
				// in the else branch.
				eoLOSCriteriaProvider = new EoLOSCriteriaProvider(new OSTypeMapper[] { EolOSName.WINDOWS_11 });
				Criteria win11EolCriteria = eoLOSCriteriaProvider.getCriteria();
				if (win11EolCriteria != null) {
					criteria = criteria.and(win11EolCriteria);
				}
				else {
					logger.log(Level.WARNING, "commonUpdates JSON is not having windows 11 EOL data");
					// No EOL data available: restrict the view to no rows
					criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
				}
			}
			if (viewCtx.getUniqueId().equalsIgnoreCase(WINDOWS_10_EOL_SYSTEMS_VIEW)) {
				eoLOSCriteriaProvider = new EoLOSCriteriaProvider(new OSTypeMapper[] { EolOSName.WINDOWS_10 });
				Criteria win10EolCriteria = eoLOSCriteriaProvider.getCriteria();
				if (win10EolCriteria != null) {
					criteria = criteria.and(win10EolCriteria);
				} 
				else {
					logger.log(Level.WARNING, "CommonUpdates JSON is not having windows 10 EOL data");
					// No EOL data available: restrict the view to no rows
					criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
				}
			}
			else if (viewCtx.getUniqueId().equalsIgnoreCase(WINDOWS_LEGACY_EOL_SYSTEMS_VIEW)) {
				// For example, os=-1 or a missing os parameter uses the whole LEGACY group, and
				// any other value is looked up as a single Legacy constant by its exact name.
				if (osName != null && !osName.equals("-1") && !osName.isEmpty()) {
					// A name that matches no Legacy constant throws IllegalArgumentException. The
					// outer catch logs it, and the base query keeps the no-rows criteria set above.
					EolOSName.Legacy legacyOs = EolOSName.Legacy.valueOf(osName);
					eoLOSCriteriaProvider = new EoLOSCriteriaProvider(new OSTypeMapper[] { legacyOs });
				} else {
					eoLOSCriteriaProvider = new EoLOSCriteriaProvider(new OSTypeMapper[] { EolOSName.LEGACY });
				}
				Criteria criteria1 = eoLOSCriteriaProvider.getCriteria();
				if (criteria1 != null) {
					criteria = criteria.and(criteria1);
				}
				else{
					logger.log(Level.WARNING, "commonUpdates JSON is not having windows Legacy EOL data");
					// No EOL data available: restrict the view to no rows
					criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
				}
			}
			
			// For example, domain=-1 adds nothing, while domain=SALES keeps only rows whose
			// DOMAIN_NETBIOS_NAME equals SALES.
			if (domain != null && !domain.equals("-1") && !domain.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL));
			}
			if (branchOffice != null && !branchOffice.equals("-1") && !branchOffice.isEmpty()) {
	            // A non-numeric value throws NumberFormatException and takes the same logged path,
	            // leaving the base query with the no-rows criteria set above.
	            criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Long(branchOffice), QueryConstants.EQUAL));
	        }
			// "active" maps to status 1 and "notActive" maps to status 0, and both are compared
			// with ESUActivationStatus.STATUS.
			if (esuStatus != null && !esuStatus.equals("-1") && !esuStatus.isEmpty()) {
				Integer status = null;
				if (esuStatus.equals("active")) {
					status = 1;
				}
				else if (esuStatus.equals("notActive")) {
					status = 0;
				}
		        criteria = criteria.and(new Criteria(Column.getColumn("ESUActivationStatus", "STATUS"), status, QueryConstants.EQUAL));
			}
			// Replaces the no-rows placeholder only after every filter has been built, so the real
			// criteria are applied only when all steps succeeded.
			baseQuery.setCriteria(criteria);
			// The parent's criteria handling runs on the base query, after this method's own
			// criteria are in place.
			super.setCriteria(baseQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);
			// Logs the SQL of the whole outer query, with the filtered derived table inside it.
			logger.log(Level.INFO, "Query for the" + viewCtx.getUniqueId() + "view :" +RelationalAPI.getInstance().getSelectSQL(selectQuery));
		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured in" + viewCtx.getUniqueId() + "view", ex);
		}

	}
}
