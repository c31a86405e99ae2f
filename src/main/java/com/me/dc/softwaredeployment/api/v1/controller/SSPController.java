/*
 * Serves REST endpoints under swDeployment for SSP settings, rebranding, defaults, publish groups,
 * package disassociation, the run-as-user message flag and a shortcut icon. Every handler hands
 * its work to one SSPService instance and returns the Map or Response it builds unchanged. Most
 * handlers first resolve a customer ID. On an MSP setup they parse the X-Customer request
 * property; otherwise they take the default customer from CustomerInfoUtil. They then take the
 * DCUser principal from the request's security context and pass both, with the body or query
 * values, to the service. The only state is the two service objects created with the controller.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.softwaredeployment.api.annotations.ValidPackage;
import com.me.dc.softwaredeployment.api.v1.service.SSPService;
import com.me.dc.softwaredeployment.api.v1.service.SSPUsageReportService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * @Description SSPController class for hosting the REST API interfaces for SSP settings, rebranding and package publish groups
 */
@Path("swDeployment")
@CustomerSegmented(requireCustomerID = true)
public class SSPController {
    /**
     * Every endpoint in this controller routes its work through this one instance.
     */
    private SSPService softwareService = new SSPService();
    private SSPUsageReportService sspUsageReportService = new SSPUsageReportService();

    @GET
    @Path("sspSettings")
    @Produces("application/sspSettings.v1+json")
    public Map SSPSettings(@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException {
        // Resolves the customer. With MSP enabled, the X-Customer request property must hold a
        // numeric ID, because Long.parseLong throws NumberFormatException on null or on a value
        // such as "all". Otherwise the default customer is used and the request is not consulted.
        // Most handlers below repeat this block unchanged.
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        // The principal is cast to DCUser and passed with the customer ID. The map the service
        // returns becomes the response body in the declared media type.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.SSPSettings(customerId, dcUser);
    }

    /**
     * Takes the new settings as a raw Map from the JSON body and returns the status map the
     * service builds. No keys are checked here before the service sees them.
     */
    @POST
    @Path("sspSettings/update")
    @Produces("application/saveSSPSettingsStatus.v1+json")
    @Consumes("application/saveSSPSettings.v1+json")
    public Map saveSSPDetails(Map settingsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Map returnStatus = softwareService.saveSSPDetails(settingsMap, customerId, dcUser);
        return returnStatus;
    }

    /**
     * Resolves the customer the same way, but only the customer ID reaches the service; no user is
     * read on this path.
     */
    @GET
    @Path("sspSettings/rebrand")
    @Produces("application/sspRebrandSettings.v1+json")
    public Map sspRebrandSettings(String isPatchPageParamPresent, @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        return softwareService.getSSPRebrandSettings(customerId);
    }

    /**
     * Same flow as saveSSPDetails, but the settings map goes to the rebranding save path with the
     * resolved customer and the user.
     */
    @POST
    @Path("sspSettings/rebrand/update")
    @Produces("application/saveSSPRebrandSettingsStatus.v1+json")
    @Consumes("application/saveSSPRebrandSettings.v1+json")
    public Map saveSSPRebrandSettings(Map settingsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Map returnStatus = softwareService.saveSSPRebrandingSettings(settingsMap, customerId, dcUser);
        return returnStatus;
    }

    /**
     * Skips customer resolution entirely, so the defaults are looked up from the user alone.
     */
    @GET
    @Path("sspSettings/defaults")
    @Produces("application/defaultSSPAndSSPRebrandSettings.v1+json")
    public Map defaultSSPAndSSPRebrandSettings(@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.getDefaultSSPAndSSPRebrandSettings(dcUser);
    }

    @POST
    @ValidPackage
    @Path("publishGroup/create")
    @Produces("application/publishPackage.v1+json")
    @Consumes("application/publishPackage.v1+json")
    public Map publishPackage(Map packageMap, @Context ContainerRequestContext requestContext) throws DCAPIException, SyMException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.publishPackageToGroup(customerId, packageMap, dcUser.getUserID(), dcUser.getName(), dcUser.getLoginID());
    }

