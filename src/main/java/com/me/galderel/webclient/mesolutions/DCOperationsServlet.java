/*
 * Runs a servlet endpoint that authenticates each call and then, driven by the operation
 * parameter, manages users, customers and branch offices, saves mail, helpdesk and
 * integrated-server settings, applies license files, or reports customer and version data. doPost
 * takes the API key from the apiKey parameter or the Authorization header. On MSP installations it
 * also requires a login with dcusername and dcpassword, and it dispatches only after both checks
 * pass. Most handlers return a Properties pair, retOpStatusResult and retMessageStr, which
 * generateXMLOutput writes as a small escaped XML document. getCustomerID, getAllCustomerID and
 * getDCServerVersionDetails write their own responses instead, and applyLicense calls
 * generateXMLOutput itself.
 */
package com.me.galderel.webclient.mesolutions;

import com.adventnet.authentication.PAM;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.DCGeneralUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.server.apikeymgmt.validations.SDPAPIKeyValidations;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.dcop.license.factory.LicenseOpFactoryProvider;
import com.me.dcop.license.factory.LicenseOpService;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.sdp.DCCredentialHandler;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * No per-request data is kept in fields. Concurrent requests share only the static logger, and
 * each handler reads everything it needs from the request it is given.
 */
public class DCOperationsServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(DCOperationsServlet.class.getName());

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The container configuration must reach HttpServlet, or getServletConfig and the methods
        // that depend on it would not work later.
        super.init(config);
        logger.log(Level.INFO, "In DCOperationsServlet init created ....");
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            logger.log(Level.INFO, "In DCOperationsServlet doGet()");
            // GET and POST are handled the same way. Anything doPost throws is logged here and not
            // passed on, so a failed GET can end with whatever doPost had already written, or with
            // nothing at all.
            doPost(request, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred.", e);
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // The query or form parameter takes precedence. The Authorization header is read only when
        // apiKey is absent or empty.
        String api_key = request.getParameter("apiKey");

        if (api_key == null || api_key.isEmpty()) {
            api_key = request.getHeader("Authorization");
        }

        final String dcUserName = request.getParameter("dcusername");
        final String dcPassword = request.getParameter("dcpassword");
        // The MSP check runs before the API key is examined. On an MSP server a failed username
        // and password login has already written a Failure XML response when doUserPassValidation
        // returns false, so this method just returns.
        final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (isMSP) {
            if (!doUserPassValidation(dcUserName, dcPassword, request, response)) {
                return;
            }
        }

        String operation = request.getParameter("operation");

        AuthUserDOModel authUserDOModel;

        try {

            // The framework model is written to JSON with Jackson and parsed back by
            // SDPAPIKeyValidations. The resulting AuthUserDOModel is used for the rest of the
            // request, including the login ID passed to applyLicense.
            authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key, request);
            ObjectMapper objectMapper = new ObjectMapper();
            SDPAPIKeyValidations sdpapiKeyValidations = new SDPAPIKeyValidations();
            authUserDOModel = sdpapiKeyValidations.convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));

            // A key that matches no user leaves apiKeyId null. This branch answers through
            // DCPluginUtil with "Failed", not through generateXMLOutput.
            if (authUserDOModel.getAuthFWDOModel().getApiKeyId() == null) {
                logger.log(Level.INFO, "------------------------------------------------------");
                logger.log(Level.INFO, "Invalid API Key.API Key is not associated to any user.");
                logger.log(Level.INFO, "------------------------------------------------------");
                DCPluginUtil.getInstance().sendResponse(request, response, operation, "Failed", "Invalid API Key");
                return;
            }
        } catch (Exception ex) {
            // If resolving the key throws, the request ends here after logging and no response
            // body is written.
            logger.log(Level.SEVERE, "Error while sending API key error response for Action " + operation, ex);
            return;
        }
        // A null operation leaves the response empty. applyLicense (case-sensitive) and the other
        // operations, each named as its method (case-insensitive), are dispatched; an unknown one
        // answers Failure.
        if (operation != null) {
            Properties resultProps = null;
            try {

                if (operation.equals("applyLicense")) {
                    // The login ID can stay null when the model carries none, and it is passed on
                    // as null.
                    Long loginId = null;
                    if (authUserDOModel.getLoginId() != null) {
                        loginId = authUserDOModel.getLoginId();
                    }
                    applyLicense(request, response,loginId);
                    return;
                } else if (operation.equalsIgnoreCase("getCustomerID")) {
                    DCPluginUtil.getInstance().getCustomerID(request, response);
                    return;
                } else if (operation.equalsIgnoreCase("getAllCustomerID")) {
                    getAllCustomerID(request, response);
                    return;
                } else if (operation.equalsIgnoreCase("getDCServerVersionDetails")) {
                    getDCServerVersionDetails(request, response);
                    return;
                } else if (operation.equalsIgnoreCase("addUser")) {
                    resultProps = addUser(request);
                } else if (operation.equalsIgnoreCase("modifyUser")) {
                    resultProps = modifyUser(request);
                } else if (operation.equalsIgnoreCase("addOrModifyUser")) {
                    resultProps = addOrModifyUser(request);
                } else if (operation.equalsIgnoreCase("deleteUser")) {
                    resultProps = deleteUser(request);
                } else if (operation.equalsIgnoreCase("addCustomer")) {
                    resultProps = addCustomer(request);
                } else if (operation.equalsIgnoreCase("deleteCustomer")) {
                    resultProps = deleteCustomer(request);
                } else if (operation.equalsIgnoreCase("deleteBranchOffice")) {
                    resultProps = deleteBranchOffice(request);
                } else if (operation.equalsIgnoreCase("addOrUpdateMailSettings")) {
                    resultProps = addOrUpdateMailSettings(request);
                } else if (operation.equalsIgnoreCase("addOrUpdateHelpdeskSetting")) {
                    resultProps = addOrUpdateHelpdeskSetting(request);
                } else if (operation.equalsIgnoreCase("addServerConfig")) {
                    resultProps = new Properties();
                    addServerConfig(request, response, resultProps);
                }
                // For an unknown operation resultProps is still null. generateXMLOutput then
                // throws a NullPointerException when it reads the properties, before it opens the
                // writer, so the catch below can still write its own Failure document.
                generateXMLOutput(request, response, resultProps);
            } catch (Exception e) {
                e.printStackTrace();
                // This writes the generic Failure document for any handler exception that escapes,
                // including those thrown outside a handler's own try block, such as a missing
                // branchId or failures in addOrModifyUser before its add or modify step.
                try {
                    resultProps = new Properties();
                    resultProps.setProperty("retOpStatusResult", "Failure");
                    resultProps.setProperty("retMessageStr", "Problem while executing in doPost in DCOperationsServlet.");
                    generateXMLOutput(request, response, resultProps);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when PAM.login completes without throwing. On failure this method has
     * already written the Failure XML, so the caller must not write another response.
     */
    private boolean doUserPassValidation(String dcUserName, String dcPassword, HttpServletRequest request, HttpServletResponse response) {
        try {
            // "System" is passed through exactly as it stands. Any exception from the login,
            // whatever its cause, counts as failed authentication.
            PAM.login(dcUserName, dcPassword, "System", request);
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.log(Level.WARNING, "Exception while authenticating login details. dcUserName:" + dcUserName);
            Properties tempProps = new Properties();
            tempProps.setProperty("retOpStatusResult", "Failure");
            tempProps.setProperty("retMessageStr", "Problem while authenticating the login details.");
            try {
                generateXMLOutput(request, response, tempProps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Creates a user and turns the outcome into the result pair. Every exception, from role lookup
     * through creation, ends as Failure with the user name in the message.
     */
    private Properties addUser(HttpServletRequest request) {
        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();
        final String userName = request.getParameter("userName");
        final String password = request.getParameter("password");
        final String roleName = request.getParameter("roleId"); //roleId param carries the role name
        final String customerNames = request.getParameter("customerNames");
        try {
            // The role name from the request is resolved to an ID here. That ID selects the
            // customer scope below and adds the role's own entries to roleIdsList.
            String roleId = DCCoreUserHandler.getRoleID(roleName);

            String assocCustNamesStr = null;
            String[] custArr = null;
            // customerNames is a comma-separated list with no trimming, so "Acme, Beta" splits
            // into "Acme" and " Beta" with a leading space. "All Customers" in any letter case, or
            // a missing parameter, passes a null array instead.
            if (customerNames != null && !customerNames.equalsIgnoreCase("All Customers")) {
                custArr = customerNames.split(",");
            }
            assocCustNamesStr = CustomerInfoUtil.getInstance().createAndGetCustomerIDS(custArr);
            // The customer IDs built from the names are then filtered or widened for the chosen
            // role by getCustomerIdListForRole, and that result is what gets stored.
            assocCustNamesStr = DCCoreUserHandler.getCustomerIdListForRole(roleId,assocCustNamesStr);
      JSONObject obj = new JSONObject();
      obj.put("userName", userName);
      obj.put("loginName", userName);
      obj.put("password", password);
      obj.put("role_ID", roleId);
      obj.put("isDCUser", true);
      obj.put("sCustomerIDs", assocCustNamesStr);
      obj.put("mdmScope", 0);
      obj.put("scope", 0);

      List roleNameList = new ArrayList();
      roleNameList.add("All_Managed_Computer");
      roleNameList.add("All_Managed_Mobile_Devices");
      /* To add TaskSharingRole */
      String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
      /* If task sharing is disabled, add RESTRICT_USER_TASKS to the role list */
      if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
        roleNameList.add("RESTRICT_USER_TASKS");
      }

      List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
      roleNameList.addAll(editionAndEnterpriseRoles);

      // The user ends up with the IDs of the named roles plus the IDs that getRoleList returns for
      // the chosen role. If both lists contain the same ID, it appears twice.
      List<Long> list = DCCoreUserHandler.getRoleList(roleId);
      List<Long> roleIdsList = DCCoreUserHandler.getRoleIdsFromRoleName(roleNameList);
      roleIdsList.addAll(list);
      obj.put("roleIdsList", roleIdsList);
      DCUserHandler.getInstance().addUser(obj);
      opStatusResult = "Success";
      messageStr = "User " + userName + " added successfully in DC.";
      // DCCredentialHandler.init runs only after addUser has returned without an exception. A
      // failure skips it.
      DCCredentialHandler.init();
    } catch (Exception e) {
      e.printStackTrace();
      opStatusResult = "Failure";
      messageStr = "Problem while adding user " + userName + " in DC.";
    }
    retProps.setProperty("retOpStatusResult", opStatusResult);
    retProps.setProperty("retMessageStr", messageStr);
    return retProps;
  }

  /**
   * Updates an existing user, looked up by userName, with a new password, role and customer scope.
   * Unlike addUser, it sends role names (roleNameList) instead of role IDs and does not filter the
   * customer IDs by role.
   */
  private Properties modifyUser(HttpServletRequest request) {
    String opStatusResult = "";
    String messageStr = "";
    Properties retProps = new Properties();
    final String userName = request.getParameter("userName");
    request.getParameter("oldpassword");
    final String newPassword = request.getParameter("newpassword");
    final String roleName = request.getParameter("roleId"); //roleId param carries the role name
    final String customerNames = request.getParameter("customerNames");

    try {
      // Both lookups use the user name. The contact info ID is passed on as a string, so a missing
      // CONTACTINFO_ID value becomes the text "null".
      Properties userInfoProps = DCCoreUserHandler.getUserInfo(userName, null);
      Long loginId = DCCoreUserHandler.getLoginIdForUser(userName);
      String roleID = DCCoreUserHandler.getRoleID(roleName);
      String assocCustNamesStr = null;
      String[] custArr = null;
      if (customerNames != null && !customerNames.equalsIgnoreCase("All Customers")) {
        custArr = customerNames.split(",");
      }
      assocCustNamesStr = CustomerInfoUtil.getInstance().createAndGetCustomerIDS(custArr);

      JSONObject obj = new JSONObject();
      obj.put("loginID",loginId);
      obj.put("role_ID",roleID);
      obj.put("contactinfoID",String.valueOf(userInfoProps.get("CONTACTINFO_ID")));
      obj.put("isAdmin",false);
      obj.put("sCustomerIDs",assocCustNamesStr);
      obj.put("userName",userName);
      obj.put("password",newPassword);
      obj.put("mdmScope",0);
      obj.put("scope",0);

      List roleNameList = new ArrayList();
      roleNameList.add("All_Managed_Computer");
      roleNameList.add("All_Managed_Mobile_Devices");
      /* To add TaskSharingRole */
      String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
			/* If task sharing is disabled, add RESTRICT_USER_TASKS to the role list */
      if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
        roleNameList.add("RESTRICT_USER_TASKS");
      }
      List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
      roleNameList.addAll(editionAndEnterpriseRoles);
      obj.put("roleNameList",roleNameList);
      // A missing roleId parameter fails here at the latest, because calling equals on null
      // throws. The catch then reports it as Failure.
      if (roleName.equals("Administrator")) {
        DCUserHandler.getInstance().modifyUser(obj);
      } else {
        DCUserHandler.getInstance().modifyUser(obj);
      }
      DCCredentialHandler.init();
      opStatusResult = "Success";
      messageStr = "User " + userName + " modified successfully in DC.";
    } catch (Exception e) {
      e.printStackTrace();
      opStatusResult = "Failure";
      messageStr = "Problem while modifying user " + userName + " in DC.";
    }
    retProps.setProperty("retOpStatusResult", opStatusResult);
    retProps.setProperty("retMessageStr", messageStr);
    return retProps;
  }

  /* Adds the user if no such account exists, otherwise modifies it */
  private Properties addOrModifyUser(HttpServletRequest request) throws Exception {
    String opStatusResult = "";
    String messageStr = "";
    Properties retProps = new Properties();
    final String userName = request.getParameter("userName");
    final String password = request.getParameter("password");
    final String newPassword = password;
    final String roleName = request.getParameter("roleId"); //roleId param carries the role name
    final String customerNames = request.getParameter("customerNames");
    String rId = DCCoreUserHandler.getRoleID(roleName);
    String assocCustNamesStr = null;
    String[] custArr = null;
    if (customerNames != null && !customerNames.equalsIgnoreCase("All Customers")) {
      custArr = customerNames.split(",");
    }
    assocCustNamesStr = CustomerInfoUtil.getInstance().createAndGetCustomerIDS(custArr);
    assocCustNamesStr = DCCoreUserHandler.getCustomerIdListForRole(rId,assocCustNamesStr);
    // The existence check picks the branch. An existing account is modified, and any other account
    // is created with the same role and customer inputs that addUser uses.
    if (!DCCoreUserHandler.isUserAccountAvailable(userName, null)) {
      // add user
      try {
        JSONObject obj = new JSONObject();
        obj.put("userName", userName);
        obj.put("loginName", userName);
        obj.put("password", password);
        obj.put("role_ID", rId);
        obj.put("isDCUser", true);
        obj.put("sCustomerIDs", assocCustNamesStr);
        obj.put("mdmScope", 0);
        obj.put("scope", 0);

        List roleNameList = new ArrayList();
        roleNameList.add("All_Managed_Computer");
        roleNameList.add("All_Managed_Mobile_Devices");
        /* If task sharing is disabled, add RESTRICT_USER_TASKS to the role list */
        String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
        if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
          roleNameList.add("RESTRICT_USER_TASKS");
        }
        List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
        roleNameList.addAll(editionAndEnterpriseRoles);
        List<Long> list = DCCoreUserHandler.getRoleList(rId);
        List<Long> roleIdsList = DCCoreUserHandler.getRoleIdsFromRoleName(roleNameList);
        roleIdsList.addAll(list);
        obj.put("roleIdsList", roleIdsList);
        DCUserHandler.getInstance().addUser(obj);
        opStatusResult = "Success";
        messageStr = "User " + userName + " added successfully in DC.";
      } catch (Exception e) {
        e.printStackTrace();
        opStatusResult = "Failure";
        messageStr = "Problem while adding user " + userName + " in DC.";
      }

    } else {
      // modify user
      try {
        // The modify branch builds the same request shape as modifyUser. It reuses the customer
        // IDs already filtered by role above and sends the single password parameter as the new
        // password.
        Properties userInfoProps = DCCoreUserHandler.getUserInfo(userName, null);
        Long loginId = DCCoreUserHandler.getLoginIdForUser(userName);
        JSONObject obj = new JSONObject();
        obj.put("loginID",loginId);
        obj.put("role_ID",rId);
        obj.put("contactinfoID",String.valueOf(userInfoProps.get("CONTACTINFO_ID")));
        obj.put("isAdmin",false);
        obj.put("sCustomerIDs",assocCustNamesStr);
        obj.put("userName",userName);
        obj.put("password",newPassword);
        obj.put("mdmScope",0);
        obj.put("scope",0);

        List roleNameList = new ArrayList();
        roleNameList.add("All_Managed_Computer");
        roleNameList.add("All_Managed_Mobile_Devices");
        List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
        roleNameList.addAll(editionAndEnterpriseRoles);
        obj.put("roleNameList", roleNameList);
        if (roleName.equals("Administrator")) {
          DCUserHandler.getInstance().modifyUser(obj);
        } else {
          DCUserHandler.getInstance().modifyUser(obj);
        }
        opStatusResult = "Success";
        messageStr = "User " + userName + " modified successfully in DC.";
      } catch (Exception e) {
        e.printStackTrace();
        opStatusResult = "Failure";
        messageStr = "Problem while modifying user " + userName + " in DC.";
      }
    }
    retProps.setProperty("retOpStatusResult", opStatusResult);
    retProps.setProperty("retMessageStr", messageStr);
    return retProps;
  }

  /**
   * Deletes a user by login name, unless that would remove the last administrator. Here an
   * administrator is a user holding the Common_Write role.
   */
  private Properties deleteUser(HttpServletRequest request) {
    String opStatusResult = "";
    String messageStr = "";
    Properties retProps = new Properties();
    final String userName = request.getParameter("userName");

    try {
      Long loginId = DCCoreUserHandler.getLoginIdForUser(userName);
      boolean isAdminUser = DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
      // The other-administrator query runs only for Common_Write holders, because of the
      // short-circuit &&. A user without that role is deleted without it.
      boolean isOtherAdminAvailable = (isAdminUser && DCCoreUserHandler.isOtherAdministratorAvailable());
      // The last holder of Common_Write is never deleted. In that case no exception occurs, and
      // the result reports Failure.
      if (!isAdminUser || isOtherAdminAvailable) {
        JSONObject deleteUserJObj = new JSONObject();
        deleteUserJObj.put("loginID", loginId);
        // The delete request carries only the login ID and an isPluginUser flag set to false.
        deleteUserJObj.put("isPluginUser", false);
        DCUserHandler.getInstance().deleteUser(deleteUserJObj);
        opStatusResult = "Success";
        messageStr = "User " + userName + " deleted successfully in DC.";
      } else {
        opStatusResult = "Failure";
        messageStr = "User " + userName + " is the only administrator and cannot be deleted in DC.";
      }
    } catch (Exception e) {
      e.printStackTrace();
      opStatusResult = "Failure";
      messageStr = "Problem while deleting user " + userName + " in DC.";
    }
    retProps.setProperty("retOpStatusResult", opStatusResult);
    retProps.setProperty("retMessageStr", messageStr);
    return retProps;
  }

    /**
     * Creates a customer by name and stores the optional emailID as CUSTOMER_EMAIL. Without an
     * emailID the customer info stays empty.
     */
    private Properties addCustomer(HttpServletRequest request) {
        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();
        final String customerName = request.getParameter("customerName");
        final String emailID = request.getParameter("emailID");

        Properties customerInfo = new Properties();
        try {
            if (emailID != null) {
                customerInfo.put("CUSTOMER_EMAIL", emailID);
            }
            Long custID = CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
            // The return values -1 and -2 both mean the customer was not added, and share one
            // message. A null return would throw while being unboxed here, and the catch reports
            // that as Failure too.
            if (custID == -1 || custID == -2) {
                opStatusResult = "Failure";
                messageStr = "Customer " + customerName + " already exists Or some other problem occured whill adding this customer. ";
            } else {
                opStatusResult = "Success";
                messageStr = "Customer " + customerName + " added successfully.";

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            opStatusResult = "Failure";
            messageStr = "Problem while adding customer " + customerName;
        }
        retProps.setProperty("retOpStatusResult", opStatusResult);
        retProps.setProperty("retMessageStr", messageStr);
        return retProps;
    }

    /**
     * Deletes one customer chosen either by numeric ID or by name. A non-numeric customerID throws
     * a NumberFormatException, which is reported as Failure.
     */
    private Properties deleteCustomer(HttpServletRequest request) {
        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();

        final String customerName = request.getParameter("customerName");
        final String custID = request.getParameter("customerID");
        Locale locale = null;
        Long userID = null;
        try {
            Long customerId = null;
            if (custID != null) {
                customerId = Long.parseLong(custID);
            }
            // A non-empty name always wins over the ID. For example, customerID=5 with
            // customerName=Acme deletes the customer found for "Acme", and customerID=5 alone
            // deletes customer 5. With neither parameter, the name lookup runs with a null name.
            if (customerId == null || (customerName != null && !customerName.equals(""))) {
                customerId = Long.valueOf(CustomerInfoUtil.getInstance().
                        getCustomerIdListFromNames(new String[]{customerName}));

            }
            CustomerInfoUtil.getInstance().deleteCustomer(customerId, null);
            opStatusResult = "Success";
            messageStr = "Customer with id " + customerId + " and name " + customerName + " deleted successfully.";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "--> Exception while trying to delete customer.. ", ex);
            opStatusResult = "Failure";
            messageStr = "Problem while deleting customer " + customerName + " or customerID " + custID;
        }
        retProps.setProperty("retOpStatusResult", opStatusResult);
        retProps.setProperty("retMessageStr", messageStr);
        return retProps;
    }

    /**
     * Deletes a branch office by its ID and reports the boolean result from BranchOfficeUtil.
     */
    private Properties deleteBranchOffice(HttpServletRequest request) {
        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();

        // Both parameters are required. A missing one, or a branchId that is not a number, throws
        // here before the try block, so doPost's generic Failure answer is sent.
        final String branchIdString = request.getParameter("branchId").trim();
        final String branchName = request.getParameter("branchOfficeName").trim();

        final Long branchId = new Long(branchIdString);
        logger.log(Level.INFO, "Deleting branch : " + branchIdString);

        try {
            Long customerID = null;
            Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
            DataObject branchDO = SyMUtil.getPersistence().get("BranchOfficeDetails", crit);
            // The owning customer is read from the BranchOfficeDetails row. When no row exists, a
            // null customer ID is passed to deleteBranchOffice.
            if (!branchDO.isEmpty()) {
                customerID = (Long) branchDO.getFirstValue("BranchOfficeDetails", "CUSTOMER_ID");
            }
            if (BranchOfficeUtil.deleteBranchOffice(branchId, branchName, customerID, null)) {
                opStatusResult = "Success";
                messageStr = "BranchOffice " + branchName + " deleted successfully.";
            } else {
                opStatusResult = "Failure";
                messageStr = "Problem while deleting agent and branchOffice " + branchName;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting branch ID : " + branchId, e);
            opStatusResult = "Failure";
            messageStr = "Problem while deleting branchOffice " + branchName + " or branchOfficeID " + branchId;
        }
        retProps.setProperty("retOpStatusResult", opStatusResult);
        retProps.setProperty("retMessageStr", messageStr);
        return retProps;
    }

    /**
     * Maps the request to SMTP properties and saves them. A parse error, such as a missing or
     * non-numeric port, is reported as Failure.
     */
    private Properties addOrUpdateMailSettings(HttpServletRequest request) {
        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();
        try {
            Properties props = convertReqParmsToMailProps(request);
            SettingsUtil.saveSmtpConfig(props);
            opStatusResult = "Success";
            messageStr = "Mail Server Settings saved successfully.";
        } catch (Exception ex) {
            ex.printStackTrace();
            opStatusResult = "Failure";
            messageStr = "Problem while doing the Update MailServerSettings operation.";
        }
        retProps.setProperty("retOpStatusResult", opStatusResult);
        retProps.setProperty("retMessageStr", messageStr);
        return retProps;
    }

    /**
     * Saves the helpdesk server address and credentials under the fixed application name HelpDesk
     * and sets the SDP_INV_INTEGRATION mode.
     */
    private Properties addOrUpdateHelpdeskSetting(HttpServletRequest request) {

        String opStatusResult = "";
        String messageStr = "";
        Properties retProps = new Properties();
		/* Helpdesk related.*/
        try {
            final String serviceDeskPlusEnabledStr = request.getParameter("ENABLE_SERVICEDESK_PLUS");
            logger.log(Level.INFO, "MSPCL : serviceDeskPlusEnabled  " + serviceDeskPlusEnabledStr);
            // Boolean.valueOf is true only for "true" in any letter case. A missing
            // ENABLE_SERVICEDESK_PLUS parameter gives false.
            boolean serviceDeskPlusEnabled = Boolean.valueOf(serviceDeskPlusEnabledStr).booleanValue();
            final String appName = "HelpDesk";
            final String helpdeskHost = request.getParameter("helpdeskHost");
            final String helpdeskPort = request.getParameter("helpdeskPort");
            final String helpdeskProtocol = request.getParameter("helpdeskProtocol");
            request.getParameter("action");
            String isEnabled = request.getParameter("isEnabled");
            String sdpAuthKey = request.getParameter("sdpAuthKey");

            Properties serverProps = new Properties();

            // appName is a non-null constant, so the check depends on host, port and protocol. If
            // any of them is missing, nothing is stored and the method still reports Success.
            if ((appName != null) && (helpdeskHost != null) && (helpdeskPort != null) && (helpdeskProtocol != null)) {
                // sdpEnabled defaults to "true" when isEnabled is absent. The auth key is stored
                // only when one is supplied, after Encoder.convertToNewBase has converted it.
                if (isEnabled != null) {
                    serverProps.put("sdpEnabled", isEnabled);
                } else {
                    serverProps.put("sdpEnabled", "true");
                }
                if (sdpAuthKey != null) {
                    sdpAuthKey = Encoder.convertToNewBase(sdpAuthKey);
                    serverProps.put("sdpAuthKey", sdpAuthKey);
                }
                serverProps.put("serverName", helpdeskHost);
                serverProps.put("serverPort", helpdeskPort);
                serverProps.put("serverProtocol", helpdeskProtocol);

                // The previous settings are read before they are overwritten. If they existed and
                // had IS_ENABLED false, the integration mode is set false whatever this request
                // asked for. Otherwise it follows ENABLE_SERVICEDESK_PLUS.
                Properties props = SolutionUtil.getInstance().getServerSettings(appName);
                SolutionUtil.getInstance().addOrUpdateServerSettings(appName, serverProps);
                if (props != null && !(Boolean) props.get("IS_ENABLED")) {
                    SolutionUtil.getInstance().setIntegrationMode(false, "SDP_INV_INTEGRATION");
                } else {
                    SolutionUtil.getInstance().setIntegrationMode(serviceDeskPlusEnabled, "SDP_INV_INTEGRATION");
                }
                // reInitializeObject is called after all settings and the integration mode have
                // been written.
                SolutionUtil.reInitializeObject();
            }
            opStatusResult = "Success";
            messageStr = "ServiceDesk Plus Server Settings updated Successfully in DC.";
        } catch (Exception e) {
            e.printStackTrace();
            opStatusResult = "Failure";
            messageStr = "Problem while add/updating Helpdesk Details in DC.";
        }
        retProps.setProperty("retOpStatusResult", opStatusResult);
        retProps.setProperty("retMessageStr", messageStr);
        return retProps;
    }

    /**
     * Builds the property map that SettingsUtil.saveSmtpConfig expects from the request
     * parameters. The port is parsed first, so a missing or non-numeric port fails before anything
     * is mapped.
     */
    private Properties convertReqParmsToMailProps(final javax.servlet.http.HttpServletRequest request) {

        final Properties props = new java.util.Properties();

        final String serverName = request.getParameter("serverName");
        final Integer port = Integer.parseInt(request.getParameter("port"));
        final String userName = request.getParameter("userName");
        final String password = request.getParameter("password");
        final Boolean needAuthentication = Boolean.valueOf(request.getParameter("needAuthentication"));
        final String senderName = request.getParameter("senderName");
        final String senderAddress = request.getParameter("senderAddress");

        final String tlsEnabled = request.getParameter("tlsEnabled");
        final String smtpsEnabled = request.getParameter("smtpsEnabled");

        if (props != null) {
            props.put("smtpHost", serverName);
            props.put("smtpPort", port);
            props.put("needAuthentication", needAuthentication);
            if (senderName != null) {
                props.put("senderName", senderName);
            }
            props.put("senderAddress", senderAddress);
            // SMTP credentials are included only when needAuthentication is "true". Otherwise
            // userName and password are ignored.
            if (needAuthentication) {
                props.put("smtpUserName", userName);
                props.put("smtpPassword", password);
            }
            // tlsEnabled and smtpsEnabled are always present in the map. Each is false unless its
            // parameter parses as true, so "yes" also gives false.
            if (tlsEnabled != null) {
                props.put("tlsEnabled", Boolean.valueOf(tlsEnabled));
            } else {
                props.put("tlsEnabled", Boolean.FALSE);
            }

            if (smtpsEnabled != null) {
                props.put("smtpsEnabled", Boolean.valueOf(smtpsEnabled));
            } else {
                props.put("smtpsEnabled", Boolean.FALSE);
            }
        }
        return props;
    }

    /**
     * Writes <operation><operationstatus>…</operationstatus><message>…</message></operation>
     * through the response writer and then closes it. That commits the response, so nothing more
     * can be written. Missing values become "NA" and "No Message Available".
     */
    public void generateXMLOutput(HttpServletRequest request, HttpServletResponse response, Properties outProps) throws Exception {
        try {
            String opStatusResult = outProps.getProperty("retOpStatusResult", "NA");
            String messageStr = outProps.getProperty("retMessageStr", "No Message Available");
            response.setHeader("Content-Type", "text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.print("<operation>");
            logger.log(Level.FINE, " Output Mesg from DC :: " + messageStr);
            // Both values are escaped before they are inserted. For example, the status "Failure"
            // and the message "a<b" give
            // <operationstatus>Failure</operationstatus><message>a&lt;b</message>.
            pout.print("<" + "OPERATIONSTATUS".toLowerCase() + ">" + replaceSPLChar(opStatusResult) + "</" + "OPERATIONSTATUS".toLowerCase() + ">");
            pout.print("<" + "MESSAGE".toLowerCase() + ">" + replaceSPLChar(messageStr) + "</" + "MESSAGE".toLowerCase() + ">");
            pout.print("</operation>");

            pout.close();
            return;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to generate xml.", e);
            throw e;
        }
    }

    //Replace Special char & < > " as given below.
    // & = &amp;
    // < = &lt;
    // > = &gt;
    // " = &quot;
    private String replaceSPLChar(String replaceStr) throws Exception {
        // Null and empty strings are returned unchanged. The four patterns contain no regex
        // metacharacters, so replaceAll treats them as plain text here.
        if (replaceStr != null && !("").equals(replaceStr)) {
            // The ampersand must be replaced first. Otherwise the entities added below would be
            // escaped a second time. Example: "a<b" becomes "a&lt;b", and an input of "&lt;"
            // becomes "&amp;lt;".
            replaceStr = replaceStr.replaceAll("&", "&amp;");
            replaceStr = replaceStr.replaceAll("<", "&lt;");
            replaceStr = replaceStr.replaceAll(">", "&gt;");
            replaceStr = replaceStr.replaceAll("\"", "&quot;");
        }
        return replaceStr;
    }

    /* Writes the product version details, for MSP and non MSP versions, as XML */
    public static void getDCServerVersionDetails(HttpServletRequest request,
                                                 HttpServletResponse response) {
        // Builds <DCVersionDetails><VersionInfo …/></DCVersionDetails>, with attributes for
        // product name, version, build number, the MSP flag and the installation directory, and
        // streams it through the output stream. Any exception is only printed, so the client may
        // get an empty or partial body.
        try {
            ServletOutputStream out = response.getOutputStream();
            DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
            Document responseDoc = genealUtil.createDocument(null);
            Element root = responseDoc.createElement("DCVersionDetails");

            Element e = responseDoc.createElement("VersionInfo");
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

            e.setAttribute("productname", ProductUrlLoader.getInstance().getValue("title"));
            e.setAttribute("productversion", ProductUrlLoader.getInstance().getValue("productversion"));
            e.setAttribute("buildnumber", ProductUrlLoader.getInstance().getValue("buildnumber"));
            e.setAttribute("isMSP",String.valueOf( isMSP));
            e.setAttribute("dcServerLocation", SyMUtil.getInstallationDir());
            root.appendChild(e);
            responseDoc.appendChild(root);
            // The content type is set before the document is written, because headers cannot
            // change once streaming has committed the response.
            response.setContentType("text/xml");
            genealUtil.writeDocToStream(responseDoc, out);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getAllCustomerID(HttpServletRequest request,
                                  HttpServletResponse response) throws ServletException, IOException {

        try {
            // Passes a null Criteria to the customer lookup and converts the resulting DataObject
            // to XML.
            DataObject data = CustomerInfoUtil.getInstance().getCustomerInfoDOForAPI((Criteria) null);
            // The XML is buffered first so that Content-Length can be set to its exact size before
            // any bytes reach the client.
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            Do2XmlConverter.transform(data, bytestream, "DCOperationsServlet", true);
            response.setContentLength(bytestream.size());
            bytestream.writeTo(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the server config details of an integrated product.
     * <ul>
     * <li>serverName - should not be empty
     * </ul>
     *
     * @param request  -- Http Request
     * @param response -- Http Response
     */
    private void addServerConfig(HttpServletRequest request,
                                 HttpServletResponse response, Properties resultProps) {
        // Checks the required parameters in a fixed order: serverName, serverPort, serverProtocol,
        // then pname. The first one that is missing or blank sets Failure and stops.
        // Whitespace-only values count as empty.
        try {
            Properties serverProps = new java.util.Properties();
            String serverName = request.getParameter("serverName");
            String serverPort = request.getParameter("serverPort");
            String serverProtocol = request.getParameter("serverProtocol");
            String isPlugInMode = request.getParameter("isPlugInMode");
            String isShowLeftTree = request.getParameter("isShowLeftTree");
            String pname = request.getParameter("pname");
            if (serverName == null || serverName.trim().length() == 0) {
                resultProps.setProperty("retOpStatusResult", "Failure");
                resultProps.setProperty("retMessageStr", "Server Name is Empty");
                return;
            }
            if (serverPort == null || serverPort.trim().length() == 0) {
                resultProps.setProperty("retOpStatusResult", "Failure");
                resultProps.setProperty("retMessageStr", "Server Port is Empty");
                return;
            }
            if (serverProtocol == null || serverProtocol.trim().length() == 0) {
                resultProps.setProperty("retOpStatusResult", "Failure");
                resultProps.setProperty("retMessageStr", "Server Protocol is Empty");
                return;
            }
            if (pname == null || pname.trim().length() == 0) {
                resultProps.setProperty("retOpStatusResult", "Failure");
                resultProps.setProperty("retMessageStr", "Product Name is Empty");
                return;
            }
            // isPlugInMode defaults to "false". Its string value is stored with the settings and
            // also passed to the plugin parameter and column trim updates.
            if (isPlugInMode == null || isPlugInMode.trim().length() == 0) {
                isPlugInMode = "false";
            }
            serverProps.put("serverName", serverName);
            serverProps.put("serverPort", serverPort);
            serverProps.put("serverProtocol", serverProtocol);
            serverProps.put("isPlugInMode", isPlugInMode);
            if (isShowLeftTree != null) {
                serverProps.put("isShowLeftTree", isShowLeftTree);
            }

            // The product name from the request is mapped to an application name. The server
            // settings are stored under that application name, while the plugin parameters stay
            // keyed by pname.
            String appname = SolutionUtil.getInstance().getProductAppName(pname);
            SolutionUtil.getInstance().addOrUpdateServerSettings(appname, serverProps);
            SolutionUtil.getInstance().addOrUpdatePluginParams(pname, isPlugInMode);
            SolutionUtil.getInstance().updateColumnTrimStatusForPulgin(isPlugInMode);
            // Only when isShowLeftTree is sent does the stored left-tree option get read back and
            // copied into the session attribute isLeftTreeEnable.
            if (isShowLeftTree != null) {
                boolean isEnabled = SolutionUtil.getInstance().getLeftTreeOption(appname,true);
                if(request.getSession()!=null) {
                    request.getSession().setAttribute("isLeftTreeEnable",isEnabled);
                }
            }
            resultProps.setProperty("retOpStatusResult", "Success");
            resultProps.setProperty("retMessageStr", "Sucessfully saved server details");

        } catch (Exception e) {
            e.printStackTrace();
            resultProps.setProperty("retOpStatusResult", "Failure");
            resultProps.setProperty("retMessageStr", "Problem while saving server details");
        }
    }

    /* Stores the license file from the request body and returns its file ID */
    private Long downloadLicenseFile(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Returns null unless SaveLicenseFile is "true". applyLicense treats that as a missing
        // license file.
        String filePath = null;
        WritableDataObject writableDataObject = new WritableDataObject();
        Long fileID = null;

        try {

            String licFileName = request.getParameter("fileName");

            String saveCheck = request.getParameter("SaveLicenseFile");
            if (saveCheck != null && saveCheck.equalsIgnoreCase("true")) {
                // The requested fileName is replaced by a fixed name. A random UUID folder keeps
                // concurrent uploads apart, and the stored path adds the current time to that
                // name.
                licFileName = "LicenseFromMSPLite.xml";
                UUID randomid = UUID.randomUUID();
                String folderName = FileService.dcFileTempFolder + File.separator + randomid;


                filePath = folderName + File.separator + licFileName + SyMUtil.getCurrentTime() + "_" + licFileName;

                String contentType = request.getContentType();

                BufferedInputStream rd = null;

                BufferedOutputStream bos = null;
                OutputStream outStream = null;

                try {

                    ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
                    // The whole request body is copied to the file, so the license must be sent as
                    // the raw body and not as a form field.
                    ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, request.getInputStream());
                    long fileSize = ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);

                    //Adding a expiry of 10 min
                    long expiryOffset = 10 * 60 * 1000;
                    long expiryTime = SyMUtil.getCurrentTimeInMillis() + expiryOffset;


                    Row fileDetailsRow = new FileAccess().constructFileDetailsRow(licFileName, filePath, contentType, fileSize, "", CustomerInfoUtil.getInstance().getCustomerId(), expiryTime, "License");

                    // generateValues assigns FILE_ID before the row is added, which is why the ID
                    // can be read from the row before DataAccess.add persists it.
                    DataAccess.generateValues(fileDetailsRow);
                    writableDataObject.addRow(fileDetailsRow);
                    fileID = (Long) fileDetailsRow.get("FILE_ID");
                    DataAccess.add(writableDataObject);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Properties resultProps = new Properties();
                    resultProps.put("retOpStatusResult", "Failure");
                    resultProps.put("retMessageStr", "Failed to save the license file.");
                    // The Failure document is written and the writer closed here before the
                    // exception is rethrown. applyLicense then sees a committed response and does
                    // not write a second one.
                    generateXMLOutput(request, response, resultProps);
                    throw new RuntimeException(e1);
                } finally {
                    try {
                        if (rd != null) {
                            rd.close();
                        }
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            throw e;
        }
        return fileID;
    }

    /**
     * True as soon as any entry contains a "shortfall" key. A null or empty list gives false.
     * Every entry must be a HashMap or the cast throws.
     */
    private boolean isShortfallPresent(ArrayList countDetails) {
        if (countDetails != null) {
            for (Object entry : countDetails) {
                if (((HashMap) entry).containsKey("shortfall")) {
                    return true;
                }
            }
        }
        return false;
    }

    /*Applies License to Plugin*/
    private void applyLicense(HttpServletRequest request, HttpServletResponse response,Long loginID) throws Exception {
        // Stores the uploaded license, asks the license service to upgrade, and answers with
        // Success or Failure. The message is wrapped in <ul>…</ul>, which is "<ul></ul>" when no
        // message was set.
        Properties hashOutput = new Properties();
        boolean isSuccess = false;
        String retMessageStr = "";
        try {
            Long fileID = downloadLicenseFile(request, response);
            logger.log(Level.INFO, "License file stored successfully - FileID : " + fileID);
            if (fileID != null) {

                Map<String, Object> licenseUpgradeDetails = new HashMap<>(5);
                try {
                    licenseUpgradeDetails.put("fileID", fileID);
                    LicenseOpService licenseOpService = LicenseOpFactoryProvider.getLicenseOpServiceObject();
                    // The upgrade is asked for with downgrade already confirmed and with SDP
                    // computers excluded, together with the stored file ID.
                    licenseUpgradeDetails.put("isDowngradeConfirmed", true);
                    licenseUpgradeDetails.put("excludeSDPComputers", true);
                    licenseUpgradeDetails = licenseOpService.upgradeLicense(licenseUpgradeDetails, CustomerInfoUtil.getInstance().getCustomerId(), DCCoreUserService.getInstance().getLoginDataForUser(loginID), request);
                    isSuccess = true;
                } catch (DCAPIException ex) {
                    logger.log(Level.SEVERE, "License validation Failure.", ex);
                }

                if (isSuccess) {
                    // A missing licenseUpgradeStatus throws here while being unboxed. The outer
                    // catch turns that into "Failed applying license file".
                    boolean licenseUpgradeStatus = (Boolean) licenseUpgradeDetails.get("licenseUpgradeStatus");
                    if (licenseUpgradeStatus) {
                        retMessageStr = "ManageEngine Desktop and MDM Plugin has been upgraded";
                        logger.log(Level.INFO, "License successfully upgraded");
                    } else {
                        isSuccess = false;
                        // The result becomes Failure, and each entry with a shortfall adds one
                        // <li>. For example, one "users" entry with managed 12 and purchased 10
                        // gives "<ul><li>technician alert</li></ul>". Types not listed here add
                        // nothing.
                        ArrayList countDetails = (ArrayList) licenseUpgradeDetails.getOrDefault("countDetails",null);
                        String shortfallMsg;
                        if (isShortfallPresent(countDetails)) {
                            for (Object entry : countDetails) {
                                HashMap endpointsCount = ((HashMap) entry);
                                String endpointType = ((String) endpointsCount.get("type"));
                                Object managed = endpointsCount.get("managed");
                                Object purchased = endpointsCount.get("purchased");
                                if (endpointsCount.containsKey("shortfall")) {
                                    if (endpointType.equalsIgnoreCase("users")) {
                                        shortfallMsg = I18N.getMsg("dc.license.technician_exceed_alert", new Object[]{managed, purchased, ProductUrlLoader.getInstance().getValue("displayname")});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    } else if (endpointType.equalsIgnoreCase("systems")) {
                                        shortfallMsg = I18N.getMsg("dc.license.managed_computer_limit_alert", new Object[]{managed, purchased});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    } else if (endpointType.equalsIgnoreCase("computers")) {
                                        shortfallMsg = I18N.getMsg("dc.license.managed_computer_limit_alert", new Object[]{managed, purchased});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    } else if (endpointType.equalsIgnoreCase("endpoints")) {
                                        shortfallMsg = I18N.getMsg("dc.license.managed_computer_limit_alert", new Object[]{managed, purchased});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    } else if (endpointType.equalsIgnoreCase("servers")) {
                                        shortfallMsg = I18N.getMsg("dc.license.managed_servers_limit_alert", new Object[]{managed, purchased});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    } else if (endpointType.equalsIgnoreCase("mdmDevices")) {
                                        shortfallMsg = I18N.getMsg("dc.license.managed_device_limit_exceed_alert", new Object[]{managed, purchased});
                                        retMessageStr = retMessageStr + "<li>" + shortfallMsg + "</li>";
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "License validation Failure. License file does not exist.");
                retMessageStr = "Failed applying license file.License file does not exist.";
            }
        } catch (Exception ex) {
            isSuccess = false;
            logger.log(Level.SEVERE, "Exception while applying license file ", ex);
            retMessageStr = "Failed applying license file";
        }
        if (isSuccess) {
            hashOutput.put("retOpStatusResult", "Success");
        } else {
            hashOutput.put("retOpStatusResult", "Failure");
        }
        hashOutput.put("retMessageStr", "<ul>" + retMessageStr + "</ul>");

        // When downloadLicenseFile has already written its own Failure document, the response is
        // committed and this second write is skipped.
        if (!response.isCommitted()) {
            generateXMLOutput(request, response, hashOutput);
        }

    }
}
