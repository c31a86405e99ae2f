/*
 * Filters and guards a report view of per-collection replication status. setCriteria builds the
 * query's criteria step by step: users outside the "All_Managed_Computer" role are limited to
 * their own branch offices, and the optional collectionID and replicationStatus request parameters
 * each add an equality filter. Every filter is ANDed onto whatever criteria the query already held
 * before the superclass adds its own. updateViewModel runs the access check: the DC system user
 * always passes, anyone else must pass both the collection role check and the configuration
 * visibility check, or an IAMSecurityException stops rendering.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CollnRepSummaryViewController extends DCViewRetrieverAction {

    private static String className = CollnRepSummaryViewController.class.getName();
    private static Logger logger = Logger.getLogger(className);

    @Override
    public void setCriteria(final SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Long loginID = SYMClientUtil.getLoginId(request);
        // Membership in this role decides whether the branch office restriction below applies;
        // holders of the role see rows from every branch.
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);//NO I18N
        DCCoreUserHandler.isUserMappedWithRO(loginID);//NO I18N

        Criteria criteria = selectQuery.getCriteria();
        String collectionIdStr = request.getParameter("collectionID");
        String replicationStatusStr = request.getParameter("replicationStatus");

        // The branch filter is written to the query right away, and the local criteria variable
        // keeps the combined value so the later filters are ANDed on top of it rather than
        // replacing it.
        if (!isAdmin) {
            List branchIDs = BranchOfficeUtil.branchIDsForLoggedUser(loginID);
            // The list of branch IDs the user may see becomes the value set of an IN condition on
            // BRANCH_OFFICE_ID.
            Criteria branchCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchIDs.toArray(), QueryConstants.IN);//No I18N

            if (criteria != null) {
                criteria = criteria.and(branchCriteria);
            } else {
                criteria = branchCriteria;
            }
            selectQuery.setCriteria(criteria);
        }

        // A value of "-1" means no collection filter. A non-numeric value makes parseLong throw
        // NumberFormatException, and this method does not catch it.
        if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
            Long collectionId = Long.parseLong(collectionIdStr);
            Criteria collCrit = new Criteria(Column.getColumn("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);//NO I18N
            if (criteria != null) {
                criteria = criteria.and(collCrit);
            } else {
                criteria = collCrit;
            }
        }

        // "all", in any letter case, skips the status filter. A value such as "13" adds STATUS =
        // 13.
        if (replicationStatusStr != null && !replicationStatusStr.equalsIgnoreCase("all")) {
            Long repStatusId = Long.parseLong(replicationStatusStr);
            Criteria repStatusCrit = new Criteria(Column.getColumn("DSToCollnReplicationRel", "STATUS"), repStatusId, QueryConstants.EQUAL);//NO I18N
            if (criteria != null) {
                criteria = criteria.and(repStatusCrit);
            } else {
                criteria = repStatusCrit;
            }
        }
        // criteria starts from the query's own criteria, so null here means no filter was added at
        // any step and the query is left unchanged.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
	
	@Override
    public void updateViewModel(final ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        Long loginID = SYMClientUtil.getLoginId(request);  // Getting the login id
        Long userID = DMUserHandler.getUserID(loginID); // Getting the user ID from the login ID.
        // collectionID is required here. A missing or non-numeric value throws
        // NumberFormatException, which leaves this method as its declared Exception.
        Long collectionId = Long.valueOf(request.getParameter("collectionID"));
        boolean isAccessible = false;
		boolean isConfigVisible = false;
        // The DC system user bypasses both checks. Every other user must pass the role check and
        // the visibility check.
        if (userID != null && userID.equals(DCCoreUserHandler.getDCSystemUserId())) {
            isAccessible = true;
			isConfigVisible = true;
        } else {
            isAccessible = CollectionUtil.configRoleCheck(collectionId, loginID, true); // Checks the user role for the collection.
			isConfigVisible= ConfigUtil.isConfigurationVisibleToUser(collectionId, userID);
        }
        if (isAccessible && isConfigVisible) {
            super.updateViewModel(viewCtx); // To do the further process for rendering the view.
        } else {
            logger.log(Level.SEVERE, "The user doesn't have access to collection. loginId -> {0} , collectionId -> {1} ", new Object[]{loginID, collectionId});
            // Denial is signalled by throwing, so the superclass never builds the view model for
            // an unauthorised user.
            throw new IAMSecurityException("UNAUTHORISED");
        }

    }
}
