/*
 * Builds the query behind a list of computers that have platform value 2, one of three enrollment
 * types and the current customer's id. getSelectQuery first builds a narrow base query and wraps
 * it as the derived table baseQuery, and outerQuery then adds agent, address, live-status, branch
 * and owner data around it. A flat reference query with the same filters and output aliases is
 * handed, together with the nested one, to the inherited rearrangeJoins, and a non-null result
 * from it replaces the nested query. setCriteria later puts view filters inside the derived table
 * and search and sort on the outer query, so it expects a query built by getSelectQuery.
 */
package com.adventnet.sym.webclient.patch;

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
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.webclient.common.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SecurityPolicyPendingMacSystemsViewAction extends DCMetaQueryVRAction {

	/**
	 * Static logger shared by all instances; most methods log their failures here and return null
	 * or a partly built query instead of throwing.
	 */
	private static Logger out = Logger
			.getLogger(SecurityPolicyPendingMacSystemsViewAction.class
					.getName());

	/**
	 * Returns null if building fails before the outer query exists; if outerQuery or
	 * rearrangeJoins fails later, the catch only logs, so the partly built outer query is
	 * returned.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx)
			throws Exception {
		
		SelectQuery metaQuery = null;
		try
		{
			// The base query carries all the row filters, so the outer joins can only attach data
			// to the computers it selected, or drop them through the inner branch joins.
			SelectQuery subQuery = this.getBaseQuery();

			// The alias baseQuery must match the table name that outerQuery uses in its select
			// columns, which address the derived table's columns by their inner aliases such as
			// Resource.RESOURCE_ID.
			DerivedTable baseQueryDtab = new DerivedTable("baseQuery", subQuery);
			metaQuery = new SelectQueryImpl(baseQueryDtab);
			outerQuery(metaQuery, baseQueryDtab);
			
			// The reference query keeps the nested form's filters and output aliases but joins
			// every table directly; rearrangeJoins gets both forms plus the view context, and when
			// it returns null the nested query is kept.
			SelectQuery referenceQuery = this.getReferenceQuery();
			SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
			
			if(interChangedQuery!=null)
				metaQuery=interChangedQuery;
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE, "Error While forming meta query for user intervention required view: "+e);
		}
		return metaQuery;
	}

	/**
	 * The inherited view criteria go on the inner subquery taken from the meta query, so they
	 * filter computers before the outer joins; search and sort act on the outer query, whose
	 * columns carry the same aliases.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		try
		{
			SelectQuery subQuery = this.getSubQueryFromMetaQuery(selectQuery);
			super.setCriteria(subQuery, viewCtx);	
			
			// Search is added only when both SEARCH_COLUMN and SEARCH_VALUE are non-null and
			// non-empty; a column without a value, or a value without a column, leaves the query
			// unsearched.
			if(request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length()>0 && request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length()>0)
			{
				setSearchCriteria(selectQuery, viewCtx);
			}
			// Sorting is set on every call, after any search criteria, and always on the outer
			// query.
			setColumnSort(selectQuery, viewCtx);
			// The SQL is rendered only for the info log entry; a failure here, like any other in
			// this block, is logged and leaves the criteria already set in place.
			String query=RelationalAPI.getInstance().getSelectSQL(selectQuery);
			out.log(Level.INFO, "Query for user intervention required view: "+query);
		}
		catch(Exception ee)
		{
			out.log(Level.SEVERE, "Error in setCriteria method in SecurityPolicyPendingMacSystemsViewAction : ",ee);
		}
	}

	/**
	 * Builds a fresh query on each call from the view's configuration; exceptions from reading the
	 * configuration propagate to the caller, unlike those caught inside getSelectQuery.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		// column 2 of ACTableViewConfig holds the custom view id
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig",
				2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		return query;
	}

	/**
	 * Flat counterpart of the base and outer queries, with the extra tables joined straight to
	 * Resource. Returns null and logs when building fails.
	 */
	public SelectQuery getReferenceQuery() {
		try {
			Long customerID =CustomerInfoUtil.getInstance().getCustomerId();
			SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			orgQuery.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			orgQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			orgQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			// Left joins keep computers with no matching language, agent contact, address, live
			// status or extension row, leaving nulls in those columns.
			orgQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", // NO IT18N
					new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.LEFT_JOIN));

			orgQuery.addJoin(new Join("Resource", "AgentContact",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			orgQuery.addJoin(new Join("Resource", "ResourceMACIP",
					new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			orgQuery.addJoin(new Join("Resource", "ResourceLiveStatus",
					new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			// These inner joins drop any computer without a branch membership row and its branch
			// office record, as the inner joins in outerQuery do.
			orgQuery.addJoin(new Join("Resource","BranchMemberResourceRel",
					new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

			orgQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",
					new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));

			orgQuery.addJoin(new Join("Resource", "ManagedComputerExtn",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			// These three filters must stay identical to those in getBaseQuery, or the two forms
			// would list different computers. Example: a computer of the current customer with
			// platform 2 and enrollment type ENROLLED_NO_SEC_POLICY_CONFIGURED passes; the same
			// computer with platform 1, or with another customer's id, does not.
			Criteria criteria = new Criteria(Column.getColumn("Computer","OS_PLATFORM"), 2, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"), new Integer[] {PatchConstants.NOT_ENROLLED_BY_ABM , PatchConstants.ENROLLED_NO_SEC_POLICY_CONFIGURED , PatchConstants.ENROLLED_WITH_DIFF_DOMAIN_VENDOR}, QueryConstants.IN));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

			orgQuery.setCriteria(criteria);
			// Aliases mirror those in outerQuery's select list so the columns line up between the
			// two forms; LANGUAGEID is not selected, because OSLanguage is only joined and none of
			// its columns is shown.
			orgQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
			orgQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			orgQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			orgQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			orgQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "ENROLLMENT_TYPE", "PatchMgmtOSInfo.ENROLLMENT_TYPE"));
			orgQuery.addSelectColumn(new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			orgQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
			orgQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			orgQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			orgQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
			orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			return orgQuery;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Error While generating Org Query For SecurityPolicyPendingMacSystemsViewAction: " + e);
		}
		return null;
	}

	/**
	 * Selects only the matching computers and the columns the outer query reads or joins on,
	 * reading the customer id from CustomerInfoUtil on each call. Returns null and logs when
	 * building fails.
	 */
	public SelectQuery getBaseQuery() {

		try {
			Long customerID =CustomerInfoUtil.getInstance().getCustomerId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			subQuery.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			subQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			subQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("Computer","OS_PLATFORM"), 2, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"), new Integer[] {PatchConstants.NOT_ENROLLED_BY_ABM , PatchConstants.ENROLLED_NO_SEC_POLICY_CONFIGURED , PatchConstants.ENROLLED_WITH_DIFF_DOMAIN_VENDOR}, QueryConstants.IN));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

			subQuery.setCriteria(criteria);

			subQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
			subQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			subQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			subQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			subQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			subQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			subQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			// LANGUAGEID is selected only so that outerQuery can join OSLanguage on it; the outer
			// select list does not expose it.
			subQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "LANGUAGEID", "PatchMgmtOSInfo.LANGUAGEID"));
			subQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "ENROLLMENT_TYPE", "PatchMgmtOSInfo.ENROLLMENT_TYPE"));
			subQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));

			return subQuery;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Error While forming Sub Query For SecurityPolicyPendingMacSystemsViewAction: " + e);
		}
		return null;

	}

	/**
	 * Adds joins and columns to the wrapping query in place; on failure it logs and leaves
	 * whatever was already added. Join columns on the derived table use the inner aliases, e.g.
	 * Resource.RESOURCE_ID, while the joined table's side uses plain column names.
	 */
	private void outerQuery(SelectQuery subMQ, DerivedTable subQueryDtab) {
		try {
			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("OSLanguage"), // NO IT18N
					new String[] { "PatchMgmtOSInfo.LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.LEFT_JOIN));
			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("AgentContact"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ResourceMACIP"),
					new String[] {"Resource.RESOURCE_ID"},
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ResourceLiveStatus"),
					new String[] { "Resource.RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// This inner join, together with the next one, which hangs off BranchMemberResourceRel
			// rather than off the derived table, removes computers not tied to a branch office
			// record.
			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("BranchMemberResourceRel"),
					new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

			subMQ.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",
					new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ManagedComputerExtn"),
					new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// Derived-table columns are addressed by table baseQuery and their inner alias, then
			// re-exported under that same alias, so search, sort and view columns use one name in
			// both the nested and the reference form.
			subMQ.addSelectColumn(new Column("baseQuery", "ManagedComputer.FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
			subMQ.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
			subMQ.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
			subMQ.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			subMQ.addSelectColumn(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			subMQ.addSelectColumn(new Column("baseQuery", "Computer.OS_PLATFORM", "Computer.OS_PLATFORM"));
			subMQ.addSelectColumn(new Column("baseQuery", "PatchMgmtOSInfo.SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			subMQ.addSelectColumn(new Column("baseQuery", "PatchMgmtOSInfo.OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			subMQ.addSelectColumn(new Column("baseQuery", "PatchMgmtOSInfo.ENROLLMENT_TYPE", "PatchMgmtOSInfo.ENROLLMENT_TYPE"));
			subMQ.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
			subMQ.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			subMQ.addSelectColumn(new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			subMQ.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			subMQ.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
			subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			
		} catch (Exception e) {
			out.log(Level.SEVERE, "Error While forming outer query in SecurityPolicyPendingMacSystemsViewAction: " + e);
		}
	}

}
