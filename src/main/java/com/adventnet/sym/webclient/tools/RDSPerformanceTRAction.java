/*
 * Limits the RDS performance table view to the branch offices of the logged-in user, unless that
 * user manages all computers. setCriteria joins BranchOfficeDetails to UserRemoteOfficeMapping,
 * ANDs a LOGIN_ID match onto the existing criteria, marks the query distinct, and then hands the
 * query to the superclass.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSPerformanceTRAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger("RDSLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            viewCtx.getRequest();
            Criteria criteria = selectQuery.getCriteria();
            logger.log(Level.FINEST, "Criteria got from selectQuery : {0}", criteria);

            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // A null login id or a user managing all computers leaves the criteria unchanged, so
            // every branch office is listed.
            if (loginID != null && !isManagingAllComp) {
                Join remoteOfficeJoin = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(remoteOfficeJoin);
                Criteria userROCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                // The login filter is ANDed with the existing criteria when there are any, and
                // used alone otherwise.
                criteria = (criteria != null) ? userROCrit.and(criteria) : userROCrit;
            }
   
            // Distinct is set for every user, not only for those who get the join.
            selectQuery.setDistinct(true);
            selectQuery.setCriteria(criteria);
            
            // The generated SQL is only logged.
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id : {0} \n sqlQuery : {1}", new Object[]{viewCtx.getUniqueId(), sqlQuery});

        } catch (Exception ex) {
            // A failure is logged and the query keeps whatever changes were made before it; the
            // superclass call below still runs.
            logger.log(Level.WARNING, "RDSPerformanceTRAction::setCriteria -> Exception occured while setting criteria for rds performance settings view  {0}", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

}
