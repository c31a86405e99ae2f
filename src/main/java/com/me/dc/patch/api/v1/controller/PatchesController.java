/*
 * Exposes the patch REST endpoints under "patch/", each as a thin JAX-RS method that reads its
 * inputs from path or query parameters, the JSON body or the injected request context, then hands
 * them to patchesService and returns that result as the response. Identity values (login ID,
 * customer ID or the whole DCUser) are pulled from the request context through patchRequestUtils
 * before delegating. Both helpers are fields created with the controller and shared by all of its
 * endpoints. Only getWinFPDetails adds its own logic: it maps an OS name to a feature-pack key and
 * converts unexpected failures into one API error.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotVMPProfessionalEdition;
import com.me.dc.patch.api.v1.model.patch.PatchSummary;
import com.me.dc.patch.api.v1.model.patch.WinFeatureUpdateDetails;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchesService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/")
public class PatchesController {

    /**
     * Package-private fields created once per controller instance and reused by every endpoint on
     * it.
     */
    PatchesService patchesService = new PatchesService();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    @GET
    @Path("patchDetails/{PATCH_ID}")
    @Produces({"application/patchDetails.v1+json"})
    public HashMap getPatchDetails(@PathParam("PATCH_ID") Long patchID ,@Context ContainerRequestContext requestContext) {
        return patchesService.getPatchDetails(patchID);
    }

    @GET
    @Path("bulletinDetails")
    @Produces({"application/bulletinDetails.v1+json"})
    public HashMap getBulletinDetails(@QueryParam("patchID") Long patchID, @QueryParam("bulletinID") String bulletinID ,@Context ContainerRequestContext requestContext) throws DCAPIException {
        return patchesService.getBulletinDetails(patchID, bulletinID);
    }

    @GET
    @CustomerSegmented
    @Path("applications")
    @Produces({"application/applications.v1+json"})
    public HashMap getApplicationsList(@QueryParam("platformID") Integer platformID, @QueryParam("installed") Boolean installed, @QueryParam("type") Integer type, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The customer comes from the request rather than a parameter; platformID, installed and
        // type stay null when their query parameters are omitted.
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        return patchesService.getApplicationsList(customerId, platformID, installed, type);
    }

    @GET
    @CustomerSegmented
    @Path("summary")
    @Produces({"application/summary.v1+json"})
    public PatchSummary patchTabCounts(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Login and customer IDs are both resolved before the call, so the service gets the
        // caller's identity and segment together.
        Long loginID = patchRequestUtils.getLoginIdFromReq(requestContext);
        Long customerID = patchRequestUtils.getCustomerIdFromReq(requestContext);
        return patchesService.patchTabCounts(loginID, customerID);
    }

    @GET
    @CustomerSegmented
    @Path("attentionRequiredPatchesCount")
    @Produces({"application/attentionRequiredPatchesCount.v1+json"})
    public HashMap<String,Integer> attentionRequiredPatchesCount(@Context ContainerRequestContext requestContext){
        // The counts are fetched without any login or customer value from this request.
        return patchesService.attentionRequiredPatchesCount();
    }

    @GET
    @Path("roadMap")
    @Produces({"application/roadMap.v1+json"})
    public HashMap getRoadMap(@QueryParam("pageName") String pageName ,@Context ContainerRequestContext requestContext) throws DCAPIException {
        return patchesService.getRoadMapDetails(pageName);
    }

    @GET
    @Path("criticalVulnerabilities")
    @Produces({"application/criticalVulnerabilities.v1+json"})
    public HashMap criticalVulnerabilities(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        return patchesService.getCriticalVulList();
    }

    @GET
    @Path("transformedPatchCriteria")
    @Produces({"application/transformedPatchCriteria.v1+json"})
    public Hashtable transformedPatchCriteria(@QueryParam("criteriaJSON") String criteriaJSON, @QueryParam("viewFilterID") String viewFilterID) throws DCAPIException {
        // Both query strings go to the service unparsed, and the result comes back as a Hashtable.
        return patchesService.changeColumndIDForDetailedView(criteriaJSON, viewFilterID);
    }

    @GET
    @Path("downloadedPatches/tabDetails")
    @Produces({"application/tabDetails.v1+json"})
    public HashMap<String, Object> getTabDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
        long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        return patchesService.getDownloadedPatchesTabDetails(customerId);
    }

    @GET
    @Path("platforms")
    @Produces({"application/platforms.v1+json"})
    public ArrayList getPlatformList() throws DCAPIException {
        return patchesService.getPlatformList();
    }

    @GET
    @Path("remoteOffices")
    @CustomerSegmented
    @Produces({"application/remoteOffices.v1+json"})
    public ArrayList getAllRemoteOffices(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // The full user object is passed, not just an ID, so the service can use any of its
        // attributes.
        DCUser dcUser = patchRequestUtils.getUser(requestContext);
        return patchesService.getAllRemoteOffices(dcUser);
    }

    @POST
    @Path("winFPDetails")
    @Produces("application/json")
    @Consumes("application/json")
    public WinFeatureUpdateDetails getWinFPDetails(@QueryParam("OSName") String osName, List<Long> targetList, @Context ContainerRequestContext requestContext) throws DCAPIException {
        try {
            // Any principal that is not a DCUser throws here; the generic catch below turns it
            // into an internal error.
            DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
            Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
            // Only "Windows10" and "Windows11" are matched, ignoring case, so "windows11" gives
            // "LatestWin11FeaturePack"; any other or missing name leaves featurePack null for the
            // service.
            String featurePack = null;
            if (osName != null) {
                if (osName.equalsIgnoreCase("Windows10")) {
                    featurePack = "LatestWin10FeaturePack";
                } else if (osName.equalsIgnoreCase("Windows11")) {
                    featurePack = "LatestWin11FeaturePack";
                }
            }
            // The role check for "All_Managed_Computer" is sent as a boolean beside the login ID.
            return patchesService.getWinFeatureUpdateDetails(customerId, dcUser.getLoginID(), dcUser.isUserInRole("All_Managed_Computer"), targetList, featurePack);
        } catch (DCAPIException exp) {
            throw exp;
        } catch (Exception exp) {
            // Every other failure, including a null pointer or a failed cast, becomes the same
            // internal error with the "dc.rest.api_internal_error" message key.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    @POST
    @Path("details")
    @Produces("application/json")
    public ArrayList<HashMap<String, Object>> getDetails(@QueryParam("type") String type, ArrayList<Long> list) throws DCAPIException {
        return patchesService.getDetails(type, list);
    }

    @POST
    @Path("checkIfSamePlatform")
    @Consumes("application/json")
    @Produces("application/json")
    public HashMap<String, Object> checkIfSamePlatform(HashMap<String, ArrayList<Long>> requestData) throws DCAPIException {
        return patchesService.checkIfSamePlatform(requestData);
    }

    @GET
    @Path("languagesInNetwork")
    @Produces({"application/languagesInNetwork.v1+json"})
    public ArrayList getLanguagesInNetwork() {
        return patchesService.getAvailableLanguagesInNetwork();
    }

    @GET
    @Path("errorCodeKBUrl")
    @Produces({"application/errorCodeKBUrl.v1+json"})
    public HashMap<String, Object> getErrorCodeKBUrl(@QueryParam("errorCodeKB") String errorCodeKB) throws DCAPIException {
        return patchesService.getReadKBURL(errorCodeKB);
    }

    @GET
    @Path("reportInfo")
    @Produces("application/json")
    public HashMap<String, Object> getReportInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Only the login ID is taken from the request, so the result is per login.
        Long loginID = patchRequestUtils.getLoginIdFromReq(requestContext);
        return patchesService.getReportInfo(loginID);
    }

    @POST
    @Path("hideReportInfo")
    @Produces("application/json")
    public HashMap<String, Object> hideReportInfo() throws DCAPIException {
        // No identity value is taken from the request; the service is called with no arguments.
        return patchesService.hideReportInfo();
    }

    @DELETE
    @Path("downloadedPatches/deletePatchesFromStore")
    @Consumes("application/deletePatchesFromStore.v1+json")
    @Produces("application/deletePatchesFromStore.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> deletePatchesFromStore(ArrayList<HashMap<String, String>> data, @Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException {
        long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        DCUser dcUser = patchRequestUtils.getUser(requestContext);
        return patchesService.deletePatchesFromStore(customerId, dcUser, data);
    }
}
