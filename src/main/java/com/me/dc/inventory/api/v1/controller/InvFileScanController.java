/*
 * REST resource for a customer's file scan rules: reading one rule, adding or updating rules,
 * enabling, disabling and deleting one or many rules, and reading the next scheduled scan time,
 * the rule list and the rule extensions. Every endpoint reads the customer ID from the
 * "X-Customer" request property, and every endpoint that changes rules also takes the calling user
 * from the security context's principal. All work goes to one InvFileScanService instance, and its
 * raw Hashtable or ArrayList result is returned as the response body under a versioned vendor
 * media type.
 */
package com.me.dc.inventory.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.inventory.api.annotations.ValidFileScanRule;
import com.me.dc.inventory.api.v1.service.InvFileScanService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("inventory/fileScanRules")
public class InvFileScanController {
    
    /**
     * Created with the controller instance and used by every endpoint below; the controller keeps
     * no other state.
     */
    InvFileScanService invFileScanService = new InvFileScanService();
    
    /**
     * Returns the service's details for one rule, scoped to the caller's customer.
     */
    @GET
    @CustomerSegmented
    @ValidFileScanRule
    @Path("{ruleID}")
    @Produces({"application/fileScanRuleDetail.v1+json"})
    public Hashtable getFileScanRuleDetails(@Context final ContainerRequestContext containerRequestContext,@PathParam("ruleID") final Long ruleID) {
        // The property must hold a numeric String: a missing value or text such as "all" makes
        // Long.parseLong throw NumberFormatException, and a non-String value fails the cast. Each
        // endpoint below parses the property the same way.
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invFileScanService.getRuleDetails(ruleID, customerID);
    }
    
