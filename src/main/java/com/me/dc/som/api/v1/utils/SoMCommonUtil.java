package com.me.dc.som.api.v1.utils;

import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.SecurityContext;

/**
 * The signed-in user of a REST request, as the authentication filter sets it on the security
 * context.
 */
public class SoMCommonUtil {

    public static Long getLoginID(SecurityContext securityContext) {
        return ((User) securityContext.getUserPrincipal()).getLoginID();
    }

    public static Long getUserID(SecurityContext securityContext) {
        return ((User) securityContext.getUserPrincipal()).getUserID();
    }
}
