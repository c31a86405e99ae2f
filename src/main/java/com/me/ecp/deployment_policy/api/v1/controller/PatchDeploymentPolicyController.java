package com.me.ecp.deployment_policy.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * The first version of the deployment policies API, beside the second (api.v2) on the same path and told
 * apart by its media type: the list of the deployment policies of the request's customer that the user may
 * deploy with, as the second version answers it. A single policy's settings came with the second version.
 */
@Path("patch/deploymentPolicies")
public class PatchDeploymentPolicyController {

    /** {"deploymentPolicies": [{"templateId", "templateName"}, ...]} */
    @GET
    @CustomerSegmented
    @Produces("application/deploymentPolicies.v1+json")
    public Map<String, Object> getDeploymentPolicies(@Context ContainerRequestContext requestContext) {
        return new com.me.ecp.deployment_policy.api.v2.controller.PatchDeploymentPolicyController().getDeploymentPolicies(requestContext);
    }
}