    /**
     * Updates an existing rule from the request body through the same service method that
     * addFileScanRule uses.
     */
    @PUT
    @CustomerSegmented
    @ValidFileScanRule 
    @Path("{ruleID}")
    @Consumes({"application/updateFileScanRule.v1+json"})
    @Produces({"application/ruleUpdateStatus.v1+json"})
    public Hashtable updateFileScanRule(@Context final ContainerRequestContext containerRequestContext, @PathParam("ruleID") final Long ruleID,
            final Map postData) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        // The principal is cast to DCUser, so the security context must carry that type or the
        // cast throws ClassCastException.
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Only the user's name is passed here, whereas the enable, disable and delete endpoints
        // hand over the whole DCUser.
        return invFileScanService.addOrUpdateFileScanRuleDetails(customerID, ruleID, postData, dcUser.getName());
    }
    
    @POST
    @CustomerSegmented
    @Path("")
    @Consumes({"application/addFileScanRule.v1+json"})
    @Produces({"application/newRuleAddStatus.v1+json"})
    public Hashtable addFileScanRule(@Context final ContainerRequestContext containerRequestContext,
            final Map postData) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Passing null as the rule ID is the only difference from the update endpoint above, which
        // passes the path ID to the same service method.
        return invFileScanService.addOrUpdateFileScanRuleDetails(customerID, null, postData, dcUser.getName());
    }
    
    /**
     * Single-rule form of disabling; the bulk form at path "disable" reads the IDs from the
     * request body instead.
     */
    @POST
    @CustomerSegmented
    @ValidFileScanRule
    @Path("{ruleID}/disable")
    @Consumes({"application/disableFileScanRule.v1+json"})
    @Produces({"application/ruleDisableStatus.v1+json"})
    public Hashtable disableFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        @PathParam("ruleID") final Long ruleID) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The rule ID is wrapped in a one-element array so single-rule and bulk endpoints share
        // one service method. Enable, disable and delete differ only in the message key passed as
        // the third argument.
        return invFileScanService.updateFileScanRule(customerID, new Long[] {ruleID}, "dc.js.inv.swm.DISABLE_RULE_SUCC", dcUser);
    }
    
    @POST
    @CustomerSegmented
    @ValidFileScanRule
    @Path("{ruleID}/enable")
    @Consumes({"application/enableFileScanRule.v1+json"})
    @Produces({"application/ruleEnableStatus.v1+json"})
    public Hashtable enableFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        @PathParam("ruleID") final Long ruleID) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Same call as disable, with the enable message key.
        return invFileScanService.updateFileScanRule(customerID, new Long[] {ruleID}, "dc.js.inv.swm.ENABLE_RULE_SUCC", dcUser);
    }
    
    @DELETE
    @CustomerSegmented
    @ValidFileScanRule
    @Path("{ruleID}")
    @Consumes({"application/deleteFileScanRule.v1+json"})
    @Produces({"application/ruleDeleteStatus.v1+json"})
    public Hashtable deleteFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        @PathParam("ruleID") final Long ruleID) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Same call as disable, with the delete message key.
        return invFileScanService.updateFileScanRule(customerID, new Long[] {ruleID}, "dc.js.inv.swm.DELETE_RULE_SUCC", dcUser);
    }
    
    /**
     * Bulk disable: this overload differs from the one above by path and parameters, and takes its
     * rule IDs from the body rather than the path.
     */
    @POST
    @CustomerSegmented
    @ValidFileScanRule
    @Path("disable")
    @Consumes({"application/disableFileScanRule.v1+json"})
    @Produces({"application/ruleDisableStatus.v1+json"})
    public Hashtable disableFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        final Map postData) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // getRuleIDS turns the body map into the Long array that the single-rule endpoints build
        // from the path ID.
        return invFileScanService.updateFileScanRule(customerID, invFileScanService.getRuleIDS(postData), "dc.js.inv.swm.DISABLE_RULE_SUCC", dcUser);
    }
    
    @POST
    @CustomerSegmented
    @ValidFileScanRule
    @Path("enable")
    @Consumes({"application/enableFileScanRule.v1+json"})
    @Produces({"application/ruleEnableStatus.v1+json"})
    public Hashtable enableFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        final Map postData) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invFileScanService.updateFileScanRule(customerID, invFileScanService.getRuleIDS(postData), "dc.js.inv.swm.ENABLE_RULE_SUCC", dcUser);
    }
    
    /**
     * Bulk delete at the collection root, with the rule IDs read from the request body.
     */
    @DELETE
    @CustomerSegmented
    @ValidFileScanRule
    @Path("")
    @Consumes({"application/deleteFileScanRule.v1+json"})
    @Produces({"application/ruleDeleteStatus.v1+json"})
    public Hashtable deleteFileScanRule(@Context final ContainerRequestContext containerRequestContext,
        final Map postData) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        final DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        return invFileScanService.updateFileScanRule(customerID, invFileScanService.getRuleIDS(postData), "dc.js.inv.swm.DELETE_RULE_SUCC", dcUser);
    }
    
    @GET
    @CustomerSegmented
    @Path("nextScheduledTime")
    @Produces({"application/nextScheduledTime.v1+json"})
    public Hashtable getNextScheduledtime(@Context final ContainerRequestContext containerRequestContext) {
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invFileScanService.getNextScanScheduledTime(customerID);
    }
    
    /**
     * Literal paths such as "rules", "extensions" and "nextScheduledTime" are matched ahead of the
     * "{ruleID}" template, because JAX-RS ranks paths with more literal characters first.
     */
    @GET
    @CustomerSegmented
    @Path("rules")
    @Produces("application/getRules.v1+json")
    public ArrayList getRules(@Context final ContainerRequestContext containerRequestContext){
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invFileScanService.getRules(customerID);
    }
    
    @GET
    @CustomerSegmented
    @Path("extensions")
    @Produces("application/getRuleExtension.v1+json")
    public ArrayList getRuleExtension(@Context final ContainerRequestContext containerRequestContext){
        final Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        return invFileScanService.getRuleExtensions(customerID);
    }
}
