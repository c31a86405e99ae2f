/*
 * Builds the criteria for the remote control computer list, starting from any criteria already on
 * the SelectQuery and ANDing one term per request filter. Managed computers are always required.
 * Domain and agent-install filters fall back to values saved for the user through RDSUtil when the
 * request leaves them empty. The custom group filter also adds a join. The query is set to
 * distinct, its SQL is logged at FINEST, and then the parent setCriteria runs. Any exception
 * replaces all request filters with the managed-only term.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.me.devicemanagement.framework.server.util.DBUtil;

/**
 * <p>
 * Description : Composes the Query for the RemoteControl page listing and updates the SelectQuery accordingly.
 *
 */
public class DuplicatedRemoteControlTRAction extends DCViewRetrieverAction{

    /**
     * Logs under the shared name RDSLogger instead of this class's name, so these messages appear
     * with any other code that uses that logger name.
     */
    private Logger logger = Logger.getLogger("RDSLogger");

    /**
     * Method to set criteria to the SelectQuery
     *
     * @param selectQuery, instance of SelectQuery
     * @param viewCtx, instance of ViewContext
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){
        try{
            HttpServletRequest request = viewCtx.getRequest();
            
            logger.log(Level.FINEST, "RemoteControlTRAction::setCriteria -> domainName : {0}, connectionStatus : {1}, agentInstallStatus : {2}, remoteOffice : {3}", new Object[]{request.getParameter("domainName"), request.getParameter("connectionStatus"), request.getParameter("agentInstallStatus"), request.getParameter("remoteOffice")});
            
            long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            
            // Filters already set on the query are kept, and every term below is ANDed onto them.
            Criteria criteria = selectQuery.getCriteria();
            logger.log(Level.FINEST, "Criteria got from selectQuery :{0}", criteria);
            
            // Only managed computers are listed
            Criteria managedCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL );
            if(criteria != null){
                criteria = criteria.and(managedCompCrit);
                }
            else{
                criteria = managedCompCrit;
                }
            
            String meetingStatus = request.getParameter("connectionStatus");
            if (meetingStatus != null && !meetingStatus.equals("")) {
                // A non-numeric connectionStatus throws here, and the catch below then adds only the
                // managed-only filter to the query's criteria.
                int status = Integer.parseInt(meetingStatus);
                Criteria crit = new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), status, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }
            String domainName = request.getParameter("domainName");
            // An empty or missing parameter falls back to the saved value. A request value, when
            // present, takes precedence over the saved one.
            if(domainName == null || (domainName != null && domainName.equals(""))){
                // Fall back to the domain filter saved for the user
                domainName = RDSUtil.getInstance().getDomainFilterValue(userID);
            }
            
            if(domainName != null && !domainName.equals("")){
                // The value is expected as TYPE:DC:NAME. For example, DN:DC:CORP filters
                // DOMAIN_NETBIOS_NAME to CORP. A value that splits into anything other than two
                // parts, such as A:DC:B:DC:C, adds no term.
                String[] env = domainName.split(":DC:");
                if(env.length == 2){
                String type = env[0]; // "DN" for a domain, otherwise a remote office
                String name = env[1];
                if (type.equals("DN")) {
                    Criteria crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), name, QueryConstants.EQUAL, false);
                    if (criteria != null) {
                        criteria = criteria.and(crit);
                    } else {
                        criteria = crit;
                    }
                } else {
                    Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), name, QueryConstants.EQUAL, false);
                    if (criteria != null) {
                        criteria = criteria.and(crit);
                    } else {
                        criteria = crit;
                    }
                }
            }
            }
            
            String remoteOffice = request.getParameter("remoteOffice");
            if (remoteOffice != null && !remoteOffice.equals("")) {
                // This can stack with a branch office term from the domain value. Two different
                // office names ANDed on the same column match no rows.
                Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice, QueryConstants.EQUAL, false);
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }
            String customGroup = request.getParameter("customGroup");
            // "all" and an empty value mean no group filter. A non-numeric value throws, and only
            // the managed-only filter is then added.
            if(customGroup !=null && !"all".equals(customGroup) && !"".equals(customGroup)){
                    Long customGroupID = new Long(customGroup);
                    // The join is added to the query before any later parse failure. It therefore
                    // stays on the query even when the catch path replaces the criteria.
                    selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.LEFT_JOIN));
                    Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupID, QueryConstants.EQUAL,false);
                    if(criteria != null)
                    {
                        if(customGpCriteria != null)
                        {
                            criteria = criteria.and(customGpCriteria);
                        }
                    }
                    else
                    {
                        criteria = customGpCriteria;
            }
            }
            String platform = request.getParameter("platform");
            // A platform of "-1" or empty means no platform filter. Other values must parse as a
            // long, or the catch path is taken.
            if(platform !=null && !platform.equals("-1") && !platform.equals("")){
                Long platformID = new Long(platform);
                Criteria platformCriteria = new Criteria(Column.getColumn("OSPlatformType","OS_PLATFORM_ID"), platformID,QueryConstants.EQUAL,false);
                if(criteria != null)
                {
                    if(platformCriteria != null)
                    {
                        criteria = criteria.and(platformCriteria);
                    }
                }
                else
                {
                    criteria = platformCriteria;
                }
            }

            String agentInstallStatus = request.getParameter("agentInstallStatus");
            if(agentInstallStatus == null || (agentInstallStatus != null && agentInstallStatus.equals(""))){
                // Fall back to the agent filter saved for the user
                agentInstallStatus = RDSUtil.getInstance().getShowAgentValue(userID);
            }
            if(agentInstallStatus != null && !agentInstallStatus.equals("")){
                Criteria crit = null;
                // Only "true" narrows the list to installed agents; other values add no criteria
                if (agentInstallStatus.equals("true")) {
                    crit = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), 22, QueryConstants.EQUAL);
                }
                if (crit != null) {
                    if (criteria != null) {
                        criteria = criteria.and(crit);
                    } else {
                        criteria = crit;
                    }
                }
            }
            String liveStatus = request.getParameter("liveStatus");
            if(liveStatus != null && !liveStatus.equals("")){
                // liveStatus must be an integer, or this throws and the catch path runs.
                criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Integer.parseInt(liveStatus), QueryConstants.EQUAL));
            }
            // Distinct collapses repeated computer rows that joins, such as the custom group join,
            // can produce.
            selectQuery.setDistinct(true);
            selectQuery.setCriteria(criteria);
            // The generated SQL is used only for the FINEST log line. If generating it throws, the
            // full criteria is already set, and the catch ANDs the managed term onto it once more.
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :{0} \n sqlQuery : {1}", new Object[]{viewCtx.getUniqueId(), sqlQuery});
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "RemoteControlTRAction::setCriteria -> Exception occured while setting criteria for remote control view  ", ex);
            Criteria managedOnlyCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
            // getCriteria here returns the criteria the query held on entry in every case but a
            // failure at SQL generation, so the request filters are dropped.
            selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), managedOnlyCrit));
        }
        // Runs even after an exception, with the managed-only filter added to the query's criteria.
        super.setCriteria(selectQuery, viewCtx);
    }
}
