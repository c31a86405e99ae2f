/*
 * Supplies report-specific SQL fragments to a table-view framework, choosing each fragment by the
 * view's unique id from ViewContext. updateViewModel adds to a per-customer usage counter before
 * handing off to the parent. getSQLString copies a numeric toolID request parameter into the
 * "viewId" state parameter before the parent builds the query. getVariableValue answers the
 * CRITERIA_JOIN, SCRITERIA, TECH_JOIN and COLLECTIONIDHOLDER variables from request parameters and
 * the logged-in user, and returns the parent's value, or "", for any other variable or view. Its
 * SCRITERIA result ANDs view conditions with a customer criterion and the parent's own criterion.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class ReportsSqlViewController extends DMSqlViewRetrieverAction
{
    private Logger logger = Logger.getLogger(ReportsSqlViewController.class.getName());
    @Override
    public void updateViewModel(ViewContext vc) throws Exception
    {
        String viewName = vc.getUniqueId();
        // getViewID can return null for a view name it does not know; in that case no usage count
        // is recorded.
        Integer viewID = SYMReportUtil.getViewID(viewName);
        Long customerID = MSPWebClientUtil.getCustomerID(vc.getRequest());
        if (viewID != null) {
            SYMReportUtil.increementReportUsageCount(viewID.toString(), customerID);
        }
        // The count is recorded before the parent builds the model, so it is already stored even
        // if the parent call then throws.
        super.updateViewModel(vc);
    }

    @Override
    public String getSQLString(ViewContext vc) throws Exception {
        HttpServletRequest request = vc.getRequest();
        String toolID = request.getParameter("toolID");
        if (toolID != null) {
            // Parsing and re-printing stores only an int form, so "007" is stored as "7". A value
            // that does not parse, including one with surrounding spaces, throws
            // NumberFormatException out of this method.
            vc.setStateParameter("viewId", String.valueOf(Integer.parseInt(toolID)));
        } else {
            // Clears any viewId kept in the state, so a request without toolID does not reuse an
            // earlier one.
            vc.setStateParameter("viewId", null);
        }
        return super.getSQLString(vc);
    }
    
    @Override
    public String getVariableValue(ViewContext vc,String var){
        // scrit is the parent's value for this variable and may be null. The SCRITERIA branch
        // appends it to its own criteria, and other variables return it by default.
        String scrit=super.getVariableValue(vc,var);
        String uniqueID = vc.getUniqueId();
        HttpServletRequest request = vc.getRequest();
        Long loginID = null, userID =null;
        // If either lookup throws, both ids that are not yet set stay null and only a message is
        // logged. Later checks then treat the user as not being the system user.
        try
	{
	    userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
            loginID = SYMClientUtil.getLoginId(request); 
	}
        catch(Exception ex)
	{
	    logger.log(Level.SEVERE, "Exception while fetching currently logged in userID");
        }
        
 	// isAdmin decides the two computer status views' extra filtering. When it is false, TECH_JOIN
 	// adds the UserResourceMapping join under alias urm, and SCRITERIA adds a filter on
 	// urm.LOGIN_ID. Both use this same value, so the alias and the filter stay in step.
 	boolean isAdmin = (userID != null && userID.equals(DCCoreUserHandler.getDCSystemUserId())) || DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // For the announcement views, the CUSTOMGROUPMEMBERREL join is added only when a custom
        // group other than "all" is requested. The SCRITERIA branch for these views then filters
        // on that table. Otherwise control falls through to the default return.
        if (var.equals("CRITERIA_JOIN") && ((uniqueID.equals("AnnouncementStatusDetailView")) || (uniqueID.equals("ComputerAnnouncementStatusDetailView")))) {
            String customGroup = DMIAMEncoder.encodeSQL(vc.getRequest().getParameter("customGroup"));
            if (customGroup != null && !customGroup.equals("") && !"all".equalsIgnoreCase(customGroup)) {
                return "inner join CUSTOMGROUPMEMBERREL on MANAGEDCOMPUTER.RESOURCE_ID = CUSTOMGROUPMEMBERREL.MEMBER_RESOURCE_ID";
            }
        }
        if (var.equals("SCRITERIA")) {
            // crit starts empty; the view branches below set it or append to it with " and ".
            String crit = "";
            if (uniqueID.equals("MostModifiedUserComputerGPOView")) {
                String reqValue = vc.getRequest().getParameter("PERIOD");
                if (reqValue == null) {
                    reqValue = "5";
                }
                // Value goes unquoted into the SQL, so only a number is accepted
                try {
                    reqValue = String.valueOf(Integer.parseInt(reqValue.trim()));
                } catch (NumberFormatException ex) {
                    reqValue = "5";
                }
                // With the default PERIOD the criterion reads " gpo_status=0 and computer_version
                // >= 5 and user_version >= 5". This view then also reaches the final else branch,
                // which can append a domain filter.
                crit = " gpo_status=0 and computer_version >= " + reqValue + " and user_version >= " + reqValue;
            }
            if (uniqueID.equals("PwdToBeExpiredView")) {
                String value = vc.getRequest().getParameter("PERIOD");
                // The period defaults to 7 when PERIOD is absent or empty. A non-numeric value
                // throws NumberFormatException.
                int periodVal = 7;
                if (value != null && !"".equals(value)) {
                    periodVal = Integer.parseInt(value);
                }
                long cTime = System.currentTimeMillis(); 
                // periodVal * 86400 is computed in int before the long 1000L factor applies; 7
                // days gives 604,800,000 ms.
                long PeriodinMilSec = periodVal * 24 * 60 * 60 * 1000L;
                // Keeps passwords last set between now minus the domain's maximum age and now plus
                // the period minus that age, with MAX_PWD_AGE multiplied by ms per day in the SQL.
                // Passwords flagged as never expiring are excluded.
                crit = " (ADUserPWDInfo.PWD_LAST_SET_DATE <= " + (cTime + PeriodinMilSec) + "-(ADDomainPWDInfo.MAX_PWD_AGE*60*60*1000*24)) "
                        + " and  (ADUserPWDInfo.PWD_LAST_SET_DATE >= (" + cTime + "-(ADDomainPWDInfo.MAX_PWD_AGE*60*60*1000*24))) and "
                        + " ADUserPWDInfo.IS_PWD_NEVER_EXPIRES = '0' ";
                String domainName = vc.getRequest().getParameter("domainName");
                domainName = DMIAMEncoder.encodeSQL(domainName);
                if (domainName != null && !domainName.equals("") && !domainName.equals("All")) {
                    // The encoded domain name is quoted after the database's condition prefix;
                    // "All" or an empty value adds no domain filter.
                    crit += " and ResourceDomain.DOMAIN_NETBIOS_NAME =" + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                }
            }
            // These four status views start an if/else-if chain. Views matched by neither the GPO
            // nor the password check above also fall into this chain, in its last branch.
            if (uniqueID.equals("UserConfigStatusDetailView") || uniqueID.equals("CompConfigStatusDetailView") || uniqueID.equals("UserCollectionStatusDetailView") || uniqueID.equals("CompCollectionStatusDetailView")) {
                boolean canProceed = false;
                boolean isRoleMappingDone = false;
                boolean showUserExecutionStatusForScopedTech = false;
                // collectionID is required here; if the parameter is absent, Long.parseLong(null)
                // throws NumberFormatException.
                Long collectionID = Long.parseLong(vc.getRequest().getParameter("collectionID"));
                try
                {
                    // A collection that is not alive, or a data access failure, is rethrown
                    // unchecked, so no criteria are returned.
                    if (!ConfigUtil.isCollectionAlive(collectionID)) {
                            throw new APIException("Invalid CollectionId");
                    } 
                }
                catch (DataAccessException ex) {
                        throw new RuntimeException(ex);
                }
                catch (APIException ex) {
                    throw new RuntimeException(ex);
                }
                try
                {
                    // All three flags start false. They can become true only when
                    // canHideUserConfigExecutionStatus returns true, and an exception leaves any
                    // flag not yet set at false.
                    showUserExecutionStatusForScopedTech = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
                    if(showUserExecutionStatusForScopedTech){                        
                        logger.log(Level.INFO,"Request "+request);
                        logger.log(Level.INFO,"login ID = "+loginID);
                        logger.log(Level.INFO,"user ID = "+userID); 
                     
			// The system user passes both checks without lookups; any other user needs both
			// visibility and a role mapping for the collection.
			if (userID != null && userID.equals(DCCoreUserHandler.getDCSystemUserId())) {
                              canProceed = true;
                              isRoleMappingDone = true;
                         } else {
                              canProceed=ConfigUtil.isConfigurationVisibleToUser(collectionID,userID);
                              isRoleMappingDone=CollectionUtil.configRoleCheck(collectionID,loginID, true);
                         }                         
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while checking data sharing option",ex);
                }
                String crit1 = "";
                String status = vc.getRequest().getParameter("status");
                // Besides empty and "All", the literal "undefined" also means no status filter in
                // this branch.
                if (status != null && !status.equals("") && !status.equals("All")&& !status.equals("undefined")) {
                    Integer st = Integer.parseInt(status);
                    crit1 = " csd.status_id = " + st;
                }
                if (vc.getRequest().getParameter("collectionID") != null) {
                    // For example, status 2 and collection 5 give " csd.status_id = 2 and
                    // c2r.collection_id = 5".
                    crit = " c2r.collection_id = " + collectionID;
                }
                if (!crit1.equals("")) {
                    crit = crit1 + " and " + crit;
                }
                // Unless all three flags are true, "Collection.collection_id = 0" is put in front
                // of the criteria, so rows are limited to collection id 0.
                if(canProceed!=true||isRoleMappingDone!=true||!showUserExecutionStatusForScopedTech)
		{
			String crit2 = "Collection.collection_id"+" = 0";
			crit = crit2 + " and " + crit;
		}
                String domainName = vc.getRequest().getParameter("domain");
                // A remoteOfficeID of 0 means no branch office filter. A non-numeric branchOffice
                // throws NumberFormatException.
                Long remoteOfficeID = (long)0;
                if (vc.getRequest().getParameter("branchOffice") != null) {
                remoteOfficeID = Long.parseLong(vc.getRequest().getParameter("branchOffice"));
                }
                domainName = DMIAMEncoder.encodeSQL(domainName);
                String domainOrROCrit = "";
                // A domain filter takes precedence; the branch office filter is used only when no
                // domain is given.
                if (domainName != null && !domainName.equals("")) {
                    domainOrROCrit = " resource.domain_netbios_name =" + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                }
                else if (remoteOfficeID != 0) {
                // The branch office id is written as a quoted literal after the condition prefix.
                domainOrROCrit = " branchdet.BRANCH_OFFICE_ID =" + DBUtil.getConditionPrefix() + "'" + remoteOfficeID + "'";
                }
                if (!domainOrROCrit.equals("")) {
                    if (crit.equals("")) {
                        crit = domainOrROCrit;
                    } else {
                        crit += " and " + domainOrROCrit;
                    }
                }
                if (uniqueID.equals("CompConfigStatusDetailView") || uniqueID.equals("CompCollectionStatusDetailView")) {
                    // This is appended with " and" without checking crit, which already holds at
                    // least the collection criterion here.
                    crit += " and  ManagedComputer.Managed_Status = 61";
                    if (!isAdmin){
                    crit += " and  urm.LOGIN_ID = " + loginID;
                    }
                }
            } else if (uniqueID.equals("CollectionStatusDetailView") || uniqueID.equals("swStatusView") || uniqueID.equals("spiceworksSwStatusView")) {
                String crit1 = "";
                String resourceID = request.getParameter("resourceID");
                String status = request.getParameter("status");
                String collectionIDStr = request.getParameter("collectionID");
                Long collectionID = null;
                if (collectionIDStr != null) {
                    // new Long throws NumberFormatException for a non-numeric collectionID.
                    collectionID = new Long(collectionIDStr);
                    crit1 = "CfgDataToCollection.COLLECTION_ID = " + collectionID;
                }
                if (status != null && !status.equals("") && !status.equals("All")) {
                    Integer st = Integer.parseInt(status);
                    // Status 12 also matches rows whose AppliedConfigHistory.STATUS is null; any
                    // other status must match exactly.
                    if (st != 12) {
                        if (!crit1.equals("")) {
                            crit1 += " and  AppliedConfigHistory.STATUS = " + st;
                        } else {
                            crit1 = " AppliedConfigHistory.STATUS = " + st;
                        }
                    } else {
                        if (!crit1.equals("")) {
                            crit1 += " and ( AppliedConfigHistory.STATUS is null or  AppliedConfigHistory.STATUS = " + st + ")";
                        } else {
                            crit1 = "( AppliedConfigHistory.STATUS is null or AppliedConfigHistory.STATUS = " + st + ")";
                        }
                    }
                }
                Long resourceId = null;
                if (resourceID != null) {
                    resourceId = new Long(resourceID);
                    crit = "CollnToResources.RESOURCE_ID = " + resourceId;
                }
                // Collection and status come before the resource filter. For example, collection
                // 3, status 1 and resource 9 give "CfgDataToCollection.COLLECTION_ID = 3 and
                // AppliedConfigHistory.STATUS = 1 and CollnToResources.RESOURCE_ID = 9".
                if(!(crit1.equals("")) && !(crit.equals("")))
                    crit = crit1 + " and " + crit;
                else if(crit.equals(""))
                    crit = crit1;
                // Only swStatusView gets the access checks; the other two views in this branch
                // keep the criteria as built.
                if(uniqueID.equalsIgnoreCase("swStatusView")){
                    boolean canProceed = false;
                    boolean isRoleMappingDone = false;
                    boolean isUserManagingResource = false;
                    boolean showUserExecutionStatusForScopedTech = false;
                    try{
			showUserExecutionStatusForScopedTech =  CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
                        if(showUserExecutionStatusForScopedTech){
                        if(userID != null && userID.equals(DCCoreUserHandler.getDCSystemUserId())){
                                canProceed = true;
                                isRoleMappingDone = true;
                                isUserManagingResource = true;
                         }
                         else{
                                canProceed = ConfigUtil.isConfigurationVisibleToUser(collectionID,userID);
                                isRoleMappingDone = CollectionUtil.configRoleCheck(collectionID,loginID,true);
                                // For collection type 2, the resource check is skipped. For other
                                // types, the login must manage the requested resource.
                                int configType = CollectionUtil.getCollectionType(collectionID);
                                if(configType == 2){
                                    isUserManagingResource = true;
                                }
                                else{
                                    isUserManagingResource = DCCoreUserHandler.isUserManagingComputer(loginID, resourceId);
                                }
                         }
                        }
                    }
	             catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception while checking whether collection or resource is accessible to the user", ex);
                    }
                    // If any of the four flags is false, the criteria are limited to collection id
                    // 0. When crit was empty, the result begins with a space.
                    if(!(showUserExecutionStatusForScopedTech) || !(canProceed) || !(isRoleMappingDone) || !(isUserManagingResource)){
                        crit = (crit.equals("") ? "" : crit + " and ") + " CfgDataToCollection.COLLECTION_ID = 0";
                    }
                }
            }
            else if(uniqueID.equals("AnnouncementStatusDetailView") || uniqueID.equals("ComputerAnnouncementStatusDetailView")) {
               // crit1 always holds the resource type condition, so the check at the combine step
               // below always passes and crit1 leads the criteria.
               String crit1 = " (res1.RESOURCE_TYPE is null or res1.RESOURCE_TYPE=1)";
               String status = vc.getRequest().getParameter("status");
                if (status != null && !status.equals("") && !status.equals("All")) {
                    Integer st = Integer.parseInt(status);
                    crit1 += " and csd.status_id = "+st;
                }
                if(vc.getRequest().getParameter("collectionID") != null){
                Long collectionID = Long.parseLong(vc.getRequest().getParameter("collectionID"));
                crit = " c2r.collection_id = "+collectionID;
                }
                // The user id filter is always added. For example, collection 8 and user 4 give "
                // c2r.collection_id = 8 and user2c.dc_user_id = 4".
                crit = (crit.equals("") ? "" : crit + " and") + " user2c.dc_user_id = "+userID;
                if (!crit1.equals("")) {
                crit = crit1 + " and " + crit;
                }
                String domainName = vc.getRequest().getParameter("domain");
                domainName = DMIAMEncoder.encodeSQL(domainName);
                if (domainName != null && !domainName.equals("") && !domainName.equals("All")) {
                    String domainOrROCrit = "";
                    domainOrROCrit = " resource.domain_netbios_name =" + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                    if (crit.equals("")) {
                        crit = domainOrROCrit;
                    } else {
                        crit += " and " + domainOrROCrit;
                    }
                }
                String cgId = vc.getRequest().getParameter("customGroup");
                // This check is case-insensitive on the raw parameter, as is the CRITERIA_JOIN
                // check that adds the CUSTOMGROUPMEMBERREL join this filter needs.
                if(cgId != null && !cgId.equals("") && !cgId.equalsIgnoreCase("All")) {
                    List<Long> cgsIncludingChildren = new ArrayList<Long>();
                    // A non-numeric customGroup throws NumberFormatException here, outside the try
                    // block.
                    Long customGroupId = Long.valueOf(cgId);
                    try {
                     cgsIncludingChildren.addAll(Arrays
                                .asList(CustomGroupUtil.getAllMappedCGIds(customGroupId)));
                    } catch (Exception e) {
                        // If the mapped group lookup fails, only the requested group itself is
                        // used.
                        cgsIncludingChildren.add(customGroupId);
                    }
                    // The joining collector quotes each id, so ids 4 and 7 become "'4','7'" inside
                    // the IN list.
                    String cgCriteria = " CUSTOMGROUPMEMBERREL.GROUP_RESOURCE_ID IN ("+ cgsIncludingChildren.stream().map(Object::toString).collect(Collectors.joining("','", "'", "'"))+")";
                    if (crit.equals("")) {
                        crit = cgCriteria;
                    } else {
                        crit += " and " + cgCriteria;
                    }
                }
            } else if (uniqueID.equals("SiteReportView") || uniqueID.equals("PwdToBeExpiredView")) {

            } else {
                String domainName = vc.getRequest().getParameter("domainName");
                domainName = DMIAMEncoder.encodeSQL(domainName);
                if (domainName != null && !domainName.equals("") && !domainName.equals("All")) {
                    String domainCrit = "";
                    // These eight views qualify the domain column with the resource table; every
                    // other view uses the bare column name.
                    if (uniqueID.equals("UsersOnlyGroupReportView") || uniqueID.equals("ComputerOnlyGroupReportView") || uniqueID.equals("NestedGroupsView") || uniqueID.equals("GPOLinkedToOUView")
                            || uniqueID.equals("GPOLinkedToDomainView") || uniqueID.equals("GPOLinkedToSiteView") || uniqueID.equals("ComputersOnlyOUView") || uniqueID.equals("UsersOnlyOUView")) {
                        domainCrit = " resource.domain_netbios_name" + " = " + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                    } else {
                        domainCrit = " domain_netbios_name" + " = " + DBUtil.getConditionPrefix() + "'" + domainName + "'";
                    }
                    if (crit.equals("")) {
                        crit = domainCrit;
                    } else {
                        crit += " and " + domainCrit;
                    }
                }
            }
           // The customer criterion is added for every view that reaches this point.
           String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource"+".CUSTOMER_ID");
           if(!customerCrit.equals(""))
           {
              if(crit.equals(""))
                 crit = customerCrit;
              else
                 crit += " and " + customerCrit;
           }
            // If no criteria were built, the parent's value is returned as is, even when null.
            // Otherwise the parent's value is ANDed on only when it is not null.
            if(crit.equals("")) {
                crit = scrit;
            }else if(scrit != null) {
                crit = crit + " and "+scrit;
            }
            logger.log(Level.FINEST,"Criteria :"+crit);
            return crit;
        }
        else if(var.equalsIgnoreCase("TECH_JOIN")){
            String tech_join = "";
            // This join supplies the urm alias used by the SCRITERIA login filter for the same two
            // views under the same isAdmin test.
            if((uniqueID.equals("CompConfigStatusDetailView")||(uniqueID.equals("CompCollectionStatusDetailView"))) && !isAdmin){
                tech_join += "inner join UserResourceMapping urm on urm.RESOURCE_ID = resource.RESOURCE_ID ";
            }
            // The SecurityManagedResource join is added only for this view and only when
            // isVMPProduct is true; the two joins can be combined.
            if(uniqueID.equals("CompCollectionStatusDetailView") && CustomerInfoUtil.isVMPProduct()){
                tech_join += "inner join SecurityManagedResource on ManagedComputer.RESOURCE_ID=SecurityManagedResource.RESOURCE_ID ";
            }
            return tech_join;
        }
        else if (var.equals("COLLECTIONIDHOLDER")) {
            // The result is "0" when no collectionID is sent; a non-numeric value throws
            // NumberFormatException.
            long collectionId = 0; 
            if (vc.getRequest().getParameter("collectionID") != null) {
                collectionId = Long.parseLong(vc.getRequest().getParameter("collectionID"));
            }
            return String.valueOf(collectionId);
        }
       // Any other variable, or a CRITERIA_JOIN that added no join, returns the parent's value,
       // with null turned into an empty string.
       if(scrit== null){
            scrit = "";
        }
        return scrit;
    }
}
