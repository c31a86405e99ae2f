/*
 * Prepares the software-summary advanced search. For InvSWSummarySearch, fetchAndCacheSelectQuery
 * joins the summary count tables onto InvManagedSW and selects a total count and a managed count.
 * It reads the managed count from InvTechSWSummary only for users who neither manage all computers
 * nor are MSP. setCriteria, for every view, requires a positive InvSWSummary.SW_COUNT and adds the
 * technician's TECH_ID for users who do not manage all computers. Views other than
 * InvSWSummarySearch are only made distinct.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.search.AdvSearchController;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvAdvSearchController extends AdvSearchController{
	
	public static String className = InvAdvSearchController.class.getName();
	public static Logger logger = Logger.getLogger(className);

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        final SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        final String viewName = viewCtx.getUniqueId();

        logger.log(Level.INFO, "Inventory Management : inside fetchAndCacheSelectQuery method for the view : "+viewName);
        if ("InvSWSummarySearch".equals(viewName)) {

        try {
            // managedCol gets an initial value here but is reassigned in both branches below.
            Column countCol = Column.getColumn("InvSWSummary", "SW_COUNT","InvSWSummary.SW_COUNT");
            Column managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT","InvTechSWSummary.SW_COUNT");

            final HttpServletRequest request = viewCtx.getRequest();
            Long technicianID = SYMClientUtil.getLoginId(request);
            Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

            selectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary",new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" },Join.LEFT_JOIN));

            // Only users who neither manage all computers nor are MSP get a second join, to the
            // technician-level summary, and take the managed count from it.
            if (!isAdmin && !isMSP){
                selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWSummary",new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" },Join.LEFT_JOIN));
                managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT","InvTechSWSummary.SW_COUNT");
            }
            else{
                 // In this branch the managed count comes from InvSWSummary but keeps the alias
                 // InvTechSWSummary.SW_COUNT, so the output column has the same name in both
                 // branches.
                 selectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary",new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" },"InvManagedSW", "InvTechSWSummary",Join.LEFT_JOIN));
                 managedCol = Column.getColumn("InvSWSummary", "SW_COUNT","InvTechSWSummary.SW_COUNT");
            }

            selectQuery.addSelectColumn(countCol);
            selectQuery.addSelectColumn(managedCol);
            // The generated SQL is logged at INFO level every time this view's query is built.
            logger.log(Level.INFO, "Select query for software view : "+viewName+" = "+RelationalAPI.getInstance().getSelectSQL(selectQuery));

            // On success this view returns before setDistinct, so its rows are not made distinct
            // here.
            return selectQuery;
        }
        catch (final Exception ex) {
           // After logging the error and the current SQL, control falls through, and the query is
           // returned distinct but may lack the count columns.
           logger.log(Level.SEVERE, "Exception occured while adding select column for the view : "+viewName, ex);
           logger.log(Level.INFO, "Select query for software view : "+viewName+" = "+RelationalAPI.getInstance().getSelectSQL(selectQuery));

        }
        }

        selectQuery.setDistinct(true);
        return selectQuery;

    }
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Long technicianID = SYMClientUtil.getLoginId(request);
        // The condition is set for every view handled by this controller, not only
        // InvSWSummarySearch, and it replaces any criteria the query already had.
        Criteria criteria = new Criteria(Column.getColumn("InvSWSummary","SW_COUNT"), 0, QueryConstants.GREATER_THAN);
        if(!DMUserHandler.isUserManagingAllComputers(technicianID)) {
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"), technicianID, QueryConstants.EQUAL));
            SyMLogger.info(logger, "", "", "Default criteria set is : "+criteria);
        } 
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
