/*
 * Narrows the query behind the live tools list views from request parameters before handing it to
 * the parent retriever action. For showLiveToolsList or SSShowLiveToolsList, filters on domain,
 * branch office, custom group (with a join to its member table) and live status are ANDed onto
 * whatever criteria the query already had, followed by a fixed OS_PLATFORM exclusion. Other views
 * keep their criteria. A bad number in the custom-group or live-status parameter replaces the
 * whole criteria with a condition on a null RESOURCE_ID.
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WindowsLiveToolsTRAction extends DCViewRetrieverAction
{
    private static Logger logger = Logger.getLogger("SystemManagerLogger");
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewContext)
    {
        // Filters are ANDed onto the query's current criteria instead of replacing it; nothing is
        // written back to the query until setCriteria below.
        Criteria criteria=selectQuery.getCriteria();
        Criteria ct1=null;
        Criteria ct2=null;
        try
        {
            HttpServletRequest request = viewContext.getRequest();
            String viewName = viewContext.getUniqueId();
            String domainBranchFilter = request.getParameter("domainBranchFilter");
            String domain = request.getParameter("domain");
            String branchOfficeID = request.getParameter("branchOffice");
            String liveStatus = request.getParameter("liveStatus");

            if (viewName.equalsIgnoreCase("showLiveToolsList") || viewName.equalsIgnoreCase("SSShowLiveToolsList")) {
                // Domain and branch filters apply independently whenever their own parameter is
                // present. A domainBranchFilter of "all" disables both, while a missing
                // domainBranchFilter disables neither.
                if((domain!=null) && (!"all".equals(domainBranchFilter))) {
                    logger.log(Level.INFO, " The Domain Value is set.... Domain Name={0}", domain);
                    ct1=new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domain,QueryConstants.EQUAL,false);
                    if(criteria !=null){
                        if(ct1!=null)
                        {
                            criteria=criteria.and(ct1);
                        }
                    }
                    else{
                        if(ct1!=null)
                        {
                            criteria=ct1;
                        }
                    }
                }
                if((branchOfficeID!=null) && (!"all".equals(domainBranchFilter))) {
                    logger.log(Level.INFO, " The Branch Office Value is set.... Remote Office Name Name={0}", branchOfficeID);
                    // The branch id is passed as the raw request string and is not parsed, so it
                    // raises no NumberFormatException here.
                    ct2=new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),branchOfficeID,QueryConstants.EQUAL,false);
                    if(criteria !=null){
                        if(ct2!=null)
                        {
                            criteria=criteria.and(ct2);
                        }
                    }
                    else{
                        if(ct2!=null)
                        {
                            criteria=ct2;
                        }
                    }
                }

                // A non-numeric customGroup makes new Long throw before the join is added. The
                // catch then sets a criteria that matches no rows, because setCriteria has not run
                // yet.
                String customGpStr = request.getParameter("customGroup");
                if(customGpStr != null && !"all".equals(customGpStr)) {
                    Long customGroupID = new Long(customGpStr);
                    // The inner join keeps only resources that appear as members in
                    // CustomGroupMemberRel; CustomGroupUtil then combines the existing criteria
                    // with a condition on the given group id.
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                    criteria = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(criteria, Collections.singleton(customGroupID), 8);
                }
                if (liveStatus != null && !liveStatus.equals("") && !liveStatus.equalsIgnoreCase("all")) {
                    // Empty, null and "all" skip this filter. A non-numeric status throws
                    // NumberFormatException, and by then the custom-group join may already be on
                    // the query.
                    Criteria liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Integer.valueOf(Integer.parseInt(liveStatus)), QueryConstants.EQUAL);
                    if (criteria == null) {
                        criteria = liveCriteria;
                    } else {
                        criteria = criteria.and(liveCriteria);

                    }
                }
                // Added on every request to these views, after all optional filters, so rows whose
                // Computer.OS_PLATFORM is 2 never appear in these lists.
                Criteria maccrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), QueryConstants.NOT_EQUAL);
                if (criteria != null && maccrit != null) {
                    criteria = criteria.and(maccrit);
                } else if (criteria == null) {
                    criteria = maccrit;
                }
            }
            // For views other than the two lists, this writes back the same criteria the query
            // already had.
            if(criteria !=null){
                selectQuery.setCriteria(criteria);
            }
            // The SQL is generated only for the FINE log line. If this throws, the criteria have
            // already been set and stay applied.
            String query  = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.FINE, "WindowsLiveToolsTRAction Query:{0}", query);
        }
        catch(NumberFormatException nfe)
        {
            logger.log(Level.WARNING, "Invalid filter value in WindowsLiveToolsTRAction .. Exception: {0}", nfe);
            // Replaces all accumulated criteria, including any the query started with, while a
            // join added earlier stays on the query.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
        }
        catch(Exception ex)
        {
            // A failure before setCriteria leaves the query with its original criteria, so none of
            // the filters built so far take effect.
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception is occurred at setCriteria in WindowsLiveToolsTRAction .. Exception: {0}", ex);
        }
        // The parent runs even after an exception, using whatever criteria the query then has.
        super.setCriteria(selectQuery, viewContext);
    }
}
