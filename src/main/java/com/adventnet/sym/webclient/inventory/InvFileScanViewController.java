package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides logic to render master resources and detail file types tables. Custom data request retriever for File Type Scan rules and summary.
 */
public class InvFileScanViewController extends DCViewRetrieverAction {

    //Method to set criteria for view. Adds resource, customer ID and logical drive filters.
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        // The view id must not be null, since equalsIgnoreCase is called on it.
        if (viewName.equalsIgnoreCase("FileTypeRulesSummaryView")) {
            String resourceIDStr = request.getParameter("resourceID"); //Filters resources' file extensions; The resource ID is fetched from the request
            String logicalDrive = request.getParameter("logicalDrive");

            String custIDStr = CustomerInfoThreadLocal.getCustomerId();// Gets the respective customer ID from thread local and add it in criteria
            // Each filter is and-ed onto what was built so far; criteria stays null until the
            // first filter applies.
            if (resourceIDStr != null) {
                // A non-numeric resourceID throws out of setCriteria.
                long resourceID = Long.parseLong(resourceIDStr);
                criteria = new Criteria(Column.getColumn("InvComputerFileScanSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
            }
            if (custIDStr != null) {
                Long customerID = Long.valueOf(custIDStr);
                Criteria customerIDCri = new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = criteria == null ? customerIDCri : criteria.and(customerIDCri);
            }

                
            // Drives are matched in both stored forms. For example "C:" matches LOGICAL_DRIVE "C:"
            // or "C:\"; the Java literal "\\" is one backslash.
            if (logicalDrive != null && !logicalDrive.equalsIgnoreCase("ALL")) {
                Criteria driveCriteria = new Criteria(Column.getColumn("InvComputerFileScanSummary", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL);
                driveCriteria = driveCriteria.or(new Criteria(Column.getColumn("InvComputerFileScanSummary", "LOGICAL_DRIVE"), logicalDrive+"\\", QueryConstants.EQUAL));
                criteria = criteria == null ? driveCriteria : criteria.and(driveCriteria);
            } else {
                // With no drive given, or ALL, only rows whose LOGICAL_DRIVE is the literal "ALL"
                // are selected, not every drive.
                Criteria allDriveCriteria = new Criteria(Column.getColumn("InvComputerFileScanSummary", "LOGICAL_DRIVE"), "ALL", QueryConstants.EQUAL);
                criteria = criteria == null ? allDriveCriteria : criteria.and(allDriveCriteria);
            }
           
        }
        // For this view criteria is still null, because the two view names differ, so it is set
        // outright.
        if ("FileScanRulesView".equalsIgnoreCase(viewName)) {
            Long customerId = MSPWebClientUtil.getCustomerID(request);
            criteria = new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        }
        // Merges with the query's existing criteria, and must run before super.setCriteria so the
        // parent sees the combined filter.
        selectQuery.setCriteria(InvReportsUtil.addCriteria(selectQuery.getCriteria(), criteria));

        super.setCriteria(selectQuery, viewCtx);
        return;
    }	

    //Method to fetch select query from details and apply criteria accordingly
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        Long technicianID = SYMClientUtil.getLoginId(request); //Gets technician's login id
        boolean isUserManagingAllComputers = DMUserHandler.isUserManagingAllComputers(technicianID);
        if (viewName.equalsIgnoreCase("FileTypeRulesSummaryView") && !isUserManagingAllComputers) { //Filters if user can manage all computers or not; Non-admin can view associated computers only
            // The inner join on COMPUTER_ID = RESOURCE_ID keeps only computers that have a
            // UserResourceMapping row.
            selectQuery.addJoin(new Join("InvComputer", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // This replaces any criteria already on the fetched query, leaving only the login
            // filter.
            selectQuery.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
        }
        return selectQuery;
    }
}
