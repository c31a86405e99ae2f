/*
 * REST resource under "inventory/block" for creating, updating, deleting and querying
 * executable-block policies tied to custom groups, plus lookups used when building them. Most
 * handlers take the principal from the security context and the customer ID from the "X-Customer"
 * request property, run an authorization check, then delegate to the one shared service instance.
 * Handlers keyed by policy ID first map the policy to its custom group through BlockExecUtil, so
 * access is decided by group rather than by policy. Handlers not tied to a group use only the
 * service's role check. A refused check becomes a DCAPIException carrying UNAUTHORIZED.
 */
package com.me.dc.inventory.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.annotations.ValidBlockExePolicy;
import com.me.dc.inventory.api.v1.service.InvBlockExecutableService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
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

@Path("inventory/block")
@CustomerSegmented(requireCustomerID = true)
public class InvBlockExecutableController {

    /**
     * One service object per controller instance, used by every handler; the controller keeps no
     * per-request state of its own.
     */
    InvBlockExecutableService invBlockExecutableService = new InvBlockExecutableService();
    @POST
    @Path("")
    @Consumes({"application/createNewPolicy.v1+json"})
    @Produces({"application/policyCreationStatus.v1+json"})
    public HashMap addBlockPolicy(@Context ContainerRequestContext containerRequest, @Context HttpServletRequest request, HashMap postData) throws DCAPIException {
        // The principal is cast to DCUser because the service's authorization checks and write
        // methods take that type.
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        // String.valueOf turns a missing property into the text "null", so Long.valueOf then
        // throws NumberFormatException instead of yielding a null ID; every handler parses the
        // customer this way.
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        // Parsed the same way, so a body without customGroupID fails here before any check runs.
        Long customGroupID = Long.valueOf(String.valueOf(postData.get("customGroupID")));
        // Authorization is checked against the requested group before looking for an existing
        // policy, so unauthorized callers learn nothing about whether one exists.
        if(invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId,customGroupID,user)) {
            // The existence map's "status" value is compared as text, ignoring case: "false" or
            // "FALSE" allows creation, and any other value such as "true" leads to the
            // precondition failure.
            if(invBlockExecutableService.checkIfPolicyExistsForCustomGroup(customGroupID,customerId).get("status").toString().equalsIgnoreCase("false")) {
                // Shares the service write path with update, passing -1L where update passes the
                // policy ID from the path.
                return invBlockExecutableService.addOrUpdateBlockPolicy(postData, user, customerId, -1L, null);
            }
            else {
                // Reported as PRECONDITION_FAILED rather than UNAUTHORIZED because the caller
                // passed authorization and only the group's existing policy blocks creation.
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.ACCESS_DENIED, "New policy can't be created since it already exists", new String[0]);
            }
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @PUT
    @ValidBlockExePolicy
    @Path("{policyID}")
    @Consumes({"application/updatePolicy.v1+json"})
    @Produces({"application/policyUpdationStatus.v1+json"})
    public HashMap updateBlockPolicy(@Context ContainerRequestContext containerRequest, @Context HttpServletRequest request, HashMap postData, @PathParam("policyID") Long policyID) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        // The group named in the body is compared with the group stored for the policy. For
        // example, a policy stored under group 10 with a body naming group 20 is refused before
        // any authorization lookup, so this call cannot move a policy between groups.
        Long inputCustomGroupID = Long.valueOf(String.valueOf(postData.get("customGroupID")));
        Long customGroupID = BlockExecUtil.getCustomGroupID(policyID);
        // Objects.equals keeps a null group from the lookup from throwing; null only matches null.
        if (Objects.equals(customGroupID, inputCustomGroupID)) {
            // At this point the body's group equals the stored one, so checking either gives the
            // same result.
            if (invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId, inputCustomGroupID, user)) {
                return invBlockExecutableService.addOrUpdateBlockPolicy(postData, user, customerId, policyID, null);
            } else {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        else{
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @DELETE
    @ValidBlockExePolicy
    @Path("{policyID}")
    @Consumes({"application/deletePolicy.v1+json"})
    @Produces({"application/policyDeleteStatus.v1+json"})
    public Hashtable deleteBlockPolicy(@Context ContainerRequestContext containerRequest, @PathParam("policyID") Long policyID) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        // The group comes from the stored policy, not from client input, so the check covers the
        // policy actually being deleted.
        Long customGroupID = BlockExecUtil.getCustomGroupID(policyID);
        if(invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId,customGroupID,user)) {
            return invBlockExecutableService.deleteBlockPolicy(user, policyID);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @DELETE
    @ValidBlockExePolicy
    @Path("")
    @Consumes({"application/deletePolicy.v1+json"})
    @Produces({"application/policyDeleteStatus.v1+json"})
    public Response deleteBlockPolicies(@Context ContainerRequestContext containerRequest, Map postData) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        // Unchecked cast of the body's list; every policy ID is resolved to its group and the
        // whole list is checked at once through the list overload of the authorization method.
        List<Long> policyIDs = (List<Long>) postData.get("policyIDs");
        List<Long> customGroupIDs = BlockExecUtil.getCustomGroupIDList(policyIDs);
        if(invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId,customGroupIDs,user)) {
            if (!postData.containsKey("policyIDs")) {
                return DCAPIResponse.missingParamErrorResponse("policyIDs parameter missing");
            }
            else {
                try{
                    // The cast requires an ArrayList; any other List type throws
                    // ClassCastException, which the catch below wraps as an internal error.
                    ArrayList<Long> values = (ArrayList<Long>)postData.get("policyIDs");

                    // Second guard: every listed policy must belong to this customer. Failing it
                    // returns an UNAUTHORIZED Response instead of throwing, unlike the group
                    // check.
                    if (invBlockExecutableService.arePoliciesUnderCustomer(values, customerId)) {
                        // The whole body is handed to the service, not just the extracted ID list.
                        return Response.status(Response.Status.OK).entity(invBlockExecutableService.deleteBlockPolicies(postData)).build();
                    } else {
                        return DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[]{});
                    }
                }
                catch (Exception ex){
                    // Any exception from the ownership check or the deletion is rethrown as
                    // INTERNAL_ERROR with the original attached.
                    throw new DCAPIException(ex,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }
            }
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @GET
    @Path("messageForNewPolicy")
    @Produces({"application/newPolicyMessage.v1+json"})
    public HashMap getMessageForNewPolicy(@Context ContainerRequestContext containerRequest) {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        // The login ID keys this per user, so the answer can differ between users of the same
        // customer.
        Long loginID = user.getLoginID();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        return invBlockExecutableService.canSuccessMsgForNewPolicyBeShown(customerId, loginID);
    }

    @GET
    @Path("firstPolicy")
    @Produces({"application/firstPolicyCreated.v1+json"})
    public HashMap isSavedAppAvailableForDropDown(@Context ContainerRequestContext containerRequest) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        // Only the role is checked, because this lookup is customer-wide and names no group.
        if(invBlockExecutableService.validateRoleCheck(user)) {
            Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
            return invBlockExecutableService.isSavedAppAvailableForDropDown(customerId);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @GET
    @Path("customGroups")
    @Produces({"application/getCustomGroups.v1+json"})
    public ArrayList getCustomGroups(@Context ContainerRequestContext containerRequest,
                                                 @QueryParam("customGroupName") String customGroupName,
                                                 @QueryParam("offset") Integer offset,
                                                 @QueryParam("limit") Integer limit) throws DCAPIException, DataAccessException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        if(invBlockExecutableService.validateRoleCheck(user)) {
            Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
            // Fixed to true for this endpoint; callers cannot change it.
            Boolean getUnPolicy = true;
            return invBlockExecutableService.getCustomGroups(user, customGroupName, customerId,offset,limit,getUnPolicy);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @GET
    @Path("navigationProperties")
    @Produces({"application/getNavigationProperties.v1+json"})
    public Hashtable getNavigationProperties() {
        // Reads no principal or customer and runs no role check in this method.
        return invBlockExecutableService.getNavigationProperties();
    }

    @GET
    @Path("executables")
    @Produces({"application/getSavedExecutables.v1+json"})
    public ArrayList getSavedExecutables(@QueryParam("applicationName") String executableName,
                                         @QueryParam("blockMethod") String blockMethod,
                                         @QueryParam("offset") Integer offset,
                                         @QueryParam("limit") Integer limit,
                                         @Context ContainerRequestContext containerRequest) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        if(invBlockExecutableService.validateRoleCheck(user)) {
            Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
            // The "applicationName" query value travels as executableName, and blockMethod comes
            // after offset and limit in the service's argument order, unlike the parameter order
            // above.
            return invBlockExecutableService.getSavedExecutables(executableName,offset,limit,blockMethod,customerId);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @GET
    @ValidBlockExePolicy
    @Path("{policyID}/details")
    @Produces({"application/getPolicyDetails.v1+json"})
    public Hashtable getPolicyDetails(@PathParam("policyID") Long policyID ,@Context ContainerRequestContext containerRequest) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        Long groupID = BlockExecUtil.getCustomGroupID(policyID);
        // Access needs the user's role and the policy's group being managed under this customer,
        // which isUserAuthorisedForBlockPolicy both checks.
        if (invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId, groupID, user)) {
            return this.invBlockExecutableService.getPolicyDetails(policyID,customerId);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);

        }
    }

    @GET
    @Path("{customGroupID}/policyExists")
    @Produces({"application/getPolicyDetails.v1+json"})
    public Hashtable checkIfPolicyExists(@PathParam("customGroupID") Long customGroupID ,@Context ContainerRequestContext containerRequest) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
        if(invBlockExecutableService.isUserAuthorisedForBlockPolicy(customerId,customGroupID,user)) {
            // Returns the same map whose "status" entry addBlockPolicy reads to decide whether
            // creation may go ahead.
            return invBlockExecutableService.checkIfPolicyExistsForCustomGroup(customGroupID, customerId);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @POST
    @Path("isExecutablePresent")
    @Consumes({"application/executableExist.v1+json"})
    @Produces({"application/executableExistStatus.v1+json"})
    public Hashtable checkIfExecutableExists(Map postData, @Context ContainerRequestContext containerRequest) throws DCAPIException {
        DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
        if(invBlockExecutableService.validateRoleCheck(user)) {
            Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
            return invBlockExecutableService.checkIfExecutableExists(postData,customerId);
        } else {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @POST
    @Path("import")
    @Consumes({"application/importBlockExeImportFile.v1+json"})
    @Produces({"application/importBlockExeDetails.v1+json"})
    public HashMap importBlockExePolicies(Map fileDetails, @Context HttpServletRequest request, @Context ContainerRequestContext containerRequest) throws DCAPIException, APIException {
        // Starts empty; if an exception is caught and InvUtil.handleException returns without
        // throwing, this empty map is what the caller receives.
        HashMap response = new HashMap();

        try {
            DCUser user = (DCUser) containerRequest.getSecurityContext().getUserPrincipal();
            if (invBlockExecutableService.validateRoleCheck(user)) {
                Long customerId = Long.valueOf(String.valueOf(containerRequest.getProperty("X-Customer")));
                response = invBlockExecutableService.importBlockExePolicies(customerId, user, fileDetails);
            } else {
                // Thrown inside the try, so the catch below receives it and passes it to
                // InvUtil.handleException like any other failure.
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        } catch (Exception e) {
            // Every exception from the role check, customer parsing or import goes through this
            // one handler with the same message.
            InvUtil.handleException(e,"Issue in importing block policies");
        }

        return response;
    }
}
