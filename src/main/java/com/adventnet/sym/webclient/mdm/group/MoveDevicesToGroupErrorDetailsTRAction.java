/*
 * Limits the rows of the move-devices-to-group error table to the customer found from the current
 * request, and then passes the query to the parent's criteria handling. If any step throws, the
 * error is logged and not rethrown, so the view still loads with whatever criteria the query
 * already held.
 */
package com.adventnet.sym.webclient.mdm.group;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MoveDevicesToGroupErrorDetailsTRAction extends DCTableRetrieverAction
{
    private static Logger logger = Logger.getLogger("MDMLogger");

    public MoveDevicesToGroupErrorDetailsTRAction() {
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {

            Criteria criteria = null;
            HttpServletRequest request = viewCtx.getRequest();
            Long customerID = MSPWebClientUtil.getCustomerID(request);
            
            // If no customer ID can be resolved, no customer filter is added and the query goes on
            // unfiltered by customer.
            if(customerID != null) {
                criteria= new Criteria(new Column("MoveDevicesToGroupInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                query.setCriteria(criteria);
            }
            
            logger.log(Level.INFO, "After setting criteria, query :{0}", query);
            // This runs after the customer criteria are set, so the parent sees the query with the
            // filter already in place.
            super.setCriteria(query, viewCtx);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting criteria: {0}", ex);
        }
    }
    
}
