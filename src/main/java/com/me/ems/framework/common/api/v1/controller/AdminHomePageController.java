/*
 * JAX-RS resource at "adminhomepage" that returns the admin home page components for the caller.
 * Its GET method reads the authenticated principal from the injected security context and hands it
 * to the service, which builds the list.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.AdminHomePageData;
import com.me.ems.framework.common.api.v1.service.AdminHomePageService;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("adminhomepage")
public class AdminHomePageController {
    private final AdminHomePageService adminHomePageService;

    /**
     * The JAX-RS runtime injects this per request after construction, so it is usable inside
     * request methods but not in the constructor.
     */
    @Context
    private SecurityContext securityContext;

    public AdminHomePageController() {
        adminHomePageService = new AdminHomePageService();
    }

    @GET
    @Produces("application/adminHomePageResponse.v1+json")
    public List<AdminHomePageData> getAdminHomePageComponents() throws APIException {
        // The cast assumes the security layer set a User as principal; any other principal type
        // throws ClassCastException here.
        User loggedInUser = (User) securityContext.getUserPrincipal();
        return adminHomePageService.getAdminTabComponents(loggedInUser);
    }

}
