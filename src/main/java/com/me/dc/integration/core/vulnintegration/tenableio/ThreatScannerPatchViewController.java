/*
 * Builds the SQL for a patch list view: patches that fix vulnerabilities found on Tenable.io
 * assets the logged-in user may see, grouped per patch with a vulnerability count. getSubQuery
 * yields the visible vulnerability IDs; getBaseQuery joins them to patches and aggregates per
 * Patch.PATCHID; getMetaQuery wraps that result as the derived table "baseQuery" and joins lookup
 * tables to it. getReferenceQuery builds the same row set as one flat grouped query, and
 * getSelectQuery hands both to the inherited rearrangeJoins. setCriteria then puts view filters on
 * the inner base query and search and sort on the outer query.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A view controller for the inherited meta-query view framework; it overrides the query-building
 * hooks and keeps no per-instance state, so every build starts again from the request's login ID.
 */
public class ThreatScannerPatchViewController extends DCMetaQueryVRAction {

    /**
     * Shared integration logger. Every method here catches its own exceptions and logs them
     * instead of rethrowing: at INFO in the query builders, at SEVERE in setCriteria.
     */
    private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");
    /**
     * Class name put before the method name in setCriteria's log messages.
     */
    private static String sourceClass = ThreatScannerPatchViewController.class.getName();

    /**
     * Builds the base query, wraps it as derived table "baseQuery", then builds the meta query on
     * it and a separate reference query. rearrangeJoins may return a replacement, which is used
     * only when non-null. On an exception the caught error is logged and metaQuery is returned as
     * it stands. That is null if the failure came before getMetaQuery returned, otherwise the
     * unrearranged meta query. customViewId is not read here.
     */
    @Override
    public SelectQuery getSelectQuery(final Object customViewId,
            final ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        try {
            final SelectQuery baseQuery = this.getBaseQuery(viewCtx);
            // The name "baseQuery" must match the table name used in every column reference in
            // getMetaQuery; renaming one side breaks the other.
            final DerivedTable dtable = new DerivedTable("baseQuery", baseQuery);

            metaQuery = this.getMetaQuery(dtable);

            // The reference query repeats the login lookup and subquery build on its own, so both
            // queries see the same visible vulnerability set.
            final SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
            final SelectQuery rearrangedQuery = rearrangeJoins(metaQuery,
                    referenceQuery, viewCtx);
            // A null result from rearrangeJoins leaves the derived-table form in place.
            if (rearrangedQuery != null) {
                metaQuery = rearrangedQuery;
            }
        } catch (final Exception e) {
            ThreatScannerPatchViewController.logger.log(Level.INFO,
                    "Error at getSelectQuery in ThreatScannerPatchViewController: ", e);
        }
        return metaQuery;
    }

