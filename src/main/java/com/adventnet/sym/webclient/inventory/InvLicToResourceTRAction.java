/*
 * Narrows the license-to-resource report query to one managed software entry, optionally filtered
 * by domain, branch office, license name and the technician's scope. setCriteria builds one
 * Criteria from request parameters and sets it on the query only when swID is present. The
 * parent's setCriteria runs afterwards in every case.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvLicToResourceTRAction extends DCViewRetrieverAction {
    private String className = InvLicToResourceTRAction.class.getName();
    private Logger logger = Logger.getLogger(className);

    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
        logger.log(Level.FINE, "Inventory Manangement : setCriteria in License Management");
        try{
            Criteria crit;
            HttpServletRequest request = viewCtx.getRequest();
            // Without swID, no criteria are added here and the query reaches the parent as
            // received.
            if (request.getParameter("swID") != null) {
                // A non-numeric swID throws NumberFormatException, which the catch logs, leaving
                // the query without these criteria.
                Long swID = new Long(request.getParameter("swID"));
                crit = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), swID, 0);
                String domainName = request.getParameter("domain");
                // The values "all" and "allDomainName", or an empty string, mean no domain filter.
                if(domainName != null && !domainName.equals("") && !"all".equals(domainName) && !"allDomainName".equals(domainName)) {
                    Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false);
                    crit = InvReportsUtil.addCriteria(crit,domainCrit);
                }
                String branch = request.getParameter("branchOffice");
                // Branch is passed as the raw request string; "all" skips the filter.
                if(branch != null && !"all".equals(branch)) {
                    Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branch, 0);
                    crit = InvReportsUtil.addCriteria(crit,branchCrit);
                }
                if(request.getParameter("licenseName") != null && !"allLicenseName".equals(request.getParameter("licenseName"))) {
                    // The license-name condition is and-ed onto the current criteria, and that
                    // result is combined once more through InvReportsUtil.addCriteria.
                    Criteria softApprCrit = crit.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"), request.getParameter("licenseName"), 0));
                    crit = InvReportsUtil.addCriteria(crit,softApprCrit);
                }

                // Limit results to the software in the technician's scope
                Long technicianID = SYMClientUtil.getLoginId(request);
                // Technicians who manage all computers see every software row; others get an extra
                // join to InvTechSWSummary on SOFTWARE_ID and a TECH_ID match.
                Boolean isManagingAllComputers = DMUserHandler.isUserManagingAllComputers(technicianID);
                if (!isManagingAllComputers) {
                    selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                    Criteria techCrit = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0);
                    crit = InvReportsUtil.addCriteria(crit,techCrit);                    
                }
                
                selectQuery.setCriteria(crit);
            }
        }catch(Exception ex){
            logger.log(Level.WARNING,"Inventory Management : Exception while setting criteria for license reports ",ex);
        }
        // Runs after the try block, so the parent's criteria handling applies even when swID is
        // missing or building the criteria failed.
        super.setCriteria(selectQuery, viewCtx);
    }
}
