/*
 * Serves REST calls under "swDeployment" that deploy or save software configurations for Windows,
 * Mac and Linux, answer package copy and share queries, and pass per-user pre/post info dialog
 * calls through. Each deploy or save endpoint fixes a numeric config id and hands its request to
 * deployConfiguration or saveConfig. Those two helpers validate the field map against that id,
 * resolve the customer and user from the request context, write mimeVersion and deployAction into
 * the caller's map, and then pass the map to ConfigDeployService. The package endpoints read the
 * customer header, fall back to the default customer, and delegate to PackageService. The dialog
 * endpoints take the user id from the security principal and call static methods on
 * SDDeploymentPolicyService.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.softwaredeployment.api.annotations.ValidPackage;
import com.me.dc.softwaredeployment.api.v1.model.SWPrePostInfoTemplate;
import com.me.dc.softwaredeployment.api.v1.service.PackageService;
import com.me.dc.softwaredeployment.api.v1.service.SDDeploymentPolicyService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

import org.json.simple.JSONObject;

@Path("swDeployment")
@CustomerSegmented
public class SoftwareDeployController {
    /**
     * These helpers are created once per controller instance; util and cfgUtil come from
     * getInstance and are shared, while deployService and softwareService are new objects.
     */
    ConfigDeployService deployService = new ConfigDeployService(); 	
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();     
    PackageService softwareService = new PackageService(); 
    Logger logger=Logger.getLogger("ConfigDeployController"); 

    public Hashtable deployConfiguration(int configId, Boolean isImmediate, Map configFieldsMap,
                                         ContainerRequestContext requestContext) throws DCAPIException {

        // Validation runs against the given configId before the map is changed or the customer is
        // parsed, so a failed check leaves the map as it arrived.
        boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
        if(!isValidApiProps){
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }

        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Reads the request property, not the header: "42" gives 42L, while "ALL" (any case) or a
        // missing value gives null, and a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        Long customerID = customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String version = cfgUtil.getMimeVersionFromContentType(requestContext);

        // Writes into the caller's map in place, so the map given to persistConfiguration carries
        // mimeVersion together with the submitted fields.
        configFieldsMap.put("mimeVersion",version);
        String configType = (String) configFieldsMap.get("configType");
        // A "User" configType, in any case, overrides the immediate query parameter with false, so
        // getDeployAction sees false whatever the caller asked for.
        if (configType.equalsIgnoreCase("User")) {
            isImmediate = false;
        }
        // This must come after the override above, so that deployAction reflects the forced value
        // for User configurations.
        configFieldsMap.put("deployAction", util.getDeployAction(isImmediate));
        return deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
    }
    
    @POST
    @Path("windowsSoftware/deploy")
    @Consumes("application/deployWindowsSoftware.v1+json")
    @Produces("application/configDeployStatus.v1+json")
    public Hashtable deployWindowsSoftwareConfig(@QueryParam("immediate")Boolean isImmediate, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        // Id 124 is also used by saveWindowsSoftwareConfig, so deploy and save requests for this
        // platform go through the same field validation.
        int configId = 124;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }
    
    @POST
    @Path("macSoftware/deploy")
    @Consumes("application/deployMacSoftware.v1+json")
    @Produces("application/configDeployStatus.v1+json")
    public Hashtable deployMacSoftwareConfig(@QueryParam("immediate")Boolean isImmediate, Map configFieldsMap,@Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        // Id 451 is shared with saveMacSoftwareConfig.
        int configId = 451;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }
    
    @POST
    @Path("linuxSoftware/deploy")
    @Consumes("application/deployLinuxSoftware.v1+json")
    @Produces("application/configDeployStatus.v1+json")
    public Hashtable deployLinuxSoftwareConfig(@QueryParam("immediate")Boolean isImmediate, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        // Id 803 is shared with saveLinuxSoftwareConfig.
        int configId = 803;
        return deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
    }   
    
    @POST
    @Path("windowsSoftware")
    @Consumes("application/persistwindowsSoftware.v1+json")
    @Produces("application/configPersistStatus.v1+json")
    public Hashtable saveWindowsSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap,  @Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        int configId = 124;
        return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
    }
    
    @POST
    @Path("macSoftware")
    @Consumes("application/persistmacSoftware.v1+json")
    @Produces("application/configPersistStatus.v1+json")
    public Hashtable saveMacSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap,  @Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        int configId = 451;
        return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
    }
    
    @POST
    @Path("linuxSoftware")
    @Consumes("application/persistlinuxSoftware.v1+json")
    @Produces("application/configPersistStatus.v1+json")
    public Hashtable saveLinuxSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap,  @Context ContainerRequestContext requestContext) throws DCAPIException     
    {
        int configId = 803;
        return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
    }  

    public Hashtable saveConfig(int configId, String actionToPersist, ContainerRequestContext requestContext,
            Map configFieldsMap) throws DCAPIException {
        // Validation and customer resolution are the same as in deployConfiguration; only the
        // deployAction choice and the persist call differ.
        boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
        if(!isValidApiProps){
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }

        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String version = cfgUtil.getMimeVersionFromContentType(requestContext);
        configFieldsMap.put("mimeVersion",version);

        // Matching ignores case: "Draft" persists with deployAction "Save", and "Template" stores
        // a template with "SaveTemplate".
        if ("Draft".equalsIgnoreCase(actionToPersist)) {
            // The draft path reuses persistConfiguration, the same call a deploy makes, and only
            // deployAction separates a saved draft from a deployment.
            configFieldsMap.put("deployAction", "Save");
            return deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
        } else if ("Template".equalsIgnoreCase(actionToPersist)) {
            configFieldsMap.put("deployAction", "SaveTemplate");

            // Templates go through persistConfigAsTemplate instead, with the same customer and
            // user as the draft path.
            return deployService.persistConfigAsTemplate(customerID, configFieldsMap, dcUser);
        }
        // Any other persistAs value, including a missing one, returns null with nothing stored,
        // because "Draft".equalsIgnoreCase(null) is false.
        return null;
    }

    @GET
    @Path("package/{packageId}/copyOption")
    @ValidPackage
    @Produces("application/copyStatus.v1+json")
    public HashMap isCopyMandatory(@PathParam("packageId") Long packageId, @Context ContainerRequestContext requestContext) throws DCAPIException {

        // Unlike the deploy and save paths, this reads the X-Customer header rather than the
        // request property, and it falls back to the default customer instead of null: a missing
        // header or "all" gives getDefaultCustomer(), and "7" gives 7L.
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = customerIdStr != null && !customerIdStr.equalsIgnoreCase("all") ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        return softwareService.checkIfCopyMandatory(packageId, customerId);

    }

    @GET
    @Path("package/{packageId}/showCopy")
    @ValidPackage
    @Produces("application/copyStatus.v1+json")
    public HashMap copyOption(@PathParam("packageId") Long packageId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        // The customer is resolved the same way as in isCopyMandatory, so both copy endpoints
        // query the same customer for a given header.
        Long customerId = customerIdStr != null && !customerIdStr.equalsIgnoreCase("all") ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        return softwareService.copyDetails(packageId, customerId);

    }

    @GET
    @Path("package/{packageId}/shareDetails")
    @ValidPackage
    @Produces("application/shareDetails.v1+json")
    public HashMap getShareDetails(@PathParam("packageId") Long packageId, @QueryParam("copyType") String copyType, @QueryParam("sharePath") String sharePath, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = customerIdStr != null && !customerIdStr.equalsIgnoreCase("all") ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // copyType and sharePath are passed on unchanged, and either is null when its query
        // parameter is absent.
        return softwareService.getShareDetails(packageId, copyType, sharePath, customerId);
    }

    @POST
    @Path("/deploymentPolicy/showPrePostInfoDialog")
    @Consumes("application/showPrePostInfoDialog.v1+json")
    @Produces("application/showPrePostInfoDialog.v1+json")
    public JSONObject showPrePostInfoDialog(@Context ContainerRequestContext requestContext, SWPrePostInfoTemplate swPrePostInfoTemplate) throws DCAPIException {
        // Only the user id is passed on, and no customer value is read, so this result depends on
        // the user and the submitted template.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long userId = dcUser.getUserID();
        return SDDeploymentPolicyService.showPrePostInfoDialog(userId, swPrePostInfoTemplate);
    }

    @POST
    @Path("/deploymentPolicy/showPrePostInfoAgain")
    @Consumes("application/showPrePostInfoAgain.v1+json")
    @Produces("application/showPrePostInfoAgain.v1+json")
    public JSONObject showPrePostInfoAgain(@Context ContainerRequestContext requestContext, @QueryParam("showAgain") Integer showAgain) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long userId = dcUser.getUserID();
        // showAgain is passed through as an Integer and is null when the query parameter is
        // missing, because no default is applied here.
        return SDDeploymentPolicyService.showPrePostInfoAgain(userId, showAgain);
    }
}
