/*
 * Serves read-only compliance results over REST: profile data and profile lists for one computer,
 * graph values for a computer within a custom group, for a whole custom group, and for one profile
 * on a computer. The three handlers that take both a computer and a group id run the same gate, in
 * the same order, before delegating to the shared ComplianceDataService field. They resolve the
 * customer id from the X-Customer request property, check the group against the caller's login,
 * confirm the caller manages the computer, and reject resources that LinuxPatchUtils.isARMResource
 * flags. Because of this order, an access failure is reported before the resource-type rejection.
 * Only getProfilesListForRes changes the service result, adding an isAccessible flag.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.LinuxPatchUtils;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("scap/compliance/result")
public class ComplianceResultController {

    /**
     * Shared logger for all compliance endpoints; sourceClass is passed with each method name, so
     * entries can be traced to this controller.
     */
    private static Logger complianceLogger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = ComplianceResultController.class.getName();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    /**
     * Each controller instance holds one service instance, and every endpoint here delegates its
     * data work to it.
     */
    ComplianceDataService complianService = new ComplianceDataService();

    @GET
    @Path("/profiles/{resourceId}")
    @Produces("application/getProfilesDataForRes.v1+json")
    @CustomerSegmented
    @ValidResource(pathParam = "resourceId", validateType = true, checkCustomerRel = true)
    public HashMap<String, Object> getProfilesDataForRes(@QueryParam("groupResourceId") Long groupResourceId, @PathParam("resourceId") Long resourceId, @QueryParam("filter") String filter, @Context ContainerRequestContext requestContext, @QueryParam("appFilter") String appFilter,@QueryParam("scanStatus") String scanStatus,@QueryParam("platformId") Long platformId) throws Exception {
        String sourceMethod = "getProfilesDataForRes";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch profiles data for resourceid: " + resourceId + " groupResourceId: " + groupResourceId);
        // X-Customer becomes the customer id: null, or "all" in any letter case, gives a null
        // custId, and anything else must parse as a long. For example "42" gives 42L and "ALL"
        // gives null, while "abc" throws NumberFormatException out of the handler.
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginId = dcUser.getLoginID(); // User Login ID
        VulUtil vulutil = VulUtil.getInstance();
        // The group scope is checked first; an exception from this call ends the request before
        // any computer-level check runs.
        vulutil.isCGInScope(groupResourceId, loginId);
        boolean isResourceAccessible = DCCoreUserHandler.isUserManagingComputer(loginId, resourceId);
        // A caller who does not manage this computer gets 401 UNAUTHORIZED, even when the group
        // check above passed.
        if (!isResourceAccessible) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "No access, User does not have access to resource", new String[0]);
        }
        // A resource that isARMResource reports true for is refused with a 500 status and a
        // not-found message; the check takes the id in string form.
        if(LinuxPatchUtils.getInstance().isARMResource(resourceId.toString())){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Resource Not Found", null);
        }
        // The filter, appFilter, scanStatus and platformId values are forwarded unchanged, so
        // absent query parameters reach the service as null.
        return complianService.getProfilesDataForRes(groupResourceId, resourceId, custId, filter, appFilter, scanStatus,platformId);
    }

    @GET
    @Path("/profilesList/{resourceId}")
    @Produces("application/getProfilesListForRes.v1+json")
    @CustomerSegmented
    @ValidResource(pathParam = "resourceId", validateType = true, checkCustomerRel = true)
    public HashMap<String, Object> getProfilesListForRes(@QueryParam("groupResourceId") Long groupResourceId, @QueryParam("collectionId") Long collectionId, @PathParam("resourceId") Long resourceId, @QueryParam("platformId") Long platformId, @QueryParam("applicabilityFilter") String applicabilityFilter, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getProfilesListForRes";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch profile list data for resourceid: " + resourceId + " groupResourceId: " + groupResourceId);
        // Same customer resolution and access gate as getProfilesDataForRes; the service is called
        // only after every check has passed.
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginId = dcUser.getLoginID(); // User Login ID
        VulUtil vulutil = VulUtil.getInstance();
        vulutil.isCGInScope(groupResourceId, loginId);
        boolean isResourceAccessible = DCCoreUserHandler.isUserManagingComputer(loginId, resourceId);
        if (!isResourceAccessible) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "No access, User does not have access to resource", new String[0]);
        }
        if(LinuxPatchUtils.getInstance().isARMResource(resourceId.toString())){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Resource Not Found", null);
        }
        HashMap<String, Object> benchmarkList = complianService.getProfilesListForRes(groupResourceId, collectionId, resourceId, custId, platformId, applicabilityFilter);

        // Login id of the group's creator, read from the CREATED_BY column of the CustomGroupExtn
        // row whose RESOURCE_ID equals groupResourceId.
        Long createdByUserId = (Long)DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", groupResourceId, "CREATED_BY");
        int groupCategory = CustomGroupingHandler.getCustomGroupCategory(groupResourceId);
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "VulnerabilityMgmt_Admin");
        HashMap policyCgDetails = complianService.getPolicyGrpCGDetails(groupResourceId, dcUser);
        // A non-creator gets true only if the group category is not 10, the caller holds the
        // VulnerabilityMgmt_Admin role, and isTargetGroupAccessible is not FALSE. A missing key
        // reads as null and does not block. For example, an admin who did not create a category-10
        // group gets false.
        if ((loginId.equals(createdByUserId) || groupCategory != 10) && isAdmin && policyCgDetails.get("isTargetGroupAccessible") != Boolean.FALSE) {
            benchmarkList.put("isAccessible", true);
        } else {
            benchmarkList.put("isAccessible", false);
            // The creator always ends with true, whatever their role or the target-group flag. For
            // example, a non-admin creator fails the isAdmin test and lands here; the flag is set
            // to false and then overwritten with true.
            if (loginId.equals(createdByUserId)) {
                benchmarkList.put("isAccessible", true);
            }
        }

        return benchmarkList;
    }

    @GET
    @Path("/resourceGraph/{resourceId}")
    @Produces("application/getGraphValuesForRes.v1+json")
    @CustomerSegmented
    @ValidResource(pathParam = "resourceId", validateType = true, checkCustomerRel = true)
    public HashMap<String, Object> getGraphValuesForRes(@QueryParam("groupResourceId") Long groupResourceId, @QueryParam("collectionId") Long collectionId, @PathParam("resourceId") Long resourceId, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getGraphValuesForRes";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch graph data for resourceid: " + resourceId + " groupResourceId: " + groupResourceId);
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginId = dcUser.getLoginID(); // User Login ID
        VulUtil vulutil = VulUtil.getInstance();
        vulutil.isCGInScope(groupResourceId, loginId);
        boolean isResourceAccessible = DCCoreUserHandler.isUserManagingComputer(loginId, resourceId);
        if (!isResourceAccessible) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "No access, User does not have access to resource", new String[0]);
        }
        if(LinuxPatchUtils.getInstance().isARMResource(resourceId.toString())){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Resource Not Found", null);
        }
        // Besides the login-based group check, this endpoint also checks the group against the
        // resolved customer id, and does so after the resource checks.
        VulUtil.getInstance().isCGInCustomerScope(groupResourceId, custId);
        return complianService.modifiedGraphValuesForResourceCG(groupResourceId, collectionId, resourceId, custId);
    }

    @GET
    @Path("/CGGraph")
    @Produces("application/getGraphValuesForCG.v1+json")
    @CustomerSegmented
    public HashMap<String, Object> getGraphValuesForCG(@QueryParam("groupResourceId") Long groupResourceId, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getGraphValuesForCG";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch graph data for custom group, groupResourceId: " + groupResourceId);
        String customerIDStr1 = (String)requestContext.getProperty("X-Customer");
        Long custId = (customerIDStr1 != null && !customerIDStr1.equalsIgnoreCase ("all")? Long.parseLong(customerIDStr1):null);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginId = dcUser.getLoginID(); // User Login ID
        VulUtil vulutil = VulUtil.getInstance();
        vulutil.isCGInScope(groupResourceId, loginId);
        VulUtil.getInstance().isCGInCustomerScope(groupResourceId, custId);
        // The login id goes to the service here, which the per-computer graph call does not do.
        return complianService.getGraphValuesForCG(groupResourceId, custId, loginId);
    }

    @GET
    @Path("/profilesGraph/{resourceId}")
    @Produces("application/getGraphValuesForProfile.v1+json")
    @ValidResource(pathParam = "resourceId", validateType = true, checkCustomerRel = true)
    public HashMap<String, Object> getGraphValuesForProfile(@QueryParam("profileId") Long profileId, @QueryParam("profileType") Integer profileType, @PathParam("resourceId") Long resourceId, @QueryParam("collectionId") Long collectionId) throws DCAPIException {
        String sourceMethod = "getGraphValuesForProfile";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch graph data for profile, resourceId: " + resourceId + " collectionId: " + collectionId + " profileId: " + profileId);
        if(LinuxPatchUtils.getInstance().isARMResource(resourceId.toString())){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Resource Not Found", null);
        }
        // When no collectionId or profileId is given, null is passed straight through to the
        // service.
        return complianService.getResultGraphDataForProfile(resourceId, collectionId, profileId, profileType);
    }

}
