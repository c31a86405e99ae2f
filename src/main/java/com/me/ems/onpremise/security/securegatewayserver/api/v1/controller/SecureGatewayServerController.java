/*
 * Maps the JAX-RS paths of the secure gateway server settings to calls on
 * SecureGatewayServerService, which is looked up again on every request, so the resource keeps no
 * state beyond the injected security context. Endpoints answer in one of three ways: a Response
 * built entirely by the service, an object the service returns that JAX-RS writes as JSON, or an
 * empty 204 after a change. Methods that declare APIException let it propagate from the service to
 * the framework.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.factory.SecureGatewayServerService;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.factory.SecureGatewayServerServiceFactoryProvider;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.EmailInformation;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerLicenseInfo;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerReachabilityStatus;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The console's secure gateway server settings: each request goes to the server type's
 * SecureGatewayServerService (SecureGatewayServerServiceFactoryProvider), with the signed-in user where the
 * service asks for one. The paths are chosen here, under the gateway's own path.
 */
@Path("secure-gateway-server")
@Produces(MediaType.APPLICATION_JSON)
public class SecureGatewayServerController {

    /**
     * Injected by JAX-RS for the current request; only user() reads it.
     */
    @Context
    SecurityContext securityContext;

    /**
     * Not cached: each call asks the provider, so a different service handed out by it takes
     * effect on the next request.
     */
    private SecureGatewayServerService service() {
        return SecureGatewayServerServiceFactoryProvider.getSecureGatewayServerService();
    }

    /**
     * Casts the request's principal to User. Every caller uses its name or ID at once, so these
     * endpoints need a signed-in request whose principal is a User.
     */
    private User user() {
        return (User) securityContext.getUserPrincipal();
    }

    @GET
    @Path("licence")
    public Response getLicenceStatus() {
        // The service builds the whole Response, status and body included; the same holds for the
        // sync-data and certificate reads below.
        return service().sgsLicenceStatus();
    }

    @GET
    @Path("sync-data")
    public Response getSyncData() {
        return service().sgsSyncData();
    }

    @GET
    @Path("certificate")
    public Response getCertificate() {
        return service().getCertificateForSecureGatewayServer();
    }

    @PUT
    @Path("enforcement")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response modifyEnforcement(Map enforceDetails) throws APIException {
        // The raw JSON map goes to the service unchecked, along with the caller's name. Once the
        // call returns without an exception, the reply is 204 No Content with no body.
        service().modifySGSEnforcement(enforceDetails, user().getName());
        return Response.noContent().build();
    }

    /** {"<key>": whether the user is still shown the banner message of the key} */
    @GET
    @Path("banner-message/{key}")
    public Map<String, Object> getBannerMessageStatus(@PathParam("key") String key) throws APIException {
        // Keys the answer by the path key, so GET banner-message/abc gives {"abc": <service
        // result>}.
        Map<String, Object> status = new HashMap<>();
        status.put(key, service().getBannerMsgStatus(key, user().getUserID()));
        return status;
    }

    @PUT
    @Path("banner-message/{key}")
    public Map<String, Object> modifyBannerMessageStatus(@PathParam("key") String key) throws APIException {
        Map<String, Object> status = new HashMap<>();
        // Same one-entry shape as the read, holding what the service returns after the change for
        // this user's ID.
        status.put(key, service().modifyBannerMsgStatus(key, user().getUserID()));
        return status;
    }

    @GET
    @Path("settings")
    public SecureGatewayServerSettings getSettings() throws APIException {
        // Passes the caller's user ID, unlike the enforcement and UI access changes, which pass
        // the user name.
        return service().getSGSSettings(user().getUserID());
    }

    @PUT
    @Path("email-addresses")
    @Consumes(MediaType.APPLICATION_JSON)
    public EmailInformation updateEmailAddresses(Map emailProperties) throws APIException {
        return service().addOrUpdateEmailAddresses(emailProperties);
    }

    @PUT
    @Path("public-ip")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map savePublicIP(Map<String, String> publicIPDetails) throws APIException {
        return service().saveSGSPublicIP(publicIPDetails);
    }

    @GET
    @Path("certificate-sync")
    public Map getCertificateSyncDetail() throws APIException {
        return service().getCertificateSyncDetail();
    }

    @PUT
    @Path("ui-access")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map updateUIAccess(Map<String, Boolean> uiAccess) throws APIException {
        // The caller's name goes with the map of Boolean flags, which is passed on as received.
        return service().enableOrDisableUIAccess(uiAccess, user().getName());
    }

    @PUT
    @Path("email-notification")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map updateEmailNotification(Map<String, Boolean> emailNotification) throws APIException {
        return service().updateEmailNotification(emailNotification);
    }

    @POST
    @Path("trial")
    public SecureGatewayServerLicenseInfo enableTrial() throws APIException {
        // POST with no body; the licence state the service returns is written as JSON.
        return service().enableSGSTrial();
    }

    @GET
    @Path("reachability")
    public SecureGatewayServerReachabilityStatus checkReachability() throws APIException {
        return service().checkSGSReachabilityStatus();
    }
}