    /**
     * Produces one grouped row per Patch.PATCHID. Every other column is aggregated and aliased as
     * "Table.COLUMN"; those aliases become the column names of the derived table that getMetaQuery
     * reads. Returns null if an exception is thrown before the query object is created, such as
     * during the request or login lookup. A failure after that returns the query as far as it was
     * built.
     */
    protected SelectQuery getBaseQuery(final ViewContext viewCtx) {
        SelectQuery baseQuery = null;
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            // The login ID decides in getSubQuery whether asset visibility is filtered by user
            // mapping.
            final Long loginID = SYMClientUtil.getLoginId(request);

            // The subquery contributes one row per visible vulnerability ID, under the derived
            // table name "subQuery".
            final SelectQuery subQuery = this.getSubQuery(loginID);
            final DerivedTable subQueryDtab = new DerivedTable("subQuery", subQuery);

            baseQuery = new SelectQueryImpl(subQueryDtab);

            // joins
            final Criteria joinCrit = new Criteria(Column.getColumn(subQueryDtab.getTableName(), "TENABLEIO_VULN_ID"), Column.getColumn("TenableIOVulnToPatchRel",
                    "TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
            // Inner joins throughout, so vulnerabilities with no mapped patch drop out. Patches
            // lacking a PMPatchLocation or PMPatchType row drop out too.
            baseQuery.addJoin(new Join(subQueryDtab, Table.getTable("TenableIOVulnToPatchRel"), joinCrit, Join.INNER_JOIN));
            // The relation's FIXID is matched against Patch.PATCHID.
            baseQuery.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            // PATCHID is the only group key, so every other selected column must be an aggregate.
            // maximum() picks one value per patch, which is the value itself for columns that are
            // the same on every joined row of that patch.
            final Column patchCol = Column.getColumn("Patch", "PATCHID");
            final List groupColList = new ArrayList();
            groupColList.add(patchCol);
            final GroupByClause groupByClause = new GroupByClause(groupColList);

            // select columns
            baseQuery.addSelectColumn(new Column("Patch", "PATCHID",
                    "Patch.PATCHID"));

            // The alias is set after maximum() so the aggregated column gets the dotted name. For
            // example, getMetaQuery reads it back as column "Patch.BULLETINID" of table
            // "baseQuery".
            final Column bulletinIdCol = new Column("Patch", "BULLETINID").maximum();
            bulletinIdCol.setColumnAlias("Patch.BULLETINID");
            baseQuery.addSelectColumn(bulletinIdCol);

            final Column norebootCol = new Column("Patch", "NOREBOOT").maximum();
            norebootCol.setColumnAlias("Patch.NOREBOOT");
            baseQuery.addSelectColumn(norebootCol);

            // "Patch.SEVERITYID" is also the join key getMetaQuery uses against
            // PMSeverity.SEVERITYID.
            final Column severityIdCol = new Column("Patch", "SEVERITYID").maximum();
            severityIdCol.setColumnAlias("Patch.SEVERITYID");
            baseQuery.addSelectColumn(severityIdCol);

            final Column supercededByCol = new Column("Patch", "SUPERCEDEDBY").maximum();
            supercededByCol.setColumnAlias("Patch.SUPERCEDEDBY");
            baseQuery.addSelectColumn(supercededByCol);

            final Column uninstallStatusCol = new Column("Patch", "UNINSTALL_STATUS").maximum();
            uninstallStatusCol.setColumnAlias("Patch.UNINSTALL_STATUS");
            baseQuery.addSelectColumn(uninstallStatusCol);

            // LANGUAGEID is carried into the derived table although getMetaQuery selects nothing
            // from it.
            final Column languageIdCol = new Column("PMPatchLocation", "LANGUAGEID").maximum();
            languageIdCol.setColumnAlias("PMPatchLocation.LANGUAGEID");
            baseQuery.addSelectColumn(languageIdCol);

            final Column patchNameCol = new Column("PMPatchLocation", "PATCHNAME").maximum();
            patchNameCol.setColumnAlias("PMPatchLocation.PATCHNAME");
            baseQuery.addSelectColumn(patchNameCol);

            final Column sizeCol = new Column("PMPatchLocation", "SIZE").maximum();
            sizeCol.setColumnAlias("PMPatchLocation.SIZE");
            baseQuery.addSelectColumn(sizeCol);

            // "PMPatchType.TYPE" is the key getMetaQuery left-joins to UpdateDefinition.UPDATEID.
            final Column typeCol = new Column("PMPatchType", "TYPE").maximum();
            typeCol.setColumnAlias("PMPatchType.TYPE");
            baseQuery.addSelectColumn(typeCol);

            final Column isSupercededCol = new Column("Patch", "ISSUPERCEDED").maximum();
            isSupercededCol.setColumnAlias("Patch.ISSUPERCEDED");
            baseQuery.addSelectColumn(isSupercededCol);

            final Column statusCol = new Column("PMPatchType", "STATUS", "PMPatchType.STATUS").maximum();
            statusCol.setColumnAlias("PMPatchType.STATUS");
            baseQuery.addSelectColumn(statusCol);

            // "PMPatchType.PLATFORM_ID" is needed only as the join key to Platform; the outer
            // query takes the platform ID from Platform itself.
            final Column platformIdCol = new Column(
                    "PMPatchType", "PLATFORM_ID").maximum();
            platformIdCol.setColumnAlias("PMPatchType.PLATFORM_ID");
            baseQuery.addSelectColumn(platformIdCol);

            // "Patch.VENDORID" is needed only as the join key to Vendor in getMetaQuery.
            final Column vendorIdCol = new Column("Patch", "VENDORID", "Patch.VENDORID").maximum();
            vendorIdCol.setColumnAlias("Patch.VENDORID");
            baseQuery.addSelectColumn(vendorIdCol);

            // Counts joined relation rows per patch. Example: the subquery returns V1 and V2, both
            // mapped to patch P1, with one location and one type row. P1 then gets
            // Vulnerabilities.COUNT 2. Because the subquery already collapses each vulnerability
            // to one row, a vulnerability found on several assets adds one, not one per asset.
            final Column vulnCountCol = new Column(
                    "TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID").count();
            vulnCountCol.setColumnAlias("Vulnerabilities.COUNT");
            baseQuery.addSelectColumn(vulnCountCol);

            // Keeps location rows whose LANGUAGEID is 0 or the patch default language ID; with a
            // default of 1 this is IN (0, 1). It is a WHERE condition, so rows of other languages
            // are removed before the maximum and count aggregates run.
            Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{0, Integer
                .valueOf(PatchUtil.getInstance().getPatchDefaultLanguageId())}, QueryConstants.IN, false);

            // The provider returns the criteria it is given extended with its own conditions for
            // the supported-patches view, and that result replaces the local one.
            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForSupportedPatchesView(criteria);
            baseQuery.setCriteria(criteria);
            baseQuery.setGroupByClause(groupByClause);
        } catch (final Exception e) {
            ThreatScannerPatchViewController.logger.log(Level.INFO,
                    "Error at getBaseQuery in ThreatScannerPatchViewController: ", e);
        }
        return baseQuery;
    }

