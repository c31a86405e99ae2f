/*
 * Exposes REST endpoints under "settings/pns" for push-notification integration. They report
 * whether integration exists, list the available regions, store a chosen region and return a
 * landing URL, create an installation from an OTP, and remove the integration. The controller
 * holds no state of its own: every read and change goes through static PNSIntegrationService
 * methods. Failures are turned into APIException codes, with IAM0003 for bad input and GENERIC0005
 * for errors in creating or removing an integration.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.server.api.v1.service.PNSIntegrationService;
import com.zohocorp.onpremise.rtcplatform.api.RTCP;
import com.zohocorp.onpremise.rtcplatform.api.Region;
import com.zohocorp.onpremise.rtcplatform.api.common.RTCPModule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("settings/pns")
public class PNSIntegrationController {

    private static final Logger logger = Logger.getLogger("PushNotificationLogger");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Boolean> isIntegrated() {
        return Collections.singletonMap("isIntegrated", PNSIntegrationService.isIntegrated());
    }

    @GET
    @Path("/regions")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, List<String>> getRegions() {
        // Builds the list from every Region constant in declaration order, mapping each through
        // getRegion.
        return Collections.singletonMap("regions", Arrays.stream(Region.values()).map(Region::getRegion).collect(Collectors.toList()));
    }

    @POST
    @Path("/region")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> selectRegion(Map<String, String> reqBody, @Context ContainerRequestContext requestContext) throws APIException {
        try {
            // Optional.of throws NullPointerException when "region" is absent. The catch below
            // logs that, and the method ends with IAM0003.
            Optional<String> region = Optional.of(reqBody.get("region"));
            Optional<Region> reg = PNSIntegrationService.getRegion(region);
            // A name that matches no region leaves reg empty. The method then falls through to
            // IAM0003 without logging.
            if(reg.isPresent()) {
                PNSIntegrationService.addRegion(reg.get());
                // The URL is built for the push-notification module from fixed arguments plus the
                // product name from the license provider.
                String landingURL = RTCP.getLandingURL(RTCPModule.Module.PUSHNOTIFICATION, "UEMS", "Default", LicenseProvider.getInstance().getProductName());
                return Collections.singletonMap("landingURL", landingURL);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in selecting region", e);
        }
        throw new APIException("IAM0003");
    }

    @POST
    @Path("/integrate")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createInstallation(Map<String, String> reqBody, @Context ContainerRequestContext requestContext) throws APIException {
        try {
            String otp = reqBody.get("otp");
            // A missing OTP is rejected with IAM0003, which the first catch rethrows with its code
            // kept.
            if(otp == null) throw new APIException("IAM0003");
            // If an integration already exists, the OTP is not used and the call still answers
            // 201.
            if(!PNSIntegrationService.isIntegrated()) PNSIntegrationService.createInstallation(otp);
            return Response.status(201).build();
        }
        catch(APIException e0) {
            throw e0;
        }
        catch(IOException e1) {
            logger.log(Level.SEVERE, " Exception in parsing OTP ", e1);
            throw new APIException("GENERIC0005");
        }
        catch(Exception e2) {
            logger.log(Level.SEVERE, " Exception in creating PNS installation ", e2);
            throw new APIException("GENERIC0005");
        }
    }

    @DELETE
    public Response removeIntegration() throws APIException {
        try {
            PNSIntegrationService.removeIntegration();
        }
        catch (Exception e) {
            // Any failure during removal becomes GENERIC0005 without the cause being logged.
            // Success answers 200 with an empty body.
            throw new APIException("GENERIC0005");
        }
        return Response.status(200).build();
    }
}
