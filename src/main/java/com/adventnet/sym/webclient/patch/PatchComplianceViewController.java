/*
 * Builds the database query behind the patch compliance table. Its rows are the patches affecting
 * the scopes linked to the logged-in technician, each with missing, installed and failed counts, a
 * compliance percentage and a compliant flag measured against the patch compliance threshold from
 * ComplianceService. getSelectQuery wraps getBaseQuery as the derived table "baseQuery", joins
 * lookup tables onto it in getMetaQuery, and passes the flat getReferenceQuery to rearrangeJoins
 * along with it. setCriteria then reaches back into that derived table to add the count and
 * percentage columns and the request's filters, and re-exposes them on the outer query.
 * getModelAsJSON sends the active criteria and the threshold to the client with the table data.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.api.v1.service.ComplianceService;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outer query from getSelectQuery has no count or compliance columns of its own. setCriteria
 * adds them, so it expects a query of that shape, whose inner derived query it looks up and
 * extends.
 */
public class PatchComplianceViewController extends DCMetaQueryVRAction
{
    /**
     * Every method here logs its failures through this logger at WARNING and then carries on with
     * whatever it had built so far.
     */
    private static final Logger logger = Logger.getLogger(PatchComplianceViewController.class.getName());
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {
        // The view is refused outright when the isVMPProfessional flag is set, before any query is
        // built; customViewId is not used.
        if( PatchFeatureFlags.getInstance().isVMPProfessional()){
            throw new RuntimeException("You are not authorized to access the specified View.");
        }
        SelectQuery metaQuery = null;
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // The name "baseQuery" is load-bearing: the outer select columns here and in setCriteria
        // refer to the inner columns through it.
        DerivedTable subQueryTable = new DerivedTable("baseQuery",subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        SelectQuery referenceQuery = getReferenceQuery();
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery,viewCtx);
        // A null from rearrangeJoins keeps the meta query as built above; any other result
        // replaces it.
        if (interChangedQuery != null){
            metaQuery = interChangedQuery;
        }
        
        return metaQuery;
    }
    
