/*
 * Builds the query behind a report that lists managed computers with their missing, installed and
 * applicable patch counts, plus a compliant status and percent measured against a threshold.
 * getSelectQuery wraps a per-computer base query as the derived table baseQuery inside a meta
 * query that joins display tables. setCriteria then reaches back into that base query to add
 * platform, customer, user and filter criteria and a patch-count source. The counts come from a
 * per-patch aggregation when a patch filter is applied, otherwise from PMResourcePatchCount. Both
 * paths feed selectCaseColmsInBaseQuery and getDCViewFilterCriteria.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.patch.api.v1.service.ComplianceService;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller whose query has two levels. Row filters and computed counts go into the inner
 * base query, and display columns that read those results by alias go into the outer meta query.
 */
public class SystemComplianceReportFilterViewController extends DCMetaQueryVRAction {

    private static final Logger logger = Logger.getLogger(SystemComplianceReportFilterViewController.class.getName());

    /**
     * Assembles the unfiltered two-level query. The base query becomes derived table baseQuery,
     * and the meta query selects from it. The meta query and a flat reference query with matching
     * display columns are then handed to rearrangeJoins, whose non-null result replaces the meta
     * query.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // The alias baseQuery must match the table name used by every Column("baseQuery", ...) in
        // getMetaQuery, or those select columns no longer resolve.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        // The reference query is built straight from the tables and carries the same display
        // columns in the same order. Custom columns are added to both queries so that they stay
        // aligned before rearrangeJoins compares them.
        SelectQuery referenceQuery = getReferenceQuery();
        addComputerCustomColumn(referenceQuery, viewCtx);
        addComputerCustomColumn(metaQuery, viewCtx);
        // The getCount transient state is forced to "false" only while rearrangeJoins runs, then
        // put back. A null value is restored as the empty string, and any other value is restored
        // lower-cased.
        Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
        String getCount = getCountViewCtxValue == null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
        viewCtx.setTransientState("getCount", "false");
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        viewCtx.setTransientState("getCount", getCount);
        // A null from rearrangeJoins keeps the meta query exactly as getMetaQuery built it.
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        logger.log(Level.INFO, "SystemComplianceReport final meta query: " + RelationalAPI.getInstance().getSelectSQL(metaQuery));
        return metaQuery;
    }

    /**
     * Adds every row restriction and computed column. It takes the base query out of the meta
     * query and filters it by managed status, platform, customer and user scope, then chooses a
     * patch-count source and applies any filter criteria. Last, it adds quoted count columns,
     * sorting and search to the meta query. Any exception is logged, and the query is left with
     * whatever steps had finished before it.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {

            // A null customer ID means no customer restriction is added below.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            logger.log(Level.INFO, "Entered into set criteria method");

            // The filters, joins and count columns below go onto this base query, while display
            // columns and sorting go onto selectQuery itself.
            SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
            Long loginID = SYMClientUtil.getLoginId(request);
            boolean allManagedComputer = false;
            boolean isPatchFilterApplied = false;
            JSONArray criteriaArray = null;
            // Users without this role see only the computers mapped to their login, through the
            // join added further down.
            allManagedComputer = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // For MSP setups the thread-local skip flag is set here and is not cleared in this
            // method.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            }
            // Final condition: MANAGED_STATUS = 61 AND (OS_PLATFORM IN (2,1) OR (OS_PLATFORM = 3
            // AND OSFLAVOR_ID in LINUX_FLAVORS AND PROCESSOR_ARCHITECTURE in LINUX_AMD)). These
            // columns come from tables that getBaseQuery always joins.
            Criteria condition = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[]{2, 1}, QueryConstants.IN);
            Criteria linuxCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 3, QueryConstants.EQUAL);
            linuxCrit = linuxCrit.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), PatchConstants.LINUX_FLAVORS, QueryConstants.IN));
            Criteria linuxArchCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, QueryConstants.IN);
            platformCrit = platformCrit.or(linuxCrit.and(linuxArchCrit));
            condition = condition.and(platformCrit);
            if (customerID != null) {
                Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                condition = condition.and(customerCriteria);
            }
            // setCriteria replaces whatever criteria the base query had. Every later step reads
            // the current criteria and ANDs onto it, so this call has to come first.
            subQuery.setCriteria(condition);

            // The inner join drops every computer with no UserResourceMapping row for this login,
            // which scopes the report to that user's computers.
            if (!allManagedComputer) {
                Criteria joinCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                subQuery.addJoin(new Join("ManagedComputer", "ManagedComputer", "UserResourceMapping", "UserResourceMapping", joinCriteria, Join.INNER_JOIN));
            }

            String criteriaJSONString = request.getParameter("criteriaJSON");
            String dcViewFilterID = request.getParameter("dcViewFilterID");
            // An explicit criteriaJSON wins over a saved filter id here, as in getModelAsJSON. A
            // non-numeric dcViewFilterID throws and aborts setCriteria.
            if (dcViewFilterID != null && criteriaJSONString == null) {
                criteriaJSONString = String.valueOf(DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper());
            }
            // getJSONArray throws when the JSON has no "criteria" key, and that aborts the rest of
            // setCriteria through the catch below.
            if (criteriaJSONString != null) {
                JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                criteriaArray = criteriaJSON.getJSONArray("criteria");
                isPatchFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "");
            }
            // The same criteria JSON is split by category into computer, patch and custom-field
            // parts, and each part is applied to a different query below.
            JSONObject systemCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "dc.common.COMPUTER");
            JSONObject patchCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "desktopcentral.common.patch");
            JSONObject customFieldCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "dc.customColumn.ComputerCustomFields");

            // _SB is used as the sort column only when _SO is also sent. Without _SO, the column
            // comes from field 13 of the view's ACTableViewConfig row.
            String columnName = request.getParameter("_SB");
            String sortOrder = request.getParameter("_SO");
            if (sortOrder == null) {
                Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                columnName = (String) tableRow.get(13);
            }
            int compliancePercentage;
            int unScannedCompliantStatus;
            String summaryPage = CustomerInfoThreadLocal.getSummaryPage();
            // On the summary page the threshold and the unscanned setting come from request
            // parameters, and elsewhere they come from the stored system compliance data. In both
            // cases unScannedCompliantStatus becomes 1 for true and 0 otherwise.
            if (summaryPage != null && summaryPage.equals("true")) {
                compliancePercentage = Integer.parseInt(request.getParameter("compliancePercentage").toString());
                unScannedCompliantStatus = Boolean.parseBoolean(request.getParameter("unScannedCompliantStatus").toString()) ? 1 : 0;
            } else {
                compliancePercentage = Integer.parseInt(new ComplianceService().getComplianceData("system").get("compliancePercentage").toString());
                unScannedCompliantStatus = Boolean.parseBoolean(new ComplianceService().getComplianceData("system").get("unScannedCompliantStatus").toString()) ? 1 : 0;
            }
            // A patch filter needs counts over only the matching patches, so the dynamic path
            // recounts them per computer. Without one, the precomputed PMResourcePatchCount totals
            // are used.
            if (isPatchFilterApplied) {
                addAndJoinDynamicSubQuery(subQuery, selectQuery, columnName, patchCriteria, systemCriteria, compliancePercentage, unScannedCompliantStatus, request);
            } else {
                addAndJoinStaticSubQuery(subQuery, selectQuery, columnName, systemCriteria, compliancePercentage, unScannedCompliantStatus, request);
            }

            //Constructing criteria for Custom Columns
            if (customFieldCriteria != null && customFieldCriteria.getJSONArray("criteria").length() > 0) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(customFieldCriteria));
                getDCViewFilterCriteria(subQuery, dcViewFilter.getDcViewFilterCriteriaList(), null, null, compliancePercentage, unScannedCompliantStatus);
            }

            // The table-less columns name the base query's MISSING_PATCHES and INSTALLED_PATCHES
            // aliases. Each path adds those aliases before this point, so the meta query shows
            // them wrapped in quotes.
            Column quotesMCol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "MISSING_PATCHES")});
            quotesMCol.setType(4);
            quotesMCol.setColumnAlias("MISSING_PATCHES");
            selectQuery.addSelectColumn(quotesMCol);
            Column quotesICol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "INSTALLED_PATCHES")});
            quotesICol.setType(4);
            quotesICol.setColumnAlias("INSTALLED_PATCHES");
            selectQuery.addSelectColumn(quotesICol);

            // Sorting and search run last, after all columns both paths add are already in place.
            setColumnSort(selectQuery, viewCtx);
            setSearchCriteria(selectQuery, viewCtx);
            logger.log(Level.INFO, "SystemComplianceReport Final View Query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in SystemComplianceReport View setCriteria method:", e);
        }
    }

    /**
     * Builds a derived table q1 that counts, for each computer, the missing patches (status 202)
     * and installed patches (status 201) among the patches that pass the superseded and type rules
     * and any patch filter. It then left-joins q1 into the base query and adds the zero-defaulted
     * count columns, the case columns, system and branch criteria and the graph criteria.
     */
    public void addAndJoinDynamicSubQuery(SelectQuery subquery, SelectQuery metaquery, String sortColName, JSONObject patchCriteria, JSONObject systemCriteria, int compliancePercentage, int unScannedCompliantStatus, HttpServletRequest request) {
        SelectQuery patchSubq = new SelectQueryImpl(Table.getTable("Patch", "Patch"));
        try {
            // The aliases r4 and m keep this subquery's Resource and ManagedComputer apart from
            // the same tables joined in the outer base query.
            Column col1 = new Column("r4", "RESOURCE_ID");
            Column col2 = new Column("AffectedPatchStatus", "RESOURCE_ID");
            Column col3 = new Column("r4", "CUSTOMER_ID");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria crit1 = new Criteria(col1, col2, QueryConstants.EQUAL);
            if (customerID != null) {
                crit1 = crit1.and(new Criteria(col3, customerID, QueryConstants.EQUAL));
            }
            Column col4 = new Column("m", "RESOURCE_ID");
            Column col5 = new Column("m", "MANAGED_STATUS");
            // Only AffectedPatchStatus rows for computers with MANAGED_STATUS 61 are counted,
            // matching the status filter that setCriteria puts on the base query.
            Criteria crit2 = new Criteria(col1, col4, QueryConstants.EQUAL).and(new Criteria(col5, Integer.valueOf(61), QueryConstants.EQUAL));

            patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("PMPatchType", "PMPatchType"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("AffectedPatchStatus", "AffectedPatchStatus"), new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            patchSubq.addJoin(new Join(Table.getTable("AffectedPatchStatus", "AffectedPatchStatus"), Table.getTable("Resource", "r4"), crit1, Join.INNER_JOIN));
            patchSubq.addJoin(new Join(Table.getTable("Resource", "r4"), Table.getTable("ManagedComputer", "m"), crit2, Join.INNER_JOIN));
            patchSubq.addSelectColumn(new Column("AffectedPatchStatus", "RESOURCE_ID"));

            // The CASE has no ELSE, so rows with any other status yield NULL, and COUNT skips
            // NULLs. For a computer with statuses 202, 202 and 201, MISSING_PATCHES is 2 and
            // INSTALLED_PATCHES is 1.
            CaseExpression ce0 = new CaseExpression("alias");
            Column col14 = new Column("AffectedPatchStatus", "STATUS_ID");
            Criteria crit7 = new Criteria(col14, Integer.valueOf(202), QueryConstants.EQUAL);
            Column col15 = new Column("AffectedPatchStatus", "PATCH_ID");
            ce0.addWhen(crit7, col15);
            Column missingPatchPQCol = ce0.count();
            missingPatchPQCol.setType(4);
            missingPatchPQCol.setColumnAlias("MISSING_PATCHES");
            patchSubq.addSelectColumn(missingPatchPQCol);
            CaseExpression ce1 = new CaseExpression("alias");
            Criteria crit8 = new Criteria(col14, Integer.valueOf(201), QueryConstants.EQUAL);
            ce1.addWhen(crit8, col15);
            Column installedPatchPQCol = ce1.count();
            installedPatchPQCol.setType(4);
            installedPatchPQCol.setColumnAlias("INSTALLED_PATCHES");
            patchSubq.addSelectColumn(installedPatchPQCol);

            Criteria criteria;
            Column isSupersededCol = new Column("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED");
            Column statusCol = new Column("PMPatchType", "STATUS");
            // With the superseded extension, a patch counts if its RELEASEDTIME is at or after the
            // PatchDBHandler value, or if it is not superseded and its type STATUS is 0.
            // Comparator 0 is the code that the switch in getDCViewFilterCriteria maps "equal" to.
            // Without the extension, only non-superseded patches with type STATUS 0 or 6 count.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("PatchDetails", "PatchDetails"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                Column releaseTimeCol = new Column("PatchDetails", "RELEASEDTIME");
                Criteria supercededCriteria = new Criteria(releaseTimeCol, Long.valueOf(PatchDBHandler.getSupersededMonthsInMills()), QueryConstants.GREATER_EQUAL);
                Criteria supercededCriteria2 = new Criteria(isSupersededCol, Integer.valueOf(0), QueryConstants.EQUAL).and(statusCol, Integer.valueOf(0), 0);
                criteria = supercededCriteria.or(supercededCriteria2);
            } else {
                criteria = new Criteria(isSupersededCol, Integer.valueOf(0), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(statusCol, new Integer[]{0, 6}, QueryConstants.IN));
            }
            patchSubq.setCriteria(criteria);

            // Grouping by RESOURCE_ID gives one q1 row per computer, so the left join below adds
            // at most one row to each computer.
            Column col22 = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
            GroupByColumn grpByCol0 = new GroupByColumn(col22, false);
            List<GroupByColumn> grpByCols0 = new ArrayList<>();
            grpByCols0.add(grpByCol0);
            GroupByClause groupByClause0 = new GroupByClause(grpByCols0);
            patchSubq.setGroupByClause(groupByClause0);

            // Patch criteria narrow which patches are counted, not which computers are listed.
            // Because q1 is left-joined, a computer with no matching patch stays in the report
            // with counts of zero.
            if (patchCriteria != null && patchCriteria.getJSONArray("criteria").length() > 0) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(patchCriteria));
                getDCViewFilterCriteria(patchSubq, dcViewFilter.getDcViewFilterCriteriaList(), null, null, compliancePercentage, unScannedCompliantStatus);
            }