    /**
     * Mirrors publishPackage, with the same annotation and the same three user values, but the
     * body goes to the service's modify path for an existing group.
     */
    @POST
    @ValidPackage
    @Path("publishGroup/modify")
    @Produces("application/modifyPackageGroup.v1+json")
    @Consumes("application/modifyPackageGroup.v1+json")
    public Map modifyPackageGroup(Map groupMap, @Context ContainerRequestContext requestContext) throws DCAPIException, SyMException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.modifyPackageToGroup(customerId, groupMap, dcUser.getUserID(), dcUser.getName(), dcUser.getLoginID());
    }

    @POST
    @Path("publishGroup/delete")
    @Produces("application/deletePublishGroup.v1+json")
    @Consumes("application/deletePublishGroup.v1+json")
    public Map deletePublishGroup(Map packageMap, @Context ContainerRequestContext requestContext) throws DCAPIException, SyMException {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.deletePublishGroup(customerId, packageMap, dcUser);
    }

    /**
     * Both query parameters arrive as null when absent. No customer ID is resolved here; only the
     * two filters and the user reach the service.
     */
    @GET
    @Path("publish/groupList")
    @Produces("application/publishGroupList.v1+json")
    public Map customGroupList(@QueryParam("searchValue") String searchValue, @QueryParam("publishType") String publishType, @Context ContainerRequestContext requestContext) throws DCAPIException, SyMException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.getCustomGroupList(searchValue, publishType, dcUser);
    }


    /**
     * Removes a package from a group using the body map, the resolved customer and the user.
     */
    @POST
    @Path("publish/disassociatePackage")
    @Produces("application/disassociatePackage.v1+json")
    @Consumes("application/disassociatePackage.v1+json")
    public Map disassociatePackage(Map publishMap, @Context ContainerRequestContext requestContext) throws Exception {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.disassociatePackageFromGroup(publishMap, customerId, dcUser);
    }

    /**
     * Batch form of disassociatePackage. The same customer and user go with the body to the
     * service's multiple-package path.
     */
    @POST
    @Path("publish/mulDisassociatePackage")
    @Produces("application/mulDisassociatePackage.v1+json")
    @Consumes("application/mulDisassociatePackage.v1+json")
    public Map mulDisassociatePackage(Map publishMap, @Context ContainerRequestContext requestContext) throws Exception {
        Long customerId = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.multipleDisassociatePackage(publishMap, customerId, dcUser);
    }

    /**
     * collectionId is a primitive long, so a missing query parameter binds to 0 rather than null.
     * No customer or user is passed on.
     */
    @GET
    @Path("publish/groupDetails")
    @ValidCollection(validateForNonConfigCollections = true)
    @Produces("application/groupDetails.v1+json")
    public Map publishedGroupDetails(@QueryParam("collectionId") long collectionId) throws Exception {
        return softwareService.publishedGroupDetails(collectionId);
    }

    /**
     * groupResourceId is also a primitive long, so it defaults to 0. The access result depends
     * only on that ID and the user.
     */
    @GET
    @Path("ssp/access")
    @Produces("application/PermissionDetails.v1+json")
    public Map publishedGroupAccessCheck(@QueryParam("groupResourceId") long groupResourceID, @Context ContainerRequestContext requestContext) throws Exception {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.publishedGroupAccessCheck(groupResourceID,dcUser);
    }

    /**
     * Returns service-built message parameters without using any customer or user input.
     */
    @GET
    @Path("ssp/messageParams")
    @Produces("application/messageParams.v1+json")
    public Map sspMessageParams(@Context ContainerRequestContext requestContext) throws Exception {
        return softwareService.sspMessageParams();
    }

    @GET
    @Path("ssp/modifyGroupDetails")
    @ValidCollection(validateForNonConfigCollections = true)
    @Produces("application/modifyGroupDetails.v1+json")
    public Map modifyGroupDetails(@QueryParam("groupResourceId") long groupResourceId,@QueryParam("collectionId") long collectionId, @Context ContainerRequestContext requestContext) throws Exception {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Unlike the MSP branch above, this handler makes no MSP check. A missing X-Customer
        // property, or "all" in any case, yields a null customer ID instead of an error. For
        // example, "ALL" becomes null and "5" becomes 5L.
        Long customerID = customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        return softwareService.modifyGroupDetails(customerID, groupResourceId, collectionId);
    }

    @GET
    @Path("ssp/customGroupPublished")
    @Produces("application/customGroupPublished.v1+json")
    public Map customGroupPublished(@QueryParam("groupResourceId") long groupResourceId, @Context ContainerRequestContext requestContext) throws Exception {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same null-for-missing-or-"all" rule as modifyGroupDetails, followed by the
        // published-group lookup for that group.
        Long customerID = customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        return softwareService.customGroupPublished(customerID, groupResourceId);
    }

    @GET
    @Path("showRunAsUserMessage")
    @Produces("application/showRunAsUserMessage.v1+json")
    public Map getRunAsUserMessage(@Context ContainerRequestContext requestContext) throws Exception {
        // Reads the user's current run-as-user message setting; the POST handler on the same path
        // writes it.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.getRunAsUserDetails(dcUser);
    }

    @POST
    @Path("showRunAsUserMessage")
    @Produces("application/showRunAsUserMessage.v1+json")
    public Map setRunAsUserMessage(@QueryParam("isShowRunAsUserMessage")boolean isShowRunAsUserMessage,@Context ContainerRequestContext requestContext) throws DCAPIException {
        // isShowRunAsUserMessage is a primitive boolean, so an omitted query parameter stores
        // false.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return softwareService.setRunAsUserDetails(dcUser,isShowRunAsUserMessage);
    }

    @GET
    @CustomerSegmented(allowQueryParamValue = true)
    @Path("sspSettings/shortcutIcon")
    public Response getShortcutIcon(@QueryParam("customerID") Long customerID) throws DCAPIException {
        return softwareService.getShortcutIcon(customerID);
    }
}