    /**
     * Inner query pairing each scope linked to the logged-in technician in TechnicianScopeRel with
     * the patches that scope is affected by. The technician id sits in the inner join condition,
     * so only that technician's scopes survive. Each select column is aliased with its
     * "Table.COLUMN" name, and getMetaQuery joins on these exact alias strings, so renaming one
     * breaks the outer joins. If any step throws, the warning is logged and the query is returned
     * as far as it got, possibly without select columns.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx)
    {

        final SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
        try {
            final long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();                     
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria joinCriteria = new Criteria(new Column("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),new Column("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("TechnicianScopeRel", "TECH_ID"),loginId, QueryConstants.EQUAL));
            baseQuery.addJoin(new Join("TechnicianScopeRel", "ScopeAffPatchStatus",joinCriteria,Join.INNER_JOIN));
            boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(loginId);
            // Only for an MSP setup where the technician manages all computers: CustomerScopeRel
            // and CustomerInfo are inner-joined in, with the CustomerInfo join condition also
            // comparing CUSTOMER_ID with the current customer id.
            if(CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
                baseQuery.addJoin(new Join("TechnicianScopeRel", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                Criteria joinCriteria1 = new Criteria(new Column("CustomerScopeRel", "CUSTOMER_ID"), new Column("CustomerInfo", "CUSTOMER_ID"), QueryConstants.EQUAL).and(new Column("CustomerInfo", "CUSTOMER_ID"), customerID, 0);
                baseQuery.addJoin(new Join("CustomerScopeRel", "CustomerInfo", joinCriteria1, Join.INNER_JOIN));
            }
            baseQuery.addJoin(new Join("ScopeAffPatchStatus", "Patch",new String[]{"PATCH_ID"},new String[]{"PATCHID"},Join.INNER_JOIN));     
            // The customer id belongs to the LEFT JOIN condition rather than a WHERE filter. A
            // patch with no status row for this customer is therefore kept, with a null STATUS_ID,
            // instead of dropped.
            Criteria joinCriteria1 = new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
            joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            baseQuery.addJoin(new Join("Patch", "CustomerPatchStatus",joinCriteria1,Join.LEFT_JOIN));
            baseQuery.addSelectColumn(new Column("Patch", "PATCHID","Patch.PATCHID"));
            baseQuery.addSelectColumn(new Column("Patch", "SEVERITYID","Patch.SEVERITYID"));
            baseQuery.addSelectColumn(new Column("Patch", "BULLETINID","Patch.BULLETINID"));
            baseQuery.addSelectColumn(new Column("ScopeAffPatchStatus", "PATCH_ID","ScopeAffPatchStatus.PATCH_ID"));
            baseQuery.addSelectColumn(new Column("CustomerPatchStatus", "STATUS_ID","CustomerPatchStatus.STATUS_ID"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in patch compliance view:" + e);
        }
        return baseQuery;
    }

    /**
     * Outer query over the derived table that attaches severity, description, platform and update
     * names. On the derived side the join columns are the alias strings from getBaseQuery, e.g.
     * "Patch.PATCHID". The inner joins drop any patch lacking a PMSeverity, PatchDetails,
     * PMPatchType, Platform or UpdateDefinition row. The left joins to ConfigStatusDefn and
     * PatchStoreLocation keep patches without those rows. On an exception the partly built query
     * is returned.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab)
    {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        try {

            CustomerInfoUtil.getInstance().getCustomerId();
            metaQuery.addJoin(new Join(baseQueryDtab,new Table("PMSeverity"),new String[] {"Patch.SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));    
            metaQuery.addJoin(new Join(baseQueryDtab,new Table("PatchDetails"),new String[]{ "Patch.PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab,new Table("PMPatchType"),new String[]{"Patch.PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            metaQuery.addJoin(new Join("PMPatchType","Platform",new String[]{"PLATFORM_ID"},new String[]{"PLATFORM_ID"},Join.INNER_JOIN));
            metaQuery.addJoin(new Join("PMPatchType","UpdateDefinition",new String[]{"TYPE"},new String[]{"UPDATEID"},Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab,new Table("ConfigStatusDefn"),new String[]{ "CustomerPatchStatus.STATUS_ID"},new String[]{"STATUS_ID"},Join.LEFT_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab,new Table("PatchStoreLocation"),new String[]{ "Patch.PATCHID"},new String[]{"PATCHID"},Join.LEFT_JOIN));
            metaQuery.addSelectColumn(new Column("Platform","PLATFORM_NAME", "Platform.PLATFORM_NAME"));
            metaQuery.addSelectColumn(new Column("Platform","PLATFORM_ID", "Platform.PLATFORM_ID"));
            metaQuery.addSelectColumn(new Column("PMSeverity","I18N", "PMSeverity.I18N"));
            metaQuery.addSelectColumn(new Column("PatchDetails","DESCRIPTION", "PatchDetails.DESCRIPTION"));        
            metaQuery.addSelectColumn(new Column("UpdateDefinition","UPDATENAME", "UpdateDefinition.UPDATENAME"));
            // Derived-table columns are known by their aliases, so they are selected under those
            // dotted names, qualified only by "baseQuery".
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.BULLETINID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "ScopeAffPatchStatus.PATCH_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SEVERITYID"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in patch compliance view:" + e);
        }
        return metaQuery;
    }

    /**
     * Adds the per-patch missing, installed and failed counts, compliance percentage and compliant
     * status to the inner base query, then copies them onto the outer query. It also applies the
     * computer filter, the patch filter and the complianceStatus request parameter. Any exception,
     * such as a non-numeric dcViewFilterID failing Long.valueOf, is caught, logged, and leaves the
     * query as far as it was modified.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

            try {
                HttpServletRequest request = viewCtx.getRequest();
                String criteriaJSONString = request.getParameter("criteriaJSON");
                String dcViewFilterID = request.getParameter("dcViewFilterID");
                // An explicit criteriaJSON parameter wins here, and the saved filter is loaded
                // only when it is absent, as in getModelAsJSON.
                if ((dcViewFilterID != null) && (criteriaJSONString == null)) {
                    criteriaJSONString = String.valueOf(DCViewFilterUtil.getInstance().getCriteriaJSONForFilter((Long.valueOf(dcViewFilterID)).longValue()).dcViewFilterMapper());
                }
                // Filters and extra columns go on the inner derived query, where tables such as
                // Patch and ScopeAffPatchStatus are visible, not on the outer query.
                SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
                // The request criteria are split into a part about computers and a part about
                // patches. The computer part decides which of the two count sources below is used.
                JSONObject systemCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "dc.common.COMPUTER");
                JSONObject patchCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "desktopcentral.common.patch");
                // The threshold is cast to String and parsed to an int. A value that is not a
                // numeric String throws, which ends this method through the catch below.
                int compliancePercentage = Integer.parseInt((String) new ComplianceService().getComplianceData("patch").get("compliancePercentage"));

                // With computer filters present, counts are recomputed live from
                // AffectedPatchStatus over only the computers the filter keeps. Otherwise the
                // stored ScopeAffSystemCount figures are read.
                if (null != systemCriteria && systemCriteria.getJSONArray("criteria").length() > 0) {
                    SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                    selectQuery1.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    selectQuery1.addJoin(new Join("ManagedComputer", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    // The LEFT JOIN keeps affected rows that have no install record. Their
                    // InstallPatchStatus columns are null, so such rows can add to Missing but
                    // never to Failed.
                    selectQuery1.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, Join.LEFT_JOIN));
                    // Each CASE yields the patch id for rows in its state and null otherwise, and
                    // COUNT skips nulls, so each count tallies rows per patch in one state.
                    // Missing takes STATUS_ID 202 and Installed takes 201. Failed takes STATUS_ID
                    // 202 rows whose DEPLOY_STATUS_ID is 206, so every failed row is also counted
                    // as missing.
                    CaseExpression missing = new CaseExpression("Missing");
                    missing.setDataType("INTEGER");
                    Column column = new Column("AffectedPatchStatus", "STATUS_ID");
                    Column val = new Column("AffectedPatchStatus", "PATCH_ID");
                    Criteria condition = new Criteria(column, (Object) 202, QueryConstants.EQUAL);
                    missing.addWhen(condition, val);
                    missing.elseVal(null);
                    CaseExpression installed = new CaseExpression("Installed");
                    Column column1 = new Column("AffectedPatchStatus", "STATUS_ID");
                    Column val1 = new Column("AffectedPatchStatus", "PATCH_ID");
                    Criteria condition1 = new Criteria(column1, (Object) 201, QueryConstants.EQUAL);
                    installed.addWhen(condition1, val1);
                    installed.elseVal(null);

                    CaseExpression failed = new CaseExpression("Failed");
                    Column column2 = new Column("AffectedPatchStatus", "STATUS_ID");
                    Column column3 = new Column("InstallPatchStatus", "DEPLOY_STATUS_ID");
                    Column val2 = new Column("InstallPatchStatus", "PATCH_ID");
                    Criteria condition2 = new Criteria(column2, (Object) 202, QueryConstants.EQUAL);
                    condition2 = condition2.and(new Criteria(column3, (Object) 206, QueryConstants.EQUAL));
                    failed.addWhen(condition2, val2);
                    failed.elseVal(null);

                    // The aliases Missing1, Installed1 and Failed1 are how selectQuery2 addresses
                    // these counts from outside the derived table.
                    Column missingCount = missing.count();
                    missingCount.setColumnAlias("Missing1");
                    Column installedCount = installed.count();
                    installedCount.setColumnAlias("Installed1");
                    Column failedCount = failed.count();
                    failedCount.setColumnAlias("Failed1");
                    selectQuery1.addSelectColumn(missingCount);
                    selectQuery1.addSelectColumn(installedCount);
                    selectQuery1.addSelectColumn(failedCount);
                    Column selectColumn = new Column("AffectedPatchStatus", "PATCH_ID");
                    selectColumn.setColumnAlias("PATCHID");
                    selectQuery1.addSelectColumn(selectColumn);
                    // Grouping by the aliased patch id yields one row per patch, summed over all
                    // computers that pass the criteria.
                    List<Column> groupByColumn = new ArrayList<>();
                    groupByColumn.add(selectColumn);
                    selectQuery1.setGroupByClause(new GroupByClause(groupByColumn));

                    Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                    // Only computers with MANAGED_STATUS 61 are counted. For a user without the
                    // All_Managed_Computer role, UserResourceMapping is joined and LOGIN_ID must
                    // equal that user. Although the join is LEFT, this WHERE condition drops
                    // computers not mapped to the user.
                    Criteria seleQueryCriteria1 = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), (Object) 61, QueryConstants.EQUAL);
                    boolean allManagedComputers = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                    if (!allManagedComputers) {
                        selectQuery1.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                        seleQueryCriteria1 = seleQueryCriteria1.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                    }
                    selectQuery1.setCriteria(seleQueryCriteria1);

                    // The computer filter is given the counting query selectQuery1. It narrows
                    // which computers are counted, not directly which patches are listed.
                    DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(systemCriteria));
                    DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selectQuery1, dcViewFilter.getDcViewFilterCriteriaList());

                    DerivedTable derivedTable = new DerivedTable("subQuery1", selectQuery1);
                    SelectQuery selectQuery2 = new SelectQueryImpl(derivedTable);
                    // Unqualified references to the subquery aliases are wrapped in
                    // SURROUND_WITH_QUOTES. countColumn is the installed count and countColumn1
                    // the missing count, and these two feed the percentage and status expressions
                    // below.
                    Column countColumn1 = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column((String) null, "Missing1")});
                    countColumn1.setDataType("INTEGER");
                    Column countColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column((String) null, "Installed1")});
                    countColumn.setDataType("INTEGER");
                    Column countColumn2 = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column((String) null, "Failed1")});
                    countColumn2.setDataType("INTEGER");

                    Column missingColumn = new Column("subQuery1", "Missing1", "Missing2");
                    Column installedColumn = new Column("subQuery1", "Installed1", "Installed2");
                    Column failedColumn = new Column("subQuery1", "Failed1", "Failed2");
                    missingColumn.setDataType("INTEGER");
                    installedColumn.setDataType("INTEGER");
                    failedColumn.setDataType("INTEGER");

                    selectQuery2.addSelectColumn(missingColumn);
                    selectQuery2.addSelectColumn(installedColumn);
                    selectQuery2.addSelectColumn(failedColumn);

                    CaseExpression compliantPercentage = new CaseExpression("SUB_COMPLIANT_PERCENT");
                    compliantPercentage.setDataType("INTEGER");
                    Criteria countCondition = new Criteria(countColumn, (Object) 0, QueryConstants.EQUAL);
                    Criteria countCondition1 = new Criteria(countColumn, new Integer(0), QueryConstants.NOT_EQUAL);
                    countCondition1 = countCondition1.and(new Criteria(countColumn1, new Integer(0), QueryConstants.EQUAL));

                    Column zero = Column.createFunction("DUMMY_COL", new Object[]{0});
                    zero.setDataType("INTEGER");
                    Column hundred = Column.createFunction("DUMMY_COL", new Object[]{100});
                    hundred.setDataType("INTEGER");

                    // installed * 100 / (installed + missing)
                    Column value = Column.createOperation(Operation.operationType.ADD, countColumn, countColumn1);
                    // Multiplying by 100 before dividing keeps the integer result meaningful.
                    // Dividing first would give 0 whenever some computers still miss the patch.
                    Column value1 = Column.createOperation(Operation.operationType.MULTIPLY, countColumn, hundred);
                    value1.setDataType("INTEGER");
                    value = Column.createOperation(Operation.operationType.DIVIDE, value1, value);
                    value.setDataType("INTEGER");

                    // Branches are checked in order, and the first two catch every row whose
                    // divisor would be zero. Installed 0 gives 0, e.g. 0 installed and 4 missing.
                    // Missing 0 with some installed gives 100. Otherwise the integer result of
                    // installed*100/(installed+missing) is used: 3 installed and 1 missing give
                    // 300/4 = 75, while 2 and 1 give 200/3 = 66.
                    compliantPercentage.addWhen(countCondition, zero);
                    compliantPercentage.addWhen(countCondition1, hundred);
                    compliantPercentage.elseVal(value);

                    CaseExpression compliantStatus = new CaseExpression("SUB_COMPLIANT_STATUS");
                    Column complaint = Column.createFunction("DUMMY_COL", new Object[]{new Integer(1)});
                    complaint.setDataType("INTEGER");
                    Column nonCompliant = Column.createFunction("DUMMY_COL", new Object[]{new Integer(0)});
                    nonCompliant.setDataType("INTEGER");

                    // Same order as the percentage. Nothing installed gives 0, nothing missing
                    // gives 1, then 1 if the percentage reaches the threshold and 0 otherwise.
                    // With threshold 70, 3 installed and 1 missing give 75 and status 1, while 2
                    // and 1 give 66 and status 0. Nothing installed stays 0 even if the threshold
                    // is 0.
                    compliantStatus.addWhen(countCondition, nonCompliant);
                    compliantStatus.addWhen(countCondition1, complaint);
                    compliantStatus.addWhen(new Criteria(value, compliancePercentage, QueryConstants.GREATER_EQUAL), complaint);
                    compliantStatus.elseVal(nonCompliant);

                    selectQuery2.addSelectColumn(compliantPercentage);
                    selectQuery2.addSelectColumn(compliantStatus);
                    Column selectColumn2 = new Column("subQuery1", "PATCHID");
                    selectColumn2.setColumnAlias("PATCH_ID");
                    selectQuery2.addSelectColumn(selectColumn2);

                    DerivedTable derivedTable1 = new DerivedTable("subQuery2", selectQuery2);
                    // The inner join means that, under a computer filter, a patch affecting none
                    // of the kept computers disappears from the base query.
                    subQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable1, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));

                    Column subQuery2Missing = new Column("subQuery2", "Missing2", "Missing");
                    subQuery2Missing.setDataType("INTEGER");
                    Column subQuery2Installed = new Column("subQuery2", "Installed2", "Installed");
                    subQuery2Installed.setDataType("INTEGER");
                    Column subQuery2CompliantStatus = new Column("subQuery2", "SUB_COMPLIANT_STATUS", "COMPLIANT_STATUS");
                    subQuery2CompliantStatus.setDataType("INTEGER");
                    // The aliases Missing, Installed, Failed, COMPLIANT_PERCENT and
                    // COMPLIANT_STATUS are what the outer query reads through "baseQuery". The
                    // other branch produces the same names, so the outer columns match either way.
                    subQuery.addSelectColumn(subQuery2Missing);
                    subQuery.addSelectColumn(subQuery2Installed);
                    subQuery.addSelectColumn(new Column("subQuery2", "Failed2", "Failed"));
                    subQuery.addSelectColumn(new Column("subQuery2", "SUB_COMPLIANT_PERCENT", "COMPLIANT_PERCENT"));
                    subQuery.addSelectColumn(subQuery2CompliantStatus);
                    selectQuery.addSelectColumn(new Column("baseQuery", "COMPLIANT_PERCENT", "COMPLIANT_PERCENT"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "COMPLIANT_STATUS", "COMPLIANT_STATUS"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Missing", "Missing"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Installed", "Installed"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Failed", "Failed"));

                    // Patches with neither installed nor missing rows are hidden. complianceStatus
                    // is matched case-insensitively against the computed status; any other value
                    // adds no status filter.
                    Criteria subQueryCondition = new Criteria(subQuery2Installed, new Integer(0), QueryConstants.GREATER_THAN).or(new Criteria(subQuery2Missing, new Integer(0), QueryConstants.GREATER_THAN));
                    if (request.getParameter("complianceStatus") != null) {
                        if (request.getParameter("complianceStatus").equalsIgnoreCase("compliant")) {
                            subQueryCondition = subQueryCondition.and(new Criteria(subQuery2CompliantStatus, new Integer(1), QueryConstants.EQUAL));
                        }

                        if (request.getParameter("complianceStatus").equalsIgnoreCase("noncompliant")) {
                            subQueryCondition = subQueryCondition.and(new Criteria(subQuery2CompliantStatus, new Integer(0), QueryConstants.EQUAL));
                        }
                    }
                    subQuery.setCriteria(subQueryCondition);
                } else {
                    // Without computer filters, counts come from ScopeAffSystemCount, keyed by
                    // PATCH_ID and SUMMARY_SCOPE_ID. The same percentage and status rules are
                    // built from its INSTALLED_SYSTEM and MISSING_SYSTEM columns.
                    SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("ScopeAffSystemCount"));
                    Column missing = Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM");
                    Column installed = Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM");
                    Column failed = Column.getColumn("ScopeAffSystemCount", "FAILED_SYSTEM");

                    CaseExpression compliantPercentage = new CaseExpression("SUB_COMPLIANT_PERCENT");
                    compliantPercentage.setDataType("INTEGER");
                    Column column = new Column("ScopeAffSystemCount", "INSTALLED_SYSTEM");
                    Column column1 = new Column("ScopeAffSystemCount", "MISSING_SYSTEM");
                    Criteria condition = new Criteria(column, new Integer(0), QueryConstants.EQUAL);
                    Criteria condition1 = new Criteria(column, new Integer(0), QueryConstants.NOT_EQUAL);
                    condition1 = condition1.and(new Criteria(column1, new Integer(0), QueryConstants.EQUAL));

                    Column zero = Column.createFunction("DUMMY_COL", new Object[]{0});
                    zero.setDataType("INTEGER");
                    Column hundred = Column.createFunction("DUMMY_COL", new Object[]{100});
                    hundred.setDataType("INTEGER");

                    Column value = Column.createOperation(Operation.operationType.ADD, Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"));
                    Column value1 = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), hundred);
                    value1.setDataType("INTEGER");
                    value = Column.createOperation(Operation.operationType.DIVIDE, value1, value);
                    value.setDataType("INTEGER");

                    compliantPercentage.addWhen(condition, zero);
                    compliantPercentage.addWhen(condition1, hundred);
                    compliantPercentage.elseVal(value);

                    CaseExpression compliantStatus = new CaseExpression("SUB_COMPLIANT_STATUS");
                    Column complaint = Column.createFunction("DUMMY_COL", new Object[]{new Integer(1)});
                    complaint.setDataType("INTEGER");
                    Column nonCompliant = Column.createFunction("DUMMY_COL", new Object[]{new Integer(0)});
                    nonCompliant.setDataType("INTEGER");

                    compliantStatus.addWhen(condition, nonCompliant);
                    compliantStatus.addWhen(condition1, complaint);
                    compliantStatus.addWhen(new Criteria(value, compliancePercentage, QueryConstants.GREATER_EQUAL), complaint);
                    compliantStatus.elseVal(nonCompliant);

                    subQuery1.setCriteria((new Criteria(missing, new Integer(0), QueryConstants.GREATER_THAN)).or(new Criteria(installed, new Integer(0), QueryConstants.GREATER_THAN)));
                    subQuery1.addSelectColumn(missing);
                    subQuery1.addSelectColumn(installed);
                    subQuery1.addSelectColumn(failed);
                    subQuery1.addSelectColumn(compliantPercentage);
                    subQuery1.addSelectColumn(compliantStatus);
                    subQuery1.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "PATCH_ID"));
                    subQuery1.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "SUMMARY_SCOPE_ID"));
                    // The derived table reuses the name ScopeAffSystemCount, so the
                    // ScopeAffSystemCount column references below resolve to its columns. These
                    // include the computed SUB_COMPLIANT_PERCENT and SUB_COMPLIANT_STATUS.
                    DerivedTable derivedTable = new DerivedTable("ScopeAffSystemCount", subQuery1);
                    // Matching both PATCH_ID and SUMMARY_SCOPE_ID pairs each base row with the
                    // counts of its own scope. A patch listed under two scopes carries each
                    // scope's own figures.
                    subQuery.addJoin(new Join(Table.getTable("ScopeAffPatchStatus"), derivedTable, new String[]{"PATCH_ID", "SUMMARY_SCOPE_ID"}, new String[]{"PATCH_ID", "SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                    subQuery.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM", "Missing"));
                    subQuery.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM", "Installed"));
                    subQuery.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "FAILED_SYSTEM", "Failed"));
                    subQuery.addSelectColumn(new Column("ScopeAffSystemCount", "SUB_COMPLIANT_PERCENT", "COMPLIANT_PERCENT"));
                    subQuery.addSelectColumn(new Column("ScopeAffSystemCount", "SUB_COMPLIANT_STATUS", "COMPLIANT_STATUS"));

                    // In this branch complianceStatus compares the percentage column with the
                    // threshold. "compliant" keeps percentages at or above it and "noncompliant"
                    // keeps those below. With threshold 70, a row at 75 is compliant and one at 66
                    // is noncompliant.
                    Criteria subQueryCriteria = new Criteria(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"), new Integer(0), QueryConstants.GREATER_THAN).or(new Criteria(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), new Integer(0), QueryConstants.GREATER_THAN));
                    if (request.getParameter("complianceStatus") != null) {
                        if (request.getParameter("complianceStatus").equalsIgnoreCase("compliant")) {
                            subQueryCriteria = subQueryCriteria.and(new Criteria(new Column("ScopeAffSystemCount", "SUB_COMPLIANT_PERCENT", "SUB_COMPLIANT_STATUS"), compliancePercentage, QueryConstants.GREATER_EQUAL));
                        }

                        if (request.getParameter("complianceStatus").equalsIgnoreCase("noncompliant")) {
                            subQueryCriteria = subQueryCriteria.and(new Criteria(new Column("ScopeAffSystemCount", "SUB_COMPLIANT_PERCENT", "SUB_COMPLIANT_STATUS"), compliancePercentage, QueryConstants.LESS_THAN));
                        }
                    }
                    subQuery.setCriteria(subQueryCriteria);
                    selectQuery.addSelectColumn(new Column("baseQuery", "COMPLIANT_PERCENT", "COMPLIANT_PERCENT"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "COMPLIANT_STATUS", "COMPLIANT_STATUS"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Missing"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Installed"));
                    selectQuery.addSelectColumn(new Column("baseQuery", "Failed"));
                }
                // In either branch, patch filters go on the inner query and narrow which patches
                // are listed.
                if (patchCriteria != null) {
                    DCViewFilter dcViewFilter1 = DCViewFilter.dcViewFilterMapper(String.valueOf(patchCriteria));
                    DCViewFilterUtil.getInstance().getDCViewFilterCriteria(subQuery, dcViewFilter1.getDcViewFilterCriteriaList());
                }
                // Sorting and search are set on the outer query only after all compliance columns
                // have been added to it.
                setColumnSort(selectQuery, viewCtx);
                setSearchCriteria(selectQuery, viewCtx);
                // getSelectSQL renders the finished outer query as SQL text for the INFO log.
                logger.log(Level.INFO, "PatchCompolianceView Query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception occured in PatchCompliance View :" + e);
            }
    }
    
    /**
     * Flat form of the base and meta joins. The same tables are joined directly from
     * TechnicianScopeRel without a derived table, and the select columns carry the same
     * "Table.COLUMN" aliases. getSelectQuery passes it with the meta query to rearrangeJoins. It
     * lacks the MSP customer joins that getBaseQuery may add. On an exception the partly built
     * query is returned.
     */
    protected SelectQuery getReferenceQuery()
    {
        final SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
        try {
            final long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final Long custId = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria joinCriteria = new Criteria(new Column("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),new Column("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("TechnicianScopeRel", "TECH_ID"),loginId, QueryConstants.EQUAL));
            
            Criteria joinCriteria1 = new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
            joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),custId,QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("TechnicianScopeRel", "ScopeAffPatchStatus",joinCriteria,Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("ScopeAffPatchStatus", "Patch",new String[]{"PATCH_ID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Patch", "PMSeverity",new String[]{"SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Patch", "PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Patch", "PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("PMPatchType", "Platform",new String[]{"PLATFORM_ID"},new String[]{"PLATFORM_ID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("PMPatchType", "UpdateDefinition",new String[]{"TYPE"},new String[]{"UPDATEID"},Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Patch", "CustomerPatchStatus",joinCriteria1,Join.LEFT_JOIN));
            referenceQuery.addJoin(new Join("CustomerPatchStatus", "ConfigStatusDefn",new String[]{"STATUS_ID"},new String[]{"STATUS_ID"},Join.LEFT_JOIN));
            referenceQuery.addJoin(new Join("Patch", "PatchStoreLocation",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.LEFT_JOIN));
            referenceQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            referenceQuery.addSelectColumn(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            referenceQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            referenceQuery.addSelectColumn(new Column("ScopeAffPatchStatus", "PATCH_ID","ScopeAffPatchStatus.PATCH_ID"));
            referenceQuery.addSelectColumn(new Column("PMSeverity", "I18N", "PMSeverity.I18N"));
            referenceQuery.addSelectColumn(new Column("PatchDetails","DESCRIPTION", "PatchDetails.DESCRIPTION"));
            referenceQuery.addSelectColumn(new Column("UpdateDefinition","UPDATENAME", "UpdateDefinition.UPDATENAME"));
            referenceQuery.addSelectColumn(new Column("Platform","PLATFORM_ID", "Platform.PLATFORM_ID"));
            referenceQuery.addSelectColumn(new Column("Platform","PLATFORM_NAME", "Platform.PLATFORM_NAME"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured in patch compliance view:" + e);
        }
        return referenceQuery;
    }
    
    /**
     * Takes the value at column index 2 of the ACTableViewConfig row in the view configuration as
     * the custom view id. getSelectQuery then builds new query objects on every call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        final DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Extends the parent's table data with the criteria the client should display and the
     * compliance threshold. Unlike setCriteria, a criteriaJSON parameter that is not valid JSON
     * throws out of this method.
     */
    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext)
            throws Exception {
        JSONObject tableContextData = super.getModelAsJSON(viewContext);
        JSONObject tableModel = tableContextData.getJSONObject("TableModel");
        final String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
        String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
        JSONObject criteriaJSON = new JSONObject();
        if (criteriaJSONstr != null) {
            criteriaJSON = new JSONObject(criteriaJSONstr);
        }

        if ((dcViewFilterID != null) && (criteriaJSONstr == null)) {
            // The saved filter is used only without a criteriaJSON parameter, as in setCriteria.
            // A non-numeric id throws out of this method.
            criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.parseLong(dcViewFilterID)).dcViewFilterMapper();
        }
        // An empty criteria object skips the rewrite, while a non-empty one must hold a "criteria"
        // array or getJSONArray throws. The array goes to changeColumndIDForDetailedView with the
        // fixed id 91018, and the result is sent as a string only when non-empty.
        if (criteriaJSON.length() > 0) {
            JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf("91018"), criteriaJSON.getJSONArray("criteria"));
            if (newCriteriaArray.length() > 0) {
                JSONObject newCriteriaJSON = new JSONObject();
                newCriteriaJSON.put("criteria", newCriteriaArray);
                tableModel.put("criteriaJSON", newCriteriaJSON.toString());
            }
        }
        // This is the same compliancePercentage value setCriteria measures status against, sent as
        // returned and not parsed.
        tableModel.put("threshold", new ComplianceService().getComplianceData("patch").get("compliancePercentage"));
        // tableModel is the object read from "TableModel", so its changes are already present
        // there. This put also exposes it under the lowercase key "tableModel".
        tableContextData.put("tableModel", tableModel);
        return tableContextData;
    }
}
