/*
 * Filters the process and service lists shown for one managed computer. For a logged-in user,
 * setCriteria first checks that their login manages the computer named by the resourceID
 * parameter. A missing resourceID, or a computer outside that user's scope, marks the request
 * unauthorized. Authorized requests get a RESOURCE_ID equality filter on CurrentProcessesList or
 * CurrentServicesList, chosen by the view ID, plus an optional LIKE filter on user name, startup
 * type or service status, all ANDed onto any existing criteria. Unauthorized requests have their
 * query and context references cleared before both are handed to the superclass.
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>TaskManagerTableRetrieverAction</code> get resourceID as request parameter it uses this as selection criteria and gets only the associated list and displays it.
 *
 */
public class TaskManagerTableRetrieverAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria ct1 = null;
        Criteria ct2 = null;
        Criteria criteria = selectQuery.getCriteria();
        long resourceID = -1L;
        String startupType = null;
        String servicesFilter = null;
        String strResourceID = null;
        String strStatus = null;
        String userName = null;
        String isDataAvailable = null;
        Long loginId = null;
        // Set only by the managed-computer check below. It stays false when no logged-in user ID
        // is found, because the check is skipped in that case.
        boolean isUnAuthorizedRequest = Boolean.FALSE;
        try {
            strResourceID = request.getParameter("resourceID");
            startupType = request.getParameter("startupType");
            servicesFilter = request.getParameter("servicesFilter");
            strStatus = request.getParameter("status");
            userName = request.getParameter("userName");
            isDataAvailable = request.getParameter("isDataAvailable");

            Long userID = SyMUtil.getInstance().getLoggedInUserID();
            if (userID != null) {
                loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
                // Short-circuits to false when resourceID is absent, so a logged-in request
                // without it is treated as unauthorized.
                boolean isUserManagingComputer = strResourceID != null && SoMUserHandler.isUserManagingComputer(loginId, Long.parseLong(strResourceID));
                if (!isUserManagingComputer) {
                    logger.log(Level.INFO, "RemoteRegistryTRAction: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{loginId, strResourceID});
                    isUnAuthorizedRequest = Boolean.TRUE;
                }
            }
            if (!isUnAuthorizedRequest) {
                if (strResourceID != null) {
                    
                    // Only an absent isDataAvailable or the exact value true uses the requested
                    // ID. Any other value leaves resourceID at -1, so the resource filter compares
                    // RESOURCE_ID with -1.
                    if(isDataAvailable == null || isDataAvailable.equals("true")) {
                        resourceID = Long.parseLong(strResourceID);
                    }
                    
                    // The view ID picks the table; a view that is neither showProcess nor
                    // showService gets no resource filter.
                    if (viewName.equalsIgnoreCase("showProcess")) {
                        ct1 = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    }
                   
                    if (viewName.equalsIgnoreCase("showService")) {
                        ct1 = new Criteria(Column.getColumn("CurrentServicesList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    }

                    if (criteria != null) {
                        if (ct1 != null) {
                            criteria = criteria.and(ct1);
                        }
                    } else {
                        if (ct1 != null) {
                            criteria = ct1;
                        }
                    }

                    if (viewName.equalsIgnoreCase("showService")) {
                        // startupType is used only when servicesFilter is absent; otherwise status
                        // is used. Example: startupType=Auto with no servicesFilter gives
                        // START_UP_TYPE LIKE Auto, while a servicesFilter with status=Running
                        // gives SERVICE_STATUS LIKE Running.
                        if (startupType != null && servicesFilter == null) {
                            ct2 = new Criteria(Column.getColumn("CurrentServicesList", "START_UP_TYPE"), startupType, QueryConstants.LIKE, false);
                        } else if (strStatus != null) {
                            ct2 = new Criteria(Column.getColumn("CurrentServicesList", "SERVICE_STATUS"), strStatus, QueryConstants.LIKE, false);
                        }
                        if (criteria != null) {
                            if (ct2 != null) {
                                criteria = criteria.and(ct2);
                            }
                        } else {
                            // With no earlier criteria, ct2 becomes the criteria even when it is
                            // null. The null check before setCriteria then leaves the query as it
                            // was.
                            criteria = ct2;
                        }
                    } else if (viewName.equalsIgnoreCase("showProcess")) {
                        // The value all, in any letter case, means every user's processes, so no
                        // user filter is added.
                        if (userName != null && !"all".equalsIgnoreCase(userName)) {
                            ct2 = new Criteria(Column.getColumn("CurrentProcessesList", "USER_NAME"), userName, QueryConstants.LIKE, false);
                        }
                        if (criteria != null) {
                            if (ct2 != null) {
                                criteria = criteria.and(ct2);
                            }
                        } else {
                            criteria = ct2;
                        }
                    }
                }
                if (criteria != null) {
                    selectQuery.setCriteria(criteria);
                }
                // The SQL text is built only for FINE-level logging.
                String query = (RelationalAPI.getInstance()).getSelectSQL(selectQuery);
                logger.log(Level.FINE, "Select Query in TaskManagerRetrieverAction ::{0} ", query);
            } else {
                // Clearing both references means the superclass call below receives null for the
                // query and for the context.
                selectQuery = null;
                viewCtx = null;
            }
        } catch (QueryConstructionException ex) {
            // Only QueryConstructionException is handled here: it is logged, and the method still
            // goes on to the superclass call.
            Logger.getLogger(TaskManagerTableRetrieverAction.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Called on every path that does not throw, with either the updated or the cleared
        // arguments.
        super.setCriteria(selectQuery, viewCtx);
    }
}
