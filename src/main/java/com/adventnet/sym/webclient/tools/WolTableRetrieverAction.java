/*
 * Narrows the rows shown by several wake-on-LAN table views by building criteria on each view's
 * select query, chosen by the view's unique id. processPreRendering stores the next execution time
 * in the view context for the task table and then defers to the parent. setCriteria picks one of
 * three branches. The first covers computers picked earlier in the session. The second covers
 * computers that can be woken now, filtered by request parameters and the technician's
 * custom-group mapping. The third covers wake-on-LAN tasks, limited by the user's roles and
 * sharing settings. Afterwards it marks the query distinct and always hands off to the parent's
 * setCriteria.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.ems.framework.summaryscope.utils.TechnicianScopeCoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WolTableRetrieverAction extends DCViewRetrieverAction {
    /**
     * Named logger, assigned once in the static block below and used by both methods.
     */
    private static Logger out;
    
    static {
        WolTableRetrieverAction.out = Logger.getLogger("WakeonLanLogger");
    }
    
    public String processPreRendering(final ViewContext viewCtx, final HttpServletRequest request, final HttpServletResponse response, final String viewUrl) throws Exception {
        final String viewID = viewCtx.getUniqueId();
        // Only the "wolTaskTable" view, matched ignoring case, gets its next execution time set;
        // every view still goes through the parent's pre-rendering.
        if (viewID.equalsIgnoreCase("wolTaskTable")) {
            final DMWebClientCommonUtil webClientUtil = new DMWebClientCommonUtil();
            webClientUtil.setNextExecTimeinViewContext(viewCtx);
        }
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        WolTableRetrieverAction.out.log(Level.FINE, "Entered into WolTableRetrieverAction.setCriteria()");
        final HttpServletRequest request = viewCtx.getRequest();
        final String viewName = viewCtx.getUniqueId();
        final Integer platform=1;
        final Integer platform2=3;
        try {
            // Matches OS_PLATFORM 1 or 3. It is built for every view but used only in the non-RAP
            // path of the WakeUpNowResourceView branch.
            Criteria platFormCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), (Object)platform, QueryConstants.EQUAL);
            platFormCrit = platFormCrit.or(Column.getColumn("Computer", "OS_PLATFORM"), (Object)platform2, 0);
            if (viewName.equals("WOLAddComputers")) {
                Criteria crt = null;
                Object[] resIds = null;
                // The list is read from the session as an untyped list. If it is null or empty,
                // the fallback compares RESOURCE_ID with null rather than leaving the query
                // without any filter.
                final ArrayList selectedResourceIds = (ArrayList)request.getSession().getAttribute("selectedResourceIds");
                WolTableRetrieverAction.out.log(Level.INFO, "Resource ids in added : {0}", selectedResourceIds);
                if (selectedResourceIds != null && selectedResourceIds.size() > 0) {
                    resIds = selectedResourceIds.toArray();
                    crt = new Criteria(Column.getColumn("WakeOnResource", "RESOURCE_ID"), resIds, QueryConstants.IN);
                }
                else {
                    crt = new Criteria(Column.getColumn("WakeOnResource", "RESOURCE_ID"), (Object)null, QueryConstants.EQUAL);
                }
                // Replaces whatever criteria the query already held, so this view is filtered only
                // by the selected ids.
                selectQuery.setCriteria(crt);
            }
            else if (viewName.equals("WakeUpNowResourceView")) {
                Criteria criteria = null;
                final long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                final boolean isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);
                final String customGpStr = request.getParameter("customGroup");
                ArrayList<String> mappedList = null;
                if (isTechMapWithCG) {
                    // The list is fetched only for mapped technicians. The short-circuit on
                    // isTechMapWithCG in the next line keeps it from being read while still null.
                    mappedList = DCCoreUserHandler.getMappingDetailsInString(loginID);
                }
                // Example: a technician mapped to groups "5" and "7" who asks for customGroup "9"
                // gets true, so results are limited to groups 5 and 7 and the request for 9 is
                // ignored. Asking for "5" gives false, so the later branch filters to group 5 and
                // its sub-groups. Users without a mapping always get false.
                final boolean limitToMappedGroups = isTechMapWithCG && (customGpStr == null || "all".equals(customGpStr) || !mappedList.contains(customGpStr));
                if (limitToMappedGroups) {
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
                    final Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), mappedList.toArray(), QueryConstants.IN);
                    // criteria is still null at this point, so the group criteria becomes the
                    // whole criteria.
                    if (criteria == null) {
                        criteria = customGpCriteria;
                    }
                    else {
                        criteria = criteria.and(customGpCriteria);
                    }
                    selectQuery.setCriteria(criteria);
                }
                final String domain = request.getParameter("domain");
                // A missing domain or the value "all" adds no domain filter. Any other value must
                // equal DOMAIN_NETBIOS_NAME.
                if (domain != null && !"all".equals(domain)) {
                    final Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), (Object)domain, QueryConstants.EQUAL, false);
                    criteria = ((criteria == null) ? domainCrit : criteria.and(domainCrit));
                }
                // This branch and the mapped-group branch exclude each other, so the
                // CustomGroupMemberRel join is added at most once.
                if (!limitToMappedGroups && customGpStr != null && !"all".equals(customGpStr)) {
                    // A non-numeric customGroup value throws here. The outer catch logs it, and
                    // the query keeps whatever criteria it had.
                    final Long customGroupID = new Long(customGpStr);
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
                    // Passes the criteria built so far and gets back a criteria that also requires
                    // membership in the chosen group or its sub-groups. The 8 is passed through as
                    // given.
                    criteria = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(criteria, Collections.singleton(customGroupID), 8);
                }
                final String liveStatus = request.getParameter("liveStatus");
                if (liveStatus != null && !liveStatus.equals("") && !liveStatus.equals("all")) {
                    Criteria liveCriteria = null;
                    // In RAP mode a liveStatus of "3" is compared with a null STATUS instead of
                    // the number 3. Every other value, and every value outside RAP mode, is parsed
                    // as an integer.
                    if (CustomerInfoUtil.getInstance().isRAP()) {
                        if (!liveStatus.equals("3")) {
                            liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), (Object)Integer.parseInt(liveStatus), QueryConstants.EQUAL);
                        } 
                        else {
                            liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), (Object)null, QueryConstants.EQUAL);
                        }
                    }
                    else {
                        liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), (Object)Integer.parseInt(liveStatus), QueryConstants.EQUAL);
                    }
                    if (criteria == null) {
                        criteria = liveCriteria;
                    }
                    else {
                        criteria = criteria.and(liveCriteria);
                    }
                }
                final String osName = request.getParameter("osName");
                // The same "", "all" and null rule as the other parameters. A non-numeric value
                // throws and falls to the outer catch.
                if (osName != null && !osName.equals("") && !osName.equals("all")) {
                    final Criteria osCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), (Object)Integer.parseInt(osName), QueryConstants.EQUAL);
                    criteria = ((criteria == null) ? osCrit : criteria.and(osCrit));
                }
                // RAP mode admits platforms 1, 3 or null; other modes use the 1-or-3 criteria
                // built above. Either way criteria is non-null after this, so the check below
                // always passes in this branch.
                if (CustomerInfoUtil.getInstance().isRAP()) {
                    final Integer[] rapPlatformArr = { 1, 3, null };
                    final Criteria rapPlatformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), (Object)rapPlatformArr, QueryConstants.IN);
                    criteria = ((criteria != null) ? criteria.and(rapPlatformCri) : rapPlatformCri);
                }
                else {
                    criteria = ((criteria != null) ? criteria.and(platFormCrit) : platFormCrit);
                }
                if (criteria != null) {
                    selectQuery.setCriteria(criteria);
                }
            }
            else {
                final Integer type = new Integer(101);
                // Restricts the task list to TYPE 101 tasks whose wake-on configuration has
                // WAKE_ON_TYPE 2.
                Criteria c = new Criteria(Column.getColumn("TaskDetails", "TYPE"), (Object)type, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("WakeOnConfiguration", "WAKE_ON_TYPE"), (Object)2, QueryConstants.EQUAL));
                final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                final String userRole = DCCoreUserHandler.getRoleForUser(loginId);
                // Starts with the current user. Each enabled sharing setting adds users of the
                // same technician scope, and duplicates are left in the list.
                final ArrayList<Long> userIDS = new ArrayList<Long>();
                userIDS.add(userID);
                final Boolean isPatchToolsReadRole = DMUserHandler.isUserInRole(loginId, "Tools_PM_Read");
                final Boolean isPatchToolsWriteRole = DMUserHandler.isUserInRole(loginId, "Tools_PM_WRITE");
                final Boolean isToolsWriteRole = DMUserHandler.isUserInRole(loginId, "Tools_WRITE") || DMUserHandler.isUserInRole(loginId, "Tools_Common_Write");
                final Map<String, Boolean> settings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
                // A setting counts as enabled only when its key is present and true, so a missing
                // key is the same as disabled.
                if (settings.values().stream().anyMatch(s -> s)) {
                    if (settings.get("EQUAL_SET_SHARING") != null && settings.get("EQUAL_SET_SHARING")) {
                        userIDS.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(loginId,customerID));
                    }
                    if (settings.get("SUB_SET_SHARING") != null && settings.get("SUB_SET_SHARING")) {
                        userIDS.addAll(TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(loginId, customerID));
                    }
                    if (settings.get("SUPER_SET_SHARING") != null && settings.get("SUPER_SET_SHARING")) {
                        userIDS.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(loginId, customerID));
                    }
                }  
                // A non-admin user whose role is not ToolsAdmin sees tasks owned by anyone in
                // userIDS. Otherwise, a user with only the patch-tools read role and neither write
                // role sees only their own tasks. All other users get no owner filter.
                if (userID != null && !SYMClientUtil.isUserInAdminRole(request) && !userRole.equalsIgnoreCase("ToolsAdmin")) {
                    final Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userIDS.toArray(), QueryConstants.IN);
                    c = c.and(criteria);
                }
                else if (!isPatchToolsWriteRole && isPatchToolsReadRole && !isToolsWriteRole) {
                    final Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), (Object)userID, QueryConstants.EQUAL);
                    c = c.and(criteria);
                }
                // The custom-group report view also matches the customGroupId parameter against
                // FilterComponentValue.ID with LIKE, as given, and limits tasks to the current
                // customer.
                if ("wolTaskTableCGReportView".equals(viewName)) {
                    final String customerGroupID = request.getParameter("customGroupId");
                    final Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), (Object)customerGroupID,QueryConstants.LIKE);
                    c=c.and(customGroupCriteria);
                    final Criteria customerCriteria = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    c=c.and(customerCriteria);
                }
                final String status = request.getParameter("status");
                // The status is compared as the raw string. A missing, empty or "all" value adds
                // no filter.
                if (status != null && !status.equals("") && !status.equals("all")) {
                    final Criteria statusCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUS"), (Object)status, QueryConstants.EQUAL);
                    c = c.and(statusCriteria);
                }
                final String osName = request.getParameter("osName");
                if (osName != null && !osName.equals("") && !osName.equals("all")) {
                    // Here the OS filter applies to the task's TASK_OS_PLATFORM rather than to the
                    // computer's platform.
                    final Criteria osCriteria = new Criteria(Column.getColumn("WakeOnConfiguration", "TASK_OS_PLATFORM"), (Object)Integer.parseInt(osName), QueryConstants.EQUAL);
                    c = c.and(osCriteria);
                }
                selectQuery.setCriteria(c);
            }
            // The joins can return the same row more than once, for example a computer in several
            // custom groups or a task linked to several users in userIDS; distinct collapses
            // these.
            selectQuery.setDistinct(true);
        }
        catch (Exception ex) {
            // Any failure is only logged. Criteria already set stay in place, distinct is skipped,
            // and the parent is still called below.
            WolTableRetrieverAction.out.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
        }
        WolTableRetrieverAction.out.log(Level.FINE, "Finished WolTableRetrieverAction.setCriteria()");
        // Runs whether or not an exception occurred, after this class's criteria are in place.
        super.setCriteria(selectQuery, viewCtx);
    }
}
