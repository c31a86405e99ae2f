/*
 * REST resource under "apiKeys" that turns each HTTP call into an ApiKeyRequestModel and hands it,
 * with the calling user, to APIKeyMgmtService. Path parameters are copied into the request's
 * APIKeyModel before delegation, so the service finds the key id in the request model whatever the
 * route. Every handler casts the security context's principal to User, so the request filter must
 * have installed a User principal before these methods run. Remove and inactivate return an empty
 * 202 response; the other handlers return the service's model.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.service.APIKeyMgmtService;

import java.net.HttpURLConnection;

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

@Path("apiKeys")
public class APIKeyMgmtController {

    /**
     * Created once per controller instance by the no-arg constructor; no injection is involved.
     */
    private APIKeyMgmtService apiKeyMgmtService;

    public APIKeyMgmtController() {
        this.apiKeyMgmtService = new APIKeyMgmtService();
    }

    @POST
    @Consumes({"application/generateApiKeyRequest.v1+json"})
    @Produces({"application/generateApiKeyResponse.v1+json"})
    public APIKeyModel createAPIKey(ApiKeyRequestModel apiKeyParams, @Context ContainerRequestContext requestContext) throws Exception {
        return apiKeyMgmtService.createApiKey(apiKeyParams, (User) requestContext.getSecurityContext().getUserPrincipal());
    }

    @PUT
    @Path("/{apiKeyId}")
    @Consumes({"application/modifyApiKeyRequest.v1+json"})
    @Produces({"application/modifyApiKeyResponse.v1+json"})
    public APIKeyModel modifyAPIKey(ApiKeyRequestModel apiKeyParams, @Context ContainerRequestContext requestContext, @PathParam("apiKeyId") Long apiKeyId, @QueryParam("isModify") Boolean isModify) throws Exception {
        // Only an explicit ?isModify=false takes this branch; a missing parameter (null) or true
        // falls to the modify branch below.
        if(isModify != null && !isModify){
            // Any apiKeyDetails sent in the body is replaced by a fresh model carrying only the
            // path id, so the service sees no other key fields.
            apiKeyParams.setModify(false);
            APIKeyModel apiKeyModel= new APIKeyModel();
            apiKeyModel.setApiKeyId(apiKeyId);
            apiKeyParams.setApiKeyDetails(apiKeyModel);
        }else {
            // The modify path expects the body to include apiKeyDetails, because the path id is
            // written into it.
            apiKeyParams.setModify(true);
            apiKeyParams.getApiKeyDetails().setApiKeyId(apiKeyId);
        }
        return apiKeyMgmtService.updateApiKey(apiKeyParams, (User) requestContext.getSecurityContext().getUserPrincipal());
    }

    @DELETE
    @Consumes({"application/removeApiKeyRequest.v1+json"})
    @Produces({"application/removeApiKeyResponse.v1+json"})
    public Response removeApiKey(ApiKeyRequestModel apiKeyParams, @Context ContainerRequestContext requestContext) throws Exception {
        apiKeyMgmtService.removeApikey(apiKeyParams, (User) requestContext.getSecurityContext().getUserPrincipal());
        // The service's result is not returned; the client gets 202 with no body.
        return Response.status(HttpURLConnection.HTTP_ACCEPTED).build();
    }

    @POST
    @Path("/{apiKeyId}/regenerate")
    @Consumes({"application/regenerateApiKeyRequest.v1+json"})
    @Produces({"application/regenerateApiKeyResponse.v1+json"})
    public APIKeyModel regenerateApiKey(ApiKeyRequestModel apiKeyParams, @Context ContainerRequestContext requestContext,@PathParam("apiKeyId") Long apiKeyId) throws Exception {
        // The path id overrides any id in the body, so the body must still include an
        // apiKeyDetails object.
        apiKeyParams.getApiKeyDetails().setApiKeyId(apiKeyId);
        return apiKeyMgmtService.regenerateApiKey(apiKeyParams, (User) requestContext.getSecurityContext().getUserPrincipal());
    }

    @POST
    @Path("/inactivate")
    @Consumes({"application/inactiveApiKeyRequest.v1+json"})
    @Produces({"application/inactiveApiKeyResponse.v1+json"})
    public Response inActivateApikey(ApiKeyRequestModel apiKeyParams, @Context ContainerRequestContext requestContext) throws Exception {
        apiKeyMgmtService.inActivateApiKey(apiKeyParams, (User) requestContext.getSecurityContext().getUserPrincipal());
        return Response.status(HttpURLConnection.HTTP_ACCEPTED).build();
    }

    @GET
    @Path("/{apiKeyId}")
    @Produces({"application/getApiKeyResponse.v1+json"})
    public IntegrationModel getApiKeyDetails(@PathParam("apiKeyId") Long apiKeyId, @Context ContainerRequestContext requestContext) throws Exception {
        // A GET has no body, so the request model is built here holding only the key id.
        APIKeyModel apiKeyModel = new APIKeyModel();
        apiKeyModel.setApiKeyId(apiKeyId);
        ApiKeyRequestModel apiKeyRequestModel = new ApiKeyRequestModel();
        apiKeyRequestModel.setApiKeyDetails(apiKeyModel);
        return apiKeyMgmtService.getApiKeyDetails(apiKeyRequestModel, (User) requestContext.getSecurityContext().getUserPrincipal());
    }
}
