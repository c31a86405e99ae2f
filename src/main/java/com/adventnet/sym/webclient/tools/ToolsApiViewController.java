/*
 * Builds the list queries for the remote-tools views, choosing extra columns and filters by the
 * view name (cvName) in the request's view configuration. The framework calls updateSelectQuery to
 * add columns and setCriteria to add filters, and both branch on cvName. Each criteria builder
 * reads the request parameter map, turns the filters that are present into criteria, ANDs them
 * onto whatever criteria the query already holds, and stores the result with setCriteria. The
 * computer-list builders can also join custom-group membership, and two of them limit rows to the
 * WINDOWS platform value.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.HashMap;

public class ToolsApiViewController extends ToolsRdsApiViewController {

    /**
     * Request parameter key for the process owner filter used by the showProcess view.
     */
    private static final String USER_FILTER = "userfilter";
    /**
     * Parameter key for the service startup type filter, which takes priority over the status
     * filter in the showService view.
     */
    private static final String STARTUP_TYPE_FILTER = "startuptypefilter";
    /**
     * Parameter key for the service status filter, used only when no startup type filter applies.
     */
    private static final String SERVICE_STATUS_FILTER = "servicestatusfilter";
    /**
     * Value compared with Computer.OS_PLATFORM in the live-tools and WOL views, so only rows with
     * this platform value are listed.
     */
    private final static Integer WINDOWS = 1;

    
    /**
     * Adds the service id column only for showService, then marks every query distinct whatever
     * the view, so identical result rows come back once.
     */
    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception{
        RequestMapper.Entity.Request request = apiRequest.getRequest(); // Req Mapper Obj
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration(); // View Configuration from Req Mapper Obj
        if (viewConfiguration != null) {
            String cvName = viewConfiguration.getCvName();
            if("showService".equals(cvName)){
                selectQuery = getServiceListSQ(selectQuery);
            }
        }
        // Runs even when the request has no view configuration, so every query that passes through
        // here becomes distinct.
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    

    /**
     * Changes the query passed in and returns that same object.
     */
    private SelectQuery getServiceListSQ(SelectQuery selectQuery) {
        selectQuery.addSelectColumn(Column.getColumn("CurrentServicesList",  "REMOTE_SERVICE_ID"));
        return selectQuery;
    }


    /**
     * Hands off to at most one builder based on the view name; matching is exact and
     * case-sensitive, and an unknown name or a missing view configuration leaves the criteria
     * unchanged.
     */
    @Override
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) { // overRide BaseClass
        RequestMapper.Entity.Request request = apiRequest.getRequest(); // Req Mapper Obj
        // Raw map of request parameters; a filter key may be absent, and the builders below treat
        // absence through getFilterCri or String.valueOf.
        HashMap parameterList = apiRequest.getParameterList();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration(); // View Configuration from Req Mapper Obj
        if (viewConfiguration != null) {
            String cvName = viewConfiguration.getCvName();
            if("computersInWolNow".equals(cvName)){
                selectQuery = getWolComputersCri(selectQuery, parameterList);
            } else if("ResourceShutdownStatus".equals(cvName)){
                selectQuery = getRsComputersCri(selectQuery, parameterList);
            } else if ("showLiveToolsList".equals(cvName)) {
                selectQuery = getSysMgrComputersCri(selectQuery, parameterList);
            } else if("showProcess".equals(cvName)){
                selectQuery = getProcessListCri(selectQuery, parameterList);
            } else if("showService".equals(cvName)){
                selectQuery = getServiceListCri(selectQuery, parameterList);
            }
        }
        return selectQuery;
    }

    /**
     * Live-tools computer list: an optional domain or branch-office filter, an optional
     * live-status filter, an optional custom-group filter, and always the WINDOWS platform
     * restriction.
     */
    private SelectQuery getSysMgrComputersCri(SelectQuery selectQuery, HashMap parameterList) {
        Criteria criteria =  selectQuery.getCriteria();
        Criteria domainCri = getFilterCri(parameterList, Column.getColumn("Resource",  "DOMAIN_NETBIOS_NAME"), "domainfilter");
        Criteria branchOfficeCri = getFilterCri(parameterList, Column.getColumn("BranchOfficeDetails",  "BRANCH_OFFICE_NAME"), "branchofficefilter");
        // Only one location filter is applied: if both domainfilter and branchofficefilter give
        // criteria, the domain one is used and the branch-office one is dropped.
        criteria = getJoinedCriteria(criteria, (domainCri == null) ? branchOfficeCri : domainCri);
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("ResourceLiveStatus",  "STATUS"), "livestatusfilter"));
        // String.valueOf turns a missing key into "null", so an absent parameter and the value
        // "all" both skip the group join; "null" is matched ignoring case, "all" exactly.
        String customGpStr = String.valueOf(parameterList.get("customgroupfilter"));
        // The group join is used only when no domain or branch-office criteria came back, so a
        // location filter always wins over a custom-group filter.
        if (!("null".equalsIgnoreCase(customGpStr) || "all".equals(customGpStr)) && domainCri == null && branchOfficeCri==null) {
            // Inner join from each computer to its membership rows; while this filter is active,
            // computers in no custom group drop out of the list.
            selectQuery.addJoin(new Join("Resource",  "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            // Joins the membership's group id back to Resource under the alias GroupResource, so
            // the group's NAME can be compared separately from the member's own Resource row.
            selectQuery.addJoin(new Join("CustomGroupMemberRel",  "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel",  "GroupResource", Join.INNER_JOIN));
            Criteria customGpCriteria = new Criteria(Column.getColumn("GroupResource", "NAME", "GroupResourceName"), customGpStr, QueryConstants.EQUAL);
            // Adds the matched group's id and name to the selected columns, using the same alias
            // names as the criterion above.
            selectQuery.addSelectColumn(new Column("GroupResource", "RESOURCE_ID", "GroupResourceId"));
            selectQuery.addSelectColumn(new Column("GroupResource", "NAME", "GroupResourceName"));
            criteria = getJoinedCriteria(criteria, customGpCriteria);
        }
        Criteria defaultWindowsCrit = new Criteria(Column.getColumn("Computer",  "OS_PLATFORM"), WINDOWS, QueryConstants.EQUAL);
        // With no earlier criteria, the platform check is the only condition; otherwise it is
        // ANDed last onto all the others.
        criteria = (criteria == null) ? defaultWindowsCrit : criteria.and(defaultWindowsCrit);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Wake-on-LAN computer list: like the live-tools list but with no branch-office filter, so
     * only the domain criteria can block the custom-group join.
     */
    private SelectQuery getWolComputersCri(SelectQuery selectQuery, HashMap parameterList) {
        Criteria criteria =  selectQuery.getCriteria();
        Criteria domainCri = getFilterCri(parameterList, Column.getColumn("Resource",  "DOMAIN_NETBIOS_NAME"), "domainfilter");
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("ResourceLiveStatus",  "STATUS"), "livestatusfilter"));
        criteria = getJoinedCriteria(criteria, domainCri);
        String customGpStr = String.valueOf(parameterList.get("customgroupfilter"));
        if (!("null".equalsIgnoreCase(customGpStr) || "all".equals(customGpStr)) && domainCri == null) {
            selectQuery.addJoin(new Join("Resource",  "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroupMemberRel",  "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel",  "GroupResource", Join.INNER_JOIN));
            Criteria customGpCriteria = new Criteria(Column.getColumn("GroupResource", "NAME", "GroupResourceName"), customGpStr, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(new Column("GroupResource", "RESOURCE_ID", "GroupResourceId"));
            selectQuery.addSelectColumn(new Column("GroupResource", "NAME", "GroupResourceName"));
            criteria = getJoinedCriteria(criteria, customGpCriteria);
        }
        Criteria defaultWindowsCrit = new Criteria(Column.getColumn("Computer",  "OS_PLATFORM"), WINDOWS, QueryConstants.EQUAL);
        criteria = (criteria == null) ? defaultWindowsCrit : criteria.and(defaultWindowsCrit);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Shutdown-status list: always excludes live status "3", always requires MANAGED_STATUS 61,
     * and has no platform restriction, unlike the other two computer lists.
     */
    private SelectQuery getRsComputersCri(SelectQuery selectQuery, HashMap parameterList) {
        Criteria criteria =  selectQuery.getCriteria();
        Criteria domainCri = getFilterCri(parameterList, Column.getColumn("Resource",  "DOMAIN_NETBIOS_NAME"), "domainfilter");
        Criteria liveStatusCri = getFilterCri(parameterList, Column.getColumn("ResourceLiveStatus",  "STATUS"), "livestatusfilter");
        Criteria notUnknownStatus = new Criteria( Column.getColumn( "ResourceLiveStatus",  "STATUS" )  , "3" , QueryConstants.NOT_EQUAL );
        Criteria managedCompCriteria = new Criteria( Column.getColumn( "ManagedComputer",  "MANAGED_STATUS" )  , Integer.valueOf(61), QueryConstants.EQUAL );
        criteria = getJoinedCriteria(criteria, notUnknownStatus);
        criteria = getJoinedCriteria(criteria, liveStatusCri);
        criteria = getJoinedCriteria(criteria, domainCri);
        criteria = getJoinedCriteria(criteria, managedCompCriteria);
        String customGpStr = String.valueOf(parameterList.get("customgroupfilter"));
        // As in the WOL view, the custom-group join is skipped only when a domain criterion was
        // built.
        if (!("null".equalsIgnoreCase(customGpStr) || "all".equals(customGpStr)) && domainCri == null) {
            selectQuery.addJoin(new Join("Resource",  "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroupMemberRel",  "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel",  "GroupResource", Join.INNER_JOIN));
            Criteria customGpCriteria = new Criteria(Column.getColumn("GroupResource", "NAME", "GroupResourceName"), customGpStr, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(new Column("GroupResource", "RESOURCE_ID", "GroupResourceId"));
            selectQuery.addSelectColumn(new Column("GroupResource", "NAME", "GroupResourceName"));
            criteria = getJoinedCriteria(criteria, customGpCriteria);
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    /**
     * Process list: limits rows to one computer through the "resid" parameter and, if given, to
     * one process owner.
     */
    private SelectQuery getProcessListCri(SelectQuery selectQuery, HashMap parameterList) {
        Criteria criteria =  selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("CurrentProcessesList",  "RESOURCE_ID"), "resid"));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("CurrentProcessesList",  "USER_NAME"), USER_FILTER));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    /**
     * Service list: limits rows to one computer through "resid", then applies at most one of the
     * startup-type and status filters.
     */
    private SelectQuery getServiceListCri(SelectQuery selectQuery, HashMap parameterList) {
        Criteria criteria =  selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("CurrentServicesList",  "RESOURCE_ID"), "resid"));
        Criteria startupCri = getFilterCri(parameterList, Column.getColumn("CurrentServicesList",  "START_UP_TYPE"), STARTUP_TYPE_FILTER);
        Criteria statusCri = getFilterCri(parameterList, Column.getColumn("CurrentServicesList",  "SERVICE_STATUS"), SERVICE_STATUS_FILTER);
        // When both filters are given, only the startup type is applied; for example, startup type
        // and status both present give resid AND startup type.
        criteria = getJoinedCriteria(criteria, startupCri == null ? statusCri : startupCri);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
}
