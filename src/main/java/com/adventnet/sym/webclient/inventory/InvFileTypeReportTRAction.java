/*
 * Turns request parameters into the row filter for file scan and file type report views, then lets
 * the base retriever continue with it. Domain, branch and custom group filters apply to any view.
 * Drive and rule or extension filters are added only for the two summary views, which are told
 * apart by the view's unique ID. Every piece is folded into one criteria, which replaces whatever
 * the query held, and only then does the parent's setCriteria run.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides logic to render master resources and detail file types tables. Custom data request retriever for customizing user requests to get file types data.
 */
public class InvFileTypeReportTRAction extends DCViewRetrieverAction {

    static String className = InvFileTypeReportTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    //Method to set criteria for view. Adds domain, branch office, custom group, drive and rule filters.
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Inventory Manangement : setCriteria in InvSWReportsTRAction");
        HttpServletRequest request = viewCtx.getRequest();
        Criteria crit = null;

        String domainName = request.getParameter("domain");
        String viewName = viewCtx.getUniqueId();
        // An empty or "all" domain adds no domain filter.
        if (domainName != null && !"".equals(domainName) && !("all".equals(domainName))) {
            crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
        }
        String branch = request.getParameter("branchOffice");
        // branchOffice takes precedence, and branch is read only when branchOffice is absent.
        if (branch == null) {
            branch = request.getParameter("branch");
        }
        // Domain, branch and custom group criteria are and-ed together when several are given.
        if (branch != null && !("all".equals(branch))) {
            // Only a branch value of "all" skips this filter, and the ID is passed through as the
            // string given.
            Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branch, QueryConstants.EQUAL);
            crit = InvReportsUtil.addCriteria(crit, branchCrit);
        }

        String customgroup = request.getParameter("customGroup");
        String ruleName = request.getParameter("category");
        String drive = request.getParameter("drive");
        if (customgroup != null && !"".equals(customgroup) && !"all".equalsIgnoreCase(customgroup)) {
            // The membership join is added only when a group is chosen, so unfiltered views keep
            // their plain resource rows.
            selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));

            // The group parameter must be numeric: other text makes parseLong throw
            // NumberFormatException out of setCriteria. The IN list is whatever InvUtil returns
            // for the parsed ID.
            Criteria cgCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(Long.valueOf(Long.parseLong(customgroup))), QueryConstants.IN);
            crit = InvReportsUtil.addCriteria(crit, cgCrit);
        }

        // The view ID is matched ignoring case, and any view other than the two summaries gets no
        // drive or rule filter at all.
        if (viewName.equalsIgnoreCase("InvFileScanSummary")) { //To filter file scan rule summary based on drive and rule type
            
            drive = request.getParameter("fileScanDrives");
            if (drive != null && !"".equals(drive) && !("all".equalsIgnoreCase(drive))) {
                // The split also trims spaces around the commas, so "C:, D:" becomes ["C:", "D:"].
                String driveArr[] = drive.split("\\s*,\\s*");
                Criteria driveCrit = new Criteria(Column.getColumn("InvComputerFileScanSummary", "LOGICAL_DRIVE"), driveArr, QueryConstants.IN, false);
                crit = crit == null ? driveCrit : crit.and(driveCrit);
            } else {
                // With no drive chosen, only rows whose drive is stored as the literal "all"
                // match, not the rows for each drive.
                Criteria driveCrit = new Criteria(Column.getColumn("InvComputerFileScanSummary", "LOGICAL_DRIVE"), "all", QueryConstants.EQUAL, false);
                crit = crit == null ? driveCrit : crit.and(driveCrit);
            }
            
            // For this view the category parameter holds scan rule names, and "all" or empty adds
            // no rule filter.
            if (ruleName != null && !"".equals(ruleName) && !("all".equalsIgnoreCase(ruleName))) {
                String ruleNameArr[] = ruleName.split("\\s*,\\s*");
                Criteria ruleCrit = new Criteria(Column.getColumn("InvFileScanRules", "RULE_NAME"), ruleNameArr, QueryConstants.IN, false);
                crit = crit == null ? ruleCrit : crit.and(ruleCrit);
            }
        } else if (viewName.equalsIgnoreCase("InvFileTypesSummary")) { //To filter file type summary based on drive and file extension
            // This view reads its own fileTypeDrives parameter, so a drive choice made for the
            // scan summary does not carry over.
            drive = request.getParameter("fileTypeDrives");
            if (drive != null && !"".equals(drive) && !("all".equalsIgnoreCase(drive))) {
                String driveArr[] = drive.split("\\s*,\\s*");
                Criteria driveCrit = new Criteria(Column.getColumn("InvComputerFileTypesSummary", "LOGICAL_DRIVE"), driveArr, QueryConstants.IN, false);
                crit = crit == null ? driveCrit : crit.and(driveCrit);
            } else {
                Criteria driveCrit = new Criteria(Column.getColumn("InvComputerFileTypesSummary", "LOGICAL_DRIVE"), "all", QueryConstants.EQUAL, false);
                crit = crit == null ? driveCrit : crit.and(driveCrit);
            }
            // Here the same category parameter is matched against file extensions instead of rule
            // names.
            if (ruleName != null && !"".equals(ruleName) && !("all".equalsIgnoreCase(ruleName))) {
                String ruleNameArr[] = ruleName.split("\\s*,\\s*");
                Criteria extCrit = new Criteria(Column.getColumn("InvFileTypes", "FILE_EXTENSION"), ruleNameArr, QueryConstants.IN, false);
                crit = crit == null ? extCrit : crit.and(extCrit);
            }
        } 
        // crit is still null when no filter applied, so the query is then set with no criteria.
        selectQuery.setCriteria(crit);

        request.getParameter("scheduleID");

        // The parent runs after the criteria is set, so its own handling sees the filtered query.
        super.setCriteria(selectQuery, viewCtx);
        return;
    }

}