            logger.log(Level.INFO, "Patch Filter sub-query: " + RelationalAPI.getInstance().getSelectSQL(patchSubq));

            DerivedTable PatchSubqDT = new DerivedTable("q1", patchSubq);
            // LEFT_JOIN keeps computers that have no q1 row, and their q1 columns are NULL.
            subquery.addJoin(new Join(Table.getTable("Resource", "Resource"), PatchSubqDT, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

            Column misColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "MISSING_PATCHES")});
            misColumn.setType(4);
            // COALESCE turns the NULL counts of computers missing from q1 into 0. The cases in
            // selectCaseColmsInBaseQuery then see 0 instead of NULL.
            Column misColumnCOALESCE = Column.createFunction("COALESCE", new Object[]{misColumn, 0});
            misColumnCOALESCE.setDataType("INTEGER");
            misColumnCOALESCE.setColumnAlias("MISSING_PATCHES");
            subquery.addSelectColumn(misColumnCOALESCE);

            Column insColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "INSTALLED_PATCHES")});
            Column insColumnCOALESCE = Column.createFunction("COALESCE", new Object[]{insColumn, 0});
            insColumnCOALESCE.setDataType("INTEGER");
            insColumnCOALESCE.setColumnAlias("INSTALLED_PATCHES");
            subquery.addSelectColumn(insColumnCOALESCE);

            // The same COALESCE expressions are passed on, so the status and percent columns are
            // computed from exactly the counts selected above.
            selectCaseColmsInBaseQuery(misColumnCOALESCE, insColumnCOALESCE, sortColName, subquery, metaquery, compliancePercentage, unScannedCompliantStatus);

            // System criteria get the real count expressions, so compliance-status and
            // missing-patch filters compare each computer's computed counts.
            if (systemCriteria != null && systemCriteria.getJSONArray("criteria").length() > 0) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(systemCriteria));
                getDCViewFilterCriteria(subquery, dcViewFilter.getDcViewFilterCriteriaList(), misColumnCOALESCE, insColumnCOALESCE, compliancePercentage, unScannedCompliantStatus);
            }
            // BranchOfficeDetails is in the base query only because getBaseQuery joins it under
            // this same non-empty branchId test. The two conditions must stay the same.
            String branchId = request.getParameter("branchId");
            if (branchId != null && !branchId.equals("")) {
                Criteria branchOfficeCrit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
                Criteria baseCriteria = subquery.getCriteria();
                if (baseCriteria != null) {
                    subquery.setCriteria(baseCriteria.and(branchOfficeCrit));
                } else {
                    subquery.setCriteria(branchOfficeCrit);
                }
            }
            String compliant_status = request.getParameter("compliantStatus");
            // Any non-empty compliantStatus adds the compliant or non-compliant filter. Only "1"
            // selects compliant.
            if (compliant_status != null && !compliant_status.equals("")) {
                addGraphCriteria(subquery, compliant_status, misColumnCOALESCE, insColumnCOALESCE);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in addAndJoinDynamicSubQuery:", e);
        }
    }

    /**
     * Static counterpart of addAndJoinDynamicSubQuery. It reads per-computer totals from
     * PMResourcePatchCount instead of counting patches, then adds the same case columns, system
     * criteria, branch criteria and graph criteria.
     */
    public void addAndJoinStaticSubQuery(SelectQuery subquery, SelectQuery metaquery, String sortColName, JSONObject systemCriteria, int compliancePercentage, int unScannedCompliantStatus, HttpServletRequest request) {
        try {
            // A left join, so computers without a PMResourcePatchCount row stay listed, and the
            // COALESCE below gives them counts of 0.
            subquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PMResourcePatchCount"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // Missing = MS + TP + DRIVER + BIOS, for example 3 + 1 + 0 + 2 = 6. In SQL a NULL in
            // any part makes the sum NULL, which COALESCE then turns into 0.
            Column misColumn = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES"));
            misColumn = Column.createOperation(Operation.operationType.ADD, misColumn, Column.getColumn("PMResourcePatchCount", "MISSING_DRIVER_PATCHES"));
            misColumn = Column.createOperation(Operation.operationType.ADD, misColumn, Column.getColumn("PMResourcePatchCount", "MISSING_BIOS_PATCHES"));
            Column misColumnCOALESCE = Column.createFunction("COALESCE", new Object[]{misColumn, 0});
            misColumnCOALESCE.setDataType("INTEGER");
            misColumnCOALESCE.setColumnAlias("MISSING_PATCHES");


            // Installed = MS + DRIVER + TP + BIOS, defaulted to 0 the same way as the missing
            // total.
            Column infColumn = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "INSTALLED_DRIVER_PATCHES"));
            Column col1 = infColumn;
            infColumn = Column.createOperation(Operation.operationType.ADD, infColumn, Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES"));
            Column col2 = infColumn;
            infColumn = Column.createOperation(Operation.operationType.ADD, infColumn, Column.getColumn("PMResourcePatchCount", "INSTALLED_BIOS_PATCHES"));
            Column insColumnCOALESCE = Column.createFunction("COALESCE", new Object[]{infColumn, 0});
            insColumnCOALESCE.setDataType("INTEGER");
            insColumnCOALESCE.setColumnAlias("INSTALLED_PATCHES");

            // The aliases MISSING_PATCHES and INSTALLED_PATCHES are what the quoted columns
            // setCriteria adds to the meta query read by name.
            subquery.addSelectColumn(misColumnCOALESCE);
            subquery.addSelectColumn(insColumnCOALESCE);

            Column quotesMCol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "MISSING_PATCHES")});
            quotesMCol.setType(4);
            quotesMCol.setColumnAlias("MISSING_PATCHES");
            Column quotesICol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "INSTALLED_PATCHES")});
            quotesICol.setType(4);
            quotesICol.setColumnAlias("INSTALLED_PATCHES");

            // The case columns have to be built from the same expressions that were just selected,
            // as in the dynamic path.
            selectCaseColmsInBaseQuery(misColumnCOALESCE, insColumnCOALESCE, sortColName, subquery, metaquery, compliancePercentage, unScannedCompliantStatus);

            if (systemCriteria != null && systemCriteria.getJSONArray("criteria").length() > 0) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(systemCriteria));
                getDCViewFilterCriteria(subquery, dcViewFilter.getDcViewFilterCriteriaList(), misColumnCOALESCE, insColumnCOALESCE, compliancePercentage, unScannedCompliantStatus);
            }

            String branchId = request.getParameter("branchId");
            if (branchId != null && !branchId.equals("")) {
                Criteria branchOfficeCrit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
                Criteria baseCriteria = subquery.getCriteria();
                if (baseCriteria != null) {
                    subquery.setCriteria(baseCriteria.and(branchOfficeCrit));
                } else {
                    subquery.setCriteria(branchOfficeCrit);
                }
            }

            String compliant_status = request.getParameter("compliantStatus");
            if (compliant_status != null && !compliant_status.equals("")) {
                addGraphCriteria(subquery, compliant_status, misColumnCOALESCE, insColumnCOALESCE);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in addAndJoinStaticSubQuery:", e);
        }
    }

    /**
     * Restricts the base query to compliant systems when compliant_status is "1" and to
     * non-compliant systems otherwise, using the same rules as the COMPLIANT_STATUS case. The two
     * Column parameters are the COALESCE count expressions from the callers, not quoted alias
     * columns.
     */
    public void addGraphCriteria(SelectQuery subQuery, String compliant_status, Column quotesMCol, Column quotesICol) {
        try {
            Criteria baseCriteria = subQuery.getCriteria();
            // Unlike setCriteria, this method always reads the threshold and the unscanned setting
            // from the stored system compliance data, even on the summary page.
            int compliancePercentage = Integer.parseInt(new ComplianceService().getComplianceData("system").get("compliancePercentage").toString());
            int unScannedCompliantStatus = Boolean.parseBoolean(new ComplianceService().getComplianceData("system").get("unScannedCompliantStatus").toString()) ? 1 : 0;
            Column scanCol = new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN");
            // A system counts as unscanned when LAST_SUCCESSFUL_SCAN is NULL or -1.
            // PatchClientScanStatus is left-joined in getBaseQuery, so a computer with no scan row
            // is unscanned.
            Criteria unscannedMachinesCri = new Criteria(scanCol, (Object) null, QueryConstants.EQUAL).or(new Criteria(scanCol, Integer.valueOf(-1), QueryConstants.EQUAL));
            // Not applicable means scanned, with both counts zero.
            Criteria notApplicableCrit = new Criteria(scanCol, (Object) null, QueryConstants.NOT_EQUAL).and(new Criteria(scanCol, Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
            notApplicableCrit = notApplicableCrit.and((new Criteria(quotesMCol, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(quotesICol, Integer.valueOf(0), QueryConstants.EQUAL)));
            // Percent = installed * 100 / (missing + installed). For example, 7 installed and 3
            // missing give 700 / 10 = 70.
            Column cptemp = Column.createOperation(Operation.operationType.MULTIPLY, quotesICol, 100);
            cptemp.setType(4);
            Column appColumn = Column.createOperation(Operation.operationType.ADD, quotesMCol, quotesICol);
            appColumn.setType(4);
            Column cper = Column.createOperation(Operation.operationType.DIVIDE, cptemp, appColumn);
            cper.setType(4);
            Criteria criteria;
            if (compliant_status.equals("1")) {
                // Comparator 1 is the code the switch in getDCViewFilterCriteria maps "not equal"
                // to. Compliant rows are therefore: no missing with some installed, or both
                // non-zero with a percent at or above the threshold, or not applicable. Unscanned
                // rows are added when they count as compliant.
                criteria = (new Criteria(quotesMCol, Integer.valueOf(0), QueryConstants.EQUAL)).and(quotesICol, Integer.valueOf(0), 1);
                Criteria crit1 = (new Criteria(quotesMCol, Integer.valueOf(0), QueryConstants.NOT_EQUAL)).and(new Criteria(quotesICol, Integer.valueOf(0), QueryConstants.NOT_EQUAL));
                criteria = criteria.or(crit1.and(new Criteria(cper, Integer.valueOf(compliancePercentage), QueryConstants.GREATER_EQUAL)));
                criteria = notApplicableCrit.or(criteria);
                if (unScannedCompliantStatus == 1) {
                    criteria = unscannedMachinesCri.or(criteria);
                }
            } else {
                // Non-compliant rows have at least one missing patch and a percent below the
                // threshold. With threshold 80, 3 missing and 7 installed give 70, which matches.
                // Unscanned systems are added when the setting does not count them as compliant.
                criteria = new Criteria(quotesMCol, Integer.valueOf(0), QueryConstants.GREATER_THAN);
                criteria = criteria.and(new Criteria(cper, Integer.valueOf(compliancePercentage), QueryConstants.LESS_THAN));
                if (unScannedCompliantStatus != 1) {
                    criteria = unscannedMachinesCri.or(criteria);
                }
            }
            // The graph filter is ANDed onto the existing criteria, so the platform, customer and
            // branch restrictions still apply.
            if (baseCriteria != null) {
                subQuery.setCriteria(baseCriteria.and(criteria));
            } else {
                subQuery.setCriteria(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in addGraphCriteria:", e);
        }
    }


    /**
     * Adds APPLICABLE_PATCHES, COMPLIANT_STATUS and COMPLIANT_PERCENT to the base query as
     * expressions over the given count columns. The meta query gets quoted columns that read those
     * three aliases by name, so the alias strings must match on both sides.
     */
    public void selectCaseColmsInBaseQuery(Column misColumn, Column insColumn, String sortColName, SelectQuery subquery, SelectQuery metaquery, int compliancePercentage, int unScannedCompliantStatus) {
        try {
            Column appColumn = Column.createOperation(Operation.operationType.ADD, misColumn, insColumn);
            appColumn.setColumnAlias("APPLICABLE_PATCHES");
            Column quotesACol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "APPLICABLE_PATCHES")});
            quotesACol.setType(4);
            quotesACol.setColumnAlias("APPLICABLE_PATCHES");

            // WHEN branches are tested in order. Unscanned systems are decided first, by the
            // setting (1 or 0), before any count is examined.
            CaseExpression cscexp = new CaseExpression("COMPLIANT_STATUS");
            Column scanCol = new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN");
            Criteria unscannedMachinesCri = new Criteria(scanCol, (Object) null, QueryConstants.EQUAL).or(new Criteria(scanCol, Integer.valueOf(-1), QueryConstants.EQUAL));
            if (unScannedCompliantStatus == 1) {
                cscexp.addWhen(unscannedMachinesCri, Integer.valueOf(1));
            } else {
                cscexp.addWhen(unscannedMachinesCri, Integer.valueOf(0));
            }

            // Both-zero and zero-missing give 1, and zero-installed with some missing gives 0. The
            // percent test below is reached only when both counts are non-zero, so its divisor is
            // never the both-zero sum.
            Criteria cscase1 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.EQUAL));
            cscexp.addWhen(cscase1, Integer.valueOf(1));
            Criteria cscase2 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.NOT_EQUAL));
            cscexp.addWhen(cscase2, Integer.valueOf(1));
            Criteria cscase3 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.NOT_EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.EQUAL));
            cscexp.addWhen(cscase3, Integer.valueOf(0));
            // Example with threshold 80: 2 missing and 8 installed give 800 / 10 = 80, which is at
            // least 80, so the status is 1.
            Column cptemp = Column.createOperation(Operation.operationType.MULTIPLY, insColumn, 100);
            Column cper = Column.createOperation(Operation.operationType.DIVIDE, cptemp, appColumn);
            cper.setType(4);
            Criteria cscase4 = new Criteria(cper, Integer.valueOf(compliancePercentage), QueryConstants.GREATER_EQUAL);
            cscexp.addWhen(cscase4, Integer.valueOf(1));
            // ELSE 0 covers both-non-zero rows whose percent is below the threshold.
            cscexp.elseVal(0);
            cscexp.setType(4);

            Column quotesCSCol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "COMPLIANT_STATUS")});
            quotesCSCol.setType(4);
            quotesCSCol.setColumnAlias("COMPLIANT_STATUS");

            // The percent follows the same order: unscanned gives 100 or 0 by the setting, zero
            // missing gives 100, and zero installed with some missing gives 0. Any other row gives
            // the computed installed * 100 / applicable value.
            CaseExpression cpcexp = new CaseExpression("COMPLIANT_PERCENT");
            if (unScannedCompliantStatus == 1) {
                cpcexp.addWhen(unscannedMachinesCri, Integer.valueOf(100));
            } else {
                cpcexp.addWhen(unscannedMachinesCri, Integer.valueOf(0));
            }
            Criteria cpcase1 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.EQUAL));
            cpcexp.addWhen(cpcase1, Integer.valueOf(100));
            Criteria cpcase2 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.NOT_EQUAL));
            cpcexp.addWhen(cpcase2, Integer.valueOf(100));
            Criteria cpcase3 = (new Criteria(misColumn, Integer.valueOf(0), QueryConstants.NOT_EQUAL)).and(new Criteria(insColumn, Integer.valueOf(0), QueryConstants.EQUAL));
            cpcexp.addWhen(cpcase3, Integer.valueOf(0));
            cpcexp.elseVal(cper);
            cpcexp.setType(4);

            Column quotesCPCol = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, "COMPLIANT_PERCENT")});
            quotesCPCol.setType(4);
            quotesCPCol.setColumnAlias("COMPLIANT_PERCENT");

            // The raw expressions go into the base query, and the meta query only wraps the
            // resulting aliases. The meta query therefore never recomputes the counts.
            subquery.addSelectColumn(appColumn);
            subquery.addSelectColumn(cscexp);
            subquery.addSelectColumn(cpcexp);

            metaquery.addSelectColumn(quotesACol);
            metaquery.addSelectColumn(quotesCSCol);
            metaquery.addSelectColumn(quotesCPCol);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in selectCaseColmnInBaseQuery:", e);
        }
    }

    /**
     * Builds the per-computer inner query. It starts from CustomerInfo, requires Resource,
     * ManagedComputer and Computer rows, and left-joins OSFamily and PatchClientScanStatus. The
     * tables setCriteria and the case expressions refer to all come from here.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        SelectQuery bquery = new SelectQueryImpl(Table.getTable("CustomerInfo", "CustomerInfo"));
        HttpServletRequest request = viewCtx.getRequest();
        String branchId = request.getParameter("branchId");
        try {
            Column col0 = new Column("CustomerInfo", "CUSTOMER_ID");
            Column col1 = new Column("Resource", "CUSTOMER_ID");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Resource is tied to its CustomerInfo row, and to the current customer when a
            // customer ID is set.
            Criteria crit1 = new Criteria(col0, col1, QueryConstants.EQUAL);
            if (customerID != null) {
                crit1 = crit1.and(new Criteria(col1, customerID, QueryConstants.EQUAL));
            }
            bquery.addJoin(new Join(Table.getTable("CustomerInfo", "CustomerInfo"), Table.getTable("Resource", "Resource"), crit1, Join.INNER_JOIN));
            bquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ManagedComputer", "ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            bquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("Computer", "Computer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // OSFamily and PatchClientScanStatus are left-joined so that computers without a
            // flavor or scan record are kept. Their NULL LAST_SUCCESSFUL_SCAN is treated as
            // unscanned.
            bquery.addJoin(new Join(Table.getTable("Computer", "Computer"), Table.getTable("OSFamily", "OSFamily"), new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
            bquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PatchClientScanStatus", "PatchClientScanStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // The branch tables are joined only for a non-empty branchId. The branch criteria in
            // both count paths depend on this same condition.
            if (branchId != null && !branchId.equals("")) {
                bquery.addJoin(new Join(Table.getTable("Resource", "Resource"), new Table("BranchMemberResourceRel", "BranchMemberResourceRel"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                bquery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            }
            // The dotted aliases such as "Resource.RESOURCE_ID" become the derived table's column
            // names. getMetaQuery joins and selects on these exact strings.
            bquery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            bquery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
            bquery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            bquery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
            bquery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
            bquery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
            bquery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
            bquery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
            bquery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
            bquery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
            bquery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
            logger.log(Level.INFO, "SystemComplianceReport base query: " + RelationalAPI.getInstance().getSelectSQL(bquery));
        } catch (Exception e) {
            // On failure, the query is returned with whatever joins and columns had been added
            // before the exception.
            logger.log(Level.WARNING, "Exception occurred in SystemComplianceReport View Base Query formation:", e);
        }
        return bquery;
    }

    /**
     * Wraps the base query's derived table and joins display tables on its dotted alias columns.
     * It selects the display columns from those tables and passes through the base query's own
     * columns.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery mquery = new SelectQueryImpl(baseQueryDtab);
        try {
            // This inner join drops any computer without a BranchMemberResourceRel row, whether or
            // not a branch filter is set.
            mquery.addJoin(new Join(baseQueryDtab, new Table("BranchMemberResourceRel", "BranchMemberResourceRel"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP", "ResourceMACIP"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, new Table("PatchMgmtOSInfo", "PatchMgmtOSInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // BranchOfficeDetails hangs off BranchMemberResourceRel rather than the derived table.
            // It is left-joined, so an unknown branch ID only leaves the name empty.
            mquery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            // OS platform names are matched through the derived column "Computer.OS_PLATFORM" that
            // getBaseQuery selects.
            mquery.addJoin(new Join(baseQueryDtab, new Table("OSPlatformType", "OSPlatformType"), new String[]{"Computer.OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, new Table("ResourceDeploymentStatus", "ResourceDeploymentStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, new Table("AgentContact", "AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, new Table("ResourceLiveStatus", "ResourceLiveStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // LiveStatusSettings is per customer, so it is joined on the derived
            // "Resource.CUSTOMER_ID" rather than a resource ID.
            mquery.addJoin(new Join(baseQueryDtab, new Table("LiveStatusSettings", "LiveStatusSettings"), new String[]{"Resource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
            mquery.addJoin(new Join(baseQueryDtab, new Table("ManagedComputerExtn", "ManagedComputerExtn"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            mquery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
            mquery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
            mquery.addSelectColumn(new Column("ManagedComputerExtn", "LOCATION", "ManagedComputerExtn.LOCATION"));
            mquery.addSelectColumn(new Column("ManagedComputerExtn", "SEARCH_TAG", "ManagedComputerExtn.SEARCH_TAG"));
            mquery.addSelectColumn(new Column("ManagedComputerExtn", "DESCRIPTION", "ManagedComputerExtn.DESCRIPTION"));
            mquery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER_EMAIL_ID", "ManagedComputerExtn.OWNER_EMAIL_ID"));
            mquery.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
            mquery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS_ALL", "ResourceMACIP.IP_ADDRESS_ALL"));
            mquery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
            mquery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            mquery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            mquery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            mquery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
            mquery.addSelectColumn(new Column("baseQuery", "PatchClientScanStatus.LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
            mquery.addSelectColumn(new Column("baseQuery", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
            mquery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
            mquery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
            mquery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
            mquery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
            mquery.addSelectColumn(new Column("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
            mquery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
            mquery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            mquery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
            mquery.addSelectColumn(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
            mquery.addSelectColumn(new Column("baseQuery", "CustomerInfo.CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
            mquery.addSelectColumn(new Column("baseQuery", "CustomerInfo.CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
            logger.log(Level.INFO, "SystemComplianceReport meta query: " + RelationalAPI.getInstance().getSelectSQL(mquery));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in SystemComplianceReport View Meta Query formation:", e);
        }
        return mquery;
    }

    /**
     * Flat, single-level version of the meta query, built directly on the base tables with the
     * same display columns in the same order, but without the three customer columns at the end.
     * It is only passed to rearrangeJoins.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery rquery = new SelectQueryImpl(Table.getTable("CustomerInfo", "CustomerInfo"));
        try {
            Column col0 = Column.getColumn("CustomerInfo", "CUSTOMER_ID");
            Column col1 = Column.getColumn("Resource", "CUSTOMER_ID");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Uses the same customer scoping as getBaseQuery, so both queries cover the same
            // computers.
            Criteria crit1 = new Criteria(col0, col1, QueryConstants.EQUAL);
            if (customerID != null) {
                crit1 = crit1.and(new Criteria(col1, customerID, QueryConstants.EQUAL));
            }
            rquery.addJoin(new Join(Table.getTable("CustomerInfo", "CustomerInfo"), Table.getTable("Resource", "Resource"), crit1, Join.INNER_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ManagedComputer", "ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("Computer", "Computer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ResourceMACIP", "ResourceMACIP"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PatchMgmtOSInfo", "PatchMgmtOSInfo"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // Inner join on BranchMemberResourceRel, matching the inner join in getMetaQuery.
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("BranchMemberResourceRel", "BranchMemberResourceRel"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            rquery.addJoin(new Join(Table.getTable("BranchMemberResourceRel", "BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails", "BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Computer", "Computer"), Table.getTable("OSPlatformType", "OSPlatformType"), new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PatchClientScanStatus", "PatchClientScanStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ResourceDeploymentStatus", "ResourceDeploymentStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("AgentContact", "AgentContact"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ResourceLiveStatus", "ResourceLiveStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("CustomerInfo", "CustomerInfo"), Table.getTable("LiveStatusSettings", "LiveStatusSettings"), new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
            rquery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ManagedComputerExtn", "ManagedComputerExtn"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            rquery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            rquery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "ManagedComputerExtn.OWNER"));
            rquery.addSelectColumn(new Column("ManagedComputerExtn", "LOCATION", "ManagedComputerExtn.LOCATION"));
            rquery.addSelectColumn(new Column("ManagedComputerExtn", "SEARCH_TAG", "ManagedComputerExtn.SEARCH_TAG"));
            rquery.addSelectColumn(new Column("ManagedComputerExtn", "DESCRIPTION", "ManagedComputerExtn.DESCRIPTION"));
            rquery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER_EMAIL_ID", "ManagedComputerExtn.OWNER_EMAIL_ID"));
            rquery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
            rquery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS_ALL", "ResourceMACIP.IP_ADDRESS_ALL"));
            rquery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
            rquery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            rquery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            rquery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            rquery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
            rquery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
            rquery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
            rquery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
            rquery.addSelectColumn(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
            rquery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
            rquery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
            rquery.addSelectColumn(new Column("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
            rquery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
            rquery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            rquery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
            logger.log(Level.INFO, "SystemComplianceReport reference query: " + RelationalAPI.getInstance().getSelectSQL(rquery));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in SystemComplianceReport View Reference Query formation:", e);
        }
        return rquery;
    }

    /**
     * Turns a list of saved filter entries into one Criteria and ANDs it onto the query's existing
     * criteria. Each entry's column is looked up in CRColumns to find its table, column, type and
     * category, and a join is added when needed. The criterion then comes from a built-in rule, a
     * registered handler or the generic DCViewFilterUtil builder.
     */
    public SelectQuery getDCViewFilterCriteria(SelectQuery selectQuery, List<DCViewFilterCriteria> dcViewFilterCriteriaList, Column misCol, Column insCol, int compliancePercentage, int unScannedCompliantStatus) {
        logger.fine("Inside getDCViewFilterCriteria to construct Criteria for the JSON:" + dcViewFilterCriteriaList);
        // The table names are read once, before any joins are added, and checkAndAddJoin uses this
        // list to decide which joins are still needed.
        ArrayList tableList = (ArrayList) selectQuery.getTableList();
        ArrayList tableNameList = DCViewFilterUtil.getInstance().fetchTableNamesFromList(tableList);
        Criteria viewFilterCriteria = null, criteria = null;
        // The base criteria are captured before the loop, and the final result is base AND the
        // combined filters.
        Criteria baseCriteria = selectQuery.getCriteria();
        String summaryPage = CustomerInfoThreadLocal.getSummaryPage();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            for (int i = 0; i < dcViewFilterCriteriaList.size(); i++) {
                DCViewFilterCriteria dcViewFilterCriteria = dcViewFilterCriteriaList.get(i);
                String searchValue1 = null, searchValue2 = null;
                Long columnID = dcViewFilterCriteria.getColumnID();
                String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
                String comparator = dcViewFilterCriteria.getComparator();
                String customComparator = dcViewFilterCriteria.getCustomComparator();
                List value = dcViewFilterCriteria.getSearchValue();
                // For "between", the first two values are used as the two bounds. Otherwise all
                // values are joined with "$@$", so ["a","b"] becomes "a$@$b". An empty or null
                // list leaves both values null.
                if (value != null && !value.isEmpty()) {
                    searchValue1 = (String) value.get(0);

                    if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                        searchValue2 = (String) value.get(1);
                    } else {
                        searchValue1 = (String) value.stream().collect(Collectors.joining("$@$"));
                    }

                }
                // Entries with no column ID, or whose ID has no CRColumns row, add nothing.
                if (columnID != null) {
                    SelectQuery columnDetailsSelect = new SelectQueryImpl(Table.getTable("CRColumns"));
                    columnDetailsSelect.addSelectColumn(new Column(null, "*"));
                    Criteria columnDetailsCrit = new Criteria(new Column("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL);
                    columnDetailsSelect.setCriteria(columnDetailsCrit);
                    DataObject columnDetailsDO = SyMUtil.getPersistence().get(columnDetailsSelect);
                    if (columnDetailsDO != null && !columnDetailsDO.isEmpty()) {

                        Row columnRow = columnDetailsDO.getFirstRow("CRColumns");
                        String tableName = (String) columnRow.get("TABLE_NAME_ALIAS");
                        String columnName = (String) columnRow.get("COLUMN_NAME_ALIAS");
                        String dataType = (String) columnRow.get("DATA_TYPE");
                        Long subModuleId = (Long) columnRow.get("SUB_MODULE_ID");
                        String displayName = (String) columnRow.get("DISPLAY_NAME");
                        String category = (String) columnRow.get("COLUMN_CATEGORY");
                        Criteria subModuleCriteria = new Criteria(Column.getColumn("CRJoinRelation", "SUB_MODULE_ID"), subModuleId, QueryConstants.EQUAL);
                        DataObject joinDO = DCViewFilterUtil.getInstance().getJoinDO(subModuleCriteria);
                        DataObject joinCriteriaDO = DCViewFilterUtil.getInstance().getjoinCriteriaDO(subModuleCriteria);
                        ArrayList joinList = new ArrayList<>();
                        // Product and CustomResource get no join here. CustomerPatchStatus is
                        // joined from Patch only when it is not already present and this is not
                        // the summary page, scoped to the current customer.
                        if (!tableName.equals("Product") && !tableName.equals("CustomerPatchStatus") && !tableName.equals("CustomResource")) {
                            DCViewFilterUtil.getInstance().checkAndAddJoin(selectQuery, tableNameList, joinList, tableName, joinDO, joinCriteriaDO);
                        } else if (tableName.equals("CustomerPatchStatus") && !selectQuery.getTableList().contains(Table.getTable("CustomerPatchStatus")) && (summaryPage == null || !summaryPage.equals("true"))) {
                            Criteria cpsJoinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                            cpsJoinCrit = cpsJoinCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                            selectQuery.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("CustomerPatchStatus", "CustomerPatchStatus"), cpsJoinCrit, Join.LEFT_JOIN));
                        }
                        // Reset for each entry, so an entry that yields no criterion cannot reuse
                        // the previous entry's criterion.
                        criteria = null;
                        // Same compliant/non-compliant rules as addGraphCriteria, applied to the
                        // count columns the caller passed. A search value of "1" selects
                        // compliant, and any other value selects non-compliant.
                        if (displayName.equals("dc.inv.common.COMPLIANCE_STATUS")) {
                            Column scanCol = new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN");
                            Criteria unScannedSysCrit = new Criteria(scanCol, (Object) null, QueryConstants.EQUAL).or(new Criteria(scanCol, Integer.valueOf(-1), QueryConstants.EQUAL));
                            Criteria notApplicableCrit = new Criteria(scanCol, (Object) null, QueryConstants.NOT_EQUAL).and(new Criteria(scanCol, Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
                            notApplicableCrit = notApplicableCrit.and((new Criteria(misCol, Integer.valueOf(0), QueryConstants.EQUAL)).and(new Criteria(insCol, Integer.valueOf(0), QueryConstants.EQUAL)));
                            Column cptemp = Column.createOperation(Operation.operationType.MULTIPLY, insCol, 100);
                            cptemp.setType(4);
                            Column appColumn = Column.createOperation(Operation.operationType.ADD, misCol, insCol);
                            appColumn.setType(4);
                            Column cper = Column.createOperation(Operation.operationType.DIVIDE, cptemp, appColumn);
                            cper.setType(4);
                            if (searchValue1.equals("1")) {
                                criteria = (new Criteria(misCol, Integer.valueOf(0), QueryConstants.EQUAL)).and(insCol, Integer.valueOf(0), 1);
                                Criteria crit1 = (new Criteria(misCol, Integer.valueOf(0), QueryConstants.NOT_EQUAL)).and(new Criteria(insCol, Integer.valueOf(0), QueryConstants.NOT_EQUAL));
                                criteria = criteria.or(crit1.and(new Criteria(cper, Integer.valueOf(compliancePercentage), QueryConstants.GREATER_EQUAL)));
                                criteria = notApplicableCrit.or(criteria);
                                if (unScannedCompliantStatus == 1) {
                                    criteria = unScannedSysCrit.or(criteria);
                                }
                            } else {
                                criteria = new Criteria(misCol, Integer.valueOf(0), QueryConstants.GREATER_THAN);
                                criteria = criteria.and(new Criteria(cper, Integer.valueOf(compliancePercentage), QueryConstants.LESS_THAN));
                                if (unScannedCompliantStatus != 1) {
                                    criteria = unScannedSysCrit.or(criteria);
                                }
                            }
                        } else if (displayName.equals("dc.common.MISSING_PATCHES")) {
                            Integer missingPatchComparator = null;
                            // Only these six comparators are mapped, and the search value is
                            // passed on as text. An entry with another comparator adds no
                            // criterion, and the later entries still apply.
                            switch (comparator) {
                                case "equal":
                                    missingPatchComparator = 0;
                                    break;
                                case "not equal":
                                    missingPatchComparator = 1;
                                    break;
                                case "greater than":
                                    missingPatchComparator = 5;
                                    break;
                                case "greater or equal":
                                    missingPatchComparator = 4;
                                    break;
                                case "less than":
                                    missingPatchComparator = 7;
                                    break;
                                case "less or equal":
                                    missingPatchComparator = 6;
                                    break;
                                default:
                                    break;
                            }
                            criteria = missingPatchComparator == null ? null : new Criteria(misCol, searchValue1, missingPatchComparator);
                        } else if (category.equals("desktopcentral.common.patch") && (displayName.equals("dc.common.OPERATING_SYSTEM") || displayName.equals("dc.common.APPLICATION"))) {
                            Criteria appCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Product", "NAME", comparator, customComparator, searchValue1, searchValue2);
                            if (appCriteria != null) {
                                appCriteria = appCriteria.and(new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL));
                            } else {
                                appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL);
                            }
                            SelectQuery subquery = new SelectQueryImpl(Table.getTable("Product"));
                            subquery.addJoin(new Join("Product", "PatchApplicableDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
                            Column padPatchID = Column.getColumn("PatchApplicableDetails", "PATCHID");
                            subquery.addSelectColumn(padPatchID);
                            subquery.setCriteria(appCriteria);
                            GroupByColumn gc = new GroupByColumn(padPatchID, false);
                            List<GroupByColumn> grpByCols0 = new ArrayList<>();
                            grpByCols0.add(gc);
                            GroupByClause groupByClause0 = new GroupByClause(grpByCols0);
                            subquery.setGroupByClause(groupByClause0);
                            // The grouped PATCHID list is used as an IN subquery on Patch.PATCHID.
                            // This only works on a query that has Patch in it, such as the patch
                            // subquery.
                            Column appPatchDetail = new DerivedColumn("PATCHID", subquery);
                            criteria = new Criteria(new Column("Patch", "PATCHID"), appPatchDetail, QueryConstants.IN);
                        } else {
                            // Other columns use a handler class registered for the column ID,
                            // instantiated by reflection, if one exists. Otherwise they use the
                            // generic builder with the CRColumns table and column aliases.
                            String handlerClass = DCViewFilterUtil.getInstance().getDCViewFilterHandler(columnID);
                            if (handlerClass != null) {
                                DCViewFilterHandler dcViewFilterHandler = (DCViewFilterHandler) Class.forName(handlerClass).newInstance();
                                criteria = dcViewFilterHandler.getDCViewFilterCriteria(dcViewFilterCriteria);
                            } else {
                                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                            }
                        }

                        // The first non-null criterion starts the chain, and its own logical
                        // operator is ignored. Each later one is joined with AND when its operator
                        // is "AND" (case-insensitive) and with OR for any other value.
                        if (viewFilterCriteria == null && criteria != null) {
                            viewFilterCriteria = criteria;
                        } else if (criteria != null) {
                            viewFilterCriteria = (logicalOperator.equalsIgnoreCase("AND")) ? viewFilterCriteria.and(criteria) : viewFilterCriteria.or(criteria);
                        }

                    }
                }

            }
            logger.fine("Constructed Criteria is:" + viewFilterCriteria);
        } catch (Exception e) {
            // An exception stops the loop, but the criteria built up to that point are still
            // applied below.
            logger.severe("Exception while Constructing Criteria:" + e.getLocalizedMessage());
        }
        // With no usable filter entries, the query's criteria are left unchanged.
        if (baseCriteria != null && viewFilterCriteria != null) {
            baseCriteria = baseCriteria.and(viewFilterCriteria);
            selectQuery.setCriteria(baseCriteria);
        } else if (viewFilterCriteria != null) {
            selectQuery.setCriteria(viewFilterCriteria);
        }
        return selectQuery;
    }

    /**
     * Reads the custom view ID from field 2 of the ACTableViewConfig row and returns a freshly
     * built getSelectQuery result. Nothing is stored in this method.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Adds the filter criteria, remapped for the detailed view, and the compliance threshold to
     * the table model. As in setCriteria, a saved filter id is used only without criteriaJSON.
     */
    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        // The model returned by the superclass is extended in place.
        JSONObject tableContextData = super.getModelAsJSON(viewContext);
        JSONObject tableModel = tableContextData.getJSONObject("TableModel");
        String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
        String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
        // With neither parameter present, the JSON stays empty and no criteria are added to the
        // model.
        JSONObject criteriaJSON = new JSONObject();
        if (criteriaJSONstr != null) {
            criteriaJSON = new JSONObject(criteriaJSONstr);
        }
        if (dcViewFilterID != null && criteriaJSONstr == null) {
            // A non-numeric dcViewFilterID makes parseLong throw, and the exception propagates out
            // of this method.
            criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.parseLong(dcViewFilterID)).dcViewFilterMapper();
        }
        if (criteriaJSON.length() > 0) {
            // The criteria's column IDs are remapped for the detailed view. The result is stored
            // as a string, and only when the remapped array is non-empty.
            JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf("15018"), criteriaJSON.getJSONArray("criteria"));
            if (newCriteriaArray.length() > 0) {
                JSONObject newCriteriaJSON = new JSONObject();
                newCriteriaJSON.put("criteria", newCriteriaArray);
                tableModel.put("criteriaJSON", newCriteriaJSON.toString());
            }
        }
        // The threshold always comes from the stored system compliance data, not from request
        // parameters.
        tableModel.put("threshold", new ComplianceService().getComplianceData("system").get("compliancePercentage"));
        // The same model object ends up under both "TableModel" and "tableModel", so later edits
        // through either key affect both.
        tableContextData.put("tableModel", tableModel);
        return tableContextData;
    }
}
