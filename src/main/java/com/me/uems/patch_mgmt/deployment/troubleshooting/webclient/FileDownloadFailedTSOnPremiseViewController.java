/*
 * Builds the database query behind a troubleshooting table of patch files whose download failed,
 * for one collection and one error group given in the request. getBaseQuery groups file-store rows
 * per file, counting distinct machines and taking the maximum of size, time, remarks and status.
 * That grouped query is wrapped as the derived table "baseQuery", and getMetaQuery left-joins
 * error codes and KB links onto it. getReferenceQuery builds the same data in a flatter shape, and
 * getSelectQuery passes both to rearrangeJoins. setCriteria later applies row scoping, search and
 * sorting to the built query.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleShootingOPQueriesUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller for the file-download-failed troubleshooting table. Each request rebuilds its
 * queries from the request parameters, and the class keeps no per-request state.
 */
public class FileDownloadFailedTSOnPremiseViewController extends DCMetaQueryVRAction {

    /**
     * Shared class-level logger, used for failures and for the final SQL text.
     */
    private static final Logger out = Logger.getLogger(FileDownloadFailedTSOnPremiseViewController.class.getName());

    /**
     * Assembles the query for the view. Access is validated first, then the base query is wrapped
     * and decorated by getMetaQuery, and the reference query may replace the result through
     * rearrangeJoins. Exceptions from validation propagate to the caller because this method
     * declares throws Exception.
     */
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        DeploymentViewControllerUtil viewUtil = new DeploymentViewControllerUtil();
        // Runs before any query is built, so a request that fails validation never reaches the
        // database-building code.
        viewUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery metaQuery = null;
        SelectQuery subQuery = this.getBaseQuery(viewCtx);
        // The alias "baseQuery" must match the table name that getMetaQuery uses in every one of
        // its column definitions. Renaming it here breaks all of those column references.
        final DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = this.getMetaQuery(subQueryTable);
        // Built separately from the same request parameters, so both queries describe the same
        // collection, customer and error group.
        final SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
        final SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        // A null result from rearrangeJoins leaves the decorated meta query in place. Only a
        // non-null result replaces it.
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Builds a two-level query. The inner level, aliased "InnerQuery", gives one row per FILE_ID.
     * The outer level joins the file details onto it. If any step throws, the error is logged and
     * the method returns whatever selectQuery held: null if the failure came before the outer
     * query was created.
     */
    protected SelectQuery getBaseQuery(final ViewContext viewCtx) {
        final String methodName = "getBaseQuery";
        SelectQuery selectQuery = null;

        try {
            // The default of -1 is used when collectionID is absent. A non-numeric value makes
            // parseLong throw, and that exception lands in the catch block below.
            Long collectionID = -1L;
            if (viewCtx.getRequest().getParameter("collectionID") != null) {
                collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
            }
            Long customerID = -1L;
            // The customer ID always comes from CustomerInfoUtil, which replaces the -1 default.
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isAPD = false;
            if (collectionID != null) {
                // The APD flag decides which tables the two helper calls below join for the chosen
                // deployment type.
                isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
            }
            // errId stays null when errorGroupID is absent, and that null then goes into the
            // PRE_ERROR_GROUP_ID condition below.
            Long errId = null;
            if (viewCtx.getRequest().getParameter("errorGroupID") != null) {
                errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
            }
            // Later joins reference PMPatchLocation and AffectedPatchStatus, but this method adds
            // no join for either table. Both come from the two helper calls, so those calls must
            // run before the joins that follow.
            SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Collection"));
            innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(innerQuery, isAPD, collectionID, customerID);
            innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(innerQuery, isAPD);
            // A dependency file is matched to a patch location only when both PATCHID and
            // LANGUAGEID agree.
            Criteria patchToDependencyFileCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
            patchToDependencyFileCriteria = patchToDependencyFileCriteria.and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("PMPatchLocation", "PatchToDepFiles", patchToDependencyFileCriteria, Join.INNER_JOIN));
            Criteria fileStoreLocationCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), new Column("FileStoreLocation", "FILE_ID"), QueryConstants.EQUAL);
            // File-store rows with STATUS_ID 221 are excluded in the join condition. Because the
            // join is inner, a file whose only store rows have that status drops out of the view
            // entirely.
            fileStoreLocationCriteria = fileStoreLocationCriteria.and(new Criteria(new Column("FileStoreLocation", "STATUS_ID"), (Object)221, QueryConstants.NOT_EQUAL));
            innerQuery.addJoin(new Join("PatchToDepFiles", "FileStoreLocation", fileStoreLocationCriteria, Join.INNER_JOIN));
            // A machine is linked to the collection only when its resource appears in the
            // affected-patch status and it belongs to this same collection.
            Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
            Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Only managed computers whose MANAGED_STATUS equals 61 pass this inner join. Any
            // other status removes the machine from the count.
            managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), (Object)61, QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
            // Neither Resource nor CollnToCustomerRel contributes a selected column. As inner
            // joins, though, they drop machines or collections that have no matching row in those
            // tables.
            innerQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            innerQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            // The condition reads (file language equals OS language OR file language is 0) AND
            // same machine. For example, a file with LANGUAGEID 0 matches that machine's OS-info
            // row whatever its language, while a file with LANGUAGEID 5 matches only an OS row
            // whose language is 5.
            Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchToDepFiles", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchToDepFiles", "LANGUAGEID"), 0L, QueryConstants.EQUAL));
            final Criteria patchMgmtOsInfoResourceCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoResourceCriteria);
            innerQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCriteria, Join.INNER_JOIN));
            Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            // This limits machines to those recorded under the requested error group for this
            // collection. It is the only place errId is used.
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object)errId, QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("ManagedComputer", "PatchDeployedTimeForColln", patchDeployedTimeForColln, Join.INNER_JOIN));
            // FILE_ID is the grouping key, so it stays a plain column. Every other file-store
            // column must be aggregated, and MAX is used for each.
            final Column fileIdCol = Column.getColumn("FileStoreLocation", "FILE_ID", "FileStoreLocation.FILE_ID");
            Column sizeColumn = new Column("FileStoreLocation", "FILE_SIZE", "FileStoreLocation.FILE_SIZE").maximum();
            // Each aggregate is re-aliased to its qualified name, for example
            // "FileStoreLocation.FILE_SIZE". The outer query reads these derived-table columns by
            // exactly those strings.
            sizeColumn.setColumnAlias("FileStoreLocation.FILE_SIZE");
            Column downloadTimeColumn = new Column("FileStoreLocation", "DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME").maximum();
            downloadTimeColumn.setColumnAlias("FileStoreLocation.DOWNLOAD_TIME");
            final Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
            Column remarksColumn = new Column("FileStoreLocation", "REMARKS", "FileStoreLocation.REMARKS").maximum();
            remarksColumn.setColumnAlias("FileStoreLocation.REMARKS");
            Column remarksARGSColumn = new Column("FileStoreLocation", "REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS").maximum();
            remarksARGSColumn.setColumnAlias("FileStoreLocation.REMARKS_ARGS");
            Column statusIdColumn = new Column("FileStoreLocation", "STATUS_ID", "FileStoreLocation.STATUS_ID").maximum();
            statusIdColumn.setColumnAlias("FileStoreLocation.STATUS_ID");

            // Counts distinct machines per file. For example, a file reached on machines 1, 2 and
            // 2 again through a second patch gives RESOURCECOUNT 2, not 3.
            final Column resourceCount = resourceIdCol.distinct().count();
            resourceCount.setColumnAlias("RESOURCECOUNT");
            innerQuery.addSelectColumn(resourceCount);
            innerQuery.addSelectColumn(fileIdCol);
            innerQuery.addSelectColumn(sizeColumn);
            innerQuery.addSelectColumn(downloadTimeColumn);
            innerQuery.addSelectColumn(remarksColumn);
            innerQuery.addSelectColumn(remarksARGSColumn);
            innerQuery.addSelectColumn(statusIdColumn);
            // Grouping uses FILE_ID alone, which yields one row per file no matter how many
            // patches or machines lead to it.
            final List<Column> grpByColumns = new ArrayList<Column>();
            grpByColumns.add(fileIdCol);

            final GroupByClause baseQueryGroupByClause = new GroupByClause(grpByColumns);

            innerQuery.setGroupByClause(baseQueryGroupByClause);
            // The alias "InnerQuery" is what derivedTable.getTableAlias() returns for the outer
            // column definitions below.
            final DerivedTable derivedTable = new DerivedTable("InnerQuery", innerQuery);

            selectQuery = new SelectQueryImpl(derivedTable);

            // Joins on the derived column named "FileStoreLocation.FILE_ID", which is the alias of
            // the inner query's FILE_ID. This inner join drops any file that has no
            // DeploymentFileDetails row.
            selectQuery.addJoin(new Join((Table)derivedTable, Table.getTable("DeploymentFileDetails"), new String[] { "FileStoreLocation.FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));
            final Column fileIdColumn = new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID");
            final Column fileNameCol = new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME");
            final Column sizeCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
            // The count is exposed under the alias "InnerQuery.RESOURCECOUNT", and getMetaQuery
            // reads it by that exact name.
            final Column machineCountCol = new Column(derivedTable.getTableAlias(), "RESOURCECOUNT", "InnerQuery.RESOURCECOUNT");
            final Column downloadTimeCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");

            final Column remarksCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
            final Column remarksARGSCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
            final Column statusIDCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");

            // These aliases form the column set of the "baseQuery" table. Every column that
            // getMetaQuery selects must appear here under the same alias.
            selectQuery.addSelectColumn(fileIdColumn);
            selectQuery.addSelectColumn(fileNameCol);
            selectQuery.addSelectColumn(sizeCol);
            selectQuery.addSelectColumn(downloadTimeCol);
            selectQuery.addSelectColumn(machineCountCol);
            selectQuery.addSelectColumn(remarksCol);
            selectQuery.addSelectColumn(remarksARGSCol);
            selectQuery.addSelectColumn(statusIDCol);

        } catch (final Exception e) {
            // The error is logged and swallowed rather than rethrown, so callers see a null or
            // partly built query instead of an exception.
            FileDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured " + methodName, e);
        }
        return selectQuery;
    }

    /**
     * Reads the custom view id from the first ACTableViewConfig row, at column index 2, and builds
     * a new query through getSelectQuery. Nothing is stored in this class between calls.
     */
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        final DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }

    /**
     * Applies request-time criteria in a fixed order. The base query is pulled out of the meta
     * query and passed through getRBCAQuery and then DMViewRetriver.criteria. Search and sort are
     * then applied to the outer query, and the final SQL is logged. Any failure is rethrown.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final String methodName = "setCriteria";
        final HttpServletRequest request = viewCtx.getRequest();

        try {
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            baseQuery = this.getRBCAQuery(baseQuery, viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);

            // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty.
            // If either one is missing or blank, search is skipped and sorting still happens.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            this.setColumnSort(selectQuery, viewCtx);
            // The SQL text is generated only for the INFO log line and does not affect the query
            // itself.
            final String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            FileDownloadFailedTSOnPremiseViewController.out.log(Level.INFO, "Query for File Download Failed in server view : {0}", selQuery);
        } catch (final Exception e) {
            FileDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured" + methodName, e);
            // The overridden signature declares no checked exceptions, so failures are wrapped in
            // RuntimeException and still stop the request.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the outermost query over the "baseQuery" derived table and adds KB links through left
     * joins. A file with no recorded error code still appears, with a null KB_URL. On failure the
     * error is logged and the query is returned with whatever joins and columns were added before
     * it failed.
     */
    protected SelectQuery getMetaQuery(final DerivedTable baseQueryDtab) {
        final String methodName = "getMetaQuery";
        final SelectQuery selectQuery = new SelectQueryImpl((Table)baseQueryDtab);
        try {

            // The join key is the derived column "DeploymentFileDetails.FILE_ID", the alias that
            // getBaseQuery gives to the file details ID.
            selectQuery.addJoin(new Join((Table)baseQueryDtab, Table.getTable("FileDownloadToErrCode"), new String[] { "DeploymentFileDetails.FILE_ID" }, new String[] { "FILE_ID" }, Join.LEFT_JOIN));
            // This is chained from FileDownloadToErrCode, so a file without an error-code row also
            // has no KB row.
            selectQuery.addJoin(new Join("FileDownloadToErrCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));

            final Column fileIdColumn = new Column("baseQuery", "DeploymentFileDetails.FILE_ID", "DeploymentFileDetails.FILE_ID");
            final Column fileNameColumn = new Column("baseQuery", "DeploymentFileDetails.FILE_NAME", "DeploymentFileDetails.FILE_NAME");
            final Column sizeColumn = new Column("baseQuery", "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
            // The column name must be "InnerQuery.RESOURCECOUNT" because that is the alias
            // getBaseQuery exposes, not the bare RESOURCECOUNT used inside the inner query.
            final Column machineCountColumn = new Column("baseQuery", "InnerQuery.RESOURCECOUNT", "InnerQuery.RESOURCECOUNT");
            final Column downloadTimeColumn = new Column("baseQuery", "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");
            final Column remarksColumn = new Column("baseQuery", "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
            final Column remarksARGSColumn = new Column("baseQuery", "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
            final Column statusIdColumn = new Column("baseQuery", "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");
            // This is the only column here not taken from "baseQuery". It comes from the
            // left-joined ErrorCodeToKBUrl table.
            final Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
            
            selectQuery.addSelectColumn(fileIdColumn);
            selectQuery.addSelectColumn(fileNameColumn);
            selectQuery.addSelectColumn(sizeColumn);
            selectQuery.addSelectColumn(downloadTimeColumn);
            selectQuery.addSelectColumn(machineCountColumn);
            selectQuery.addSelectColumn(remarksColumn);
            selectQuery.addSelectColumn(remarksARGSColumn);
            selectQuery.addSelectColumn(statusIdColumn);
            selectQuery.addSelectColumn(kbUrl);
        } catch (final Exception e) {
            FileDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured in method" + methodName, e);
        }
        return selectQuery;
    }

    /**
     * The no-argument form always returns null. getSelectQuery calls the ViewContext form instead.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds the same grouped inner query as getBaseQuery, but joins file details, error codes and
     * KB links at one level instead of through a second derived table. The result is handed to
     * rearrangeJoins. On any exception it logs and returns null or a partly built query.
     */
    protected SelectQuery getReferenceQuery(final ViewContext viewCtx) {
        final String methodName = "getReferenceQuery";
        SelectQuery selectQuery = null;

        try {
            // Request parsing matches getBaseQuery, so both queries are scoped to the same
            // collection, APD flag and error group.
            Long collectionID = -1L;
            if (viewCtx.getRequest().getParameter("collectionID") != null) {
                collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
            }
            Long customerID = -1L;
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isAPD = false;
            if (collectionID != null) {
                isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
            }
            Long errId = null;
            if (viewCtx.getRequest().getParameter("errorGroupID") != null) {
                errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
            }
            // The joins from here to the GROUP BY mirror getBaseQuery step for step. A change to
            // either copy must be made in both, or the two queries will describe different rows.
            SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Collection"));
            innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(innerQuery, isAPD, collectionID, customerID);
            innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(innerQuery, isAPD);
            Criteria patchToDependencyFileCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
            patchToDependencyFileCriteria = patchToDependencyFileCriteria.and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("PMPatchLocation", "PatchToDepFiles", patchToDependencyFileCriteria, Join.INNER_JOIN));
            Criteria fileStoreLocationCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), new Column("FileStoreLocation", "FILE_ID"), QueryConstants.EQUAL);
            fileStoreLocationCriteria = fileStoreLocationCriteria.and(new Criteria(new Column("FileStoreLocation", "STATUS_ID"), (Object)221, QueryConstants.NOT_EQUAL));
            innerQuery.addJoin(new Join("PatchToDepFiles", "FileStoreLocation", fileStoreLocationCriteria, Join.INNER_JOIN));
            Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
            Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), (Object)61, QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
            innerQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            innerQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchToDepFiles", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchToDepFiles", "LANGUAGEID"), 0L, QueryConstants.EQUAL));
            final Criteria patchMgmtOsInfoRsourceCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoRsourceCriteria);
            innerQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCriteria, Join.INNER_JOIN));
            Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object)errId, QueryConstants.EQUAL));
            innerQuery.addJoin(new Join("ManagedComputer", "PatchDeployedTimeForColln", patchDeployedTimeForColln, Join.INNER_JOIN));
            final Column fileIdCol = Column.getColumn("FileStoreLocation", "FILE_ID", "FileStoreLocation.FILE_ID");
            final Column sizeColumn = new Column("FileStoreLocation", "FILE_SIZE", "FileStoreLocation.FILE_SIZE").maximum();
            sizeColumn.setColumnAlias("FileStoreLocation.FILE_SIZE");
            final Column downloadTimeColumn = new Column("FileStoreLocation", "DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME").maximum();
            downloadTimeColumn.setColumnAlias("FileStoreLocation.DOWNLOAD_TIME");
            final Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
            final Column remarksColumn = new Column("FileStoreLocation", "REMARKS", "FileStoreLocation.REMARKS").maximum();
            remarksColumn.setColumnAlias("FileStoreLocation.REMARKS");
            final Column remarksARGSColumn = new Column("FileStoreLocation", "REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS").maximum();
            remarksARGSColumn.setColumnAlias("FileStoreLocation.REMARKS_ARGS");
            final Column statusIdColumn = new Column("FileStoreLocation", "STATUS_ID", "FileStoreLocation.STATUS_ID").maximum();
            statusIdColumn.setColumnAlias("FileStoreLocation.STATUS_ID");
            final Column resourceCount = resourceIdCol.distinct().count();
            resourceCount.setColumnAlias("RESOURCECOUNT");
            innerQuery.addSelectColumn(resourceCount);
            innerQuery.addSelectColumn(fileIdCol);
            innerQuery.addSelectColumn(sizeColumn);
            innerQuery.addSelectColumn(downloadTimeColumn);
            innerQuery.addSelectColumn(remarksColumn);
            innerQuery.addSelectColumn(remarksARGSColumn);
            innerQuery.addSelectColumn(statusIdColumn);
            final List<Column> grpByColumns = new ArrayList<Column>();
            grpByColumns.add(fileIdCol);
            final GroupByClause baseQueryGroupByClause = new GroupByClause(grpByColumns);
            innerQuery.setGroupByClause(baseQueryGroupByClause);
            final DerivedTable derivedTable = new DerivedTable("InnerQuery", innerQuery);

            // Unlike getBaseQuery, this outer query reads straight from "InnerQuery", with no
            // "baseQuery" layer in between.
            selectQuery = new SelectQueryImpl(derivedTable);
            selectQuery.addJoin(new Join((Table)derivedTable, Table.getTable("DeploymentFileDetails"), new String[] { "FileStoreLocation.FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));
            // Error codes are joined from DeploymentFileDetails by FILE_ID, which gives the same
            // left-join semantics as getMetaQuery but without the derived-table alias.
            selectQuery.addJoin(new Join("DeploymentFileDetails", "FileDownloadToErrCode", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("FileDownloadToErrCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));

            final Column fileIdColumn = new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID");
            final Column fileNameColumn = new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME");
            final Column sizeCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
            // Here the machine count keeps the plain alias RESOURCECOUNT, while the meta query
            // calls it "InnerQuery.RESOURCECOUNT".
            final Column machineCountColumn = new Column(derivedTable.getTableAlias(), "RESOURCECOUNT", "RESOURCECOUNT");
            final Column downloadTimeCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");
            final Column remarksCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
            final Column remarksARGSCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
            final Column statusIdCol = new Column(derivedTable.getTableAlias(), "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");
            final Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
            selectQuery.addSelectColumn(fileIdColumn);
            selectQuery.addSelectColumn(fileNameColumn);
            selectQuery.addSelectColumn(sizeCol);
            selectQuery.addSelectColumn(downloadTimeCol);
            selectQuery.addSelectColumn(machineCountColumn);
            selectQuery.addSelectColumn(remarksCol);
            // KB_URL is added before the remarks arguments and status here, whereas the meta query
            // adds it last.
            selectQuery.addSelectColumn(kbUrl);
            selectQuery.addSelectColumn(remarksARGSCol);
            selectQuery.addSelectColumn(statusIdCol);
        } catch (final Exception e) {
            // The error is logged and swallowed, so getSelectQuery may receive null or a partly
            // built reference query.
            FileDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured in method" + methodName, e);
        }
        return selectQuery;
    }
}
