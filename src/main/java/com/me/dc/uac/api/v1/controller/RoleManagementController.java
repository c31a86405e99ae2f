/*
 * Provides the role management REST endpoints, getting the service object from
 * RoleManagementFactoryProvider on every call rather than holding it in a field. Read endpoints
 * return role lists, role details, applicable modules and roles, and feature data straight from
 * that service. Add, update and delete build a JSONObject audit record, fill in the role name,
 * details and status as the call goes on, and write it through SecurityOneLineLogger in a finally
 * block, so a record is logged whether the call succeeds or throws. A DCAPIException also adds its
 * message as REMARK before being rethrown to the caller.
 */
package com.me.dc.uac.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.factory.RoleManagementFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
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

/**
 * Literal sub-paths such as roles-and-license-modules, applicable-modules and duplicateCheck take
 * precedence over the {roleID} template in JAX-RS matching, so they are not read as role IDs.
 */
@Path("roles")
public class RoleManagementController {

    @GET
    @Path("roles-and-license-modules")
    @Produces("application/aaaRolesLicenseModules.v1+json")
    public Response getRolesAndLicenseModules() throws DCAPIException {
        return Response.status(Response.Status.OK).entity(RoleManagementFactoryProvider.getRoleManagementServiceObject().getRolesAndLicenseModules()).build();
    }

    /**
     * roleID is bound as a Long, so a non-numeric path segment fails conversion and JAX-RS answers
     * 404 before this method runs.
     */
    @GET
    @Path("{roleID}")
    @Produces("application/aaaRoleNames.v1+json")
    public Response getRoleDetail(@PathParam("roleID")Long roleID) throws DCAPIException{
        return  Response.status(Response.Status.OK).entity(RoleManagementFactoryProvider.getRoleManagementServiceObject().getRoleDetailsMap(roleID)).build();
    }

    /**
     * Without a sub-path this returns details for all roles, using the no-argument form of
     * getRoleDetailsMap.
     */
    @GET
    @Produces("application/umRoles.v1+json")
    public Response getRoles() {
        return  Response.status(Response.Status.OK).entity(RoleManagementFactoryProvider.getRoleManagementServiceObject().getRoleDetailsMap()).build();
    }

    @POST
    @Consumes("application/addRole.v1+json")
    @Produces("application/addRole.v1+json")
    @RestrictMatched("Probe")
    public Map addRole(Map roleDetailMap,@Context ContainerRequestContext requestContext,@Context HttpServletRequest httpServletRequest) throws DCAPIException {
        SecurityContext sc = requestContext.getSecurityContext();
        DCUser dU = (DCUser) sc.getUserPrincipal();
        JSONObject obj = new JSONObject();///No I18N
        obj.put("ROLE_NAME", roleDetailMap.get("roleName"));///No I18N
        Map responseMap;
        try {
          responseMap = RoleManagementFactoryProvider.getRoleManagementServiceObject().addRole(roleDetailMap,dU.getName(),httpServletRequest);
          // The readable role details are looked up from the request's roleDetails map only after
          // addRole returns, so a failed add leaves ROLE_DETAILS out of the audit record.
          obj.put("ROLE_DETAILS", RoleManagementFactoryProvider.getRoleManagementServiceObject().getAaaRoleNames((Map) roleDetailMap.get("roleDetails")));///No I18N
          // successCode wins when both keys are present; if the response holds neither, the audit
          // record has no STATUS entry.
          if(responseMap.containsKey("successCode")){
            obj.put("STATUS", responseMap.get("successCode"));///No I18N
          } else if(responseMap.containsKey("errorCode")){
            obj.put("STATUS", responseMap.get("errorCode"));///No I18N
          }
          return responseMap;
        } catch (DCAPIException dcAPIException) {
          obj.put("REMARK", dcAPIException.getMessage());
          throw dcAPIException;
        } finally {
          // Runs after the return value is chosen or the exception is thrown; exceptions other
          // than DCAPIException are also logged here, but without a REMARK.
          SecurityOneLineLogger.log("User_Management", "Role_Addition", obj, Level.INFO);///No I18N
        }
    }

    @PUT
    @Consumes("application/updateRole.v1+json")
    @Produces("application/updateRole.v1+json")
    @RestrictMatched("Probe")
    public Map updateRole(Map roleDetailMap,@Context ContainerRequestContext requestContext,@Context HttpServletRequest httpServletRequest) throws DCAPIException {
        SecurityContext sc = requestContext.getSecurityContext();
        DCUser dU = (DCUser) sc.getUserPrincipal();
        JSONObject obj = new JSONObject();///No I18N
        obj.put("ROLE_NAME", roleDetailMap.get("roleName"));///No I18N
        String existingRoleName;
        try {
          // roleId must be a String in the request map for this cast and Long.parseLong to work;
          // any failure, including a missing ID, non-numeric text or a database error, falls back
          // to "--" so the update still goes ahead.
          existingRoleName = (String) DBUtil.getValueFromDB("UMRole", "UM_ROLE_ID", Long.parseLong((String) roleDetailMap.get("roleId")), "UM_ROLE_NAME");///No I18N
        } catch (Exception exception1) {
          existingRoleName = "--";///No I18N
        }
        // The name stored before the update is logged next to the requested ROLE_NAME, so a rename
        // shows both the old and the new name.
        obj.put("EXISTING_ROLE_NAME", existingRoleName);///No I18N
        Map responseMap;
        try {
          responseMap = RoleManagementFactoryProvider.getRoleManagementServiceObject().updateRole(roleDetailMap, dU.getName(), httpServletRequest);
          obj.put("ROLE_DETAILS", RoleManagementFactoryProvider.getRoleManagementServiceObject().getAaaRoleNames((Map) roleDetailMap.get("roleDetails")));///No I18N
          if (responseMap.containsKey("successCode")) {
            obj.put("STATUS", responseMap.get("successCode"));///No I18N
          } else if (responseMap.containsKey("errorCode")) {
            obj.put("STATUS", responseMap.get("errorCode"));///No I18N
          }
          return responseMap;
        } catch (DCAPIException dcAPIException) {
          obj.put("REMARK", dcAPIException.getMessage());
          throw dcAPIException;
        } finally {
          SecurityOneLineLogger.log("User_Management", "Role_Modification", obj, Level.INFO);///No I18N
        }
    }

