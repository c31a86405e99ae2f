/*
 * Exposes REST endpoints to manage compliance policy groups: listing, creating, editing, deleting,
 * copying a default template into a custom group, name lookup, profile listing, an existence
 * check, the next suggested name, and the profiles for a platform. Most handlers resolve the
 * customer id from the X-Customer request property (null or "all" gives null) and pass it, with
 * the caller's DCUser or user id where needed, to the ComplianceDataService field. Edit and delete
 * first ask the ComplianceDataService singleton whether the action on that group is restricted for
 * the caller, and answer 401 if it is. Failures are handled differently: listing rethrows them as
 * a 500, creation returns a status flag, and the other handlers let exceptions propagate.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("scap/compliance/policygroups")
public class PolicyGroupController {
    /**
     * Logger shared with the compliance result endpoints; sourceClass tags each entry with this
     * controller's name.
     */
    private static Logger complianceLogger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = PolicyGroupController.class.getName();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    /**
     * Service instance owned by this controller; all data operations go through it, while the
     * restriction checks use ComplianceDataService.getInstance().
     */
    ComplianceDataService complianService = new ComplianceDataService();

    @GET
    @Produces("application/getPolicyGrpList.v1+json")
    @CustomerSegmented
    public ArrayList<HashMap<String, Object>> getPolicyGrpList(@Context ContainerRequestContext requestContext) {
        String sourceMethod = "getPolicyGrpList";
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        // Parsed outside the try block, so a non-numeric X-Customer value throws
        // NumberFormatException directly and is not wrapped into the 500 below.
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetching policy group lists");
        try {
            result = complianService.getPolicyGrpList(custId);
        } catch (Exception ex) {
            SyMLogger.error(complianceLogger, sourceClass, sourceMethod, "Exception while fetching policy groups", ex);
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        }
        return result;
    }


    @POST
    @Consumes("application/createPolicyGrp.v1+json")
    @Produces("application/createPolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String, Object> createPolicyGroup(HashMap<String, Object> profilesMap, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        String sourceMethod = "createPolicyGroup";
        // The caller comes from the injected SecurityContext here, whereas deletePolicyGrp reads
        // the principal from the request context.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        HashMap<String, Object> result = new HashMap<>();
        try {
            SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Creating policy group");
            String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
            // Parsed inside the try block, so a bad customer value also ends in the status-false
            // reply instead of an exception.
            Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
            result = complianService.createPolicyGroup(profilesMap, custId, dcUser);
        } catch (Exception e) {
            SyMLogger.error(complianceLogger, sourceClass, sourceMethod, "Exception while creating policy group", e);
            // If the service call throws, result is still the empty map created above, so the
            // reply body is just status false and is sent with a normal response rather than an
            // error status.
            result.put("status", false);
        }
        return result;
    }

    @POST
    @Path("/{GROUP_ID}")
    @Consumes("application/editPolicyGrp.v1+json")
    @Produces("application/editPolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String, Object> editPolicyGrp(@PathParam("GROUP_ID") Long policyGrpId, HashMap<String, Object> profilesMap, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
        HashMap<String, Object> result = new HashMap<>();
        String sourceMethod = "editPolicyGrp";
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Modifing policy group for policyGrpId: " + policyGrpId);
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        // The restriction check uses the singleton, while the edit itself goes through the field
        // instance. A restricted group is logged as a warning and answered with 401.
        if (!ComplianceDataService.getInstance().isActionRestricted(policyGrpId,"policyGrp", dcUser)) {
            result = complianService.editPolicyGroup(policyGrpId, profilesMap, custId, dcUser);
        } else {
            // The warning goes through the com.adventnet SyMLogger rather than the imported
            // framework logger.
            com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, "editPolicyGrp", "userId: " + dcUser.getUserID() + "User Not Authorized");
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized", new String[0]);
        }
        return result;
    }

    @DELETE
    @Path("/{GROUP_ID}")
    @Produces("application/deletePolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String, String> deletePolicyGrp(@PathParam("GROUP_ID") Long policyGrpId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "deletePolicyGrp";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Deleting policy group, policyGrpId: " + policyGrpId);
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        // The delete runs only when the action is not restricted; otherwise control falls through
        // to the warning and the 401. There is no try block, so service exceptions propagate to
        // the caller.
        if (!ComplianceDataService.getInstance().isActionRestricted(policyGrpId,"policyGrp", dcUser)) {
            return complianService.deletePolicyGrp(policyGrpId, custId);
        }
        com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, "deletePolicyGrp", "userId: " + dcUser.getUserID() + "User Not Authorized");
        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized", new String[0]);

    }

    @POST
    @Path("/addDefaultTemplateToCustom")
    @Produces("application/addDefaultTemplateToCustom.v1+json")
    @CustomerSegmented
    public HashMap<String, Object> addDefaultTemplateToCustom(@QueryParam("defaultPolicyGrpId") Long defaultPolicyGrpId, @QueryParam("defaultPolicyGrpName") String defaultPolicyGrpName, @QueryParam("platform") Integer platform, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        String sourceMethod = "addDefaultTemplateToCustom";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Add default template to custom, policyGrpId: " + defaultPolicyGrpId + " policyGrpName: " + defaultPolicyGrpName);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // Only the numeric user id is forwarded for the template copy, not the whole DCUser.
        Long userId = dcUser.getUserID();
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        // No restriction check and no exception handling; whatever the service returns or throws
        // reaches the caller directly.
        return complianService.addDefaultTemplateToCustom(defaultPolicyGrpId, defaultPolicyGrpName, platform,custId, userId);
    }

    @GET
    @Path("/name")
    @Produces("text/plain")
    @CustomerSegmented
    public String getPolicyGrpName(@QueryParam("policyGrpId") Long policyGrpId, @QueryParam("refPolicyGrpId") Long refpolicyGrpId, @QueryParam("isDefault") Boolean isDefault, @Context ContainerRequestContext requestContext) {
        String sourceMethod = "getPolicyGrpName";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Get policy group name for policyGrpId: " + policyGrpId);
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        // policyGrpId wins when both are given, and refPolicyGrpId is only a fallback. For
        // example, 5 and 9 give 5, null and 9 give 9, and with neither given, null reaches the
        // service.
        Long pol_grp_id = (policyGrpId != null) ? policyGrpId :  refpolicyGrpId;
        return complianService.getPolicyGrpName(pol_grp_id, isDefault, custId);
    }

    @GET
    @Path("/{GROUP_ID}/profiles")
    @Produces("application/getProfilesListForPolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String, Object> getProfilesListForPolicyGrp(@PathParam("GROUP_ID") Long policyGrpId, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) {
        String sourceMethod = "getProfilesListForPolicyGrp";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch profiles list for policy group, policyGrpId: " + policyGrpId);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        // The whole DCUser is passed, so the service can apply per-user rules when it selects
        // profiles.
        return complianService.getProfilesListSelectedForPolicyGrp(policyGrpId, custId, dcUser);
    }

    @GET
    @Path("/isPolicyGroupPresent")
    @Produces("application/isPolicyGrpPresent.v1+json")
    @CustomerSegmented
    public Boolean isPolicyGrpPresent(@QueryParam("grpName") String grpName, @QueryParam("policyGrpId") Long policyGrpId, @Context ContainerRequestContext requestContext) {
        String sourceMethod = "isPolicyGrpPresent";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Validate whether policy group is present, policyGrpId: " + policyGrpId);
        // Both the name and the group id go to the service, so an existing group can be told apart
        // from another one that has the same name.
        return complianService.isPolicyGrpPresent(grpName, policyGrpId);
    }

    @GET
    @Path("/nextGroupPolicyName")
    @Produces("application/nextGroupPolicyName.v1+json")
    public HashMap nextGroupPolicyName() throws DataAccessException {
        String sourceMethod = "nextGroupPolicyName";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch next policy group name");
        // The name is wrapped under the key label so that the JSON body is an object, for example
        // {"label": name}, rather than a bare string.
        HashMap response = new HashMap();
        String nextGroupPolicyName = complianService.nextGroupPolicyName();
        response.put("label", nextGroupPolicyName);
        return response;
    }

    @GET
    @Path("/profilesList")
    @Produces("application/profilesList.v1+json")
    public HashMap getProfilesListForComplianceGroup (@QueryParam("platformId") int platformId) {
        HashMap profilesList = complianService.getProfilesListForPlatform(platformId);
        return profilesList;
    }
}
