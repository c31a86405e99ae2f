/*
 * Builds the database filters for the remote shutdown list views and offers static helpers that
 * collect task and user IDs by technician scope. processPreRendering adds the next execution time
 * for the scheduled task view, then hands off to the parent. The framework then calls setCriteria,
 * which picks a branch by view ID and combines filters taken from request parameters, the login,
 * role and customer into one Criteria on the shared SelectQuery, before passing the query to the
 * parent. The static helpers run their own queries through SyMUtil persistence. setscopeDetails
 * chains several of them, and some fill a list the caller passes in.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.ems.framework.summaryscope.utils.TechnicianScopeCoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteShutdownTableRetrieverAction extends DCViewRetrieverAction {
    /**
     * The logger name is a fixed string, not the class name, so these messages are grouped under
     * that name.
     */
    private static final String CLASS_NAME = "RemoteShutdownLogger";
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        String viewID = viewCtx.getUniqueId();
        // The check ignores case, so this spelling also matches the "ScheduledShutdownTasks" view
        // that setCriteria handles with an exact comparison.
        if (viewID.equalsIgnoreCase("ScheduledShutDownTasks")) {
            DMWebClientCommonUtil webClientUtil = new DMWebClientCommonUtil();
            webClientUtil.setNextExecTimeinViewContext(viewCtx);
        }

        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        LOGGER.log(Level.FINE, "Remote Shutdown : setCriteria for {0}", viewName);
        try {

            // This is built for every view, but only the ResourceShutdownStatus branch uses it,
            // when isRAP is false. It matches MANAGED_STATUS to the fixed value 61.
            Criteria managedCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            if ("ResourceShutdownStatus".equals(viewName)) {
                Criteria criteria = null;
                long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                boolean isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);
                String customGpStr = request.getParameter("customGroup");
                // "all" becomes null, and so does a missing or non-numeric value, because
                // parseLongParam returns null for it. In all those cases no single group is
                // chosen.
                Long customGroupID = "all".equals(customGpStr) ? null : parseLongParam(customGpStr);
                // A technician mapped to custom groups who has not picked a group sees only
                // members of the mapped groups. This branch and the one for a chosen group below
                // need opposite nullness of customGroupID, so the CustomGroupMemberRel join is
                // never added twice.
                if (isTechMapWithCG && customGroupID == null) {
                    ArrayList<String> mappedList = DCCoreUserHandler.getMappingDetailsInString(loginID);
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                    Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), mappedList.toArray(), QueryConstants.IN);
                    if (criteria == null) {
                        criteria = customGpCriteria;
                    } else {
                        criteria = criteria.and(customGpCriteria);
                    }
                }

                String domain = request.getParameter("domain");
                if (domain != null && !"all".equals(domain)) {
                    Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false);
                    criteria = (criteria == null) ? domainCrit : criteria.and(domainCrit);
                }

                if (customGroupID != null) {
                    selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));

                    // The chosen group and its sub-groups are merged into the running criteria by
                    // the helper, which receives the current criteria as an argument.
                    criteria = CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(criteria, Collections.singleton(customGroupID), QueryConstants.IN);
                }

                String osName = request.getParameter("osName");
                Integer osPlatform = parseIntParam(osName);
                // A non-null osPlatform already means osName parsed as an integer. So only numeric
                // text such as "2" adds the OS filter, and "all" or "" never reach the other
                // checks.
                if (osPlatform != null && !osName.equals("") && !osName.equals("all")) {
                    Criteria osCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? osCrit : criteria.and(osCrit);
                }

                String liveStatus = request.getParameter("liveStatus");
                Integer liveStatusValue = parseIntParam(liveStatus);
                if (liveStatusValue != null && !liveStatus.equals("") && !liveStatus.equals("all")) {
                    Criteria liveCriteria = null;
                    if (CustomerInfoUtil.getInstance().isRAP()) {
                        // In isRAP mode the text "3" selects rows whose STATUS is null instead of
                        // rows equal to 3. The test compares strings, so "03" parses to 3 but
                        // still takes the equality path.
                        if (!liveStatus.equals("3")) {
                            liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusValue, QueryConstants.EQUAL);
                        } else {
                            liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), null, QueryConstants.EQUAL);
                        }
                    } else {
                        liveCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusValue, QueryConstants.EQUAL);
                    }
                    criteria = (criteria == null) ? liveCriteria : criteria.and(liveCriteria);
                }
                // Outside isRAP mode the managed-status criterion is always ANDed in, so the
                // criteria are non-null from here on in that mode.
                if (!CustomerInfoUtil.getInstance().isRAP()) {
                    criteria = (criteria != null) ? criteria.and(managedCompCrit) : managedCompCrit;
                }
                if (criteria != null) {
                    selectQuery.setCriteria(criteria);
                }
            } else if ("TempAddedCmptsInShutdown".equals(viewName)) {
                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
                Criteria crit = new Criteria(Column.getColumn("CmptsAddedForShutdownTask", "LOGON_USER_ID"), userID, QueryConstants.EQUAL);
                selectQuery.setCriteria(crit);
            } else if ("CmptsAddedInShutdownTask".equals(viewName)) {
                String taskId_str = request.getParameter("taskId");
                // A missing or non-numeric taskId throws here. The catch below logs it, and the
                // query reaches the parent without this view's criteria.
                Long taskId = new Long(taskId_str);
                Column taskCritCol = Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID");
                Criteria criteria = new Criteria(taskCritCol, taskId, QueryConstants.EQUAL);
                String status_str = request.getParameter("statusFilter");
                Integer status = parseIntParam(status_str);
                if (status != null) {
                    Column statusCritCol = Column.getColumn("RmtShtdwnTaskToResourceRel", "STATUS");
                    Criteria statusCrit = new Criteria(statusCritCol, status, QueryConstants.EQUAL);
                    criteria = criteria.and(statusCrit);
                }
                selectQuery.setCriteria(criteria);
            } else if ("ScheduledShutdownTasks".equals(viewName) || "ScheduledShutdownTasksCGReportView".equals(viewName)) {
                // Sets the thread-local customer filter skip to "true". Customer scoping for these
                // views comes instead from the explicit TaskToCustomerRel.CUSTOMER_ID criterion
                // added at the end of this branch.
                CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
                Criteria criteria = null;
                Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // userIDs starts with the current user. Users that share the same technician scope
                // are appended for each sharing mode that is switched on. The list may hold
                // duplicates, which do not change an IN match.
                ArrayList<Long> userIDs = new ArrayList<Long>();
                userIDs.add(userID);
                Boolean isPatchToolsReadRole = DMUserHandler.isUserInRole(loginId, "Tools_PM_Read");
                Boolean isPatchToolsWriteRole = DMUserHandler.isUserInRole(loginId, "Tools_PM_WRITE");
                Boolean isToolsWriteRole = DMUserHandler.isUserInRole(loginId, "Tools_WRITE") || DMUserHandler.isUserInRole(loginId, "Tools_Common_Write");

                Map<String, Boolean> settings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
                // The sharing lookups run only if at least one setting is true. Each key is
                // checked for null before unboxing, so a missing key counts as off.
                if (settings.values().stream().anyMatch(Boolean::booleanValue)) {
                    if (settings.get("EQUAL_SET_SHARING") != null && settings.get("EQUAL_SET_SHARING")) {
                        userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(loginId, customerID));
                    }
                    if (settings.get("SUB_SET_SHARING") != null && settings.get("SUB_SET_SHARING")) {
                        userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(loginId, customerID));
                    }
                    if (settings.get("SUPER_SET_SHARING") != null && settings.get("SUPER_SET_SHARING")) {
                        userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(loginId, customerID));
                    }
                }
                String userRole = DCCoreUserHandler.getRoleForUser(loginId);

                // Roles other than Administrator and ToolsAdmin see only tasks owned by the IDs in
                // userIDs. Setting the query here is later replaced by the combined criteria at
                // the end, which still contain this criterion. If userID is null, the check stops
                // early and goes to the else branch.
                if (userID != null && !(userRole.equalsIgnoreCase("Administrator") || userRole.equalsIgnoreCase("ToolsAdmin"))) {
                    criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userIDs.toArray(), QueryConstants.IN);
                    selectQuery.setCriteria(criteria);
                } else {
                    // An Administrator or ToolsAdmin with patch-tools read but neither patch-tools
                    // write nor tools write is limited to their own tasks. Any other case adds no
                    // owner filter.
                    if (!isPatchToolsWriteRole) {
                        if (isPatchToolsReadRole && !isToolsWriteRole) {
                            criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
                        }
                    }
                }

                String osName = request.getParameter("osName");
                Integer osPlatform = parseIntParam(osName);
                if (osPlatform != null && !osName.equals("") && !osName.equals("all")) {
                    Criteria osCrit = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "TASK_OS_PLATFORM"), osPlatform, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? osCrit : criteria.and(osCrit);
                }

                String statusFilter = request.getParameter("statusFilter");
                if (statusFilter != null && !statusFilter.equals("") && !statusFilter.equals("all")) {
                    // The status filter is compared as raw text, not parsed, so any value other
                    // than empty or "all" becomes an equality criterion.
                    Criteria statusCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUS"), statusFilter, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? statusCriteria : criteria.and(statusCriteria);
                }

                String operationFilter = request.getParameter("operationFilter");
                Integer operation = parseIntParam(operationFilter);
                if (operation != null && !operationFilter.equals("") && !operationFilter.equals("all")) {
                    Criteria operationCriteria = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "OPERATION"), operation, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? operationCriteria : criteria.and(operationCriteria);
                }
                if ("ScheduledShutdownTasksCGReportView".equals(viewName)) {
                    String customerGroupID = request.getParameter("customGroupId");
                    // Only the custom-group report view adds this LIKE match of the raw
                    // customGroupId parameter against FilterComponentValue.ID. It carries no
                    // wildcards of its own.
                    Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), customerGroupID, QueryConstants.LIKE);
                    if (criteria != null) {
                        criteria = criteria.and(customGroupCriteria);
                    } else {
                        criteria = customGroupCriteria;
                    }
                }
                if ("ScheduledShutdownTasks".equals(viewName)) {
                    // Only ScheduledShutdownTasks gets the TaskToCustomerRel join here, yet the
                    // customer criterion below applies to both views.
                    Join join = new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(join);
                }
                Criteria customerCriteria = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                criteria = (criteria == null) ? customerCriteria : criteria.and(customerCriteria);
                // criteria is always non-null after the customer criterion, so this branch always
                // sets the query.
                if (criteria != null) {
                    selectQuery.setCriteria(criteria);
                }
            }
            // DISTINCT is applied for every view, including view IDs that match no branch. The
            // inner joins to group membership can return one row per matching group for the same
            // resource.
            selectQuery.setDistinct(true);
            LOGGER.log(Level.FINE, "Remote Shutdown : Select Query for view {0} is {1}", new Object[]{viewName, selectQuery});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Remote Shutdown : Exception Occured while setting criteria for remote shutdown ", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Returns null for absent or non-integer text, such as "all", "" or " 5" with its space. "12"
     * gives 12. Callers treat null as "no filter".
     */
    private static Integer parseIntParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Works the same way as parseIntParam, for Long values such as custom group IDs.
     */
    private static Long parseLongParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the task IDs owned by the given user whose filter has no FilterToRemoteOfficeMap
     * row. The left joins mean tasks with no FilterToTask row at all also match, because the
     * mapped FILTER_ID is then null. Any failure returns the list gathered so far, which may be
     * empty.
     */
    public static ArrayList getTaskIDsforDeletedRO(Long dcuserID) {
        ArrayList alist = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
            query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToTask", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            Column selCol = new Column("TaskToUserRel", "TASK_ID");
            query.addSelectColumn(selCol);
            Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), dcuserID, QueryConstants.EQUAL);
            Criteria filterCrit = new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "FILTER_ID"), null, QueryConstants.EQUAL);
            criteria = criteria.and(filterCrit);
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {

                Iterator iter = dobj.getRows("TaskToUserRel");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    alist.add(taskID);
                }

            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for deleted RO...  ", e);
        }

        return alist;
    }

    /**
     * For a login mapped to custom groups, it gathers two lists. The first holds the tasks
     * excluded from that scope, plus tasks whose owner's login no longer exists. The second holds
     * the user's tasks with no custom-group filter. Remote-office mapping runs the same steps with
     * the tables reversed. Because it runs second, it replaces both lists when both mappings hold.
     */
    public static void setscopeDetails(Long loginID, Long userID) {
        boolean isTechMapWithRO = SoMUserHandler.isUserMappedWithRO(loginID);
        boolean isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);

        ArrayList taskIDList = new ArrayList();
        ArrayList tasklist = new ArrayList();
        if (isTechMapWithCG) {
            taskIDList = getExcludeTaskIDForCGScopeView(loginID);
            // This appends to taskIDList in place. For the custom-group scope it scans tasks whose
            // filters map to remote offices, and the remote-office step below does the reverse.
            getTaskIDForDeletedUser("FilterToRemoteOfficeMap", taskIDList);
            tasklist = getTaskIDsforDeletedCG(userID);
        }

        if (isTechMapWithRO) {
            taskIDList = getTaskIDForROScopeView(loginID);
            getTaskIDForDeletedUser("FilterToCustomGroupMap", taskIDList);
            tasklist = getTaskIDsforDeletedRO(userID);
        }

        // With neither mapping, tasklist is still the empty list created above. getAdminTaskID
        // then appends tasks with no remote-office or custom-group filter to it.
        getAdminTaskID(tasklist);
    }

    /**
     * Appends to taskList every FilterToTask task ID whose task is not linked through any filter
     * to a remote office or a custom group. First it collects the IDs of tasks that have such a
     * filter, then it reads the FilterToTask rows outside that set. A task with several such
     * filter rows is appended more than once.
     */
    public static void getAdminTaskID(ArrayList taskList) {

        ArrayList alist = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("FilterToTask"));
            query.addJoin(new Join("FilterToTask", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Column selCol = new Column("FilterToTask", "*");
            query.addSelectColumn(selCol);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {

                Iterator iter = dobj.getRows("FilterToTask");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    alist.add(taskID);
                }

            }

            // This second pass reuses the query variable for custom-group mappings and adds to the
            // same alist, so the exclusion set below is the union of both lookups.
            query = new SelectQueryImpl(new Table("FilterToTask"));
            query.addJoin(new Join("FilterToTask", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Column selColumn = new Column("FilterToTask", "*");
            query.addSelectColumn(selColumn);
            dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {

                Iterator iter = dobj.getRows("FilterToTask");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    alist.add(taskID);
                }

            }
            Criteria taskCrit = new Criteria(Column.getColumn("FilterToTask", "TASK_ID"), alist.toArray(), QueryConstants.NOT_IN);
            DataObject taskIDDO = SyMUtil.getPersistence().get("FilterToTask", taskCrit);
            if (!taskIDDO.isEmpty()) {
                Iterator iter = taskIDDO.getRows("FilterToTask");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    taskList.add(taskID);
                }
            }
            // The message has no placeholder, so the list goes in only as a log parameter.
            LOGGER.log(Level.INFO, "Admin created task ID list", taskList);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for deleted CG...  ", e);
        }
    }

    /**
     * Returns the USER_ID of every login that has a row in the given mapping table, found through
     * its LOGIN_ID. For UserCustomGroupMapping it keeps only groups whose GROUP_TYPE is 1 or 2. On
     * failure it logs only the exception message and returns what it has collected.
     */
    public static ArrayList getScopeMappedUserIDs(String mappingTableName) {
        ArrayList arrList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table(mappingTableName));
            query.addJoin(new Join(mappingTableName, "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));

            if (mappingTableName.equals("UserCustomGroupMapping")) {
                query.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), new Integer[]{1, 2}, QueryConstants.IN);
                query.setCriteria(crit);
            }
            query.addSelectColumn(new Column("AaaLogin", "*"));
            DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("AaaLogin");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("USER_ID");
                    arrList.add(taskID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for scope view ...  ", e.getMessage());
        }
        return arrList;
    }

    /**
     * Despite the parameter name, the value is matched against LOGIN_ID, and setscopeDetails
     * passes a login ID. The derived table lists that login's branch offices. The left join plus
     * the null test below keep remote-office filters whose office is not among them. The method
     * returns the IDs of the tasks using those filters.
     */
    public static ArrayList getTaskIDForROScopeView(Long userID) {
        ArrayList arrList = new ArrayList();
        try {
            SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
            subSQ.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
            Criteria userCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), userID, QueryConstants.EQUAL);
            subSQ.setCriteria(userCrit);
            DerivedTable dtab = new DerivedTable("UserRemoteOfficeMapping", subSQ);
            SelectQuery query = new SelectQueryImpl(new Table("FilterToRemoteOfficeMap"));
            query.addJoin(new Join(Table.getTable("FilterToRemoteOfficeMap"), dtab, new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToRemoteOfficeMap", "FilterToTask", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToTask", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
            // The three-argument getColumn refers to the BRANCH_OFFICE_ID column through the
            // derived table's alias. A null match means the left join found no mapped office.
            Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID",
                    "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {

                Iterator iter = dobj.getRows("TaskDetails");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    arrList.add(taskID);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for scope view ...  ", e);
        }
        return arrList;
    }

    /**
     * Loads every AaaLogin row and then applies the LOGIN_ID IN criterion in memory on the
     * DataObject. The returned USER_IDs follow row order, not the order of loginIDList.
     */
    public static ArrayList getUserIDforLogin(ArrayList loginIDList) {
        ArrayList arrList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dob = SyMUtil.getPersistence().get(selectQuery);
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIDList.toArray(), QueryConstants.IN);
            Iterator iter = dob.getRows("AaaLogin", criteria);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long userID = (Long) row.get("USER_ID");
                arrList.add(userID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for scope view ...  ", e);
        }
        return arrList;
    }

    /**
     * This mirrors getTaskIDForROScopeView for custom groups. It returns the IDs of tasks whose
     * custom-group filter names a group not mapped to the given login ID. An example is a filter
     * on group 7 when the login maps only to groups 3 and 5.
     */
    public static ArrayList getExcludeTaskIDForCGScopeView(Long userID) {
        ArrayList arrList = new ArrayList();
        try {
            SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
            subSQ.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
            Criteria userCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), userID, QueryConstants.EQUAL);
            subSQ.setCriteria(userCrit);
            DerivedTable dtab = new DerivedTable("UserCustomGroupMapping", subSQ);
            SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
            query.addJoin(new Join(Table.getTable("FilterToCustomGroupMap"), dtab, new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToCustomGroupMap", "FilterToTask", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToTask", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID",
                    "GROUP_RESOURCE_ID"), null, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("TaskDetails");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    arrList.add(taskID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for scope view ...  ", e);
        }
        return arrList;
    }

    /**
     * Appends to the caller's list, instead of returning one, the task IDs filtered through the
     * given mapping table whose owning USER_ID has no AaaLogin row. The left join leaves LOGIN_ID
     * null in that case. Errors are logged, and the list keeps any IDs added before the failure.
     */
    public static void getTaskIDForDeletedUser(String mappingTableName, ArrayList colectionIDList) {
        try {

            SelectQuery query1 = new SelectQueryImpl(new Table(mappingTableName));
            query1.addJoin(new Join(mappingTableName, "FilterToTask", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query1.addJoin(new Join("FilterToTask", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query1.addJoin(new Join("TaskToUserRel", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query1.addSelectColumn(new Column("TaskToUserRel", "*"));
            Criteria deleUserCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), null, QueryConstants.EQUAL);
            query1.setCriteria(deleUserCrit);
            DataObject dobj1 = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query1);
            if (!dobj1.isEmpty()) {

                Iterator iter = dobj1.getRows("TaskToUserRel");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    colectionIDList.add(taskID);
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for deleted Users ...  ", ex);
        }
    }

    /**
     * This mirrors getTaskIDsforDeletedRO for custom groups. It returns the user's tasks whose
     * filter has no FilterToCustomGroupMap row, including tasks with no filter at all.
     */
    public static ArrayList getTaskIDsforDeletedCG(Long dcuserID) {
        ArrayList alist = new ArrayList();

        try {
            SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
            query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterToTask", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));

            Column selCol = new Column("TaskToUserRel", "TASK_ID");
            query.addSelectColumn(selCol);

            Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), dcuserID, QueryConstants.EQUAL);
            Criteria filterCrit = new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), null, QueryConstants.EQUAL);
            criteria = criteria.and(filterCrit);
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {

                Iterator iter = dobj.getRows("TaskToUserRel");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskID = (Long) row.get("TASK_ID");
                    alist.add(taskID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting taskId for deleted CG...  ", e);
        }
        return alist;
    }
}
