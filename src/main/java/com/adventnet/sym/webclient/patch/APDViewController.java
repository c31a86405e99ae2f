/*
 * Builds SQL fragments and join clauses that the view framework substitutes into the query
 * templates of the automatic patch deployment views. getVariableValue is called once per template
 * variable. It first handles view-independent variables, then branches on the view's unique id,
 * turning request parameters into filters and, for the list table, also storing scope data as
 * request attributes. getLoginIdforPatchModule supplies the login used for role checks in the
 * system and detailed views, and getSQLString only logs the finished query.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;
import com.me.uems.patch_mgmt.deployment.apd.webclient.AutoPatchTRAction;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Relies on the superclass for the SQL template and the default value of every variable. This
 * class returns replacements for some variables and appends filters to the default SCRITERIA value
 * for others.
 */
public class APDViewController extends DCSqlRestrictTaskViewControllerEmber {

    private static final Logger logger = Logger.getLogger(APDViewController.class.getName());
    /**
     * Used only in the apdListTable branch to pass scope details to the request. Inside the
     * non-admin block further down, a local variable of the same name hides this field.
     */
    ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction(); 

    /**
     * Delegates to the superclass and logs the resulting query at INFO. On failure it prints the
     * stack trace and rethrows the same exception, so callers see the original error.
     */
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sQuery = "";
        try {
            sQuery = super.getSQLString(viewCtx);
            logger.log(Level.INFO, "apdlist - View Query  ---- " + sQuery);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return (sQuery);
    }

