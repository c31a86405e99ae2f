/*
 * Narrows the replication details view before the base view action runs. Users outside the
 * All_Managed_Computer role only see DisServerDetails rows joined to their own UserResourceMapping
 * entries. Optional taskID and replicationStatus request parameters add equality filters on
 * TaskToCollection and DSToCollnReplicationRel, each ANDed onto the criteria the query already
 * carries. The generated SQL is logged, and the base class setCriteria is called last whether or
 * not building the filters failed.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APDReplicationViewController extends DCViewRetrieverAction {

    private static final Logger logger = Logger.getLogger(APDReplicationViewController.class.getName());

    public APDReplicationViewController() {
        super();
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Entered into APDReplicationViewController.setCriteria()");
        HttpServletRequest request = viewCtx.getRequest();
        // The login lookup and role check sit outside the try, so any exception from them is not
        // caught here.
        Long loginID = SYMClientUtil.getLoginId(request);
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        try {
            String taskID = request.getParameter("taskID");
            String replicationStatusStr = request.getParameter("replicationStatus");
            viewCtx.getUniqueId();
            // Starting from the query's existing criteria keeps filters already set on the view,
            // and each new filter is ANDed onto it.
            Criteria criteria = selectQuery.getCriteria();
            logger.log(Level.INFO, "Task Id : " + taskID);
            if (!isAdmin) {
                // Restrict to resources mapped to the logged-in user
                Join techJoin = new Join("DisServerDetails", "UserResourceMapping", new String[] {
                        "RESOURCE_ID"
                }, new String[] {
                        "RESOURCE_ID"
                }, Join.INNER_JOIN);
                selectQuery.addJoin(techJoin);
                // Matching LOGIN_ID through the inner join drops every server that has no mapping
                // row for this user.
                Criteria managedCrit = new Criteria(Column.getColumn("UserResourceMapping",
                        "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(managedCrit);
                } else {
                    criteria = managedCrit;
                }
                selectQuery.setCriteria(criteria);
            }
            if (taskID != null) {
                long taskId = Long.parseLong(taskID);
                Criteria crit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }
            // A replicationStatus of "-2" (compared ignoring case) applies no status filter. Any
            // other value must parse as a long: "3" adds STATUS = 3, while "abc" throws into the
            // catch.
            if (replicationStatusStr != null && !replicationStatusStr.equalsIgnoreCase("-2")) {
                Long repStatusId = Long.parseLong(replicationStatusStr);
                Criteria repStatusCrit = new Criteria(Column.getColumn("DSToCollnReplicationRel", "STATUS"), repStatusId, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(repStatusCrit);
                } else {
                    criteria = repStatusCrit;
                }
            }
            // The task and status filters are set only at the end of the try. A parse failure above
            // therefore leaves them off, while the user scope is already on the query.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            // The SQL is generated only to be logged and does not change the query.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "apdReplicationDetailsView Query  ----- " + sQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
        }
        // Runs after both success and failure, so the base action always gets whatever criteria
        // reached the query.
        super.setCriteria(selectQuery, viewCtx);
        logger.log(Level.FINE, "Finished APDReplicationViewController.setCriteria()");
    }
}
