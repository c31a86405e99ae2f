package com.me.ems.framework.server.tabcomponents.api.v1.controller;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The web console's product tabs through the product's TabProvider (the class the product names
 * for EMS_TAB_PROVIDER_CLASS): GET tabComponents answers the tabs the signed-in user may open, in
 * the provider's order (a tab that lists roles, comma separated, needs one of them unless it is
 * always visible), and the product's home page URL. The path and the media type are chosen here.
 */
@Path("tabComponents")
public class TabComponentController {

    private static final Logger LOGGER = Logger.getLogger(TabComponentController.class.getName());

    @GET
    @Produces("application/tabComponents.v1+json")
    public Map<String, Object> getTabComponents(@Context SecurityContext securityContext) throws APIException {
        User user = (User) securityContext.getUserPrincipal();
        TabProvider tabProvider;
        try {
            tabProvider = (TabProvider) Class.forName(ProductClassLoader.getSingleImplProductClass("EMS_TAB_PROVIDER_CLASS")).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "The product names no tab provider", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        List<Map<TabAttribute, Object>> tabs = new ArrayList<>();
        for (Map<TabAttribute, Object> tab : tabProvider.getProductSpecificTabComponents()) {
            if (isTabAllowed(tab, user)) {
                tabs.add(tab);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("tabs", tabs);
        result.put("homePageUrl", tabProvider.getHomePageUrl());
        return result;
    }

    static boolean isTabAllowed(Map<TabAttribute, Object> tab, User user) {
        Object roles = tab.get(TabAttribute.roles);
        if (Boolean.parseBoolean(String.valueOf(tab.get(TabAttribute.isAlwaysVisible))) || roles == null || roles.toString().trim().isEmpty()) {
            return true;
        }
        for (String role : roles.toString().split(",")) {
            if (user.isUserInRole(role.trim())) {
                return true;
            }
        }
        return false;
    }
}
