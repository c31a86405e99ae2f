/*
 * Serves the REST endpoints under scap/compliance/map/ that tie policy groups to custom groups,
 * report on those links, list custom groups, and suspend or resume a compliance collection. Each
 * endpoint takes the DCUser principal from the request. Some endpoints then resolve a customer ID
 * or run a scope or restriction check, and each then hands the call to the ComplianceDataService
 * held in complianService and returns its list or map unchanged. The only state across calls is
 * the logger, the class name and the two helper objects that this controller creates.
 */
package com.me.dc.compliance.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("scap/compliance/map/")
public class ComplianceAssociationController {

    /**
     * Every endpoint logs through this one logger and uses sourceClass as the source class name.
     */
    private static Logger complianceLogger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = ComplianceAssociationController.class.getName();
	/**
	 * getCustomGroups uses this to read the customer ID and the user from the request.
	 */
	PatchRequestUtils patchRequestUtils=new PatchRequestUtils();

    /**
     * Every endpoint hands its real work to this instance, apart from the restriction checks,
     * which go through ComplianceDataService.getInstance().
     */
    ComplianceDataService complianService = new ComplianceDataService();

    @Path("CGNames")
	@GET
	@Produces("application/getCGNamesForPolicyGrp.v1+json")
	@CustomerSegmented
	public ArrayList<String> getCGNamesForPolicyGrp(@QueryParam("policyGrpId") Long policyGrpId,
                                                    @Context SecurityContext securityContext,@Context ContainerRequestContext requestContext){
		// The list starts out empty so that a failure in the try block still returns an empty list
		// and not null.
		ArrayList<String> result = new ArrayList<String>();
        String sourceMethod = "getCGNamesForPolicyGrp";
        DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		try {
			SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                    "Fetch CG names for policy group, policyGrpId: " + policyGrpId);
			Long custId = null ;
			// If X-Customer is absent or equals "all" in any case, custId stays null and the
			// service is called with null. For example, "12" gives 12L, while "All" gives null.
			String   customerIDStr= (String) requestContext.getProperty("X-Customer");
			if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
				custId = Long.parseLong(customerIDStr);
			} 
			result = complianService.getCGNamesForPolicyGrp(policyGrpId,custId,dcUser);
		} catch(Exception ex) {
			SyMLogger.error(complianceLogger, sourceClass, sourceMethod,
                    "Exception while fetching policy group associated cg names", ex);
		}
		return result;
	}

    @Path("associate")
    @POST
    @Consumes("application/associatePolicyGrp.v1+json")
    @Produces("application/associatePolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String,Object> associatePolicyGrp(@QueryParam("immediate") Boolean isImmediate,
                                           Map<String, Object> policyGrpMap,
                                           @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "associatePolicyGrp";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Creating audit group");
        DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        // customGroup must be a String of digits. A missing key makes parseLong throw
        // NumberFormatException, and a non-String value throws ClassCastException, both before any
        // authorization check.
        Long groupid = Long.parseLong((String) policyGrpMap.get("customGroup"));
        // The association goes ahead only when the custom group is not restricted for this user.
        // The value 2002 and the immediate flag are passed on unchanged.
        if(!ComplianceDataService.getInstance().isActionRestricted(groupid,"customGrp", dcUser)) {
            return complianService.associatePolicyGrp(2002, isImmediate, policyGrpMap, requestContext);
        }
        com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, sourceMethod, "userId: " + dcUser.getUserID() +"User Not Authorized to CG:" +groupid);
        // A restricted group ends the request with a 401 carrying UAC_UNAUTHORIZED, after the user
        // ID and group are logged.
        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized");
    }

    @Path("dissociate")
    @POST
    @Consumes("application/dissociatePolicyGrp.v1+json")
    @Produces("application/dissociatePolicyGrp.v1+json")
    @CustomerSegmented
    public HashMap<String,Object> dissociatePolicyGrp(Map<String, Object> policyGrpMap,
            @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "dissociatePolicyGrp";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Deleting create audit group");
        DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        // customGroup is parsed the same way as in associatePolicyGrp, with the same exceptions on
        // missing or non-String input.
        Long groupid = Long.parseLong((String) policyGrpMap.get("customGroup"));
        // This is the same restriction gate as for association, checked on the parsed custom
        // group.
        if(!ComplianceDataService.getInstance().isActionRestricted(groupid,"customGrp", dcUser)) {
            return complianService.dissociatePolicyGrp(2002, policyGrpMap, requestContext);
        }
        com.adventnet.sym.server.SyMLogger.warning(complianceLogger, sourceClass, "dissociatePolicyGrp", "userId: " + dcUser.getUserID() +"User Not Authorized to CG:" +groupid);
        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "User Not Authorized");
    }

    @Path("isPoliciesCGPresent")
    @GET
    @Produces("application/isPoliciesCGPresent.v1+json")
    public HashMap<String, Object> isPoliciesCGPresent(@QueryParam("grpResourceId") Long grpResourceId,
                                              @Context SecurityContext securityContext) throws Exception {
        String sourceMethod = "isPoliciesCGPresent";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                "Validating whether policies custom group is present for grpResourceId: " + grpResourceId);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginId = dcUser.getLoginID();
        // The scope check is skipped when no grpResourceId is given, yet the service is still
        // called, with null.
        if (grpResourceId != null) {
            VulUtil.getInstance().isCGInScope(grpResourceId, loginId);
        }
        return complianService.isPoliciesCGPresent(grpResourceId);
    }

    @Path("isCreateAuditAllowed")
    @GET
    @Produces("application/isCreateAuditAllowed.v1+json")
    public HashMap<String,Object> isCreateAuditAllowed(@Context SecurityContext securityContext){
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String sourceMethod = "isCreateAuditAllowed";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                "Checking whether user is allowed to create audit group");
        // The permission decision is made entirely by the service, from the principal alone.
        return complianService.isCreateAuditAllowed(dcUser);
    }

    @Path("CGDetails")
    @GET
    @Produces("application/getPolicyGrpCGDetails.v1+json")
	public HashMap<String, Object> getPolicyGrpCGDetails(@QueryParam("groupResourceId") Long grpResId,
                                            @Context SecurityContext securityContext) throws Exception {
        String sourceMethod = "getPolicyGrpCGDetails";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                "Fetch policy custom group details, groupResourceId : " + grpResId);
        DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        // Unlike isPoliciesCGPresent, the scope check runs here even when grpResId is null.
        VulUtil.getInstance().isCGInScope(grpResId, loginID);
        return complianService.getPolicyGrpCGDetails(grpResId, dcUser);
    }

    @Path("CGMapDetails")
    @GET
    @Produces("application/fetchCGAssociationDetails.v1+json")
	public HashMap<String,Object> fetchCGAssociationDetails(@QueryParam("groupResourceId") Long grpResId,
			                                 @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "fetchCGAssociationDetails";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod,
                "Fetch custom group association details, groupResourceId : " + grpResId);
        DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
        // The version asked for in the Accept header reaches the service under the key mimeVersion
        // in a Hashtable.
        String version = ConfigCollectionUtil.getInstance().getMimeVersionFromAccept(requestContext);
        Hashtable configFieldsMap = new Hashtable();
        configFieldsMap.put("mimeVersion",version);
    	Long loginID = dcUser.getLoginID();
        // The custom group is scope-checked against the login ID before the association details
        // are fetched.
        VulUtil.getInstance().isCGInScope(grpResId, loginID);
    	return complianService.fetchCGAssociationDetails(grpResId,configFieldsMap, dcUser);
    }

    @Path("customGroups")
    @GET
    @CustomerSegmented
    @Produces("application/customGroups.v1+json")
    public HashMap getCustomGroups(@QueryParam("groupCategories") String groupCategories
            ,@QueryParam("offset") Integer offset,@QueryParam("limit") Integer limit
            , @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getCustomGroups";
        SyMLogger.info(complianceLogger, sourceClass, sourceMethod, "Fetch custom groups details");
        HashMap hashMap = new HashMap();
        // Here the customer ID and user come from PatchRequestUtils, not from the X-Customer
        // property and the principal directly.
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
    	DCUser dcUser = patchRequestUtils.getUser(requestContext);
        // offset, limit and groupCategories are passed through as given, possibly null. The result
        // is wrapped under the single key customGroups.
        hashMap.put("customGroups",complianService.getCustomGroupsList(groupCategories,offset,limit,customerId,dcUser));

        return hashMap;
    }

    @Path("{collectionId}/suspend")
    @POST
    @CustomerSegmented
    @Produces("application/suspendComplianceCollection.v1+json")
    @Consumes("application/suspendComplianceCollection.v1+json")
    public Map suspendComplianceCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws Exception {
        DCUser dcUser=(DCUser)requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = null;
        // When X-Customer is absent or "all", this falls back to the default customer instead of
        // null. For example, "5" gives 5L, while null or "ALL" gives the default customer's ID.
        String   customerIDStr= (String) requestContext.getProperty("X-Customer");
        if(customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) 
        {
        	customerID = Long.parseLong(customerIDStr);
        }
        else 
        {
        	customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
    	// The service gets both the user and the login ID.
    	Long loginID  = dcUser.getLoginID();
        return complianService.suspendCollection(collectionId,customerID,dcUser,loginID);
    }

    @Path("{collectionId}/resume")
    @POST
    @CustomerSegmented
    @Produces("application/resumeComplianceCollection.v1+json")
    @Consumes("application/resumeComplianceCollection.v1+json")
    public Map resumeComplianceCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws Exception {
        DCUser dcUser=(DCUser)requestContext.getSecurityContext().getUserPrincipal();
        Long customerID = null;
        // The customer is resolved the same way as in suspendComplianceCollection, with "all" or
        // absent meaning the default customer.
        String   customerIDStr= (String) requestContext.getProperty("X-Customer");
        if(customerIDStr != null && !customerIDStr.equalsIgnoreCase("all"))
        {
        	customerID = Long.parseLong(customerIDStr);
        }
        else 
        {
        	customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
    	Long loginID  = dcUser.getLoginID();
        return complianService.resumeCollection(collectionId,customerID,dcUser,loginID);
    }
}
