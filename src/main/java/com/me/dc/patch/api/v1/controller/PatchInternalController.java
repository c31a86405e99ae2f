/*
 * Exposes internal patch and vulnerability maintenance operations as POST endpoints under
 * /patch/internal, plus one GET that lists enabled features. Almost every handler is a one-line
 * delegation to a PatchInternalService created with the controller, passing the request body map
 * or nothing and returning the service's InternalSettingsResponse as JSON. Access is gated per
 * method by annotations: most require All_Managed_Computer with PatchMgmt_Admin, and the two
 * vulnerability retention endpoints require VulnerabilityMgmt_Admin instead. The security feed and
 * deployment log handlers do their own work here. They read the customer id from the injected
 * request context or validate and parse the body before calling the service.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.patch.api.v1.service.PatchInternalService;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/patch/internal")
public class PatchInternalController {

    private Logger                logger   = Logger.getLogger(PatchInternalController.class.getName());
    private PatchInternalService service = new PatchInternalService();

    /**
     * Injected by JAX-RS and read only by the security feed handlers, which take the customer id
     * from it.
     */
    @Context
    private ContainerRequestContext requestContext;

    public PatchInternalController() {
    }

    @GET
    @Path("/enabledFeatures")
    @Produces("application/json")
    @NotDemoMode
    public List<String> getEnabledFeatures() {
        // Returns the service's list unchanged, serialized as a JSON array of strings.
        return service.getEnabledFeatures();
    }

    @POST
    @Path("/updateScanSettings")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse updateScanSettings(Map<String, String> params) {
        // The JSON body arrives as a string-to-string map and is passed whole to the service,
        // which is left to check its keys and values.
        return service.updateScanSettings(params);
    }

    @POST
    @Path("/generatePatchReports")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse generatePatchReports() {
        return service.generatePatchReports();
    }

    @POST
    @Path("/disableRoadMap")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse disableRoadMap() {
        return service.disableRoadMap();
    }

    @POST
    @Path("/addMetaParams")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse addMetaParams(Map<String, String> metaParams) {
        return service.addMetaParams(metaParams);
    }

    @POST
    @Path("/enableBIOSForAPD")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    public InternalSettingsResponse enableBIOSForAPD(Map<String, String> params) {
        return service.enableBIOSForAPD(params);
    }

    @POST
    @Path("/hideSecurityFeeds")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    public InternalSettingsResponse hideSecurityFeeds() throws Exception {
        // Any failure in resolving the customer id or in the service propagates unwrapped, since
        // this method declares throws Exception.
        PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        // The true flag selects hiding; showSecurityFeeds calls the same service method with
        // false.
        return service.hideSecurityFeeds(true, customerId);
    }

    @POST
    @Path("/showSecurityFeeds")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    public InternalSettingsResponse showSecurityFeeds() throws DCAPIException {
        // A DCAPIException is rethrown as is so its own code and message reach the client. Any
        // other exception is replaced by a generic internal error, which drops the original cause.
        try {
            PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
            Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
            return service.hideSecurityFeeds(false, customerId);
        } catch (DCAPIException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }


    @POST
    @CustomerSegmented
    @Path("/deleteDeploymentLog")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    public String deleteDeploymentLogUsingTime(Map deleteParams) throws DCAPIException {
        try {
            // A null body or a body without deleteDateTime is rejected before the service is
            // called.
            if (deleteParams == null || !deleteParams.containsKey("deleteDateTime")) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Provide delete Date time");
            }
            // The value must be a JSON string of digits, for example "1000" parses to 1000. A JSON
            // number fails the String cast, and a non-numeric string fails parseLong. Both fall to
            // the generic catch below and become an internal error.
            Long deleteDateTimeMills = Long.parseLong((String) deleteParams.get("deleteDateTime"));
            Integer size = service.deleteDeploymentLogUsingTime(deleteDateTimeMills);
            // The count returned by the service is put into plain text, for example 3 gives "3
            // collection deployment logs deleted".
            return size + " collection deployment logs deleted";
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    @POST
    @Path("/addPatchDbParams")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse addPatchDbParams(Map<String, String> PatchDbParams) {
        return service.addPatchDbParams(PatchDbParams);
    }

    @POST
    @Path("/troubleshootingThreshold")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    @NotDemoMode
    public InternalSettingsResponse troubleshootingThreshold(Map<String, String> PatchDbParams) {
        // The endpoint path says threshold, but the body is handed to
        // addTroubleShootingMachineCount, so the expected keys are defined there.
        return service.addTroubleShootingMachineCount(PatchDbParams);
    }

    @POST
    @Path("/updatePatchResourceSummary")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"})})
    public InternalSettingsResponse updatePatchReportDetails(Map<String, String> params) {
        // The Java method name differs from both the path and the service call, and the path and
        // updatePatchResourceSummaryParams are what decide the behaviour.
        return service.updatePatchResourceSummaryParams(params);
    }

    @POST
    @Path("/vulnerabilityDataRetention")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "VulnerabilityMgmt_Admin"})})
    public InternalSettingsResponse retainVulnData(Map<String, String> payload) {
        // The retention payload is passed through as is, and deciding what it means is left to the
        // service.
        return service.retainVulnData(payload);
    }

    @POST
    @Path("/vulnerabilityDataRetentionPeriod")
    @Consumes("application/json")
    @Produces("application/json")
    @AllRolesMatched({@RolesAllowed({"All_Managed_Computer", "VulnerabilityMgmt_Admin"})})
    public InternalSettingsResponse updateVulnDataRetainPeriod(Map<String, String> payload) {
        // The same role gate as retainVulnData applies, with VulnerabilityMgmt_Admin in place of
        // PatchMgmt_Admin.
        return service.updateVulnDataRetainPeriod(payload);
    }
}
