/*
 * Serves the deployment policies a patch deployment may use, as a list filtered to those the
 * requesting user may deploy with and as one policy's settings with its windows. Both handlers
 * take the customer and user from the request through PatchRequestUtils. The list keeps each of
 * DeploymentTemplateHandler's live customer policies that
 * DeploymentPolicyAuthorizationUtil.isAccessible allows, while the single policy is refused
 * through isDeploymentPolicyAccessible before its row is read.
 */
package com.me.ecp.deployment_policy.api.v2.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ecp.deployment_policy.util.DeploymentPolicyAuthorizationUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * The deployment policies a patch deployment may use: those of the request's customer that the
 * user may deploy with, and one policy's settings and windows.
 */
@Path("patch/deploymentPolicies")
public class PatchDeploymentPolicyController {

    private final PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    /** {"deploymentPolicies": [{"templateId", "templateName"}, ...]} */
    @GET
    @CustomerSegmented
    @Produces("application/deploymentPolicies.v2+json")
    public Map<String, Object> getDeploymentPolicies(@Context ContainerRequestContext requestContext) {
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        DCUser user = patchRequestUtils.getUser(requestContext);
        List<Object> policies = new ArrayList<>();
        // Each entry is the templateId/templateName map that getTemplatesList builds, in name
        // order; the cast relies on that shape, and the entries kept are returned unchanged and in
        // the same order.
        for (Object policy : DeploymentTemplateHandler.getInstance().getTemplatesList(customerId)) {
            Long templateId = (Long) ((Map) policy).get("templateId");
            // One access query per policy; a policy whose check cannot be read is dropped, since
            // isAccessible answers false on error.
            if (DeploymentPolicyAuthorizationUtil.getInstance().isAccessible(templateId, customerId, user.getUserID())) {
                policies.add(policy);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("deploymentPolicies", policies);
        return response;
    }

    /** The policy's settings by column name, with its windows under "windows"; 401 for a policy the user may not use. */
    @GET
    @Path("{templateId}")
    @CustomerSegmented
    @Produces("application/deploymentPolicy.v2+json")
    public Hashtable getDeploymentPolicy(@PathParam("templateId") Long templateId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        // Returns nothing; a refusal comes only as the exception, so the settings below are
        // fetched only for a policy the user may use.
        DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(templateId, customerId, patchRequestUtils.getUser(requestContext));
        Hashtable details = DeploymentTemplateHandler.getInstance().getTemplateDetailsHash(templateId);
        // getDepWindowProps returns a list, empty when there are no windows or they cannot be
        // read, so this put never hands Hashtable the null value it refuses.
        details.put("windows", DeploymentTemplateHandler.getInstance().getDepWindowProps(templateId));
        return details;
    }
}
