package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.RestrictMSPNonAdmins;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.service.AutoUpdateService;
import com.me.dc.softwaredeployment.api.v1.util.AutoUpdateUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Controller for autoupdate of software deployment
 */
@Path("swDeployment")
public class AutoUpdateController {
    /**
     * One service instance is created per controller instance and shared by every endpoint below.
     */
    private AutoUpdateService softwareService = new AutoUpdateService();

    /**
     * POST REST call to disable selected patches for Auto update.
     *
     * @param softwareIds          Patch and available software packages IDs for choosing to
     *                             disable auto update
     * @param containerRequestctxt REST API Authentication
     * @return Auto update disable status
     */
    @POST
    @Path("disableSWAutoUpdate")
    @CustomerSegmented
    @Produces("application/disableSWAutoUpdate.v1+json")
    @Consumes("application/disableSWAutoUpdate.v1+json")
    @RestrictMSPNonAdmins
    public Map disableSWAutoUpdate(Map softwareIds, @Context ContainerRequestContext containerRequestctxt, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Casting to DCUser means any other principal type fails here with a ClassCastException
        // before any check runs.
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        // Only users with the All_Managed_Computer role may disable auto update through this
        // endpoint; anyone else gets UNAUTHORIZED before the customer lookup or the service call.
        boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
            if(!isAllMgdUser){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
        // Non-MSP setups always act on the default customer. MSP setups replace it with the
        // X-Customer request property, which JAX-RS returns as null when it was never set.
        String customerIDStr=String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer());
        if(CustomerInfoUtil.getInstance().isMSP()){
            customerIDStr=(String)requestContext.getProperty("X-Customer");
        }
        return softwareService.disableAutoUpdate(softwareIds,dcUser.getName(),customerIDStr);
    }

    /**
     * POST REST call to disable selected patches for Auto update, after checking
     * that the user is allowed to delete their auto update entries.
     *
     * @param softwareIds          Patch and available software packages IDs for choosing to
     *                             disable auto update
     * @param containerRequestctxt REST API Authentication
     * @return Auto update disable status
     */
    @POST
    @Path("disableSelfSWAutoUpdate")
    @CustomerSegmented
    @Produces("application/disableSelfSWAutoUpdate.v1+json")
    @Consumes("application/disableSelfSWAutoUpdate.v1+json")
    public Map disableSelfSWAutoUpdate(Map softwareIds, @Context ContainerRequestContext containerRequestctxt, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        // This endpoint has no role check. Instead, the IDs under the "softwareIds" key are
        // checked against the user. When that lookup yields null, the check is bypassed and the
        // request goes straight to the service.
        String[] swIdArray = AutoUpdateUtil.getSoftwareIdsFromRequest(softwareIds, "softwareIds");
        if(swIdArray != null) {
            // Long.valueOf throws NumberFormatException on a non-numeric ID. The set drops
            // duplicates and does not keep order, so ["5","5","7"] becomes two entries.
            List<Long> softwareList = new ArrayList<Long>(Stream.of(swIdArray).map(Long::valueOf).collect(Collectors.toSet()));
            // The handler decides per user ID whether these auto update entries may be deleted; a
            // refusal ends the request with UNAUTHORIZED.
            if (!SWPkgAutoUpdateHandler.getInstance().canDeleteAutoUpdate(dcUser.getUserID(), softwareList)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
        }
        // The customer is resolved the same way as in disableSWAutoUpdate.
        String customerIDStr=String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer());
        if(CustomerInfoUtil.getInstance().isMSP()){
            customerIDStr=(String)requestContext.getProperty("X-Customer");
        }
        // The original request map is passed on, not the deduplicated list built above.
        return softwareService.disableAutoUpdate(softwareIds,dcUser.getName(),customerIDStr);
    }

    /**
     * GET REST call to get all available Auto Update enabled Software Names and IDs
     *
     * @return Auto update Software Names and IDs
     */
    @GET
    @Path("autoUpdateSWList")
    @Produces("application/autoUpdateSWList.v1+json")
    public Map autoUpdateListNames() throws DCAPIException {

        return softwareService.autoUpdateListNames();
    }

    /**
     * POST REST call to enable selected patches for Auto update.
     *
     * @param softwareIds          Patch and available software packages IDs for choosing to
     *                             enable auto update
     * @param containerRequestctxt REST API Authentication
     * @return Auto update add status
     */
    @POST
    @Path("enableSWAutoUpdate")
    @CustomerSegmented
    @Produces("application/enableSWAutoUpdate.v1+json")
    @Consumes("application/enableSWAutoUpdate.v1+json")
    @RestrictMSPNonAdmins
    public Map enableSWAutoUpdate(ArrayList softwareIds, @Context ContainerRequestContext containerRequestctxt, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        // The customer is computed before the role check but only used after it passes.
        String customerIDStr=String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer());
        boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
        if(!isAllMgdUser){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        if(CustomerInfoUtil.getInstance().isMSP()){
            customerIDStr=(String)requestContext.getProperty("X-Customer");
        }
        // Unlike the disable endpoints, this call also passes the numeric user ID alongside the
        // name.
        return softwareService.autoUpdateAdd(softwareIds, dcUser.getName(),customerIDStr,dcUser.getUserID());
    }

    /**
     * GET REST call to verify whether patch is Auto Update enabled or not
     *
     * @return Auto update enabled true or false
     */
    @GET
    @Path("checkAutoUpdateEnabled")
    @Produces("application/checkAutoUpdateEnabled.v1+json")
    public Map checkAutoUpdateEnabled(@QueryParam("patchId") long patchid) throws DCAPIException {
        // patchid is a primitive long, so JAX-RS supplies 0 when the patchId query parameter is
        // absent.
        return softwareService.checkAutoUpdateEnabled(patchid);
    }

    /**
     * GET REST call to get all Auto Update enabled Software list
     *
     * @return All AutoUpdate enabled Software IDs and respective Status
     */
    @GET
    @Path("getAutoUpdateEnabledSWList")
    @Produces("application/getAutoUpdateEnabledSWList.v1+json")
    public Map getAutoUpdateEnabledSWList() throws DCAPIException {
        return softwareService.getAutoUpdateEnabledSWList();
    }

    /**
     * GET REST call to get the default Auto Update ID
     *
     * @return Default Auto Update ID
     */
    @GET
    @Path("getAutoUpdateDefaultID")
    @Produces("application/getAutoUpdateDefaultID.v1+json")
    public Map getAutoUpdateDefaultID() {
        return softwareService.getAutoUpdateDefaultID();
    }


}
