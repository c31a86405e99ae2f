/*
 * Exposes the product's rebrand settings as a REST resource; every read and write is delegated to
 * RebrandService. The two GET handlers return the service's maps unchanged. Each PUT parses a
 * multipart form into a details map, copies chosen fields into a JSON audit record, adds the
 * caller's details to the map, and asks the service to save it. DELETE handlers build a small map
 * themselves and ask the service to reset. Web console saves and resets that succeed push
 * IS_REBRANDED, HOME_URL and ESCAPED_HOME_URL into the servlet context. Every write writes one
 * security log line marked SUCCESS or FAILURE, then answers 200 or 304.
 */
package com.me.dc.rebrand.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.rebrand.api.v1.service.RebrandService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("rebrand")
public class RebrandController {
    /**
     * Created along with the controller instance; every handler goes through this one service
     * object.
     */
    RebrandService rebrandService = new RebrandService();
    /**
     * Filled from the X-Customer request header. Only save, saveAgentMSP and resetAgentRebrand
     * read it, and each passes it through RebrandService.validateCustomer before use.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;
    private static Logger logger = Logger.getLogger(RebrandController.class.getName());

    /**
     * Returns the service's map as is. The SecurityContext parameter is not read in the body.
     */
    @GET
    @AllowEntityFilter
    @Produces("application/allRebrandDetails.v1+json")
    public Map getRebrandDetails(@Context SecurityContext securityContext) throws DCAPIException {
        return rebrandService.getRebrandDetails();
    }

    /**
     * Same pattern as getRebrandDetails, but it reads the service's common-details map.
     */
    @GET
    @AllowEntityFilter
    @Path("details")
    @Produces("application/allRebrandDetails.v1+json")
    public Map getRebrandCommonDetails(@Context SecurityContext securityContext) throws DCAPIException {
        return rebrandService.getRebrandCommonDetails();
    }

    /**
     * The negated product match keeps this customer-scoped save off the products listed; those use
     * the webconsole and agent endpoints instead.
     */
    @PUT
    @RolesAllowed("Common_Write")
    @ProductMatched(value={"DCMSP", "DCODMSP"}, negate = true) // To restrict Rebrand settings from MSP Channel/Product
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response save(@Context final HttpServletRequest request, @Context SecurityContext securityContext) throws DCAPIException {
        // The cast requires the authenticated principal to be a DCUser. Its domain and auth type
        // open every audit record in this class.
        DCUser dcuser = (DCUser) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcuser.getDomainName());
        logData.put("AUTH_TYPE", dcuser.getAuthType());

        // The validated ID is used twice: to parse the request and to record CUSTOMER_ID in the
        // audit record.
        final Long customerID = RebrandService.validateCustomer(this.customerIdStr);
        Map rebrandDetails = rebrandService.getRebrandDetailsFromRequest(customerID, request);

        logData.put("CUSTOMER_ID", customerID);
        logData.put("HOME_URL", rebrandDetails.get("homeURL"));
        logData.put("COPYRIGHT_TEXT", rebrandDetails.get("copyrightText"));
        logData.put("LOGIN_ID", rebrandDetails.get("loginID"));
        logData.put("WEBCONSOLE_IMG_REBRANDED", rebrandDetails.get("webconsoleImageRebranded"));
        logData.put("WEBCONSOLE_WEBLINK_REBRANDED", rebrandDetails.get("webconsoleWeblinkRebranded"));
        logData.put("ALSO_REBRAND_TRAY_ICON", rebrandDetails.get("alsoRebrandTrayIcon"));
        logData.put("BRAND_TEXT", rebrandDetails.get("brandText"));
        logData.put("WEBCONSOLE_REBRAND", rebrandDetails.get("webconsolerebrand"));
        logData.put("WEB_URL", rebrandDetails.get("weburl"));

        // Runs after the audit fields are copied, so whatever it adds to the map reaches
        // saveEnterprise but not the log line.
        RebrandService.setUserDetails(securityContext, rebrandDetails);

        if (rebrandService.saveEnterprise(rebrandDetails)) {
            // Both flags are cast to boolean and unboxed, so the parsed map must hold Boolean
            // values under webconsolerebrand and weburl. A missing key fails with a
            // NullPointerException.
            if((boolean) rebrandDetails.get("webconsolerebrand")){
                request.getServletContext().setAttribute("IS_REBRANDED", true);
            }
            if((boolean)rebrandDetails.get("weburl")) {
                request.getServletContext().setAttribute("HOME_URL", (String) rebrandDetails.get("homeURL"));
                // If homeURL is null or empty, the encode step is skipped and the raw value (null
                // or empty) is stored. If encoding throws, the raw URL assigned just below is what
                // remains.
                String escapedHomeUrl = "";
                try {
                    escapedHomeUrl = (String) rebrandDetails.get("homeURL");
                    if (escapedHomeUrl != null && !escapedHomeUrl.isEmpty()) {
                        escapedHomeUrl = DMIAMEncoder.encodeURL((String)rebrandDetails.get("homeURL")).replace(DMIAMEncoder.encodeURL(":"), ":").replace(DMIAMEncoder.encodeURL("/"), "/").replace(DMIAMEncoder.encodeURL(";"), ";").replace(DMIAMEncoder.encodeURL("="), "=").replace(DMIAMEncoder.encodeURL("&"), "&").replace(DMIAMEncoder.encodeURL("?"), "?");
                    }
                } catch (Exception e) {
                    // Marks the audit record as failed when escaping throws. The handler still
                    // goes on to publish the attribute and return 200.
                    logData.put("REMARK", "FAILURE");
                    logger.log(Level.SEVERE, "Exception   occurred while escaping the homeUrl", e);
                }
                // Set whether or not escaping succeeded, so readers of the context always see a
                // value after a weburl save.
                request.getServletContext().setAttribute("ESCAPED_HOME_URL", escapedHomeUrl);

            }
            logData.put("REMARK", "SUCCESS");
            SecurityOneLineLogger.log("Server", "Save_rebrand", logData, Level.INFO);
            return Response.ok().build();
        }

