/*
 * Exposes the inventory software REST endpoints under the path inventory/software: software
 * listings, prohibited software and its exclusions, email alerts, auto-uninstall policy, user
 * requests, metering rules, categories, groups, licenses, license editions and license files. Most
 * handlers read the logged-in DCUser from the security context and a customer ID from the request
 * property "X-Customer". They then pass these, with query, path and body values, to the single
 * InvSoftwareInterface held in a field. Some handlers first check that the user manages the
 * computer or software through DCCoreUserHandler or InvSWUtils, and a few call InvDBUtil directly.
 * Several build a Response themselves to choose between success, multi-status, no-content and
 * bad-request codes.
 */
package com.me.dc.inventory.api.v1.controller;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.annotations.ManagedSoftware;
import com.me.dc.inventory.api.annotations.ValidMeteringRule;
import com.me.dc.inventory.api.annotations.ValidSWCategory;
import com.me.dc.inventory.api.annotations.ValidSoftware;
import com.me.dc.inventory.factory.InvFactoryProvider;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

@Path("inventory/software")
public class InvSoftwareController {

    /**
     * Service that does the work for every endpoint. It is obtained once per controller instance
     * from InvFactoryProvider, and the handlers only call it, so no request data is stored on the
     * controller between calls.
     */
    InvSoftwareInterface invSoftwareService = InvFactoryProvider.getInvSoftwareImpl();

    /**
     * Chooses one of four listing queries by the filter value, compared case-insensitively.
     * "unlicensed", "ungrouped" and "uncategorized" each select their own service call, and a null
     * or any other filter value falls through to the plain list at the end. For example,
     * filter=Ungrouped with osType=windows reaches getSoftwareForGrouping with that osType, while
     * softwareType is ignored on that path.
     */
    @GET
    @Path("")
    @Produces("application/softwareList.v1+json")
    public List<Hashtable> getSoftware(@QueryParam("softwareName") String softwareName, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @QueryParam("filter") String filter, @QueryParam("softwareType") String softwareType, @QueryParam("osType") String osType, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // The customer ID is parsed before the filter is examined, so this header must hold a
        // numeric ID even on the unlicensed and default branches, which do not use it.
        Long customerId = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        if (filter != null) {
            if (filter.equalsIgnoreCase("unlicensed")) {
                // Only this branch forwards softwareType, and it does not pass the customer ID.
                return invSoftwareService.getLicenseSoftwareList(softwareName, dcUser.getLoginID(), offset, limit, softwareType);
            } else if (filter.equalsIgnoreCase("ungrouped")) {
                return invSoftwareService.getSoftwareForGrouping(softwareName, offset, limit, customerId, dcUser.getLoginID(), osType);
            } else if (filter.equalsIgnoreCase("uncategorized")) {
                // Unlike the other branches, this one passes the whole DCUser rather than only the
                // login ID.
                return invSoftwareService.getSoftwareForCategory(softwareName, offset, limit, customerId,dcUser, osType);
            }
        }
        // Reached when filter is null or matches none of the three names above.
        return invSoftwareService.getSoftwareList(softwareName, dcUser.getLoginID(), offset, limit);
    }
    
    /**
     * Returns the full list for the user through the same service call as the default branch of
     * getSoftware. It fixes the name to null and both offset and limit to -1 instead of reading
     * query parameters.
     */
    @GET
    @Path("listAll")
    @Produces("application/listAllSoftware.v1+json")
    public List<Hashtable> getAllSoftware(@Context SecurityContext securityContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.getSoftwareList(null, dcUser.getLoginID(), -1, -1);
    }

