/*
 * Builds the database query behind a detailed table view that pairs assets linked to managed
 * computers with their TenableIOVulnerabilities records. getSelectQuery assembles an inner base
 * query over the asset, computer and vulnerability tables and wraps it as a derived table named
 * baseQuery. It then selects that table's aliased columns through an outer meta query and passes
 * the meta query, together with a separate flat reference query, to the inherited rearrangeJoins.
 * setCriteria works on a meta query of that shape: it reaches back into the base query for
 * request-driven filters, adds an ApplicablePatches.COUNT column, and then applies search, RBCA
 * and sort settings. Column aliases written as Table.COLUMN tie these builders together, so an
 * alias changed in one place must be changed everywhere it is referenced.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the view's query through the DCMetaQueryVRAction hooks. Its only field is the static
 * logger, so every query is rebuilt from the ViewContext passed in rather than from stored state.
 */
public class TPThreatsDetailedViewController extends DCMetaQueryVRAction {

    /**
     * Class-wide logger. Every exception caught in this class is logged here at INFO level and
     * then swallowed rather than rethrown.
     */
    private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    /**
     * Builds the complete view query in four steps: the base query from the request, a derived
     * table wrapping it, the outer meta query, and then an optional join rearrangement against the
     * reference query. Despite the throws clause, exceptions inside are logged and swallowed. The
     * result is null if the failure happens before the meta query exists, or the unrearranged meta
     * query if it happens later.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        try {
            SelectQuery baseQuery = getBaseQuery(viewCtx);
            // The name baseQuery is the table name that every outer column reference uses, in
            // getMetaQuery and in setCriteria, so it must not change independently of them.
            DerivedTable dtable = new DerivedTable("baseQuery", baseQuery);
            metaQuery = getMetaQuery(dtable);
            // The reference query is built fresh on each call and is only handed to
            // rearrangeJoins. Nothing here selects from it directly.
            SelectQuery referenceQuery = getReferenceQuery();
            // rearrangeJoins is inherited. A null return keeps the meta query as built; any other
            // return replaces it entirely.
            SelectQuery rearrangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
            if (rearrangedQuery != null) {
                metaQuery = rearrangedQuery;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error at getSelectQuery in TPThreatsDetailedViewController: ", e);
        }
        return metaQuery;
    }

    /**
     * Filters and extends a meta query built by getSelectQuery. The base query inside it gets a
     * resource test on TenableIOAsset plus optional equality filters from tpResourceId, tpThreatId
     * and tpPatchId. The meta query gets an ApplicablePatches.COUNT column, built one of two ways
     * depending on whether the view is sorted by it. Search, RBCA, view criteria and column sort
     * are then applied in that order, and any exception is logged, leaving whatever changes were
     * already made.
     */
    @Override
    public void setCriteria(final SelectQuery metaQuery, final ViewContext viewCtx) {
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            boolean isSortApplied = false;

            // Each parameter is null when absent, which skips its filter. A present but empty
            // value is still applied, as an equality filter against the empty string.
            final String resourceId = request.getParameter("tpResourceId");
            final String threatId = request.getParameter("tpThreatId");
            final String patchId = request.getParameter("tpPatchId");

            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(metaQuery);
            this.getBaseQueryFromMetaQuery(metaQuery);
            // Replaces any criteria the base query had and makes getCriteria() non-null, which the
            // and() calls below depend on. A filter moved above this line would be overwritten by
            // it.
            final Criteria tenableIoAssetCri = new Criteria(new Column("TenableIOAsset", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
            baseQuery.setCriteria(tenableIoAssetCri);
            // Filters on ManagedComputer.RESOURCE_ID, which the base query inner-joins to
            // TenableIOAsset on the same column.
            if (resourceId != null) {
                final Criteria resCri = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

                baseQuery.setCriteria(baseQuery.getCriteria().and(resCri));
            }
            if (threatId != null) {
                final Criteria threatCri = new Criteria(new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), threatId, QueryConstants.EQUAL);
                // Each filter is ANDed with the criteria set so far, so when several of
                // tpResourceId, tpThreatId and tpPatchId are given, all of them apply.
                baseQuery.setCriteria(baseQuery.getCriteria().and(threatCri));
            }
            // TenableIOVulnToPatchRel is joined into the base query only when tpPatchId is
            // present, the same condition that guards this filter. The join and the filter must
            // therefore stay tied to the same parameter.
            if (patchId != null) {
                final Criteria patchCri = new Criteria(new Column("TenableIOVulnToPatchRel", "FIXID"), patchId, QueryConstants.EQUAL);
                baseQuery.setCriteria(baseQuery.getCriteria().and(patchCri));
            }

            String sortColumn = request.getParameter("_SB");
            String sortOrder = request.getParameter("_SO");

            // When no _SO is sent, the value at index 13 of the view's first ACTableViewConfig row
            // replaces sortColumn, even if _SB was present. If _SO is present but _SB is not,
            // sortColumn stays null and the check below is false.
            if (sortOrder == null) {
                Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                sortColumn = (String) tableRow.get(13);
            }

            // The match is case-insensitive and must equal the alias given to the count column in
            // both branches below. Any other sort column, including null, takes the else branch.
            if ("ApplicablePatches.COUNT".equalsIgnoreCase(sortColumn)) {
                isSortApplied = true;
            }

            this.getBaseQueryFromMetaQuery(metaQuery);
            // Sorting on the patch count needs the count as a column of the base query
            if (isSortApplied) {
                // Builds a grouped query giving, for each vulnerability and resource, how many
                // AffectedPatchStatus rows exist for that vulnerability's fixes. Example:
                // vulnerability V with fixes F1 and F2, and status rows (F1,R1), (F2,R1) and
                // (F1,R2), gives (V,R1)=2 and (V,R2)=1.
                SelectQuery affectedPatchesCountSQ = new SelectQueryImpl(new Table("TenableIOVulnToPatchRel"));
                // The LEFT JOIN keeps fixes with no status row. Those form groups with a null
                // RESOURCE_ID, which COUNT reports as 0 and which the equality join below can
                // never match.
                affectedPatchesCountSQ.addJoin(new Join("TenableIOVulnToPatchRel", "AffectedPatchStatus", new String[]{"FIXID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN));
                affectedPatchesCountSQ.addSelectColumn(new Column("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"));
                Column patchesCount = new Column("AffectedPatchStatus", "PATCH_ID").count();
                patchesCount.setColumnAlias("ApplicablePatches.COUNT");
                affectedPatchesCountSQ.addSelectColumn(patchesCount);
                affectedPatchesCountSQ.addSelectColumn(new Column("AffectedPatchStatus", "RESOURCE_ID"));
                final List groupByList1 = new ArrayList();
                groupByList1.add(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"));
                groupByList1.add(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                // Grouping by exactly the two columns the join below compares gives at most one
                // derived row per base row, so joining it cannot multiply the view's rows.
                affectedPatchesCountSQ.setGroupByClause(new GroupByClause(groupByList1));
                final DerivedTable dt = new DerivedTable("AFFECTEDPATCHSTATUSDT", affectedPatchesCountSQ);
                final Criteria affectedPatchStatusResIDCri = new Criteria(new Column("TenableIOAsset", "RESOURCE_ID"), new Column("AFFECTEDPATCHSTATUSDT", "RESOURCE_ID"), QueryConstants.EQUAL);
                final Criteria affectedPatchStatusPatchIDCri = new Criteria(new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"), new Column("AFFECTEDPATCHSTATUSDT", "TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
                final Criteria cri = affectedPatchStatusResIDCri.and(affectedPatchStatusPatchIDCri);
                // The LEFT JOIN from TenableIOAsset keeps every asset and vulnerability row. Rows
                // with no matching group get null here, such as V on resource R3 in the example
                // above.
                baseQuery.addJoin(new Join(new Table("TenableIOAsset"), dt, cri, Join.LEFT_JOIN));
                // COALESCE turns that missing count into 0, so V on R3 shows 0 instead of null.
                final Column coalesceCol = Column.createFunction("COALESCE", new Object[]{new Column("AFFECTEDPATCHSTATUSDT", "ApplicablePatches.COUNT"), "0"});
                // Both branches type the column as CHAR and alias it ApplicablePatches.COUNT, so
                // the view gets the same column name and type either way.
                coalesceCol.setDataType("CHAR");
                coalesceCol.setColumnAlias("ApplicablePatches.COUNT");
                baseQuery.addSelectColumn(coalesceCol);
                // The outer query selects the count by the alias set just above, so the two names
                // must match.
                metaQuery.addSelectColumn(Column.getColumn("baseQuery", "ApplicablePatches.COUNT"));
            } else {
                // When the view is not sorted by it, the count is a scalar subquery in the meta
                // query's select list. It is correlated to each outer row through the criteria
                // below instead of being joined into the base query.
                SelectQuery affectedPatchesCountSQ = new SelectQueryImpl(new Table("TenableIOVulnToPatchRel"));
                affectedPatchesCountSQ.addJoin(new Join("TenableIOVulnToPatchRel", "AffectedPatchStatus", new String[]{"FIXID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN));
                affectedPatchesCountSQ.addSelectColumn(new Column("AffectedPatchStatus", "PATCH_ID").count());
                // These criteria reach the outer row through the baseQuery aliases
                // TenableIOAsset.RESOURCE_ID and TenableIOVulnerabilities.TENABLEIO_VULN_ID, which
                // getBaseQuery must keep selecting under those exact names.
                final Criteria resCri = new Criteria(Column.getColumn("baseQuery", "TenableIOAsset.RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
                final Criteria vulnCri = new Criteria(Column.getColumn("baseQuery", "TenableIOVulnerabilities.TENABLEIO_VULN_ID"), Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
                final Criteria cri = resCri.and(vulnCri);
                affectedPatchesCountSQ.setCriteria(cri);
                final List groupByList1 = new ArrayList();
                groupByList1.add(Column.getColumn("TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID"));
                groupByList1.add(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                // Because the criteria fix both grouping columns to one value each, the subquery
                // yields at most one row, as a scalar column requires. Example: V on R1 with
                // status rows for fixes F1 and F2 yields 2, while V on R3 with none yields no row.
                affectedPatchesCountSQ.setGroupByClause(new GroupByClause(groupByList1));
                final Column applicablePatchesCountDerivedCol = new DerivedColumn("ApplicablePatches.COUNT", affectedPatchesCountSQ);
                // A subquery that returns no row gives null, which COALESCE turns into 0.
                final Column coalesceCol = Column.createFunction("COALESCE", new Object[]{applicablePatchesCountDerivedCol, "0"});
                coalesceCol.setDataType("CHAR");
                coalesceCol.setColumnAlias("ApplicablePatches.COUNT");
                metaQuery.addSelectColumn(coalesceCol);
            }
            
            // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are non-empty. It is
            // set on the meta query, not on the base query.
            if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0)
                    && (request.getParameter("SEARCH_VALUE") != null) && (request.getParameter("SEARCH_VALUE").length() > 0)) {
                this.setSearchCriteria(metaQuery, viewCtx);
            }
            // The query returned by getRBCAQuery, not the earlier reference, is what
            // DMViewRetriver.criteria receives next.
            baseQuery = this.getRBCAQuery(baseQuery, viewCtx);
            DMViewRetriver.criteria(baseQuery, viewCtx);
            // Sorting is set last, after every column, including ApplicablePatches.COUNT, has been
            // added to the meta query.
            this.setColumnSort(metaQuery, viewCtx);


            // Renders the final meta query as SQL and logs it at INFO level on every call.
            String query1 = RelationalAPI.getInstance().getSelectSQL(metaQuery);
            logger.log(Level.INFO, "From TPThreatsDetailedViewController {0}", query1);
        } catch (final Exception e) {
            logger.log(Level.INFO, "Error at getBaseQuery in TPThreatsDetailedViewController: ", e);
        }
    }

    /**
     * Builds the inner query the view reads from, pairing assets that have a ManagedComputer and
     * Computer row with their linked vulnerabilities. Each selected column gets a Table.COLUMN
     * alias, which getMetaQuery and setCriteria use to reach it through the baseQuery derived
     * table. On failure it logs the exception and returns null or a partly built query.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        SelectQuery baseQuery = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();

            String patchId = request.getParameter("tpPatchId");

            baseQuery = new SelectQueryImpl(new Table("TenableIOAsset"));
            // Inner joins here drop assets without a ManagedComputer and Computer row. The LEFT
            // joins for OS platform, Resource and branch office keep the row and leave those
            // columns null when no match exists.
            baseQuery.addJoin(new Join("TenableIOAsset", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("Computer", "OSPlatformType", new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
            // The vulnerability-to-asset link table is inner-joined, so an asset with no recorded
            // vulnerability produces no rows.
            baseQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOVulnerabilities", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));

            // Only when tpPatchId is present is the patch link joined and its FIXID selected,
            // giving setCriteria's patch filter a column to test. The LEFT JOIN can repeat a
            // vulnerability row once per linked fix before that filter narrows the rows.
            if (patchId != null) {
                baseQuery.addJoin(new Join("TenableIOVulnerabilities", "TenableIOVulnToPatchRel", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.LEFT_JOIN));
                Column patchCol = new Column("TenableIOVulnToPatchRel", "FIXID");
                patchCol.setColumnAlias("TENABLEIOVULNTOPATCHREL.FIXID");
                baseQuery.addSelectColumn(patchCol);
            }

            // The Table.COLUMN alias set on each column is the exact name getMetaQuery selects
            // from baseQuery, so the two lists must use identical strings.
            Column tenableIoVulCol1 = new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID", "TenableIOVulnerabilities.TENABLEIO_VULN_ID");
            tenableIoVulCol1.setColumnAlias("TenableIOVulnerabilities.TENABLEIO_VULN_ID");
            Column tenableIoVulCol2 = new Column("TenableIOVulnerabilities", "PLUGINID", "TenableIOVulnerabilities.PLUGINID");
            tenableIoVulCol2.setColumnAlias("TenableIOVulnerabilities.PLUGINID");
            Column tenableIoVulCol3 = new Column("TenableIOVulnerabilities", "NAME", "TenableIOVulnerabilities.NAME");
            tenableIoVulCol3.setColumnAlias("TenableIOVulnerabilities.NAME");
            Column tenableIoVulCol4 = new Column("TenableIOVulnerabilities", "SEVERITY", "TenableIOVulnerabilities.SEVERITY");
            tenableIoVulCol4.setColumnAlias("TenableIOVulnerabilities.SEVERITY");
            Column tenableIoVulCol5 = new Column("TenableIOVulnerabilities", "ISPATCHAVAILABLE", "TenableIOVulnerabilities.ISPATCHAVAILABLE");
            tenableIoVulCol5.setColumnAlias("TenableIOVulnerabilities.ISPATCHAVAILABLE");
            Column tenableIoVulCol6 = new Column("TenableIOVulnerabilities", "CVSSBASESCORE", "TenableIOVulnerabilities.CVSSBASESCORE");
            tenableIoVulCol6.setColumnAlias("TenableIOVulnerabilities.CVSSBASESCORE");
            Column tenableIoVulCol7 = new Column("TenableIOVulnerabilities", "CVSS3BASESCORE", "TenableIOVulnerabilities.CVSS3BASESCORE");
            tenableIoVulCol7.setColumnAlias("TenableIOVulnerabilities.CVSS3BASESCORE");
            Column tenableIoVulCol8 = new Column("TenableIOVulnerabilities", "CVSSTEMPORALSCORE", "TenableIOVulnerabilities.CVSSTEMPORALSCORE");
            tenableIoVulCol8.setColumnAlias("TenableIOVulnerabilities.CVSSTEMPORALSCORE");
            Column tenableIoVulCol9 = new Column("TenableIOVulnerabilities", "CVSS3TEMPORALSCORE", "TenableIOVulnerabilities.CVSS3TEMPORALSCORE");
            tenableIoVulCol9.setColumnAlias("TenableIOVulnerabilities.CVSS3TEMPORALSCORE");
            Column tenableIoVulCol10 = new Column("TenableIOVulnerabilities", "VPRSCORE", "TenableIOVulnerabilities.VPRSCORE");
            tenableIoVulCol10.setColumnAlias("TenableIOVulnerabilities.VPRSCORE");
            Column tenableIoVulCol11 = new Column("TenableIOVulnerabilities", "FAMILY", "TenableIOVulnerabilities.FAMILY");
            tenableIoVulCol11.setColumnAlias("TenableIOVulnerabilities.FAMILY");
            Column tenableIoVulCol12 = new Column("TenableIOVulnerabilities", "EXPLOITAVAILABLE", "TenableIOVulnerabilities.EXPLOITAVAILABLE");
            tenableIoVulCol12.setColumnAlias("TenableIOVulnerabilities.EXPLOITAVAILABLE");
            Column tenableIoVulCol13 = new Column("TenableIOVulnerabilities", "PUBLISHEDTIME", "TenableIOVulnerabilities.PUBLISHEDTIME");
            tenableIoVulCol13.setColumnAlias("TenableIOVulnerabilities.PUBLISHEDTIME");
            Column tenableIoVulCol14 = new Column("TenableIOVulnerabilities", "CVE", "TenableIOVulnerabilities.CVE");
            tenableIoVulCol14.setColumnAlias("TenableIOVulnerabilities.CVE");
            Column tenableIoVulCol15 = new Column("TenableIOVulnerabilities", "EXPLOITINFORMATION", "TenableIOVulnerabilities.EXPLOITINFORMATION");
            tenableIoVulCol15.setColumnAlias("TenableIOVulnerabilities.EXPLOITINFORMATION");
            Column tenableIoVulCol16 = new Column("TenableIOVulnerabilities", "OUTPUT", "TenableIOVulnerabilities.OUTPUT");
            tenableIoVulCol16.setColumnAlias("TenableIOVulnerabilities.OUTPUT");
            Column updateTimeCol = new Column("TenableIOVulnToAssetsRel", "UPDATEDTIME", "TenableIOVulnToAssetsRel.UPDATEDTIME");
            updateTimeCol.setColumnAlias("TenableIOVulnToAssetsRel.UPDATEDTIME");
            Column remoteOfficeCol = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME");
            remoteOfficeCol.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
            Column domainCol = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
            domainCol.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
            Column osPlatformCol = new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME");
            osPlatformCol.setColumnAlias("OSPlatformType.OS_PLATFORM_NAME");

            baseQuery.addSelectColumn(tenableIoVulCol1);
            baseQuery.addSelectColumn(tenableIoVulCol2);
            baseQuery.addSelectColumn(tenableIoVulCol3);
            baseQuery.addSelectColumn(tenableIoVulCol4);
            baseQuery.addSelectColumn(tenableIoVulCol5);
            baseQuery.addSelectColumn(tenableIoVulCol6);
            baseQuery.addSelectColumn(tenableIoVulCol7);
            baseQuery.addSelectColumn(tenableIoVulCol8);
            baseQuery.addSelectColumn(tenableIoVulCol9);
            baseQuery.addSelectColumn(tenableIoVulCol10);
            baseQuery.addSelectColumn(tenableIoVulCol11);
            baseQuery.addSelectColumn(tenableIoVulCol12);
            baseQuery.addSelectColumn(tenableIoVulCol13);
            baseQuery.addSelectColumn(tenableIoVulCol14);
            baseQuery.addSelectColumn(tenableIoVulCol15);
            baseQuery.addSelectColumn(tenableIoVulCol16);
            baseQuery.addSelectColumn(updateTimeCol);
            baseQuery.addSelectColumn(remoteOfficeCol);
            baseQuery.addSelectColumn(domainCol);
            baseQuery.addSelectColumn(osPlatformCol);

            Column managedCompCol1 = new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
            managedCompCol1.setColumnAlias("ManagedComputer.RESOURCE_ID");
            Column managedCompCol2 = new Column("ManagedComputer", "FULL_NAME", "ManagedComputer.FULL_NAME");
            managedCompCol2.setColumnAlias("ManagedComputer.FULL_NAME");

            baseQuery.addSelectColumn(managedCompCol1);
            baseQuery.addSelectColumn(managedCompCol2);


            // The meta query does not show TenableIOAsset.RESOURCE_ID. setCriteria's count column
            // reads it from baseQuery under this alias.
            final Column tenableioAssetResId = new Column("TenableIOAsset", "RESOURCE_ID", "TenableIOAsset.RESOURCE_ID");
            tenableioAssetResId.setColumnAlias("TenableIOAsset.RESOURCE_ID");
            baseQuery.addSelectColumn(tenableioAssetResId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error at getBaseQuery in TPThreatsDetailedViewController: ", e);
        }
        return baseQuery;
    }

    /**
     * Builds the outer query over the derived table, selecting each base column by its
     * Table.COLUMN alias and giving it the same name, so the view sees the table-qualified names.
     * It leaves out the base query's TenableIOAsset.RESOURCE_ID and the optional FIXID column. The
     * ApplicablePatches.COUNT column is added later by setCriteria.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        try {

            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.TENABLEIO_VULN_ID", "TenableIOVulnerabilities.TENABLEIO_VULN_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.PLUGINID", "TenableIOVulnerabilities.PLUGINID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.NAME", "TenableIOVulnerabilities.NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.SEVERITY", "TenableIOVulnerabilities.SEVERITY"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.ISPATCHAVAILABLE", "TenableIOVulnerabilities.ISPATCHAVAILABLE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.CVSSBASESCORE", "TenableIOVulnerabilities.CVSSBASESCORE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.CVSS3BASESCORE", "TenableIOVulnerabilities.CVSS3BASESCORE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.CVSSTEMPORALSCORE", "TenableIOVulnerabilities.CVSSTEMPORALSCORE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.CVSS3TEMPORALSCORE", "TenableIOVulnerabilities.CVSS3TEMPORALSCORE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.VPRSCORE", "TenableIOVulnerabilities.VPRSCORE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.FAMILY", "TenableIOVulnerabilities.FAMILY"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.EXPLOITAVAILABLE", "TenableIOVulnerabilities.EXPLOITAVAILABLE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.PUBLISHEDTIME", "TenableIOVulnerabilities.PUBLISHEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.CVE", "TenableIOVulnerabilities.CVE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.EXPLOITINFORMATION", "TenableIOVulnerabilities.EXPLOITINFORMATION"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnerabilities.OUTPUT", "TenableIOVulnerabilities.OUTPUT"));
            metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.FULL_NAME", "ManagedComputer.FULL_NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOVulnToAssetsRel.UPDATEDTIME", "TenableIOVulnToAssetsRel.UPDATEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "OSPlatformType.OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));

        } catch (Exception e) {
            logger.log(Level.INFO, "Error at getMetaQuery in TPThreatsDetailedViewController: ", e);
        }
        return metaQuery;
    }

    /**
     * Builds a flat query over the underlying tables, with no derived table, which is only passed
     * to rearrangeJoins. Its joins and columns differ from the base query. ManagedComputer is LEFT
     * joined, and AffectedPatchStatus is joined through the patch link with its STATUS selected.
     * There is no Resource join, domain column or branch office column, although the branch tables
     * are still joined.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery refQuery = null;
        try {
            refQuery = new SelectQueryImpl(new Table("TenableIOAsset"));
            refQuery.addJoin(new Join("TenableIOAsset", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Computer", "OSPlatformType", new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("TenableIOVulnToAssetsRel", "TenableIOVulnerabilities", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.INNER_JOIN));
            // Joining the patch link can repeat a vulnerability row once per linked fix. The LEFT
            // JOIN keeps vulnerabilities that have no fix.
            refQuery.addJoin(new Join("TenableIOVulnerabilities", "TenableIOVulnToPatchRel", new String[]{"TENABLEIO_VULN_ID"}, new String[]{"TENABLEIO_VULN_ID"}, Join.LEFT_JOIN));
            final Criteria affectedPatchStatusResIDCri = new Criteria(new Column("TenableIOAsset", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            final Criteria affectedPatchStatusPatchIDCri = new Criteria(new Column("TenableIOVulnToPatchRel", "FIXID"), new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            final Criteria cri = affectedPatchStatusPatchIDCri.and(affectedPatchStatusResIDCri);
            // An AffectedPatchStatus row is matched only when its PATCH_ID equals the fix and its
            // RESOURCE_ID equals the asset's resource, so STATUS is per machine and per fix. The
            // LEFT JOIN leaves STATUS null when no such row exists.
            refQuery.addJoin(new Join("TenableIOAsset", "AffectedPatchStatus", cri, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));

            Column tenableIoVulCol1 = new Column("TenableIOVulnerabilities", "TENABLEIO_VULN_ID", "TenableIOVulnerabilities.TENABLEIO_VULN_ID");
            tenableIoVulCol1.setColumnAlias("TenableIOVulnerabilities.TENABLEIO_VULN_ID");
            Column tenableIoVulCol2 = new Column("TenableIOVulnerabilities", "PLUGINID", "TenableIOVulnerabilities.PLUGINID");
            tenableIoVulCol2.setColumnAlias("TenableIOVulnerabilities.PLUGINID");
            Column tenableIoVulCol3 = new Column("TenableIOVulnerabilities", "NAME", "TenableIOVulnerabilities.NAME");
            tenableIoVulCol3.setColumnAlias("TenableIOVulnerabilities.NAME");
            Column tenableIoVulCol4 = new Column("TenableIOVulnerabilities", "SEVERITY", "TenableIOVulnerabilities.SEVERITY");
            tenableIoVulCol4.setColumnAlias("TenableIOVulnerabilities.SEVERITY");
            Column tenableIoVulCol5 = new Column("TenableIOVulnerabilities", "ISPATCHAVAILABLE", "TenableIOVulnerabilities.ISPATCHAVAILABLE");
            tenableIoVulCol5.setColumnAlias("TenableIOVulnerabilities.ISPATCHAVAILABLE");
            Column tenableIoVulCol6 = new Column("TenableIOVulnerabilities", "CVSSBASESCORE", "TenableIOVulnerabilities.CVSSBASESCORE");
            tenableIoVulCol6.setColumnAlias("TenableIOVulnerabilities.CVSSBASESCORE");
            Column tenableIoVulCol7 = new Column("TenableIOVulnerabilities", "CVSS3BASESCORE", "TenableIOVulnerabilities.CVSS3BASESCORE");
            tenableIoVulCol7.setColumnAlias("TenableIOVulnerabilities.CVSS3BASESCORE");
            Column tenableIoVulCol8 = new Column("TenableIOVulnerabilities", "CVSSTEMPORALSCORE", "TenableIOVulnerabilities.CVSSTEMPORALSCORE");
            tenableIoVulCol8.setColumnAlias("TenableIOVulnerabilities.CVSSTEMPORALSCORE");
            Column tenableIoVulCol9 = new Column("TenableIOVulnerabilities", "CVSS3TEMPORALSCORE", "TenableIOVulnerabilities.CVSS3TEMPORALSCORE");
            tenableIoVulCol9.setColumnAlias("TenableIOVulnerabilities.CVSS3TEMPORALSCORE");
            Column tenableIoVulCol10 = new Column("TenableIOVulnerabilities", "VPRSCORE", "TenableIOVulnerabilities.VPRSCORE");
            tenableIoVulCol10.setColumnAlias("TenableIOVulnerabilities.VPRSCORE");
            Column tenableIoVulCol11 = new Column("TenableIOVulnerabilities", "FAMILY", "TenableIOVulnerabilities.FAMILY");
            tenableIoVulCol11.setColumnAlias("TenableIOVulnerabilities.FAMILY");
            Column tenableIoVulCol12 = new Column("TenableIOVulnerabilities", "EXPLOITAVAILABLE", "TenableIOVulnerabilities.EXPLOITAVAILABLE");
            tenableIoVulCol12.setColumnAlias("TenableIOVulnerabilities.EXPLOITAVAILABLE");
            Column tenableIoVulCol13 = new Column("TenableIOVulnerabilities", "PUBLISHEDTIME", "TenableIOVulnerabilities.PUBLISHEDTIME");
            tenableIoVulCol13.setColumnAlias("TenableIOVulnerabilities.PUBLISHEDTIME");
            Column tenableIoVulCol14 = new Column("TenableIOVulnerabilities", "CVE", "TenableIOVulnerabilities.CVE");
            tenableIoVulCol14.setColumnAlias("TenableIOVulnerabilities.CVE");
            Column tenableIoVulCol15 = new Column("TenableIOVulnerabilities", "EXPLOITINFORMATION", "TenableIOVulnerabilities.EXPLOITINFORMATION");
            tenableIoVulCol15.setColumnAlias("TenableIOVulnerabilities.EXPLOITINFORMATION");
            Column tenableIoVulCol16 = new Column("TenableIOVulnerabilities", "OUTPUT", "TenableIOVulnerabilities.OUTPUT");
            tenableIoVulCol16.setColumnAlias("TenableIOVulnerabilities.OUTPUT");

            Column managedCompCol1 = new Column("ManagedComputer", "FULL_NAME", "ManagedComputer.FULL_NAME");
            managedCompCol1.setColumnAlias("ManagedComputer.FULL_NAME");
            Column affectedPatchStatusCol = new Column("AffectedPatchStatus", "STATUS", "AffectedPatchStatus.STATUS");
            affectedPatchStatusCol.setColumnAlias("AffectedPatchStatus.STATUS");

            Column updateTimeCol = new Column("TenableIOVulnToAssetsRel", "UPDATEDTIME", "TenableIOVulnToAssetsRel.UPDATEDTIME");
            updateTimeCol.setColumnAlias("TenableIOVulnToAssetsRel.UPDATEDTIME");
            Column osPlatformCol = new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME");
            osPlatformCol.setColumnAlias("OSPlatformType.OS_PLATFORM_NAME");

            refQuery.addSelectColumn(tenableIoVulCol1);
            refQuery.addSelectColumn(tenableIoVulCol2);
            refQuery.addSelectColumn(tenableIoVulCol3);
            refQuery.addSelectColumn(tenableIoVulCol4);
            refQuery.addSelectColumn(tenableIoVulCol5);
            refQuery.addSelectColumn(tenableIoVulCol6);
            refQuery.addSelectColumn(tenableIoVulCol7);
            refQuery.addSelectColumn(tenableIoVulCol8);
            refQuery.addSelectColumn(tenableIoVulCol9);
            refQuery.addSelectColumn(tenableIoVulCol10);
            refQuery.addSelectColumn(tenableIoVulCol11);
            refQuery.addSelectColumn(tenableIoVulCol12);
            refQuery.addSelectColumn(tenableIoVulCol13);
            refQuery.addSelectColumn(tenableIoVulCol14);
            refQuery.addSelectColumn(tenableIoVulCol15);
            refQuery.addSelectColumn(tenableIoVulCol16);
            refQuery.addSelectColumn(managedCompCol1);
            refQuery.addSelectColumn(affectedPatchStatusCol);
            refQuery.addSelectColumn(updateTimeCol);
            refQuery.addSelectColumn(osPlatformCol);
            Column managedCompCol2 = new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
            managedCompCol2.setColumnAlias("ManagedComputer.RESOURCE_ID");
            refQuery.addSelectColumn(managedCompCol2);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error at getReferenceQuery in TPThreatsDetailedViewController: ", e);
        }
        return refQuery;
    }

    /**
     * Reads the value at index 2 of the first ACTableViewConfig row as customViewId and builds the
     * query through getSelectQuery, so each call produces a newly built query. Unlike inside
     * getSelectQuery, exceptions from reading the view configuration here propagate to the caller.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        return query;
    }
}
