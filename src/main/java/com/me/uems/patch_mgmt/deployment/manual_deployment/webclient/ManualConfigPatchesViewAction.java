/*
 * Prepares the patch list view for a manual deployment configuration. getSelectQuery extends the
 * base query with two LEFT-joined derived tables. One holds per-scope missing and installed system
 * counts paired with technician IDs; the other holds customer patch statuses with their label and
 * image. setCriteria limits the rows to the patch IDs sent in the request. It then rewrites the
 * two joins' conditions, found by the aliases "CustomerPatchStatus" and "ScopeAffSystemCount", to
 * the current customer, the logged-in technician and, for MSP, the customer's summary scope. The
 * alias strings must therefore match between the two methods. Both methods set the autoApproval
 * request attribute when the PATCH_APPROVAL setting is off.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ManualConfigPatchesViewAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(ManualConfigPatchesViewAction.class.getName());

    /**
     * Starts from the base view's query and appends joins and columns to it.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.getSelectQuery(customViewId, viewCtx);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        // The attribute is only ever set to true here; when approval is enabled it is left unset.
        if(!isManualApprovedEnabled) {
            viewCtx.getRequest().setAttribute("autoApproval", true);
        }

        // The inner join repeats each count row once per technician of its scope. The TECH_ID
        // column lets setCriteria keep only the current technician's rows.
        SelectQuery selectTechAffSystemsCount = new SelectQueryImpl(Table.getTable("ScopeAffSystemCount"));
        selectTechAffSystemsCount.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "PATCH_ID"));
        selectTechAffSystemsCount.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "SUMMARY_SCOPE_ID"));
        selectTechAffSystemsCount.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_ID"));
        selectTechAffSystemsCount.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"));
        selectTechAffSystemsCount.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"));
        selectTechAffSystemsCount.addJoin(new Join("ScopeAffSystemCount","TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));

        // The derived table reuses the alias ScopeAffSystemCount, which is the name setCriteria
        // looks for among the joins.
        DerivedTable derivedTable = new DerivedTable("ScopeAffSystemCount",selectTechAffSystemsCount);
        // A LEFT join keeps patches that have no count rows; their count columns come back null.
        Join join = new Join(Table.getTable("Patch"), derivedTable, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);

        // Each derived column is exposed under a "Table.COLUMN" style alias, so the view can refer
        // to it like a plain table column.
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(),"PATCH_ID","ScopeAffSystemCount.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(),"SUMMARY_SCOPE_ID","ScopeAffSystemCount.SUMMARY_SCOPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(),"TECH_ID","ScopeAffSystemCount.TECH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(),"MISSING_SYSTEM","ScopeAffSystemCount.MISSING_SYSTEM"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(),"INSTALLED_SYSTEM","ScopeAffSystemCount.INSTALLED_SYSTEM"));
        joinCustomerPatchStatusSubQuery(selectQuery);
        return selectQuery;
    }


    /**
     * Any exception is logged, and super.setCriteria still runs from the finally block, so the
     * base criteria are applied in every case.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();

             Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
             boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
             if(!isManualApprovedEnabled) {
                 viewCtx.getRequest().setAttribute("autoApproval", true);
             }

            Long techId =ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The patch IDs arrive as a multi-valued parameter. A missing parameter becomes an
            // empty array, so the IN criterion is still built.
            String[] selectedPatches = request.getParameterValues("selectedValues[]");
            if(selectedPatches == null){
                selectedPatches = new String[0];
            }
            Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), (Object[]) selectedPatches, QueryConstants.IN);
            // The join conditions are rewritten only when a customer ID is available; otherwise
            // the joins keep their original conditions.
            if (customerId != null) {
                for (Object o : selectQuery.getJoins()) {
                    Join join = (Join) o;
                    String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        // This replaces the join condition on the customer-status derived table.
                        // For example, customer 5 gives CUSTOMER_ID = 5 AND PATCH_ID =
                        // Patch.PATCHID, which keeps other customers' status rows out of the join.
                        Criteria joinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL));
                        join.setCriteria(joinCriteria);
                    }else if (table.equalsIgnoreCase("ScopeAffSystemCount")) {
                        // The login ID selects the rows paired with the current technician,
                        // together with the patch-ID match.
                        Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffSystemCount", "TECH_ID"), techId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ScopeAffSystemCount", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL));
                        // In MSP mode, the counts are also limited to the summary scope that
                        // PatchUtil returns for the current customer.
                        if (CustomerInfoUtil.getInstance().isMSP()) {
                            Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomerId());
                            Criteria customerScopeCriteria = new Criteria(Column.getColumn("ScopeAffSystemCount","SUMMARY_SCOPE_ID"),summaryScopeId, QueryConstants.EQUAL);
                            joinCriteria = joinCriteria.and(customerScopeCriteria);
                        }
                        join.setCriteria(joinCriteria);
                    }
                }
            }
            // The selected-patch IN filter becomes the query's criteria; the customer and
            // technician limits live in the join conditions instead.
            selectQuery.setCriteria(criteria);
            // Distinct collapses rows that would otherwise repeat when the joined derived tables
            // match a patch more than once.
            selectQuery.setDistinct(true);

            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "query - {0}", query);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            super.setCriteria(selectQuery, viewCtx);
        }
    }

    /**
     * Adds a LEFT-joined derived table of all customers' patch status rows to the given query. The
     * per-customer restriction comes only from setCriteria rewriting this join's condition.
     * ConfigStatusDefn is itself LEFT-joined, so statuses without a definition keep a null LABEL
     * and IMAGE_NAME.
     */
    public static void joinCustomerPatchStatusSubQuery(SelectQuery selectQuery) {

        SelectQuery selectCustPatch = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
        selectCustPatch.addJoin(new Join("CustomerPatchStatus","ConfigStatusDefn", new String[]{"STATUS_ID"},new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "USER_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));
        DerivedTable derivedTable = new DerivedTable("CustomerPatchStatus",selectCustPatch);
        Join join = new Join(Table.getTable("Patch"), derivedTable, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);

        // The columns are read from the derived table, but LABEL and IMAGE_NAME are aliased under
        // ConfigStatusDefn, matching the table they originally come from.
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "CUSTOMER_ID","CustomerPatchStatus.CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PATCH_ID","CustomerPatchStatus.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS_ID","CustomerPatchStatus.STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS","CustomerPatchStatus.STATUS"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "UPDATED_TIME","CustomerPatchStatus.UPDATED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "LABEL","ConfigStatusDefn.LABEL"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "IMAGE_NAME","ConfigStatusDefn.IMAGE_NAME"));
    }

}