    /**
     * Marks the body's software as prohibited for the customer in the header. It shares
     * updateProhibitedSoftwareStatus with markSoftwareAsAllowed, and only the literal status
     * argument (2 here, 1 there) tells the two apart.
     */
    @POST
    @CustomerSegmented
    @Path("prohibit")
    @Produces("application/prohibitSoftware.v1+json")
    public Hashtable markSoftwareAsProhibited(@Context ContainerRequestContext requestContext, Map softwareMap) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateProhibitedSoftwareStatus(Long.parseLong(customerIDStr), softwareMap, 2, dcUser.getLoginID());
    }

    @DELETE
    @CustomerSegmented
    @ValidSoftware
    @Path("prohibit")
    @Produces("application/allowSoftware.v1+json")
    public Hashtable markSoftwareAsAllowed(@Context ContainerRequestContext requestContext, Map softwareMap) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateProhibitedSoftwareStatus(Long.parseLong(customerIDStr), softwareMap, 1, dcUser.getLoginID());
    }

    /**
     * Both domainID and exclusionType are required. If either is missing, the handler throws
     * INSUFFICIENT_DATA without calling the service. softwareID, searchString, offset and limit
     * are passed through as given and may be null. For example, ?exclusionType=x&softwareID=5 with
     * no domainID fails with "Domain ID and exclusion Type must be specified".
     */
    @GET
    @CustomerSegmented
    @Path("prohibit/exclusions")
    @Produces("application/exclusions.v1+json")
    public List getExclusions(@QueryParam("softwareID") Long softwareID, @QueryParam("exclusionType") String exclusionType, @QueryParam("domainID") Long domainID, @QueryParam("searchString") String searchString, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @Context ContainerRequestContext requestContext) throws DCAPIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        if (domainID != null && exclusionType != null) {
            return invSoftwareService.getExclusions(softwareID, exclusionType, domainID, Long.parseLong(customerIDStr), dcUser.getLoginID(), searchString, offset, limit);
        } else {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Domain ID and exclusion Type must be specified");
        }
    }

    /**
     * Saves the excluded resources described in the body for the software in the query string,
     * scoped by customer and login ID. softwareID is not checked for null here.
     */
    @PUT
    @CustomerSegmented
    @Path("prohibit/exclusions")
    @Produces("application/exclusionsUpdate.v1+json")
    @Consumes("application/exclusionsUpdateStatus.v1+json")
    public Hashtable exclusionsUpdate(@QueryParam("softwareID") Long softwareID, @Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.saveExcludedResources(softwareID, Long.parseLong(customerIDStr), postData, dcUser.getLoginID());

    }
    
    /**
     * Lists domains for the login ID alone. The customer header is not read by this handler.
     */
    @GET
    @CustomerSegmented
    @Path("prohibit/exclusions/domains")
    @Produces("application/domains.v1+json")
    public ArrayList getDomainsManagedByTech(@Context ContainerRequestContext requestContext) throws DCAPIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.getDomainsManagedByTech( dcUser.getLoginID());
    }

    /**
     * Fetches the resources already excluded for one software. This is the read side of
     * exclusionsUpdate and takes the same softwareID, customer and login arguments.
     */
    @GET
    @CustomerSegmented
    @Path("prohibit/excludedResources")
    @Produces("application/excludedResources.v1+json")
    public Hashtable getExcludedResources(@QueryParam("softwareID") Long softwareID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.getExcludedResources(softwareID, Long.parseLong(customerIDStr),  dcUser.getLoginID());

    }

    /**
     * Email alert settings are looked up by customer only, with no user argument.
     */
    @GET
    @CustomerSegmented
    @Path("prohibit/emailAlerts")
    @Produces("application/configureAlerts.v1+json")
    public Hashtable getEmailAlertDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.getEmailAlertDetails(Long.parseLong(customerIDStr));
    }

    /**
     * Sends a test mail using the posted settings for the customer.
     */
    @POST
    @CustomerSegmented
    @Path("prohibit/emailAlerts/sendTestMail")
    @Produces("application/sendTestMail.v1+json")
    @Consumes("application/sendTestMailStatus.v1+json")
    public Hashtable sendTestMail(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.sendTestMail(postData, Long.parseLong(customerIDStr));
    }

    /**
     * Saves prohibited-software alert settings from the body for the customer in the header.
     */
    @PUT
    @CustomerSegmented
    @Path("prohibit/emailAlerts")
    @Produces("application/updateEmailAlerts.v1+json")
    @Consumes("application/updateStatus.v1+json")
    public Hashtable updateEmailAlerts(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        String cusomerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        return invSoftwareService.updateProhibitEmailAlerts(Long.parseLong(cusomerIDStr), postData);
    }

    /**
     * Reads the auto-uninstall policy for the customer. updateAutoUninstallPolicy writes the same
     * policy.
     */
    @GET
    @CustomerSegmented
    @Path("prohibit/autoUninstallPolicy")
    @Produces("application/autoUninstallPolicy.v1+json")
    public Hashtable getAutoUninstallPolicy(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invSoftwareService.getAutoUninstallPolicyDetails(customerID);
    }

    /**
     * Replaces the auto-uninstall policy for the customer with the posted data.
     */
    @PUT
    @CustomerSegmented
    @Path("prohibit/autoUninstallPolicy")
    @Produces("application/autoUninstallPolicyUpdateStatus.v1+json")
    @Consumes("application/updateAutoUninstallPolicy.v1+json")
    public Hashtable updateAutoUninstallPolicy(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invSoftwareService.updateAutoUninstallPolicy(customerID, postData);
    }

    @PUT
    @Path("prohibit/systemsWithSoftware")
    @Produces("application/systemsWithPSWUpdateStatus.v1+json")
    @Consumes("application/updateSystemsWithPSW.v1+json")
    public Hashtable updateSystemsWithProhibitedSoftware() throws DCAPIException {
        return invSoftwareService.updateSystemsWithProhibitedSoftware();
    }

    /**
     * Runs two scope checks, each only when its ID is supplied. The resource must be a computer
     * the user manages, and the software must be managed by the user. The resource check runs
     * first, so when both IDs are out of scope the error names the resource. When both IDs are
     * null, no check runs and the service receives two nulls.
     */
    @GET
    @Path("prohibit/userRequest")
    @Produces("application/userRequestDetails.v1+json")
    public Hashtable getUserRequestedDetails(@Context SecurityContext securityContext, @QueryParam("softwareID") Long softwareID, @QueryParam("resourceID") Long resourceID) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long techID = dcUser.getLoginID();
        if(resourceID != null && !DCCoreUserHandler.isUserManagingComputer(techID, resourceID)){
        	throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,
                    "Resource is not under the scope of the user");
        }
        if(softwareID != null && !new InvSWUtils().checkIfSoftwareManaged(softwareID, techID)){
        	throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,
                    "Software is not under the scope of the user");
        }
        return invSoftwareService.getUserRequestedDetails(softwareID, resourceID);
    }

    /**
     * Applies the same two optional scope checks as getUserRequestedDetails before saving the
     * approval data. The customer header is parsed first, so a non-numeric header fails before any
     * scope check.
     */
    @PUT
    @CustomerSegmented
    @Path("prohibit/userRequest")
    @Produces("application/userRequestApprovalStatus.v1+json")
    @Consumes("application/approveUserRequest.v1+json")
    public Hashtable updateUserRequestApprovalStatus(@QueryParam("softwareID") Long softwareID, @QueryParam("resourceID") Long resourceID, Map postData, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        Long techID = dcUser.getLoginID();
        if(resourceID != null && !DCCoreUserHandler.isUserManagingComputer(techID, resourceID)){
        	throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,
                    "Resource is not under the scope of the user");
        }
        if(softwareID != null && !new InvSWUtils().checkIfSoftwareManaged(softwareID, techID)){
        	throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,
                    "Software is not under the scope of the user");
        }
        return invSoftwareService.updateUserRequestApprovalStatus(customerID, softwareID, resourceID, postData);
    }

    @GET
    @Path("prohibit/messageBox")
    @Produces("application/messageBoxInfo.v1+json")
    public Hashtable getProhibitSoftwareMessageBoxInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = Long.parseLong((String)requestContext.getProperty("X-Customer"));
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.getProhibitSoftwareMessageBoxInfo(dcUser, customerId);
    }

    /**
     * This is the only metering endpoint that tolerates a missing header. On an MSP setup a null
     * header is answered with a missing-header error. Otherwise it defaults to customer 1. For
     * example, a non-MSP request with no X-Customer queries rules for customer 1, and the same
     * request on MSP is rejected.
     */
    @GET
    @CustomerSegmented
    @Path("metering/rules")
    @Produces("application/meteringRules.v1+json")
    public List getMeteringRule(@Context ContainerRequestContext containerRequestContext, @QueryParam("searchString") String searchString, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        if (customerIDStr == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
        Long customerID = customerIDStr != null ? Long.parseLong(customerIDStr) : 1l;
        return invSoftwareService.getAvailableRules(customerID, searchString, offset, limit);
    }

    /**
     * The request context is not read in the body. Only the path rule ID reaches the service.
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @ValidMeteringRule
    @Path("metering/{ruleID}")
    @Produces("application/meteringRuleDetail.v1+json")
    public Hashtable getMeteringRuleDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") Long ruleID) throws DCAPIException {
        return invSoftwareService.getRuleDetails(ruleID);
    }

    /**
     * Same shape as getMeteringRuleDetails, but returns usage data for the rule.
     */
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @ValidMeteringRule
    @Path("metering/{ruleID}/usage")
    @Produces("application/meteringRuleUsageDetail.v1+json")
    public Hashtable getMeteringRuleUsageDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") Long ruleID) throws DCAPIException {
        return invSoftwareService.getRuleUsageDetails(ruleID);
    }

    /**
     * Updates an existing rule through addOrUpdateSWMeteringRuleDetails, passing the path ruleID.
     * addMeteringRule reaches the same method with a null ruleID. The user's name and login ID are
     * both forwarded.
     */
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @ValidMeteringRule
    @Path("metering/{ruleID}")
    @Consumes("application/updateMeteringRule.v1+json")
    @Produces("application/ruleUpdateStatus.v1+json")
    public Hashtable updateMeteringRule(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") Long ruleID, Map postData) throws DCAPIException {
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.addOrUpdateSWMeteringRuleDetails(customerID, ruleID, postData, dcUser.getName(), dcUser.getLoginID());
    }

    /**
     * Creates a rule by passing null as the rule ID to the shared add-or-update service method.
     */
    @POST
    @CustomerSegmented(requireCustomerID = true)
    @Path("metering")
    @Consumes("application/addMeteringRule.v1+json")
    @Produces("application/newRuleAddStatus.v1+json")
    public Hashtable addMeteringRule(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.addOrUpdateSWMeteringRuleDetails(customerID, null, postData, dcUser.getName(), dcUser.getLoginID());
    }

    /**
     * Wraps the single path ID in a one-element array so it can reuse the bulk updateMeteringRule
     * call. The enable, disable and delete handlers differ only in the key string passed with it.
     */
    @POST
    @CustomerSegmented(requireCustomerID=true)
    @ValidMeteringRule
    @Path("metering/{ruleID}/disable")
    @Consumes("application/disableMeteringRule.v1+json")
    @Produces("application/ruleDisableStatus.v1+json")
    public Hashtable disableMeteringRule(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") String ruleID) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, new String[]{ruleID}, "dc.js.inv.swm.DISABLE_RULE_SUCC",dcUser);
    }

    /**
     * Single-rule enable. It is the same call as disableMeteringRule with the ENABLE key string.
     */
    @POST
    @CustomerSegmented(requireCustomerID=true)
    @ValidMeteringRule
    @Path("metering/{ruleID}/enable")
    @Consumes("application/enableMeteringRule.v1+json")
    @Produces("application/ruleEnableStatus.v1+json")
    public Hashtable enableMeteringRule(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") String ruleID) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, new String[]{ruleID}, "dc.js.inv.swm.ENABLE_RULE_SUCC",dcUser);
    }

    /**
     * Single-rule delete through updateMeteringRule with the DELETE key string. The ID stays a
     * String as taken from the path.
     */
    @DELETE
    @CustomerSegmented(requireCustomerID = true)
    @ValidMeteringRule
    @Path("metering/{ruleID}")
    @Consumes("application/deleteMeteringRule.v1+json")
    @Produces("application/ruleDeleteStatus.v1+json")
    public Hashtable deleteMeteringRule(@Context ContainerRequestContext containerRequestContext, @PathParam("ruleID") String ruleID) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, new String[]{ruleID}, "dc.js.inv.swm.DELETE_RULE_SUCC",dcUser);
    }

    /**
     * Bulk form of disable on its own path. It overloads the single-rule method by taking the body
     * Map instead of a path String, and the service's getRuleIDS turns the body into the ID array.
     */
    @POST
    @CustomerSegmented(requireCustomerID=true)
    @ValidMeteringRule
    @Path("metering/disable")
    @Consumes("application/disableMeteringRule.v1+json")
    @Produces("application/ruleDisableStatus.v1+json")
    public Hashtable disableMeteringRule(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, invSoftwareService.getRuleIDS(postData), "dc.js.inv.swm.DISABLE_RULE_SUCC",dcUser);
    }

    /**
     * Bulk enable. The rule IDs come from the body through getRuleIDS, as in the bulk disable.
     */
    @POST
    @CustomerSegmented(requireCustomerID=true)
    @ValidMeteringRule
    @Path("metering/enable")
    @Consumes("application/enableMeteringRule.v1+json")
    @Produces("application/ruleEnableStatus.v1+json")
    public Hashtable enableMeteringRule(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, invSoftwareService.getRuleIDS(postData), "dc.js.inv.swm.ENABLE_RULE_SUCC",dcUser);
    }

    /**
     * Bulk delete on the collection path "metering". The rule IDs are taken from the body.
     */
    @DELETE
    @CustomerSegmented(requireCustomerID = true)
    @ValidMeteringRule
    @Path("metering")
    @Consumes("application/deleteMeteringRule.v1+json")
    @Produces("application/ruleDeleteStatus.v1+json")
    public Hashtable deleteMeteringRule(@Context ContainerRequestContext containerRequestContext, Map postData) throws DCAPIException {
        Long customerID =  Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.updateMeteringRule(customerID, invSoftwareService.getRuleIDS(postData), "dc.js.inv.swm.DELETE_RULE_SUCC",dcUser);
    }
    
    /**
     * limit defaults to 5 when the query omits it. The header must name one concrete customer. A
     * null value, blank text (after trim, so "  " counts) or "all" in any case is answered with a
     * missing-header error before parsing.
     */
    @GET
    @Path("recentInstallation")
    @CustomerSegmented
    @Produces("application/recentlyInstalledSoftwares.v1+json")
    public List<Hashtable> getRecentlyInstalledSoftware(@Context ContainerRequestContext requestContext,
    		@DefaultValue("5") @QueryParam("limit") int limit) throws DCAPIException{
    	SecurityContext securityContext = requestContext.getSecurityContext();
    	String customerIDStr = (String) requestContext.getProperty("X-Customer");
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        if (customerIDStr == null || customerIDStr.trim().isEmpty() || customerIDStr.equalsIgnoreCase("all")) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
        
        final Long customerID = Long.parseLong(customerIDStr);
        return invSoftwareService.fetchRecentlyInstalledSoftware(customerID, dcUser.getLoginID(),limit);
    }
    
    /**
     * A missing header or "all" becomes a null customer ID, and the counts come straight from
     * InvDBUtil rather than the service. The probeID query parameter is accepted but not used.
     */
    @GET
    @Path("summary")
    @CustomerSegmented
    @Produces("application/softwareSummary.v1+json")
    public Hashtable getSoftwareSummary(@QueryParam("probeID") Long probeID,@Context ContainerRequestContext requestContext) throws DCAPIException{
    	String customerIDStr = (String)requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	Long customerID = (customerIDStr != null && !(customerIDStr.equalsIgnoreCase("all"))) ? Long.parseLong(customerIDStr) : null;
    	Hashtable softwareDetails = InvDBUtil.getSoftwareSummaryCount(dcUser.getLoginID(),customerID);
    	return softwareDetails;
    }
    
    /**
     * Passes a fixed license details ID of 0, together with the request's absolute URI, to
     * fetchSoftwareDetails.
     */
    @GET
    @CustomerSegmented
    @ValidSoftware
    @ManagedSoftware
    @Path("{softwareID}")
    @Produces("application/softwareDetails.v1+json")
    public Map getSoftwareDetails(@PathParam("softwareID") Long softwareID, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long licDeatilsID = new Long(0);
        Map swDetailHash = invSoftwareService.fetchSoftwareDetails(softwareID, licDeatilsID, dcUser, requestContext.getUriInfo().getAbsolutePath());
        return swDetailHash;
    }
    
    /**
     * softwareInstalledID is optional and passed through unchanged.
     */
    @GET
    @CustomerSegmented
    @ManagedSoftware
    @ValidSoftware
    @Path("{softwareID}/silentSwitches")
    @Produces("application/silentSwitches.v1+json")
    public Hashtable getSilentSwitches(@PathParam("softwareID") Long softwareID, @QueryParam("softwareInstalledID") Long softwareInstalledID) throws DCAPIException {
        return invSoftwareService.getSilentSwitches(softwareID, softwareInstalledID);
    }

    /**
     * Although it shares the name uninstallSoftware with the POST handler, this three-argument
     * overload is the PUT on silentSwitches and saves the switches for the customer.
     */
    @PUT
    @CustomerSegmented
    @ManagedSoftware
    @ValidSoftware
    @Path("{softwareID}/silentSwitches")
    @Produces("application/updateSilentSwitches.v1+json")
    @Consumes("application/updateSilentSwitches.v1+json")
    public Hashtable uninstallSoftware(@PathParam("softwareID") Long softwareID, Map softwareUninstallPropsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
    	Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return invSoftwareService.saveSilentSwitches(softwareID, softwareUninstallPropsMap, customerId);
    }

    /**
     * Starts the uninstall with the posted properties and the login ID. No customer ID is passed.
     */
    @POST
    @CustomerSegmented
    @ManagedSoftware
    @ValidSoftware
    @Path("{softwareID}/uninstall")
    @Produces("application/softwareUninstall.v1+json")
    @Consumes("application/softwareUninstall.v1+json")
    public Hashtable uninstallSoftware(@PathParam("softwareID") Long softwareID, Map softwareUninstallPropsMap, @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.uninstallSoftware(softwareID, softwareUninstallPropsMap, dcUser.getLoginID());
    }

    /**
     * The license type comes from the licenseTypeID query parameter, and the affected items come
     * from the body. No customer ID is passed, unlike assignAccessType.
     */
    @PUT
    @CustomerSegmented
    @Path("licenseType")
    @Produces("application/updateLicenseType.v1+json")
    @Consumes("application/updateLicenseType.v1+json")
    public Hashtable assignLicenseType(@QueryParam("licenseTypeID") Long licenseType, Map postData, @Context ContainerRequestContext requestContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.assignLicenseType(licenseType, postData, dcUser.getLoginID());
    }
    
    /**
     * Same pattern as assignLicenseType, but with a customer ID parsed from the header.
     */
    @PUT
    @CustomerSegmented
    @Path("accessType")
    @Produces("application/updateAccessType.v1+json")
    @Consumes("application/updateAccessType.v1+json")
    public Hashtable assignAccessType(@QueryParam("accessTypeID") Long accessType, Map postData, @Context ContainerRequestContext requestContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.assignAccessType(Long.parseLong(customerIDStr), accessType, postData, dcUser.getLoginID());
    }

    /**
     * Assigns the category from the query parameter to the items in the body, within the header's
     * customer.
     */
    @PUT
    @CustomerSegmented
    @ValidSWCategory
    @Path("category")
    @Produces("application/updateCategory.v1+json")
    @Consumes("application/updateCategory.v1+json")
    @RestrictMatched("Probe")
    public Hashtable assignCategory(@QueryParam("softwareCategoryID") Long categoryID, Map postData, @Context ContainerRequestContext requestContext) throws DCAPIException {
    	String customerIDStr = (String) requestContext.getProperty("X-Customer");
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.assignCategory(categoryID, postData, Long.parseLong(customerIDStr), dcUser.getLoginID());
    }

    /**
     * Lists categories for one customer. The header must be numeric.
     */
    @GET
    @CustomerSegmented
    @Path("softwareCategories")
    @Produces("application/softwareCategories.v1+json")
    public Hashtable listAllCategories(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        return invSoftwareService.listAllCategories(Long.parseLong(customerIDStr));
    }

    /**
     * A null or empty name is rejected with INSUFFICIENT_DATA. Otherwise the name is trimmed and
     * runs of spaces are collapsed before the lookup, so "  Dev   Tools " is checked as "Dev
     * Tools". Only space characters are collapsed, and tabs pass through unchanged. categoryID may
     * be null.
     */
    @GET
    @CustomerSegmented
    @Path("checkCategoryExists")
    @Produces("application/checkSoftwareCategory.v1+json")
    public Hashtable checkSWCategoryExists(@QueryParam("categoryID") Long categoryID, @QueryParam("categoryName") String categoryName) throws DCAPIException {
        if (categoryName == null || categoryName.equals("")) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Category Name must be specified");
        } else {
            return invSoftwareService.checkSWCategoryExists(categoryID, categoryName.trim().replaceAll(" +", " "));
        }
    }

    /**
     * The comment text is read from the query string, not from the request body.
     */
    @PUT
    @CustomerSegmented
    @ValidSoftware
    @ManagedSoftware
    @Path("{softwareID}/comment")
    @Produces("application/updateComment.v1+json")
    @Consumes("application/updateComment.v1+json")
    public Hashtable addComment(@PathParam("softwareID") Long softwareID, @QueryParam("comment") String comment) throws DCAPIException {
        return invSoftwareService.addComment(softwareID, comment);
    }

    /**
     * A missing header or "all" becomes a null customer. This is accepted only when not on MSP,
     * and on MSP it is answered with a missing-header error.
     */
    @GET
    @Path("softwareMessageBoxInfo")
    @Produces("application/softwareMessageBoxInfo.v1+json")
    public Hashtable getSoftwareMessageBoxInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
		Long customerID = (customerIDStr != null && !(customerIDStr.equalsIgnoreCase("all"))) ? Long.parseLong(customerIDStr) : null;
		if (customerID == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.getSoftwareMessageBoxInfo(dcUser.getLoginID(), customerID);
    }

    /**
     * Returns the details for the category in the path.
     */
    @GET
    @CustomerSegmented
    @ValidSWCategory
    @Path("category/{categoryID}")
    @Produces("application/categoryDetails.v1+json")
    public Hashtable getCategoryDetails(@PathParam("categoryID") Long categoryID) throws DCAPIException{
        return invSoftwareService.getCategoryDetails(categoryID);
    }

    /**
     * Wraps the single path ID in a list so that one deletion path, deleteSoftwareCategory, serves
     * both single and bulk deletes.
     */
    @DELETE
    @CustomerSegmented
    @ValidSWCategory
    @Path("category/{categoryID}")
    @Produces("application/categoryDeleteStatus.v1+json")
    @Consumes("application/deleteCategory.v1+json")
    @RestrictMatched("Probe")
    public Hashtable deleteCategory(@Context ContainerRequestContext requestContext, @PathParam("categoryID") Long categoryID) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        List categoryList = new ArrayList();
        categoryList.add(categoryID);
        return invSoftwareService.deleteSoftwareCategory(customerId, categoryList);
    }
    
    /**
     * The body's "categoryID" value is cast to ArrayList and passed on as is. A missing key passes
     * null to the service.
     */
    @DELETE
    @CustomerSegmented
    @ValidSWCategory
    @Path("category")
    @Produces("application/categoryDeleteStatus.v1+json")
    @Consumes("application/deleteCategory.v1+json")
    @RestrictMatched("Probe")
    public Hashtable deleteCategories(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return invSoftwareService.deleteSoftwareCategory(customerId, (ArrayList) postData.get("categoryID"));
    }

    /**
     * Creates a category by calling createCategory with a null ID. updateCategory calls the same
     * method with the path ID. The servlet request is forwarded as well.
     */
    @POST
    @CustomerSegmented
    @Path("category")
    @Produces("application/createCategoryStatus.v1+json")
    @Consumes("application/createCategory.v1+json")
    @RestrictMatched("Probe")
    public Hashtable createCategory(@Context ContainerRequestContext requestContext, Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.createCategory(null, postData, customerId, servletRequest, dcUser.getLoginID());
    }

    /**
     * Updates through the same createCategory call as creation, with the path categoryID in place
     * of null.
     */
    @PUT
    @CustomerSegmented
    @ValidSWCategory
    @Path("category/{categoryID}")
    @Produces("application/updateCategoryStatus.v1+json")
    @Consumes("application/updateCategory.v1+json")
    @RestrictMatched("Probe")
    public Hashtable updateCategory(@PathParam("categoryID") Long categoryID, @Context ContainerRequestContext requestContext, Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.createCategory(categoryID, postData, customerId, servletRequest, dcUser.getLoginID());
    }

    /**
     * Reads the OS types for the customer directly from InvDBUtil and does not use the service.
     * The header must be numeric.
     */
    @GET
    @Path("group/operatingSystem")
    @Produces("application/operatingSystemList.v1+json")
    public ArrayList getOperatingSystemsList(@Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return InvDBUtil.getAvailableOSTypes(customerId);
    }

    /**
     * The path variable groupID is passed with the customer to getGroupDetails.
     */
    @GET
    @CustomerSegmented
    @ValidSoftware
    @ManagedSoftware
    @Path("group/{groupID}")
    @Produces("application/groupDetails.v1+json")
    public Hashtable getGroupDetails(@PathParam("groupID") Long groupID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return invSoftwareService.getGroupDetails(groupID, customerId);
    }

    /**
     * Creates a group by calling createSoftwareGroup with a null parent ID. updateSoftwareGroup
     * supplies the path ID instead.
     */
    @POST
    @CustomerSegmented
    @Path("group")
    @Produces("application/createGroupStatus.v1+json")
    @Consumes("application/createGroup.v1+json")
    @RestrictMatched("Probe")
    public Hashtable createSoftwareGroup(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.createSoftwareGroup(null, customerId, postData, dcUser.getLoginID());
    }

    /**
     * The path variable "groupID" is bound to the parameter parentSoftwareID and passed as the
     * first argument of createSoftwareGroup.
     */
    @PUT
    @CustomerSegmented
    @ValidSoftware
    @ManagedSoftware
    @Path("group/{groupID}")
    @Produces("application/updateGroupStatus.v1+json")
    @Consumes("application/updateGroup.v1+json")
    @RestrictMatched("Probe")
    public Hashtable updateSoftwareGroup(@PathParam("groupID") Long parentSoftwareID, @Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return invSoftwareService.createSoftwareGroup(parentSoftwareID, customerId, postData, dcUser.getLoginID());
    }

    /**
     * Deletes the group in the path for the customer in the header.
     */
    @DELETE
    @CustomerSegmented
    @ValidSoftware
    @ManagedSoftware
    @Path("group/{groupID}")
    @Produces("application/deleteGroupStatus.v1+json")
    @Consumes("application/deleteGroup.v1+json")
    @RestrictMatched("Probe")
    public Hashtable deleteGroup(@PathParam("groupID") Long groupID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return invSoftwareService.deleteGroup(groupID, customerId);
    }

    /**
     * Adds a license from the body for the customer and login ID.
     */
    @POST
    @CustomerSegmented
    @Path("license")
    @Produces("application/addLicenseStatus.v1+json")
    @Consumes("application/addLicense.v1+json")
    public Hashtable addLicense(Map licenseDetailsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String custIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerId = Long.parseLong(custIDStr);
        SecurityContext securityContext = requestContext.getSecurityContext();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return invSoftwareService.addLicense(customerId, dcUser.getLoginID(), licenseDetailsMap);
    }

    /**
     * A missing header or "all" gives a null customer. A null body is rejected with
     * INSUFFICIENT_DATA. The code returns 200 only when importLicenseCount equals
     * importSuccessCount, otherwise multi-status. For example, 10 rows with 8 saved gives
     * multi-status. Objects.equals treats two absent counts as equal, so that case also returns
     * 200.
     */
    @POST
    @Path("license/import")
    @Consumes("application/importLicenseDetailsFile.v1+json")
    @Produces("application/importLicenseDetails.v1+json")
    @CustomerSegmented
    public Response importLicenseDetails(Map csvFileDetails, @Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
    		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
    	    Long customerID = (customerIDStr != null && !(customerIDStr.equalsIgnoreCase("all"))) ? Long.parseLong(customerIDStr) : null;
            if (csvFileDetails == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:csvFile");
            }
            Hashtable response = invSoftwareService.saveLicenseDetails(csvFileDetails, customerID);
            if (Objects.equals(response.get("importLicenseCount"), response.get("importSuccessCount"))) {
                return Response.status(Response.Status.OK).entity(response).build();
            } else {
                return Response.status(DCAPIResponse.Status.MULTI_STATUS).entity(response).build();
            }
    }
    
    /**
     * The "softwareID" body value must be a String, because it is cast before parsing. The scope
     * check on that software runs before any other field is read. requestSource is optional.
     */
    @DELETE
    @Path("license")
    @Consumes("application/deleteLicense.v1+json")
    @Produces("application/deleteLicenseStatus.v1+json")
    @CustomerSegmented
    public Response deleteLicense(Map deleteDetails, @Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !(customerIDStr.equalsIgnoreCase("all"))) ? Long.parseLong(customerIDStr) : null;
        Long swID = Long.parseLong((String)deleteDetails.get("softwareID"));
        Long requestSource = null;
        if (!new InvSWUtils().checkIfSoftwareManaged(swID, dcUser.getLoginID())) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,	
                    "Software License is not under the scope of the user");
        }
        if (deleteDetails.containsKey("requestSource")) {
            requestSource = Long.parseLong((String) deleteDetails.get("requestSource"));
        }

        List licDetailsIDs = (List) deleteDetails.get("licenseDetailsID");
        // Deletion goes ahead only when the licenseDetailsID list is present and requestSource is
        // absent or 0. For example, requestSource "1" leads to INSUFFICIENT_DATA.
        if (deleteDetails.get("softwareID") != null && licDetailsIDs != null && (requestSource == null || requestSource == 0)) {
            Hashtable response = invSoftwareService.deleteLicenseDetails(swID, licDetailsIDs, customerID, requestSource, request);
            // Returns 200 when every requested license was deleted (deleteSuccessCount equals
            // deleteTotalCount), and multi-status for a partial delete.
            if (Objects.equals(response.get("deleteSuccessCount"), response.get("deleteTotalCount"))) {
                return Response.status(Response.Status.OK).entity(response).build();
            } else {
                return Response.status(DCAPIResponse.Status.MULTI_STATUS).entity(response).build();
            }
        } else {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find Software ID or License Details ID");
        }

    }

    /**
     * The status value routes the request. A missing, empty or "managed" status lists managed
     * computers, even with no softwareID. "installed" lists computers with the software installed,
     * but needs a softwareID and returns an empty list without one. Any other value returns an
     * empty list. The "managed" and "installed" matches are case-sensitive, so "Installed" yields
     * an empty list.
     */
    @POST
    @Path("license/associate")
    @Produces("application/licenseAssociateComputers.v1+json")
    @CustomerSegmented
    public List<Hashtable> getComputersForLicense(Map postData, @Context SecurityContext securityContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long techID = dcUser.getLoginID();
        Long softwareID = null;
        if (postData.containsKey("softwareID")) {
        	String swID = String.valueOf(postData.get("softwareID"));
        	// An empty softwareID string leaves the ID null. A null softwareID skips the scope
        	// check below.
        	softwareID = swID!=null && !swID.equals("")?Long.parseLong(swID):null;
        }
        String status = null;
        if (postData.containsKey("status")) {
            status = String.valueOf(postData.get("status"));
        }
        if (softwareID != null && !new InvSWUtils().checkIfSoftwareManaged(softwareID, techID)) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED,
                    "Software License is not under the scope of the user");
        }
        if (status == null || status.equalsIgnoreCase("") || status.equals("managed")) {
            return invSoftwareService.getManagedComputersList(softwareID, dcUser.getLoginID(), postData);
        } else if (status.equals("installed")) {
        	if(softwareID == null ){
        		return (new ArrayList<>());
        	}
            return invSoftwareService.getSWInstalledComputersList(softwareID, dcUser.getLoginID(), postData);
        }
        return (new ArrayList<>());
    }

    /**
     * softwareID and licenseID are optional query values passed with the login ID. No customer ID
     * is used.
     */
    @GET
    @CustomerSegmented
    @Path("license/availableDomains")
    @Produces("application/availableDomains.v1+json")
    public List<Map<String, Object>> getAvailableDomains(@Context ContainerRequestContext requestContext, @QueryParam("softwareID") Long softwareID, @QueryParam("licenseID") Long licenseID) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long techID = dcUser.getLoginID();
        return invSoftwareService.getAvailableDomains(softwareID, licenseID, techID);
    }

    /**
     * The customer header is parsed before the null-body check, so a bad header fails first. A
     * successful call always answers 202 ACCEPTED with the service's map as the body.
     */
    @POST
    @Path("license/importCSV")
    @CustomerSegmented
    @Consumes("application/importComputersForAssociationFile.v1+json")
    @Produces("application/importComputersForAssociation.v1+json")
    public Response importComputersForAssociation(Map csvFileDetails, @Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException {
        String custIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerId = Long.parseLong(custIDStr);
        if (csvFileDetails == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:csvFile");
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Map response = invSoftwareService.importComputersForAssociation(csvFileDetails, dcUser.getLoginID(), customerId);
        return Response.status(Response.Status.ACCEPTED).entity(response).build();
    }
    
    /**
     * inclusiveEditionID is optional and passed through with the customer ID.
     */
    @GET
    @CustomerSegmented
    @Path("license/licenseEditions")
    @Produces("application/licenseEditions.v1+json")
    public List<Hashtable> getLicenseEditions(@Context ContainerRequestContext requestContext, @QueryParam("inclusiveEditionID") Long inclusiveEditionID) throws DCAPIException {
        Long customerId = Long.parseLong(
                (String) requestContext.getProperty("X-Customer"));
        return invSoftwareService.getLicenseEditionList(customerId, inclusiveEditionID);
    }
    
    /**
     * licenseEditionID is read through toString, so either a JSON number or a numeric string is
     * accepted. When the key is absent, null goes to saveLicenseEdition.
     */
    @POST
    @CustomerSegmented
    @Path("license/licenseEdition")
    @Consumes("application/licenseEditionDetails.v1+json")
    @Produces(value = {"application/licenseEditionStatus.v1+json"})
    @RestrictMatched("Probe")
    public Hashtable saveLicenseEdition(@Context ContainerRequestContext requestContext, Map licenseEditionDetails) throws DCAPIException {
        Long customerId = Long.parseLong(
                (String) requestContext.getProperty("X-Customer"));
        Long licenseEditionID = null;
        if (licenseEditionDetails.containsKey("licenseEditionID")) {
            licenseEditionID = Long.parseLong(licenseEditionDetails.get("licenseEditionID").toString());
        }
        return invSoftwareService.saveLicenseEdition(licenseEditionID, licenseEditionDetails, customerId);
    }

    /**
     * The service's boolean decides the reply: true gives 204 with no body, false gives 400 with
     * no body.
     */
    @DELETE
    @CustomerSegmented
    @Path("license/licenseEdition")
    @RestrictMatched("Probe")
    public Response deleteLicenseEdition(@Context ContainerRequestContext requestContext,@QueryParam("licenseEditionID") Long licenseEditionID) throws DCAPIException {
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        boolean deletedSuccessfully = invSoftwareService.deleteLicenseEdition(licenseEditionID,customerID);
        if (deletedSuccessfully) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Both path IDs arrive as strings and are parsed here. A non-numeric value fails before the
     * service call.
     */
    @GET
    @CustomerSegmented
    @ManagedSoftware
    @ValidSoftware
    @Path("{softwareID}/license/{licDetailsID}")
    @Produces("application/licenseDetails.v1+json")
    public Hashtable getLicenseDetails(@PathParam("softwareID") String swID, @PathParam("licDetailsID") String licenseDetailsID, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
        return invSoftwareService.getLicenseDetails(Long.parseLong(swID), Long.parseLong(licenseDetailsID), requestContext.getUriInfo().getAbsolutePath());
    }

    /**
     * A missing fileType is returned as a missing-parameter response rather than thrown. When the
     * service reports no deletion, a RESOURCE_NOT_AVAILABLE exception follows. Success returns
     * 204.
     */
    @DELETE
    @CustomerSegmented
    @ManagedSoftware
    @ValidSoftware
    @Path("{softwareID}/license/{licDetailsID}/file")
    @Produces(value =  "application/licenseDeleteStatus.v1+json")
    public Response deleteLicenseFile(@PathParam("softwareID") String swID, @PathParam("licDetailsID") String licenseDetailsID,@QueryParam("fileType") String fileType, @Context SecurityContext securityContext) throws DCAPIException {
    	if(fileType==null) {
    		return DCAPIResponse.missingParamErrorResponse("fileType");
    	}
    	if(invSoftwareService.deleteLicenseFiles(Long.parseLong(swID), Long.parseLong(licenseDetailsID), fileType)) {
    		return Response.status(Response.Status.NO_CONTENT).build();
    	}
    	else {
    		throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE,
    				"dc.rest.api_customField_not_found");
    	}
    	
    }
    

    /**
     * Streams a license file as an attachment. The name comes from FILE_NAME and is sent in both
     * Content-Disposition and X-FileName, and the body streams from FILE_PATH. optString returns
     * an empty string for a missing key. Null file details lead to RESOURCE_NOT_AVAILABLE, and a
     * missing fileType gets a missing-parameter response.
     */
    @GET
    @ValidSoftware
    @ManagedSoftware
    @Path("{softwareID}/license/{licDetailsID}/file")
    @CustomerSegmented
    @Produces("application/octet-stream")
    public Response getCustomFieldValue(@PathParam("softwareID") String swID, @PathParam("licDetailsID") Long licenseDetailsID,@QueryParam("fileType") String fileType, @Context ContainerRequestContext context) throws DCAPIException {
    	
    	if(fileType==null) {
    		return DCAPIResponse.missingParamErrorResponse("fileType");
    	}
    	JSONObject fileDetails = invSoftwareService.getLicenseFileDetails(Long.valueOf(swID), licenseDetailsID, fileType);
    	if(fileDetails != null) {
    		String fileName= fileDetails.optString("FILE_NAME");
    		String filePath = fileDetails.optString("FILE_PATH");
    		return Response.ok().header("Content-Disposition", "attachment;filename=\"" + fileName+ "\"").header("X-FileName", fileName).entity(invSoftwareService.getFileStreamingOutput(filePath)).build();
    	   
    	}else{
    		throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found");
    	}
    }
    
    /**
     * Parses the path ID and returns the service's license list for it. The security context is
     * not read.
     */
    @GET
    @ValidSoftware
    @ManagedSoftware
    @CustomerSegmented
    @Path("{softwareID}/license")
    @Produces("application/licenseForSoftware.v1+json")
    public List getLicensesForSW(@PathParam("softwareID") String swID, @Context SecurityContext securityContext) throws DCAPIException {
    	return invSoftwareService.getLicesesForSW(Long.valueOf(swID));
    }
    
    /**
     * The customer source depends on the setup. On MSP the header must hold a numeric ID, and
     * otherwise the default customer from CustomerInfoUtil is used and the header is ignored.
     */
    @PUT
    @Path("{softwareID}/license/{licDetailsID}")
    @ValidSoftware
    @ManagedSoftware
    @Consumes("application/licenseUpdate.v1+json")
    @Produces("application/licenseUpdateStatus.v1+json")
    @CustomerSegmented
    public Hashtable updateLicenseDetails(@PathParam("softwareID") String swID, @PathParam("licDetailsID") String licenseDetailsID, Map licenseDetailsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long customerId;
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String customerIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = Long.parseLong(customerIDStr);
        }
        else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        return invSoftwareService.updateLicenseDetails(Long.parseLong(swID), Long.parseLong(licenseDetailsID), customerId, licenseDetailsMap, dcUser.getLoginID());
    }

    /**
     * Builds the customer list from the setup. Outside MSP the list stays empty. On MSP, "all" in
     * any case expands to every customer of the login, and any other value adds one parsed ID. If
     * the lookup throws, the error becomes EXPECTATION_FAILED with
     * NO_CUSTOMERS_AVAILABLE_FOR_USER. filter, softwareType and osType are accepted but not used.
     */
    @GET
    @Path("softwareNames")
    @Produces("application/softwareList.v1+json")
    public List<Hashtable> getSoftwareNames(@QueryParam("softwareName") String softwareName, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @QueryParam("filter") String filter, @QueryParam("softwareType") String softwareType, @QueryParam("osType") String osType, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        List customerIdList = new ArrayList();
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String customerIDStr = (String) requestContext.getProperty("X-Customer");
            if (customerIDStr.equalsIgnoreCase("all")) {
                try {
                    customerIdList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(dcUser.getLoginID());
                } catch (Exception ex) {
                    throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.NO_CUSTOMERS_AVAILABLE_FOR_USER, "dc.admin.common.customers_not_found");
                }
            } else {
                customerIdList.add(Long.parseLong(customerIDStr));
            }
        }
        return invSoftwareService.getSoftwareNames(softwareName, dcUser.getLoginID(), offset, limit, customerIdList);
    }
}
