/*
 * Narrows the query of the remote-control computer list view using request parameters. setCriteria
 * first asks the remote-access API to refresh session status, then ANDs a fixed managed-status
 * condition onto the query's existing criteria. It adds each filter that is present, marks the
 * query distinct and passes on to the parent setCriteria. A failure at any step is logged and
 * rethrown as a RuntimeException, so the parent call is then not reached.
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
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemoteControlTRAction extends DCViewRetrieverAction {

	private Logger logger = Logger.getLogger("RDSLogger");
	
	/**
	 * This API is overridden to add the remote control view filters
	 * to the selectQuery
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			logger.log(Level.FINEST, "RemoteControlTRAction::setCriteria -> domainName : {0} , connectionStatus : {1} , agentInstallStatus : {2} , remoteOffice : {3}", new Object[]{request.getParameter("domainName"), request.getParameter("connectionStatus"), request.getParameter("agentInstallStatus"), request.getParameter("remoteOffice")});
			// Boolean.parseBoolean yields true only for the text "true" in any case; a missing
			// refresh parameter passes false.
			DCApiFactoryProvider.getDCRemoteAccessAPI().checkAndUpdateSessionStatus(Boolean.parseBoolean(request.getParameter("refresh")));
			long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

			Criteria criteria = selectQuery.getCriteria();
			logger.log(Level.FINEST, "Criteria got from selectQuery :{0}", criteria);

			// Added first and unconditionally, so criteria is non-null from here on; the
			// liveStatus step below relies on that when it calls and() without a null check.
			Criteria managedCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
			if (criteria != null) {
				criteria = criteria.and(managedCompCrit);
			} else {
				criteria = managedCompCrit;
			}
			
			String meetingStatus = request.getParameter("connectionStatus");
			if (meetingStatus != null && !meetingStatus.equals("")) {
				// connectionStatus must be an integer; a non-numeric value throws and ends in the
				// RuntimeException below.
				int status = Integer.parseInt(meetingStatus);
				Criteria crit = new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), status, QueryConstants.EQUAL);
				if (criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}
			}
			String domainName = request.getParameter("domain");
			if (domainName != null && !domainName.equals("")) {
				Criteria crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
				if (criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}
			}
			String remoteOfficeId = request.getParameter("branchOffice");
			if (remoteOfficeId != null && !remoteOfficeId.equals("")) {
				Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL, false);
				if (criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}
			}
			
			String customGroup = request.getParameter("customGroup");
			if(customGroup!=null && !"all".equals(customGroup) && !customGroup.isEmpty()){
				Long customGroupID = new Long(customGroup);
				// Left join from ManagedComputer to CustomGroupMemberRel. The utility's result
				// replaces everything built so far, which is why it receives the existing criteria
				// as input.
				selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "MEMBER_RESOURCE_ID" },
						Join.LEFT_JOIN));
				criteria = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(criteria, Collections.singleton(customGroupID), 8);
			}
				
			String platform = request.getParameter("platform");
			if (platform != null && !platform.equals("-1") && !platform.equals("")) {
				Long platformID = new Long(platform);
				Criteria platformCriteria = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platformID, QueryConstants.EQUAL, false);
				if (criteria != null) {
					if (platformCriteria != null) {
						criteria = criteria.and(platformCriteria);
					}
				} else {
					criteria = platformCriteria;
				}
			}

			String agentInstallStatus = request.getParameter("agentInstallStatus");
			// A missing or empty agentInstallStatus falls back to the value stored for this user
			// ID. Only "true" adds the INSTALLATION_STATUS condition; any other value leaves
			// install status unfiltered.
			if (agentInstallStatus == null || (agentInstallStatus != null && agentInstallStatus.equals(""))) {
				agentInstallStatus = RDSUtil.getInstance().getShowAgentValue(userID);
			}
			if (agentInstallStatus != null && !agentInstallStatus.equals("")) {
				Criteria crit = null;
				if (agentInstallStatus.equals("true")) {
					crit = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(22), QueryConstants.EQUAL);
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
			// Empty or "all" (any case) means no live-status filter; any other value must parse as
			// an int.
			if (liveStatus != null && !liveStatus.equals("") && !liveStatus.equalsIgnoreCase("all")) {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Integer.valueOf(Integer.parseInt(liveStatus)), QueryConstants.EQUAL));
			}

			// Distinct keeps a computer from being listed more than once when a join, such as the
			// custom-group join, matches several rows for it.
			selectQuery.setDistinct(true);
			selectQuery.setCriteria(criteria);
			String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :{0} \n sqlQuery : {1}", new Object[]{viewCtx.getUniqueId(), sqlQuery});
		} catch(Exception ex) {
			logger.log(Level.WARNING,"RemoteControlTRAction::setCriteria -> Exception occured while setting criteria for remote control view  ",ex);
			// Because of the rethrow, super.setCriteria below runs only when every filter was
			// built without error.
			throw new RuntimeException(ex);
		}
		super.setCriteria(selectQuery, viewCtx);
	}
}
