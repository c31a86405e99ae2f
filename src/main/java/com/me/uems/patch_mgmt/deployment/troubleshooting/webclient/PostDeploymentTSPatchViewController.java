/*
 * Builds the SQL for troubleshooting views that list the patches on one resource of one patch
 * collection whose install error falls in a requested error group. getSelectQuery first checks the
 * request and the user's access. getBaseQuery then builds a filtered inner query from the
 * collectionID, resourceId and errorGroupID request parameters, and getMetaQuery wraps it as a
 * derived table named baseQuery and adds severity text and view-specific branch-office columns.
 * getReferenceQuery builds a flat query over the same tables without those parameter filters, and
 * the inherited rearrangeJoins may return a replacement built from both. The view's unique id
 * picks optional columns and joins in all three builders, so the inner and outer queries must
 * agree on which aliases exist.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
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
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller that plugs into the metaquery framework by overriding its query-building and
 * criteria hooks; it keeps no state besides the logger, so every query is rebuilt from the
 * ViewContext on each call.
 */
public class PostDeploymentTSPatchViewController extends DCMetaQueryVRAction

{

    /**
     * Shared class logger; each builder logs its exception at SEVERE and then returns either null
     * or the query as far as it had been built.
     */
    private static final Logger logger = Logger.getLogger(PostDeploymentTSPatchViewController.class.getName());

