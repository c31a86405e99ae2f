/*
 * Restricts a view's select query to the startup-program rows of one computer, named by the
 * request parameter resourceID and optionally narrowed by statusValue. It first checks that the
 * logged-in user manages that computer, then merges its filter into any criteria the query already
 * has. On a failed check or any exception it passes a null query and context to the parent
 * instead.
 */
package com.adventnet.sym.webclient.tools.startup;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemStartupProgTRAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Criteria resIDCrit = null;
        Criteria criteria = selectQuery.getCriteria();
        long resourceID = -1;
        String strResourceID = null;
        String status = null;
        Long loginId = null;
        boolean isUnAuthorizedRequest = false;

        try {
            strResourceID = request.getParameter("resourceID");
            status = request.getParameter("statusValue");
            // The managing check runs only when a logged-in user ID is found; with none, the
            // request goes straight to filtering.
            Long userID = SyMUtil.getInstance().getLoggedInUserID();
            if (userID != null) {
                loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
                // Parsing here throws on a missing or non-numeric resourceID, and the catch turns
                // that into the null hand-off, so the later null test matters only when no user ID
                // was found.
                boolean isUserManagingComputer = SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(strResourceID));
                if (!isUserManagingComputer) {
                    logger.log(Level.INFO, "RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{loginId, strResourceID});
                    isUnAuthorizedRequest = true;
                }
            }
            if (!isUnAuthorizedRequest) {
                if (strResourceID != null) {
                    resourceID = Long.parseLong(strResourceID);
                    resIDCrit = new Criteria(Column.getColumn("RemoteStartupPrograms", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    // A missing statusValue or "all" in any letter case leaves status unfiltered;
                    // any other value is ANDed as an exact STATUS match, so resourceID 42 with
                    // status X gives RESOURCE_ID = 42 AND STATUS = X.
                    if (status != null && !"all".equalsIgnoreCase(status))  {
                        resIDCrit = resIDCrit.and(new Criteria(Column.getColumn("RemoteStartupPrograms", "STATUS"), status, QueryConstants.EQUAL));
                    }
                }
                // Existing criteria are ANDed with the new filter, so restrictions the view
                // already set still apply.
                if (criteria != null) {
                    criteria = criteria.and(resIDCrit);
                    selectQuery.setCriteria(criteria);
                } else {
                    criteria = resIDCrit;
                    selectQuery.setCriteria(criteria);
                }
                // The SQL text is built only for the fine-level log entry.
                String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                logger.log(Level.FINE,
                        " Query used in RemStartupProgTRAction - {0}", query);
            } else {
                selectQuery = null;
                viewCtx = null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in RemStartupProgTRAction - {0}", ex);
            selectQuery = null;
            viewCtx = null;
        }
        // The parent is called on every path, with null query and context after a denial or
        // exception.
        super.setCriteria(selectQuery, viewCtx);
    }
}
