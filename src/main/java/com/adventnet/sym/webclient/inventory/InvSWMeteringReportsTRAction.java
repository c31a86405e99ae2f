/*
 * Builds the database queries behind two software-metering report views, chosen by the numeric
 * "toolID" request parameter, on top of the view retrieval done by DCViewRetrieverAction. For view
 * 11092 always, and for view 11091 only when both startDate and endDate are set,
 * fetchAndCacheSelectQuery replaces the parent's query with an outer query over a derived table.
 * That derived table is a grouped sub-query built by one of the three private construct methods
 * from the request parameters. setCriteria narrows view 11091 by rule name, domain, custom group
 * and branch office before handing on to the parent. No fields are shared, and each method reads
 * what it needs straight from the request.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class InvSWMeteringReportsTRAction extends DCViewRetrieverAction{
	/**
	 * Adds filters for view 11091 by ANDing them, through InvReportsUtil.addCriteria, onto
	 * whatever criteria the query already carries. Each filter is added only when its parameter is
	 * present, and an empty string still counts as present. The method ends by calling the parent
	 * for every toolID.
	 */
	@Override
	public void setCriteria(final SelectQuery sq, final ViewContext vc) {
		final HttpServletRequest request = vc.getRequest();
		final String toolID = request.getParameter("toolID");
		if ((toolID != null) && (!"".equals(toolID))) {
			// A non-numeric toolID makes Integer.parseInt throw NumberFormatException, so the view
			// fails rather than falling back to the parent.
			final int viewID = Integer.parseInt(toolID);
			if (viewID == 11091) {
				final String ruleName = request.getParameter("ruleName");
				final String domainName = request.getParameter("domain");
				final String branch = request.getParameter("branchOffice");
				final String customGroup = request.getParameter("customGroup");
				Criteria crit = sq.getCriteria();
				if (ruleName != null) {
					final Criteria ruleNameCri=new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"), ruleName,QueryConstants.EQUAL);
					crit = InvReportsUtil.addCriteria(crit, ruleNameCri);
				}
				if (domainName != null) {
					final Criteria domainCri=new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName,QueryConstants.EQUAL);
					crit = InvReportsUtil.addCriteria(crit, domainCri);
				}
				// The value "all", in any letter case, means no group filter. Otherwise Resource
				// rows are inner-joined to group memberships and kept when the membership's group
				// is in the list InvUtil.getAllMappedSubCustomGroupIDs returns for the chosen
				// group. A non-numeric value throws NumberFormatException.
				if( customGroup != null && !"all".equalsIgnoreCase(customGroup)){
					sq.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
					final Criteria subgrpIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),(Object) InvUtil.getAllMappedSubCustomGroupIDs(Long.valueOf(Long.parseLong(customGroup))), QueryConstants.IN);
					crit = InvReportsUtil.addCriteria(crit, subgrpIdCriteria);
				}
				// This filters on BranchOfficeDetails, which the query must already join. The
				// 11091 query rebuilt in fetchAndCacheSelectQuery joins it through
				// BranchMemberResourceRel. A non-numeric branchOffice throws
				// NumberFormatException.
				if (branch != null) {
					final Criteria branchCri=new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), (Object)Long.valueOf(Long.parseLong(branch)),QueryConstants.EQUAL);
					crit = InvReportsUtil.addCriteria(crit, branchCri);
				}
				// The combined criteria is stored back on the query before the parent call, so the
				// parent sees the added filters.
				sq.setCriteria(crit);
			}
		}
		super.setCriteria(sq, vc);
	}


	/**
	 * For view 11092 always, and for view 11091 when both dates are given, the parent's query
	 * serves only as a template. Its sort columns, group-by and criteria, plus its select columns
	 * for 11091, are copied onto a new query whose base table is a derived table, and that new
	 * query is returned instead. Every other case returns the parent's query.
	 */
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(final ViewContext vc) throws Exception {
		final HttpServletRequest request = vc.getRequest();
		final String toolID = request.getParameter("toolID");
		if ((toolID != null) && (!"".equals(toolID))) {
			final int viewID = Integer.parseInt(toolID);
			if (viewID == 11092) {
				final String USERUSAGESUMMARY = "UserUsageSummary";
				final String DOT = ".";
				final SelectQuery sq = super.fetchAndCacheSelectQuery(vc);
				SelectQuery subQuery = null;
				final String startDate = request.getParameter("startDate");
				final String endDate = request.getParameter("endDate");
				// If either date is missing or empty, all-time totals come from the summary table;
				// only when both are set is the per-row usage table aggregated within the range.
				// "".equalsIgnoreCase(null) returns false, so testing null last raises no
				// exception.
				if( "".equalsIgnoreCase(startDate) || "".equalsIgnoreCase(endDate) || startDate == null || endDate == null ){
					subQuery = constructSummaryUsageQuery(request);
				}else{
					subQuery = constructDetailedUsageQuery(request);	
				}
				// The derived table is named UserUsageSummary, and each column added below under
				// that name reads an alias set in the construct methods, such as TOTAL_RUN_COUNT.
				final DerivedTable dtab = new DerivedTable(USERUSAGESUMMARY, subQuery);
				final SelectQuery newSelectQuery = new SelectQueryImpl(dtab);
				newSelectQuery.addSortColumns(sq.getSortColumns());
				newSelectQuery.addGroupByColumns(sq.getGroupByColumns());
				newSelectQuery.setGroupByClause(sq.getGroupByClause());
				// The user and application joins match on the derived table's grouped keys,
				// USER_COMPONENT_ID and APP_DEFINITION_ID. Because every join is inner, a usage
				// group with no matching user, application definition, customer link, customer or
				// managed computer row drops out.
				newSelectQuery.addJoin(new Join(dtab, Table.getTable("InvSoftwareMeteringUsers"), new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
				newSelectQuery.addJoin(new Join(dtab, Table.getTable("AppDefinitionDetails"), new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, Join.INNER_JOIN));
				newSelectQuery.addJoin(new Join("AppDefinitionDetails", "AppDefDetailsToCustomerRel", new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, Join.INNER_JOIN));
				newSelectQuery.addJoin(new Join("AppDefDetailsToCustomerRel", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
				newSelectQuery.addJoin(new Join("InvSoftwareMeteringUsers", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				// The parent's criteria is reused unchanged, so any filter it holds must name
				// tables present among the joins above.
				final Criteria crit = sq.getCriteria();
				newSelectQuery.setCriteria(crit);
				// The parent's select columns come first. Each explicit column after them is
				// aliased as table.column, for example UserUsageSummary.TOTAL_RUN_TIME.
				final List columns = new ArrayList();
				columns.addAll(sq.getSelectColumns());
				columns.add(Column.getColumn("InvSoftwareMeteringUsers", "COMPONENT_ID", "InvSoftwareMeteringUsers" + DOT + "COMPONENT_ID"));
				columns.add(Column.getColumn("InvSoftwareMeteringUsers", "FULL_NAME", "InvSoftwareMeteringUsers" + DOT + "FULL_NAME"));
				columns.add(Column.getColumn("InvSoftwareMeteringUsers", "USER_NAME", "InvSoftwareMeteringUsers" + DOT + "USER_NAME"));
				columns.add(Column.getColumn("InvSoftwareMeteringUsers", "SID", "InvSoftwareMeteringUsers" + DOT + "SID"));
				columns.add(Column.getColumn("InvSoftwareMeteringUsers", "DOMAIN", "InvSoftwareMeteringUsers" + DOT + "DOMAIN"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "APP_DEFINITION_ID", USERUSAGESUMMARY + DOT + "APP_DEFINITION_ID"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "USER_COMPONENT_ID", USERUSAGESUMMARY + DOT + "USER_COMPONENT_ID"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "TOTAL_RUN_COUNT", USERUSAGESUMMARY + DOT + "TOTAL_RUN_COUNT"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "TOTAL_RUN_TIME", USERUSAGESUMMARY + DOT + "TOTAL_RUN_TIME"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "LAST_USED", USERUSAGESUMMARY + DOT + "LAST_USED"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "UPDATED_TIME", USERUSAGESUMMARY + DOT + "UPDATED_TIME"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "PRODUCT_NAME", USERUSAGESUMMARY + DOT + "PRODUCT_NAME"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "PRODUCT_VERSION", USERUSAGESUMMARY + DOT + "PRODUCT_VERSION"));
				columns.add(Column.getColumn(USERUSAGESUMMARY, "FILE_VERSION", USERUSAGESUMMARY + DOT + "FILE_VERSION"));
				columns.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID", "CustomerInfo" + DOT + "CUSTOMER_ID"));
				columns.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo" + DOT + "CUSTOMER_NAME"));
				newSelectQuery.addSelectColumns(columns);
				return newSelectQuery;
			}else if(viewID == 11091){
				final String startDate = request.getParameter("startDate");
				final String endDate = request.getParameter("endDate");
				// With either date missing, control falls through to the parent's query unchanged,
				// so the range-aware sub-query is built only when both dates are present.
				if( !("".equalsIgnoreCase(startDate) || "".equalsIgnoreCase(endDate) || startDate == null || endDate == null) ){
					final SelectQuery sq = super.fetchAndCacheSelectQuery(vc);
					SelectQuery subQuery = null;
					subQuery = constructComputerDetailedQuery(request);
					// The derived table takes the name InvSoftwareMeteringUsageSummary, so any
					// copied select, sort or group-by column qualified by that name reads the
					// range-limited totals of the sub-query.
					final DerivedTable dtab = new DerivedTable("InvSoftwareMeteringUsageSummary", subQuery);
					final SelectQuery newSelectQuery = new SelectQueryImpl(dtab);
					newSelectQuery.addSortColumns(sq.getSortColumns());
					newSelectQuery.addGroupByColumns(sq.getGroupByColumns());
					newSelectQuery.setGroupByClause(sq.getGroupByClause());
					newSelectQuery.addSelectColumns(sq.getSelectColumns());
					// All joins are inner, so a computer with no managed-computer row, no branch
					// membership or no customer row drops out. These joins also supply the
					// Resource, AppDefinitionDetails and BranchOfficeDetails tables that
					// setCriteria filters on.
					newSelectQuery.addJoin(new Join(dtab, Table.getTable("Resource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join(dtab, Table.getTable("AppDefinitionDetails"), new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join("AppDefinitionDetails", "AppDefDetailsToCustomerRel", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
					newSelectQuery.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
					final Criteria crit = sq.getCriteria();
					newSelectQuery.setCriteria(crit);
					return newSelectQuery;
				}
			}
		}
		return super.fetchAndCacheSelectQuery(vc);
	}
	/**
	 * Aggregates the user usage summary table with no date limit. Rows are grouped by application
	 * definition and user component, run counts and run times are summed, and the other columns
	 * take their maximum. For example, a group with run counts 3 and 5 reports TOTAL_RUN_COUNT 8
	 * and its latest LAST_USED.
	 */
	private SelectQuery constructSummaryUsageQuery(final HttpServletRequest request) {
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUserUsageSummary"));
		
		final Column appDefinitionIDCol = new Column("InvSoftwareMeteringUserUsageSummary","APP_DEFINITION_ID","APP_DEFINITION_ID");
		final Column totalRunCountCol = new Column("InvSoftwareMeteringUserUsageSummary","TOTAL_RUN_COUNT").summation();
		final Column totalRunTimeCol = new Column("InvSoftwareMeteringUserUsageSummary","TOTAL_RUN_TIME").summation();
		final Column lastUsedCol = new Column("InvSoftwareMeteringUserUsageSummary","LAST_USED").maximum();
		final Column updatedTimeCol = new Column("InvSoftwareMeteringUserUsageSummary","UPDATED_TIME").maximum();
		final Column productNameCol = new Column("InvSoftwareMeteringUserUsageSummary","PRODUCT_NAME").maximum();
		final Column productVersionCol = new Column("InvSoftwareMeteringUserUsageSummary","PRODUCT_VERSION").maximum();
		final Column fileVersionCol = new Column("InvSoftwareMeteringUserUsageSummary","FILE_VERSION").maximum();
		
		final Column userCompCol = new Column("InvSoftwareMeteringUserUsageSummary","USER_COMPONENT_ID","USER_COMPONENT_ID");
				
		// The aliases give the aggregated columns their plain names so the outer query can address
		// them on the derived table; the two key columns already get aliases from their
		// constructors.
		totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
		totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
		lastUsedCol.setColumnAlias("LAST_USED");
		updatedTimeCol.setColumnAlias("UPDATED_TIME");
		productNameCol.setColumnAlias("PRODUCT_NAME");   
		productVersionCol.setColumnAlias("PRODUCT_VERSION");
		fileVersionCol.setColumnAlias("FILE_VERSION");
						
		sq.addSelectColumn(appDefinitionIDCol);
		sq.addSelectColumn(userCompCol);
		sq.addSelectColumn(totalRunCountCol);
		sq.addSelectColumn(totalRunTimeCol);
		sq.addSelectColumn(updatedTimeCol);
		sq.addSelectColumn(lastUsedCol);
		sq.addSelectColumn(productNameCol);
		sq.addSelectColumn(productVersionCol);
		sq.addSelectColumn(fileVersionCol);
		
		List groupByColumns = new ArrayList();
		groupByColumns.add(appDefinitionIDCol);
		groupByColumns.add(userCompCol);
				
		sq.addGroupByColumns(groupByColumns);
		final String ruleName=request.getParameter("ruleName");

		// The inner join to AppDefinitionDetails is always added because the rule-name filter
		// names its DEFINITION_NAME column.
		sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","AppDefinitionDetails",new String[] { "APP_DEFINITION_ID" },new String[] { "APP_DEFINITION_ID" },Join.INNER_JOIN));
		Criteria crit = null;

		// In MSP mode, rows are also inner-joined to Resource, which drops any row whose
		// RESOURCE_ID has no Resource row.
		if(CustomerInfoUtil.getInstance().isMSP()){
			sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","Resource",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" },Join.INNER_JOIN));
		}

		if(ruleName != null){
			crit = InvReportsUtil.addCriteria(crit,new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"),ruleName, QueryConstants.EQUAL));
		}
		// crit is still null here when no ruleName was sent.
		sq.setCriteria(crit);
		return sq;
	}


	/**
	 * Uses the same grouping and aggregates as the summary query, but over the per-row usage
	 * table, so that the totals can be limited to a date range.
	 */
	private SelectQuery constructDetailedUsageQuery(final HttpServletRequest request) {
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsage"));
		
		final Column appDefinitionIDCol = new Column("InvSoftwareMeteringUsage","APP_DEFINITION_ID","APP_DEFINITION_ID");
		final Column totalRunCountCol = new Column("InvSoftwareMeteringUsage","TOTAL_RUN_COUNT").summation();
		final Column totalRunTimeCol = new Column("InvSoftwareMeteringUsage","TOTAL_RUN_TIME").summation();
		final Column lastUsedCol = new Column("InvSoftwareMeteringUsage","LAST_USED").maximum();
		final Column updatedTimeCol = new Column("InvSoftwareMeteringUsage","UPDATED_TIME").maximum();
		final Column productNameCol = new Column("InvSoftwareMeteringUsage","PRODUCT_NAME").maximum();
		final Column productVersionCol = new Column("InvSoftwareMeteringUsage","PRODUCT_VERSION").maximum();
		final Column fileVersionCol = new Column("InvSoftwareMeteringUsage","FILE_VERSION").maximum();
		
		final Column userCompCol = new Column("InvSoftwareMeteringUsage","USER_COMPONENT_ID","USER_COMPONENT_ID");
				
		totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
		totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
		lastUsedCol.setColumnAlias("LAST_USED");
		updatedTimeCol.setColumnAlias("UPDATED_TIME");
		productNameCol.setColumnAlias("PRODUCT_NAME");   
		productVersionCol.setColumnAlias("PRODUCT_VERSION");
		fileVersionCol.setColumnAlias("FILE_VERSION");
						
		sq.addSelectColumn(appDefinitionIDCol);
		sq.addSelectColumn(userCompCol);
		sq.addSelectColumn(totalRunCountCol);
		sq.addSelectColumn(totalRunTimeCol);
		sq.addSelectColumn(updatedTimeCol);
		sq.addSelectColumn(lastUsedCol);
		sq.addSelectColumn(productNameCol);
		sq.addSelectColumn(productVersionCol);
		sq.addSelectColumn(fileVersionCol);
		
		List groupByColumns = new ArrayList();
		groupByColumns.add(appDefinitionIDCol);
		groupByColumns.add(userCompCol);
				
		sq.addGroupByColumns(groupByColumns);

		sq.addJoin(new Join("InvSoftwareMeteringUsage","AppDefinitionDetails",new String[] { "APP_DEFINITION_ID" },new String[] { "APP_DEFINITION_ID" },Join.INNER_JOIN));
		final String ruleName=request.getParameter("ruleName");
		Criteria crit = null;

		if(CustomerInfoUtil.getInstance().isMSP()){
			sq.addJoin(new Join("InvSoftwareMeteringUsage","Resource",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" },Join.INNER_JOIN));
		}

		if(ruleName != null){
			crit =InvReportsUtil.addCriteria(crit,new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"),ruleName, QueryConstants.EQUAL));
		}

		final String startDate = request.getParameter("startDate");
		final String endDate = request.getParameter("endDate");
		// fetchAndCacheSelectQuery calls this only when both dates are set, so on that path the
		// range is always applied.
		if( !("".equalsIgnoreCase(startDate) || "".equalsIgnoreCase(endDate) || startDate == null || endDate == null) ){
			final InvReportsUtil invReportsUtil = new InvReportsUtil();
			// the end bound is pushed to the last second of the end day
			Criteria sdate = new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"),(Object)invReportsUtil.getLongValueOfDate(startDate), QueryConstants.GREATER_THAN);
			sdate = sdate.and(new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"), (Object)(invReportsUtil.getLongValueOfDate(endDate) + 86399000L), QueryConstants.LESS_THAN));
			crit = InvReportsUtil.addCriteria(crit, sdate);
		}
		sq.setCriteria(crit);
		return sq;
	}
	/**
	 * Builds the view 11091 sub-query used when dates are given. Usage is grouped per application
	 * definition and computer (RESOURCE_ID) rather than per user, with the same sums and maximums.
	 * The result may be narrowed by rule name, date range and custom group.
	 */
	private SelectQuery constructComputerDetailedQuery(final HttpServletRequest request) {
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsage"));
		
		final Column appDefinitionIDCol = new Column("InvSoftwareMeteringUsage","APP_DEFINITION_ID","APP_DEFINITION_ID");
		final Column resourceIDCol = new Column("InvSoftwareMeteringUsage","RESOURCE_ID","RESOURCE_ID");
		final Column totalRunCountCol = new Column("InvSoftwareMeteringUsage","TOTAL_RUN_COUNT").summation();
		final Column totalRunTimeCol = new Column("InvSoftwareMeteringUsage","TOTAL_RUN_TIME").summation();
		final Column lastUsedCol = new Column("InvSoftwareMeteringUsage","LAST_USED").maximum();
		final Column updatedTimeCol = new Column("InvSoftwareMeteringUsage","UPDATED_TIME").maximum();
		final Column productNameCol = new Column("InvSoftwareMeteringUsage","PRODUCT_NAME").maximum();
		final Column productVersionCol = new Column("InvSoftwareMeteringUsage","PRODUCT_VERSION").maximum();
		final Column fileVersionCol = new Column("InvSoftwareMeteringUsage","FILE_VERSION").maximum();
		
				
		totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
		totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
		lastUsedCol.setColumnAlias("LAST_USED");
		updatedTimeCol.setColumnAlias("UPDATED_TIME");
		productNameCol.setColumnAlias("PRODUCT_NAME");   
		productVersionCol.setColumnAlias("PRODUCT_VERSION");
		fileVersionCol.setColumnAlias("FILE_VERSION");
						
		sq.addSelectColumn(appDefinitionIDCol);
		sq.addSelectColumn(resourceIDCol);
		sq.addSelectColumn(totalRunCountCol);
		sq.addSelectColumn(totalRunTimeCol);
		sq.addSelectColumn(updatedTimeCol);
		sq.addSelectColumn(lastUsedCol);
		sq.addSelectColumn(productNameCol);
		sq.addSelectColumn(productVersionCol);
		sq.addSelectColumn(fileVersionCol);
		
		List groupByColumns = new ArrayList();
		groupByColumns.add(appDefinitionIDCol);
		groupByColumns.add(resourceIDCol);
		
		sq.addGroupByColumns(groupByColumns);
		final String ruleName=request.getParameter("ruleName");
		Criteria crit = null;
				
		// AppDefinitionDetails is joined here only when a rule name is given, since only that
		// filter needs it; the outer 11091 query joins the table regardless.
		if( ruleName != null){
			sq.addJoin(new Join("InvSoftwareMeteringUsage","AppDefinitionDetails",new String[] { "APP_DEFINITION_ID" },new String[] { "APP_DEFINITION_ID" },Join.INNER_JOIN));
			crit = new Criteria(Column.getColumn("AppDefinitionDetails", "DEFINITION_NAME"),ruleName, QueryConstants.EQUAL);
		}

		final String startDate = request.getParameter("startDate");
		final String endDate = request.getParameter("endDate");
		// The same strict range as the per-user query; both dates must be non-empty, or no time
		// filter is added.
		if( !("".equalsIgnoreCase(startDate) || "".equalsIgnoreCase(endDate) || startDate == null || endDate == null) ){
			final InvReportsUtil invReportsUtil = new InvReportsUtil();
			// the end bound is pushed to the last second of the end day
			Criteria sdate = new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"),(Object)invReportsUtil.getLongValueOfDate(startDate), QueryConstants.GREATER_THAN);
			sdate = sdate.and(new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"), (Object)(invReportsUtil.getLongValueOfDate(endDate) + 86399000L), QueryConstants.LESS_THAN));
			crit = InvReportsUtil.addCriteria(crit, sdate);
		}

		final String customGroup = request.getParameter("customGroup");
		// This group filter works inside the sub-query, on usage rows before they are grouped,
		// matching their RESOURCE_ID against group members. setCriteria builds the same test for
		// view 11091 on Resource. A non-numeric value throws NumberFormatException.
		if( customGroup != null && !"all".equalsIgnoreCase(customGroup)){
			final Long customGroupID = Long.parseLong(customGroup);
			sq.addJoin(new Join("InvSoftwareMeteringUsage", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
			final Criteria subgrpIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),(Object) InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), QueryConstants.IN);
			crit = InvReportsUtil.addCriteria(crit, subgrpIdCriteria);
		}
		// crit may still be null when none of ruleName, the dates or a specific customGroup was
		// sent.
		sq.setCriteria(crit);
		return sq;
	}
}
