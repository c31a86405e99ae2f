/*
 * Gates patch API requests by checking the matched resource method for marker annotations against
 * license feature flags, a user role and demo mode. Each check runs on its own and, when it fails,
 * aborts the request with a 401 carrying either UAC_UNAUTHORIZED or INCOMPATIBLE_LICENSE. The
 * resource method and security context are injected by the JAX-RS runtime.
 */
package com.me.dc.patch.api.filters;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.api.annotations.IsBIOSCredentialAllowed;
import com.me.dc.patch.api.annotations.IsDownloadWindowAllowed;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.patch.api.annotations.NotVMPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.test_group.annotations.IsTestGroupAllowed;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Priority 100 + 2404 = 2504; request filters run in ascending priority, so this follows filters
 * at the standard authentication and authorization priorities, 1000 and 2000.
 */
@Provider
@Priority(100 + 2404)
public class PatchAuthorizationFilter implements ContainerRequestFilter {

    /**
     * Supplies the resource method matched for the current request, whose annotations drive every
     * check.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Context
    private SecurityContext securityContext;

    private static final Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // Both responses are built on each call; the license one is used only for the
        // download-window and test-group checks.
        final Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(
                Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
                "dc.rest.authentication.unauthorized");
        final Response PROFESSIONAL_ACCESS_DENIED = DCAPIResponse.dcErrorResponse(
                Response.Status.UNAUTHORIZED, DCAPIErrorCodes.INCOMPATIBLE_LICENSE,
                "dc.rest.patch.feature_license_invalid");
        Method method = resourceInfo.getResourceMethod();
        PatchFeatureFlags patchFeatureFlags = new PatchFeatureFlags();

        if (method.isAnnotationPresent(NotVMPProfessionalEdition.class) &&
                patchFeatureFlags.denyRequestForVMPProfessionalEdition()) {
            containerRequestContext.abortWith(ACCESS_DENIED);
        }

        if (method.isAnnotationPresent(IsDownloadWindowAllowed.class) &&
                !patchFeatureFlags.isDownloadWindowAllowed()) {
            containerRequestContext.abortWith(PROFESSIONAL_ACCESS_DENIED);
        }

        if (method.isAnnotationPresent(IsTestGroupAllowed.class) &&
                !patchFeatureFlags.isTestGroupAllowed()) {
            containerRequestContext.abortWith(PROFESSIONAL_ACCESS_DENIED);
        }

        if (method.isAnnotationPresent(IsBIOSCredentialAllowed.class) &&
                !patchFeatureFlags.isBIOSCredentialAllowed()) {
            containerRequestContext.abortWith(ACCESS_DENIED);
        }

        // Holding the PMP_Tools_Epr role lets a user past the PMP professional-edition
        // restriction.
        if (method.isAnnotationPresent(NotPMPProfessionalEdition.class)
                && patchFeatureFlags.denyRequestForPMPProfessionalEdition()
                && !isPMPToolsEprRole(securityContext)) {
            containerRequestContext.abortWith(ACCESS_DENIED);
        }

        // Demo mode comes from the framework's demo utility rather than from PatchFeatureFlags.
        if (method.isAnnotationPresent(NotDemoMode.class) && ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            containerRequestContext.abortWith(ACCESS_DENIED);
        }
    }

    /**
     * Returns true only when the principal is a DCUser whose roles include PMP_Tools_Epr; a
     * principal of another type or a null one throws, which is logged and yields false, so the
     * restriction then applies.
     */
    private boolean isPMPToolsEprRole(SecurityContext securityContext) {
        try {
            DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
            return dcUser.getAllRoles().contains("PMP_Tools_Epr");
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception in checking isPMPToolsEprRole", e);
        }
        return Boolean.FALSE;
    }
}
