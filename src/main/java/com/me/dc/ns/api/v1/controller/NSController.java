/*
 * Exposes the NS REST endpoints under the ns path and hands each request straight to NSService,
 * returning its map as the response body under a versioned vendor media type. TLS status is read
 * with GET and changed with POST on tlsStatus, settings are read on settings, and polling
 * properties are changed with PUT on polling.
 */
package com.me.dc.ns.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.ns.api.v1.service.NSService;
import com.me.dc.ns.api.v1.utils.NSControllerConstants;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import static com.me.dc.ns.api.v1.utils.NSControllerConstants.NS_SETTINGS;
import static com.me.dc.ns.api.v1.utils.NSControllerConstants.NS_TLS_STATUS;
import static com.me.dc.ns.api.v1.utils.NSControllerConstants.NS_TLS_STATUS_UPDATE;

@Path("ns")
public class NSController {

    @HeaderParam("X-Customer")
    private String customerIdStr;

    /**
     * Each controller instance builds its own NSService; the service holds no instance fields, so
     * any instance behaves the same.
     */
    NSService nsService = new NSService();

    @GET
    @Path(NSControllerConstants.TLS_STATUS)
    @Produces({NS_TLS_STATUS})
    public Map getTLSStatus() throws DCAPIException {
        return nsService.getTLSStatus();
    }

    /**
     * Absent query parameters arrive as null; NSService rejects a null updateStatus, while a null
     * isBlockModify or clientAuthStatus just skips that part of the update.
     */
    @POST
    @Path(NSControllerConstants.TLS_STATUS)
    @Produces({NS_TLS_STATUS_UPDATE})
    public Map updateTLSStatus(@QueryParam("updateStatus") Boolean updateStatus, @QueryParam("isBlockModify") Boolean isBlockModify, @QueryParam("clientAuthStatus") Boolean clientAuthStatus) throws DCAPIException {
        return nsService.updateTLSStatus(updateStatus, isBlockModify, clientAuthStatus);
    }
    @GET
    @Path(NSControllerConstants.SETTINGS)
    @Produces({NS_SETTINGS})
    public Map getNSConfSettings() {
        return NSService.getNSConfSettings();
    }

    /**
     * Answers with the settings media type rather than an update type, and passes each absent
     * parameter on as null.
     */
    @PUT
    @Path(NSControllerConstants.POLLING)
    @Produces({NS_SETTINGS})
    public Map updateNSPollingStatus(@QueryParam("enable") Boolean enablePolling,
                                     @QueryParam("pollingInterval") Integer pollingInterval,
                                     @QueryParam("lanReRegisterTimeout") Integer lanReRegisterTimeout,
                                     @QueryParam("wanReRegisterTimeout") Integer wanReRegisterTimeout) {
        return nsService.updatePollingStatus(enablePolling,pollingInterval,lanReRegisterTimeout,wanReRegisterTimeout);
    }

}