    /**
     * Builds the final query in a fixed order: access check, inner base query, derived-table
     * wrapper, reference query, then join rearrangement; an exception from the access check
     * propagates before any query is built.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {

        // check if user has access to view the page
        new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);

        SelectQuery metaQuery = null;
        SelectQuery baseQuery = getBaseQuery(viewCtx);
        // getBaseQuery catches its own exceptions and returns null, so a bad parameter such as a
        // non-numeric collectionID shows up here as this generic exception naming the view id.
        if (baseQuery == null) {
            throw new Exception("Base query could not be built for " + viewCtx.getUniqueId());
        }
        // The alias baseQuery matters: getMetaQuery refers to this table by that exact name in its
        // Column references, so renaming it here breaks the outer join conditions and selected
        // columns.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);

        metaQuery = getMetaQuery(baseQueryTable, viewCtx);

        // The reference query is built from the same ViewContext but without the collection,
        // resource and error group filters; it is used only as the second input to rearrangeJoins.
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        // A null result from rearrangeJoins keeps the wrapped query unchanged.
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }

        return metaQuery;

    }

    /**
     * Builds the inner query rooted at CollnToResources, where every join is an inner join, so
     * each join condition also acts as a filter. It yields a row per matching patch location of
     * each non-superseded patch whose InstallPatchStatus error code is in the requested error
     * group and whose AffectedPatchStatus is 202. Column aliases are table.column strings, which
     * getMetaQuery reads back through the derived table.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        String methodName = "getBaseQuery";
        // The three ids default to -1 when their request parameters are absent, so the equality
        // filters below then compare against -1 instead of being dropped.
        Long errId = -1L;
        String viewName = null;
        Long collId = -1L;
        Long resID = -1L;
        boolean isAPD = false;
        SelectQuery baseQuery = null;
        try {
            viewName = viewCtx.getUniqueId();
            baseQuery = null;
            HttpServletRequest request = viewCtx.getRequest();
            // Long.valueOf throws on a non-numeric value; the catch at the end logs it and returns
            // null.
            if (viewCtx.getRequest().getParameter("errorGroupID") != null) {
                errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
            }

            if (request.getParameter("collectionID") != null) {
                collId = Long.valueOf(request.getParameter("collectionID"));
            }
            if (request.getParameter("resourceId") != null) {
                resID = Long.valueOf(request.getParameter("resourceId"));
            }
            baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            // The collection and resource filters sit inside the PatchDeployedTimeForColln join
            // condition instead of a WHERE clause; with an inner join the effect is the same. Only
            // rows for this collection and resource survive, and only if their POST_ERROR_GROUP_ID
            // equals errId and their PRE_ERROR_GROUP_ID is 0.
            Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit5 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errId, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit6 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            // The nested and() calls simply conjoin all six criteria; their grouping does not
            // change the result.
            baseQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit1.and(pdtForCollnCrit2.and(pdtForCollnCrit3.and(pdtForCollnCrit4.and(pdtForCollnCrit5.and(pdtForCollnCrit6))))), Join.INNER_JOIN));
            baseQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]
                    {
                "RESOURCE_ID"
            }, new String[]
                    {
                "RESOURCE_ID"
            }, Join.INNER_JOIN));
            // Resource is joined on the resource id, with an extra literal filter when resourceId
            // is present; the value is parsed again from the same parameter, so it equals resID.
            Criteria resIdCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            if (request.getParameter("resourceId") != null) {
                resID = Long.valueOf(request.getParameter("resourceId"));
                Criteria resIdCrit1 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
                resIdCrit = resIdCrit.and(resIdCrit1);
            }
            baseQuery.addJoin(new Join("CollnToResources", "Resource", resIdCrit, Join.INNER_JOIN));
            // APD collections list their patches in CollectionToPatch, while other collections
            // reach patches through CfgDataToCollection and InstallPatchConfig; the same flag
            // later picks the patch id column passed to SupersedeUtil.
            isAPD = new ConfigurationUtil().isAPDCollection(collId);
            if (isAPD) {
                Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
                baseQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCrit1, Join.INNER_JOIN));

                // When the customer's PATCH_APPROVAL setting is enabled, the inner join keeps only
                // patches whose CustomerPatchStatus row for this customer has STATUS_ID 211.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    baseQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)), Join.INNER_JOIN));
                }
                // Both branches keep only patches whose ISSUPERCEDED is 0.
                Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                baseQuery.addJoin(new Join("CollectionToPatch", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
            } else {
                baseQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]
                        {
                    "COLLECTION_ID"
                }, new String[]
                        {
                    "COLLECTION_ID"
                }, Join.INNER_JOIN));
                Criteria installPatchCfgCrit1 = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                baseQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", installPatchCfgCrit1, Join.INNER_JOIN));
                Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                baseQuery.addJoin(new Join("InstallPatchConfig", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
            }
            // PatchMgmtOSInfo supplies the resource's LANGUAGEID, which selects the matching patch
            // location below.
            baseQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]
                    {
                "RESOURCE_ID"
            }, new String[]
                    {
                "RESOURCE_ID"
            }, Join.INNER_JOIN));
            // A location matches when its PATCHID is the patch, its TYPE is 0, and its LANGUAGEID
            // equals the resource's OS language or is 0. For example, a resource with language 3
            // matches location rows with language 3 and rows with language 0; if both exist, the
            // patch appears twice, once per location row.
            Criteria pmPatchLocationCriteria = new Criteria(new Column("Patch", "PATCHID"), new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            Criteria pmPatchLocationLanguageIDCriteria = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL);
            pmPatchLocationLanguageIDCriteria = pmPatchLocationLanguageIDCriteria.or(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), 0l, QueryConstants.EQUAL));
            pmPatchLocationCriteria = pmPatchLocationCriteria.and(pmPatchLocationLanguageIDCriteria);
            pmPatchLocationCriteria = pmPatchLocationCriteria.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
            baseQuery.addJoin(new Join("Patch", "PMPatchLocation", pmPatchLocationCriteria, Join.INNER_JOIN));
            // PatchDetails is joined directly only when the superseded patches extension is not supported
            if (!PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                baseQuery.addJoin(new Join("Patch", "PatchDetails", new String[]
                        {
                    "PATCHID"
                }, new String[]
                        {
                    "PATCHID"
                }, Join.INNER_JOIN));
            }
            // OSLanguage supplies the I18N text for the chosen location's language.
            baseQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[]
                    {
                "LANGUAGEID"
            }, new String[]
                    {
                "LANGUAGEID"
            }, Join.INNER_JOIN));
            // InstallPatchStatus ties the patch to the resource; its ERROR_CODE must map to an
            // EPMErrorCodes row in the requested group, and the same resource and patch must have
            // an AffectedPatchStatus row with STATUS_ID 202.
            Criteria ctrToIpsCrit1 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", ctrToIpsCrit1.and(ctrToIpsCrit2), Join.INNER_JOIN));
            Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), errId, QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", ipsToEpmErrCodeCrit1.and(ipsToEpmErrCodeCrit2), Join.INNER_JOIN));
            Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus", ipsToApsCrit1.and(ipsToApsCrit2.and(ipsToApsCrit3)), Join.INNER_JOIN));

            // Join the supersede extension on the patch id column of the collection type
            if (isAPD) {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("CollectionToPatch", "PATCHID"), UnaryOperator.identity());
            } else {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("InstallPatchConfig", "PATCH_ID"), UnaryOperator.identity());
            }

            // Each alias is the table name and column name joined by a dot, exactly the column
            // name getMetaQuery uses against the derived table.
            List<Column> columns = new ArrayList<>();
            columns.add(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            columns.add(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            columns.add(new Column("Patch", "PATCHNAME", "Patch.PATCHNAME"));
            columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
            // Resource.RESOURCE_ID is exposed only for diskSpacePblmPatchView, whose outer query
            // joins BranchMemberResourceRel on it; the outer join for any other view would refer
            // to a derived column that does not exist.
            if (viewName.equalsIgnoreCase("diskSpacePblmPatchView")) {
                columns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            }
            columns.add(new Column("EPMErrorCodes", "REMARKS", "EPMErrorCodes.REMARKS"));
            columns.add(new Column("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
            columns.add(new Column("EPMErrorCodes", "KB_URL", "EPMErrorCodes.KB_URL"));
            columns.add(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            columns.add(new Column("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));
            // INSTALLED_TIME is exposed only for RebootPendingMachinesPatchView, matching the same
            // view check in getMetaQuery.
            if (viewName.equalsIgnoreCase("RebootPendingMachinesPatchView")) {
                columns.add(new Column("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            }
            columns.add(new Column("CollnToResources", "REMARKS_EN", "CollnToResources.REMARKS_EN"));
            // ERROR_CODE and the location's LANGUAGEID and SIZE are selected for every view; the
            // outer BODownloadStatus join of the download-failure view reads LANGUAGEID back from
            // here, together with Patch.PATCHID.
            columns.add(Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            columns.add(Column.getColumn("PMPatchLocation", "LANGUAGEID", "PMPatchLocation.LANGUAGEID"));
            columns.add(Column.getColumn("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));

            columns.add(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            // The outer query reads OSLanguage.I18N only for PatchDownloadFailureInAgentPatchView,
            // but it is selected here for every view.
            columns.add(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
            baseQuery.addSelectColumns(columns);
        } catch (Exception e) {
            // Any failure, including a bad request parameter or a failing configuration or
            // settings lookup, is logged and becomes a null result, which getSelectQuery turns
            // into an exception.
            logger.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
            baseQuery = null;
        }
        return baseQuery;
    }

    /**
     * This single-argument overload always returns null; getSelectQuery calls the overload that
     * also takes the ViewContext.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        return null;
    }

    /**
     * Wraps the derived table in the outer query that the view displays. It joins PMSeverity on
     * the derived Patch.SEVERITYID and adds branch-office data for two views. Derived columns are
     * addressed as new Column("baseQuery", "Table.COLUMN"), so each name used here must be an
     * alias that getBaseQuery selects for the same view. On an exception it logs and returns
     * whatever had been built, possibly without select columns.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab, ViewContext viewContext) {
        String methodName = "getMetaQuery";
        SelectQuery metaQuery = null;
        try {
            String viewName = viewContext.getUniqueId();
            metaQuery = new SelectQueryImpl(baseQueryDtab);
            // The join arrays pair the derived alias on the left with the real PMSeverity column
            // on the right.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PMSeverity"), new String[]
                    {
                "Patch.SEVERITYID"
            }, new String[]
                    {
                "SEVERITYID"
            }, Join.INNER_JOIN));
            // For PatchDownloadFailureInAgentPatchView each resource is inner-joined to its branch
            // office, so resources without a BranchMemberResourceRel row drop out.
            // BODownloadStatus is a left join, so when the office, patch and language have no
            // status row, STATUS_ID is null for the case expression below.
            if (viewName.equalsIgnoreCase("PatchDownloadFailureInAgentPatchView")) {
                metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[]
                        {
                    "CollnToResources.RESOURCE_ID"
                }, new String[]
                        {
                    "RESOURCE_ID"
                }, Join.INNER_JOIN));
                metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, Join.INNER_JOIN));
                // The status row must match the branch office, the derived Patch.PATCHID and the
                // derived PMPatchLocation.LANGUAGEID, so the download status is per office, patch
                // and location language.
                Criteria boDownloadStatusCriteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
                boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("baseQuery", "Patch.PATCHID"), new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL));
                boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("baseQuery", "PMPatchLocation.LANGUAGEID"), new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
                metaQuery.addJoin(new Join("BranchMemberResourceRel", "BODownloadStatus", boDownloadStatusCriteria, Join.LEFT_JOIN));
            }

            // Columns common to every view, read back from the derived table under the same
            // aliases; only PMSeverity.I18N comes from a table joined in this query.
            List<Column> columns = new ArrayList<Column>();

            columns.add(new Column("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
            columns.add(new Column("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
            columns.add(new Column("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
            columns.add(new Column("baseQuery", "PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
            columns.add(new Column("baseQuery", "CollnToResources.REMARKS", "CollnToResources.REMARKS"));
            columns.add(new Column("baseQuery", "CollnToResources.REMARKS_EN", "CollnToResources.REMARKS_EN"));
            columns.add(new Column("baseQuery", "Patch.PATCHNAME", "Patch.PATCHNAME"));
            columns.add(new Column("baseQuery", "EPMErrorCodes.KB_URL", "EPMErrorCodes.KB_URL"));
            columns.add(new Column("baseQuery", "EPMErrorCodes.REMARKS", "EPMErrorCodes.REMARKS"));
            columns.add(new Column("baseQuery", "EPMErrorCodes.REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
            columns.add(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));
            columns.add(Column.getColumn("baseQuery", "InstallPatchStatus.ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            if (viewName.equalsIgnoreCase("RebootPendingMachinesPatchView")) {
                columns.add(new Column("baseQuery", "InstallPatchStatus.INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            }
            if (viewName.equalsIgnoreCase("PatchDownloadFailureInAgentPatchView")) {
                columns.add(new Column("baseQuery", "OSLanguage.I18N", "OSLanguage.I18N"));
                columns.add(new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
                // DsDownloadStatus yields an i18n key, and the WHEN clauses are tested in order.
                // If HAS_MASTERAGENT is false, the result is the not-applicable key whatever the
                // status. If it is true, a null STATUS_ID (no left-join row) gives the
                // not-available key, STATUS_ID 18 gives the success key, and any other status
                // falls to the failure key.
                CaseExpression caseExpression = new CaseExpression("DsDownloadStatus");
                Criteria criteria1 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.FALSE, QueryConstants.EQUAL);
                Criteria criteria2 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria2 = criteria2.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
                Criteria criteria3 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria3 = criteria3.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), 18, QueryConstants.EQUAL));
                caseExpression.addWhen(criteria1, "dc.patch.common.ds_not_applicable");
                caseExpression.addWhen(criteria2, "dc.patch.common.patch_not_available_in_ds");
                caseExpression.addWhen(criteria3, "dc.patch.common.patch_download_success_in_ds");
                caseExpression.elseVal("dc.patch.common.patch_download_failure_in_ds");
                columns.add(caseExpression);
            }
            // For diskSpacePblmPatchView the branch join uses the derived Resource.RESOURCE_ID,
            // which getBaseQuery selects only for this view; these inner joins drop resources
            // without a branch office, and no BODownloadStatus join is made.
            if (viewName.equalsIgnoreCase("diskSpacePblmPatchView")) {
                columns.add(new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
                metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[]
                        {
                    "Resource.RESOURCE_ID"
                }, new String[]
                        {
                    "RESOURCE_ID"
                }, Join.INNER_JOIN));
                metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, Join.INNER_JOIN));
                columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
            }

            metaQuery.addSelectColumns(columns);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
        }
        return metaQuery;
    }

    /**
     * Like the single-argument getMetaQuery, this overload returns null; getSelectQuery uses the
     * ViewContext overload.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds a flat query over the same table graph as getBaseQuery, using real table names
     * instead of a derived table. It has no filters on the collection, resource or error group
     * parameters, no PRE or POST error group condition and no AffectedPatchStatus status
     * condition. PMSeverity is joined directly here instead of in an outer query. On an exception
     * it logs and returns the query as far as it was built.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewContext) {
        String methodName = "getReferenceQuery";
        SelectQuery refQuery = null;
        try {
            String viewName = viewContext.getUniqueId();
            boolean isAPD = false;
            // collId stays null when collectionID is absent, unlike the -1 default in
            // getBaseQuery.
            Long collId = null;
            if (viewContext.getRequest().getParameter("collectionID") != null) {
                collId = Long.valueOf(viewContext.getRequest().getParameter("collectionID"));
            }
            // A failing APD check is logged and leaves isAPD false, so the CfgDataToCollection
            // path is built instead of the query being abandoned.
            try {
                isAPD = new ConfigurationUtil().isAPDCollection(collId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while check if manual or APD in " + viewName + " " + e);
            }
            refQuery = null;
            refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit3.and(pdtForCollnCrit4), Join.INNER_JOIN));
            refQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]
                    {
                "RESOURCE_ID"
            }, new String[]
                    {
                "RESOURCE_ID"
            }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("CollnToResources", "Resource", new String[]
                    {
                "RESOURCE_ID"
            }, new String[]
                    {
                "RESOURCE_ID"
            }, Join.INNER_JOIN));
            if (isAPD) {
                // In the APD path the CollectionToPatch join condition also matches
                // InstallPatchStatus.PATCH_ID, a table that is joined further down in this query.
                Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
                Criteria ctpJoinCriT2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCrit1.and(ctpJoinCriT2), Join.INNER_JOIN));

                // Same PATCH_APPROVAL restriction as getBaseQuery: when enabled, the current
                // customer's CustomerPatchStatus must have STATUS_ID 211.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    refQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)), Join.INNER_JOIN));
                }
                Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                refQuery.addJoin(new Join("CollectionToPatch", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
            } else {
                refQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]
                        {
                    "COLLECTION_ID"
                }, new String[]
                        {
                    "COLLECTION_ID"
                }, Join.INNER_JOIN));
                Criteria installPatchCfgCrit1 = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", installPatchCfgCrit1, Join.INNER_JOIN));
                Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                refQuery.addJoin(new Join("InstallPatchConfig", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
            }
            if (!PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                refQuery.addJoin(new Join("Patch", "PatchDetails", new String[]
                        {
                    "PATCHID"
                }, new String[]
                        {
                    "PATCHID"
                }, Join.INNER_JOIN));
            }
            // PMSeverity joins straight to Patch here, while getMetaQuery joins it to the derived
            // severity column.
            refQuery.addJoin(new Join("Patch", "PMSeverity", new String[]
                    {
                "SEVERITYID"
            }, new String[]
                    {
                "SEVERITYID"
            }, Join.INNER_JOIN));

            refQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]
                    {
                "RESOURCE_ID"
            }, new String[]
                    {
                "RESOURCE_ID"
            }, Join.INNER_JOIN));
            // Same location rule as getBaseQuery: TYPE 0, and either the resource's OS language or
            // language 0, so a patch can again appear once per matching location row.
            Criteria pmPatchLocationCriteria = new Criteria(new Column("Patch", "PATCHID"), new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            Criteria pmPatchLocationLanguageIDCriteria = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL);
            pmPatchLocationLanguageIDCriteria = pmPatchLocationLanguageIDCriteria.or(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), 0l, QueryConstants.EQUAL));
            pmPatchLocationCriteria = pmPatchLocationCriteria.and(pmPatchLocationLanguageIDCriteria);
            pmPatchLocationCriteria = pmPatchLocationCriteria.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
            refQuery.addJoin(new Join("Patch", "PMPatchLocation", pmPatchLocationCriteria, Join.INNER_JOIN));

            refQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[]
                    {
                "LANGUAGEID"
            }, new String[]
                    {
                "LANGUAGEID"
            }, Join.INNER_JOIN));
            Criteria ctrToIpsCrit1 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", ctrToIpsCrit1.and(ctrToIpsCrit2), Join.INNER_JOIN));
            Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            // Unlike getBaseQuery, the error code join has no error group condition and
            // AffectedPatchStatus has no status condition, so rows for every error code and
            // affected status can appear.
            refQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", ipsToEpmErrCodeCrit1, Join.INNER_JOIN));
            Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus", ipsToApsCrit1.and(ipsToApsCrit2), Join.INNER_JOIN));

            // Join the supersede extension on the patch id column of the collection type
            if (isAPD) {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(refQuery, Column.getColumn("CollectionToPatch", "PATCHID"), UnaryOperator.identity());
            } else {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(refQuery, Column.getColumn("InstallPatchConfig", "PATCH_ID"), UnaryOperator.identity());
            }
            // Same branch-office joins and left-joined BODownloadStatus as the outer query in
            // getMetaQuery, keyed here on the real Patch and PMPatchLocation columns.
            if (viewName.equalsIgnoreCase("PatchDownloadFailureInAgentPatchView")) {
                refQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[]
                        {
                    "RESOURCE_ID"
                }, new String[]
                        {
                    "RESOURCE_ID"
                }, Join.INNER_JOIN));
                refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, Join.INNER_JOIN));
                Criteria boDownloadStatusCriteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
                boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("Patch", "PATCHID"), new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL));
                boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
                refQuery.addJoin(new Join("BranchMemberResourceRel", "BODownloadStatus", boDownloadStatusCriteria, Join.LEFT_JOIN));
            }

            // Aliases follow the table.column form used by getMetaQuery, and REMARKS_ARGS and
            // PMPatchLocation.SIZE are selected here for every view.
            List<Column> columns = new ArrayList<Column>();
            columns.add(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            columns.add(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            columns.add(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));

            columns.add(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            columns.add(new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));
            columns.add(new Column("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));
            columns.add(new Column("CollnToResources", "REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));
            columns.add(new Column("CollnToResources", "REMARKS_EN", "CollnToResources.REMARKS_EN"));

            columns.add(new Column("EPMErrorCodes", "KB_URL", "EPMErrorCodes.KB_URL"));

            columns.add(new Column("Patch", "PATCHNAME", "Patch.PATCHNAME"));
            columns.add(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));
            columns.add(new Column("EPMErrorCodes", "REMARKS", "EPMErrorCodes.REMARKS"));
            columns.add(new Column("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
            columns.add(Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            if (viewName.equalsIgnoreCase("RebootPendingMachinesPatchView")) {
                columns.add(new Column("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            }
            if (viewName.equalsIgnoreCase("PatchDownloadFailureInAgentPatchView")) {
                columns.add(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
                columns.add(new Column("EPMErrorCodes", "KB_URL", "EPMErrorCodes.KB_URL"));
                // Same ordered WHEN rules as the DsDownloadStatus column in getMetaQuery, but the
                // results are English text instead of i18n keys.
                CaseExpression caseExpression = new CaseExpression("DsDownloadStatus");
                Criteria criteria1 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.FALSE, QueryConstants.EQUAL);
                Criteria criteria2 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria2 = criteria2.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
                Criteria criteria3 = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria3 = criteria3.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), 18, QueryConstants.EQUAL));
                caseExpression.addWhen(criteria1, "Ds Not Applicable");
                caseExpression.addWhen(criteria2, "Patch Not Available in DS");
                caseExpression.addWhen(criteria3, "Patch Download Success in DS");
                caseExpression.elseVal("Patch Download Failure in DS");
                columns.add(caseExpression);

            }
            // For diskSpacePblmPatchView the branch tables hang off Resource; the inner joins drop
            // resources without a branch office.
            if (viewName.equalsIgnoreCase("diskSpacePblmPatchView")) {
                refQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]
                        {
                    "RESOURCE_ID"
                }, new String[]
                        {
                    "RESOURCE_ID"
                }, Join.INNER_JOIN));
                refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, new String[]
                        {
                    "BRANCH_OFFICE_ID"
                }, Join.INNER_JOIN));
                columns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            }

            refQuery.addSelectColumns(columns);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
        }

        return refQuery;
    }

    /**
     * Takes the value at column index 2 of the first ACTableViewConfig row in the view
     * configuration as the custom view id and returns what getSelectQuery builds, so every call
     * builds a new query.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);

        return query;
    }

    /**
     * Framework hook applied to the query returned by getSelectQuery. It adds search criteria when
     * both search parameters are present and non-empty, passes the inner query through
     * getRBCAQuery and DMViewRetriver.criteria, applies column sorting and logs the SQL. Any
     * exception is logged and rethrown unchecked, because the overridden signature declares none.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String methodName = "setCriteria";
        HttpServletRequest request = viewCtx.getRequest();
        try {
            // getBaseQueryFromMetaQuery takes the query behind the derived table, so the two calls
            // that follow work on the inner query, while search and sort are set on the outer one.
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            // A missing or empty SEARCH_COLUMN or SEARCH_VALUE skips the search step.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            baseQuery = this.getRBCAQuery(baseQuery, viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);

            this.setColumnSort(selectQuery, viewCtx);

            // getSelectSQL renders the whole outer query after search and sort have been set, so
            // the logged text shows the SQL as built at this point for this view id.
            logger.log(Level.INFO, viewCtx.getUniqueId() + " Query: " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exeception Occured in" + methodName, e);
            throw new RuntimeException(e);
        }
    }
}
