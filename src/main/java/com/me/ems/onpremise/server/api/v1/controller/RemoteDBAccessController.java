/*
 * A JAX-RS resource under the "database" path, open only to the Common_Write role, that manages
 * remote database access: it reports the caller's permission and the current remote DB user
 * details, checks whether a computer name exists, saves an allowed computer name, resets the
 * remote DB password and revokes a computer's access. Each handler reads the caller from the
 * security context and hands the work to RemoteDBAccessService or RemoteDBAccessUtil. The save,
 * reset and revoke handlers write a security one-line log record with a SUCCESS or FAILURE remark.
 * Before the password is changed, the caller's own login password is checked through
 * CommonOnpremiseService.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.common.api.v1.service.CommonOnpremiseService;
import com.me.ems.onpremise.server.api.v1.service.RemoteDBAccessService;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@RolesAllowed(value = {"Common_Write"})
@Path("database")
public class RemoteDBAccessController {
  // One service instance serves every handler of this controller instance.
  RemoteDBAccessService remoteDBAccessService = new RemoteDBAccessService();
  // Injected by JAX-RS; the handlers cast its principal to User, so the authenticated principal
  // must be a User.
  @Context
  SecurityContext securityContext;

  //Get Remote DB Authentication Details
  @POST
  @Path("securityAuthentication")
  @Consumes("application/getUserAuthPermission.v1+json")
  @Produces("application/userAuthPermission.v1+json")
  public Response getLoginUserPermission(Map userInfo) throws APIException {
    // Login and domain come from the authenticated user, not the request body; userInfo is passed
    // through unchanged.
    User user = (User) securityContext.getUserPrincipal();
    String loginName = user.getName();
    String domainName = user.getDomainName();
    return remoteDBAccessService.getLoginUserPermission(loginName, domainName, userInfo);
  }

  // Get remote db user info
  @GET
  @Path("remote-db")
  @Produces("application/getRemoteDBUserStatus.v1+json")
  public Hashtable getRemoteDBUserInfo() throws APIException {
    return remoteDBAccessService.getRemoteDBUserDetails();
  }

  //Checking if the remote computer name given by user exists
  @GET
  @Path("remote-db/computer-name-exist")
  @Produces("application/remoteDBComputerNameExist.v1+json")
  public Map<String, Boolean> remoteDBComputerNameExist(@QueryParam("remoteDBComputerName") String remoteDBComputerName) throws APIException {
    // A missing or empty parameter gives 412 PRECONDITION_FAILED with GENERIC0003, before any
    // lookup runs.
    if (remoteDBComputerName == null || remoteDBComputerName.isEmpty()) {
      throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003", "dc.rest.api_param_missing", "remoteDBComputerName");
    }
    Map<String, Boolean> responseMap = new HashMap<>();
    // The reply has the shape {"computerNameExist": true} or {"computerNameExist": false}.
    responseMap.put("computerNameExist", RemoteDBAccessUtil.isComputerExist(remoteDBComputerName));
    return responseMap;
  }

  // Save remote DB computer name
  @POST
  @Path("remote-db")
  @Consumes("application/saveRemoteComputerName.v1+json")
  @Produces("application/saveRemoteComputerNameStatus.v1+json")
  public Response saveRemoteComputerName(Map computerInfo) throws APIException {
    JSONObject logData = new JSONObject();
    Hashtable savedStatus = new Hashtable();
    User user = (User) securityContext.getUserPrincipal();

    // The request key whose presence decides which branch runs below; its value is the new remote
    // DB password.
    String pwd = "password"; //No I18N
    String userName = user.getName();
    String domainName = user.getDomainName();
    Long userID = user.getUserID();
    String computerName = (String) computerInfo.get("remoteDBComputerName");
    // Only null is rejected here; an empty name goes on to the reserved-name checks.
    if (computerName == null) {
      throw new APIException(Response.Status.PRECONDITION_FAILED, "GENERIC0003", "dc.rest.api_param_missing", "remoteDBComputerName");
    }
    // Names are trimmed before comparing, so " ALL " is rejected as REMOTEDB008.
    if (computerName.trim().equalsIgnoreCase("all")) {
      throw new APIException("REMOTEDB008");
    }
    if (computerName.trim().equalsIgnoreCase("localhost") || computerName.trim().equals("127.0.0.1")) {
      throw new APIException("REMOTEDB009");
    }
    // REMARK starts as SUCCESS and is switched to FAILURE on the paths that fail.
    logData.put("DOMAIN_NAME", domainName);
    logData.put("AUTH_TYPE", user.getAuthType());
    logData.put("REMARK", "SUCCESS");
    logData.put("COMPUTER_NAME", computerName);
    // With a new password in the body, the caller's login password (key "userPassword") is
    // validated first, then the password is reset and the name saved, and both result tables are
    // merged into savedStatus.
    if (computerInfo.containsKey(pwd)) {
      String userPassword = (String) computerInfo.get("userPassword");
      new CommonOnpremiseService().validateUserCredentials(userName, domainName, userPassword);
      String newPassword = (String) computerInfo.get(pwd);
      savedStatus.putAll(remoteDBAccessService.resetRemoteDBAccessPassword(userName, newPassword));
      savedStatus.putAll(remoteDBAccessService.saveRemoteComputerName(userName, userID, computerName));
    }
    else {
      try {
        // Without a new password, saving needs a remote DB password that has already been set.
        String dbUserName = RemoteDBAccessUtil.getRemoteDBUserName();
        String password = RemoteDBAccessUtil.getRemoteDBPassword();
        // A null or empty password, or one equal to the DB user name, counts as not set; the
        // failure is logged here and REMOTEDB005 is thrown.
        if (password == null || password.isEmpty() || password.equals(dbUserName)) {
          logData.put("REMARK", "FAILURE");
          SecurityOneLineLogger.log("Server", "Save_remoteDBAccess", logData, Level.INFO);
          throw new APIException("REMOTEDB005");
        }
        savedStatus = remoteDBAccessService.saveRemoteComputerName(userName, userID, computerName);
        logData.put("SAVED_STATUS",savedStatus);
      } catch (Exception e) {
        // The REMARK check stops a second log record for the REMOTEDB005 case; any other failure
        // is logged once here.
        if (!"FAILURE".equals(logData.get("REMARK"))) {
          logData.put("REMARK", "FAILURE");
          SecurityOneLineLogger.log("Server", "Save_remoteDBAccess", logData, Level.INFO);
        }
        // An APIException is rethrown as it is to keep its error code; other exceptions are
        // wrapped.
        if (e instanceof APIException) {
          throw (APIException) e;
        }
        throw new APIException(e);
      }
    }
    // Reached only when neither branch threw.
    SecurityOneLineLogger.log("Server", "Save_remoteDBaccess", logData, Level.INFO);
    // Returns 201 CREATED with the status table from the service.
    return Response.status(Response.Status.CREATED).entity(savedStatus).build();
  }

  //RESET PASSWORD IN REMOTE DB
  @PUT
  @Path("remote-db")
  @Consumes("application/resetPassword.v1+json")
  @Produces("application/resetPasswordStatus.v1+json")
  public Hashtable resetRemoteDBAccessPassword(Map computerInfo) throws APIException {
    User user = (User) securityContext.getUserPrincipal();
    String userName = user.getName();
    String domainName = user.getDomainName();
    String userPassword = (String) computerInfo.get("userPassword");
    // Credentials are checked before logData exists, so a failed check throws here and writes no
    // log record.
    new CommonOnpremiseService().validateUserCredentials(userName, domainName, userPassword);
    String newPassword = (String) computerInfo.get("password");

    JSONObject logData = new JSONObject();
    logData.put("DOMAIN_NAME", user.getDomainName());
    logData.put("AUTH_TYPE", user.getAuthType());
    // The finally block logs every outcome; only an APIException sets FAILURE, so any other
    // exception is logged with no REMARK.
    try {
      Hashtable hashtable = remoteDBAccessService.resetRemoteDBAccessPassword(userName, newPassword);
      logData.put("REMARK", "SUCCESS");
      return hashtable;
    } catch (APIException ex) {
      logData.put("REMARK", "FAILURE");
      throw ex;
    } finally {
      SecurityOneLineLogger.log("Server", "PwdUpd_in_remoteDB", logData, Level.INFO);
    }
  }


  //Revoke remote DB access for the given computer id
  @DELETE
  @Path("remote-db/{id}")
  @Consumes("application/revokeRemoteDBAccess.v1+json")
  @Produces("application/revokeRemoteDBAccessStatus.v1+json")
  public Hashtable revokeRemoteDBAccess(@Context ContainerRequestContext containerRequestContext, @PathParam("id") String computer_id) throws APIException {
    // Here the principal comes from the per-request context instead of the injected field.
    User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
    String userName = user.getName();
    JSONObject logData = new JSONObject();
    logData.put("DOMAIN_NAME", user.getDomainName());
    logData.put("AUTH_TYPE", user.getAuthType());
    // The path id is logged exactly as received.
    logData.put("COMPUTER_ID", computer_id);
    try {
      Hashtable hashtable = remoteDBAccessService.revokeRemoteDBAccess(userName, computer_id);
      logData.put("REMARK", "SUCCESS");
      return hashtable;
    } catch (APIException ex) {
      logData.put("REMARK", "FAILURE");
      throw ex;
    } finally {
      SecurityOneLineLogger.log("Server", "Revoke_remoteDBAccess", logData, Level.INFO);
    }
  }

}
