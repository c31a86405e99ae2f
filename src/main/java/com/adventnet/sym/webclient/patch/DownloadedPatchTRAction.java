/*
 * Customizes a stored-patch view by extending two inherited query steps: fetchAndCacheSelectQuery
 * reshapes the parent's query with extra joins and columns, and setCriteria filters it from
 * request parameters before calling the parent's setCriteria. The first method adds a per-customer
 * patch status derived table, a superseded-aware status label and uploaded-patch details. For the
 * patchDownloadViewTable view with direct download enabled, it also rebuilds the query on
 * BODownloadStatus with branch office data. setCriteria expects the joins the first method adds,
 * such as the derived table aliased CustomerPatchStatus and BranchOfficeDetails. Both methods read
 * the PATCH_APPROVAL setting and the direct download flag and set request attributes.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View action for stored patches whose query is built in fetchAndCacheSelectQuery and filtered in
 * setCriteria; it keeps no per-instance state, only a static logger.
 */
public class DownloadedPatchTRAction extends DCViewRetrieverAction {

    private static final Logger OUT = Logger.getLogger(DownloadedPatchTRAction.class.getName());

    /**
     * Starts from the parent's query and returns either that query with added joins and columns
     * or, for the direct download case, a new query that copies its joins, criteria, columns and
     * range. Settings are read on every call, so the result follows the current customer's patch
     * approval and direct download settings.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        // The autoApproval attribute is set only when the PATCH_APPROVAL setting reads false;
        // otherwise the request keeps whatever value it already had.
        if (!isManualApprovedEnabled) {
            viewCtx.getRequest().setAttribute("autoApproval", true);
        }

        // Builds a subquery of each customer's patch status with its ConfigStatusDefn label and
        // image, left-joined so status rows without a definition still appear with null label and
        // image.
        SelectQuery selectCustPatchStatus = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
        Join subQJoin1 = new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"},
                new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
        selectCustPatchStatus.addJoin(subQJoin1);
        selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
        selectCustPatchStatus.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        selectCustPatchStatus.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));

        // The derived table takes the name CustomerPatchStatus, so the outer query and setCriteria
        // refer to its columns by that alias. The join below matches on patch id only; setCriteria
        // later replaces its criteria to also require the current customer.
        DerivedTable dtab = new DerivedTable("CustomerPatchStatus", selectCustPatchStatus);
        Join custPatchStausJoin = new Join(Table.getTable("PMPatchLocation"), dtab, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
        query.addJoin(custPatchStausJoin);

        // For patchDownloadViewTable the three derived-table columns go to positions 20, 21 and 22
        // in that order, because the counter is used and then incremented, and IMAGE_NAME goes to
        // 23.
        int colIndex = -1;
        if (viewCtx.getUniqueId().equals("patchDownloadViewTable")) {
            colIndex = 20;
        }
        query.addSelectColumn(Column.getColumn(dtab.getTableName(), "CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"), colIndex++);
        query.addSelectColumn(Column.getColumn(dtab.getTableName(), "PATCH_ID", "CustomerPatchStatus.PATCH_ID"), colIndex++);
        query.addSelectColumn(Column.getColumn(dtab.getTableName(), "STATUS_ID", "CustomerPatchStatus.STATUS_ID"), colIndex++);
        Criteria supersededCrit = null;
        // With the extension, a patch counts as superseded when its RELEASEDTIME is below the
        // value from getSupersededMonthsInMills and ISSUPERCEDED is nonzero; without it, only
        // ISSUPERCEDED equal to 1 counts.
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            long monthsInMills = PatchDBHandler.getSupersededMonthsInMills();
            supersededCrit = new Criteria(new Column("PatchDetails", "RELEASEDTIME"), monthsInMills, QueryConstants.LESS_THAN);
            supersededCrit = supersededCrit.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.NOT_EQUAL));
        } else {
            supersededCrit = new Criteria(new Column("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL);
        }
        // The case column is named ConfigStatusDefn.LABEL: superseded rows get the superseded
        // message key as their label, and all other rows get the LABEL column.
        CaseExpression supersededCase = new CaseExpression("ConfigStatusDefn.LABEL");
        supersededCase.addWhen(supersededCrit, "desktopcentral.patch.storedPatches.superseded");
        supersededCase.elseVal(new Column("CustomerPatchStatus", "LABEL"));
        query.addSelectColumn(supersededCase);
        query.addSelectColumn(Column.getColumn(dtab.getTableName(), "IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"), colIndex);
        // The rebuild uses BODownloadStatus under the alias PatchStoreLocation, so every column,
        // criterion and sort that names PatchStoreLocation keeps working against the new base
        // table.
        if (viewCtx.getUniqueId().equals("patchDownloadViewTable") && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
            SelectQuery newQuery = new SelectQueryImpl(Table.getTable("BODownloadStatus", "PatchStoreLocation"));
            List<Join> joins = query.getJoins();
            // Each join is rewritten when either side is PatchStoreLocation. Both checks run in
            // turn on the possibly replaced join, and the aliases stay PatchStoreLocation. All
            // other joins are copied unchanged.
            for (Join j : joins) {
                if (j.getBaseTableName().equals("PatchStoreLocation")) {
                    Join newJoin = new Join("BODownloadStatus", j.getReferencedTableName(), j.getBaseTableColumns(), j.getReferencedTableColumns(), "PatchStoreLocation", j.getReferencedTableAlias(), j.getJoinType());
                    j = newJoin;
                }
                if (j.getReferencedTableName().equals("PatchStoreLocation")) {
                    Join newJoin = new Join(j.getBaseTableName(), "BODownloadStatus", j.getBaseTableColumns(), j.getReferencedTableColumns(), j.getBaseTableAlias(), "PatchStoreLocation", j.getJoinType());
                    j = newJoin;
                }
                newQuery.addJoin(j);
            }
            // Left join, so download rows with no branch office id still appear and
            // BRANCH_OFFICE_NAME is null for them.
            Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
            newQuery.addJoin(new Join("BODownloadStatus", "PatchStoreLocation", "BranchOfficeDetails", "BranchOfficeDetails", crit, Join.LEFT_JOIN));

            // Criteria, select columns and range are copied from the parent query so the rebuilt
            // query shows the same rows and columns plus the branch office name.
            newQuery.setCriteria(query.getCriteria());
            List<Column> columns = query.getSelectColumns();
            for (Column col : columns) {
                newQuery.addSelectColumn(col);
            }
            newQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            newQuery.setRange(query.getRange());
            query = newQuery;
        }

        // Replaces the join criteria of the ErrorCodeToKBUrl join, if present, and limits it to
        // the current product code. The error code comes from PatchStoreLocation when direct
        // download is enabled and from PatchDownloadToErrCode otherwise. This check does not look
        // at the view id.
        Iterator it = query.getJoins().iterator();
        while (it.hasNext()) {
            Join join = (Join) it.next();
            String table = join.getReferencedTableAlias();

            if (table.equalsIgnoreCase("ErrorCodeToKBUrl")) {
                if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    Criteria joinCrit = new Criteria(Column.getColumn("PatchStoreLocation", "ERROR_CODE"), Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), QueryConstants.EQUAL);
                    Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
                    join.setCriteria(joinCrit.and(productCodeCriteria));
                } else {
                    Criteria joinCrit = new Criteria(Column.getColumn("PatchDownloadToErrCode", "ERROR_CODE"), Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), QueryConstants.EQUAL);
                    Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
                    join.setCriteria(joinCrit.and(productCodeCriteria));
                }
            }
        }

        // Joined by the PatchStoreLocation name, which after the rebuild refers to the
        // BODownloadStatus alias. Matching on both patch id and language gives each stored row at
        // most the upload details of its own language.
        Join updDTJoin = new Join(Table.getTable("PatchStoreLocation"), Table.getTable("UploadedPatchDetails"), new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCH_ID", "LANGUAGEID"}, Join.LEFT_JOIN);
        query.addJoin(updDTJoin);
        query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "REMARKS", "UploadedPatchDetails.REMARKS"));
        query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "STATUS_ID", "UploadedPatchDetails.STATUS_ID"));
        query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "SIZE", "UploadedPatchDetails.SIZE"));
        return query;
    }

    /**
     * Builds a single criteria chain, langCritp, from request filters and sets it on the query.
     * The chain always requires matching PatchStoreLocation and PMPatchLocation rows with TYPE 0.
     * Empty, null and -1 parameter values mean no filter. If a step throws, for example on a
     * non-numeric language, approval or remote office value, the rest is skipped and the query
     * criteria stay unset, but the parent's setCriteria still runs.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        Criteria langCritp;
        OUT.log(Level.FINE, "Entered into DownloadedPatchTRAction.setCriteria()");

        HttpServletRequest request = viewCtx.getRequest();
        String langId = request.getParameter("language");
        String dLoadStatus = request.getParameter("downloadStatus");
        String patchStatus = request.getParameter("patchStatus");
        String approvedValue = request.getParameter("approveStatus");
        String supersededStatus = request.getParameter("supersededStatus");
        String remoteOfficeID = request.getParameter("remoteOffice");
        // Exposed on the request for the page; the same flag decides the branch office filter
        // below.
        request.setAttribute("isDirectDownloadEnabled", PatchUtil.getInstance().isDSDirectDownloadEnabled());
        int type = 0;
        try {
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = SYMClientUtil.getLoginId(request);
            // Narrows the CustomerPatchStatus derived-table join to the current customer; without
            // a customer id the join keeps matching on patch id alone.
            if (custId != null) {
                Iterator it = selectQuery.getJoins().iterator();

                while (it.hasNext()) {
                    Join join = (Join) it.next();
                    String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {

                        Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                        join.setCriteria(patchCrit.and(custCrit));
                    }
                }
            }
            Criteria langidCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), Column.getColumn("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL);
            Criteria patchidCrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            Criteria pmpatchTypeCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), type, QueryConstants.EQUAL);
            langCritp = langidCrit.and(patchidCrit).and(pmpatchTypeCrit);
            if (langId != null && (!langId.equals("")) && (!langId.equals("-1"))) {
                Column languageColumn = Column.getColumn("PatchStoreLocation", "LANGUAGEID");
                // Language 0 is always kept next to the chosen one, so language=5 becomes
                // LANGUAGEID IN (0, 5).
                Integer langIds[] = new Integer[2];
                langIds[0] = 0;
                langIds[1] = Integer.parseInt(langId);
                Criteria langCrit = new Criteria(languageColumn, langIds, QueryConstants.IN);

                langCritp = langCritp.and(langCrit);

            }
            if (dLoadStatus != null && (!dLoadStatus.equals("")) && (!dLoadStatus.equals("-1"))) {
                Column dloadStatusColumn = Column.getColumn("PatchStoreLocation", "STATUS_ID");
                Criteria dloadCrit = new Criteria(dloadStatusColumn, dLoadStatus, QueryConstants.EQUAL);
                langCritp = langCritp.and(dloadCrit);
            }
            if (supersededStatus != null && (!supersededStatus.equals("")) && (!supersededStatus.equals("-1"))) {
                Criteria dloadsupersededCrit;
                // Any value other than "0" keeps rows whose ISSUPERCEDED is nonzero or whose
                // PMPatchType STATUS is 6. The value "0" keeps rows with ISSUPERCEDED equal to 0
                // and STATUS other than 6.
                if (!supersededStatus.equals(String.valueOf(0))) { // other that not-superseded it will checked
                    Column supersededColumn = Column.getColumn("Patch", "ISSUPERCEDED");
                    dloadsupersededCrit = new Criteria(supersededColumn, 0, QueryConstants.NOT_EQUAL);
                    dloadsupersededCrit = dloadsupersededCrit.or(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 6, QueryConstants.EQUAL));
                } else {
                    Column supersededColumn = Column.getColumn("Patch", "ISSUPERCEDED");
                    dloadsupersededCrit = new Criteria(supersededColumn, supersededStatus, QueryConstants.EQUAL);
                    dloadsupersededCrit = dloadsupersededCrit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 6, QueryConstants.NOT_EQUAL));
                }
                langCritp = langCritp.and(dloadsupersededCrit);
            }

            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");

            // The status compared depends on both the requested value and the approval setting.
            // Value 0 gives STATUS_ID null when manual approval is off and 211 when on. Value 2
            // gives 212 either way. Any other number, such as 1, gives 211 when off and null when
            // on.
            if (approvedValue != null && (!approvedValue.equals("")) && (!approvedValue.equals("-1"))) {
                int approveType = Integer.parseInt(approvedValue);
                Criteria approveCrit = null;
                if (approveType == 0) { //approved patch
                    if (!isManualApprovedEnabled) {
                        approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
                    } else {
                        approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
                    }
                } else if (approveType == 2) { //unapproved patch
                    approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);

                } else { //others contain condition 1 and null condition
                    if (!isManualApprovedEnabled) {
                        approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
                    } else {
                        approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
                    }
                }
                langCritp = langCritp.and(approveCrit);
            }
            String platFormId = request.getParameter("platform");
            if (platFormId != null && (!platFormId.equals("")) && (!platFormId.equals("-1"))) {
                Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
                Criteria platformCrit = new Criteria(platformColumn, platFormId, QueryConstants.EQUAL);
                langCritp = langCritp.and(platformCrit);
            }
            // Inner joins drop patches without a ScopeAffPatchStatus row for a scope linked to the
            // logged-in technician. Among the rest, only rows whose status is not 201 are kept.
            if (patchStatus != null && patchStatus.equals("missing")) {
                Join patchStoreJoin = new Join("PatchStoreLocation", "ScopeAffPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchStoreJoin);
                selectQuery.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                Criteria missingCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL);
                langCritp = langCritp.and(missingCrit);
                langCritp = langCritp.and(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL));
            }
            // Filters on BranchOfficeDetails, which fetchAndCacheSelectQuery joins only for this
            // view when direct download is enabled, so the same two checks guard the filter here.
            if (viewCtx.getUniqueId().equals("patchDownloadViewTable") && PatchUtil.getInstance().isDSDirectDownloadEnabled() && remoteOfficeID != null && (!remoteOfficeID.equals("-1")) && (!"".equals(remoteOfficeID))) {
                Criteria remoteOfficeCrit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Long.parseLong(remoteOfficeID), QueryConstants.EQUAL);
                langCritp = langCritp.and(remoteOfficeCrit);
            }
            selectQuery.setCriteria(langCritp);

            // Adds an ascending PATCHID sort only when no PATCHID sort in either direction is
            // present. This relies on SortColumn equality to find an existing one.
            List sortCols = selectQuery.getSortColumns();
            SortColumn ascCol = new SortColumn("PatchStoreLocation", "PATCHID", true);
            SortColumn descCol = new SortColumn("PatchStoreLocation", "PATCHID", false);
            if (sortCols.contains(ascCol) || sortCols.contains(descCol)) {
                //Do Nothing
            } else {
                selectQuery.addSortColumn(ascCol);
            }

            // Distinct removes duplicate rows the added joins can produce.
            selectQuery.setDistinct(true);
        } catch (Exception ex) {
            OUT.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
        }
        // Renders the final SQL only for logging; a failure to render is ignored and does not stop
        // the parent call.
        try {
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            OUT.log(Level.WARNING, "Query  testing  ----- " + sQuery);
        } catch (Exception e) {
        }
        super.setCriteria(selectQuery, viewCtx);

        OUT.log(Level.FINE, "Finished DownloadedPatchTRAction.setCriteria()");
    }

}
