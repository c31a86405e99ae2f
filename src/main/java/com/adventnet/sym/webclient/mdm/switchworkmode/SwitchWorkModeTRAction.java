/*
 * Builds the row filter for a table view of managed devices and their work-mode state. Three
 * conditions are always applied: a fixed platform type, a fixed managed status and the current
 * customer. Optional request parameters setId, groupId and status can each add one more equality
 * condition. The combined criteria is set on the query before the superclass's setCriteria runs.
 */
package com.adventnet.sym.webclient.mdm.switchworkmode;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SwitchWorkModeTRAction extends MDMEmberTableRetrieverAction {

    private Logger logger = Logger.getLogger("InventoryLog");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {

        // Any exception, such as a non-numeric parameter, is logged and rethrown so the query never
        // runs without these criteria.
        try {

            HttpServletRequest request = viewCtx.getRequest();
            // The customer comes from CustomerInfoUtil rather than from the request, so rows are
            // limited to that customer.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria platformCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1,    QueryConstants.EQUAL);

            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2,    QueryConstants.EQUAL);

            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId,   QueryConstants.EQUAL);

            // Each and() call joins the conditions, so a row must match all of them.
            Criteria criteria = platformCriteria.and(managedCriteria).and(customerCriteria);

            String setId = request.getParameter("setId");

            // A missing or empty setId adds no set filter, and the view is not narrowed by set.
            if (setId != null && !MDMStringUtils.isEmpty(setId)) {

                Long setIdValue = Long.parseLong(setId);

                Criteria setIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), setIdValue, QueryConstants.EQUAL);

                criteria = criteria.and(setIdCriteria);
            }

            String groupId = request.getParameter("groupId");

            // The value "all", in any letter case such as "ALL", means no group filter.
            if ((groupId != null) && !groupId.equalsIgnoreCase("all")) {

                Long groupIdValue = Long.parseLong(groupId);

                Criteria groupIdCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), groupIdValue, QueryConstants.EQUAL);

                criteria = criteria.and(groupIdCriteria);
            }

            String currentStatus = request.getParameter("status");

            // As with groupId, "all" skips the status filter, and any other value must parse as an
            // int.
            if ((currentStatus != null) && !currentStatus.equalsIgnoreCase("all")) {

                int currentStatusValue = Integer.parseInt(currentStatus);

                Criteria statusCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), currentStatusValue, QueryConstants.EQUAL);

                criteria = criteria.and(statusCriteria);
            }

            // Set before delegating, so the superclass receives a query that already carries these
            // conditions.
            query.setCriteria(criteria);

            super.setCriteria(query, viewCtx);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in retrieving data for Managed account", e);
            throw new RuntimeException(e);
        }
    }
}
