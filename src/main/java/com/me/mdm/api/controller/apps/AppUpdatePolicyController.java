/*
 * Pages through the groups and repository apps an app update policy can pick. Each route takes its
 * filter model from the request body, adds the caller's customer details and the skip-token query
 * value, and passes the model to a tree class that builds the page. The groups route maps
 * unexpected failures to COM0004; the apps route lets exceptions pass through unchanged.
 */
package com.me.mdm.api.controller.apps;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.appupdatepolicy.AppUpdatePolicyAppTree;
import com.me.mdm.server.apps.appupdatepolicy.AppUpdatePolicyGroupTree;
import com.me.mdm.server.device.api.model.AppDetailsListModel;
import com.me.mdm.server.device.api.model.apps.AppModel;
import com.me.mdm.server.device.api.model.apps.AppUpdateGroupEntryModel;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyListModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * The pickers of an app update policy: the groups it may still be distributed to and the repository apps it
 * may take, a page at a time (skip-token).
 */
@Path("app_update_policies")
public class AppUpdatePolicyController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * POST so the filter model can travel in the body, although nothing is saved.
     */
    @POST
    @Path("groups")
    public AppUpdatePolicyListModel getGroupsForPolicy(@Context ContainerRequestContext context, @QueryParam("skip-token") String skipToken, AppUpdateGroupEntryModel entryModel) {
        entryModel.setCustomerUserDetails(context);
        // A missing skip-token query parameter leaves null here.
        entryModel.setSkipToken(skipToken);
        try {
            // The customer id is read back from the model just filled and passed to the tree
            // alongside it.
            return new AppUpdatePolicyGroupTree().getGroups(entryModel, entryModel.getCustomerId());
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the groups of the app update policy", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    @POST
    @Path("apps")
    public AppDetailsListModel getAppsForPolicy(@Context ContainerRequestContext context, @QueryParam("skip-token") String skipToken, AppModel appModel) {
        appModel.setCustomerUserDetails(context);
        appModel.setSkipToken(skipToken);
        // Without a try/catch here, any exception from the tree reaches the JAX-RS layer unchanged
        // rather than as COM0004.
        return new AppUpdatePolicyAppTree().getApps(appModel, false);
    }
}
