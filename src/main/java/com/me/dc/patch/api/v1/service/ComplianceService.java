/*
 * Computes compliance figures for patches and for managed computers, and stores the compliance
 * thresholds they are judged against. The threshold settings live in one ComplianceSettings row
 * per login and customer; getComplianceSettingsData reads that row, getComplianceData turns it
 * into a map with defaults, and addOrUpdateComplianceData inserts or updates it.
 * getTotalCompliancePercentage scores each patch in the technician's scopes against the saved
 * patch threshold. getTotalCompliancePercentageForSystems scores each computer against either
 * request-supplied or saved system settings. Both aggregate methods build a SelectQuery, run it on
 * a RelationalAPI connection, count rows in Java, and close the data set and connection in
 * finally.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.webclient.patch.SystemComplianceReportFilterViewController;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state apart from the shared logger, so instances can be created freely, as
 * getTotalCompliancePercentageForSystems does for its settings lookups.
 */
public class ComplianceService {

    private static final Logger out = Logger.getLogger(ComplianceService.class.getName());

    /**
     * Saves the threshold for complianceFor ("patch" or "system") for the current login and
     * customer. The map it returns carries compliancePercentage as a String and, when a status is
     * known, unScannedCompliantStatus as a Boolean.
     */
    public HashMap addOrUpdateComplianceData(String compliancePercentage, String complianceFor, String unScannedCompliantStatus) throws Exception {
        String columnName = null;
        HashMap hashMap = new HashMap();
        // Reads the existing settings row first; whether it is empty decides between the insert
        // path and the update path below.
        DataObject dataObject = this.getComplianceSettingsData(complianceFor);
        // complianceFor picks the percentage column; any value other than "patch" or "system"
        // leaves columnName null.
        if (complianceFor.equalsIgnoreCase("patch")) {
            columnName = "PATCH_COMPLIANCE_PERCENTAGE";
        } else if (complianceFor.equalsIgnoreCase("system")) {
            columnName = "SYSTEM_COMPLIANCE_PERCENTAGE";
            // For systems the flag is stored as "1" or "0". Only the exact text "true", in any
            // case, becomes "1", so "yes" is stored as "0". For patches the status keeps whatever
            // value was passed in.
            unScannedCompliantStatus = unScannedCompliantStatus.equalsIgnoreCase("true") ? "1" : "0";
        }
        // No row exists yet, so a new one is keyed by the current customer and login, matching the
        // criteria used by getComplianceSettingsData.
        if (dataObject == null || dataObject.isEmpty()) {
            Row dataRow = new Row("ComplianceSettings");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            dataRow.set("CUSTOMER_ID", customerID);
            dataRow.set("LOGIN_ID", loginID);
            // On insert the percentage is parsed to a Long, so the text must be a whole number
            // such as "90"; "90.5" throws NumberFormatException.
            dataRow.set(columnName, Long.valueOf(Long.parseLong(compliancePercentage)));
            if (unScannedCompliantStatus != null) { // We are checking this key, because the patch Compliance Percentage Doesn't know about unscanned clients when we are posting it
                dataRow.set("UNSCANNED_COMPLIANT_STATUS", unScannedCompliantStatus);
            }
            dataObject.addRow(dataRow);
            DataAccess.add(dataObject);
        } else {
            // The update path changes only the fields that were supplied, so a null percentage or
            // a null status keeps its stored value.
            Row dataRow = dataObject.getFirstRow("ComplianceSettings");
            
            if(compliancePercentage != null) {
            dataRow.set(columnName, compliancePercentage);
            }
            if(unScannedCompliantStatus != null) {
            dataRow.set("UNSCANNED_COMPLIANT_STATUS", unScannedCompliantStatus);
            }
            dataObject.updateRow(dataRow);
            DataAccess.update(dataObject);
        }
        // If there is no condition to check unscannedcompliantstatus is not null, while adding unscannedcompliantstatus will be added as 0(false)
        hashMap.put("compliancePercentage", String.valueOf(compliancePercentage));
        // The stored "1"/"0" form is turned back into a Boolean for the caller; any value other
        // than "1" is reported as false.
        if(unScannedCompliantStatus != null) {
            unScannedCompliantStatus = unScannedCompliantStatus.equals("1") ? "true" : "false";
            hashMap.put("unScannedCompliantStatus", Boolean.parseBoolean(unScannedCompliantStatus));
        }
        return hashMap;
    }

    /**
     * Returns the threshold for complianceFor, falling back to 85 for "patch" and 100 for any
     * other value when no settings row exists or the login or customer is unknown.
     */
    public HashMap getComplianceData(String complianceFor) throws Exception {
        String columnName = null;
        HashMap hashMap = new HashMap();
        // The percentage is kept as text because the caller parses it;
        // getTotalCompliancePercentage runs Integer.parseInt on it.
        String compliancePercentage = complianceFor.equalsIgnoreCase("patch") ? "85" : "100";
        String unScannedCompliantStatus = "0";
        DataObject dataObject = this.getComplianceSettingsData(complianceFor);
        if (complianceFor.equalsIgnoreCase("patch")) {
            columnName = "PATCH_COMPLIANCE_PERCENTAGE";
        } else if (complianceFor.equalsIgnoreCase("system")) {
            columnName = "SYSTEM_COMPLIANCE_PERCENTAGE";
        }
        // When a row exists, its value replaces the default. String.valueOf gives the text "null"
        // if the column itself is empty.
        if (dataObject != null && !dataObject.isEmpty()) {
            compliancePercentage = String.valueOf(dataObject.getFirstRow("ComplianceSettings").get(columnName));
            if (complianceFor.equalsIgnoreCase("system")) {
                unScannedCompliantStatus = String.valueOf(dataObject.getFirstRow("ComplianceSettings").get("UNSCANNED_COMPLIANT_STATUS"));
            }
        }
        hashMap.put("compliancePercentage", compliancePercentage);
        // Only "system" results carry the unscanned flag. The default "0" maps to false, so
        // unscanned computers count as non-compliant unless a saved setting says otherwise.
        if (complianceFor.equalsIgnoreCase("system")) {
            unScannedCompliantStatus = unScannedCompliantStatus.equals("1") ? "true" : "false";
            hashMap.put("unScannedCompliantStatus", Boolean.parseBoolean(unScannedCompliantStatus));
        }
        return hashMap;
    }

