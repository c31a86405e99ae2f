/*
 * Builds, without running them, the select queries behind a set of integration reports: patches
 * and patch status, deployments, computers, custom groups, users, technicians, hardware and
 * software inventory, alerts, audits, customers and billing. Each public method starts a fresh
 * SelectQueryImpl over one base table, adds aliased report columns, links other tables through
 * key-column or Criteria joins, sometimes sets a WHERE Criteria, and returns the query for the
 * caller to execute. The builders share no query state: each keeps its query in a local variable,
 * and the only common members they use are the static logger and the table-name constant.
 * getSltQryForComputers is the only builder that reads the database while building and the only
 * one that catches exceptions.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCIntegReportsQuery {

    public SelectQuery selectQuery = null;
    /**
     * Name of the table behind getSltQryForBilledDevices. That method reads this constant for its
     * base table, for every one of its columns and for its Resource join, so pointing it at
     * another table moves the whole query at once. The other builders spell their table names
     * inline instead.
     */
    public static String DEVICEMANAGEDDETAILS = "DeviceManagedDetails";
    /**
     * The fully qualified class name becomes the logger name on the next line, so this class's
     * INFO and SEVERE output can be raised, lowered or filtered under that one name.
     */
    protected static String className = DCIntegReportsQuery.class.getName();

	/**
	 * One logger shared by every instance. Each builder writes an INFO line when it is entered, so
	 * a run that builds many report queries writes one line per query, and getSltQryForComputers
	 * also writes SEVERE with the stack trace when building fails.
	 */
	protected static Logger out = Logger.getLogger(className);

    /**
     * Hands back a new instance on each call instead of a cached one. Because the builders keep
     * their queries in local variables, callers holding different instances, or the same one, get
     * independent SelectQuery objects and never see each other's joins or criteria.
     */
    public static DCIntegReportsQuery getInstance() {
        return new DCIntegReportsQuery();
    }

    /**
     * Builds the patch report: a row for each combination of a non-superseded patch, a scope
     * status row of that patch and a PMPatchType row with STATUS 0 or 6, widened with severity,
     * vendor, family, type name, details, KB number, per-scope system counts and the customer's
     * approval data. Both filters sit inside derived tables, so only qualifying patches and types
     * reach the joins. The query is returned unexecuted and sorted on patch ID.
     */
    public SelectQuery getSltQryForPatches() {
        out.log(Level.INFO, "Entering into getSltQryForPatches Method");
        // The base table is built with new Table("Patch"), while the derived table made below is
        // also named "Patch"; the first three columns, the seven joins that start from the patch
        // side and the sort all refer to that derived object, not to this base table.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Patch"));

        //PMPatchType

        SelectQuery subquery = new SelectQueryImpl(Table.getTable("PMPatchType"));
        // The subquery must expose every DT column the outer query uses: PATCHID as the join key
        // to the patch table, TYPE as the key to UpdateDefinition and PLATFORM_ID for the Platform
        // column. STATUS is exposed as well although only the WHERE below tests it. Removing one
        // of the first three leaves an outer reference with no source column.
        subquery.addSelectColumn(new Column("PMPatchType", "STATUS"));
        subquery.addSelectColumn(new Column("PMPatchType", "PATCHID"));
        subquery.addSelectColumn(new Column("PMPatchType", "TYPE"));
        subquery.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID"));
        // Keeps patch-type rows whose STATUS is 0 or 6 and discards the rest before the join. A
        // patch with two qualifying rows, for example one per platform, joins to both and so
        // yields two output rows that differ in Platform and possibly in Patch Type.
        subquery.setCriteria((new Criteria(new Column("PMPatchType", "STATUS"), Integer.valueOf(0), 0)).or(new Criteria(new Column("PMPatchType", "STATUS"), Integer.valueOf(6), 0)));
        // The alias DT is what getTableName returns when the Platform column and the two
        // patch-type joins below are built, so those references follow any rename of the alias.
        DerivedTable patchTypeTable = new DerivedTable("DT", subquery);

        // Exposes only the patch columns the outer query needs: PATCHID, BULLETINID and NOREBOOT
        // are shown, while SEVERITYID, VENDORID and FAMILYID serve only as keys for the
        // PMSeverity, Vendor and Family joins. A column that a new outer join or select column
        // needs must be added here first.
        SelectQuery sub = new SelectQueryImpl(Table.getTable("Patch"));
        sub.addSelectColumn(new Column("Patch", "PATCHID"));
        sub.addSelectColumn(new Column("Patch", "BULLETINID"));
        sub.addSelectColumn(new Column("Patch", "NOREBOOT"));
        sub.addSelectColumn(new Column("Patch", "SEVERITYID"));
        sub.addSelectColumn(new Column("Patch", "VENDORID"));
        sub.addSelectColumn(new Column("Patch", "FAMILYID"));
        // Only patches whose ISSUPERCEDED equals "0" enter the derived table. The value is given
        // as the string "0" here, whereas getSltQryForAppsToPatches and
        // getSltQryForPatchDeployment compare the same column with Integer 0.
        sub.setCriteria(new Criteria(new Column("Patch", "ISSUPERCEDED"), "0", 0));
        // Named "Patch", the same as the base table, so Patch.getTableName() yields "Patch" and
        // the selected columns and joins below are written against this filtered subquery object.
        DerivedTable Patch = new DerivedTable("Patch", sub);

        // Column.getColumn with Patch.getTableName() ties these three columns to the derived
        // table, the only place BULLETINID and NOREBOOT are carried; the third argument is the
        // alias shown as the report column name.
        selectQuery.addSelectColumn(Column.getColumn(Patch.getTableName(), "PATCHID", "Patch ID"));
        selectQuery.addSelectColumn(Column.getColumn(Patch.getTableName(), "BULLETINID", "Bulletin ID"));
        selectQuery.addSelectColumn(Column.getColumn(Patch.getTableName(), "NOREBOOT", "Reboot Required"));
        // Severity, vendor and family names are lookups keyed by the IDs the derived patch table
        // exposes; each comes from its own join below.
        selectQuery.addSelectColumn(new Column("PMSeverity", "NAME", "Severity"));
        selectQuery.addSelectColumn(new Column("Vendor", "NAME", "Vendor Name"));
        selectQuery.addSelectColumn(new Column("Family", "NAME", "Family Name"));
        // Patch Type is the UpdateDefinition name matched through DT.TYPE, so on each output row
        // it follows the same PMPatchType row as the Platform column.
        selectQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME", "Patch Type"));
        // AaaUser is reached only through CustomerPatchStatus.USER_ID, so this name belongs to the
        // user stored on the status row picked for this patch and this row's customer.
        selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Approved/Declined by"));
        selectQuery.addSelectColumn(new Column("PatchDetails", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME", "Released by Vendor On"));
        selectQuery.addSelectColumn(new Column("PatchDetails", "SUPPORTEDTIME", "Supported by DC On"));
        selectQuery.addSelectColumn(new Column("MSPatch", "SQNUMBER", "KB Number"));
        // This STATUS_ID is per scope, taken from the ScopeAffPatchStatus row that fans the patch
        // out; the approval status that follows comes from CustomerPatchStatus instead.
        selectQuery.addSelectColumn(new Column("ScopeAffPatchStatus", "STATUS_ID", "Patch Status"));

        // The status column is a CASE whose first two branches both require
        // GeneralPatchSettings.PATCH_APPROVAL true, and the first matching branch wins.
        // PATCH_APPROVAL true with STATUS_ID 211 gives 211. PATCH_APPROVAL true with the null
        // comparison of notApprovCrit gives null. Every other row falls to the else value 211, for
        // example PATCH_APPROVAL false with any status. PATCH_APPROVAL true with any other
        // STATUS_ID, for example 212, gives that STATUS_ID through the third branch.
        CaseExpression cpsStatusIDCase = new CaseExpression("Approved/Declined Status");
        // This and the next two criteria are the building blocks of the CASE. gpsCrit reads the
        // approval setting of the customer reached through CustomerScopeRel, so two customers
        // sharing one patch can show different approval results on their rows.
        Criteria gpsCrit = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), Boolean.valueOf(true), 0);
        Criteria approvCrit = new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), 0);
        Criteria notApprovCrit = new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), null, 0);

        cpsStatusIDCase.addWhen(gpsCrit.and(approvCrit), Integer.valueOf(211));
        cpsStatusIDCase.addWhen(gpsCrit.and(notApprovCrit), null);
        cpsStatusIDCase.addWhen(gpsCrit, new Column("CustomerPatchStatus", "STATUS_ID"));
        // A customer with no GeneralPatchSettings row has no PATCH_APPROVAL value to compare, so
        // none of the three branches holds and its rows also receive this else value.
        cpsStatusIDCase.elseVal(211);
        // The CASE goes in as a column of its own, aliased through the CaseExpression constructor,
        // so each row shows both the per-scope Patch Status and this approval status.
        selectQuery.addSelectColumn(cpsStatusIDCase);

        // The update time comes from the same CustomerPatchStatus row the CASE reads, so it is the
        // time recorded for this patch and this row's customer.
        selectQuery.addSelectColumn(new Column("CustomerPatchStatus", "UPDATED_TIME", "Approved/Declined Time"));
        // These three counts come from ScopeAffSystemCount matched on both PATCH_ID and
        // SUMMARY_SCOPE_ID, so they count systems in this row's scope only, not across every scope
        // of the patch.
        selectQuery.addSelectColumn(new Column("ScopeAffSystemCount", "MISSING_SYSTEM", "Missing Systems"));
        selectQuery.addSelectColumn(new Column("ScopeAffSystemCount", "INSTALLED_SYSTEM", "Installed Systems"));
        selectQuery.addSelectColumn(new Column("ScopeAffSystemCount", "FAILED_SYSTEM", "Failed Systems"));
        // Platform is read from DT rather than from the patch table because only the PMPatchType
        // subquery carries PLATFORM_ID; it tells apart the rows a patch gets from several
        // qualifying patch types.
        selectQuery.addSelectColumn(Column.getColumn(patchTypeTable.getTableName(), "PLATFORM_ID", "Platform"));

        // Lookup joins from the derived patch table by SEVERITYID, FAMILYID and VENDORID; the two
        // arrays list the left and right key columns in matching order.
        selectQuery.addJoin(new Join(Patch, Table.getTable("PMSeverity"), new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, 2));
        selectQuery.addJoin(new Join(Patch, Table.getTable("Family"), new String[]{"FAMILYID"}, new String[]{"FAMILYID"}, 2));
        selectQuery.addJoin(new Join(Patch, Table.getTable("Vendor"), new String[]{"VENDORID"}, new String[]{"VENDORID"}, 2));
        // Fans each patch out to one row per matching ScopeAffPatchStatus row. For example a patch
        // with status rows in 3 scopes and 2 qualifying patch types yields 3 x 2 = 6 rows before
        // the lookup joins add columns.
        selectQuery.addJoin(new Join(Patch, Table.getTable("ScopeAffPatchStatus"), new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, 2));
        // Maps each scope row to its customer. It is joined before CustomerPatchStatus and
        // GeneralPatchSettings, whose join conditions read CustomerScopeRel columns.
        selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        // Keyed on both PATCH_ID and SUMMARY_SCOPE_ID; with PATCH_ID alone the counts of every
        // scope of the patch would match each row and multiply the rows.
        selectQuery.addJoin(new Join("ScopeAffPatchStatus", "ScopeAffSystemCount", new String[]{"PATCH_ID", "SUMMARY_SCOPE_ID"}, new String[]{"PATCH_ID", "SUMMARY_SCOPE_ID"}, 2));
        // Joins each patch to its qualifying patch types; the next join continues from DT.TYPE to
        // UpdateDefinition.UPDATEID to name the type.
        selectQuery.addJoin(new Join(Patch, patchTypeTable, new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
        selectQuery.addJoin(new Join(patchTypeTable, Table.getTable("UpdateDefinition"), new String[]{"TYPE"}, new String[]{"UPDATEID"}, 2));
        // PatchDetails and MSPatch each match on PATCHID and supply the description, the release
        // and support times, and the KB number.
        selectQuery.addJoin(new Join(Patch, Table.getTable("PatchDetails"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
        selectQuery.addJoin(new Join(Patch, Table.getTable("MSPatch"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));

        // The join to CustomerPatchStatus is given as a Criteria because its condition spans two
        // tables already in the query: PATCH_ID comes from ScopeAffPatchStatus and CUSTOMER_ID
        // from CustomerScopeRel. For a row of patch 10 in a scope of customer 2, only the
        // CustomerPatchStatus row with PATCH_ID 10 and CUSTOMER_ID 2 matches.
        Criteria cpsCriteria = new Criteria(new Column("ScopeAffPatchStatus", "PATCH_ID"), new Column("CustomerPatchStatus", "PATCH_ID"), 0);
        cpsCriteria = cpsCriteria.and(new Criteria(new Column("CustomerScopeRel", "CUSTOMER_ID"), new Column("CustomerPatchStatus", "CUSTOMER_ID"), 0));

        // This join and the next two pass 1 where every earlier join passes 2; the CASE, the
        // approver name and the approval time read only tables joined this way.
        selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerPatchStatus", cpsCriteria, 1));
        selectQuery.addJoin(new Join("CustomerPatchStatus", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        // GeneralPatchSettings is matched on the row's customer, giving the per-customer
        // PATCH_APPROVAL flag that the CASE tests.
        selectQuery.addJoin(new Join("CustomerScopeRel", "GeneralPatchSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));

        // Ordering on PATCHID keeps all rows of one patch, one per scope and qualifying patch
        // type, next to each other; the true flag passed with it sets the direction.
        selectQuery.addSortColumn(new SortColumn(new Column(Patch.getTableName(), "PATCHID"), true));
        return selectQuery;
    }

    /**
     * Builds the application-to-patch mapping: a row for each combination of a patch, its scope
     * status rows, their customer links, the patch's affected products and its PMPatchType rows,
     * kept only when the type STATUS is 0 or 6 and the patch is not superseded. Unlike
     * getSltQryForPatches, both filters sit in the WHERE clause over plainly joined tables.
     */
    public SelectQuery getSltQryForAppsToPatches() {
        out.log(Level.INFO, "Entering into getSltQryForAppsToPatches Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));

        // PRODUCTID is selected without an alias, unlike the two report columns; it carries the
        // AffectedProduct side of the product join.
        selectQuery.addSelectColumn(new Column("AffectedProduct", "PRODUCTID"));
        selectQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch ID"));
        selectQuery.addSelectColumn(new Column("Product", "NAME", "Application"));

        // ScopeAffPatchStatus and CustomerScopeRel add no columns; they multiply rows, so a patch
        // tracked in 3 scopes lists each of its applications 3 times.
        selectQuery.addJoin(new Join("Patch", "ScopeAffPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, 2));
        selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        selectQuery.addJoin(new Join("Patch", "AffectedProduct", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
        selectQuery.addJoin(new Join("AffectedProduct", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, 2));
        // PMPatchType is joined directly, so a patch with several type rows repeats its
        // applications once for each row that passes the status test below.
        selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));

        // Built as (STATUS = 0 OR STATUS = 6) first and then ANDed with ISSUPERCEDED = 0, so the
        // OR stays grouped. A patch with STATUS 6 and ISSUPERCEDED 0 passes; one with STATUS 0 and
        // ISSUPERCEDED 1 fails, as does STATUS 3 whatever its supersede flag.
        Criteria statusCriteria = (new Criteria(new Column("PMPatchType", "STATUS"), Integer.valueOf(0), 0)).or(new Criteria(new Column("PMPatchType", "STATUS"), Integer.valueOf(6), 0));
        selectQuery.setCriteria(statusCriteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), Integer.valueOf(0), 0)));
                
        return selectQuery;
    }

    /**
     * Builds the per-computer patch summary: each ManagedComputer with MANAGED_STATUS 61 together
     * with its scan status, health, missing and installed OS and third-party patch counts, last
     * deployment and reboot status, all matched on RESOURCE_ID.
     */
    public SelectQuery getSltQryForCompPatchSummary() {
        out.log(Level.INFO, "Entering into getSltQryForCompPatchSummary Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "SCAN_STATUS_ID", "Scan Status"));
        selectQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "Health Status"));
        selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "Successful Scan Time"));
        selectQuery.addSelectColumn(new Column("PMResourcePatchCount", "MISSING_MS_PATCHES", "Missing OS Patches"));
        selectQuery.addSelectColumn(new Column("PMResourcePatchCount", "MISSING_TP_PATCHES", "Missing Third Party Patches"));
        selectQuery.addSelectColumn(new Column("PMResourcePatchCount", "INSTALLED_MS_PATCHES", "Installed OS Patches"));
        selectQuery.addSelectColumn(new Column("PMResourcePatchCount", "INSTALLED_TP_PATCHES", "Installed Third Party Patches"));
        selectQuery.addSelectColumn(new Column("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "Last Patched Time"));
        selectQuery.addSelectColumn(new Column("ResourceDeploymentStatus", "DEPLOY_STATUS_ID", "Deployment Status"));
        selectQuery.addSelectColumn(new Column("ResourceToRebootDetails", "REBOOT_REQ_STATUS", "Reboot Status"));

        selectQuery.addJoin(new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        // PMResourcePatchCount is the only one of the five joins here that passes 2; the other
        // four pass 1.
        selectQuery.addJoin(new Join("ManagedComputer", "PMResourcePatchCount", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ManagedComputer", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ManagedComputer", "ResourceToRebootDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        // MANAGED_STATUS 61 is the same filter used by getSltQryForPatchDeployment,
        // getSltQryForComputerToSW, getSltQryForSWUsage, getSltQryForComputerAndGroup,
        // getSltQryForDrives and getSltQryForUserLogon; getSltQryForComputers returns the status
        // as a column instead of filtering on it.
        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Builds the deployment list: a row for each managed computer and each patch it has an
     * AffectedPatchStatus row for, with that status and, from InstallPatchStatus, the time the
     * patch was installed there.
     */
    public SelectQuery getSltQryForPatchDeployment() {
        out.log(Level.INFO, "Entering into getSltQryForPatchDeployment Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch ID"));
        selectQuery.addSelectColumn(new Column("AffectedPatchStatus", "STATUS_ID", "Scan Status"));
        selectQuery.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME", "Deployed Successfully On"));

        selectQuery.addJoin(new Join("ManagedComputer", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("AffectedPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, 2));
        // Matched on RESOURCE_ID and PATCH_ID together so the install time belongs to this
        // computer and this patch; with RESOURCE_ID alone every install on the computer would
        // match each row.
        selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, 1));

        // Both tests must hold: the computer's MANAGED_STATUS is 61 and the joined patch is not
        // superseded, here compared with Integer 0.
        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0).and(new Criteria(new Column("Patch", "ISSUPERCEDED"), Integer.valueOf(0), 0)));
        return selectQuery;
    }

    /**
     * Builds the remote office patch summary from ScopePatchReports rows, adding the branch office
     * name through ROScopeRel and keeping only scopes whose SummaryScopeDefn SCOPE_TYPE is 1. The
     * counts are read as stored; nothing is computed here.
     */
    public SelectQuery getSltQryForRemOffPatchSummary() {
        out.log(Level.INFO, "Entering into getSltQryForRemOffPatchSummary Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));

        // SCOPE_REPORT_ID has no alias, unlike the other columns; it identifies the report row.
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "SCOPE_REPORT_ID"));
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "Remote Office"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "TOTAL_SYSTEMS", "Total Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "HIGHLY_VULNERABLE_COUNT", "Highly Vulnerable Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "MODERATE_VULNERABLE_COUNT", "Vulnerable Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "HEALTHY_COUNT", "Healthy Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "APPLICABLE_PATCHES", "Applicable Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "MISSING_PATCHES", "Missing Patches"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "INSTALLED_PATCHES", "Installed Patches"));

        // ROScopeRel links a summary scope to a branch office; both BranchOfficeDetails and
        // SummaryScopeDefn are joined from it, the latter so the SCOPE_TYPE filter below can be
        // applied.
        selectQuery.addJoin(new Join("ScopePatchReports", "ROScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        selectQuery.addJoin(new Join("ROScopeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
        selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("SummaryScopeDefn", "SCOPE_TYPE"), Integer.valueOf(1), 0));
        return selectQuery;
    }

    /**
     * Builds the scan summary from the same ScopePatchReports rows, adding the generation time and
     * the unknown-health count. It has no SCOPE_TYPE filter; CustomerScopeRel is joined instead,
     * adding no columns but repeating a report row once for each customer link of its scope.
     */
    public SelectQuery getSltQryForPatchScanSummary() {
        out.log(Level.INFO, "Entering into getSltQryForPatchScanSummary Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));

        selectQuery.addSelectColumn(new Column("ScopePatchReports", "SCOPE_REPORT_ID"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "REPORT_GENERATED_ON", "Summary Generated Time"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "TOTAL_SYSTEMS", "Total Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "APPLICABLE_PATCHES", "Applicable Patches"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "INSTALLED_PATCHES", "Installed Patches"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "MISSING_PATCHES", "Missing Patches"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "MODERATE_VULNERABLE_COUNT", "Vulnerable Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "HIGHLY_VULNERABLE_COUNT", "Highly Vulnerable Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "HEALTHY_COUNT", "Healthy Systems"));
        selectQuery.addSelectColumn(new Column("ScopePatchReports", "UNKNOWN_COUNT", "Systems with Unknown Health Status"));
        selectQuery.addJoin(new Join("ScopePatchReports", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds the custom group list with each group's resource name and description; the WHERE
     * clause combines two OR groups with AND.
     */
    public SelectQuery getSltQryForCustomGroups() {
        out.log(Level.INFO, "Entering into getSltQryForCustomGroups Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));

        selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID", "CG ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME", "CG Name"));
        selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY", "CG Category"));
        selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE", "CG Type"));
        selectQuery.addSelectColumn(new Column("CustomGroupExtn", "GROUP_DESCRIPTION", "CG Description"));
        // Resource and CustomGroupExtn are both matched on the group's RESOURCE_ID and supply the
        // name and description.
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));

        // The filter reads (GROUP_CATEGORY = 1 OR GROUP_TYPE = 5) AND (GROUP_TYPE = 1 OR
        // GROUP_TYPE = 2). For example a group of category 1 and type 2 passes, while a group of
        // category 1 and type 3 fails the second test.
        Criteria categoryCriteria = (new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0)).or(new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(5), 0));
        Criteria typeCriteria = (new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0)).or(new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(2), 0));
        selectQuery.setCriteria(categoryCriteria.and(typeCriteria));
        return selectQuery;
    }

    /**
     * Builds group-to-computer membership pairs for groups whose GROUP_TYPE is 1;
     * getSltQryForCGToUsers does the same for type 2, so together they cover the two types
     * getSltQryForCustomGroups accepts.
     */
    public SelectQuery getSltQryForCGToComputers() {
        out.log(Level.INFO, "Entering into getSltQryForCGToComputers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));

        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID", "CG ID"));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        // The WHERE test reads a CustomGroup column, so a member row whose group is not found has
        // no GROUP_TYPE to compare and is left out whatever the join code.
        selectQuery.setCriteria(new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
        return selectQuery;
    }

    /**
     * Builds group-to-user membership pairs for groups of GROUP_TYPE 2, in the same shape as
     * getSltQryForCGToComputers.
     */
    public SelectQuery getSltQryForCGToUsers() {
        out.log(Level.INFO, "Entering into getSltQryForCGToUsers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));

        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID", "User ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID", "CG ID"));
        // CustomGroup.RESOURCE_ID equals GROUP_RESOURCE_ID on every returned row, because the join
        // matches on that pair and the type filter drops rows without a matched group; the two ID
        // columns therefore carry the same value.
        selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID", "Resource ID"));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.setCriteria(new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(2), 0));
        return selectQuery;
    }

    /**
     * Lists Resource rows whose RESOURCE_TYPE is 2 with their name and domain. The same Resource
     * table holds other kinds of rows; getSltQryForComputers picks those of type 5 for its domain
     * subquery.
     */
    public SelectQuery getSltQryForUsers() {
        out.log(Level.INFO, "Entering into getSltQryForUsers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "User ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME", "User Name"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Domain Name"));
        selectQuery.setCriteria(new Criteria(new Column("Resource", "RESOURCE_TYPE"), Integer.valueOf(2), 0));
        return selectQuery;
    }

    /**
     * Builds the full computer inventory: every ManagedComputer row, not filtered on
     * MANAGED_STATUS, with resource, OS, agent, hardware summary, domain, branch office and
     * installation status data, plus three constant columns with latest agent versions read from
     * DCServerInfo while the query is built. Any exception is logged and the query is returned
     * with whatever columns and joins were added up to that point.
     */
    public SelectQuery getSltQryForComputers() {
        // Created outside the try block so it can still be returned after a failure; a caller
        // always receives a non-null query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        try {
            out.log(Level.INFO, "Entering into getSltQryForComputers Method");
            // The DomainResource derived table lists domain entries: ManagedDomain rows matched to
            // Resource rows of RESOURCE_TYPE 5, exposing the NAME used for the join below and
            // IS_AD_DOMAIN for the Domain Type column.
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            // Both tables have a RESOURCE_ID column, so each gets its own alias here to keep the
            // derived table's column names distinct.
            subquery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource Resource ID"));
            subquery.addSelectColumn(new Column("ManagedDomain", "RESOURCE_ID", "Managed Domain Resource ID"));
            subquery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            subquery.addSelectColumn(new Column("Resource", "NAME"));
            subquery.addSelectColumn(new Column("ManagedDomain", "IS_AD_DOMAIN"));
            subquery.addSelectColumn(new Column("Resource", "RESOURCE_TYPE"));
            subquery.addSelectColumn(new Column("ManagedDomain", "DB_UPDATED_TIME"));
            subquery.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            subquery.setCriteria(new Criteria(new Column("Resource", "RESOURCE_TYPE"), Integer.valueOf(5), 0));
            DerivedTable DomainResource = new DerivedTable("DomainResource", subquery);

            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "Computer ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME", "Computer Name"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME", "Full Name"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "GUID", "Computer GUID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "UUID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FQDN_NAME", "FQDN Name"));
            // Domain Type comes from the domain entry whose NAME equals the computer's
            // DOMAIN_NETBIOS_NAME, found through the name-based join near the end of this method.
            selectQuery.addSelectColumn(new Column(DomainResource.getTableName(), "IS_AD_DOMAIN", "Domain Type"));
            selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Domain Name"));
            selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "Remote Office Name"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_NAME", "Operating System"));

            // Remarks and their arguments are stored in two columns; STRING_CONCAT joins them
            // around the literal "###" into one column, so remarks "abc" with arguments "x" give
            // "abc###x".
            Column somRemarks = Column.getColumn("ManagedComputer", "REMARKS");
            Column somRemarksArgs = Column.getColumn("ManagedComputer", "REMARKS_ARGS");
            Column somRemarksColumn = Column.createFunction("STRING_CONCAT", new Object[]{somRemarks, "###", somRemarksArgs});
            somRemarksColumn.setColumnAlias("Computer Remarks");
            // The function column gets an explicit alias and CHAR type because it has no table
            // column to take them from; the three version columns below follow the same pattern.
            somRemarksColumn.setDataType("CHAR");
            selectQuery.addSelectColumn(somRemarksColumn);

            selectQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "Logged On Users"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_VERSION", "Agent Version"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", " OS Platform"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION", "OS Version"));
            selectQuery.addSelectColumn(new Column("Computer", "SERVICE_PACK", "OS Service Pack"));
            selectQuery.addSelectColumn(new Column("OSFamily", "NAME", "OS Family"));
            selectQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER", "Owner"));
            selectQuery.addSelectColumn(new Column("ManagedComputerExtn", "LOCATION", "Location"));
            selectQuery.addSelectColumn(new Column("Computer", "TIMEZONE_OFFSET", "Time Zone"));
            selectQuery.addSelectColumn(new Column("ManagedComputerExtn", "SEARCH_TAG", "Search Tag"));
            selectQuery.addSelectColumn(new Column("ManagedComputerExtn", "DESCRIPTION", "Description"));
            selectQuery.addSelectColumn(new Column("ManagedComputerExtn", "OWNER_EMAIL_ID", "Owner Email ID"));
            selectQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "Computer Live Status"));
            selectQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "Computer Last Boot Time"));
            // ConfigStatusDefn.STATUS_ID is selected without an alias; it is the value matched
            // against ManagedComputer.INSTALLATION_STATUS, and its STATUS_NAME appears later as
            // Agent Installation Status.
            selectQuery.addSelectColumn(new Column("ConfigStatusDefn", "STATUS_ID"));
            // Managed status is returned as a column here; this query keeps computers of every
            // status, whereas several other builders keep only status 61.
            selectQuery.addSelectColumn(new Column("ManagedComputer", "MANAGED_STATUS", "Computer Managed Status"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_ON", "Agent Installed On"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_UNINSTALLED_ON", "Agent Uninstalled On"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_UPGRADED_ON", "Agent Upgraded On"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_DIR", "Agent Installation Directory"));
            selectQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "Agent Last Contacted Time"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "ADDED_TIME", "Computer Added Time"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "MODIFIED_TIME", "Status Update Time"));

            // Latest agent versions are added as constant columns on every row
            String windowsLatestAgentVersion = (String) DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "AGENT_VERSION");
            // DUMMY_COL wraps the version string so every row gets the same value. The cast to
            // String above throws if the stored value is of another type; the catch then leaves
            // out this column and everything added after it, joins included.
            Column windowsLatestAgentVersionColumn = Column.createFunction("DUMMY_COL", new Object[]{windowsLatestAgentVersion});
            windowsLatestAgentVersionColumn.setColumnAlias("Latest Agent Version for Windows");
            windowsLatestAgentVersionColumn.setDataType("CHAR");
            selectQuery.addSelectColumn(windowsLatestAgentVersionColumn);

            // Same pattern for the Linux agent version, read from the LINUX_AGENT_VERSION column
            // of DCServerInfo.
            String linuxLatestAgentVersion = (String) DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "LINUX_AGENT_VERSION");
            Column linuxLatestAgentVersionColumn = Column.createFunction("DUMMY_COL", new Object[]{linuxLatestAgentVersion});
            linuxLatestAgentVersionColumn.setColumnAlias("Latest Agent Version for Linux");
            linuxLatestAgentVersionColumn.setDataType("CHAR");
            selectQuery.addSelectColumn(linuxLatestAgentVersionColumn);

            // Hardware summary columns from InvComputer, reached from Resource by RESOURCE_ID =
            // COMPUTER_ID in the joins below.
            selectQuery.addSelectColumn(new Column("InvComputer", "IS_INFRARED_SUPPORTED", "Infrared Supported"));
            selectQuery.addSelectColumn(new Column("InvComputer", "NO_OF_PROCESSORS", "No. of Processors"));
            selectQuery.addSelectColumn(new Column("InvComputer", "TOTAL_RAM_MEMORY_MB", "Total RAM (in MB)"));
            selectQuery.addSelectColumn(new Column("InvComputer", "TOTAL_SIZE_GB", "Total Space (in GB)"));
            selectQuery.addSelectColumn(new Column("InvComputer", "FREE_SPACE_GB", "Free Space (in GB)"));
            selectQuery.addSelectColumn(new Column("InvComputer", "DISK_USED_PERCENTAGE", "Used Disk Percentage"));
            selectQuery.addSelectColumn(new Column("InvComputer", "DISK_FREE_PERCENTAGE", "Free Disk Percentage"));

            selectQuery.addSelectColumn(new Column("InvComputer", "BOOT_UP_STATE", "Boot Up State"));
            selectQuery.addSelectColumn(new Column("InvComputer", "SYSTEM_TYPE", "System Type"));
            // Two branch office IDs are selected, one from BranchMemberResourceRel and one from
            // BranchOfficeDetails; where the office join matched they are equal, and the second
            // always comes from the same row as Remote Office Name.
            selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "Branch_office_id"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Customer ID"));
            selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "Branch_office_details_id"));
            selectQuery.addSelectColumn(new Column("ConfigStatusDefn", "STATUS_NAME", "Agent Installation Status"));

            // The Mac version column is added after the inventory columns, so the three version
            // columns are not adjacent in the result; a caller reading columns by position must
            // allow for that.
            String macLatestAgentVersion = (String) DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "MAC_AGENT_VERSION");
            Column maclatestAgentVersionColumn = Column.createFunction("DUMMY_COL", new Object[]{macLatestAgentVersion});
            maclatestAgentVersionColumn.setColumnAlias("Latest Agent Version for Mac");
            maclatestAgentVersionColumn.setDataType("CHAR");
            selectQuery.addSelectColumn(maclatestAgentVersionColumn);

            // Every other table is reached from ManagedComputer or from Resource, which is matched
            // on RESOURCE_ID here first.
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 1));
            // Domain data is matched by name, not by key: the computer's DOMAIN_NETBIOS_NAME
            // against DomainResource.NAME, with the extra true flag passed to the Criteria. If two
            // domain entries share a name, the computer appears once for each.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), DomainResource, new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), new Column(DomainResource.getTableName(), "NAME"), 0, true), 1));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            // OSFamily is reached through Computer.OSFAMILY_ID, so it depends on the Computer join
            // just above.
            selectQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1));
            selectQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("ManagedComputer", "ManagedComputerExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            // Matches the computer's INSTALLATION_STATUS to a ConfigStatusDefn row, which supplies
            // both the raw STATUS_ID and the STATUS_NAME columns.
            selectQuery.addJoin(new Join("ManagedComputer", "ConfigStatusDefn", new String[]{"INSTALLATION_STATUS"}, new String[]{"STATUS_ID"}, 1));
            // Branch office membership is looked up by RESOURCE_ID and the office details through
            // its BRANCH_OFFICE_ID; a computer with several membership rows appears once per row.
            selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while forming selectQuery for computers", e);
        }
        return selectQuery;
    }

    /**
     * Lists technician logins with domain and scope, keeping only logins whose AaaUserStatus
     * STATUS is the string "ACTIVE".
     */
    public SelectQuery getSltQryForTechnicians() {
        out.log(Level.INFO, "Entering into getSltQryForTechnicians Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));

        selectQuery.addSelectColumn(new Column("AaaLogin", "LOGIN_ID", "Tech ID"));
        selectQuery.addSelectColumn(new Column("AaaLogin", "NAME", "Tech Name"));
        selectQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME", "Tech Domain"));
        selectQuery.addSelectColumn(new Column("DCLoginExtn", "SCOPE", "Tech Scope"));

        // DCLoginExtn is keyed by LOGIN_ID, while AaaUserStatus is keyed by the login's USER_ID,
        // so the status belongs to the user behind the login.
        selectQuery.addJoin(new Join("AaaLogin", "DCLoginExtn", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
        selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));

        // Because the filter reads AaaUserStatus, a login with no matching status row has nothing
        // equal to "ACTIVE" and is dropped whatever the join code.
        selectQuery.setCriteria(new Criteria(new Column("AaaUserStatus", "STATUS"), "ACTIVE", 0));
        return selectQuery;
    }

    /**
     * Returns every UserResourceMapping row as a computer-to-technician pair, with no joins and no
     * filter.
     */
    public SelectQuery getSltQryForTechniciansToComputers() {
        out.log(Level.INFO, "Entering into getSltQryForTechniciansToComputers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceMapping"));

        selectQuery.addSelectColumn(new Column("UserResourceMapping", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("UserResourceMapping", "LOGIN_ID", "Tech ID"));
        return selectQuery;
    }

    /**
     * Builds the local group list: InvComputer rows matched to Resource by COMPUTER_ID, then to
     * InvGroups by that resource's ID. Each group row carries its computer's InvComputer
     * description and status, which repeat for every group on the same computer.
     */
    public SelectQuery getSltQryForGroups() {
        out.log(Level.INFO, "Entering into getSltQryForGroups Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));

        selectQuery.addSelectColumn(new Column("InvGroups", "COMPONENT_ID", "Group ID"));
        selectQuery.addSelectColumn(new Column("InvComputer", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("InvComputer", "STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME", "Group Name"));
        selectQuery.addSelectColumn(new Column("InvGroups", "IS_LOCAL_GROUP", "Local Group"));
        selectQuery.addSelectColumn(new Column("InvGroups", "SID", "SID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource ID"));

        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "InvGroups", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));

        return selectQuery;
    }

    /**
     * Builds the BIOS inventory. Like every per-device builder down to getSltQryForTPM, it starts
     * at the device table and follows one chain: the device COMPONENT_ID to InvHWComponent, whose
     * COMPUTER_ID ties the row to a computer, then HW_ID to InvHW for the name, then
     * MANUFACTURER_ID to InvManufacturer. Computer ID, Status and Description come from
     * InvHWComponent in each of them.
     */
    public SelectQuery getSltQryForBIOS() {
        out.log(Level.INFO, "Entering into getSltQryForBIOS Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvBios"));

        selectQuery.addSelectColumn(new Column("InvBios", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvBios", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvBios", "SMBIOS_VERSION", "SMBios Version"));
        selectQuery.addSelectColumn(new Column("InvBios", "RELEASE_DATE", "Release Date"));
        selectQuery.addSelectColumn(new Column("InvBios", "YEAR_OF_INSTALLATION", "Year of Installation"));
        selectQuery.addSelectColumn(new Column("InvBios", "FIRMWARE_TYPE", "Firmware Type"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        // All three chain joins pass 2; InvManufacturer is reached through InvHW, so the
        // manufacturer is the one on the InvHW row, not one stored on the component.
        selectQuery.addJoin(new Join("InvBios", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));

        return selectQuery;
    }

    /**
     * CD-ROM drive inventory on the shared chain. COMPONENT_ID is selected twice, from the drive
     * as Hardware ID and from InvHWComponent as Component ID; the join condition makes them equal.
     */
    public SelectQuery getSltQryForCDRomDrive() {
        out.log(Level.INFO, "Entering into getSltQryForCDRomDrive Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvCDROMDrive"));

        selectQuery.addSelectColumn(new Column("InvCDROMDrive", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS_DESCRIPTION", "Device Status Info"));
        selectQuery.addSelectColumn(new Column("InvCDROMDrive", "DRIVE_NAME", "Drive Name"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_ID", "Component ID"));

        selectQuery.addJoin(new Join("InvCDROMDrive", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Monitor inventory on the shared chain; the display name comes from InvHW.HW_NAME, labelled
     * Monitor Name rather than Name as in the other device builders.
     */
    public SelectQuery getSltQryForMonitor() {
        out.log(Level.INFO, "Entering into getSltQryForMonitor Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvMonitor"));

        selectQuery.addSelectColumn(new Column("InvMonitor", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "MONITOR_TYPE", "Monitor Type"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "SCREEN_HEIGHT", "Screen Height"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "SCREEN_WIDTH", "Screen Width"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "PIXELS_PER_INCH_HORIZONTAL", "Pixels Per Inch (Horizontal)"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "PIXELS_PER_INCH_VERTICAL", "Pixels Per Inch (Vertical)"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "INSTALLED_YEAR", "Installed Year"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "MONITOR_SIZE", "Monitor Size"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "SERIAL_NUMBER", "Serial Number"));
        selectQuery.addSelectColumn(new Column("InvMonitor", "INSTALLED_WEEK", "Installed Week"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Monitor Name"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvMonitor", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Disk drive inventory on the shared chain; the GB size columns are read as stored and nothing
     * is converted here.
     */
    public SelectQuery getSltQryForDiskDrives() {
        out.log(Level.INFO, "Entering into getSltQryForDiskDrives Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvDiskDrive"));

        selectQuery.addSelectColumn(new Column("InvDiskDrive", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "TOTAL_SIZE_GB", "Total size (in GB)"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "FREE_SPACE_GB", "Free size (in GB)"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "TOTAL_CYLINDERS", "Total Cylinders"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "BYTES_PER_SECTOR", "Bytes per Second"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "SECTOR_PER_TRACK", "Sector per Track"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "CAPTION", "Caption"));
        selectQuery.addSelectColumn(new Column("InvDiskDrive", "SERIAL_NUMBER", "Serial Number"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvDiskDrive", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Mapped logical disk inventory on the shared chain. It selects nothing from InvHW or
     * InvManufacturer, yet still joins them, so those tables still take part in matching each
     * component row.
     */
    public SelectQuery getSltQryForLogicalDisk() {
        out.log(Level.INFO, "Entering into getSltQryForLogicalDisk Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvMappedLogicalDisk"));

        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "CONNECTION_STATE", "Connection State"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "DISPLAY_TYPE", "Display Type"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "ACCESS_MASK", "Access Mask"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "PERSISTENT", "Persistant"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "PROVIDER_NAME", "Provider Name"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "REMOTE_PATH", "Remote Path"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "RESOURCE_TYPE", "Resource Type"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "USER_NAME", "User Name"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "FILE_SYSTEM", "File System"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "FREE_SPACE_GB", "Free Space (in GB)"));
        selectQuery.addSelectColumn(new Column("InvMappedLogicalDisk", "SIZE_GB", "Size (in GB)"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvMappedLogicalDisk", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Motherboard inventory on the shared chain; product, model and part number come from
     * InvMotherboard and the manufacturer from InvManufacturer through InvHW.
     */
    public SelectQuery getSltQryForMotherBoard() {
        out.log(Level.INFO, "Entering into getSltQryForMotherBoard Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvMotherboard"));

        selectQuery.addSelectColumn(new Column("InvMotherboard", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "SERIAL_NUMBER", "Serial Number"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "PRODUCT", "Product"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "MODEL", "Model"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "INSTALL_DATE", "Installed at"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "PART_NUMBER", "Part Number"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "HOSTING_BOARD", "Hosting board"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "PRIMARY_BUS_TYPE", "Primary Bus Type"));
        selectQuery.addSelectColumn(new Column("InvMotherboard", "SECONDARY_BUS_TYPE", "Secondary Bus Type"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvMotherboard", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Keyboard inventory on the shared chain; besides the name and manufacturer it reports only
     * the InvHWComponent fields.
     */
    public SelectQuery getSltQryForKeyBoard() {
        out.log(Level.INFO, "Entering into getSltQryForKeyBoard Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvKeyboard"));

        selectQuery.addSelectColumn(new Column("InvKeyboard", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvKeyboard", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Mouse inventory on the shared chain; like getSltQryForLogicalDisk it joins InvHW and
     * InvManufacturer without selecting from them.
     */
    public SelectQuery getSltQryForMouse() {
        out.log(Level.INFO, "Entering into getSltQryForMouse Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvMouse"));

        selectQuery.addSelectColumn(new Column("InvMouse", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvMouse", "NUMBER_OF_BUTTONS", "No. of Buttons"));
        selectQuery.addSelectColumn(new Column("InvMouse", "HANDEDNESS", "Handedness"));
        selectQuery.addSelectColumn(new Column("InvMouse", "DEVICE_INTERFACE", "Device Interface"));
        selectQuery.addSelectColumn(new Column("InvMouse", "POINTING_TYPE", "Pointing Type"));
        selectQuery.addSelectColumn(new Column("InvMouse", "LOCATION_PATH", "Location Path"));
        selectQuery.addSelectColumn(new Column("InvMouse", "DRIVER_INF_DATE", "Driver Inf. Date"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvMouse", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Network adapter inventory on the shared chain; DNS, DHCP lease and IP settings are per
     * adapter row, so a computer with several adapters yields several rows with the same Computer
     * ID.
     */
    public SelectQuery getSltQryForNWAdapter() {
        out.log(Level.INFO, "Entering into getSltQryForNWAdapter Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvNetworkAdapter"));

        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DNS_DOMAIN", "DNS Domain"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DNS_HOST_NAME", "DNS Host Name"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "IS_DHCP_ENABLED", "DHCP Enabled"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DHCP_LEASE_OBTAINED", "DHCP Lease Obtained on"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DHCP_EXPIRED", "DHCP Lease Expires on"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DHCP_SERVER", "DHCP Server"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "IP_ADDR", "IP Address"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "IP_SUBNET", "IP Subnet"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DEFAULT_IP_GATEWAY", "Default IP Gateway"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "DNS_SERVER_SEARCH_ORDER", "DNS Server Search Order"));
        selectQuery.addSelectColumn(new Column("InvNetworkAdapter", "NET_CONNECTION_STATUS", "Connection Status"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvNetworkAdapter", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Physical memory inventory on the shared chain, one row per memory component; no InvHW or
     * InvManufacturer column is selected.
     */
    public SelectQuery getSltQryForPhysicalMemory() {
        out.log(Level.INFO, "Entering into getSltQryForPhysicalMemory Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvPhysicalMemory"));

        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "CAPACITY", "Supported RAM (in GB)"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "MEMORY_TYPE", "Memory Type"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "DEVICE_LOCATOR", "Device Locator"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "SPEED", "Speed (in MHz)"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "FREQUENCY", "Frequency"));
        selectQuery.addSelectColumn(new Column("InvPhysicalMemory", "BANK_LABEL", "Bank Label"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvPhysicalMemory", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Modem inventory on the shared chain; baud rates and model come from InvPOTSModem, and InvHW
     * and InvManufacturer are joined but not selected.
     */
    public SelectQuery getSltQryForPOTSModem() {
        out.log(Level.INFO, "Entering into getSltQryForPOTSModem Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvPOTSModem"));

        selectQuery.addSelectColumn(new Column("InvPOTSModem", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvPOTSModem", "TYPE", "Type"));
        selectQuery.addSelectColumn(new Column("InvPOTSModem", "ATTACHED_TO_PORT", "Attached to Port"));
        selectQuery.addSelectColumn(new Column("InvPOTSModem", "MAX_BAUD_RATE_TO_PHONE", "Max. Baud Rate to Phone"));
        selectQuery.addSelectColumn(new Column("InvPOTSModem", "MAX_BAUD_RATE_TO_PORT", "Max. Baud Rate to Port"));
        selectQuery.addSelectColumn(new Column("InvPOTSModem", "MODEL", "Model"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvPOTSModem", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Processor inventory on the shared chain; speed, voltage and core count are taken as stored
     * in InvProcessor, and the name from InvHW.
     */
    public SelectQuery getSltQryForProcessors() {
        out.log(Level.INFO, "Entering into getSltQryForProcessors Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvProcessor"));

        selectQuery.addSelectColumn(new Column("InvProcessor", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "CLOCK_SPEED", "Processor Speed (in MHz)"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "STEPPING", "Stepping"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "FAMILY", "Family"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "CHIP_SOCKET_TYPE", "Chip Socket Type"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "VOLTAGE_CAPABILITY", "Voltage (in Volts)"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvProcessor", "NO_OF_CORES", "No. of Cores"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvProcessor", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Serial port inventory on the shared chain, reporting the binary transfer flag and the
     * maximum baud rate.
     */
    public SelectQuery getSltQryForSerialPort() {
        out.log(Level.INFO, "Entering into getSltQryForSerialPort Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSerialPort"));

        selectQuery.addSelectColumn(new Column("InvSerialPort", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvSerialPort", "IS_BINARY_DATA_TRANSFERED", "Binary Data Transferred"));
        selectQuery.addSelectColumn(new Column("InvSerialPort", "MAX_BAUD_RATE", "Max. Baud Rate"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvSerialPort", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Video controller inventory on the shared chain; adapter RAM, resolutions and driver version
     * come from InvVideoController.
     */
    public SelectQuery getSltQryForVideoController() {
        out.log(Level.INFO, "Entering into getSltQryForVideoController Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvVideoController"));

        selectQuery.addSelectColumn(new Column("InvVideoController", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "COMPATIBILITY", "Compatibility"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "ADAPTER_RAM", "Adapter RAM (in Bytes)"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "HORIZONTAL_RESOLUTION", "Horizontal Resolution"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "VERTICAL_RESOLUTION", "Vertical Resolution"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "DRIVER_VERSION", "Driver Version"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "INSTALL_DATE", "Installed at"));
        selectQuery.addSelectColumn(new Column("InvVideoController", "VIDEO_PROCESSOR", "Video Processor Name"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvVideoController", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * TPM inventory on the shared chain; the activation, enable and ownership flags are read from
     * InvTPM.
     */
    public SelectQuery getSltQryForTPM() {
        out.log(Level.INFO, "Entering into getSltQryForTPM Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvTPM"));

        selectQuery.addSelectColumn(new Column("InvTPM", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvTPM", "MANUFACTURER_VERSION", "Manufacturer Version"));
        selectQuery.addSelectColumn(new Column("InvTPM", "SPEC_VERSION", "Specific Version"));
        selectQuery.addSelectColumn(new Column("InvTPM", "IS_ACTIVATED", "Activated"));
        selectQuery.addSelectColumn(new Column("InvTPM", "IS_ENABLED", "Enabled"));
        selectQuery.addSelectColumn(new Column("InvTPM", "IS_OWNED", "Owned"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));
        selectQuery.addJoin(new Join("InvTPM", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        return selectQuery;
    }

    /**
     * USB controller inventory, built differently from the other device builders: instead of
     * starting at a device table it starts at InvComputer, takes every InvHWComponent of each
     * computer and keeps those whose InvHW COMPONENT_TYPE is 14. InvComponent is joined on
     * COMPONENT_ID and adds no columns.
     */
    public SelectQuery getSltQryForUSBController() {
        out.log(Level.INFO, "Entering into getSltQryForUSBController Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));

        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvHW", "HW_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS_DESCRIPTION", "Device Status Info"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvComputer", "InvHWComponent", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("InvHW", "COMPONENT_TYPE"), Integer.valueOf(14), 0));
        return selectQuery;
    }

    /**
     * Printer inventory on the shared chain plus the connected user: InvHWComponent.COMPONENT_ID
     * is matched to InvHWInstalledToUserRel.HW_INSTALLED_ID, and USER_COMPONENT_ID from there to
     * InvSystemUsers. These two joins pass 1, unlike the chain's 2, and a printer linked to
     * several users appears once per user.
     */
    public SelectQuery getSltQryForPrinters() {
        out.log(Level.INFO, "Entering into getSltQryForPrinters Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvPrinter"));

        selectQuery.addSelectColumn(new Column("InvPrinter", "COMPONENT_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "DRIVER_NAME", "Printer Name"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "CAPTION", "Connected User"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "DEFAULT", "Default Printer"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "PORT_NAME", "Port Name"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "SERVER_NAME", "Server Name"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "LOCAL", "Local Printer"));
        selectQuery.addSelectColumn(new Column("InvPrinter", "IS_SHARED_PRINTER", "Shared Printer"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_DESC", "Description"));

        selectQuery.addJoin(new Join("InvPrinter", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"HW_INSTALLED_ID"}, 1));
        selectQuery.addJoin(new Join("InvHWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));

        return selectQuery;
    }

    /**
     * Builds the software catalogue: each InvSW row with its manufacturer, license usage and
     * compliance description, categories and licenses. Categories and licenses come through
     * relation tables, so a title with 2 categories and 3 licenses appears 2 x 3 = 6 times.
     */
    public SelectQuery getSltQryForSWDetails() {
        out.log(Level.INFO, "Entering into getSltQryForSWDetails Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));

        selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_ID", "Software ID"));
        selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_NAME", "Software Name"));
        selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_VERSION", "Software Version"));
        selectQuery.addSelectColumn(new Column("InvSW", "DISPLAY_NAME", "Display Name"));
        selectQuery.addSelectColumn(new Column("InvSW", "SW_TYPE", "Software Type"));
        selectQuery.addSelectColumn(new Column("InvSW", "IS_USAGE_PROHIBITED", "Prohibited Software"));
        selectQuery.addSelectColumn(new Column("InvSW", "IS_UNINSTALLABLE", "Uninstallable Software"));
        selectQuery.addSelectColumn(new Column("InvSW", "COMMENTS", "Comments"));
        selectQuery.addSelectColumn(new Column("InvSW", "SW_FAMILY", "Software Family"));
        selectQuery.addSelectColumn(new Column("InvSW", "EDITION_TYPE", "Edition Type"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvSWLicenseUsage", "INSTALLED_COPIES", "Installed Copies"));
        selectQuery.addSelectColumn(new Column("InvSWLicenseUsage", "REMAINING_COPIES", "Remaining Copies"));
        selectQuery.addSelectColumn(new Column("InvSWComplianceType", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("InvSWCategory", "SW_CATEGORY_NAME", "Software Category"));
        selectQuery.addSelectColumn(new Column("InvSWCategory", "CREATION_TIME", "Creation Time"));
        selectQuery.addSelectColumn(new Column("InvSWLicense", "TOTAL_COPIES", "Total Copies"));
        selectQuery.addSelectColumn(new Column("InvSWLicense", "LICENSE_OWNER", "License Owner"));
        selectQuery.addSelectColumn(new Column("InvSW", "IS_IN_USE", "Software State"));
        selectQuery.addSelectColumn(new Column("InvSW", "UPDATE_TYPE", "Update Type"));

        selectQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSWComplianceType", new String[]{"COMPLIANT_STATUS"}, new String[]{"COMPLIANCE_TYPE"}, 1));
        selectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
        selectQuery.addJoin(new Join("InvSWCategoryRel", "InvSWCategory", new String[]{"SW_CATEGORY_ID"}, new String[]{"SW_CATEGORY_ID"}, 1));
        // InvManagedSW is joined on SOFTWARE_ID with code 2 but supplies no column; it still takes
        // part in matching each software row.
        selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        // Licenses are linked by matching InvSW.SOFTWARE_ID to InvLicenseToSWRel.MANAGED_SW_ID,
        // then LICENSE_ID to InvSWLicense for total copies and owner.
        selectQuery.addJoin(new Join("InvSW", "InvLicenseToSWRel", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 1));
        selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 1));

        return selectQuery;
    }

    /**
     * Builds the alert list: each DCAlert with its type and module and, through
     * DCAlertsToComputerRel, the computer and its OS. Only alerts whose module ID is 5 are kept.
     */
    public SelectQuery getSltQryForAlerts() {
        out.log(Level.INFO, "Entering into getSltQryForAlerts Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCAlert"));

        selectQuery.addSelectColumn(new Column("DCAlert", "ALERT_ID", "Alert ID"));
        selectQuery.addSelectColumn(new Column("DCAlert", "ALERT_TYPE_ID", "Alert Type ID"));
        selectQuery.addSelectColumn(new Column("DCAlertType", "ALERT_TYPE", "Alert Type"));
        selectQuery.addSelectColumn(new Column("DCAlert", "ALERT_TIMESTAMP", "Alert Generation Time"));
        selectQuery.addSelectColumn(new Column("DCAlert", "ALERT_REMARKS", "Alert Remarks"));
        selectQuery.addSelectColumn(new Column("DCAlertsToComputerRel", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("DCAlertsToComputerRel", "COMPUTER_NAME", "Computer Name"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_NAME", "Operating System"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION", "OS Version"));
        selectQuery.addSelectColumn(new Column("DCAlertType", "ALERT_LEVEL", "Alert Level"));
        selectQuery.addSelectColumn(new Column("DCAlertType", "EMAIL_ALERT", "Email Alert"));
        selectQuery.addSelectColumn(new Column("DCAlertType", "MODULE_ID", "Module ID"));
        selectQuery.addSelectColumn(new Column("DCAlertType", "SHOW_ALERT", "Display Alert"));
        selectQuery.addSelectColumn(new Column("DCModule", "MODULE_NAME", "Module Name"));

        selectQuery.addJoin(new Join("DCAlert", "DCAlertType", new String[]{"ALERT_TYPE_ID"}, new String[]{"ALERT_TYPE_ID"}, 2));
        selectQuery.addJoin(new Join("DCAlertType", "DCModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
        selectQuery.addJoin(new Join("DCAlert", "DCAlertsToComputerRel", new String[]{"ALERT_ID"}, new String[]{"ALERT_ID"}, 1));
        // Computer, ManagedComputer and Resource are chained on RESOURCE_ID from the alert's
        // computer link; ManagedComputer and Resource supply no columns here.
        selectQuery.addJoin(new Join("DCAlertsToComputerRel", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("Computer", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));

        // The filter reads DCModule, reached through the alert type, so an alert is kept according
        // to its type's MODULE_ID.
        selectQuery.setCriteria(new Criteria(new Column("DCModule", "MODULE_ID"), Integer.valueOf(5), 0));
        return selectQuery;
    }

    /**
     * Builds installed-software rows per computer: InvComputer to Resource by COMPUTER_ID, then
     * InvSWInstalled by that resource, with the software, its license usage and compliance type,
     * and the linked user. Only computers whose ManagedComputer MANAGED_STATUS is 61 are kept.
     */
    public SelectQuery getSltQryForComputerToSW() {
        out.log(Level.INFO, "Entering into getSltQryForComputerToSW Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));

        selectQuery.addSelectColumn(new Column("InvSWInstalled", "COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "SOFTWARE_ID", "Software ID"));
        selectQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "INSTALLED_DATE", "Installed Date"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "UNINSTALL_STRING", "Uninstall String"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "UNINSTALL_STATUS", "Uninstall Status"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "UNINSTALL_REMARKS", "Uninstall Remarks"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "DETECTED_TIME", "Detected at"));
        selectQuery.addSelectColumn(new Column("InvSW", "INSTALLED_FORMAT", "Installed Format"));
        selectQuery.addSelectColumn(new Column("InvSW", "COMMENTS", "Comments"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "LOCATION", "Installed Location"));
        selectQuery.addSelectColumn(new Column("InvSWInstalled", "INSTALLED_USERS_LOGIN", "Installed User Account"));
        selectQuery.addSelectColumn(new Column("InvSW", "UPDATE_SOURCE", "Update Source"));
        selectQuery.addSelectColumn(new Column("InvSW", "UPDATED_TIME", "Updated at"));
        // NAME and DOMAIN are read from InvSystemUsers, reached through InvSWInstalledToUserRel,
        // so they describe the user entry linked to the installation.
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "NAME", "Computer Name"));
        selectQuery.addSelectColumn(new Column("InvSWLicenseUsage", "COMPLIANT_STATUS", "Compliance Status"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "DOMAIN", "Domain"));
        selectQuery.addSelectColumn(new Column("InvComputer", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("InvSWComplianceType", "COMPLIANCE_TYPE", "Compliance Type"));
        selectQuery.addSelectColumn(new Column("InvSWInstalledToUserRel", "SW_INSTALLED_ID"));

        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        // License usage is matched per software, not per computer, so every computer with the same
        // SOFTWARE_ID shows the same compliance status.
        selectQuery.addJoin(new Join("InvSWInstalled", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSWComplianceType", new String[]{"COMPLIANT_STATUS"}, new String[]{"COMPLIANCE_ID"}, 1));
        selectQuery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, 1));
        selectQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Builds software usage rows from the metering summary, one per summary row, with the rule's
     * file name, definition name and creator from AppDefinitionDetails, kept only for managed
     * computers with status 61.
     */
    public SelectQuery getSltQryForSWUsage() {
        out.log(Level.INFO, "Entering into getSltQryForSWUsage Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsageSummary"));

        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID", "Software ID"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "PRODUCT_NAME", "Product Name"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "PRODUCT_VERSION", "Product Version"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "LAST_USED", "Last Used"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "UPDATED_TIME", "Last Updated"));
        selectQuery.addSelectColumn(new Column("AppDefinitionDetails", "FILE_NAME", "File Name"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "FILE_VERSION", "Fie Version"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_TIME", "Usage Duration (in Mins)"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_COUNT", "Usage Count"));
        selectQuery.addSelectColumn(new Column("InvSoftwareMeteringUsageSummary", "TOTAL_DENIED_COUNT", "Total Denied Count"));
        selectQuery.addSelectColumn(new Column("AppDefinitionDetails", "DEFINITION_NAME", "Rule Name"));
        selectQuery.addSelectColumn(new Column("AppDefinitionDetails", "ADDED_BY", "Created by"));

        selectQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary", "AppDefinitionDetails", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, 2));
        selectQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Lists group-to-computer pairs from InvGroups, kept only when the computer's ManagedComputer
     * row has MANAGED_STATUS 61.
     */
    public SelectQuery getSltQryForComputerAndGroup() {
        out.log(Level.INFO, "Entering into getSltQryForComputerAndGroup Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvGroups"));

        selectQuery.addSelectColumn(new Column("InvGroups", "COMPONENT_ID", "Group ID"));
        selectQuery.addSelectColumn(new Column("InvGroups", "COMPUTER_ID", "Computer ID"));
        selectQuery.addJoin(new Join("InvGroups", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Builds share rows: InvComputer to Resource by COMPUTER_ID, then the InvShares of that
     * resource. No managed-status value is tested even though ManagedComputer is joined.
     */
    public SelectQuery getSltQryForShareDetails() {
        out.log(Level.INFO, "Entering into getSltQryForShareDetails Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));

        selectQuery.addSelectColumn(new Column("InvShares", "COMPONENT_ID", "Share ID"));
        selectQuery.addSelectColumn(new Column("InvShares", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvShares", "NAME", "Share Name"));
        selectQuery.addSelectColumn(new Column("InvShares", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("InvShares", "TYPE", "Share Type"));
        selectQuery.addSelectColumn(new Column("InvShares", "PATH", "Path"));
        selectQuery.addSelectColumn(new Column("InvShares", "USER_LIMIT", "Maximum Connections"));

        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "InvShares", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
        // InvSharePermissions is matched on the share NAME alone and supplies no column; each
        // share row appears once for every permission row with that name.
        selectQuery.addJoin(new Join("InvShares", "InvSharePermissions", new String[]{"NAME"}, new String[]{"SHARE_NAME"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds user account rows per computer: InvComputer to Resource and ManagedComputer by the
     * computer ID, and InvSystemUsers by COMPUTER_ID. User Name comes from the Resource row
     * reached through the computer ID, while the other account fields come from InvSystemUsers.
     */
    public SelectQuery getSltQryForUserAccounts() {
        out.log(Level.INFO, "Entering into getSltQryForUserAccounts Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));

        selectQuery.addSelectColumn(new Column("InvSystemUsers", "COMPONENT_ID", "User Account ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME", "User Name"));
        selectQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "ACCOUNT_TYPE", "Account Type"));
        selectQuery.addSelectColumn(new Column("InvComputer", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "DOMAIN", "Domain"));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME", "Full Name"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "SID"));
        selectQuery.addSelectColumn(new Column("InvComputer", "STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "IS_LOCAL_ACCOUNT", "Local Account"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "IS_LOCKOUT", "Lockout Account"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "IS_DISABLED", "Disabled Account"));
        selectQuery.addSelectColumn(new Column("InvComputer", "CAPTION", "Caption"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "IS_PASSWORD_CHANGEABLE", "Password Changeable"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "IS_PASSWORD_REQUIRED", "Password Required"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "SID_TYPE", "SID Type"));
        selectQuery.addSelectColumn(new Column("InvSystemUsers", "PASSWORD_EXPIRES", "Password Expires"));

        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("InvComputer", "InvSystemUsers", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds certificate rows, one per certificate-to-computer link, with the certificate's fields
     * and the linked computer ID; CERT_REL_ID is selected without an alias to identify the link.
     */
    public SelectQuery getSltQryForCertificateInfo() {
        out.log(Level.INFO, "Entering into getSltQryForCertificateInfo Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvCertificates"));

        selectQuery.addSelectColumn(new Column("InvCertToComputerRel", "CERT_REL_ID"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "CERTIFICATE_ID", "Certificate ID"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "ISSUED_TO", "Issued to"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "ISSUED_BY", "Issued by"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "FRIENDLY_NAME", "Friendly Name"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "SERIAL_NUMBER", "Serial Number"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "SIGN_ALGORITHM", "Signature Algorithm"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "ISSUER_FULL_NAME", "Issuer Full Name"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "VALID_FROM", "Valid from"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "VALID_TO", "Valid Until"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "STATUS", "Certificate Status"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "SUBJECT", "Subject"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "CERTIFICATE_TYPE", "Certificate Type"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "ALERT_SENT", "Alert Sent"));
        selectQuery.addSelectColumn(new Column("InvCertToComputerRel", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "PUBLIC_KEY_LENGTH", "Public Key Length"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "SIGN_HASH_ALGORITHM", "Signature Hash Algorithm"));
        selectQuery.addSelectColumn(new Column("InvCertificates", "SIGN_ALGORITHM_OID", "Signature Algorithm OID"));

        selectQuery.addJoin(new Join("InvCertificates", "InvCertToComputerRel", new String[]{"CERTIFICATE_ID"}, new String[]{"CERTIFICATE_ID"}, 2));
        selectQuery.addJoin(new Join("InvCertToComputerRel", "InvComputer", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        // InvCertificateStatus is matched on STATUS = STATUS_ID but supplies no column;
        // Certificate Status shows the raw STATUS value.
        selectQuery.addJoin(new Join("InvCertificates", "InvCertificateStatus", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds device driver rows with device name, type and manufacturer from InvDevice and its
     * lookups, kept only for drivers whose computer has MANAGED_STATUS 61.
     */
    public SelectQuery getSltQryForDrives() {
        out.log(Level.INFO, "Entering into getSltQryForDrives Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvDeviceDriver"));

        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "COMPONENT_ID", "Driver ID"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvDevice", "DEVICE_NAME", "Device Name"));
        selectQuery.addSelectColumn(new Column("InvDeviceType", "DEVICE_TYPE", "Device Type"));
        selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DRIVER_VERSION", "Driver Version"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DIGITAL_SIGNER", "Digital Signer"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DRIVER_DATE", "Driver Date"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "INSTALLED_DATE", "Installed at"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DEVICE_CLASS", "Device Class"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "INF_FILE_NAME", "INF File Name"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DRIVER_PROVIDER", "Driver Provider"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "LOCATION", "Location"));
        selectQuery.addSelectColumn(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID", "Device Instance ID"));
        selectQuery.addSelectColumn(new Column("InvDevice", "DETECTED_TIME", "Detected at"));

        selectQuery.addJoin(new Join("InvDeviceDriver", "InvDevice", new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("InvDevice", "InvDeviceType", new String[]{"DEVICE_TYPE_ID"}, new String[]{"DEVICE_TYPE_ID"}, 2));
        // The manufacturer here is the device's, matched through InvDevice.MANUFACTURER_ID rather
        // than through the InvHW chain the hardware builders use.
        selectQuery.addJoin(new Join("InvDevice", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        selectQuery.addJoin(new Join("InvDeviceDriver", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Builds file scan rows: each scan rule with its extensions and its per-computer scan
     * summaries. A rule with 2 extensions and summaries from 5 computers yields 2 x 5 = 10 rows.
     */
    public SelectQuery getSltQryForFileDetails() {
        out.log(Level.INFO, "Entering into getSltQryForFileDetails Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvFileScanRules"));

        // RULE_ID is selected twice, once bare from the summary and once aliased from the rule;
        // the join makes them equal.
        selectQuery.addSelectColumn(new Column("InvComputerFileScanSummary", "RULE_ID"));
        selectQuery.addSelectColumn(new Column("InvComputerFileScanSummary", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "RULE_ID", "Rule ID"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "RULE_NAME", "Rule Name"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "IS_RULE_ENABLED", "Rule Enabled"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "PATH_TO_SCAN", "Path to Scan"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "ADDED_BY", "Added by"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "ADDED_TIME", "Added Time"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "MODIFIED_BY", "Modified by"));
        selectQuery.addSelectColumn(new Column("InvFileScanRules", "MODIFIED_TIME", "Modified Time"));
        selectQuery.addSelectColumn(new Column("InvFileScanRulesExtn", "FILE_EXTENSION", "File Extension"));
        selectQuery.addSelectColumn(new Column("InvComputerFileScanSummary", "LOGICAL_DRIVE", "Logical Drive"));
        selectQuery.addSelectColumn(new Column("InvComputerFileScanSummary", "NO_OF_FILES", "No. of Files"));
        selectQuery.addSelectColumn(new Column("InvComputerFileScanSummary", "TOTAL_SIZE", "Total Size (in MB)"));

        selectQuery.addJoin(new Join("InvFileScanRules", "InvComputerFileScanSummary", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
        selectQuery.addJoin(new Join("InvFileScanRules", "InvFileScanRulesExtn", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds antivirus status rows, one per InvAntivirusStatus row, reached through InvComputer
     * and Resource to ManagedComputer; no managed-status value is tested.
     */
    public SelectQuery getSltQryForAntiVirus() {
        out.log(Level.INFO, "Entering into getSltQryForAntiVirus Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAntivirusStatus"));

        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "ANTIVIRUS_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "MANUFACTURER", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "LICENSE_STATUS", "License Status"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "PROTECTION_STATUS", "Protection Status"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "INSTALLATION_PATH", "Installation Path"));
        selectQuery.addSelectColumn(new Column("InvAntivirusStatus", "LAST_ACCESS_TIME", "Last Accessed Time"));
        selectQuery.addJoin(new Join("InvAntivirusStatus", "InvComputer", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds firewall rows by joining each InvFirewallStatus row to the computer's
     * InvWindowsFirewallStatus on COMPUTER_ID; a computer with two firewall rows repeats the
     * Windows profile columns on both.
     */
    public SelectQuery getSltQryForFirewall() {
        out.log(Level.INFO, "Entering into getSltQryForFirewall Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvFirewallStatus"));

        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "FIREWALL_NAME", "Name"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "VERSION", "Version"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "MANUFACTURER", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "PROTECTION_STATUS", "Protection Status"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "INSTALLATION_PATH", "Installation Path"));
        selectQuery.addSelectColumn(new Column("InvFirewallStatus", "LAST_ACCESS_TIME", "Last Accessed Time"));
        selectQuery.addSelectColumn(new Column("InvWindowsFirewallStatus", "STANDARD_PROFILE_STATUS", "Standard Profile Status"));
        selectQuery.addSelectColumn(new Column("InvWindowsFirewallStatus", "DOMAIN_PROFILE_STATUS", "Domain Profile Status"));
        selectQuery.addSelectColumn(new Column("InvWindowsFirewallStatus", "PUBLIC_PROFILE_STATUS", "Public Profile Status"));
        selectQuery.addSelectColumn(new Column("InvWindowsFirewallStatus", "IS_EXTERNAL_FIREWALL_ENABLED", "External Firewall Enabled"));
        selectQuery.addSelectColumn(new Column("InvWindowsFirewallStatus", "EXTERNAL_FIREWALL_NAME", "External Firewall Name"));

        selectQuery.addJoin(new Join("InvFirewallStatus", "InvWindowsFirewallStatus", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvFirewallStatus", "InvComputer", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds BitLocker status rows per stored computer and logical drive, with the same
     * InvComputer, Resource and ManagedComputer chain as the antivirus and firewall builders.
     */
    public SelectQuery getSltQryForEncryption() {
        out.log(Level.INFO, "Entering into getSltQryForEncryption Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvBitlockerStatus"));

        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "LOGICAL_DRIVE", "Logical Drive"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "PROTECTION_STATUS", "Protection Status"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "ENCRYPTION_STATUS", "Encryption Status"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "ENCRYPTION_METHOD", "Encryption Method"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "LOCK_STATUS", "Lock Status"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "VOLUME_TYPE", "Volume Type"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "RECOVERY_KEY_STATUS", "Recovery Key Status"));
        selectQuery.addSelectColumn(new Column("InvBitlockerStatus", "LAST_UPDATED_TIME", "Last Updated Time"));

        selectQuery.addJoin(new Join("InvBitlockerStatus", "InvComputer", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds logon rows from UserLogonInfo. Resource is joined twice: once plainly for the user
     * resource and once under the alias ComputerResource for the computer, so the computer's
     * ManagedComputer row can be reached and filtered on MANAGED_STATUS 61.
     */
    public SelectQuery getSltQryForUserLogon() {
        out.log(Level.INFO, "Entering into getSltQryForUserLogon Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserLogonInfo"));

        selectQuery.addSelectColumn(new Column("UserLogonInfo", "RECORD_ID", "Audit ID"));
        selectQuery.addSelectColumn(new Column("ComputerResource", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("UserLogonInfo", "USER_RESOURCE_ID", "User Account ID"));
        selectQuery.addSelectColumn(new Column("UserLogonInfo", "LOGON_TIME", "Logon Time"));
        selectQuery.addSelectColumn(new Column("UserLogonInfo", "LOGOFF_TIME", "Logoff Time"));

        selectQuery.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        // The alias lets this second Resource join sit beside the first; Computer ID is read from
        // ComputerResource, not from Resource.
        selectQuery.addJoin(new Join(new Table("UserLogonInfo"), new Table("Resource", "ComputerResource"), new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("Resource", "ComputerResource"), new Table("ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        return selectQuery;
    }

    /**
     * Builds USB audit rows: each device's details joined with its connection events on
     * USB_DEVICE_ID and with its type name, so a device connected 4 times yields 4 rows.
     */
    public SelectQuery getSltQryForUSBAudit() {
        out.log(Level.INFO, "Entering into getSltQryForUSBAudit Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvUSBDeviceDetails"));

        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "UNIQUE_ID"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceDetails", "USB_DEVICE_ID", "USB Device ID"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceDetails", "DEVICE_NAME", "Device Name"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "CONNECTED_USER", "Connected User Name"));
        selectQuery.addSelectColumn(new Column("USBDeviceType", "DEVICENAME", "Device Type"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceDetails", "DEVICE_MANUFACTURER", "Manufacturer"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceDetails", "DEVICE_INSTANCE_ID", "Device Instance ID"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "DEVICE_INSERTED_TIME", "Connected at"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "DEVICE_REMOVED_TIME", "Disconnected at"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "TIME_DURATION", "Usage Duration"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceDetails", "DEVICE_GUID", "GUID"));
        selectQuery.addSelectColumn(new Column("InvUSBDeviceEvents", "STATUS", "Status"));

        // The device type is matched from USB_DEVICE_TYPE_ID to USBDeviceType.RESOURCE_TYPE_ID.
        selectQuery.addJoin(new Join("InvUSBDeviceDetails", "USBDeviceType", new String[]{"USB_DEVICE_TYPE_ID"}, new String[]{"RESOURCE_TYPE_ID"}, 2));
        selectQuery.addJoin(new Join("InvUSBDeviceDetails", "InvUSBDeviceEvents", new String[]{"USB_DEVICE_ID"}, new String[]{"USB_DEVICE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds scheduled task rows from ScheduledTaskDetails and TaskDetails with their user and
     * customer links; TaskToCustomerRel is joined but supplies no column.
     */
    public SelectQuery getSltQryForScheduledTask() {
        out.log(Level.INFO, "Entering into getSltQryForScheduledTask Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));

        selectQuery.addSelectColumn(new Column("ScheduledTaskDetails", "TASK_ID", "Task ID"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "TASKNAME", "Task Name"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "TYPE", "Task Type"));
        selectQuery.addSelectColumn(new Column("ScheduledTaskDetails", "REPEAT_FREQUENCY", "Repeat Frequency"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "OWNER", "Owner"));
        selectQuery.addSelectColumn(new Column("AaaUser", "CREATEDTIME", "Created Time"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "STARTTIME", "Start Time"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "COMPLETIONTIME", "Completion Time"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "STATUS", "Status"));
        selectQuery.addSelectColumn(new Column("TaskDetails", "REMARKS", "Remarks"));
        selectQuery.addSelectColumn(new Column("TaskToUserRel", "USER_ID", "User Account ID"));

        selectQuery.addJoin(new Join("ScheduledTaskDetails", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
        // A task linked to several users appears once per user, each row with that user's ID.
        selectQuery.addJoin(new Join("TaskDetails", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
        // AaaUser is matched on TaskToUserRel's USER_ID, so Created Time comes from the task's
        // user whoever last modified the task.
        selectQuery.addJoin(new Join("TaskToUserRel", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        selectQuery.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
        return selectQuery;
    }

    /**
     * Builds software audit rows: each InvAuditHistory row with its InvSWAuditHistory software and
     * the audit start time from InvAuditEntry.
     */
    public SelectQuery getSltQryForSWAudit() {
        out.log(Level.INFO, "Entering into getSltQryForSWAudit Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));

        selectQuery.addSelectColumn(new Column("InvAuditHistory", "INV_AUDIT_HISTORY_ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "AUDIT_ID", "Audit ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "OPERATION_TYPE", "Operation Type"));
        selectQuery.addSelectColumn(new Column("InvSWAuditHistory", "SOFTWARE_ID", "Software ID"));
        selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_NAME", "Software Name"));
        selectQuery.addSelectColumn(new Column("InvSW", "SW_TYPE", "Software Type"));
        selectQuery.addSelectColumn(new Column("InvAuditEntry", "AUDIT_START_TIME", "Audit Time"));

        selectQuery.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWAuditHistory", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvAuditEntry", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvComponent", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds hardware audit rows: each InvAuditHistory row with its InvHWAuditHistory details and
     * audit start time; InvComputer is joined on COMPUTER_ID but supplies no column.
     */
    public SelectQuery getSltQryForHWAudit() {
        out.log(Level.INFO, "Entering into getSltQryForHWAudit Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));

        selectQuery.addSelectColumn(new Column("InvAuditHistory", "INV_AUDIT_HISTORY_ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "AUDIT_ID", "Audit ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "COMPUTER_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("InvAuditHistory", "OPERATION_TYPE", "Operation Type"));
        selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HARDWARE_TYPE", "Hardware Type"));
        selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HARDWARE_NAME", "Hardware Name"));
        selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HARDWARE_DESC", "Hardware Description"));
        selectQuery.addSelectColumn(new Column("InvHWAuditHistory", "HW_DETAILS", "Audit Details"));
        selectQuery.addSelectColumn(new Column("InvAuditEntry", "AUDIT_START_TIME", "Audit Time"));

        selectQuery.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvAuditEntry", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2));
        selectQuery.addJoin(new Join("InvAuditHistory", "InvComputer", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Returns every InvHWComponent row as a component, hardware and computer ID triple, with no
     * joins or filter. Here Hardware ID is HW_ID, while in the per-device builders it is the
     * device's COMPONENT_ID.
     */
    public SelectQuery getSltQryForCompAndHWMapping() {
        out.log(Level.INFO, "Entering into getSltQryForCompandHWMapping Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "HW_ID", "Hardware ID"));
        selectQuery.addSelectColumn(new Column("InvHWComponent", "COMPUTER_ID", "Computer ID"));
        return selectQuery;
    }

    /**
     * Builds customer rows with CustomerInfo fields and their CustomerAddress details, matched on
     * CUSTOMER_ID; CustomerAddress.CUSTOMER_ID is repeated without an alias.
     */
    public SelectQuery getSltQryForCustomers() {
        out.log(Level.INFO, "Entering into getSltQryForCustomers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));

        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID", "Customer ID"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", "Customer Name"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_EMAIL", "Email"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "TIMEZONE", "Timezone"));
        selectQuery.addSelectColumn(new Column("CustomerAddress", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("CustomerAddress", "COMPANY_NAME", "Company Name"));
        selectQuery.addSelectColumn(new Column("CustomerAddress", "DESCRIPTION", "Description"));
        selectQuery.addSelectColumn(new Column("CustomerAddress", "WEB_URL", "Website"));

        selectQuery.addJoin(new Join("CustomerInfo", "CustomerAddress", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Builds billing rows: each CustomerBillingDetails row with its plan mapping, customer and
     * service plan, so unit costs sit next to consumed counts. For example 40 computers and a plan
     * cost of 2 per computer appear on the same row as NET_AMOUNT; nothing is computed here.
     */
    public SelectQuery getSltQryForBilling() {
        out.log(Level.INFO, "Entering into getSltQryForBilling Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerBillingDetails"));

        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID", "Billing ID"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "BILL_NO", "Bill No"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "START_DATE", "Start Date"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "END_DATE", "End Date"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "NO_OF_UNITS_CONSUMED", "No of Computers"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "NO_OF_MOBILES_CONSUMED", "No of Mobiles"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "NO_OF_SERVERS_CONSUMED", "No of Servers"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "NET_AMOUNT", "Net Amount"));
        selectQuery.addSelectColumn(new Column("CustomerBillingDetails", "IS_PAID", "Is Paid"));
        selectQuery.addSelectColumn(new Column("CustomerPlanMapping", "BILLING_CYCLE", "Billing Cycle"));
        selectQuery.addSelectColumn(new Column("CustomerPlanMapping", "DUE_DAYS", "Due Days"));
        selectQuery.addSelectColumn(new Column("CustomerPlanMapping", "BILLING_MAIL_ADDRESS", "Email Addresses"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID", "Customer ID"));
        selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", "Customer Name"));
        selectQuery.addSelectColumn(new Column("ServicePlan", "NAME", "ServicePlan Name"));
        selectQuery.addSelectColumn(new Column("ServicePlan", "CURRENCY", "Currency"));
        selectQuery.addSelectColumn(new Column("ServicePlan", "COST_PER_UNIT", "Cost Per Computer"));
        selectQuery.addSelectColumn(new Column("ServicePlan", "COST_PER_MOBILE", "Cost Per Mobile"));
        selectQuery.addSelectColumn(new Column("ServicePlan", "COST_PER_SERVER", "Cost Per Server"));

        selectQuery.addJoin(new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, 2));
        selectQuery.addJoin(new Join("CustomerPlanMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
        selectQuery.addJoin(new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, 2));
        return selectQuery;
    }

    /**
     * Lists billed computers from ComputerManagedDetails with resource name, domain and customer,
     * matched on RESOURCE_ID.
     */
    public SelectQuery getSltQryForBilledComputers() {
        out.log(Level.INFO, "Entering into getSltQryForBilledComputers Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComputerManagedDetails"));
        selectQuery.addSelectColumn(new Column("ComputerManagedDetails", "RESOURCE_ID", "Computer ID"));
        selectQuery.addSelectColumn(new Column("ComputerManagedDetails", "INSTALLED_TIME", "Agent Installed Time"));
        selectQuery.addSelectColumn(new Column("ComputerManagedDetails", "UNINSTALLED_TIME", "Agent Uninstalled Time"));
        selectQuery.addSelectColumn(new Column("ComputerManagedDetails", "BRANCH_OFFICE_NAME", "Remote Office Name"));
        selectQuery.addSelectColumn(new Column("ComputerManagedDetails", "OS_NAME", "Operating System"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME", "Computer Name"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Domain Name"));
        selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Customer ID"));
        selectQuery.addJoin(new Join("ComputerManagedDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }

    /**
     * Lists billed mobile devices from the table named by DEVICEMANAGEDDETAILS, with Resource
     * joined on RESOURCE_ID and its ID selected without an alias.
     */
    public SelectQuery getSltQryForBilledDevices() {
        out.log(Level.INFO, "Entering into getSltQryForBilledDevices Method");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DCIntegReportsQuery.DEVICEMANAGEDDETAILS));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "RESOURCE_ID", "Device ID"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "NAME", "Device Name"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "UDID", "UDID"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "IMEI", "IMEI"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "SERIAL_NUMBER", "Serial Number"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "ENROLLED_TIME", "Device Enrolled Time"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "UNENROLLED_TIME", "Device Un Enrolled Time"));
        selectQuery.addSelectColumn(new Column(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "CUSTOMER_ID", "Customer ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addJoin(new Join(DCIntegReportsQuery.DEVICEMANAGEDDETAILS, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        return selectQuery;
    }
}
