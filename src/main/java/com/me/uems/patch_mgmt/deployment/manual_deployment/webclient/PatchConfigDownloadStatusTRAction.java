/*
 * Builds the database query behind several patch and file download-status views, keyed by the
 * view's unique id. fetchAndCacheSelectQuery runs first: it blocks one view for a restricted
 * edition and sets an auto-approval request flag. For PatchViewForConfiguration it also left-joins
 * per-customer patch status and its status definition. setCriteria then adds filters from request
 * parameters. These come from collectionID and downloadStatusId, plus the patchConfigType request
 * attribute. The filters are written into matching join conditions or the WHERE clause, a default
 * sort is added, and the result is made distinct before the parent's own criteria handling runs.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.uems.patch_mgmt.deployment.manual_deployment.util.ManualDeploymentUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View action that only adds to the parent's query; rows and columns are still produced by the
 * view definition the parent loads.
 */
public class PatchConfigDownloadStatusTRAction extends DCViewRetrieverAction {

    /**
     * Used only to log the generated SQL and query construction failures.
     */
    private static final Logger OUT = Logger.getLogger("PatchConfigDownloadStatusTRAction");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        // Runs before the parent builds or caches the query, so this view fails with a
        // RuntimeException under the restricted edition.
        if (PatchFeatureFlags.getInstance().isVMPProfessional() && viewContext.getUniqueId().equals("PatchViewForConfiguration")) {
            throw new RuntimeException("You are not authorized to access the specified View.");
        }
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The attribute is only ever set to true; when approval is enabled it is left absent
        // rather than set to false.
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        if (isManualApprovedEnabled == false) {
            viewContext.getRequest().setAttribute("autoApproval", true);
        }
        String viewName = viewContext.getUniqueId();
        if (viewName.equals("PatchViewForConfiguration")) {
            Criteria joinCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
            Criteria joinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), QueryConstants.EQUAL);
            // The join condition names CollnToCustomerRel.CUSTOMER_ID, so the base query from the
            // view definition must already contain that table. As a LEFT JOIN, patches with no
            // CustomerPatchStatus row still appear with null status columns.
            Join join1 = new Join("Patch", "Patch", "CustomerPatchStatus", "CustomerPatchStatus", joinCrit1.and(joinCrit2), Join.LEFT_JOIN);
            selectQuery.addJoin(join1);
            Column selColumn1 = new Column("CustomerPatchStatus", "STATUS_ID");
            selColumn1.setColumnAlias("CustomerPatchStatus.STATUS_ID");
            selectQuery.addSelectColumn(selColumn1);

            Criteria joinCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Column.getColumn("ConfigStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
            // Chained off the left join, so a missing status row gives null LABEL and IMAGE_NAME
            // instead of dropping the patch.
            Join join3 = new Join("CustomerPatchStatus", "CustomerPatchStatus", "ConfigStatusDefn", "ConfigStatusDefn", joinCrit3, Join.LEFT_JOIN);
            selectQuery.addJoin(join3);
            Column selColumn2 = new Column("ConfigStatusDefn", "LABEL");
            selColumn2.setColumnAlias("ConfigStatusDefn.LABEL");
            Column selColumn3 = new Column("ConfigStatusDefn", "IMAGE_NAME");
            selColumn3.setColumnAlias("ConfigStatusDefn.IMAGE_NAME");
            selectQuery.addSelectColumn(selColumn2);
            selectQuery.addSelectColumn(selColumn3);
        }
        return selectQuery;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;
            String collectionIdStr = request.getParameter("collectionID");
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("PatchViewForConfiguration")) {
                // This branch needs a numeric collectionID. A missing or non-numeric value throws
                // NumberFormatException, which is not caught here because only
                // QueryConstructionException is handled.
                Long collectionId = Long.parseLong(collectionIdStr);
                // The null alternative keeps patches whose left-joined CustomerPatchStatus row is
                // missing, so patches with no status for this customer are still listed.
                Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), null, QueryConstants.EQUAL));
                Criteria collCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                // Sets the query's criteria directly. The later merge for this view ANDs onto it
                // rather than replacing it.
                selectQuery.setCriteria(custCrit.and(collCrit));
            } else if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
                Long collectionId = Long.parseLong(collectionIdStr);
                // Rewrites the ON condition of joins already present in the query, matched by
                // referenced table alias. Filters go into the join instead of the WHERE clause,
                // and tables not joined by the view are simply skipped.
                for (final Object joinObj : selectQuery.getJoins()) {
                    final Join join = (Join) joinObj;
                    final String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("CfgDataToCollection")) {
                        final Criteria joinCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
                        final Criteria collCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                        join.setCriteria(joinCrit.and(collCrit));
                    }
                    if (table.equalsIgnoreCase("FileStoreLocation") && viewName.equalsIgnoreCase("depFileConfigDloadStatusView")) {
                        final Criteria joinCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("FileStoreLocation", "FILE_ID"), QueryConstants.EQUAL);
                        Criteria fileCrit = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), null, QueryConstants.NOT_EQUAL);

                        // Limits joined file rows to two fixed status ids. A downloadStatusId
                        // outside that pair adds an equality no row can meet, and a non-numeric
                        // one throws NumberFormatException.
                        fileCrit = fileCrit.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), new int[]{223, 246}, QueryConstants.IN));
                        String downloadStatus = request.getParameter("downloadStatusId");
                        if (downloadStatus != null && !"-1".equals(downloadStatus)) {
                            fileCrit = fileCrit.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), Integer.valueOf(downloadStatus), QueryConstants.EQUAL));
                        }
                        join.setCriteria(joinCrit.and(fileCrit));
                    }
                    if (table.equalsIgnoreCase("FileDownloadToErrCode")) {
                        final Criteria joinCrit = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), Column.getColumn("FileDownloadToErrCode", "FILE_ID"), QueryConstants.EQUAL);
                        final Criteria fileCrit = new Criteria(Column.getColumn("FileDownloadToErrCode", "FILE_ID"), null, QueryConstants.NOT_EQUAL);
                        join.setCriteria(joinCrit.and(fileCrit));
                    }
                    if (table.equalsIgnoreCase("ErrorCodeToKBUrl")) {
                        // Adds the product-code criteria built by EMSProductUtil on
                        // ErrorCodeToKBUrl.PRODUCT_CODE to the join condition.
                        final Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
                        final Criteria joinCrit = new Criteria(Column.getColumn("PatchDownloadToErrCode", "ERROR_CODE"), Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), QueryConstants.EQUAL);
                        final Criteria patchCrit = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), null, QueryConstants.NOT_EQUAL);
                        join.setCriteria(joinCrit.and(patchCrit).and(productCodeCriteria));
                    }
                    if (table.equalsIgnoreCase("PMPatchLocation") && viewName.equalsIgnoreCase("patchConfigDownloadStatusView")) {
                        final Criteria joinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
                        // A location row joins in one of two ways. If PatchStoreLocation has no
                        // row, its language must be 0 or the default language. Otherwise the two
                        // languages must match. For example, a stored copy in language 5 joins
                        // only the location in language 5.
                        final Criteria joinCrit1 = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                                new Integer[]{Integer.valueOf(0), Integer.valueOf(PatchUtil.getInstance().getPatchDefaultLanguageId())}, QueryConstants.IN));
                        final Criteria joinCrit2 = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), Column.getColumn("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL);
                        join.setCriteria(joinCrit.and(joinCrit1.or(joinCrit2)));
                    }
                }
            }
            if (CustomerInfoUtil.isSAS && !viewName.equalsIgnoreCase("depFileConfigDloadStatusView")) {
                // Read as a request attribute, not a parameter. The collection id here comes from
                // the raw collectionID string, so installPatch requires that parameter to be
                // numeric.
                String configType = (String) request.getAttribute("patchConfigType");
                if (configType != null && configType.equals("installPatch")) {
                    ManualDeploymentUtil obj = new ManualDeploymentUtil();
                    final Object[] patchIds = obj.getPatchIdsForColln(Long.valueOf(collectionIdStr));
                    Criteria collnCrit = null;
                    if (patchIds != null) {
                        collnCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchIds, QueryConstants.IN);
                    } else {
                        // Used when no patch ids come back, in place of an empty IN list.
                        collnCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), null, QueryConstants.EQUAL);
                    }
                    if (criteria == null) {
                        criteria = collnCrit;
                    } else {
                        criteria = criteria.and(collnCrit);
                    }
                }
            }
            // Fixed language filter, applied only to views other than the four named below.
            final Long[] languageId = {0L, 1L};
            if (!viewName.equalsIgnoreCase("depFileConfigDloadStatusView") && !viewName.equalsIgnoreCase("PatchViewForConfiguration") && !viewName.equalsIgnoreCase("depPatchConfigDloadStatusView") && !viewName.equalsIgnoreCase("patchConfigDownloadStatusView")) {
                final Criteria languageCriteria = new Criteria(Column.getColumn("OSLanguage", "LANGUAGEID"), languageId, QueryConstants.IN);
                if (criteria == null) {
                    criteria = languageCriteria;
                } else {
                    criteria = criteria.and(languageCriteria);
                }
            }
            if (viewName.equals("patchConfigDownloadStatusView") && request.getParameter("downloadStatusId") != null) {
                String downloadStatus = request.getParameter("downloadStatusId");
                if (downloadStatus != null && !"-1".equals(downloadStatus)) {
                    if (criteria == null) {
                        criteria = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(downloadStatus), QueryConstants.EQUAL);
                    } else {
                        criteria = criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(downloadStatus), QueryConstants.EQUAL));
                    }
                }
            }
            if (!viewName.equals("depFileConfigDloadStatusView") && !viewName.equalsIgnoreCase("PatchViewForConfiguration")) {
                if (criteria == null) {
                    // Every view except the file-dependency view and PatchViewForConfiguration
                    // gets this TYPE condition.
                    criteria = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0), QueryConstants.EQUAL);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0), QueryConstants.EQUAL));
                }
                if (criteria != null) {
                    // Replaces any criteria already on the query, so filters for these views must
                    // all be collected in the local criteria first.
                    selectQuery.setCriteria(criteria);
                }
            } else if (criteria != null) {
                // ANDs onto existing criteria instead of replacing them. This keeps the customer
                // and collection filter set earlier for PatchViewForConfiguration.
                selectQuery.setCriteria(selectQuery.getCriteria() == null ? criteria : selectQuery.getCriteria().and(criteria));
            }
            if (!viewName.equalsIgnoreCase("spConfigDownloadStatusView") && !viewName.equalsIgnoreCase("depSPConfigDloadStatusView") && !viewName.equals("depFileConfigDloadStatusView") && !viewName.equals("PatchViewForConfiguration")) {
                final List sortCols = selectQuery.getSortColumns();
                SortColumn ascCol = new SortColumn("PMPatchLocation", "PATCHID", true);
                SortColumn descCol = new SortColumn("PMPatchLocation", "PATCHID", false);
                // The dependency view lists dependency patches, so it orders by their id instead
                // of PMPatchLocation.PATCHID.
                if (viewName.equalsIgnoreCase("depPatchConfigDloadStatusView")) {
                    ascCol = new SortColumn("PatchDependencies", "DEPENDENCYPATCHID", true);
                    descCol = new SortColumn("PatchDependencies", "DEPENDENCYPATCHID", false);
                }
                // Default to ascending patch id order unless a sort on that column is already set
                if (!sortCols.contains(ascCol) && !sortCols.contains(descCol)) {
                    selectQuery.addSortColumn(ascCol);
                }
            }
            // Distinct is applied to every view because the added joins can repeat a row.
            selectQuery.setDistinct(true);
            // The SQL is rendered only for the log line; any QueryConstructionException here is
            // logged and control still reaches the parent call.
            final String sqlString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            PatchConfigDownloadStatusTRAction.OUT.log(Level.INFO, "SQL Query " + sqlString);
        } catch (final QueryConstructionException ex) {
            PatchConfigDownloadStatusTRAction.OUT.log(Level.SEVERE, null, ex);
        }
        // Always runs, even after a logged exception, so the parent's criteria handling applies on
        // top of whatever was set above.
        super.setCriteria(selectQuery, viewCtx);
    }
}
