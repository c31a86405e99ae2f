/*
 * Filters a device-management billing view to one customer's devices, based on how their
 * ENROLLED_TIME and UNENROLLED_TIME compare with a start and end timestamp. setCriteria resolves
 * customerID, startDate and endDate from the view state or the request, writes them back into the
 * state, builds one combined criteria on DeviceManagedDetails, installs it on the query, and then
 * always hands off to the parent's setCriteria.
 */
package com.adventnet.sym.server.admin.billing.task;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileDeviceManagedViewController extends DCViewRetrieverAction {

    private static Logger logger=Logger.getLogger(MobileDeviceManagedViewController.class.getName());


    @Override
    public void setCriteria(SelectQuery selectQueryOrig, ViewContext viewCtx) {
        
        try {
                
             logger.log(Level.FINE,"Start of MobileDeviceManagedViewController - setCriteria...");
             HttpServletRequest request = viewCtx.getRequest();
             // A state parameter wins over the request parameter, so values stored back below
             // survive later requests on the same view that leave them out.
             String customerIDStr = (String) viewCtx.getStateParameter("customerID");
             customerIDStr = customerIDStr == null ? request.getParameter("customerID") : customerIDStr;
             // The raw ID goes through MSPWebClientUtil.isCustomerManagedByLoggedInUser, whose
             // Long result drives the customer criteria; a null result is not saved in the state.
             Long customerID = MSPWebClientUtil.isCustomerManagedByLoggedInUser(customerIDStr);
             String startDate = (String) viewCtx.getStateParameter("startDate");
             startDate = startDate == null ? request.getParameter("startDate") : startDate;
             String endDate = (String) viewCtx.getStateParameter("endDate");
             endDate = endDate == null ? request.getParameter("endDate") : endDate;
             // An endDate of "-1" becomes the current time in milliseconds, so startDate "1000"
             // with endDate "-1" gives the range 1000 to now; a null endDate throws here and lands
             // in the catch block.
             if (endDate.equalsIgnoreCase("-1")) {
                 endDate  = String.valueOf(System.currentTimeMillis());
             }
             // The resolved endDate is stored, not "-1", so once computed the end time stays fixed
             // in the state for later calls.
             if(startDate!=null){
                 viewCtx.setStateParameter("startDate", startDate);
             }
             if(endDate!=null){
                 viewCtx.setStateParameter("endDate", endDate);
             }
             if(customerID!=null){
                 viewCtx.setStateParameter("customerID", customerID);
             }
             
             // Both dates must parse as longs; a non-numeric value throws NumberFormatException
             // and no new criteria is set.
             Long serviceStartDate = Long.valueOf(startDate);
             Long serviceEndDate = Long.valueOf(endDate); 
             String[] durationDate = {serviceStartDate.toString(), serviceEndDate.toString()};
             // Three alternatives are ORed and then ANDed with the customer match: UNENROLLED_TIME
             // tested against the start/end pair; UNENROLLED_TIME compared with -1 plus an
             // ENROLLED_TIME test against the end; UNENROLLED_TIME tested against the start plus
             // the same ENROLLED_TIME test.
             Criteria customerCriteria = new Criteria(Column.getColumn("DeviceManagedDetails","CUSTOMER_ID"),customerID, 0);
             Criteria unenrolledCriteria = new Criteria(Column.getColumn("DeviceManagedDetails","UNENROLLED_TIME"), durationDate, 14);
             Criteria managedCriteria = new Criteria(Column.getColumn("DeviceManagedDetails","UNENROLLED_TIME"), -1, 0);
             managedCriteria = managedCriteria.and(new Criteria(Column.getColumn("DeviceManagedDetails","ENROLLED_TIME"), serviceEndDate, 6));
             Criteria unenrolledInNextCycleCriteria =  new Criteria(Column.getColumn("DeviceManagedDetails","UNENROLLED_TIME"), serviceStartDate, 4);
             unenrolledInNextCycleCriteria =  unenrolledInNextCycleCriteria.and(new Criteria(Column.getColumn("DeviceManagedDetails","ENROLLED_TIME"), serviceEndDate, 6));
             selectQueryOrig.setCriteria((unenrolledCriteria.or(managedCriteria).or(unenrolledInNextCycleCriteria)).and(customerCriteria));
           
        }catch(Exception e){
            logger.log(Level.SEVERE, "MobileDeviceManagedViewController - setCriteria : ",e);
           
        }
        super.setCriteria(selectQueryOrig, viewCtx);

    }


}
