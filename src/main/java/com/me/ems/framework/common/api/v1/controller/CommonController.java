package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.I18NForModulesUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Details every page of the web console reads: GET common/buildVersion (the versions of the
 * build and its components, the product's BuildVersionAPI), GET common/productCodes (the products
 * the server runs as) and GET common/i18n?modules=a,b (the texts of the modules in the locale of
 * the request, I18NForModulesUtil). The path and the media types are chosen here.
 */
@Path("common")
public class CommonController {

    private static final Logger LOGGER = Logger.getLogger(CommonController.class.getName());

    @GET
    @Path("buildVersion")
    @Produces("application/buildVersion.v1+json")
    public Map<String, Object> getBuildVersion() throws APIException {
        try {
            return ApiFactoryProvider.getBuildVersionAPI().getBuildVersionDetails();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the build version", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @GET
    @Path("productCodes")
    @Produces("application/productCodes.v1+json")
    public Map<String, Object> getProductCodes() {
        Map<String, Object> result = new HashMap<>();
        result.put("productCodes", EMSProductUtil.getEMSProductCode());
        return result;
    }

    @GET
    @Path("i18n")
    @Produces("application/i18n.v1+json")
    public Map<String, String> getI18N(@QueryParam("modules") String modules, @Context HttpServletRequest request) throws APIException {
        if (modules == null || modules.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "modules");
        }
        Locale locale = request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
        return I18NForModulesUtil.getI18NForLoginModule(Arrays.asList(modules.trim().split("\\s*,\\s*")), false, true, locale);
    }
}