    /**
     * Loads the ComplianceSettings row of the current login and customer. It returns null, after
     * logging, when either id is unavailable, and it returns a possibly empty DataObject
     * otherwise.
     */
    public DataObject getComplianceSettingsData(String complianceFor) throws Exception {
        String columnName = null;
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (customerID == null || loginID == null) {
            out.log(Level.INFO, "Unable to get configured compliance percentage because loginID or customerID is 'null'");
            return null;
        }
        // The query is filtered by both LOGIN_ID and CUSTOMER_ID, so each technician keeps a
        // separate threshold per customer.
        SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("ComplianceSettings"));
        Criteria criteria = new Criteria(new Column("ComplianceSettings", "LOGIN_ID"), (Object) loginID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("ComplianceSettings", "CUSTOMER_ID"), (Object) customerID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        if (complianceFor.equalsIgnoreCase("patch")) {
            columnName = "PATCH_COMPLIANCE_PERCENTAGE";
        } else if (complianceFor.equalsIgnoreCase("system")) {
            columnName = "SYSTEM_COMPLIANCE_PERCENTAGE";
        }
        selectQuery.addSelectColumn(new Column("ComplianceSettings", "LOGIN_ID"));
        selectQuery.addSelectColumn(new Column("ComplianceSettings", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("ComplianceSettings", columnName));
        // UNSCANNED_COMPLIANT_STATUS is fetched for both kinds so that the same DataObject can be
        // updated by addOrUpdateComplianceData.
        selectQuery.addSelectColumn(new Column("ComplianceSettings", "UNSCANNED_COMPLIANT_STATUS"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return dataObject;
    }

    /**
     * Counts patches whose installed share meets the saved patch threshold. It returns
     * non_compliant_patches, compliant_patches and average_compliant, the last being the
     * whole-number percentage of compliant patches. Any exception is logged and swallowed, and
     * then the map is returned empty or partly filled.
     */
    public HashMap<String, Long> getTotalCompliancePercentage(String criteriaJSON) throws Exception {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        HashMap<String, Long> hashMap = new HashMap<String, Long>();
        try {
            // criteriaJSON is split into a computer part and a patch part. Either can be null, and
            // each null part switches off its filter branch below.
            JSONObject systemCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSON, "dc.common.COMPUTER");
            JSONObject patchCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSON, "desktopcentral.common.patch");
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ScopeAffPatchStatus"));
            // Inner joining TechnicianScopeRel on the login id limits the rows to summary scopes
            // assigned to the current technician.
            Criteria techCriteria = new Criteria(new Column("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), (Object) new Column("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
            techCriteria = techCriteria.and(new Criteria(new Column("TechnicianScopeRel", "TECH_ID"), (Object) loginID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", techCriteria, Join.INNER_JOIN));
            boolean isAllMgdTech = DMUserHandler.isUserManagingAllComputers(loginID);
            // For MSP setups where the technician manages all computers, the scopes are further
            // limited to those related to the current customer through CustomerScopeRel and
            // CustomerInfo.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
                selectQuery.addJoin(new Join("TechnicianScopeRel", "CustomerScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
                Criteria joinCriteria1 = new Criteria(new Column("CustomerScopeRel", "CUSTOMER_ID"), (Object) new Column("CustomerInfo", "CUSTOMER_ID"), QueryConstants.EQUAL).and(new Column("CustomerInfo", "CUSTOMER_ID"), (Object) customerID, 0);
                selectQuery.addJoin(new Join("CustomerScopeRel", "CustomerInfo", joinCriteria1, Join.INNER_JOIN));
            }
            Column countColumn1;
            Column countColumn;
            // With a computer filter the precomputed scope counts cannot be used, so the counts
            // are rebuilt per patch from AffectedPatchStatus over the computers that pass the
            // filter.
            if (systemCriteria != null) {
                SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                selectQuery1.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                selectQuery1.addJoin(new Join("ManagedComputer", "AffectedPatchStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                selectQuery1.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[] { "RESOURCE_ID", "PATCH_ID" }, new String[] { "RESOURCE_ID", "PATCH_ID" }, Join.LEFT_JOIN));
                // Only computers whose MANAGED_STATUS equals 61 are counted.
                Criteria seleQueryCriteria1 = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), (Object) new Integer(61), QueryConstants.EQUAL);
                boolean allManagedComputers = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                // Technicians without the All_Managed_Computer role see only computers mapped to
                // their login in UserResourceMapping.
                if (!allManagedComputers) {
                    selectQuery1.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
                    seleQueryCriteria1 = seleQueryCriteria1.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), (Object) loginID, QueryConstants.EQUAL));
                }
                selectQuery1.setCriteria(seleQueryCriteria1);
                // Each case expression yields the PATCH_ID when the status matches and null
                // otherwise, so count() over it counts only the matching rows. Status 202 is
                // counted as Missing and 201 as Installed.
                CaseExpression missing = new CaseExpression("Missing");
                missing.setDataType("INTEGER");
                Column column = new Column("AffectedPatchStatus", "STATUS_ID");
                Column val = new Column("AffectedPatchStatus", "PATCH_ID");
                Criteria condition = new Criteria(column, (Object) new Integer(202), QueryConstants.EQUAL);
                missing.addWhen(condition, (Object)val);
                missing.elseVal(null);
                CaseExpression installed = new CaseExpression("Installed");
                Column column1 = new Column("AffectedPatchStatus", "STATUS_ID");
                Column val2 = new Column("AffectedPatchStatus", "PATCH_ID");
                Criteria condition2 = new Criteria(column1, (Object) new Integer(201), QueryConstants.EQUAL);
                installed.addWhen(condition2, (Object)val2);
                installed.elseVal(null);
                CaseExpression failed = new CaseExpression("Failed");
                Column column2 = new Column("AffectedPatchStatus", "STATUS_ID");
                Column column3 = new Column("InstallPatchStatus", "DEPLOY_STATUS_ID");
                Column val3 = new Column("InstallPatchStatus", "PATCH_ID");
                Criteria condition3 = new Criteria(column2, (Object) new Integer(201), QueryConstants.EQUAL).and(new Criteria(column3, (Object) new Integer(206), QueryConstants.EQUAL));
                failed.addWhen(condition3, (Object)val3);
                failed.elseVal(null);
                // The aliases Missing and Installed are what the outer query refers to through the
                // derived table.
                Column missingCount = missing.count();
                missingCount.setColumnAlias("Missing");
                Column installedCount = installed.count();
                installedCount.setColumnAlias("Installed");
                selectQuery1.addSelectColumn(missingCount);
                selectQuery1.addSelectColumn(installedCount);
                selectQuery1.addSelectColumn(new Column("AffectedPatchStatus", "PATCH_ID", "PATCH_ID"));
                List<Column> groupByColumn = new ArrayList<Column>();
                // Grouping by PATCH_ID gives one Missing/Installed pair per patch, which is then
                // inner joined to ScopeAffPatchStatus on PATCH_ID.
                groupByColumn.add(new Column("AffectedPatchStatus", "PATCH_ID", "PATCH_ID"));
                selectQuery1.setGroupByClause(new GroupByClause(groupByColumn));
                // The grouped query is wrapped as the derived table subQuery; patches with no row
                // in it drop out of the outer result because the join is inner.
                DerivedTable derivedTable = new DerivedTable("subQuery", selectQuery1);
                selectQuery.addJoin(new Join(Table.getTable("ScopeAffPatchStatus"), (Table) derivedTable, new String[] { "PATCH_ID" }, new String[] { "PATCH_ID" }, Join.INNER_JOIN));
                // The computer filter criteria are added to selectQuery1, the inner query, so they
                // narrow which computers are counted per patch.
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(systemCriteria));
                DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selectQuery1, dcViewFilter.getDcViewFilterCriteriaList());
                // The outer query reads the derived table's aliases without a table name, each
                // wrapped in the SURROUND_WITH_QUOTES function.
                countColumn1 = Function.createFunction("SURROUND_WITH_QUOTES", new Object[] { (Object)new Column(null, "Missing") });
                countColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[] { (Object)new Column(null, "Installed") });
            } else {
                // Without a computer filter, the per-scope counts already kept in
                // ScopeAffSystemCount are used directly, joined on both PATCH_ID and
                // SUMMARY_SCOPE_ID.
                Column missing = new Column("ScopeAffSystemCount", "MISSING_SYSTEM");
                missing.setDataType("INTEGER");
                missing.setColumnAlias("Missing");
                Column installed = new Column("ScopeAffSystemCount", "INSTALLED_SYSTEM");
                installed.setDataType("INTEGER");
                installed.setColumnAlias("Installed");
                Column failed = new Column("ScopeAffSystemCount", "FAILED_SYSTEM");
                failed.setDataType("INTEGER");
                failed.setColumnAlias("Failed");
                countColumn1 = missing;
                countColumn = installed;
                selectQuery.addJoin(new Join("ScopeAffPatchStatus", "ScopeAffSystemCount", new String[] { "PATCH_ID", "SUMMARY_SCOPE_ID" }, new String[] { "PATCH_ID", "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
            }
            // The installed column is added before the missing one; the result loop relies on this
            // order and reads installed at index 1 and missing at index 2.
            countColumn.setDataType("INTEGER");
            countColumn1.setDataType("INTEGER");
            selectQuery.addSelectColumn(countColumn);
            selectQuery.addSelectColumn(countColumn1);
            // Rows where both counts are zero are excluded, so patches that affect no counted
            // computer do not enter the averages.
            Criteria selectQueryCriteria = new Criteria(countColumn, (Object) new Integer(0), QueryConstants.GREATER_THAN);
            selectQueryCriteria = selectQueryCriteria.or(new Criteria(countColumn1, (Object) new Integer(0), QueryConstants.GREATER_THAN));
            selectQuery.setCriteria(selectQueryCriteria);
            // A patch filter needs the Patch, PMPatchType and UpdateDefinition tables, plus
            // CustomerPatchStatus left joined for the current customer, so that its criteria can
            // refer to their columns.
            if (patchCriteria != null) {
                selectQuery.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[] { "TYPE" }, new String[] { "UPDATEID" }, Join.INNER_JOIN));
                Criteria joinCriteria1 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), (Object) customerID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("Patch", "CustomerPatchStatus", joinCriteria1, Join.LEFT_JOIN));
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(patchCriteria));
                DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selectQuery, dcViewFilter.getDcViewFilterCriteriaList());
            }
            // The generated SQL is logged before the query runs, which helps when tracing filter
            // results.
            out.log(Level.INFO, "Overall patch compliance Query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, conn);
            long compliantPatch = 0L;
            long nonCompliantPatch = 0L;
            long averageCompliance = 0L;
            int data = 0;
            // The saved patch threshold, 85 when nothing is saved, is read once before the loop
            // and compared to every patch.
            int savedcomplaiance = Integer.parseInt((String) this.getComplianceData("patch").get("compliancePercentage"));
            while (ds.next()) {
                // Null counts are treated as zero.
                int installed = (ds.getValue(1) == null) ? 0 : ((Integer) ds.getValue(1)).intValue();
                int missing = (ds.getValue(2) == null) ? 0 : ((Integer) ds.getValue(2)).intValue();
                // A patch with nothing missing is at 100, and a patch with nothing installed is at
                // 0, which also covers the case where both counts are zero.
                if (missing == 0 && installed != 0) {
                    data = 100;
                } else if ((missing != 0 && installed == 0) || (missing == 0 && installed == 0)) {
                    data = 0;
                } else {
                    // Integer division truncates the result; for example, 2 installed and 1
                    // missing gives 200 / 3 = 66.
                    data = installed * 100 / (installed + missing);
                }
                // A patch is compliant when its percentage reaches the threshold; with a threshold
                // of 85, a patch at 66 is non-compliant.
                if (data >= savedcomplaiance) {
                    ++compliantPatch;
                } else {
                    ++nonCompliantPatch;
                }
            }
            // With no rows the average stays 0; this also avoids dividing by zero.
            if (compliantPatch == 0L && nonCompliantPatch == 0L) {
                averageCompliance = 0L;
            } else {
                // The long division happens before the multiplication by 1.0, so the result is
                // already truncated; for example, 2 compliant out of 3 gives 200 / 3 = 66.
                averageCompliance = (long)(compliantPatch * 100L / (compliantPatch + nonCompliantPatch) * 1.0);
            }
            hashMap.put("non_compliant_patches", nonCompliantPatch);
            hashMap.put("compliant_patches", compliantPatch);
            hashMap.put("average_compliant", averageCompliance);
            out.log(Level.INFO, "Compliance percentage hashmap: " + hashMap.toString());
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers cannot tell a failure from an empty
            // result except by the missing keys.
            out.log(Level.WARNING, "Exception occurred while fetching total compliance percentage:", e);
        } finally {
            // The data set is closed before the connection. Both are checked for null because the
            // exception may come before they are assigned.
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return hashMap;
    }

    /**
     * Scores each managed computer and returns compliant_machines, non_compliant_machines,
     * average_compliant and count. parameterMap may carry criteriaJSON, dcViewFilterID,
     * compliancePercentage, unScannedCompliantStatus, branchId and compliantStatus. Query errors
     * are logged and swallowed, but a failure while reading the settings before the try block is
     * thrown to the caller.
     */
    public HashMap<String, Long> getTotalCompliancePercentageForSystems(HashMap parameterMap) throws Exception {
        RelationalAPI relationalAPI = null;
        Connection conn   = null;
        DataSet ds        = null;
        HashMap<String, Long> hashMap = new HashMap<String, Long>();
        // An explicit criteria JSON takes precedence over a saved view filter.
        String criteriaJSONString = (String)parameterMap.get("criteriaJSON");
        String dcViewFilterID = (String)parameterMap.get("dcViewFilterID");
        if(criteriaJSONString == null && dcViewFilterID != null){
            DCViewFilterUtil util = DCViewFilterUtil.getInstance();            
            JSONObject dcViewFilterCriteria = util.getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper();
            // A saved filter without a "criteria" entry leaves criteriaJSONString null, which
            // switches off all filter branches below.
            criteriaJSONString = dcViewFilterCriteria.isNull("criteria") ? null : dcViewFilterCriteria.toString();
        }
        int compliancePercentage = 0;// Minimum Compliance Percentage   
        int unScannedCompliantStatus;
        // When the thread-local summary-page flag is "true", the threshold and unscanned flag come
        // from the request; they must then be present, or toString throws.
        String SummaryPage = CustomerInfoThreadLocal.getSummaryPage();
        if(SummaryPage!=null && SummaryPage.equals("true")){
        compliancePercentage  = Integer.parseInt(parameterMap.get("compliancePercentage").toString());
        unScannedCompliantStatus = Boolean.parseBoolean(parameterMap.get("unScannedCompliantStatus").toString()) ? 1 : 0;
        }
        else{
             // Otherwise the saved system settings are used, which default to 100 and false. Each
             // getComplianceData call does its own settings lookup.
             compliancePercentage  = Integer.parseInt(new ComplianceService().getComplianceData("system").get("compliancePercentage").toString());
             unScannedCompliantStatus = Boolean.parseBoolean(new ComplianceService().getComplianceData("system").get("unScannedCompliantStatus").toString()) ? 1 : 0;
        }
        // The outer query starts from CustomerInfo and yields one row per computer Resource,
        // joined to its scan status and its patch counts.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo", "CustomerInfo"));
        try {
            // The criteria are split three ways: computer, patch, and computer custom field
            // criteria. Each non-null part with a non-empty "criteria" array is applied later
            // through SystemComplianceReportFilterViewController.
            JSONObject systemCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "dc.common.COMPUTER");
            JSONObject patchCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "desktopcentral.common.patch");
                    JSONObject customFieldCriteria = PatchFilterUtil.getInstance().getPatchOrSystemCriteria(criteriaJSONString, "dc.customColumn.ComputerCustomFields");