    /**
     * Branches that produce a complete join or criterion return at once. The per-view SCRITERIA
     * branches of apdSystemView and apdListTable instead append to crit and fall through to the
     * final return. Any variable that no branch matches comes back as the superclass value
     * unchanged.
     */
    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String crit = "";
        try {
            // This default value is the base that the SCRITERIA branches extend with " and ..."
            // clauses, so it must already be a valid condition.
            crit = super.getVariableValue(viewCtx, variableName);
            String uniqueID = viewCtx.getUniqueId();
            HttpServletRequest request = viewCtx.getRequest();
            // This login is the default for role and scope checks. The system and detailed views
            // replace it with a task-aware login, while the list and download views keep this one.
            Long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");
            boolean isAdmin = false;
            // When the taskId parameter is absent, taskId stays 0. A non-numeric value throws
            // NumberFormatException, which the outer catch wraps in a RuntimeException.
            String taskID = request.getParameter("taskId");
            long taskId = 0;
            if (taskID != null) {
                taskId = Long.parseLong(taskID);
            }

            // Falls back to the customer owning the task when the context has no customer. If both
            // are null, String.valueOf yields the text "null".
            if (variableName.equals("CUSTOMER_ID")) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerID == null) {
                    customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                }
                return String.valueOf(customerID);
            } else if (variableName.equals("CPSJOIN")) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerID == null) {
                    customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                }
                // With the PATCH_APPROVAL setting on, the inner join keeps only patches whose
                // CustomerPatchStatus row for this customer has status 211. With it off, the empty
                // string leaves the template without the join.
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    return "INNER JOIN CustomerPatchStatus as CustomerPatchStatus ON CollectionToPatch.PATCHID=CustomerPatchStatus.PATCH_ID AND CustomerPatchStatus.CUSTOMER_ID=" + customerID + " AND CustomerPatchStatus.STATUS_ID=211";
                } else {
                    return "";
                }
            } else if (variableName.equals("CPSJOIN1")) {
                // Same rule as CPSJOIN, but the join is keyed on Patch.PATCHID and has no alias,
                // for templates where Patch rather than CollectionToPatch holds the patch id.
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerID == null) {
                    customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                }
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    return "INNER JOIN CustomerPatchStatus ON Patch.PATCHID=CustomerPatchStatus.PATCH_ID AND CustomerPatchStatus.CUSTOMER_ID=" + customerID + " AND CustomerPatchStatus.STATUS_ID=211";
                } else {
                    return "";
                }
            } else if (variableName.equals("CPSJOIN")) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerID == null) {
                    customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                }
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    return "INNER JOIN CustomerPatchStatus as CustomerPatchStatus ON CollectionToPatch.PATCHID=CustomerPatchStatus.PATCH_ID AND CustomerPatchStatus.CUSTOMER_ID=" + customerID + " AND CustomerPatchStatus.STATUS_ID=211";
                } else {
                    return "";
                }
            } else if (variableName.equals("PATCHDETAILS_JOIN")) {
                // Must agree with SUPERSEDED_CRITERIA below, since that criterion reads
                // PatchDetails.RELEASEDTIME and so needs this join whenever the extension is
                // supported.
                return PatchDBHandler.isSupersededPatchesExtensionSupported() ? "INNER JOIN PatchDetails AS PatchDetails ON Patch.PATCHID=PatchDetails.PATCHID" : "";
            } else if (variableName.equals("SUPERSEDED_CRITERIA")) {
                if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                    // Keeps patches released at or after the threshold, or those that are not
                    // superseded and have type status 0. For a threshold of 1000 the fragment
                    // reads "(PatchDetails.RELEASEDTIME >= 1000 OR (...))".
                    return String.format("(PatchDetails.RELEASEDTIME >= %d OR (Patch.ISSUPERCEDED = 0 AND PMPatchType.STATUS = 0))", PatchDBHandler.getSupersededMonthsInMills());
                } else {
                    // Without the extension, only non-superseded patches whose type status is in
                    // the supported-types list qualify.
                    return "Patch.ISSUPERCEDED = 0 AND PMPatchType.STATUS in (" + PatchUtil.getInstance().SupportedPatchTypesStr() + ")";
                }
            } else if (variableName.equals("LANGUAGE_ID_CRITERIA")) {
                // A correlated subquery that refers to tasktocollection from the enclosing query,
                // so the template must have that table in scope. It accepts language 0 or any
                // language found in the OS info of the task collection's resources.
                return "(pmpatchlocation.languageid = 0 OR pmpatchlocation.languageid IN (select patchmgmtosinfo.languageid  from patchmgmtosinfo inner join collntoresources on patchmgmtosinfo.resource_id = collntoresources.resource_id  where collntoresources.collection_id = tasktocollection.collection_id ))";
            } else if (variableName.equals("TASKIDHOLDER")) {
                // Gives "0" when no taskId parameter was sent.
                return String.valueOf(taskId);
            }

            if (uniqueID.equals("apdSystemView")) {
                // The role check uses the task-aware login, so the view is filtered for the task
                // owner's scope when no PatchMgmt login exists.
                loginID = getLoginIdforPatchModule(taskId);
                isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                // RBCA_JOIN and SCRITERIA read the same role and parameters, so the tables added
                // here (urm, cgmr) are exactly the aliases that SCRITERIA filters on. If the two
                // drift apart, the query references unknown aliases.
                if (variableName.equals("RBCA_JOIN")) {
                    String userJoin = "";
                    if (!isAdmin) {
                        userJoin = " inner join UserResourceMapping urm on mc.RESOURCE_ID = urm.RESOURCE_ID";
                    }
                    String customGroup = request.getParameter("customGroup");
                    if (customGroup != null && !"all".equals(customGroup)) {
                        userJoin = userJoin + " inner join CUSTOMGROUPMEMBERREL cgmr on res.RESOURCE_ID=cgmr.MEMBER_RESOURCE_ID";
                    }
                    return userJoin;
                } else if (variableName.equals("SCRITERIA")) {
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    // The customer id comes only from the context here, without the task fallback,
                    // so a null customer produces "ttc.customer_id = null".
                    String cusCrit = "ttc.customer_id = " + customerID;
                    crit = crit + " and " + cusCrit;

                    if (!isAdmin) {
                        String userCrit = "urm.LOGIN_ID = " + loginID;
                        crit = crit + " and " + userCrit;
                    }
                    String domainName = request.getParameter("domain");
                    String branchOffice = request.getParameter("branchOffice");
                    String customGroup = request.getParameter("customGroup");
                    // The domain filter takes precedence: a branch office is applied only when the
                    // domain is missing or "all". The domain is encoded by DMIAMEncoder before
                    // being placed between quotes.
                    if (domainName != null && !"all".equals(domainName)) {
                        domainName = DMIAMEncoder.encodeSQLForNonPatternContext(domainName);
                        crit = crit + " and res.DOMAIN_NETBIOS_NAME = '" + domainName + "'";
                    } else if (branchOffice != null && !branchOffice.equals("")) {
                        long branchId = Long.parseLong(branchOffice);
                        crit = crit + " and bmrr.BRANCH_OFFICE_ID = " + branchId;
                    }
                    if (customGroup != null && !"all".equals(customGroup)) {
                        // The group ids returned for the chosen group are comma-joined into the IN
                        // list, matching the cgmr join added by RBCA_JOIN.
                        Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroup);
                        crit = crit + " and cgmr.GROUP_RESOURCE_ID IN ("+String.join(",", groupIdSet)+")";
                    }

                    String deployStatus = request.getParameter("deployStatusId");
                    // "-1" means no filter. Any other value must parse as an integer, otherwise
                    // the outer catch turns the error into a RuntimeException.
                    if (deployStatus != null && !deployStatus.equals("-1")) {
                        int deployStatusId = new Integer(deployStatus);
                        crit = crit + " and  ctr.STATUS = " + deployStatusId;
                    }

                    String liveStatus = request.getParameter("liveStatusFilter");
                    if (liveStatus != null && !liveStatus.equals("-1")) {
                        int liveStatusId = new Integer(liveStatus);
                        crit = crit + " and  mcls.STATUS = " + liveStatusId;
                    }
                }
            }

            if (uniqueID.equals("apdDetailedView")) {
                // Same login resolution and role check as the system view. This view refers to
                // tables by their full names instead of short aliases.
                loginID = getLoginIdforPatchModule(taskId);
                isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if (variableName.equals("RBCA_JOIN")) {
                    String userJoin = "";
                    // Here the user mapping is joined on Resource.RESOURCE_ID. The custom-group
                    // join is added whenever customGroup is set, even though SCRITERIA below
                    // filters on it only when neither domain nor branch office is given.
                    if (!isAdmin) {
                        userJoin = " inner join UserResourceMapping urm on Resource.RESOURCE_ID = urm.RESOURCE_ID";
                    }
                    String customGroup = request.getParameter("customGroup");
                    if (customGroup != null && !"all".equals(customGroup)) {
                        userJoin = userJoin + " inner join CUSTOMGROUPMEMBERREL  on Resource.RESOURCE_ID=CUSTOMGROUPMEMBERREL.MEMBER_RESOURCE_ID";
                    }
                    return userJoin;
                } else if (variableName.equals("SCRITERIA")) {
                    // Unlike the system view, no customer criterion is appended here.
                    if (!isAdmin) {
                        String userCrit = "urm.LOGIN_ID = " + loginID;
                        crit = crit + " and " + userCrit;
                    }
                    String domainName = request.getParameter("domain");
                    String branchOffice = request.getParameter("branchOffice");
                    String customGroup = request.getParameter("customGroup");
                    // Domain, branch office and custom group form one else-if chain, so only the
                    // first one present applies.
                    if (domainName != null && !"all".equals(domainName)) {
                        domainName = DMIAMEncoder.encodeSQLForNonPatternContext(domainName);
                        crit = crit + " and RESOURCE.DOMAIN_NETBIOS_NAME=" + "'" + domainName + "'";
                    } else if (branchOffice != null && !branchOffice.equals("")) {
                        long branchId = Long.parseLong(branchOffice);
                        crit = crit + " and  BRANCHMEMBERRESOURCEREL.BRANCH_OFFICE_ID = " + branchId;
                    } else if (customGroup != null && !"all".equals(customGroup)) {
                        Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroup);
                        // Each id is converted with String.valueOf before joining; for ids 12 and
                        // 15 the result is "12,15".
                        String grpIds = (String) groupIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
                        crit = crit + " and CUSTOMGROUPMEMBERREL.GROUP_RESOURCE_ID IN (" + grpIds + ")";
                    }

                    String installStatus = request.getParameter("installStatus");
                    // Install status, severity and patch type each use "-1" for no filter and are
                    // parsed as integers, so a non-numeric value ends in the RuntimeException from
                    // the outer catch.
                    if (installStatus != null && !installStatus.equals("-1")) {
                        int installStatusId = Integer.parseInt(installStatus);
                        crit = crit + " and INSTALLPATCHSTATUS.DEPLOY_STATUS_ID= " + installStatusId;

                    }
                    String severity = request.getParameter("severity");
                    if (severity != null && !severity.equals("-1")) {
                        int severityId = Integer.parseInt(severity);
                        crit = crit + " and PATCH.SEVERITYID = " + severityId;
                    }

                    String patchType = request.getParameter("patchType");                    
                    if(patchType!=null && !patchType.equals("-1")){
                        int type = Integer.parseInt(patchType);
                        crit = crit + " and PMPatchType.TYPE = " +type;
                    }

                    String period = request.getParameter("PERIOD");
                    String startDateStr = request.getParameter("startDate");
                    String endDateStr = request.getParameter("endDate");
                    Hashtable startEndDates = null;
                    // A named period is turned into start and end millis by Utils. For "custom"
                    // with a startDate present the table is discarded, and the explicit dates
                    // below are parsed instead. The same fallback applies when PERIOD is missing
                    // or "-1".
                    if (period != null && !period.equals("-1")) {
                        startEndDates = Utils.getStartAndEndDates(period, true);
                        if (period.equals("custom") && startDateStr != null) {
                            startEndDates = null;
                        }
                    }
                    Long startDate, endDate;
                    if (startEndDates != null) {
                        startDate = (Long) startEndDates.get("startDate");
                        endDate = (Long) startEndDates.get("endDate");
                    } else {
                        startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
                        endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
                    }
                    // The range filter is added only when neither bound is -1. BETWEEN includes
                    // both ends.
                    if (startDate != -1 && endDate != -1) {
                        crit = crit + " and INSTALLPATCHSTATUS.INSTALLED_TIME between " + startDate + " and " + endDate;
                    }
                    // The detailed view returns here, so the later view checks are never reached
                    // for it.
                    return crit;
                }
            }
            // Only SCRITERIA is customised for the list table; its other variables keep the
            // superclass values returned at the end.
            if (uniqueID.equals("apdListTable") && variableName.equals("SCRITERIA")) {

                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
                // Fetches the superclass default again, giving the same base value as at the start
                // of the method.
                crit = super.getVariableValue(viewCtx, variableName);

                String platform = request.getParameter("platform");
                if (platform != null && !"all".equals(platform)) {
                    crit = crit + " and OSPLATFORMTYPE.OS_PLATFORM_ID = " + Integer.parseInt(platform);
                }
                String viewType = request.getParameter("viewType");
                String viewname=request.getParameter("userView");
                // Any userView value containing "view" is saved as the user's APD_VIEW setting
                // before filtering, so the choice persists across requests.
                if(viewname!=null && (viewname.contains("view")) && uniqueID.equals("apdListTable")){
                    DCCoreUserHandler.updateUserSettings(userID, "APD_VIEW", viewname);
                }                
                if(viewType!=null && !viewType.equals("")){
                    // In the global view, "myview" restricts the list to tasks created by the
                    // current user. Other view names add no filter.
                    if(viewType.equals("global")){
                        if("myview".equals(viewname) && userID!=null){
                            crit = crit +" and CREATEDUSER.USER_ID="+userID;
                        }
                    }
                    else if (viewType.equals("scope")) {
                        // The scope view uses the PatchMgmt login, not the task-aware login,
                        // because this view id was never given getLoginIdforPatchModule.
                        AutoPatchTRAction.setscopeDetails(loginID, userID, request);
                        boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
                        boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
                        String userName="";
                        ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
                        ArrayList adminUserList = AutoPatchTRAction.getUserIDforLogin(adminLoginList);
                        ArrayList adminTaskIDList = new ArrayList();
                        AutoPatchTRAction.getAdminTaskID(adminTaskIDList);
                        // A custom-group technician does not see tasks of admin users, admin task
                        // ids, tasks of users mapped to remote offices, tasks tied to deleted
                        // custom groups, or tasks from the custom-group exclusion list. That list
                        // is passed to getTaskIDForDeletedUser, whose return value is not used.
                        if(isTechMapWithCG){    
                            ArrayList taskIDList = AutoPatchTRAction.getExcludeTaskIDForCGScopeView(loginID);
                            AutoPatchTRAction.getTaskIDForDeletedUser("FilterToRemoteOfficeMap",taskIDList);
                            ArrayList tasklist = AutoPatchTRAction.getTaskIDsforDeletedCG(userID);
                            ArrayList rotaskList = AutoPatchTRAction.getScopeMappedUserIDs("UserRemoteOfficeMapping");
                            if (adminUserList.size() != 0) {
                                // ArrayList.toString gives "[3, 7]"; stripping the first and last
                                // characters leaves "3, 7" for the IN list. Empty lists are
                                // skipped because they would leave "not in ( )".
                                String adminUserListArray = adminUserList.toString();
                                adminUserListArray = adminUserListArray.substring(1, adminUserListArray.length() - 1);
                                crit = crit + " and TaskToUserRel.USER_ID not in ( "
                                        + adminUserListArray + " ) ";
                            }
                            if (adminTaskIDList.size() != 0) {
                                String adminTaskIDListArray = adminTaskIDList.toString();
                                adminTaskIDListArray = adminTaskIDListArray.substring(1, adminTaskIDListArray.length() - 1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                        + adminTaskIDListArray + " ) ";
                            }
                            if (rotaskList.size() != 0) {
                                String rotaskListArray = rotaskList.toString();
                                rotaskListArray = rotaskListArray.substring(1, rotaskListArray.length() - 1);
                                crit = crit + " and TaskToUserRel.USER_ID not in ( "
                                        + rotaskListArray + " )";
                            }
                            if (tasklist.size() != 0) {
                                String tasklistArray = tasklist.toString();
                                tasklistArray = tasklistArray.substring(1, tasklistArray.length() - 1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                       + tasklistArray + ")";
                            }
                            if (taskIDList.size() != 0) {
                                String taskIDListArray = taskIDList.toString();
                                taskIDListArray = taskIDListArray.substring(1, taskIDListArray.length() - 1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                        + taskIDListArray + " )";
                            }
                        }
                        // Mirrors the custom-group block with the remote-office and custom-group
                        // tables swapped. A technician mapped to both kinds of scope gets both
                        // sets of exclusions.
                        if(isTechMapWithRO){
                            ArrayList taskIDList = AutoPatchTRAction.getTaskIDForROScopeView(loginID);
                            AutoPatchTRAction.getTaskIDForDeletedUser("FilterToCustomGroupMap",taskIDList);
                            ArrayList rotaskList = AutoPatchTRAction.getScopeMappedUserIDs("UserCustomGroupMapping");
                            ArrayList tasklist = AutoPatchTRAction.getTaskIDsforDeletedRO(userID);
                            if (adminUserList.size() != 0) {
                                String adminUserListArray = adminUserList.toString();
                                adminUserListArray = adminUserListArray.substring(1, adminUserListArray.length() - 1);
                                crit = crit + " and TaskToUserRel.USER_ID not in ( "
                                        + adminUserListArray + " ) ";
                            }
                            if (adminTaskIDList.size() != 0) {
                                String adminTaskIDListArray = adminTaskIDList.toString();
                                adminTaskIDListArray = adminTaskIDListArray.substring(1, adminTaskIDListArray.length() - 1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                        + adminTaskIDListArray + " ) ";
                            }
                            if (rotaskList.size() != 0) {
                                String rotaskListArray = rotaskList.toString();
                                rotaskListArray = rotaskListArray.substring(1, rotaskListArray.length() - 1);
                                crit = crit + " and TaskToUserRel.USER_ID not in ( "
                                        + rotaskListArray + " )";
                            }
                            if(tasklist.size()!= 0){
                                String tasklistArray = tasklist.toString();
                                tasklistArray = tasklistArray.substring(1,tasklistArray.length()-1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                       + tasklistArray + ")";
                            }
                            if (taskIDList.size() != 0) {
                                String taskIDListArray = taskIDList.toString();
                                taskIDListArray = taskIDListArray.substring(1, taskIDListArray.length() - 1);
                                crit = crit + " and TaskDetails.TASK_ID not in ( "
                                        + taskIDListArray + " )";
                            } 
                        }
                        // In the scope view, "myview" further limits the result to tasks created
                        // by the current user.
                        if("myview".equals(viewname) && userID!=null){
                            crit = crit +" and CREATEDUSER.USER_ID="+userID;
                        }
                    }
                    // Runs for every non-empty viewType, so in the scope view
                    // AutoPatchTRAction.setscopeDetails is called a second time. The field
                    // viewconf receives the same scope details.
                    AutoPatchTRAction.setscopeDetails(loginID, userID, request);
                    viewconf.setscopeDetails(loginID, userID, request);
                }
                // From here on, the method publishes request attributes for the page rather than
                // changing the criterion.
                boolean isAllManagedCompTech = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if (isAllManagedCompTech) {
                    request.setAttribute("userType", "allComputer");
                } else {
                    ArrayList adminLoginArray = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
                    // This local hides the field of the same name for the rest of the block.
                    ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction();
                    ArrayList adminUserList = viewconf.getUserIDforLogin(adminLoginArray);
                    request.setAttribute("adminUserList", adminUserList);
                    ArrayList cgUserArray = viewconf.getScopeMappedUserIDs("UserCustomGroupMapping");
                    request.setAttribute("cgUserArray", cgUserArray);
                    ArrayList roUserArray = viewconf.getScopeMappedUserIDs("UserRemoteOfficeMapping");
                    request.setAttribute("roUserArray", roUserArray);

                    boolean iscgUser = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
                    // Any non-admin technician who is not mapped to a custom group is labelled
                    // "roUser", whether or not remote-office mappings exist.
                    if (iscgUser) {
                        request.setAttribute("userType", "cgUser");
                        ArrayList taskList = new PatchConfigUtil().gettaskIDsforDeletedCG(userID);
                        ArrayList excludedTaskForCG = new PatchConfigUtil().getExcludeTaskIDForCGScopeView(loginID);
                        new PatchConfigUtil().getTaskIdForDeletedUser("FilterToRemoteOfficeMap",excludedTaskForCG);
                        // The custom-group exclusion list is extended with the tasks of deleted
                        // custom groups, so the page receives a single combined list.
                        excludedTaskForCG.addAll(taskList);
                        request.setAttribute("excludedTaskForCG", excludedTaskForCG);
                    } else {
                        request.setAttribute("userType", "roUser");
                        ArrayList excludedtaskForRO = new PatchConfigUtil().getExcludedTaskIDForROScopeView(loginID);
                        new PatchConfigUtil().getTaskIdForDeletedUser("FilterToCustomGroupMap",excludedtaskForRO);
                        ArrayList taskList = new PatchConfigUtil().getTaskIDsforDeletedRO(userID);
                        // The remote-office exclusion list is combined with the tasks of deleted
                        // remote offices in the same way.
                        excludedtaskForRO.addAll(taskList);
                        request.setAttribute("excludedtaskForRO", excludedtaskForRO);
                    }
                }
            }

            if (uniqueID.equals("APDDownloadDetailsTable") || uniqueID.equals("APDDSDownloadDetailsTable")) {
                String patchType = request.getParameter("patchType");
                String remoteOfficeID = request.getParameter("remoteOfficeID");
		// The value is inserted after a status column in the template, so it carries its own
		// operator. A value of "5" gives " =5", and a non-numeric value throws.
		if (variableName.equals("DOWNLOAD_PENDING_CRITERIA")) {
                    String downloadStatus = request.getParameter("downloadStatusId");
                    if (downloadStatus == null || "-1".equals(downloadStatus)) {
                        return " IN (223,246)";//if display scope is all - include downloaded and pending download statuses
                    } else {
                        return " =" + Integer.parseInt(downloadStatus);
                    }
                } else if (variableName.equals("SCRITERIA")) {
                    String severity = request.getParameter("severity");
                    if (severity != null && !severity.equals("-1")) {
                        int severityId = Integer.parseInt(severity);
                        crit = crit + " and PMSeverity.SEVERITYID= " + severityId;

                    }
                    if (patchType != null && !patchType.equals("-1")) {
                        int type = Integer.parseInt(patchType);
                        crit = crit + " and PMPatchType.TYPE= " + type;
                    }
                    // The join between CollectionToPatch and Patch is expressed as part of this
                    // criterion, so the template relies on SCRITERIA to connect the two tables.
                    crit = crit + " and CollectionToPatch.PATCHID=Patch.PATCHID";
                    // Office filtering applies only to the distribution-server table, and only
                    // while direct download is enabled.
                    if (uniqueID.equalsIgnoreCase("APDDSDownloadDetailsTable") && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                        if (remoteOfficeID != null && !remoteOfficeID.equals("-1")) {
                            Long roID = Long.parseLong(remoteOfficeID);
                            crit = crit + " and BODownloadStatus.BRANCH_OFFICE_ID=" + roID;
                        } else {
                            // Otherwise the offices are those holding resources of this task. This
                            // needs the taskId parameter; without it the parse fails and an
                            // exception is thrown.
                            StringBuilder remoteOfficeList = null;
                            // Users managing all computers see every office holding resources of
                            // the task. Other users are narrowed below.
                            Boolean isAllManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
                            // Walks from the task through its collection and the collection's
                            // resources to the branch offices those resources belong to.
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                            sq.addJoin(new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                            sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                            sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
                            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                            Criteria roCrit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), Long.parseLong(taskID), QueryConstants.EQUAL);
                            if (!isAllManagedUser) {
                                // Custom-group technicians are limited to offices of their mapped
                                // resources. Everyone else is limited to the offices mapped to
                                // their login through UserRemoteOfficeMapping.
                                if (DCCoreUserHandler.isUserMappedWithCustomGroup(loginID)) {
                                    ArrayList resourceList = DCCoreUserHandler.getMappingResources(loginID);
                                    Criteria resourceCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
                                    roCrit = roCrit.and(resourceCrit);
                                } else {
                                    sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                                    roCrit = roCrit.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                                }
                            }
                            sq.setCriteria(roCrit);
                            DataObject dobj = SyMUtil.getPersistence().get(sq);
                            if (!dobj.isEmpty()) {
                                Iterator iterator = dobj.getRows("BranchOfficeDetails");
                                while(iterator.hasNext()){
                                   Row row = (Row)iterator.next();
                                   // The first office id is written without a separator and later
                                   // ones with a leading comma; offices 4 and 9 give "4,9".
                                   if(remoteOfficeList==null){
                                       remoteOfficeList=new StringBuilder();
                                        String roList = row.get("BRANCH_OFFICE_ID").toString();
                                        remoteOfficeList.append(roList);
                                    }
                                    else{
                                        String roList = row.get("BRANCH_OFFICE_ID").toString();
                                        remoteOfficeList.append(","+roList);
                                    }
                                }
                                if(remoteOfficeList!=null && !remoteOfficeList.equals("")){
                                    // Besides matching the listed offices, the row's office must
                                    // have HAS_MASTERAGENT set to 'true'.
                                    crit = crit + " AND BODownloadStatus.BRANCH_OFFICE_ID IN (" + remoteOfficeList + ")";
                                    crit = crit + " and BranchOfficeDetails.HAS_MASTERAGENT='true'";
                                }
                            }
                            else{
                                // When the query finds no offices, only download rows without a
                                // branch office qualify.
                                crit = crit + " AND BODownloadStatus.BRANCH_OFFICE_ID IS NULL";
                            }
                            
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including bad numeric parameters, reaches the view framework as a
            // RuntimeException wrapping the cause.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return crit;
    }
    
   /**
    * Returns the current PatchMgmt login when one exists. Otherwise it uses the login of the user
    * recorded for the task, and if that is also missing, the first default administrator. The
    * task's user is looked up even when the first login is found. getVariableValue passes 0 when
    * no taskId was sent, and an empty administrator list makes get(0) throw.
    */
   public Long getLoginIdforPatchModule(Long taskId){
            Long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");
            Long userIdForTask = new PatchConfigUtil().getUserIdForTask(taskId);
            if (loginID == null) {
                if (userIdForTask != null && userIdForTask != 0) {
                    loginID = DCCoreUserHandler.getLoginIDForUserID(userIdForTask);
                }
                if (loginID == null) {
                    List userList = DMUserHandler.getDefaultAdministratorRoleUserList();
                    Hashtable adminTable = (Hashtable) userList.get(0);
                    loginID = (Long) adminTable.get("LOGIN_ID");
                }
            }
       return loginID;
   }
   
}
