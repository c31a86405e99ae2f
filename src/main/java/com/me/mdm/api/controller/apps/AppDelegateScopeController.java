/*
 * Reads and saves the delegated scopes of one app release label. Both routes fill the model with
 * the caller's customer details and the app and label ids from the path before handing it to
 * AppDelegateScopeDBHandler. APIHTTPExceptions from the handler pass through unchanged; any other
 * failure is logged and becomes COM0004.
 */
package com.me.mdm.api.controller.apps;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.AppDelegateScopeManagement.AppDelegateScopeDBHandler;
import com.me.mdm.server.device.api.model.apps.AppDelegateScopeModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The permissions (delegated scopes) an Android app of a release label is given over the device.
 */
@Path("apps/{app_id}/labels/{label_id}/delegate_scope")
public class AppDelegateScopeController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    @GET
    public AppDelegateScopeModel getDelegateScope(@Context ContainerRequestContext context, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId) {
        // GET has no body, so a fresh model carries only the caller details and the path ids.
        AppDelegateScopeModel model = new AppDelegateScopeModel();
        model.setCustomerUserDetails(context);
        model.setAppId(appId);
        model.setLabelId(labelId);
        try {
            return new AppDelegateScopeDBHandler().getDelegateScope(model);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the delegated scopes of app " + appId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    @PUT
    public Response modifyDelegateScope(@Context ContainerRequestContext context, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId, AppDelegateScopeModel model) {
        // The path ids are set after the body has been read, so any app or label id in the body is
        // overwritten by the path.
        model.setCustomerUserDetails(context);
        model.setAppId(appId);
        model.setLabelId(labelId);
        try {
            new AppDelegateScopeDBHandler().addOrUpdateDelegateScope(model);
            // Answers 202 Accepted with no body.
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving the delegated scopes of app " + appId, ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