//Joining CustomerInfo Table & Resource
                    Column cpcol0 = new Column("CustomerInfo", "CUSTOMER_ID");
                    Column cpcol1 = new Column("Resource", "CUSTOMER_ID");
                    // When a customer id is known, resources are restricted to that customer both
                    // in the join and again in the WHERE criteria below.
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    Criteria cpcrit1 = new Criteria(cpcol0, cpcol1, QueryConstants.EQUAL);
                    // A non-empty branchId adds the branch office tables to the joins, and a
                    // branch criterion is applied after all other criteria.
                    String branchId = (String) parameterMap.get("branchId");
                    if(customerID != null){
                    cpcrit1 = cpcrit1.and(new Criteria(cpcol1, (Object) customerID, QueryConstants.EQUAL));
                    }
                    selectQuery.addJoin(new Join(Table.getTable("CustomerInfo", "CustomerInfo"), Table.getTable("Resource", "Resource"), cpcrit1, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("ManagedComputer", "ManagedComputer"), new String[] {"RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("Computer", "Computer"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
                    // OSFamily is inner joined after the left join to Computer, so the OSFLAVOR_ID
                    // check below has a row to test.
                    selectQuery.addJoin(new Join(Table.getTable("Computer", "Computer"), Table.getTable("OSFamily", "OSFamily"), new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.INNER_JOIN));
                    // PatchClientScanStatus is left joined so that computers never scanned still
                    // appear, with a null LAST_SUCCESSFUL_SCAN.
                    selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PatchClientScanStatus", "PatchClientScanStatus"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable("Resource","Resource"),Table.getTable("ManagedComputerCustomFields","ManagedComputerCustomFields"), new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
                    if(branchId !=null && !branchId.equals("")){
//Join to BranchMemberResourceRel & BranchOfficeDetails
                    selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"), new Table("BranchMemberResourceRel", "BranchMemberResourceRel"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
                }
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Technicians without the All_Managed_Computer role are limited below to computers
            // mapped to their login.
            boolean allManagedComputer = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                boolean isPatchFilterApplied = false;
            JSONArray criteriaArray = null;
            boolean isSortApplied = false;
            Criteria productCriteria = null;
            // Only computers with MANAGED_STATUS equal to 61 are counted. The platform must be in
            // {2, 1}, or be 3 with a flavor in PatchConstants.LINUX_FLAVORS and an architecture in
            // ConfigConstants.LINUX_AMD.
            Criteria condition = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), (Object) new Integer(61), QueryConstants.EQUAL);
            Criteria platformCrit                   =   new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer[]{2, 1}, QueryConstants.IN);
            Criteria linuxCrit                      =   new Criteria(Column.getColumn("Computer","OS_PLATFORM"), new Integer(3), QueryConstants.EQUAL);
                    linuxCrit = linuxCrit.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) PatchConstants.LINUX_FLAVORS, QueryConstants.IN));
            Criteria linuxArchCrit                  =   new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), (Object) ConfigConstants.LINUX_AMD , QueryConstants.IN);
                    platformCrit = platformCrit.or(linuxCrit.and(linuxArchCrit));
                    condition = condition.and(platformCrit);            
                    if(customerID != null){
                    Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) customerID, QueryConstants.EQUAL);
                    condition = condition.and(customerCriteria);            
                    }
                    selectQuery.setCriteria(condition);
                    // The UserResourceMapping join is inner, so computers that are not mapped to
                    // the technician drop out.
                    if (!allManagedComputer) {
                        Criteria joinCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), (Object) loginID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("ManagedComputer", "ManagedComputer", "UserResourceMapping", "UserResourceMapping", joinCriteria, Join.INNER_JOIN));
            }
            // The controller turns filter criteria into query criteria. It is given the count
            // columns and the threshold so that filters on compliance can compare against them.
            SystemComplianceReportFilterViewController scr = new SystemComplianceReportFilterViewController();
            Column misColumnCOALESCE,insColumnCOALESCE; 
            // With a patch filter, the counts per computer are rebuilt from AffectedPatchStatus so
            // that only patches passing the filter are counted.
            if (patchCriteria != null) {
//Patch Subquery if Patch Criteria exists
                SelectQuery  patchSubq = new SelectQueryImpl(Table.getTable("Patch", "Patch")) ;
                // Resource is aliased r4 and ManagedComputer is aliased m inside the subquery to
                // keep them apart from the outer query's tables. The subquery applies the same
                // customer and MANAGED_STATUS 61 limits.
                Column col1=new Column("r4","RESOURCE_ID");
                Column col2=new Column("AffectedPatchStatus","RESOURCE_ID");
                Column col3=new Column("r4","CUSTOMER_ID");
                Criteria crit1 = new Criteria(col1, (Object)col2, QueryConstants.EQUAL); 
                    if(customerID != null){
                    crit1 = crit1.and(new Criteria(col3, (Object) customerID, QueryConstants.EQUAL));
                    }
                Column col4=new Column("m","RESOURCE_ID");
                Column col5=new Column("m","MANAGED_STATUS");
                Criteria crit2 = new Criteria(col1, (Object)col4, QueryConstants.EQUAL).and(new Criteria(col5, (Object) new Integer(61), QueryConstants.EQUAL)); 

                patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("PMPatchType", "PMPatchType"), new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("AffectedPatchStatus", "AffectedPatchStatus"), new String[] { "PATCHID" }, new String[] { "PATCH_ID" }, Join.INNER_JOIN));
                patchSubq.addJoin(new Join(Table.getTable("AffectedPatchStatus", "AffectedPatchStatus"), Table.getTable("Resource", "r4"), crit1, Join.INNER_JOIN));
                patchSubq.addJoin(new Join(Table.getTable("Resource", "r4"), Table.getTable("ManagedComputer", "m"), crit2, Join.INNER_JOIN));

                Column missingPatchPQCol,installedPatchPQCol,grpby1;
                // The subquery returns one row per RESOURCE_ID with counts of missing patches
                // (status 202) and installed patches (status 201).
                patchSubq.addSelectColumn(new Column("AffectedPatchStatus", "RESOURCE_ID"));
                CaseExpression ce0 = new CaseExpression("alias");
                    Column col14 = new Column("AffectedPatchStatus", "STATUS_ID");
                Criteria crit7 = new Criteria(col14, (Object) new Integer(202), QueryConstants.EQUAL);
                Column col15 = new Column("AffectedPatchStatus", "PATCH_ID");
                    ce0.addWhen(crit7, (Object) col15);
                missingPatchPQCol = ce0.count();
                    missingPatchPQCol.setType(4);
                missingPatchPQCol.setColumnAlias("MISSING_PATCHES");
                patchSubq.addSelectColumn(missingPatchPQCol);
                CaseExpression ce1 = new CaseExpression("alias");
                Criteria crit8 = new Criteria(col14, (Object) new Integer(201), QueryConstants.EQUAL);
                    ce1.addWhen(crit8, (Object) col15);
                installedPatchPQCol = ce1.count();
                    installedPatchPQCol.setType(4);
                installedPatchPQCol.setColumnAlias("INSTALLED_PATCHES");
                patchSubq.addSelectColumn(installedPatchPQCol);
                
                Column isSupersededCol = new Column("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED");
                Column statusCol=new Column("PMPatchType","STATUS");
                Criteria criteria;
                // The patch set depends on whether superseded-patch handling is supported. If so,
                // a patch is kept when its release time is at least
                // PatchDBHandler.getSupersededMonthsInMills() or when the second condition holds;
                // otherwise it must be not superseded with a PMPatchType STATUS of 0 or 6.
                if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                    patchSubq.addJoin(new Join(Table.getTable("Patch", "Patch"), Table.getTable("PatchDetails", "PatchDetails"), new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                    Column releaseTimeCol = new Column("PatchDetails", "RELEASEDTIME");
                    final Criteria supercededCriteria = new Criteria(releaseTimeCol, (Object) Long.valueOf(PatchDBHandler.getSupersededMonthsInMills()), QueryConstants.GREATER_EQUAL);
                    Criteria supercededCriteria2 = new Criteria(isSupersededCol, (Object) new Integer(0), QueryConstants.EQUAL).and(statusCol, (Object) 0, 0);
                    criteria = supercededCriteria.or(supercededCriteria2);
                }
                else {
                    criteria = new Criteria(isSupersededCol, (Object)new Integer(0), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(statusCol, (Object) new Integer[] { 0, 6 }, QueryConstants.IN));
                }
                patchSubq.setCriteria(criteria);
                   // Grouping by RESOURCE_ID matches the one-row-per-computer join to the outer
                   // query.
                   grpby1=Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
                GroupByColumn grpByCol0 = new GroupByColumn(grpby1,false);
                List<GroupByColumn> grpByCols0 = new ArrayList<GroupByColumn>();
                grpByCols0.add(grpByCol0);
                GroupByClause groupByClause0 = new GroupByClause((List)grpByCols0);
                   patchSubq.setGroupByClause(groupByClause0);
                    // The patch filter is applied to the subquery itself, so it changes which
                    // patches are counted for each computer, not which computers are listed.
                    if(patchCriteria != null && patchCriteria.getJSONArray("criteria").length() > 0){
                DCViewFilter dcViewFilter       = DCViewFilter.dcViewFilterMapper(String.valueOf(patchCriteria));
                    scr.getDCViewFilterCriteria(patchSubq, dcViewFilter.getDcViewFilterCriteriaList(),null,null,compliancePercentage, unScannedCompliantStatus);
                    }
                out.log(Level.INFO,"Overall System Compliance: Patch Filter subquery: "+RelationalAPI.getInstance().getSelectSQL(patchSubq));
                // The derived table q1 is left joined on RESOURCE_ID, so computers with no counted
                // patches still appear in the result.
                DerivedTable PatchSubqDT = new DerivedTable("q1", patchSubq); //To convert the subquery to a derived table
                selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"),PatchSubqDT , new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            
                // The aliases of q1 are read unqualified through SURROUND_WITH_QUOTES and wrapped
                // in COALESCE with 0, so a computer without a q1 row reads as 0 missing and 0
                // installed.
                Column misColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[] { (Object)new Column(null, "MISSING_PATCHES") });   
                misColumn.setType(4);
                    misColumnCOALESCE = Column.createFunction("COALESCE", new Object[] {misColumn,0});
                misColumnCOALESCE.setType(4);
                misColumnCOALESCE.setColumnAlias("MISSING_PATCHES");
                Column insColumn = Function.createFunction("SURROUND_WITH_QUOTES", new Object[] { new Column(null, "INSTALLED_PATCHES") });
                    insColumnCOALESCE = Column.createFunction("COALESCE", new Object[] { insColumn, 0 });
                insColumnCOALESCE.setType(4);
                insColumnCOALESCE.setColumnAlias("INSTALLED_PATCHES");
                // The installed, missing and last-scan columns are added in this order, and the
                // result loop reads them at positions 1, 2 and 3.
                selectQuery.addSelectColumn(insColumnCOALESCE);
                    selectQuery.addSelectColumn(misColumnCOALESCE);      
                    selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
                    // Computer criteria are applied to the outer query with the COALESCE count
                    // columns, so compliance-based filters see the same numbers as the loop.
                    if(systemCriteria != null && systemCriteria.getJSONArray("criteria").length() >0 ){
                DCViewFilter dcViewFilter       = DCViewFilter.dcViewFilterMapper(String.valueOf(systemCriteria));
                    scr.getDCViewFilterCriteria(selectQuery, dcViewFilter.getDcViewFilterCriteriaList(),misColumnCOALESCE,insColumnCOALESCE,compliancePercentage, unScannedCompliantStatus);
                    }
                    if(customFieldCriteria != null && customFieldCriteria.getJSONArray("criteria").length() >0 ){
                        DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(customFieldCriteria));
                        scr.getDCViewFilterCriteria(selectQuery,dcViewFilter.getDcViewFilterCriteriaList(), null, null,compliancePercentage, unScannedCompliantStatus);
                }
                }else{
                // Without a patch filter, precomputed per-computer counts from
                // PMResourcePatchCount are used; the left join keeps computers that have no count
                // row.
                selectQuery.addJoin(new Join(Table.getTable("Resource", "Resource"), Table.getTable("PMResourcePatchCount"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
                // The missing count is the sum of MS, TP, driver and BIOS missing patches, and
                // COALESCE turns a missing row into 0.
                Column misColumn   = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES"));
                    misColumn = Column.createOperation(Operation.operationType.ADD, misColumn, Column.getColumn("PMResourcePatchCount", "MISSING_DRIVER_PATCHES"));
                    misColumn = Column.createOperation(Operation.operationType.ADD, misColumn, Column.getColumn("PMResourcePatchCount", "MISSING_BIOS_PATCHES"));
                    misColumnCOALESCE = Column.createFunction("COALESCE", new Object[] { misColumn, 0 });
                misColumnCOALESCE.setDataType("INTEGER");
                misColumnCOALESCE.setColumnAlias("MISSING_PATCHES");
                // The installed count sums the same four categories as the missing count, so the
                // two stay comparable.
                Column insColumn   = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "INSTALLED_DRIVER_PATCHES"));
                    insColumn = Column.createOperation(Operation.operationType.ADD, insColumn, Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES"));
                    insColumn = Column.createOperation(Operation.operationType.ADD, insColumn, Column.getColumn("PMResourcePatchCount", "INSTALLED_BIOS_PATCHES"));
                    insColumnCOALESCE = Column.createFunction("COALESCE", new Object[] { insColumn, 0 });
                    insColumnCOALESCE.setDataType("INTEGER");
                insColumnCOALESCE.setColumnAlias("INSTALLED_PATCHES");
                selectQuery.addSelectColumn(insColumnCOALESCE);
                    selectQuery.addSelectColumn(misColumnCOALESCE);      
                    selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
                    if(systemCriteria != null && systemCriteria.getJSONArray("criteria").length() >0 ){
                DCViewFilter dcViewFilter       = DCViewFilter.dcViewFilterMapper( String.valueOf(systemCriteria) );
                    scr.getDCViewFilterCriteria(selectQuery, dcViewFilter.getDcViewFilterCriteriaList(),misColumnCOALESCE,insColumnCOALESCE,compliancePercentage, unScannedCompliantStatus);
                    }
                    if(customFieldCriteria != null && customFieldCriteria.getJSONArray("criteria").length() >0 ){
                        DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(String.valueOf(customFieldCriteria));
                        scr.getDCViewFilterCriteria(selectQuery,dcViewFilter.getDcViewFilterCriteriaList(), null, null,compliancePercentage, unScannedCompliantStatus);
                }
                }
            // The branch criterion is ANDed onto whatever criteria exist at this point, so it
            // narrows every filter above.
            if(branchId != null && !branchId.equals("")){
                Criteria branchOfficeCrit = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
                    Criteria baseCriteria = selectQuery.getCriteria();
            if(baseCriteria!=null){
                    baseCriteria = baseCriteria.and(branchOfficeCrit);
                        selectQuery.setCriteria(baseCriteria);
            }
                    else{
                        selectQuery.setCriteria(branchOfficeCrit);
                }
            }
            // A non-empty compliantStatus limits the rows to one side of the compliance split; "1"
            // selects the compliant side and any other value the non-compliant side.
            String compliant_status	= (String)parameterMap.get("compliantStatus");
            if(compliant_status != null && !compliant_status.equals("")){
                Column scanCol 	= new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN");
                // A computer counts as unscanned when LAST_SUCCESSFUL_SCAN is null or -1, and as
                // not applicable when it was scanned but has no missing and no installed patches.
                Criteria unScannedSysCrit = new Criteria(scanCol,null,QueryConstants.EQUAL).or(new Criteria(scanCol,(Object)(-1),QueryConstants.EQUAL));
                Criteria notApplicableCrit = new Criteria(scanCol,null,QueryConstants.NOT_EQUAL).and(new Criteria(scanCol,(Object)(-1),QueryConstants.NOT_EQUAL));
                notApplicableCrit = notApplicableCrit.and(new Criteria(misColumnCOALESCE,(Object)0,QueryConstants.EQUAL).and((new Criteria(insColumnCOALESCE,(Object)0,QueryConstants.EQUAL))));
                // The in-query percentage is installed * 100 / (missing + installed); for example,
                // 9 installed and 1 missing gives 90.
                Column cptemp   =   Column.createOperation(Operation.operationType.MULTIPLY,insColumnCOALESCE,100);
                cptemp.setType(4);
                Column appColumn     = Column.createOperation(Operation.operationType.ADD, misColumnCOALESCE, insColumnCOALESCE);
                appColumn.setType(4);
                Column cper          = Column.createOperation(Operation.operationType.DIVIDE, cptemp, appColumn);
                cper.setType(4);
                
                Criteria graphCriteria;
                // The compliant side takes not-applicable computers, computers with no missing
                // patches, and computers with both counts non-zero whose percentage reaches the
                // threshold.
                if(compliant_status.equals("1")){
                graphCriteria = new Criteria(misColumnCOALESCE, (Object)0,QueryConstants.EQUAL).and(insColumnCOALESCE, (Object)0,1);
                    Criteria crit1 = new Criteria(misColumnCOALESCE, (Object)0,QueryConstants.NOT_EQUAL).and(new Criteria(insColumnCOALESCE, (Object)0,QueryConstants.NOT_EQUAL));
                graphCriteria = graphCriteria.or(crit1.and(new Criteria(cper, (Object)compliancePercentage,QueryConstants.GREATER_EQUAL)));
                
                graphCriteria = notApplicableCrit.or(graphCriteria);
                if(unScannedCompliantStatus == 1) { // If we need to toggle the unscannedcompliantstatus, we need to check if unscanned system is enabled(1) or disabled(0)
                graphCriteria = unScannedSysCrit.or(graphCriteria); 
                }
                }else{
                // The non-compliant side needs at least one missing patch and a percentage below
                // the threshold; for example, 90 against a threshold of 100 matches.
                graphCriteria = new Criteria(misColumnCOALESCE, (Object)0, QueryConstants.GREATER_THAN);
                graphCriteria = graphCriteria.and(new Criteria(cper, (Object)compliancePercentage, QueryConstants.LESS_THAN ));
                // Unscanned computers join the non-compliant side only when the unscanned flag is
                // off, mirroring the compliant branch.
                if(unScannedCompliantStatus != 1) {
                graphCriteria = unScannedSysCrit.or(graphCriteria);
                }
                }
                // The graph criteria are ANDed onto the existing criteria, or used alone when no
                // criteria were set.
                Criteria baseCriteria = selectQuery.getCriteria();
                if(baseCriteria!=null && graphCriteria !=null){
                    baseCriteria = baseCriteria.and(graphCriteria);
                    selectQuery.setCriteria(baseCriteria);
                }else if(graphCriteria !=null){
                    selectQuery.setCriteria(graphCriteria);
                }
            }

            // The final SQL is logged before execution to make filter combinations traceable.
            out.log(Level.INFO,"Overall System Compliance Query:"+RelationalAPI.getInstance().getSelectSQL(selectQuery));
            relationalAPI = RelationalAPI.getInstance();
            conn = (Connection)relationalAPI.getConnection();
            ds = (DataSet)relationalAPI.executeQuery(selectQuery, conn);
            long compliantSystem = 0L;
            long nonCompliantSystem = 0L;
            long averageCompliance = 0L;
            int data = 0;
            // Every row is compared with the same threshold that was given to the filter criteria
            // above.
            int savedCompliance = compliancePercentage;
            int avgCompPer = 0;
            int count = 0;
            while (ds.next()) {
                // Positions 1 to 3 are checked for null, and the values are then read by alias; a
                // null count means 0.
                int installed = (ds.getValue(1) == null) ? 0 : ((Integer)ds.getValue("INSTALLED_PATCHES")).intValue();
                int missing = (ds.getValue(2) == null) ? 0 : ((Integer)ds.getValue("MISSING_PATCHES")).intValue();
                // A null last scan is mapped to -1 so that it takes the same path as an explicit
                // -1.
                long lastScan = (ds.getValue(3) == null) ? (long)(-1) : ((Long)ds.getValue("PatchClientScanStatus.LAST_SUCCESSFUL_SCAN")).longValue();
                // Unscanned computers get the score -1, which is below any threshold from 0 up, so
                // only the unscanned flag can make them compliant.
                if (lastScan == (long)(-1)){
                    data =   -1;
                }
                else{
                // Unlike the patch score, a scanned computer with no missing and no installed
                // patches scores 100, matching the not-applicable rule of the query. Mixed counts
                // are truncated; for example, 1 installed and 2 missing gives 33.
                if (missing == 0 && installed != 0) {
                    data = 100;
                } else if (missing != 0 && installed == 0) {
                    data = 0;
                } else if(missing == 0 && installed == 0){
                       data = 100;
                    } else {
                    data = installed * 100 / (installed + missing);
                }
                }
                // A computer is compliant when its score reaches the threshold, or when it is
                // unscanned and the unscanned flag is on.
                if (data >= savedCompliance) {
                    ++compliantSystem;
                } else if(unScannedCompliantStatus == 1 && data == -1) {
                    ++compliantSystem;
                }else {
                    ++nonCompliantSystem;
                }
                // Unscanned computers enter the average as 0, so they pull average_compliant down
                // even when they are counted as compliant.
                if(data == -1){
                    data = 0;
                }
                avgCompPer += data;
                ++count;
            }
            // The average is the integer mean of the scores; for example, 100, 50 and an unscanned
            // 0 give 150 / 3 = 50, and no rows give 0.
            averageCompliance = (count == 0) ? 0L : (long)(avgCompPer / count);
            
            // count is the number of rows scored, including unscanned ones, so it equals
            // compliant_machines plus non_compliant_machines.
            hashMap.put("non_compliant_machines", nonCompliantSystem);
            hashMap.put("compliant_machines", compliantSystem);
            hashMap.put("average_compliant", averageCompliance);
            hashMap.put("count", (long)count);
        } catch (Exception e) {
            // As in getTotalCompliancePercentage, the error is logged and the map is returned
            // without the missing keys.
            out.log(Level.WARNING, "Exception occurred in getTotalCompliancePercentageForSystems:", e);
        } finally {
            // The data set and connection are released even on error; both are null if the failure
            // came before execution.
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return hashMap;
    }
}
