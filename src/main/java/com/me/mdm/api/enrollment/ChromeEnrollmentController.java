/*
 * Serves the admin REST endpoints under "enroll" for Chrome device management: getting a redirect
 * URL, reading sync details, removing the integration and running or checking a sync. Each
 * endpoint first fills a model with the customer and user taken from the request context, and that
 * customer scopes the later work. The URL and details endpoints also read the caller's IP and user
 * agent through the security wrapper and pass them on. Failures become APIHTTPException codes,
 * either the error's own code or the generic COM0004.
 */
package com.me.mdm.api.enrollment;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.util.PojoUtil;
import com.me.idps.core.util.IdpsUtil;
import com.me.mdm.api.controller.ApiRequestHandlerInvoker;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.enrollment.ChromeEnrollmentUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("enroll")
public class ChromeEnrollmentController extends MdmBaseController{
    /**
     * One facade per controller instance, reused by every call to fetchChromeRedirectUrl.
     */
    AdminEnrollmentFacade enrollmentFacade = new AdminEnrollmentFacade();
    private final Logger logger = Logger.getLogger("MDMLogger");

    @POST
    @Path("/admin/chrome/url")
    public ChromeURLResponseModel fetchChromeRedirectUrl(@Context ContainerRequestContext requestContext,@Context HttpServletRequest request, ChromeURLRequestModel requestModel) {

        try{
            // Must run before the facade call, since the facade reads the customer and user
            // details from this model.
            requestModel.setCustomerUserDetails(requestContext);
            SecurityRequestWrapper srw = IdpsUtil.getInstance().getSecurityRequestWrapper(request);
            String remoteIp = srw.getRemoteUserIPAddr();
            String remoteUserAgentStr = srw.getUserAgent().toString();
            return enrollmentFacade.getChromeRedirectURL(remoteIp,remoteUserAgentStr,requestModel);
        } catch (DmjAPIException e) {
            logger.log(Level.SEVERE, "Error IdpsAPIException ",e);
            throw new APIHTTPException(e.getDmjApiError().getErrorCode());
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error Exception Occured in doGet /enroll/admin/chrome",e);
            throw new APIHTTPException("COM0004");
        }
    }

    @GET
    @Path("/admin/chrome/sync_details")
    public ChromeDetailsResponseModel fetchChromeDetails(@Context ContainerRequestContext requestContext,@Context HttpServletRequest request) {
        // Unlike the redirect URL endpoint, this one has a single catch, so every failure,
        // whatever its cause, reaches the client as COM0004.
        try {
            BaseAPIModel baseAPIModel = new BaseAPIModel();
            baseAPIModel.setCustomerUserDetails(requestContext);
            SecurityRequestWrapper srw = IdpsUtil.getInstance().getSecurityRequestWrapper(request);
            String remoteIp = srw.getRemoteUserIPAddr();
            String remoteUserAgentStr = srw.getUserAgent().toString();

            // The details come back as JSON and are then mapped onto the response model.
            JSONObject json = new ChromeEnrollmentUtil().getEnrollmentDetails(remoteIp, remoteUserAgentStr, baseAPIModel);
            ChromeDetailsResponseModel response = (ChromeDetailsResponseModel) PojoUtil.getModelFromJsonObject(json, ChromeDetailsResponseModel.class, null, false);
            return response;
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Error Exception Occured in doGet /admin/chrome/sync_details",e);
            throw new APIHTTPException("COM0004");
        }
    }

    @DELETE
    @Path("admin/chrome/devices/unmanage")
    public void unmanageChromeDeviceEnrollment(@Context ContainerRequestContext requestContext,@Context HttpServletRequest request) throws Exception {
        // There is no try/catch here, so exceptions from the settings lookup or the reset reach
        // the caller unchanged.
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        // A customer with no Chrome management settings gets COM0027 instead of a reset.
        if (GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(baseAPIModel.getCustomerId(), GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT)) {
            JSONObject googleDetails = GoogleForWorkSettings.getGoogleForWorkSettings(baseAPIModel.getCustomerId(),GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT.intValue());
            // The BUSINESSSTORE_ID in the stored settings, together with the customer ID, selects
            // the integration to reset.
            ChromeEnrollmentUtil.getInstance().resetChromeBookIntegration(googleDetails.getLong("BUSINESSSTORE_ID"),baseAPIModel.getCustomerId());
        }else{
            throw new APIHTTPException("COM0027");
        }
    }

    /** Syncs the customer's Chrome devices from Google now (POST) and answers the state of its syncs (GET). */
    @POST
    @Path("admin/chrome/sync")
    public Response syncChromeDevices(@Context HttpServletRequest request) {
        // A new handler is built for each request, so no handler state carries over between sync
        // calls.
        return ApiRequestHandlerInvoker.post(new ChromeSyncAPIRequestHandler(), request, "enroll");
    }

    @GET
    @Path("admin/chrome/sync")
    public Response getChromeSyncStatus(@Context HttpServletRequest request) {
        // The same handler class serves the GET on this path through the invoker's get route.
        return ApiRequestHandlerInvoker.get(new ChromeSyncAPIRequestHandler(), request, "enroll");
    }
}