    @DELETE
    @Path("{roleID}")
    @Produces("application/deleteRole.v1+json")
    @RestrictMatched("Probe")
    public Response deleteRole(@PathParam("roleID")String roleID,@Context ContainerRequestContext requestContext,@Context HttpServletRequest httpServletRequest) throws DCAPIException {
        SecurityContext sc = requestContext.getSecurityContext();
        DCUser dU = (DCUser) sc.getUserPrincipal();
        JSONObject obj = new JSONObject();///No I18N
        String roleName;
        try {
          // Unlike updateRole, the path's String ID is passed to the lookup as is, and any failure
          // again records the name as "--".
          roleName = (String) DBUtil.getValueFromDB("UMRole", "UM_ROLE_ID", roleID, "UM_ROLE_NAME");///No I18N
        } catch (Exception exception1) {
          roleName = "--";///No I18N
        }
        obj.put("ROLE_NAME", roleName);///No I18N
        Response response;
        try {
          response = RoleManagementFactoryProvider.getRoleManagementServiceObject().deleteRole(String.valueOf(roleID), dU.getName(), httpServletRequest);
          // The audit STATUS here is the HTTP status code of the service's Response, not a success
          // or error code from a map.
          obj.put("STATUS", response.getStatus());///No I18N
          return response;
        } catch (DCAPIException dcAPIException) {
          obj.put("REMARK", dcAPIException.getMessage());
          throw dcAPIException;
        } finally {
          SecurityOneLineLogger.log("User_Management", "Role_Deletion", obj, Level.INFO);///No I18N
        }
    }

    @GET
    @Path("applicable-modules")
    @Produces("application/applicableModules.v1+json")
    public Map<String, Boolean> getApplicableModules(@QueryParam("roleId") String roleId) throws DCAPIException {
        // The single query parameter is wrapped in a map under roleId, and a missing parameter
        // leaves a null value there.
        Map<String, String> roleMap = new HashMap<>();
        roleMap.put("roleId", roleId);   //No I18N
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getApplicableModules(roleMap);
    }

    @GET
    @Path("applicable-roles")
    @Produces("application/applicableRoles.v1+json")
    public List<Map> getApplicableRoles() {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getApplicableRoles();
    }

    @GET
    @Path("duplicateCheck")
    @Produces("application/duplicateCheck.v1+json")
    public Map<String,Boolean> isRoleNameExist(@QueryParam("roleName") String roleName) throws DCAPIException {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().isRoleNameExist(roleName);
    }

    /**
     * The DefaultAdministratorRoleCheck literal segment keeps this path apart from the
     * {roleID}/... endpoints.
     */
    @GET
    @Path("DefaultAdministratorRoleCheck/{roleID}")
    @Produces("application/DefaultAdministratorRoleCheckResult.v1+json")
    public Map<String,Boolean> isDefaultAdministratorRole(@PathParam("roleID") Long roleID) {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().isDefaultAdministratorRole(roleID);
    }

    @GET
    @Path("features")
    @Produces("application/aaaRoleModuleFeatures.v1+json")
    public Map<String, Object> getFeatureRoles(@QueryParam("moduleId") Long moduleId, @QueryParam("accessLevel") int accessLevel) throws DataAccessException {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getFeatureRoles(moduleId, accessLevel, null);
    }

    /**
     * Same service call as the overload above, but scoped to the role ID taken from the path.
     */
    @GET
    @Path("{roleID}/features")
    @Produces("application/aaaRoleModuleFeatures.v1+json")
    public Map<String, Object> getFeatureRoles(@PathParam("roleID") Long roleId, @QueryParam("moduleId") Long moduleId, @QueryParam("accessLevel") int accessLevel) throws DataAccessException {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getFeatureRoles(moduleId, accessLevel, roleId);
    }

    @GET
    @Path("{roleID}/details")
    @Produces("application/aaaRoleDetails.v1+json")
    public Map<String, Object> getRoleDetails(@PathParam("roleID") Long roleId) throws Exception {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getRoleDetails(roleId);
    }

    @GET
    @Path("{roleID}/featureDetails")
    @Produces("application/aaaRoleModuleFeatureDetails.v1+json")
    public Map<String, Object> getFeatureRolesDetails(@PathParam("roleID") Long roleId, @QueryParam("moduleId") Long moduleId) throws Exception {
        return RoleManagementFactoryProvider.getRoleManagementServiceObject().getFeatureDetails(moduleId, roleId);
    }
}