    /**
     * Selects from the "baseQuery" derived table and joins lookup tables through its dotted alias
     * columns. The inner joins to PMSeverity, Platform and Vendor drop base rows with no match.
     * The left joins to UpdateDefinition, PatchDetails and MSPatch keep them, with NULL in those
     * columns. The returned query is never null; an exception part way through leaves some joins
     * or columns missing.
     */
    protected SelectQuery getMetaQuery(final DerivedTable baseQueryDtab) {
        final SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        try {

            // "Patch.SEVERITYID" here names the derived table's alias column, not the Patch
            // table's column.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PMSeverity"), new String[]{"Patch.SEVERITYID"},
                                       new String[]{"SEVERITYID"}, Join.INNER_JOIN));

            // Patches whose type has no UpdateDefinition row still appear, with null UPDATEID and
            // UPDATENAME.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("UpdateDefinition"),
                                       new String[]{"PMPatchType.TYPE"}, new String[]{"UPDATEID"}, Join.LEFT_JOIN));

            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Platform"),
                                       new String[]{"PMPatchType.PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));

            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDetails"),
                                       new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));

            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Vendor"),
                                       new String[]{"Patch.VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));

            // MSPatch is left-joined, so MSPatch.SQNUMBER is null for patches with no MSPatch row.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MSPatch"),
                                       new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));

            // select columns
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.PATCHID",
                                                 "Patch.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.BULLETINID",
                                                 "Patch.BULLETINID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.NOREBOOT",
                                                 "Patch.NOREBOOT"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SEVERITYID",
                                                 "Patch.SEVERITYID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SUPERCEDEDBY",
                                                 "Patch.SUPERCEDEDBY"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.UNINSTALL_STATUS",
                                                 "Patch.UNINSTALL_STATUS"));
            // Lookup columns come straight from the joined tables, while base columns come from
            // "baseQuery" by their alias names; the outer alias matches in both cases, so view
            // columns keep the same names.
            metaQuery.addSelectColumn(new Column("PMSeverity", "I18N",
                                                 "PMSeverity.I18N"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.PATCHNAME",
                                                 "PMPatchLocation.PATCHNAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.SIZE",
                                                 "PMPatchLocation.SIZE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchType.TYPE",
                                                 "PMPatchType.TYPE"));
            metaQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATEID",
                                                 "UpdateDefinition.UPDATEID"));
            metaQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME",
                                                 "UpdateDefinition.UPDATENAME"));
            metaQuery.addSelectColumn(new Column("Platform", "PLATFORM_ID",
                                                 "Platform.PLATFORM_ID"));
            metaQuery.addSelectColumn(new Column("Platform", "PLATFORM_NAME",
                                                 "Platform.PLATFORM_NAME"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "PATCHID",
                                                 "PatchDetails.PATCHID"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "DESCRIPTION",
                                                 "PatchDetails.DESCRIPTION"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME",
                                                 "PatchDetails.RELEASEDTIME"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "UPDATED",
                                                 "PatchDetails.UPDATED"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "REMARKS",
                                                 "PatchDetails.REMARKS"));
            metaQuery.addSelectColumn(new Column("Vendor", "NAME",
                                                 "Vendor.NAME"));
            metaQuery.addSelectColumn(new Column("MSPatch", "SQNUMBER",
                                                 "MSPatch.SQNUMBER"));
            metaQuery.addSelectColumn(new Column("PMSeverity", "NAME",
                                                 "PMSeverity.NAME"));
            metaQuery.addSelectColumn(new Column("PatchDetails", "SUPPORTEDTIME",
                                                 "PatchDetails.SUPPORTEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.ISSUPERCEDED",
                                                 "Patch.ISSUPERCEDED"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchType.STATUS",
                                                 "PMPatchType.STATUS"));
            // The per-patch count is computed inside the derived table, so the outer joins do not
            // change it.
            metaQuery.addSelectColumn(new Column("baseQuery", "Vulnerabilities.COUNT",
                                                 "Vulnerabilities.COUNT"));
        } catch (final Exception e) {
            ThreatScannerPatchViewController.logger.log(Level.INFO,
                    "Error at getMetaQuery in ThreatScannerPatchViewController: ", e);
        }
        return metaQuery;
    }

    /**
     * The no-argument hook returns null; the reference query actually used comes from the
     * ViewContext overload called in getSelectQuery.
     */
    @Override
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds in one grouped query what getMetaQuery produces in two levels. It has the same
     * subquery, language filter, provider criteria and PATCHID grouping, but joins the lookup
     * tables directly and aggregates their columns too, under the same aliases as the meta query's
     * output. It is passed to rearrangeJoins as the flat alternative. The lookup joins happen
     * before grouping, so the count here is taken over rows after those joins as well. Returns
     * null or a partial query on an exception, like getBaseQuery.
     */
    protected SelectQuery getReferenceQuery(final ViewContext viewCtx) {
        SelectQuery refQuery = null;
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            final Long loginID = SYMClientUtil.getLoginId(request);
            final SelectQuery subQuery = this.getSubQuery(loginID);
            final DerivedTable subQueryDtab = new DerivedTable("subQuery", subQuery);
            refQuery = new SelectQueryImpl(subQueryDtab);

            // joins
            final Criteria joinCrit = new Criteria(Column.getColumn(subQueryDtab.getTableName(), "TENABLEIO_VULN_ID"), Column.getColumn("TenableIOVulnToPatchRel",
                    "TENABLEIO_VULN_ID"), QueryConstants.EQUAL);
            // The first four joins repeat getBaseQuery; the ones after them are the joins
            // getMetaQuery applies to the derived table, here done on the real tables.
            refQuery.addJoin(new Join(subQueryDtab, Table.getTable("TenableIOVulnToPatchRel"), joinCrit, Join.INNER_JOIN));
            refQuery.addJoin(new Join("TenableIOVulnToPatchRel", "Patch", new String[]{"FIXID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Patch", "PMSeverity", new String[]{"SEVERITYID"},
                    new String[]{"SEVERITYID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[]{"TYPE"},
                    new String[]{"UPDATEID"}, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"},
                    new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("Patch", "Vendor", new String[]{"VENDORID"},
                    new String[]{"VENDORID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Patch", "MSPatch", new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.LEFT_JOIN));
            // The grouping list is filled here, but the clause is only created and set at the end,
            // together with the criteria.
            final Column patchCol = Column.getColumn("Patch", "PATCHID");
            final List groupColList = new ArrayList();
            groupColList.add(patchCol);

            // select columns
            refQuery.addSelectColumn(new Column("Patch", "PATCHID",
                    "Patch.PATCHID"));

            final Column bulletinIdCol = new Column(
                    "Patch", "BULLETINID").maximum();
            bulletinIdCol.setColumnAlias("Patch.BULLETINID");
            refQuery.addSelectColumn(bulletinIdCol);

            final Column norebootCol = new Column("Patch", "NOREBOOT").maximum();
            norebootCol.setColumnAlias("Patch.NOREBOOT");
            refQuery.addSelectColumn(norebootCol);

            final Column severityIdCol = new Column("Patch", "SEVERITYID").maximum();
            severityIdCol.setColumnAlias("Patch.SEVERITYID");
            refQuery.addSelectColumn(severityIdCol);

            final Column supercededByCol = new Column(
                    "Patch", "SUPERCEDEDBY").maximum();
            supercededByCol.setColumnAlias("Patch.SUPERCEDEDBY");
            refQuery.addSelectColumn(supercededByCol);

            final Column uninstallStatusCol = new Column(
                    "Patch", "UNINSTALL_STATUS").maximum();
            uninstallStatusCol.setColumnAlias("Patch.UNINSTALL_STATUS");
            refQuery.addSelectColumn(uninstallStatusCol);

            final Column languageIdCol = new Column(
                    "PMPatchLocation", "LANGUAGEID").maximum();
            languageIdCol.setColumnAlias("PMPatchLocation.LANGUAGEID");
            refQuery.addSelectColumn(languageIdCol);

            final Column patchNameCol = new Column(
                    "PMPatchLocation", "PATCHNAME").maximum();
            patchNameCol.setColumnAlias("PMPatchLocation.PATCHNAME");
            refQuery.addSelectColumn(patchNameCol);

            final Column sizeCol = new Column("PMPatchLocation", "SIZE").maximum();
            sizeCol.setColumnAlias("PMPatchLocation.SIZE");
            refQuery.addSelectColumn(sizeCol);

            final Column typeCol = new Column("PMPatchType", "TYPE").maximum();
            typeCol.setColumnAlias("PMPatchType.TYPE");
            refQuery.addSelectColumn(typeCol);

            final Column isSupercededCol = new Column(
                    "Patch", "ISSUPERCEDED").maximum();
            isSupercededCol.setColumnAlias("Patch.ISSUPERCEDED");
            refQuery.addSelectColumn(isSupercededCol);

            final Column statusCol = new Column("PMPatchType", "STATUS", "PMPatchType.STATUS").maximum();
            statusCol.setColumnAlias("PMPatchType.STATUS");
            refQuery.addSelectColumn(statusCol);

            final Column platformIdCol = new Column(
                    "PMPatchType", "PLATFORM_ID").maximum();
            platformIdCol.setColumnAlias("PMPatchType.PLATFORM_ID");
            refQuery.addSelectColumn(platformIdCol);

            final Column vendorIdCol = new Column("Patch", "VENDORID", "Patch.VENDORID").maximum();
            vendorIdCol.setColumnAlias("Patch.VENDORID");
            refQuery.addSelectColumn(vendorIdCol);

            // Same count and alias as in getBaseQuery, so both forms expose
            // "Vulnerabilities.COUNT".
            final Column vulnCountCol = new Column(
                    "TenableIOVulnToPatchRel", "TENABLEIO_VULN_ID").count();
            vulnCountCol.setColumnAlias("Vulnerabilities.COUNT");
            refQuery.addSelectColumn(vulnCountCol);

            // The lookup columns need maximum() because of the PATCHID grouping. For a left-joined
            // table with no match, every value is NULL and the maximum stays NULL, matching the
            // meta query's output.
            final Column updateIdCol = new Column(
                    "UpdateDefinition", "UPDATEID").maximum();
            updateIdCol.setColumnAlias("UpdateDefinition.UPDATEID");
            refQuery.addSelectColumn(updateIdCol);

            final Column updateNameCol = new Column(
                    "UpdateDefinition", "UPDATENAME").maximum();
            updateNameCol.setColumnAlias("UpdateDefinition.UPDATENAME");
            refQuery.addSelectColumn(updateNameCol);

            final Column platformIdRefCol = new Column(
                    "Platform", "PLATFORM_ID").maximum();
            platformIdRefCol.setColumnAlias("Platform.PLATFORM_ID");
            refQuery.addSelectColumn(platformIdRefCol);

            final Column platformNameCol = new Column(
                    "Platform", "PLATFORM_NAME").maximum();
            platformNameCol.setColumnAlias("Platform.PLATFORM_NAME");
            refQuery.addSelectColumn(platformNameCol);

            final Column detailsPatchIdCol = new Column(
                    "PatchDetails", "PATCHID").maximum();
            detailsPatchIdCol.setColumnAlias("PatchDetails.PATCHID");
            refQuery.addSelectColumn(detailsPatchIdCol);

            final Column descriptionCol = new Column(
                    "PatchDetails", "DESCRIPTION").maximum();
            descriptionCol.setColumnAlias("PatchDetails.DESCRIPTION");
            refQuery.addSelectColumn(descriptionCol);

            final Column releasedTimeCol = new Column(
                    "PatchDetails", "RELEASEDTIME").maximum();
            releasedTimeCol.setColumnAlias("PatchDetails.RELEASEDTIME");
            refQuery.addSelectColumn(releasedTimeCol);

            final Column updatedCol = new Column(
                    "PatchDetails", "UPDATED").maximum();
            updatedCol.setColumnAlias("PatchDetails.UPDATED");
            refQuery.addSelectColumn(updatedCol);

            final Column remarksCol = new Column(
                    "PatchDetails", "REMARKS").maximum();
            remarksCol.setColumnAlias("PatchDetails.REMARKS");
            refQuery.addSelectColumn(remarksCol);

            final Column vendorNameCol = new Column(
                    "Vendor", "NAME").maximum();
            vendorNameCol.setColumnAlias("Vendor.NAME");
            refQuery.addSelectColumn(vendorNameCol);

            final Column sqNumberCol = new Column("MSPatch", "SQNUMBER").maximum();
            sqNumberCol.setColumnAlias("MSPatch.SQNUMBER");
            refQuery.addSelectColumn(sqNumberCol);

            final Column supportedTimeCol = new Column(
                    "PatchDetails", "SUPPORTEDTIME").maximum();
            supportedTimeCol.setColumnAlias("PatchDetails.SUPPORTEDTIME");
            refQuery.addSelectColumn(supportedTimeCol);

            final Column severityI18nCol = new Column(
                    "PMSeverity", "I18N").maximum();
            severityI18nCol.setColumnAlias("PMSeverity.I18N");
            refQuery.addSelectColumn(severityI18nCol);

            final Column severityNameCol = new Column(
                    "PMSeverity", "NAME").maximum();
            severityNameCol.setColumnAlias("PMSeverity.NAME");
            refQuery.addSelectColumn(severityNameCol);

            final GroupByClause groupByClause = new GroupByClause(groupColList);
            // Must stay identical to the filter in getBaseQuery; if the two differ, the flat and
            // derived forms return different patches.
            Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{0, Integer
                .valueOf(PatchUtil.getInstance().getPatchDefaultLanguageId())}, QueryConstants.IN, false);

            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForSupportedPatchesView(criteria);
            refQuery.setCriteria(criteria);
            refQuery.setGroupByClause(groupByClause);
        } catch (final Exception e) {
            ThreatScannerPatchViewController.logger.log(Level.INFO,
                    "Error at getReferenceQuery in ThreatScannerPatchViewController: ", e);
        }
        return refQuery;
    }

    /**
     * Takes the value in column 2 of the first ACTableViewConfig row of the view configuration as
     * the custom view ID and builds a fresh query through getSelectQuery. Because getSelectQuery
     * swallows its own exceptions, the result can be null without an exception reaching the
     * caller.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        final DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Splits the view's conditions between two levels. Filter criteria are applied to the inner
     * base query obtained from sq by getBaseQueryFromMetaQuery, where the raw Patch and
     * PMPatchLocation columns exist. Search criteria and sorting go on the outer sq, whose columns
     * carry the dotted aliases. The SQL is rendered only after all three steps, so the logged text
     * is the final query. An exception is logged at SEVERE and not rethrown; any step after the
     * failing one is skipped.
     */
    @Override
    public void setCriteria(final SelectQuery sq, final ViewContext viewCtx) {
        final String sourceMethod = "setCriteria";
        ThreatScannerPatchViewController.logger.log(Level.INFO, sourceClass + " : " + sourceMethod);
        // The view's unique ID is used only in the error message.
        final String viewName = viewCtx.getUniqueId();
        try {
            final SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(sq);
            super.setCriteria(baseQuery, viewCtx);
            super.setSearchCriteria(sq, viewCtx);
            super.setColumnSort(sq, viewCtx);
            // Rendering the SQL serves only the log line that follows; the string is not used
            // elsewhere.
            final String query = RelationalAPI.getInstance().getSelectSQL(sq);
            ThreatScannerPatchViewController.logger.log(Level.INFO, "ThreatScannerPatchViewController Query: {0}", query);
        } catch (final Exception e) {
            // The message supplier runs only if SEVERE is loggable, so the string is built only
            // when it will be written.
            ThreatScannerPatchViewController.logger.log(Level.SEVERE, e,
                    () -> sourceClass + " : " + sourceMethod + ":: viewName" + viewName + "Exception: " + e);
        }
    }

    /**
     * Returns a query that yields each vulnerability ID found on at least one asset visible to
     * loginID, once per ID. The parameter is a primitive long, so the callers' Long login ID is
     * unboxed on the call.
     */
    public SelectQuery getSubQuery(final long loginID) {
        final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
        // Users in the "All_Managed_Computer" role see every asset tied to a resource. Everyone
        // else sees only assets whose resource is mapped to their login.
        final boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        if (!isAdmin) {
            // Both the resource match and the login match sit in one inner-join condition.
            // Example: login 5 is mapped only to resource R1, and assets exist on R1 and R2. Only
            // the R1 asset survives the join, so only its vulnerabilities are returned.
            Criteria userJoinCrit = new Criteria(Column.getColumn("TenableIOAsset",
                    "RESOURCE_ID"), Column.getColumn(
                    "UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
            userJoinCrit = userJoinCrit.and(new Criteria(Column.getColumn(
                    "UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            final Join userJoin = new Join("TenableIOAsset",
                    "UserResourceMapping", userJoinCrit, Join.INNER_JOIN);
            subQuery.addJoin(userJoin);
        }
        Criteria assetJoinCrit;
        // For the role holder, a non-null RESOURCE_ID condition is added to the asset join.
        // Non-holders get the same effect already, since a null RESOURCE_ID cannot equal a mapped
        // one.
        if (isAdmin) {
            assetJoinCrit = new Criteria(Column.getColumn("TenableIOAsset",
                    "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
            assetJoinCrit = assetJoinCrit.and(new Criteria(Column.getColumn(
                    "TenableIOAsset", "TENABLEIO_ASSET_ID"), Column.getColumn(
                    "TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), QueryConstants.EQUAL));
        } else {
            assetJoinCrit = new Criteria(Column.getColumn(
                    "TenableIOAsset", "TENABLEIO_ASSET_ID"), Column.getColumn("TenableIOVulnToAssetsRel",
                    "TENABLEIO_ASSET_ID"), QueryConstants.EQUAL);
        }
        // The inner join drops assets with no vulnerability relation rows.
        final Join assetJoin = new Join("TenableIOAsset",
                "TenableIOVulnToAssetsRel", assetJoinCrit, Join.INNER_JOIN);
        subQuery.addJoin(assetJoin);
        final Column vulnIdColumn = Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID");
        final Column countColumn = Column.getColumn("DeviceAuditEvents", "DEVICEAUDIT_ID").count();
        countColumn.setColumnAlias("subQuery.TENABLEIO_VULN_ID");
        // Only the vulnerability ID is selected and grouped on, which turns the asset-level rows
        // into a distinct list. If V1 is on assets A1 and A2, one V1 row remains, so the count in
        // the base and reference queries counts V1 once for each relation row that maps it to a
        // patch.
        subQuery.addSelectColumn(vulnIdColumn);
        final List grpList = new ArrayList();
        grpList.add(vulnIdColumn);
        final GroupByClause groupBy = new GroupByClause(grpList);
        subQuery.setGroupByClause(groupBy);
        return subQuery;
    }

}