        // A false result from the service leaves the context untouched and maps to 304 Not
        // Modified, not to an error status.
        logData.put("REMARK", "FAILURE");
        SecurityOneLineLogger.log("Server", "Save_rebrand", logData, Level.INFO);
        return Response.notModified().build();
    }

    /**
     * MSP variant of the web console save. It reads no customer header and passes null as the
     * customer ID to the parser.
     */
    @PUT
    @Path("webconsole")
    @RolesAllowed("Common_Write")
    @ProductMatched({"DCMSP", "DCODMSP"}) // To have this API on MSP Channel/Product (No CustomerID in this context)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response saveWebConsoleMSP(@Context HttpServletRequest request, @Context SecurityContext securityContext) throws DCAPIException{
        DCUser dcuser = (DCUser) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcuser.getDomainName());
        logData.put("AUTH_TYPE", dcuser.getAuthType());

        Map rebrandDetails = rebrandService.getRebrandDetailsFromRequest(null, request);

        logData.put("HOME_URL", rebrandDetails.get("homeURL"));
        logData.put("COPYRIGHT_TEXT", rebrandDetails.get("copyrightText"));
        logData.put("LOGIN_ID", rebrandDetails.get("loginID"));
        logData.put("WEBCONSOLE_IMG_REBRANDED", rebrandDetails.get("webconsoleImageRebranded"));
        logData.put("WEBCONSOLE_WEBLINK_REBRANDED", rebrandDetails.get("webconsoleWeblinkRebranded"));
        logData.put("ALSO_REBRAND_TRAY_ICON", rebrandDetails.get("alsoRebrandTrayIcon"));
        logData.put("BRAND_TEXT", rebrandDetails.get("brandText"));
        logData.put("WEBCONSOLE_REBRAND", rebrandDetails.get("webconsolerebrand"));
        logData.put("WEB_URL", rebrandDetails.get("weburl"));

        RebrandService.setUserDetails(securityContext, rebrandDetails);

        if(rebrandService.saveWebConsoleMSP(rebrandDetails)){
            // Here the weblink flag governs the home URL and the image flag governs IS_REBRANDED.
            // In save, weburl and webconsolerebrand play these roles. Both values must be non-null
            // Booleans.
            if((Boolean) rebrandDetails.get("webconsoleWeblinkRebranded")) {
                request.getServletContext().setAttribute("HOME_URL", (String) rebrandDetails.get("homeURL"));
                String escapedHomeUrl = "";
                try {
                    // A local variable is used, so ESCAPED_HOME_URL stays empty unless encoding
                    // completes. In save, the raw URL can remain instead.
                    String homeUrl = (String) rebrandDetails.get("homeURL");
                    if (homeUrl != null && !homeUrl.isEmpty()) {
                        escapedHomeUrl = DMIAMEncoder.encodeURL(homeUrl).replace(DMIAMEncoder.encodeURL(":"), ":").replace(DMIAMEncoder.encodeURL("/"), "/").replace(DMIAMEncoder.encodeURL(";"), ";").replace(DMIAMEncoder.encodeURL("="), "=").replace(DMIAMEncoder.encodeURL("&"), "&").replace(DMIAMEncoder.encodeURL("?"), "?");
                    }
                } catch (Exception e) {
                    // Unlike save, an escaping failure here is only logged; the audit record still
                    // ends as SUCCESS.
                    logger.log(Level.SEVERE, "Exception   occurred while escaping the homeUrl", e);
                }
                request.getServletContext().setAttribute("ESCAPED_HOME_URL", escapedHomeUrl);
            }
            if((Boolean)rebrandDetails.get("webconsoleImageRebranded")){
                request.getServletContext().setAttribute("IS_REBRANDED", true);
            }
            logData.put("REMARK", "SUCCESS");
            SecurityOneLineLogger.log("Server", "Save_webconsole", logData, Level.INFO);
            return Response.ok().build();
        }
        logData.put("REMARK", "FAILURE");
        SecurityOneLineLogger.log("Server", "Save_webconsole", logData, Level.INFO);
        return Response.notModified().build();
    }

    @PUT
    @Path("agent")
    @RolesAllowed("Common_Write")
    @ProductMatched({"DCMSP", "DCODMSP"}) // To have this API on MSP Channel/Product
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @CustomerSegmented(requireCustomerID = true)
    public Response saveAgentMSP(@Context HttpServletRequest request, @Context SecurityContext securityContext) throws DCAPIException{
        DCUser dcuser = (DCUser) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcuser.getDomainName());
        logData.put("AUTH_TYPE", dcuser.getAuthType());

        final Long customerID = RebrandService.validateCustomer(this.customerIdStr);
        Map rebrandDetails = rebrandService.getRebrandDetailsFromRequest(customerID, request);

        logData.put("CUSTOMER_ID", customerID);
        logData.put("HOME_URL", rebrandDetails.get("homeURL"));
        logData.put("COPYRIGHT_TEXT", rebrandDetails.get("copyrightText"));
        logData.put("LOGIN_ID", rebrandDetails.get("loginID"));
        logData.put("WEBCONSOLE_IMG_REBRANDED", rebrandDetails.get("webconsoleImageRebranded"));
        logData.put("WEBCONSOLE_WEBLINK_REBRANDED", rebrandDetails.get("webconsoleWeblinkRebranded"));
        logData.put("ALSO_REBRAND_TRAY_ICON", rebrandDetails.get("alsoRebrandTrayIcon"));
        logData.put("BRAND_TEXT", rebrandDetails.get("brandText"));
        logData.put("WEBCONSOLE_REBRAND", rebrandDetails.get("webconsolerebrand"));
        logData.put("WEB_URL", rebrandDetails.get("weburl"));

        RebrandService.setUserDetails(securityContext, rebrandDetails);

        if(rebrandService.saveAgentMsp(rebrandDetails)){
            logData.put("REMARK", "SUCCESS");
            SecurityOneLineLogger.log("Server", "Save_agent", logData, Level.INFO);
            return Response.ok().build();
        }

        logData.put("REMARK", "FAILURE");
        SecurityOneLineLogger.log("Server", "Save_agent", logData, Level.INFO);
        return Response.notModified().build();
    }

    /**
     * Resets web console branding. The map starts empty and holds only what setUserDetails adds
     * before the service call.
     */
    @DELETE
    @Path("webconsole")
    @RolesAllowed("Common_Write")
    public Response resetRebrand(@Context HttpServletRequest request, @Context SecurityContext securityContext) throws DCAPIException{
        DCUser dcuser = (DCUser) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcuser.getDomainName());
        logData.put("AUTH_TYPE", dcuser.getAuthType());


        Map rebrandDetails = new LinkedHashMap();
        RebrandService.setUserDetails(securityContext, rebrandDetails);

        if(rebrandService.resetRebrandWebconsole(rebrandDetails)){
            // IS_REBRANDED is stored here as the String "false", whereas the save handlers store
            // Boolean true.
            request.getServletContext().setAttribute("IS_REBRANDED", "false");
            // Both URL attributes take the homeURL the service left in the map, or null if it
            // added none. ESCAPED_HOME_URL gets this value without escaping.
            request.getServletContext().setAttribute("HOME_URL", (String)rebrandDetails.get("homeURL"));
            request.getServletContext().setAttribute("ESCAPED_HOME_URL", (String) rebrandDetails.get("homeURL"));
            logData.put("REMARK", "SUCCESS");
            SecurityOneLineLogger.log("Server", "Reset_webconsole", logData, Level.INFO);
            return Response.ok().build();
        }

        logData.put("REMARK", "FAILURE");
        SecurityOneLineLogger.log("Server", "Reset_webconsole", logData, Level.INFO);
        return Response.notModified().build();
    }

    /**
     * Resets agent branding for one customer; the header-derived ID is required.
     */
    @DELETE
    @Path("agent")
    @RolesAllowed("Common_Write")
    @CustomerSegmented(requireCustomerID = true)
    public Response resetAgentRebrand(@Context HttpServletRequest request, @Context SecurityContext securityContext) throws DCAPIException{
        DCUser dcuser = (DCUser) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcuser.getDomainName());
        logData.put("AUTH_TYPE", dcuser.getAuthType());

        final Long customerID = RebrandService.validateCustomer(this.customerIdStr);
        logData.put("CUSTOMER_ID", customerID);
        Map rebrandDetails = new LinkedHashMap();
        // The customer ID is put in the map before user details are added, and the service
        // receives both the map and the raw request.
        rebrandDetails.put("customerID", customerID);

        RebrandService.setUserDetails(securityContext, rebrandDetails);

        if(rebrandService.resetRebrandAgent(request, rebrandDetails)){
            logData.put("REMARK", "SUCCESS");
            SecurityOneLineLogger.log("Server", "Reset_agent", logData, Level.INFO);
            return Response.ok().build();
        }
        // As in the other handlers, the failure path writes the audit line with REMARK FAILURE and
        // returns 304.
        logData.put("REMARK", "FAILURE");
        SecurityOneLineLogger.log("Server", "Reset_agent", logData, Level.INFO);
        return Response.notModified().build();
    }
}
