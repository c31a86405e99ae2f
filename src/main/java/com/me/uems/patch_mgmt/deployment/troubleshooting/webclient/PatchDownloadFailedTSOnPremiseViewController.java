/*
 * Builds the SQL for a table view that lists patch downloads, one row per patch and language, with
 * a count of managed computers in the requested collection that hit the requested error group.
 * getSelectQuery first checks the view's parameters and the user's access. It then builds a
 * grouped inner query (getBaseQuery), wraps it as the derived table "baseQuery", and lays
 * descriptive patch, language, severity and KB-link tables over it in an outer query
 * (getMetaQuery). It also builds a single-level reference query, and the inherited rearrangeJoins
 * may substitute its own result for the outer query. setCriteria later adds access filtering and
 * view criteria to the inner query, and search and sort to the outer one. Both query builders read
 * the request parameters collectionID and errorGroupID.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the query hooks that DCMetaQueryVRAction calls to produce and then filter the
 * download-failed troubleshooting view.
 */
public class PatchDownloadFailedTSOnPremiseViewController extends DCMetaQueryVRAction {

    /**
     * Shared logger; each method below catches its own exceptions and reports them here instead of
     * rethrowing.
     */
    private static Logger out = Logger.getLogger(PatchDownloadFailedTSOnPremiseViewController.class.getName());

