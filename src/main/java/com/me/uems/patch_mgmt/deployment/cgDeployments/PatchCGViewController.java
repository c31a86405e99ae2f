/*
 * Narrows the select query of the declined, policies and quarantine custom-group report views to
 * the group given by the customGroupId request parameter. It then adds group-sharing or
 * created-by-user restrictions, depending on the view, the login's admin role and the task sharing
 * setting. Any other view name leaves the query unchanged. Exceptions while building the criteria
 * are logged, and the parent's setCriteria runs in every case.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ViewController for patch management module's custom group deployment reports.
 */
public class PatchCGViewController extends DCViewRetrieverAction {

    private static final Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");

    /**
     * Instance columns reused as the group criterion: the first for the declined and quarantine
     * views, the second for the policies view.
     */
    private final Column customGroup_resourceId = Column.getColumn("CustomGroup", "RESOURCE_ID");
    private final Column policyGRPToCustomerRel_groupResID = Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID");

    /**
     * Each get() builds a new Join, so no Join object is shared between queries.
     */
    private static final Supplier<Join> customGroupJoin = () -> new Join("PolicyGrpToCustomGrpRel", "CustomGroup",
            new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

    private static final Supplier<Join> customGroupExtnJoin = () -> new Join("CustomGroup", "CustomGroupExtn",
            new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Kept as the raw request string and compared as given; if the parameter is absent it
            // is null.
            String cgId = viewCtx.getRequest().getParameter("customGroupId");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            if (viewName.equalsIgnoreCase("DeclinedCGReportView")
                    || viewName.equalsIgnoreCase("VMDeclinedCGReportView")) {
                Criteria cgCri = new Criteria(customGroup_resourceId, cgId, QueryConstants.EQUAL);
                // Replaces any criteria already on the query before the sharing criteria are
                // appended.
                selectQuery.setCriteria(cgCri);
                // Both declined view names always get the group-sharing criteria, whatever the
                // user's role, with a third list that is wider than the ones used by the other two
                // views.
                CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(1), Arrays.asList(1, 5, 2), false, false);
            } else if (viewName.equalsIgnoreCase("PoliciesCGReportView")) {
                Criteria cgCri = new Criteria(policyGRPToCustomerRel_groupResID, cgId, QueryConstants.EQUAL);
                selectQuery.setCriteria(cgCri);
                // Admins, or any user when task sharing is on, see rows allowed by group sharing;
                // otherwise the rows are limited to those created by the login user.
                if (isAdmin || SYMClientUtil.getTaskSharingSetting()) {
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(1), Arrays.asList(1, 5), false, false);
                } else {
                    VulUtil.appendCreatedByUserCriteria(selectQuery, loginID);
                }
            } else if (viewName.equalsIgnoreCase("QuarantineCGReportView")) {
                Criteria cgCri = new Criteria(customGroup_resourceId, cgId, QueryConstants.EQUAL);
                selectQuery.setCriteria(cgCri);
                if (isAdmin || SYMClientUtil.getTaskSharingSetting()) {
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(1), Arrays.asList(1, 5), false,
                            false);
                } else {
                    VulUtil.appendCreatedByUserCriteria(selectQuery, loginID);
                }
            }
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception while forming Select Query in PatchCGViewController", e);
        }
        // Runs even after an exception above, so the view still loads with whatever criteria were
        // set before the failure.
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Only for non-admins: each supplied join is built and added, and then the sharing criteria
     * are appended. If appending fails, the warning is logged and the query keeps the added joins.
     */
    private void setUserCgMappingCriteria(SelectQuery selectQuery, Long loginID, List<Supplier<Join>> joins) {
        if (!PatchUtilHelper.isAdmin(loginID)) {
            joins.forEach(join -> selectQuery.addJoin(join.get()));
            try {
                CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, CustomerInfoUtil.getInstance().getCustomerId(),
                        Arrays.asList(1, 2),
                        Arrays.asList(1, 5, 2), false);
            } catch (Exception ex) {
                PATCHMGMTLOGGER.log(Level.WARNING, "Exception in appending CG Share Criteria", ex);
            }
        }
    }
}
