/*
 * Extracts request-scoped values for patch API handlers. The customer ID comes from the X-Customer
 * header, and user details come from the security context principal cast to DCUser. The user
 * getters all go through getUser.
 */
package com.me.dc.patch.api.v1.service;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

public class PatchRequestUtils {
    public Long getCustomerIdFromReq(@Context ContainerRequestContext requestContext) {
        String customerIDStr = requestContext.getHeaderString("X-Customer");
        // If the header is absent or says "all" in any case, the default customer is used.
        // Otherwise the header is parsed, so a non-numeric value throws NumberFormatException.
        return (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    public Long getLoginIdFromReq(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = getUser(requestContext);
        Long loginId = dcUser.getLoginID();
        return loginId;
    }

    public Long getUserIdFromReq(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = getUser(requestContext);
        Long userId = dcUser.getUserID();
        return userId;
    }

    public String getUserName(@Context ContainerRequestContext requestContext) {
        DCUser dcUser = getUser(requestContext);
        String userName = dcUser.getName();
        return userName;
    }

    /**
     * The principal is cast directly, so a principal of another type throws ClassCastException. If
     * the principal is null, the getters above fail when they dereference it.
     */
    public DCUser getUser(@Context ContainerRequestContext requestContext) {
        DCUser user = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
        return user;
    }
}
