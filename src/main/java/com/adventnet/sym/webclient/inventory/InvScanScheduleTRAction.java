/*
 * Prepares the scan schedule views. Before rendering, the two schedule detail views get their next
 * execution times placed in the view context, and then the parent's pre-rendering runs.
 * setCriteria limits the query to the task type for the view and to the current customer.
 * Technicians without the All_Managed_Computer role are further limited to their own login. The
 * parent's setCriteria runs after the criteria are set.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InvScanScheduleTRAction extends DCViewRetrieverAction {

    static String className = InvScanScheduleTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    public String processPreRendering(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
            String viewUrl) throws Exception {

        String viewID = viewCtx.getUniqueId();
        
        // Only these two view ids get next execution times; this happens before the parent's
        // pre-rendering.
        if(viewID.equalsIgnoreCase("InvScanScheduleDetails") || viewID.equalsIgnoreCase("FileScanScheduleDetails")) {
            DMWebClientCommonUtil webClientUtil = new DMWebClientCommonUtil();
            
            webClientUtil.setNextExecTimeinViewContext(viewCtx);
            
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
        
    }

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        logger.log(Level.FINE,
        "Inventory Management : setCriteria in InvScanScheduleTRAction");

        try {

            HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;

            Long loggedInTechnicianID = SYMClientUtil.getLoginId(request);
            String viewName = viewCtx.getUniqueId();
            // FileScanScheduleDetails filters on task type 9000. Every other view handled by this
            // action filters on type 97.
            if("FileScanScheduleDetails".equals(viewName)){
            	criteria = new Criteria(Column
            			.getColumn("TaskDetails", "TYPE"),
            			Integer.valueOf(9000), QueryConstants.EQUAL);
            }else{
            	criteria = new Criteria(Column
            			.getColumn("TaskDetails", "TYPE"),
                        Integer.valueOf(97), QueryConstants.EQUAL);
            }
            //condition for fetching the Computers/Software Scan corresponding to current customer is added to select query
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();       	
            Criteria customerIDCriteria = new Criteria(
                    Column.getColumn("TaskToCustomerRel","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // The customer filter is ANDed onto the type filter, so rows from other customers
            // never match.
            criteria = criteria.and(customerIDCriteria);
            
           
            // Technicians without the All_Managed_Computer role see only their own tasks
            boolean  isCustomerAdmin = DMUserHandler.isUserInRole(loggedInTechnicianID, "All_Managed_Computer");
            
            if (!isCustomerAdmin) {
            	// The login id comes from the request, so each technician without
            	// All_Managed_Computer sees only rows whose LOGIN_ID equals their own.
            	criteria=criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loggedInTechnicianID, QueryConstants.EQUAL));
            	
            }
            logger.log(Level.FINE,
            "Inventory Management : Criteria for scan systems view : "
            + criteria);

            // The criteria are set before the parent's setCriteria is called, so the parent
            // receives the already filtered query.
            selectQuery.setCriteria(criteria);

            logger
            .log(
                Level.INFO,
                "Inventory Management : SelectQuery for scan systems view : "
                + RelationalAPI.getInstance().getSelectSQL(
                    selectQuery));

            super.setCriteria(selectQuery, viewCtx);
        }
        catch (QueryConstructionException e) {
            // A failure anywhere in the try block skips the parent's setCriteria. The exception is
            // only logged and is not passed on.
            logger.log(Level.WARNING, "Exception Occurred : ", e);

        }
    }
}
