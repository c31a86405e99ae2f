/*
 * Decides, for each request to a resource bound by RDSPrivilegedUser, whether the endpoint may run
 * and whether it must run view-only. Access is granted by the server's view-only setting, by the
 * Tool_RDS_Write role, or by the Integ_RMC role under either integration mode; otherwise the
 * request is aborted with 401. Requests that are allowed get a Boolean forceViewOnly property,
 * which the controller later copies into its connection parameters.
 */
package com.me.dc.tools.remotecontrol.api.filters;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.remotecontrol.api.annotations.RDSPrivilegedUser;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider @RDSPrivilegedUser
@Priority(4500)
public class RDSPrivilegedUserFilter implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    public void filter(ContainerRequestContext containerRequestContext) throws IOException
    {
        final Method method = resourceInfo.getResourceMethod();
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Only an annotation on the method itself causes the setting to be read. A class-level
        // RDSPrivilegedUser still triggers the filter but leaves viewOnlyMode false.
        boolean viewOnlyMode = method.isAnnotationPresent(RDSPrivilegedUser.class) ? checkViewOnly() : Boolean.FALSE;
        boolean isViewOnlyIntegration = dcUser.isUserInRole("Integ_RMC") &&
                (SolutionUtil.getInstance().getSDPIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode());
        boolean isAuthorized = viewOnlyMode || dcUser.isUserInRole("Tool_RDS_Write") || isViewOnlyIntegration;

        Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse
                (Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);

        if (!isAuthorized) {
            containerRequestContext.abortWith(ACCESS_DENIED);
            return;
        }
        boolean forceViewOnly = false;
        // Example: view-only mode is on and the user holds only Integ_RMC, with only
        // isAEIntegrationMode true. The user passes the check above but gets forceViewOnly true,
        // because this exemption needs getSDPIntegrationMode.
        if (viewOnlyMode && !(dcUser.isUserInRole("Tool_RDS_Write")) && !(dcUser.isUserInRole("Integ_RMC") && SolutionUtil.getInstance().getSDPIntegrationMode())) {
            forceViewOnly = true;
        }
        containerRequestContext.setProperty("forceViewOnly", forceViewOnly);
    }

    public boolean checkViewOnly() {
        final String RDS_VIEW_ONLY_MODE = "RDSViewOnlyMode";
        boolean allowReadOnly = false;
        try {
            Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
            String isViewOnlyMode = wsSettingsProps.getProperty(RDS_VIEW_ONLY_MODE);
            // A missing key, any other value, or an exception while loading the settings leaves
            // the result false.
            if (isViewOnlyMode != null && isViewOnlyMode.equalsIgnoreCase("true")) {
                allowReadOnly = true;
            }
        } catch (Exception ge) {
            //nothing to do
        }
        return allowReadOnly;
    }
}
