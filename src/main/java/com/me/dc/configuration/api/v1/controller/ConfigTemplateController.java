/*
 * Serves REST endpoints under configuration/template that read, publish to SDP, revoke, delete,
 * list and save configuration templates, and that read or hide a per-user SDP publish alert. Each
 * handler takes the caller from the request's security principal, cast to DCUser. Where a customer
 * is needed, it reads the customer from the X-Customer request property. It then hands the work to
 * ConfigService, SingleConfigUtil or a fresh ConfigDeployService and returns the resulting map as
 * the response body. The helper fields are created with the controller and reused by every
 * handler.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidTemplate;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

@Path("configuration")
public class ConfigTemplateController {

    /**
     * SingleConfigUtil and ConfigCollectionUtil are obtained through getInstance(), while
     * ConfigService is constructed directly for this controller.
     */
    ConfigService cfgService = new ConfigService();
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Logs to the shared logger named ConfigLogger rather than one named after this class.
     */
    Logger logger = Logger.getLogger("ConfigLogger");

    @GET
    @Path("template/{templateId}")
    @ValidTemplate(allowOnlyUserDefinedTemplate = false)
    @ValidCollectionRole(validateOnlyReadAccess = true)
    @CustomerSegmented
    @Produces("application/templateDetails.v1+json")
    public Map getTemplateIDDetails(@PathParam("templateId") Long templateId, @Context ContainerRequestContext requestContext) throws DCAPIException {

        // The principal is cast straight to DCUser; its login ID drives the role checks below.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String version = cfgUtil.getMimeVersionFromAccept(requestContext);
        // Seeds the request for the service with the MIME version taken from the Accept header and
        // a non-clone, without-targets option; the service's returned map replaces this one.
        Hashtable configFieldsMap = new Hashtable();
        configFieldsMap.put("mimeVersion",version);
        configFieldsMap.put("cloneOption","WithoutTargets");
        configFieldsMap.put("isClone",false);
        Boolean cfgReadUser = DMUserHandler.isUserInRole(dcUser.getLoginID(), "Configurations_Read") ;
        Boolean cfgFeatureReadUser = DMUserHandler.isUserInRole(dcUser.getLoginID(), "ConfigFeaturesCommon_Read") ;
        Boolean sdReadUser = DMUserHandler.isUserInRole(dcUser.getLoginID(), "SWDeploy_Read");
        // Access is refused only when the product is neither PMP nor VMP and the user holds none
        // of Configurations_Read, ConfigFeaturesCommon_Read and SWDeploy_Read; any single one of
        // these roles is enough, and on PMP or VMP no role is checked at all.
        if(!CustomerInfoUtil.isPMP() && !CustomerInfoUtil.isVMPProduct() && !cfgReadUser && !sdReadUser && !cfgFeatureReadUser) {
            logger.log(Level.WARNING,"Need Config write role or SD write role to access template");
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        configFieldsMap = cfgService.getTemplateDetails(templateId, configFieldsMap, dcUser);
        // Drops the repwindow flag and the mimeVersion that was passed in, so neither appears in
        // the response body.
        configFieldsMap.remove("is_repwindow_enabled");
        configFieldsMap.remove("mimeVersion");

        return configFieldsMap;
    }

    @GET
    @Path("template/{templateId}/publishedState")
    @ValidTemplate
    @ValidCollectionRole(validateOnlyReadAccess = true)
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/publishedStatus.v1+json")
    public Hashtable isPublishedToSDP(@PathParam("templateId") Long templateID) {
        Hashtable hashtable =  new Hashtable();
        // The response has a single key, publishedStatus, holding what SingleConfigUtil reports
        // for this template.
        hashtable.put("publishedStatus",util.isTemplatePublishedtoSDP(templateID));
        return hashtable;
    }

    @GET
    @Path("template/operationType")
    @ValidTemplate(allowOnlyUserDefinedTemplate = false)
    @ValidCollectionRole(validateOnlyReadAccess = true)
    @CustomerSegmented
    @Produces("application/operationType.v1+json")
    public Hashtable getTemplateOperationType(@QueryParam("templateId") Long templateID) {
        // The template ID comes from a query parameter here, not the path; operation type and
        // config type are looked up separately for it.
        Hashtable hashtable =  new Hashtable();
        hashtable.put("operationType",util.getOperationType(templateID));
        hashtable.put("configType",util.getConfigType(templateID));
        return hashtable;
    }

    @POST
    @Path("template/publish")
    @ValidTemplate
    @ValidCollectionRole
    @Consumes("application/TemplateIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/templatePublishStatus.v1+json")
    public Hashtable publishTemplateToSDP(Map templateIdMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The publisher is recorded by the user's display name from getName(), not the login ID.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // An X-Customer of "12" gives customer 12; a missing value or "all" in any letter case
        // falls back to the default customer; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Checks the posted template IDs against the request's customer before publishing; its
        // return value is not used.
        ConfigurationUtil.isMultipleTemplatesRelToCustomer(templateIdMap, requestContext);
        return cfgService.publishTemplate(templateIdMap, dcUser.getName(), customerID);
    }

    @POST
    @Path("template/revokePublish")
    @ValidTemplate
    @ValidCollectionRole
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/templateId.v1+json")
    @Produces("application/templateRevokeStatus.v1+json")
    public Hashtable revokePublishedTemplateFromSDP(@QueryParam("templateId") Long templateID, @Context ContainerRequestContext requestContext) {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Resolves the customer the same way as publish, but skips the multi-template customer
        // check because only one template ID is given.
        return cfgService.revokePublishedTemplate(templateID, dcUser.getName(), customerID);
    }

    @DELETE
    @Path("template")
    @ValidTemplate
    @ValidCollectionRole
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/deleteTemplate.v1+json")
    @Produces("application/deleteTemplateStatus.v1+json")
    public Hashtable deleteUserDefinedTemplates(@Context ContainerRequestContext requestContext, Map templateMap) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The same per-customer template check as publish runs before any deletion, and the whole
        // DCUser is passed to the service.
        ConfigurationUtil.isMultipleTemplatesRelToCustomer(templateMap, requestContext);
        return cfgService.deleteUserDefTemplate(templateMap, dcUser, customerID);
    }


    @POST
    @Path("template/hideSDPPublishAlert")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/hideSDPPublishAlert.v1+json")
    @Produces("application/hideSDPPublishAlertStatus.v1+json")
    public Hashtable hideSDPPublishAlert(@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The alert is hidden by numeric user ID, so it stays hidden only for this user; once the
        // call returns, the response always reports success.
        util.hideSDPPublishAlert(dcUser.getUserID());
        Hashtable status = new Hashtable();
        status.put("status","success");
        return status;
    }

    @GET
    @Path("template/SDPPublishAlert")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/SDPPublishAlertStatus.v1+json")
    public Hashtable SDPPublishAlertStatus( @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Hashtable status = new Hashtable();
        // showAlert reflects the per-user flag that hideSDPPublishAlert sets.
        status.put("showAlert",util.isShowSDPPublishAlert(dcUser.getUserID()));
        return status;
    }

    @GET
    @Path("template/list")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/templatesList.v1+json")
    public Hashtable getTemplateList(@Context ContainerRequestContext requestContext) throws Exception {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The listing depends only on the resolved customer, not on the calling user.
        return cfgService.getTemplateIDList(customerID);
    }

    @PUT
    @Path("template/{templateId}")
    @ValidTemplate
    @ValidCollectionRole
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/modifyTemplate.v1+json")
    @Produces("application/modifyTemplateStatus.v1+json")
    public Map persistModifiedCollection(@PathParam("templateId") Long templateId, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception {
        // A new deploy service is built for each save.
        ConfigDeployService deployService = new ConfigDeployService();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();

        // The UI config-type check runs first, on the raw body, before any keys are added to it.
        CollectionUtil.configTypeFromUICheck(configFieldsMap, dcUser.getLoginID());
        String version = cfgUtil.getMimeVersionFromAccept(requestContext);
        configFieldsMap.put("mimeVersion",version);
        // collectionType may arrive as a number or a string because it is parsed via toString();
        // if it is absent, it defaults to 1.
        Integer collType = configFieldsMap.get("collectionType")==null?1:Integer.parseInt(configFieldsMap.get("collectionType").toString());
        try{
            // The body is cast to HashMap for the archived-package check against SW-CONFIG, with a
            // localized save message.
            Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap) configFieldsMap, "SW-CONFIG", I18N.getMsg("dc.sd.sw.archived.save", new Object[0]), dcUser);
            // A non-empty status means an archived package was found, so that table is returned as
            // the response and nothing is saved.
            if (archivedTable.get("status") != null && !archivedTable.get("status").equals("")) {
                return archivedTable;
            }
        }catch (Exception e){
            // Any exception raised in the archive check becomes a CONFIG_INTERNAL_ERROR, and the
            // original cause is not passed on.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

        // configCategory is 1 only when collType is exactly 1; any other value, for example "2" or
        // 3, gives category 2.
        if(collType == 1) {
            configFieldsMap.put("configCategory", 1);
        } else {
            configFieldsMap.put("configCategory", 2);
        }
        configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
        // Storage is checked against the collection that backs this template, so the template ID
        // is first mapped to its collection ID.
        Long collectionId = SingleConfigUtil.getInstance().getCollectionID(templateId);
        // If the changed data would not fit in available storage, the save is refused with 413
        // Request Entity Too Large.
        if (!deployService.checkStorageAvailable(configFieldsMap, collectionId)) {
            throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INTERNAL_SERVER_ERROR,"ems.rest.api_storage_full", new String[0]);
        }
        // deployAction is set last, right before persisting, so the deploy service treats this as
        // a template save.
        configFieldsMap.put("deployAction", "SaveTemplate");
        return deployService.persistModifiedSingleConfigAsTemplate(collectionId,customerID, configFieldsMap, dcUser);
    }

}
