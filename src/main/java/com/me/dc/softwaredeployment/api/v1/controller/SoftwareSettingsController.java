/*
 * Serves the software deployment settings REST endpoints under the swDeployment path, each bound
 * to its own versioned media type. Each endpoint gathers what the backend needs from the request
 * (the caller taken from the security context as a DCUser, and often a customer id) and returns
 * the map produced by SoftwareSettingsService, SoftwareSettingsUtil, SoftwareDeploymentUtil or
 * ConfigTrashService. Customer-segmented calls start from the default customer and switch to the
 * X-Customer request property only in an MSP setup, and only when that value is not "All". The
 * only state the class holds is the shared service instance.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigTrashService;
import com.me.dc.softwaredeployment.api.v1.service.SoftwareSettingsService;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.dc.softwaredeployment.core.SoftwareDeploymentUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("swDeployment")
public class SoftwareSettingsController {

    /**
     * One service instance is created with the controller and used by every endpoint method on it,
     * so any state inside the service is shared across these calls.
     */
    private SoftwareSettingsService softwareService=new SoftwareSettingsService();

    @GET
    @Path("treeData")
    @Produces("application/softwareLeftTreeData.v1+json")
    public Map getTreeData() throws DCAPIException {

        return softwareService.getTreeDetails();
    }

    @POST
    @Path("networkShare/update")
    @CustomerSegmented
    @ProductMatched({"DCEE","DCODEE"})
    @Produces("application/updateShareRepoSettings.v1+json")
    @Consumes("application/updateShareRepoSettings.v1+json")
    public Map shareSettings(Map map, @Context ContainerRequestContext requestContext, @Context ContainerRequestContext containerRequestContext) throws Exception {

        // The principal is cast to DCUser; its name is passed on as the login that made the
        // change.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The default customer applies unless an MSP setup names one: an X-Customer value of "12"
        // yields 12, while "All" or "all" keeps the default, because equalsIgnoreCase ignores
        // case.
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                // A non-numeric header value makes parseLong throw NumberFormatException, which
                // leaves the method because it declares Exception.
                customerId = Long.parseLong(custIDStr);
            }
        }

        return softwareService.shareSettings(map, customerId, dcUser.getName());
    }

    @POST
    @Path("createShare")
    @CustomerSegmented
    @ProductMatched({"DCEE"})
    @Produces("application/networkCreateShare.v1+json")
    @Consumes("application/networkCreateShare.v1+json")
    public Map createShareSettings(Map map, @Context ContainerRequestContext requestContext, @Context ContainerRequestContext containerRequestContext) throws Exception{

        // The caller and customer are resolved exactly as in shareSettings before delegating to
        // share creation.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                customerId = Long.parseLong(custIDStr);
            }
        }

        return softwareService.createShareSettings(map, customerId, dcUser.getName());
    }

    @POST
    @Path("validateShare")
    @CustomerSegmented
    @ProductMatched({"DCEE"})
    @Produces("application/validateShare.v1+json")
    @Consumes("application/validateShare.v1+json")
    public Map validateShareSettings(Map map, @Context ContainerRequestContext requestContext, @Context ContainerRequestContext containerRequestContext) throws Exception{

        // The caller and customer are resolved exactly as in shareSettings, and the share details
        // are then passed on for validation.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                customerId = Long.parseLong(custIDStr);
            }
        }

        return softwareService.validateShareSettings(map, customerId, dcUser.getName());
    }

    @POST
    @Path("httpRepo/update")
    @ProductMatched({"DCMSP", "DCEE"})
    @CustomerSegmented
    @Produces("application/swHTTPRepoSettings.v1+json")
    @Consumes("application/swHTTPRepoSettings.v1+json")
    public Map httpRepoSettings(Map map, @Context ContainerRequestContext requestContext, @Context ContainerRequestContext containerRequestContext) throws Exception{

        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                customerId = Long.parseLong(custIDStr);
            }
        }
        // Unlike the share endpoints, this one puts the login name and customer id into the
        // request map itself rather than passing them as arguments.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Map.put replaces any LOGIN_NAME or CUSTOMER_ID the client sent, so the service always
        // sees the server-resolved values.
        map.put("LOGIN_NAME", dcUser.getName());
        map.put("CUSTOMER_ID", customerId);
        return softwareService.httpRepoSettings(map);
    }

    @GET
    @Path("shareSettingsDetail")
    @CustomerSegmented
    @Produces("application/settingsDetail.v1+json")
    @Consumes("application/settingsDetail.v1+json")
    public Map softwareSettings(Map getSoftwareSettings, @Context ContainerRequestContext requestContext, @Context ContainerRequestContext containerRequestContext) throws DCAPIException{
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                customerId = Long.parseLong(custIDStr);
            }
        }
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Instead of the login name, this passes whether the caller is an admin user along with
        // the resolved customer.
        return softwareService.softwareSettingsPage(getSoftwareSettings, customerId, dcUser.isAdminUser());
    }

    @GET
    @Path("fosEnabled")
    @Produces("application/fosEnabled.v1+json")
    public Map isFosEnabled() throws DCAPIException{

        return softwareService.isFosEnabled();
    }

    @GET
    @Path("softwareRepoParams")
    @Produces("application/softwareRepoParams.v1+json")
    public Map SoftwareRepoParams(@Context ContainerRequestContext containerRequestContext) throws DCAPIException{
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();

        // Repository parameters are looked up by the caller's user id, not by customer.
        return softwareService.getSoftwareRepoParams(dcUser.getUserID());
    }

    @GET
    @Path("customerAdded")
    @Produces("application/isCustomerAdded.v1+json")
    public Map isCustomerAdded(@Context ContainerRequestContext containerRequestContext) throws DCAPIException{
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();

        // The customer-added check is also keyed by the caller's user id.
        return softwareService.isCustomerAdded(dcUser.getUserID());
    }

    @GET
    @Path("showAlert")
    @Produces("application/showAlert.v1+json")
    public Map getAlertMap(@Context ContainerRequestContext requestContext) throws DCAPIException{
        DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        // The alert map is built directly from the logged-in DCUser by a static utility, without
        // going through the service.
        return SoftwareDeploymentUtil.showAlertForLoggedOnUser(dcUser);
    }

    @GET
    @Path("checkRedhatPrereqState")
    @Produces("application/checkRedhatPrereqState.v1+json")
    @ProductMatched({"DCEE"})
    public Map checkRedhatPrereqState(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // Only the default customer is used here; the X-Customer property is not read.
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        return softwareService.checkRedhatPrereqState(customerId);
    }

    @GET
    @Path("httpRepository/status")
    @ProductMatched({"DCMSP", "DCEE"})
    @Produces("application/httpRepoUpdateStatus.v1+json")
    public Map getHttpRepoModifyStatus(){

        return softwareService.getHttpRepoModifyStatus();
    }

    @POST
    @Path("savePackageCleanupSettings")
    @Produces("application/savePackageCleanup.v1+json")
    @Consumes("application/savePackageCleanup.v1+json")
    public Map savePackageCleanupSettings(Map inputMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The whole DCUser is passed so the service gets every user attribute it needs along with
        // the settings.
        return softwareService.savePackageCleanupSettings(inputMap,dcUser);
    }

    @GET
    @Path("getPackageCleanupSettingDetails")
    @Produces("application/PackageCleanupSettingDetails.v1+json")
    public Map getPackageCleanupSettingDetails() throws DCAPIException {
        // Cleanup details come from a static utility and do not depend on the caller or customer.
        return SoftwareSettingsUtil.getPackageCleanupSettingDetails();
    }

    @DELETE
    @Path("trash/empty")
    @Consumes("application/emptyTrash.v1+json")
    @Produces("application/emptyTrashStatus.v1+json")
    public Hashtable emptyTrashCollection(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // This resolution differs from the other endpoints: it does not check isMSP, and a missing
        // header falls back to the default customer as "all" does.
        String customerIDStr = (String)requestContext.getProperty("X-Customer");
        // For example, a null or "ALL" header gives the default customer's id, and "7" gives 7.
        Long customerID = customerIDStr == null || customerIDStr.equalsIgnoreCase("all")?
                          CustomerInfoUtil.getInstance().getDefaultCustomer().longValue():Long.parseLong(customerIDStr);
        DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        // The "swdeployment" argument limits emptying to this module's trash for the resolved
        // customer.
        return new ConfigTrashService().emptyTrash(dcUser, customerID, "swdeployment");
    }
}
