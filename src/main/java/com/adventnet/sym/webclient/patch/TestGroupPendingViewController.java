/*
 * Builds the query for a patch view that lists, for one collection named by the collId request
 * parameter, the collection's patches plus the patches they depend on, limited to store-location
 * statuses 223, 246 and 224. getSelectQuery validates collId and builds an inner base query with
 * getBaseQuery. It wraps that query as the derived table baseQuery, and getMetaQuery selects and
 * joins display columns over it. A flat reference query over the same tables, from
 * getReferenceQuery(ViewContext), goes with it to the inherited rearrangeJoins, whose non-null
 * result replaces the meta query. At request time setCriteria applies role, view, search and sort
 * criteria and, except for count requests, adds a Dependended_For column.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Declares no fields besides the logger, so each query is rebuilt from the ViewContext passed into
 * the method.
 */
public class TestGroupPendingViewController extends DCMetaQueryVRAction {

    private static final Logger LOGGER = Logger.getLogger(TestGroupPendingViewController.class.getName());

    /**
     * Reads the ACTableViewConfig value at index 2 from the view's configuration DataObject and
     * passes it with the context to getSelectQuery, returning that query unchanged.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Validates collId, builds the base query, wraps it as the derived table baseQuery, builds the
     * meta and reference queries over the same filters, and returns the rearranged query when one
     * is produced.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        LOGGER.log(Level.FINE, "Entered into TestGroupPendingViewController for download pending patches");
        HttpServletRequest servletRequest = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String paramValue = servletRequest.getParameter("collId");
        // A missing collId fails the whole view here with a checked exception. getBaseQuery and
        // getReferenceQuery would instead catch the parse failure and return null.
        if (paramValue == null) {
            throw new java.lang.Exception("collectionID is null for view  : " + viewName);
        }
        // Long.parseLong throws NumberFormatException for input such as "abc", which propagates to
        // the caller. Zero and negative ids such as "0" or "-5" parse but are rejected on the next
        // check.
        Long collectionId = Long.parseLong(paramValue);
        if (collectionId <= 0) {
            throw new java.lang.Exception("Collection id is less than or equal to 0 for View: " + viewName);
        }
        SelectQuery metaQuery = null;
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // The alias baseQuery must match the table name that getMetaQuery and setCriteria use to
        // reach the derived table's columns.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        // When rearrangeJoins returns null, the meta query over the derived table is returned as
        // built.
        SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Selects from the derived table, where names such as "p.PATCHID" or
     * "PatchStoreLocation.LANGUAGEID" are the column aliases given in getBaseQuery, not
     * table-qualified columns. The two lists must change together. Inner joins drop base rows with
     * no matching Patch, PatchDetails, OSLanguage, ConfigStatusDefn or PMSeverity row.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        String methodName = "getMetaQuery"; //No I18N
        SelectQuery selectQuery = new SelectQueryImpl(baseQueryDtab);
        LOGGER.log(Level.INFO, "In testGroupDownloadPendingPatchesView method name is ", methodName); //No I18N
        // Any exception is logged and the partly built query is still returned, never null.
        try {       
		// Patch and PatchDetails are keyed on p.PATCHID, which holds the dependency-or-self id.
		// Their columns therefore describe the listed patch, not the collection patch that pulled
		// it in.
		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Patch"), new String[]{"p.PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDetails"), new String[]{"p.PATCHID"},
                                                                            new String[]{"PATCHID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSLanguage"), new String[]{"PatchStoreLocation.LANGUAGEID"}, 
                                                                                         new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ConfigStatusDefn"), new String[]{"PatchStoreLocation.STATUS_ID"}, 
                                                                                                new String[]{"STATUS_ID"}, Join.INNER_JOIN));
                // The error row must match both patch and language, because store locations exist
                // per patch and language. Matching on patch alone could pair a row with another
                // language's error. The left join keeps rows with no error, leaving KB_URL null.
                Criteria patchDownloadErrorCode = new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
                patchDownloadErrorCode = patchDownloadErrorCode.and(new Criteria(new Column(baseQueryDtab.getTableAlias(), "PatchStoreLocation.LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDownloadToErrCode"), patchDownloadErrorCode, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("PatchDownloadToErrCode", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"},
                                                                          new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
                // PMSeverity is joined from Patch rather than from the derived table. It is an
                // inner join, so a patch whose SEVERITYID has no PMSeverity row drops out.
                selectQuery.addJoin(new Join("Patch", "PMSeverity", new String[]{"SEVERITYID"},
                                                                          new String[]{"SEVERITYID"}, Join.INNER_JOIN));

                // The alias keeps the outer column named "p.PATCHID", the same name the base query
                // exposes.
                Column patchIdColumn =  new Column("baseQuery", "p.PATCHID");
                patchIdColumn.setColumnAlias("p.PATCHID");
                Column bulletIdColumn =  new Column("Patch", "BULLETINID", "Patch.BULLETINID");
                Column severityIdColumn =  new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
		Column languageIdColumn = new Column("baseQuery", "PatchStoreLocation.LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
                Column languageColumn  = new Column("OSLanguage", "I18N", "i18n");
                Column languageid = new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID");
                Column descriptionCol = new Column("PatchDetails", "DESCRIPTION");
                descriptionCol.setColumnAlias("description");
                Column downloadTimeColumn  = new Column("baseQuery", "DOWNLOAD_TIME", "DOWNLOAD_TIME");
                Column sizeColumn  = new Column("baseQuery", "patch_size", "patch_size");
                Column remarks = new Column("baseQuery", "PatchStoreLocation.REMARKS", "PatchStoreLocation.REMARKS");
                Column remarksARGS = new Column("baseQuery", "PatchStoreLocation.REMARKS_ARGS", "PatchStoreLocation.REMARKS_ARGS");
                Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
                Column statusId = new Column("baseQuery", "PatchStoreLocation.STATUS_ID", "PatchStoreLocation.STATUS_ID");
                Column severityi18n = new Column("PMSeverity", "I18N", "PMSeverity.I18N");
                // getTableAlias() yields "baseQuery" here, the alias set in getSelectQuery, so
                // this matches the literal table name used by the neighbouring columns.
                Column uploadPatchStsIdCol = new Column(baseQueryDtab.getTableAlias(), "UploadedPatchDetails.STATUS_ID", "UploadedPatchDetails.STATUS_ID");
                Column uploadremarks = new Column("baseQuery", "UploadedPatchDetails.REMARKS", "UploadedPatchDetails.REMARKS");
                Column noreboot = new Column("Patch", "NOREBOOT", "noreboot");
                Column configlable = new Column("ConfigStatusDefn", "LABEL", "ConfigStatusDefn.LABEL");
                selectQuery.addSelectColumn(patchIdColumn);
                selectQuery.addSelectColumn(bulletIdColumn);
                selectQuery.addSelectColumn(languageIdColumn);
                selectQuery.addSelectColumn(languageColumn);
                selectQuery.addSelectColumn(descriptionCol);
                selectQuery.addSelectColumn(downloadTimeColumn);
                selectQuery.addSelectColumn(sizeColumn);
                selectQuery.addSelectColumn(remarks);
                selectQuery.addSelectColumn(remarksARGS);
                selectQuery.addSelectColumn(statusId);
                selectQuery.addSelectColumn(kbUrl);
                selectQuery.addSelectColumn(severityIdColumn);
                selectQuery.addSelectColumn(severityi18n);
                selectQuery.addSelectColumn(uploadPatchStsIdCol);
                selectQuery.addSelectColumn(uploadremarks);
                selectQuery.addSelectColumn(noreboot);
                selectQuery.addSelectColumn(configlable);
                selectQuery.addSelectColumn(languageid);
                // The SQL is rendered only for the INFO log. Any rendering exception is caught
                // below and logged.
                String sqlString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                LOGGER.log(Level.INFO, "Query  testing  for method name {0} is {1}", new Object[]{methodName, sqlString});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception Occured while setting criteria in meta query for testGroupDownloadPendingPatchesView ", e);
            }
        return selectQuery;
    }

    /**
     * Returns no query. getSelectQuery calls the ViewContext overload below.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Returns null when collId is missing, non-numeric or not positive, because those failures are
     * thrown inside its own try and only logged.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {

        SelectQuery query = null;
        LOGGER.log(Level.INFO, "Entered Method name basequery for the view :", viewCtx.getUniqueId());
        try {
            String viewName = viewCtx.getUniqueId();
            // Long.valueOf throws NumberFormatException on a null or non-numeric parameter. The
            // catch below handles it, so query stays null.
            Long collectionID = Long.valueOf(viewCtx.getRequest().getParameter("collId"));

            // A non-positive id such as 0 is logged and thrown into the local catch, which also
            // leaves query null.
            if (collectionID != null && collectionID <= 0) {
                LOGGER.log(Level.INFO, "The collection id for the view {0} is {1}", new Object[]{viewName, collectionID});
                throw new java.lang.Exception("Collection id is less than or equal to 0 for View: " + viewName);
            }

            //Initializing the variables
            String PatchIDColumnAlias = "D_PATCHID";
            // The union's two columns: D_PATCHID is the collection patch whose dependencies are
            // listed, and PATCHID is the patch a row shows.
            String patchAndDependencyIdColumnAlias = "PATCHID";
            String unionTable = "p";
            // Supported patch type statuses from PatchUtil feed the IN filter on
            // PMPatchType.STATUS below.
            int[] supercededCriteria = PatchUtil.getInstance().SupportedPatchTypes();

            //creating union query for get depends on patches of a patch ids which is present in collection
            SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));
            // Each PatchDependencies row yields (PATCHID = dependency, D_PATCHID = dependent
            // patch). For example, if patch 10 depends on 20, this half gives (20, 10).
            subquery1.addSelectColumn(new Column("PatchDependencies", "DEPENDENCYPATCHID", patchAndDependencyIdColumnAlias));
            subquery1.addSelectColumn(new Column("PatchDependencies", "PATCHID", PatchIDColumnAlias));

            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            // Each CollectionToPatch row maps a patch to itself, for example (10, 10), so
            // collection patches appear alongside their dependencies.
            subQuery2.addSelectColumn(new Column("CollectionToPatch", "PATCHID", PatchIDColumnAlias));
            subQuery2.addSelectColumn(new Column("CollectionToPatch", "PATCHID", patchAndDependencyIdColumnAlias));

            // UNION pairs columns by position. subQuery2 lists its aliases in the other order, but
            // both of its columns hold the same value, so the pairing is unaffected. Neither half
            // filters by collection; the outer criteria do.
            UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2, false);
            DerivedTable dt = new DerivedTable(unionTable, unionQuery);
            //main query to get patches which are present in Collection
            query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            // Matching CollectionToPatch.PATCHID to p.D_PATCHID expands collection patch 10 into
            // rows with p.PATCHID 10 and 20 in the example above.
            query.addJoin(new Join(Table.getTable("CollectionToPatch"), dt, new String[]{"PATCHID"},
                    new String[]{PatchIDColumnAlias}, Join.INNER_JOIN));

            //Fetching results based on on col_id for Patches
            Criteria crit = new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            // The collection filter is also part of the criteria set with condition further down.
            query.setCriteria(crit);

            query.addJoin(new Join(dt, Table.getTable("Patch"), new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));

            Criteria statuscrit = new Criteria(new Column(dt.getTableAlias(), "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
            // The status list sits in the join condition of an inner join. A listed patch with no
            // store location in status 223, 246 or 224 produces no row.
            statuscrit = statuscrit.and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), new Integer[]{223, 246, 224}, QueryConstants.IN));
            query.addJoin(new Join(dt.getTableAlias(), "PatchStoreLocation", statuscrit, Join.INNER_JOIN));

            // PMPatchType is reached through PatchStoreLocation's PATCHID, which the previous join
            // equated with p.PATCHID.
            query.addJoin(new Join(Table.getTable("PatchStoreLocation"), Table.getTable("PMPatchType"), new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));

            //Join PMPatchLocation table
            Criteria LanguageCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            // PMPatchLocation must match on language as well as patch, so each store-location row
            // pairs only with its own language's location and SIZE.
            LanguageCriteria = LanguageCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"),
                    new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL));
            query.addJoin(new Join("PatchStoreLocation", "PMPatchLocation", LanguageCriteria, Join.INNER_JOIN));

            Criteria uploadJoinCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
            uploadJoinCriteria = uploadJoinCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("UploadedPatchDetails", "LANGUAGEID"), QueryConstants.EQUAL));
            // The left join keeps patches with no upload record, leaving the UploadedPatchDetails
            // status and remarks null.
            query.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadJoinCriteria, Join.LEFT_JOIN));

            //Fetching results based on type & superseded value
            Criteria condition = new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);
            // All four checks must hold: PMPatchLocation.TYPE is 0, the patch is not superseded,
            // its type status is supported, and it belongs to the requested collection.
            condition = condition.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("PMPatchType", "STATUS"), supercededCriteria, QueryConstants.IN))
                    .and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            query.setCriteria(condition);
            // DISTINCT removes only rows identical in every selected column. Because p.D_PATCHID
            // is selected, a dependency reached from two collection patches still yields two rows.
            query.setDistinct(true);

            // Aliases containing dots, such as "PatchStoreLocation.REMARKS", become the derived
            // table's column names. getMetaQuery addresses them by exactly these strings, so a
            // renamed alias must change there too.
            Column sizeCol = new Column("PMPatchLocation", "SIZE");
            sizeCol.setColumnAlias("patch_size");
            Column remarkscol = new Column("PatchStoreLocation", "REMARKS");
            remarkscol.setColumnAlias("PatchStoreLocation.REMARKS");
            Column downloadtimeCol = new Column("PatchStoreLocation", "DOWNLOAD_TIME");
            downloadtimeCol.setColumnAlias("DOWNLOAD_TIME");
            Column uploadPatchStsId = new Column("UploadedPatchDetails", "STATUS_ID");
            uploadPatchStsId.setColumnAlias("UploadedPatchDetails.STATUS_ID");
            Column uploadpatchremarks = new Column("UploadedPatchDetails", "REMARKS");
            uploadpatchremarks.setColumnAlias("UploadedPatchDetails.REMARKS");
            Column storeRemarks = new Column("PatchStoreLocation", "REMARKS_ARGS");
            storeRemarks.setColumnAlias("PatchStoreLocation.REMARKS_ARGS");
            Column storeStatus = new Column("PatchStoreLocation", "STATUS_ID");
            storeStatus.setColumnAlias("PatchStoreLocation.STATUS_ID");
            Column storeLanguageid = new Column("PatchStoreLocation", "LANGUAGEID", "PatchStoreLocation.LANGUAGEID");
            
            // p.PATCHID is the shown patch (dependency or self), and p.D_PATCHID is the collection
            // patch it came from.
            Column deppatchid = new Column(dt.getTableAlias(),patchAndDependencyIdColumnAlias, "p.PATCHID");
            Column patchid = new Column(dt.getTableAlias(),PatchIDColumnAlias , "p.D_PATCHID");
            Column patchstorepatchid = new Column("PatchStoreLocation","PATCHID","PatchStoreLocation.PATCHID");
            // CollectionToPatch.PATCHID equals p.D_PATCHID through the join. setCriteria compares
            // it with p.PATCHID to tell collection patches from dependencies.
            Column collToPatch = new Column("CollectionToPatch", "PATCHID", "CollectionToPatch.PATCHID");
            Column noreboot = new Column("Patch", "NOREBOOT", "noreboot");
            query.addSelectColumn(storeRemarks);
            query.addSelectColumn(patchid);
            query.addSelectColumn(deppatchid);
            query.addSelectColumn(patchstorepatchid);
            query.addSelectColumn(sizeCol);
            query.addSelectColumn(remarkscol);
            query.addSelectColumn(downloadtimeCol);
            query.addSelectColumn(storeLanguageid);
            query.addSelectColumn(storeStatus);
            query.addSelectColumn(uploadPatchStsId);
            query.addSelectColumn(uploadpatchremarks);
            query.addSelectColumn(collToPatch);
            query.addSelectColumn(noreboot);
            String sqlString = RelationalAPI.getInstance().getSelectSQL(query);
            LOGGER.log(Level.INFO, "Query  testing  for" + viewName + " ----- " + sqlString);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception Occured while setting criteria ", e);
        }
        return query;
    }
	
    /**
     * Applies the same union, join keys, status list and filters as getBaseQuery, but joins every
     * display table directly instead of going through a derived table. Columns are selected under
     * the aliases the meta query uses, such as "p.PATCHID", "patch_size" and "description". A bad
     * collId or any other exception is logged and null is returned.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewCtx) {

        SelectQuery query = null;
        String methodName = "getReferenceQuery";
        String viewName = viewCtx.getUniqueId();
        try {
            Long collectionID = Long.valueOf(viewCtx.getRequest().getParameter("collId"));

            if (collectionID != null && collectionID <= 0) {
                LOGGER.log(Level.INFO, "The collection id for the view {0} is {1}", new Object[]{viewName, collectionID});
                throw new java.lang.Exception("Collection id is less than or equal to 0 for View: " + viewName);
            }

            //Initializing the variables
            String PatchIDColumnAlias = "D_PATCHID";
            String patchAndDependencyIdColumnAlias = "PATCHID";
            String unionTable = "p";
            int[] supercededCriteria = PatchUtil.getInstance().SupportedPatchTypes();

            //creating union query for get depends on patches of a patch ids which is present in collection
            SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));
            subquery1.addSelectColumn(new Column("PatchDependencies", "DEPENDENCYPATCHID", patchAndDependencyIdColumnAlias));
            subquery1.addSelectColumn(new Column("PatchDependencies", "PATCHID", PatchIDColumnAlias));

            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            subQuery2.addSelectColumn(new Column("CollectionToPatch", "PATCHID", PatchIDColumnAlias));
            subQuery2.addSelectColumn(new Column("CollectionToPatch", "PATCHID", patchAndDependencyIdColumnAlias));

            UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2, false);
            DerivedTable dt = new DerivedTable(unionTable, unionQuery);
            //main query to get patches which are present in Collection
            query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            query.addJoin(new Join(Table.getTable("CollectionToPatch"), dt, new String[]{"PATCHID"},
                    new String[]{PatchIDColumnAlias}, Join.INNER_JOIN));

            query.addJoin(new Join(dt, Table.getTable("Patch"), new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));
            
            // PMSeverity is an inner join from Patch, so a patch without a severity row is
            // excluded here as well.
            query.addJoin(new Join(Table.getTable("Patch"), Table.getTable("PMSeverity"), new String[]{"SEVERITYID"},
                    new String[]{"SEVERITYID"}, Join.INNER_JOIN));

            Criteria statuscrit = new Criteria(new Column(dt.getTableAlias(), "PATCHID"), new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
            statuscrit = statuscrit.and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), new Integer[]{223, 246, 224}, QueryConstants.IN));
            // The same status-filtered inner join as in the base query keeps both queries to the
            // same patch and status set.
            query.addJoin(new Join(dt.getTableAlias(), "PatchStoreLocation", statuscrit, Join.INNER_JOIN));

            // PatchDetails is keyed on p.PATCHID, the shown patch, as in the meta query.
            query.addJoin(new Join(dt, Table.getTable("PatchDetails"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            // ConfigStatusDefn is an inner join on the store-location STATUS_ID, supplying the
            // label selected as ConfigStatusDefn.LABEL.
            query.addJoin(new Join(Table.getTable("PatchStoreLocation"), Table.getTable("ConfigStatusDefn"),
                    new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));
            
            query.addJoin(new Join(Table.getTable("PatchStoreLocation"), Table.getTable("PMPatchType"), new String[]{"PATCHID"},
                    new String[]{"PATCHID"}, Join.INNER_JOIN));

            //Join PMPatchLocation table
            Criteria languageJoinCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            languageJoinCriteria = languageJoinCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"),
                    new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL));
            query.addJoin(new Join("PatchStoreLocation", "PMPatchLocation", languageJoinCriteria, Join.INNER_JOIN));
            
            // OSLanguage is a left join here, so a location whose language has no OSLanguage row
            // keeps its row, with a null i18N and LANGUAGEID.
            query.addJoin(new Join(Table.getTable("PMPatchLocation"), Table.getTable("OSLanguage"), new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN));
            
            Criteria errcodeCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("PatchDownloadToErrCode", "PATCHID"), QueryConstants.EQUAL);
            errcodeCriteria = errcodeCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("PatchDownloadToErrCode", "LANGUAGEID"), QueryConstants.EQUAL));
            // The error code matches both patch and language. Because it is a left join, rows
            // without an error keep null ERROR_CODE and KB_URL.
            query.addJoin(new Join("PatchStoreLocation", "PatchDownloadToErrCode", errcodeCriteria, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("PatchDownloadToErrCode"), Table.getTable("ErrorCodeToKBUrl"), new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
            
            query.addJoin(new Join(Table.getTable("PMPatchLocation"), Table.getTable("UploadPatchList"), new String[]{"PMLOCATIONID"}, 
                                                                                                         new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN));
            
            Criteria uploadDetailsCriteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), new Column("UploadedPatchDetails", "PATCH_ID"), QueryConstants.EQUAL);
            uploadDetailsCriteria = uploadDetailsCriteria.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), new Column("UploadedPatchDetails", "LANGUAGEID"), QueryConstants.EQUAL));
            // Upload details match both patch and language through UploadedPatchDetails.PATCH_ID.
            // The left join keeps rows that have no upload.
            query.addJoin(new Join("PatchStoreLocation", "UploadedPatchDetails", uploadDetailsCriteria, Join.LEFT_JOIN));
            
            //Fetching results based on type & superseded value
            Criteria condition = new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);
            condition = condition.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("PMPatchType", "STATUS"), supercededCriteria, QueryConstants.IN))
                    .and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            query.setCriteria(condition);
            query.setDistinct(true);

            Column sizeCol = new Column("PatchStoreLocation", "PATCH_SIZE");
            sizeCol.setColumnAlias("patch_size");
            Column descriptionCol = new Column("PatchDetails", "DESCRIPTION");
            descriptionCol.setColumnAlias("description");
            Column rebootCol = new Column("Patch", "NOREBOOT");
            rebootCol.setColumnAlias("noreboot");
            Column langCol = new Column("OSLanguage", "I18N");
            langCol.setColumnAlias("i18N");
            Column remarkscol = new Column("PatchStoreLocation", "REMARKS");
            remarkscol.setColumnAlias("PatchStoreLocation.REMARKS");
            Column downloadtimeCol = new Column("PatchStoreLocation", "DOWNLOAD_TIME");
            downloadtimeCol.setColumnAlias("DOWNLOAD_TIME");
            Column downloadStatusCol = new Column("ConfigStatusDefn", "LABEL");
            downloadStatusCol.setColumnAlias("ConfigStatusDefn.LABEL");
            Column uploadPatchStsId = new Column("UploadedPatchDetails", "STATUS_ID");
            uploadPatchStsId.setColumnAlias("UploadedPatchDetails.STATUS_ID");
            Column uploadpatchremarks = new Column("UploadedPatchDetails", "REMARKS");
            uploadpatchremarks.setColumnAlias("UploadedPatchDetails.REMARKS");
            Column storeremarksArgs = new Column("PatchStoreLocation", "REMARKS_ARGS");
            storeremarksArgs.setColumnAlias("PatchStoreLocation.REMARKS_ARGS");
            Column storeStatusid = new Column("PatchStoreLocation", "STATUS_ID");
            storeStatusid.setColumnAlias("PatchStoreLocation.STATUS_ID");
            Column errcode = new Column("PatchDownloadToErrCode", "ERROR_CODE");
            errcode.setColumnAlias("PatchDownloadToErrCode.ERROR_CODE");
            Column bulletin = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
            Column pmSeverity = new Column("PMSeverity", "SEVERITYID", "PMSeverity.SEVERITYID");
            Column pmsevI18N = new Column("PMSeverity", "I18N", "PMSeverity.I18N");
            Column langid = new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID");
            Column patchid = new Column(dt.getTableAlias(),patchAndDependencyIdColumnAlias, "p.PATCHID");
            Column collToPatch = new Column("CollectionToPatch", "PATCHID", "CollectionToPatch.PATCHID");
            query.addSelectColumn(patchid);
            query.addSelectColumn(descriptionCol);
            query.addSelectColumn(downloadStatusCol);
            query.addSelectColumn(sizeCol);
            query.addSelectColumn(remarkscol);
            query.addSelectColumn(rebootCol);
            query.addSelectColumn(downloadtimeCol);
            query.addSelectColumn(langCol);
            query.addSelectColumn(errcode);
            query.addSelectColumn(storeremarksArgs);
            query.addSelectColumn(storeStatusid);
            query.addSelectColumn(langid);
            query.addSelectColumn(bulletin);
            query.addSelectColumn(pmSeverity);
            query.addSelectColumn(pmsevI18N);
            query.addSelectColumn(collToPatch);
            String sqlString = RelationalAPI.getInstance().getSelectSQL(query);
            LOGGER.log(Level.INFO, "Query  testing  for" + viewName + " ----- " + sqlString);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception Occured while setting criteria ", e);
        }
        LOGGER.log(Level.INFO, "Completed successfully the TestGroupPendingViewController");
        return query;

    }
    
    
    /**
     * Runs at request time on the outer query. It extracts the base query, applies role and view
     * criteria to it, adds search and sort to the outer query, and, except for counts, adds
     * Dependended_For. Failures are logged and never rethrown.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        String methodName = "setCriteria"; //No I18N
        HttpServletRequest request = viewCtx.getRequest();
        try {
            
            // A missing getCount flag becomes "", so it is treated as a listing request.
            // Lowercasing with Locale.ROOT avoids locale-specific case rules such as Turkish
            // dotted I.
            Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
            String getCount = getCountViewCtxValue == null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
            // Each helper returns the query the next one receives: first the base query taken from
            // the meta query, then getRBCAQuery, then DMViewRetriver.criteria.
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            baseQuery = getRBCAQuery(baseQuery, viewCtx); 
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx); 
            
            // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty. An empty string in either skips it.
            if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0) && 
                            ((request.getParameter("SEARCH_VALUE") != null) && (request.getParameter("SEARCH_VALUE").length() > 0))) {
                    setSearchCriteria(selectQuery, viewCtx); 
            }
            
            setColumnSort(selectQuery, viewCtx); 
            
            // Count requests skip the extra column, so only listing queries carry Dependended_For.
            if(!getCount.equalsIgnoreCase("true")){
                // This DerivedTable is built only for its alias "baseQuery", which matches the
                // name the outer query gives the base query, so the case columns resolve against
                // it.
                DerivedTable subQueryTable = new DerivedTable("baseQuery", baseQuery);
                CaseExpression dependent_for = new CaseExpression("Dependended_For");
                dependent_for.setDataType("INTEGER");
                Criteria depcondition = new Criteria(new Column(subQueryTable.getTableAlias(),"p.PATCHID"), new Column(subQueryTable.getTableAlias(),"CollectionToPatch.PATCHID"), QueryConstants.EQUAL);
                Column val = new Column(subQueryTable.getTableAlias(),"CollectionToPatch.PATCHID", "CollectionToPatch.PATCHID");
                // When p.PATCHID equals CollectionToPatch.PATCHID the value is null; otherwise it
                // is the collection patch id. Patch 10 in the collection gives null, and its
                // dependency 20 gives 10.
                dependent_for.addWhen(depcondition, null);
                dependent_for.elseVal(val); 
                dependent_for.setColumnAlias("Dependended_For"); 
                selectQuery.addSelectColumn(dependent_for);
            }
            
            // The final SQL is rendered only for the INFO log, after all criteria and columns are
            // added.
            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery); 
            LOGGER.info(" Select Query For : "+ viewCtx.getUniqueId()+" "+ query); //No I18N

        } catch (Exception e) {
            // The supplier builds the message only if SEVERE is logged. Because the exception is
            // swallowed, the query keeps whatever changes were made before the failure.
            LOGGER.log(Level.SEVERE, e, () -> {
                return "Exeception Occured in" + methodName; //No I18N
            });
        }
    }
}