    /**
     * customViewId is accepted to satisfy the hook's signature, but the query is built from
     * viewCtx alone.
     */
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        // Runs before any query is built; anything it throws leaves this method, because
        // getSelectQuery declares Exception and does not catch.
        new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery metaQuery = null;
        final SelectQuery subQuery = this.getBaseQuery(viewCtx);
        // The name "baseQuery" must stay in step with getMetaQuery, which refers to the derived
        // columns both through getTableAlias() and through the literal "baseQuery".
        final DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = this.getMetaQuery(subQueryTable);
        final SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);

        // rearrangeJoins is inherited and receives both the two-level query and the flat reference
        // query; a null result means the two-level query is returned unchanged.
        final SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Returns a grouped query that yields one row per patch, language, size, status, remarks,
     * remark arguments and download time, with a machine count and the highest upload status. It
     * returns null if any step throws.
     */
    protected SelectQuery getBaseQuery(final ViewContext viewCtx) {
        SelectQuery selectQuery = null;
        final String methodName = "getBaseQuery";
        try {

            // When collectionID is absent it stays -1; a value that is not numeric makes parseLong
            // throw, which sends control to the catch block and yields null.
            Long collectionID = -1L;
            if (viewCtx.getRequest().getParameter("collectionID") != null) {
                collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
            }
            Long customerID = -1L;
            // The -1 default is replaced at once by the customer id from CustomerInfoUtil.
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isAPD = false;
            if (collectionID != null) {
                // The APD flag decides which deployment tables the two helper calls below join in.
                isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
            }
            // If errorGroupID is absent, errId stays null and the PRE_ERROR_GROUP_ID condition
            // further down is built against null.
            Long errId = null;
            if (viewCtx.getRequest().getParameter("errorGroupID") != null) {
                errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
            }
            // Starts from Collection; the joins that follow refer to PMPatchLocation and
            // AffectedPatchStatus, which this method adds only through the two helper calls, so
            // both calls must come first.
            SelectQuery machineCountSubquery = new SelectQueryImpl(Table.getTable("Collection"));
            machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(machineCountSubquery, isAPD, collectionID, customerID);
            machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(machineCountSubquery, isAPD);
            // Links each patch location to its store entry on both patch id and language id; the
            // extra STATUS_ID = 223 condition in the same inner join keeps only store rows with
            // that status.
            Criteria patchStoreLocationCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
            patchStoreLocationCriteria = patchStoreLocationCriteria.and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("PatchStoreLocation", "LANGUAGEID"), QueryConstants.EQUAL));
            patchStoreLocationCriteria = patchStoreLocationCriteria.and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), 223, QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation", patchStoreLocationCriteria, Join.INNER_JOIN));
            // Ties the affected resource to the collection's resource list, so a computer is
            // counted only if it belongs to this collection.
            Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
            // Restricts computers to those whose deployment record for this collection carries the
            // requested error group id.
            Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object) errId, QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDeployedTimeForColln, Join.INNER_JOIN));
            // The inner join with MANAGED_STATUS 61 drops every computer whose managed status is
            // any other value, so such computers never reach the count.
            Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
            // Another inner join: a computer with no Resource row is left out of the count.
            machineCountSubquery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // A computer's OS row matches if its language equals the patch's language, or if the
            // patch is stored with language id 0. For example, a patch with language 0 matches
            // computers of every OS language.
            Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), Long.valueOf(0L), QueryConstants.EQUAL));
            final Criteria patchMgmtOsInfoResourceCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            // The resource match is ANDed onto the whole language OR, so the OS row must always
            // belong to the same computer.
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoResourceCriteria);
            machineCountSubquery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCriteria, Join.INNER_JOIN));
            Criteria uploadedPatchDetailsCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
            uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("UploadedPatchDetails", "LANGUAGEID"), QueryConstants.EQUAL));
            // Left join, so patches with no upload record still produce rows with null upload
            // columns.
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadedPatchDetailsCriteria, Join.LEFT_JOIN));
            // Together with the condition on the next line, this accepts rows that have an upload
            // record whose status compares to 223 using operator code 0.
            Criteria criteriaForUpload = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), (Object) null, QueryConstants.NOT_EQUAL);
            criteriaForUpload = criteriaForUpload.and(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), (Object) 223, 0);
            final Criteria criteriaForUploadNull = new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), (Object) null, QueryConstants.EQUAL);
            // WHERE keeps rows with a null upload status, from a missed left join or a null value,
            // or rows that pass the upload check above.
            machineCountSubquery.setCriteria(criteriaForUploadNull.or(criteriaForUpload));
            // The third argument is the alias the derived table exposes; getMetaQuery reads these
            // columns back by exactly these dotted names, so renaming one here breaks the outer
            // query.
            Column patchIdCol = Column.getColumn("PatchStoreLocation", "PATCHID", "PatchStoreLocation.PATCHID");
            Column languageIdCol = Column.getColumn("PatchStoreLocation", "LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            Column statusId = new Column("PatchStoreLocation", "STATUS_ID", "PatchStoreLocation.STATUS_ID");
            Column remarks = new Column("PatchStoreLocation", "REMARKS", "PatchStoreLocation.REMARKS");
            Column remarksARGS = new Column("PatchStoreLocation", "REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
            Column downloadTimeColumn = new Column("PatchStoreLocation", "DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
            Column sizeCol = Column.getColumn("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE");
            // MAX gives a single upload status per group even when several upload rows join. Its
            // alias is reset because the aggregate would otherwise not carry the dotted name that
            // getMetaQuery reads as "UploadedPatchDetails.STATUS_ID".
            Column uploadPatchStsId = Column.getColumn("UploadedPatchDetails", "STATUS_ID", "UploadedPatchDetails.STATUS_ID").maximum();
            uploadPatchStsId.setColumnAlias("UploadedPatchDetails.STATUS_ID");
            final Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
            // COUNT of managed-computer ids per group is the machine count. For example, three
            // qualifying computers in the collection for one patch and language give 3.
            final Column resourceIdCountCol = resourceIdCol.count();
            resourceIdCountCol.setDataType("INTEGER");
            // getMetaQuery reads this count back through the alias
            // "MachineCountSubquery.RESOURCECOUNT".
            resourceIdCountCol.setColumnAlias("MachineCountSubquery.RESOURCECOUNT");
            machineCountSubquery.addSelectColumn(patchIdCol);
            machineCountSubquery.addSelectColumn(languageIdCol);
            machineCountSubquery.addSelectColumn(sizeCol);
            machineCountSubquery.addSelectColumn(resourceIdCountCol);
            machineCountSubquery.addSelectColumn(statusId);
            machineCountSubquery.addSelectColumn(remarks);
            machineCountSubquery.addSelectColumn(remarksARGS);
            machineCountSubquery.addSelectColumn(downloadTimeColumn);
            machineCountSubquery.addSelectColumn(uploadPatchStsId);
            // Every selected column that is not aggregated is grouped here; the count and the MAX
            // upload status are the only aggregates. Adding a plain select column without adding
            // it to this list would produce invalid grouped SQL.
            final ArrayList grpByList = new ArrayList();
            grpByList.add(patchIdCol);
            grpByList.add(languageIdCol);
            grpByList.add(sizeCol);
            grpByList.add(statusId);
            grpByList.add(remarks);
            grpByList.add(remarksARGS);
            grpByList.add(downloadTimeColumn);
            final GroupByClause machineCountGroupBy = new GroupByClause(grpByList);
            machineCountSubquery.setGroupByClause(machineCountGroupBy);
            selectQuery = machineCountSubquery;
        }
        catch (Exception e) {
            PatchDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
        }
        return selectQuery;
    }

    /**
     * Reads the custom view id from the first value of column index 2 in the ACTableViewConfig
     * table and hands it to getSelectQuery, which builds a new query on each call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        final DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }

    /**
     * Applies row filters and ordering after the query is built. Failures are logged and not
     * rethrown, so the view keeps whatever changes were applied before the failure.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final String methodName = "setCriteria";
        final HttpServletRequest request = viewCtx.getRequest();
        try {
            // The inner grouped query is pulled out of the outer query. It then passes through
            // getRBCAQuery and the view's own criteria from DMViewRetriver, so those filters act
            // before grouping and counting.
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            baseQuery = this.getRBCAQuery(baseQuery, viewCtx);
            baseQuery = (SelectQuery)DMViewRetriver.criteria(baseQuery, viewCtx);
            // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
            // a column without a value, or a value without a column, skips search.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                // Search and sort act on the outer query, whose columns carry the displayed
                // aliases such as "PatchStoreLocation.PATCHID".
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            this.setColumnSort(selectQuery, viewCtx);
            // Renders the final SQL only for the info log, tagged with the view's unique id; the
            // returned string is not used otherwise.
            final String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            PatchDownloadFailedTSOnPremiseViewController.out.info(" Select Query For : " + viewCtx.getUniqueId() + " " + query);
        }
        catch (Exception e) {
            PatchDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, e, () -> "Exeception Occured in" + methodName);
        }
    }

    /**
     * Wraps the grouped derived table in an outer query that adds the bulletin id, language name,
     * description, severity and KB link to each grouped row. The query object is created before
     * the try block, so on a failure it is still returned, holding whatever joins and columns were
     * added before the error.
     */
    protected SelectQuery getMetaQuery(final DerivedTable baseQueryDtab) {
        final String methodName = "getMetaQuery";
        SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl((Table)baseQueryDtab);
        try {
            // Patch, PatchDetails and OSLanguage are inner joins on the derived patch and language
            // ids; a grouped row whose patch or language has no matching row in any of them is
            // dropped from the view.
            selectQuery.addJoin(new Join((Table)baseQueryDtab, Table.getTable("Patch"), new String[] { "PatchStoreLocation.PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join((Table)baseQueryDtab, Table.getTable("PatchDetails"), new String[] { "PatchStoreLocation.PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join((Table)baseQueryDtab, Table.getTable("OSLanguage"), new String[] { "PatchStoreLocation.LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.INNER_JOIN));
            // The derived table's columns are named by the aliases set in getBaseQuery, so the
            // patch and language ids are addressed as "PatchStoreLocation.PATCHID" and
            // "PatchStoreLocation.LANGUAGEID".
            Criteria patchDownloadToErrorCode = new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
            patchDownloadToErrorCode = patchDownloadToErrorCode.and(new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
            // Left joins to the error code and its KB link keep patches that have no recorded
            // download error, with null in the KB column.
            selectQuery.addJoin(new Join((Table)baseQueryDtab, Table.getTable("PatchDownloadToErrCode"), patchDownloadToErrorCode, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PatchDownloadToErrCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));
            // Severity is an inner join through Patch, so a patch whose SEVERITYID has no
            // PMSeverity row is also removed.
            selectQuery.addJoin(new Join("Patch", "PMSeverity", new String[] { "SEVERITYID" }, new String[] { "SEVERITYID" }, Join.INNER_JOIN));
            // The literal "baseQuery" here matches getTableAlias() above only because
            // getSelectQuery names the derived table "baseQuery".
            final Column patchIdColumn = new Column("baseQuery", "PatchStoreLocation.PATCHID", "PatchStoreLocation.PATCHID");
            final Column bulletIdColumn = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
            final Column severityIdColumn = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
            final Column languageIdColumn = new Column("baseQuery", "PatchStoreLocation.LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            final Column languageColumn = new Column("OSLanguage", "I18N", "OSLanguage.I18N");
            final Column patchDescriptionColumn = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION");
            final Column machineCountColumn = new Column("baseQuery", "MachineCountSubquery.RESOURCECOUNT", "MachineCountSubquery.RESOURCECOUNT");
            final Column downloadTimeColumn = new Column("baseQuery", "PatchStoreLocation.DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
            final Column sizeColumn = new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE");
            final Column remarks = new Column("baseQuery", "PatchStoreLocation.REMARKS", "PatchStoreLocation.REMARKS");
            final Column remarksARGS = new Column("baseQuery", "PatchStoreLocation.REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
            final Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
            final Column statusId = new Column("baseQuery", "PatchStoreLocation.STATUS_ID", "PatchStoreLocation.STATUS_ID");
            final Column severityi18n = new Column("PMSeverity", "I18N", "PMSeverity.I18N");
            // The inner MAX(upload status) is exposed to the view under the alias
            // "Upload_Status_ID".
            final Column uploadPatchStsIdCol = new Column(baseQueryDtab.getTableAlias(), "UploadedPatchDetails.STATUS_ID", "Upload_Status_ID");
            // The order in which columns are added here sets the column order of the outer query.
            selectQuery.addSelectColumn(patchIdColumn);
            selectQuery.addSelectColumn(bulletIdColumn);
            selectQuery.addSelectColumn(languageIdColumn);
            selectQuery.addSelectColumn(languageColumn);
            selectQuery.addSelectColumn(patchDescriptionColumn);
            selectQuery.addSelectColumn(machineCountColumn);
            selectQuery.addSelectColumn(downloadTimeColumn);
            selectQuery.addSelectColumn(sizeColumn);
            selectQuery.addSelectColumn(remarks);
            selectQuery.addSelectColumn(remarksARGS);
            selectQuery.addSelectColumn(statusId);
            selectQuery.addSelectColumn(kbUrl);
            selectQuery.addSelectColumn(severityIdColumn);
            selectQuery.addSelectColumn(severityi18n);
            selectQuery.addSelectColumn(uploadPatchStsIdCol);
        }
        catch (Exception e) {
            PatchDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, e, () -> "Exeception Occured in " + methodName);
        }
        return selectQuery;
    }

    /**
     * Overload with no parameters that returns null; getSelectQuery calls the ViewContext overload
     * below.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds a single-level version of the same result: every descriptive table is joined directly
     * and grouped, rather than joined over a derived table. It returns null if any step throws.
     */
    protected SelectQuery getReferenceQuery(final ViewContext viewCtx) {
        SelectQuery selectQuery = null;
        final String methodName = "getReferenceQuery";
        try {
            // Parameters are read the same way as in getBaseQuery, including the -1 default and
            // the null errId when errorGroupID is absent.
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
            SelectQuery machineCountSubquery = new SelectQueryImpl(Table.getTable("Collection"));
            machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(machineCountSubquery, isAPD, collectionID, customerID);
            machineCountSubquery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(machineCountSubquery, isAPD);
            // Unlike getBaseQuery, which keeps only store status 223, this join keeps every store
            // status other than 221.
            Criteria patchStoreLocationCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
            patchStoreLocationCriteria = patchStoreLocationCriteria.and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("PatchStoreLocation", "LANGUAGEID"), QueryConstants.EQUAL));
            patchStoreLocationCriteria = patchStoreLocationCriteria.and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), 221, QueryConstants.NOT_EQUAL));
            // As in getBaseQuery, PMPatchLocation and AffectedPatchStatus come only from the two
            // helper calls above, so those calls must stay ahead of these joins.
            machineCountSubquery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation", patchStoreLocationCriteria, Join.INNER_JOIN));
            Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("Collection", "CollnToResources", collectionToresouceCriteria, Join.INNER_JOIN));
            Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object) errId, QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDeployedTimeForColln, Join.INNER_JOIN));
            Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
            machineCountSubquery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // Same language rule as getBaseQuery: the OS language must match the patch, or the
            // patch language must be 0, and the OS row must always be the same computer's.
            Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), Long.valueOf(0L), QueryConstants.EQUAL));
            final Criteria patchMgmtOsInfoRsourceCriteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoRsourceCriteria);
            machineCountSubquery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCriteria, Join.INNER_JOIN));
            Criteria uploadedPatchDetailsCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
            uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("UploadedPatchDetails", "LANGUAGEID"), QueryConstants.EQUAL));
            // Here the null-status test sits inside the left join's ON clause rather than in
            // WHERE. An upload row with a non-null status therefore leaves the upload columns null
            // and does not remove the patch row.
            uploadedPatchDetailsCriteria = uploadedPatchDetailsCriteria.and(new Criteria(new Column("UploadedPatchDetails", "STATUS_ID"), (Object) null, QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadedPatchDetailsCriteria, Join.LEFT_JOIN));
            // Patch, PatchDetails, OSLanguage, the error code tables and PMSeverity are joined
            // directly to the store location here, with the same inner and left join choices that
            // getMetaQuery makes.
            final Criteria machineCountDerivedTableCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "Patch", machineCountDerivedTableCriteria, Join.INNER_JOIN));
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "OSLanguage", new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.INNER_JOIN));
            Criteria patchDownloadToErrorCode = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
            patchDownloadToErrorCode = patchDownloadToErrorCode.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
            machineCountSubquery.addJoin(new Join("PatchStoreLocation", "PatchDownloadToErrCode", patchDownloadToErrorCode, Join.LEFT_JOIN));
            machineCountSubquery.addJoin(new Join("PatchDownloadToErrCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));
            machineCountSubquery.addJoin(new Join("Patch", "PMSeverity", new String[] { "SEVERITYID" }, new String[] { "SEVERITYID" }, Join.INNER_JOIN));
            final Column patchIdCol = Column.getColumn("PatchStoreLocation", "PATCHID", "PatchStoreLocation.PATCHID");
            final Column languageIdCol = Column.getColumn("PatchStoreLocation", "LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            final Column statusId = new Column("PatchStoreLocation", "STATUS_ID", "PatchStoreLocation.STATUS_ID");
            final Column remarks = new Column("PatchStoreLocation", "REMARKS", "PatchStoreLocation.REMARKS");
            final Column remarksARGS = new Column("PatchStoreLocation", "REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
            final Column downloadTimeCol = new Column("PatchStoreLocation", "DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
            final Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
            final Column sizeCol = Column.getColumn("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE");
            final Column resourceIdCountCol = resourceIdCol.count();
            resourceIdCountCol.setDataType("INTEGER");
            resourceIdCountCol.setColumnAlias("RESOURCECOUNT");
            // Groups on the same seven columns as getBaseQuery, so rows split the same way and the
            // machine count covers the same computers for a given patch and language.
            final ArrayList grpByList = new ArrayList();
            grpByList.add(patchIdCol);
            grpByList.add(languageIdCol);
            grpByList.add(sizeCol);
            grpByList.add(statusId);
            grpByList.add(remarks);
            grpByList.add(remarksARGS);
            grpByList.add(downloadTimeCol);
            final GroupByClause machineCountGroupBy = new GroupByClause(grpByList);
            machineCountSubquery.setGroupByClause(machineCountGroupBy);
            final Column patchIdColumn = new Column("PatchStoreLocation", "PATCHID", "PatchStoreLocation.PATCHID");
            final Column languageIdColumn = new Column("PatchStoreLocation", "LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            final Column downloadTimeColumn = new Column("PatchStoreLocation", "DOWNLOAD_TIME", "PatchStoreLocation.DOWNLOAD_TIME");
            final Column remarksColumn = new Column("PatchStoreLocation", "REMARKS", "PatchStoreLocation.REMARKS");
            final Column remarksARGSColumn = new Column("PatchStoreLocation", "REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
            final Column statusIdColumn = new Column("PatchStoreLocation", "STATUS_ID", "PatchStoreLocation.STATUS_ID");
            // Each descriptive column is wrapped in MAX so it may appear beside the GROUP BY. Its
            // alias is then reset to the plain dotted name that getMetaQuery exposes for the same
            // data.
            final Column uploadPatchStsIdCol = new Column("UploadedPatchDetails", "STATUS_ID", "UploadedPatchDetails.STATUS_ID").maximum();
            uploadPatchStsIdCol.setColumnAlias("UploadedPatchDetails.STATUS_ID");
            final Column bulletIdColumn = new Column("Patch", "BULLETINID", "Patch.BULLETINID").maximum();
            bulletIdColumn.setColumnAlias("Patch.BULLETINID");
            final Column severityIdColumn = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID").maximum();
            severityIdColumn.setColumnAlias("Patch.SEVERITYID");
            final Column languageColumn = new Column("OSLanguage", "I18N", "OSLanguage.I18N").maximum();
            languageColumn.setColumnAlias("OSLanguage.I18N");
            final Column patchdescriptionColumn = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
            patchdescriptionColumn.setColumnAlias("PatchDetails.DESCRIPTION");
            // COUNT of managed-computer ids per group, aliased to the same name as the outer
            // query's machine-count column.
            final Column machineCountColumn = new Column("ManagedComputer", "RESOURCE_ID", "MachineCountSubquery.RESOURCECOUNT").count();
            machineCountColumn.setColumnAlias("MachineCountSubquery.RESOURCECOUNT");
            final Column sizeColumn = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
            sizeColumn.setColumnAlias("PMPatchLocation.SIZE");
            final Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL").maximum();
            kbUrl.setColumnAlias("ErrorCodeToKBUrl.KB_URL");
            final Column severityi18n = new Column("PMSeverity", "I18N", "PMSeverity.I18N").maximum();
            severityi18n.setColumnAlias("PMSeverity.I18N");
            severityi18n.setColumnAlias("PMSeverity.I18N");
            // Columns are added in the same order as in getMetaQuery.
            machineCountSubquery.addSelectColumn(patchIdColumn);
            machineCountSubquery.addSelectColumn(bulletIdColumn);
            machineCountSubquery.addSelectColumn(languageIdColumn);
            machineCountSubquery.addSelectColumn(languageColumn);
            machineCountSubquery.addSelectColumn(patchdescriptionColumn);
            machineCountSubquery.addSelectColumn(machineCountColumn);
            machineCountSubquery.addSelectColumn(downloadTimeColumn);
            machineCountSubquery.addSelectColumn(sizeColumn);
            machineCountSubquery.addSelectColumn(remarksColumn);
            machineCountSubquery.addSelectColumn(remarksARGSColumn);
            machineCountSubquery.addSelectColumn(statusIdColumn);
            machineCountSubquery.addSelectColumn(kbUrl);
            machineCountSubquery.addSelectColumn(severityIdColumn);
            machineCountSubquery.addSelectColumn(severityi18n);
            machineCountSubquery.addSelectColumn(uploadPatchStsIdCol);
            selectQuery = machineCountSubquery;
        }
        catch (Exception e) {
            PatchDownloadFailedTSOnPremiseViewController.out.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
        }
        return selectQuery;
    }
}
