/*
 * Handles the user-account API operations: group tree lookup through GroupFacade, Active Directory
 * username listing with locale sorting and paging, resolving a customer ID, reactivating an
 * inactive user in a HelpDesk or AssetExplorer integration, and CSV user import. The methods do
 * not call each other and share only the logger and the per-instance license and MSP fields.
 * Failures are logged and rethrown as DCAPIException, with unexpected exceptions turned into
 * internal server errors.
 */
package com.me.dcop.uac.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil;
import com.me.dcop.uac.core.UserAccountManagementUtil;
import com.me.dcop.uac.factory.UserAccountService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.ems.framework.uac.api.v1.NotificationPolicyUtil;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.mdm.server.customgroup.GroupFacade;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class UserAccountServiceImpl implements UserAccountService {
    
    /**
     * Both fields are evaluated once, when the instance is created; validateCustomer asks
     * CustomerInfoUtil for the MSP flag again instead of reading isMSP.
     */
    protected DCLicenseHandler dcLicenseHandler        = DCLicenseHandler.getInstance();
    protected boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    protected static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Wraps the criteria in a msg_header request for GroupFacade.getGroups and converts the
     * returned JSON into a Map through its string form. Any failure, including a null criteriaMap,
     * is reported as a generic internal error.
     */
    @Override
    public Map getChildTreeNodes(Long customerID, Map<String, Object> criteriaMap) throws DCAPIException {
        try {
            JSONObject reqJSONObj = new JSONObject();
            JSONObject msgHeaderJSON = new JSONObject();
            JSONObject resHeaderJSON = new JSONObject();
            JSONObject filterJSON = new JSONObject();

            filterJSON.put("group_type", criteriaMap.get("group_type"));
            // A missing customer is sent as -1 rather than being left out of the filters.
            if (customerID == null) {
                filterJSON.put("customer_id",-1L);
            } else {
                filterJSON.put("customer_id",customerID);
            }
            // Only group_type and login_id come from criteriaMap; select_all is always true and
            // the resource identifier and request URL stay empty.
            filterJSON.put("select_all",Boolean.TRUE);
            filterJSON.put("login_id", criteriaMap.get("login_id")); //No I18N

            msgHeaderJSON.put("resource_identifier",resHeaderJSON);
            msgHeaderJSON.put("filters", filterJSON);
            msgHeaderJSON.put("request_url","");

            reqJSONObj.put("msg_header",msgHeaderJSON);
            GroupFacade groupRepo = new GroupFacade();
            return new ObjectMapper().readValue(groupRepo.getGroups(reqJSONObj).toString(), Map.class);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting MDM groups", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    
    
    /**
     * Asks AD only for the sAMAccountName attribute of entries matching filterString, sorts the
     * names for the requesting user's locale, then optionally slices them with a one-based start
     * index.
     */
    @Override
    public List<String> getAdUsernamesList(String domainName, String filterString, Integer startIndex, Integer range,Long userID) throws DCAPIException {
        List<String> usernamesList = new ArrayList<>();
        List<String> propList = new ArrayList<>();
        propList.add("sAMAccountName");
        try {
            List resourceList = DCCoreUserUtil.getUserAdObjects(domainName, propList, filterString);
            for (Object userPropsObj : resourceList) {
                // Each AD entry must be a Properties object; any other type throws
                // ClassCastException, which becomes an internal error below.
                Properties userProps = (Properties) userPropsObj;
                usernamesList.add(userProps.getProperty("sAMAccountName"));
            }
            
             Locale currentLocale = DMUserHandler.getUserLocaleFromDB(userID);
             Collator localeCollator = Collator.getInstance(currentLocale);
             // PRIMARY strength ignores case and accent differences, so "alice" and "Alice"
             // compare equal and, because List.sort is stable, keep their order from AD.
             localeCollator.setStrength(Collator.PRIMARY);
             usernamesList.sort(localeCollator);
             
            //Range processing
            int userNameListSize = usernamesList.size();
            // Paging applies only when both values are given. With 10 names, startIndex 1 and
            // range 5 give indexes 0 to 4; startIndex 8 and range 5 give indexes 7 to 9;
            // startIndex 12 gives an empty list. A start of 0 or less is clamped to the first
            // name.
            if (startIndex != null && range!=null) {
                startIndex = Math.max(startIndex - 1, 0);
                // When startIndex + range equals the size exactly, the second branch runs and
                // returns the same tail.
                if (startIndex + range < userNameListSize) {
                    usernamesList = usernamesList.subList(startIndex,startIndex + range);
                } else if (startIndex < userNameListSize) {
                    usernamesList = usernamesList.subList(startIndex, userNameListSize);
                } else {
                    usernamesList = new ArrayList<>();
                }
            }
            logger.log(Level.FINE, "UserMgmt: Available list obtained from AD : " + usernamesList); //No I18N
        } catch (DCAPIException dce){
            logger.log(Level.WARNING, "UserMgmt: Exception occurred in getAdUsernamesList", dce);
            throw dce;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "UserMgmt: Exception occurred in getAdUsernamesList", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return usernamesList;
    }

    /**
     * Without MSP the default customer is the fallback. A non-empty value other than "all" (any
     * case) overrides it. In MSP mode, null, empty or "all" yields null. A non-numeric value
     * throws NumberFormatException, which this method does not catch.
     */
    @Override
    public Long validateCustomer(String customerIdStr) throws DCAPIException {
        Long customerID = null;
        if(!CustomerInfoUtil.getInstance().isMSP()) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIdStr);
        }
        return customerID;
    }

    /**
     * The license check runs before anything else. A missing roleID or mailID returns 200 without
     * changing anything, and a missing loginID is rejected with code 110011. Non-numeric IDs fail
     * in Long.valueOf, outside the try block.
     */
    @Override
    public Response changeActiveUser(Map<String, String> changeActiveUser, HttpServletRequest httpServletRequest)
            throws DCAPIException {
        boolean isUserLimitReached = LicenseProvider.getInstance().isUserLimitReached();
        if(!isUserLimitReached) {
            Long loginID = changeActiveUser.get("loginID") == null ? null : Long.valueOf(changeActiveUser.get("loginID"));
            Long roleId =  changeActiveUser.get("roleID") == null ? null : Long.valueOf(changeActiveUser.get("roleID"));
            Long creatorUserID = SyMUtil.getInstance().getLoggedInUserID();
            String emailId = changeActiveUser.get("mailID");
            if (roleId == null || emailId == null) {
                return Response.ok().build();
            }
            if(loginID == null) {
                throw new DCAPIException(110011L, "User Not available");
            }
            try {
                CoreUserUtil coreUserUtil = new CoreUserUtil();
                // The email check is passed loginID, so an address already held by this same login
                // does not count as a conflict.
                if(coreUserUtil.isEmailAlreadyExists(emailId, loginID)) {
                    logger.log(Level.WARNING, "Exception Occurred in DCUserhandler - addUser : EmailExists");
                    throw new DCAPIException(Response.Status.BAD_REQUEST
                        , 720L
                        , I18N.getMsg("ems.admin.admin.email_already_exists", emailId));
                }
                // SDP integration takes precedence over AssetExplorer. appName is used only to
                // reject requests when neither mode is active.
                String appName = SolutionUtil.getInstance().getSDPIntegrationMode() ? "HelpDesk":(SolutionUtil.getInstance().isAEIntegrationMode() ? "AssetExplorer":null);
                if(appName == null){
                    throw new DCAPIException(Response.Status.BAD_REQUEST
                        , 1126L
                        , "No proper Integration");
                }
                // The steps run in order: activate the SDP user, update the hidden role, send the
                // activation link, record who modified the user, notify admins and then update
                // notification lists. A failure partway through leaves the earlier steps applied.
                DCRequestHandlerUtil dcRequestHandlerUtil = DCRequestHandlerUtil.getInstance();
                dcRequestHandlerUtil.changeSDPUser(loginID, "ACTIVE", false, null);
                dcRequestHandlerUtil.modifyHiddenRole(loginID, "ACTIVE", String.valueOf(roleId), emailId, false);
                coreUserUtil.sendActivationLinkForInactiveUsers(loginID, DMUserHandler.getUserID(loginID), emailId);
                CoreUserUtil.updateUserModificationDetails(loginID, creatorUserID, true);
                Map notifyDetails = new HashMap();
                Map loginDetails = DMUserHandler.getLoginDetails(loginID);
                notifyDetails.put("NAME", loginDetails.get("NAME"));
                notifyDetails.put("domainName", loginDetails.get("DOMAINNAME"));
                notifyDetails.put("currentUserID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
                coreUserUtil.notifyAdminOverUserCreation(notifyDetails);
                // The role is compared as a string against the admin role IDs, so only admin roles
                // are added to notification lists.
                if(CoreUserUtil.getAdminRoleIds().contains(roleId.toString())) {
                    NotificationPolicyUtil notifyUtil = new NotificationPolicyUtil();
                    notifyUtil.updateNotificationListOnRoleChange(emailId, DMUserHandler.getUserID(loginID), false);
                }
            } catch(DCAPIException e) {
                throw new DCAPIException(e);
            } catch(Exception e) {
                logger.log(Level.WARNING, "Exception while changing sdp user details:", e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs"); //No I18N
            }
            return Response.ok().build();
        } else {
            throw new DCAPIException(Response.Status.BAD_REQUEST, 1125L,"License Limit reached"); //No I18N
        }
    }

    /**
     * Parsing, validation and import are all left to processCSVFile, and its result map is
     * returned unchanged.
     */
    @Override
    public Map importCSVUsers(File userListCSVFile) throws DCAPIException {
        UserAccountManagementUtil accountManagementUtil = new UserAccountManagementUtil();
        return accountManagementUtil.processCSVFile(userListCSVFile);
    }
    
}
